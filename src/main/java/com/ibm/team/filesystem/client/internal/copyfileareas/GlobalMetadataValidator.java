/*
 * Gathers a working copy's metadata into disk-backed temporary maps, then cross-checks the maps
 * and appends one line to a caller-supplied StringBuilder for each inconsistency it finds.
 * beginValidation must come first: it resets the completion flags, picks the flag file names for
 * the case mode and creates the temporary files and maps. The add* methods then fill the maps and
 * addFlag records flags, with paths normalized when case-insensitive so that one location always
 * yields one key. endValidation runs the checks in a fixed order; buildInverseForwardInfoMap fills
 * the map that checkInverseForwardMapAgreement reads. cleanup closes every map and deletes its
 * file.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.LocalConflictsMapValidator;
import com.ibm.team.filesystem.client.internal.core.SharingMetadata2;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Contains logic to verify the integrity of the metadata. Metadata is added to disk backed maps
 * and then cross checked, with any inconsistencies written to a log.
 *
 */
public class GlobalMetadataValidator {
    /**
     * Set by beginValidation. It decides whether paths and flag names are run through
     * fileSystemNormalization before they are used as keys or compared, so every add* call and
     * addFlag must come after beginValidation.
     */
    protected boolean isCaseSensitive;
    
    /**
     * Temporary backing file for loadedComponents. Like the other File fields, it stays null until
     * its map is created, and cleanup uses that null to skip closing and deleting.
     */
    protected File lcf;
    /**
     * Used as a set: addLoadedComponent always stores a null value, and
     * checkLoadedComponentSharingDescConsistency only calls containsKey.
     */
    protected PersistentDiskBackedHashMap<LoadedComponent,Object> loadedComponents;

    protected File sif;
    /**
     * Keyed by the canonical, possibly normalized, share root path. The value keeps the
     * unnormalized path for log messages, together with the descriptor.
     */
    protected PersistentDiskBackedHashMap<String,SharingInfoWrapper> sharingInfo;

    protected File isif;
    /**
     * Maps each share root, identified by root item, component and connection, to its normalized
     * path. Several checks treat "key present here" as the test for being a share root.
     */
    protected PersistentDiskBackedHashMap<ItemComponentConnection,String> inverseSharingInfo;

    protected File cif;
    /**
     * Change map keyed by component, connection, item and type. checkChangesInverseMapAgreement
     * compares it with each item's changed flag in both directions.
     */
    protected PersistentDiskBackedHashMap<WCChangedInfoKey,ChangedInfosValue> changedItems;

    protected File fif;
    /**
     * Keyed by normalized path. The value wraps the unnormalized path with the forward info
     * recorded for the item at that location.
     */
    protected PersistentDiskBackedHashMap<String,ForwardInfoWrapper> forwardInfo;

    protected File ifif;
    /**
     * Built during endValidation, not in beginValidation: for each forward entry it maps the
     * enclosing share's component and connection plus the item id back to the normalized path.
     */
    protected PersistentDiskBackedHashMap<ItemComponentConnection,String> inverseForwardInfo;
    
    protected File iif;
    /**
     * The central per-item map. checkInverseForwardMapAgreement, checkParentChildAgreement,
     * checkRemoteTreeConsistency and checkChangesInverseMapAgreement all iterate over it and look
     * up parents and children in it.
     */
    protected PersistentDiskBackedHashMap<ItemComponentConnection,InverseInfo> inverseInfo;
    
    protected File vif;
    /**
     * Created by checkRemoteTreeConsistency. It records every item already walked, across all
     * starting entries, so each remote parent chain is followed only once.
     */
    protected PersistentDiskBackedHashMap<ItemComponentConnection,String> visitedItems;

    protected File lcif;
    /**
     * Filled by addLocalConflictInfo; cleanup closes it and deletes its backing file like the
     * other maps.
     */
    protected PersistentDiskBackedHashMap<ItemComponentConnection, LocalConflictsMapValidator.LocalConflictValue> localConflictItems;
    
    // "is complete" flags and the file names that mark them (lower case if case insensitive)
    protected boolean descriptorsComplete;
    protected String descriptorsFN;

    protected boolean inverseDescriptorsComplete;
    protected String inverseDescriptorsFN;

    protected boolean inverseItemInfosComplete;
    protected String inverseItemInfosFN;

    protected boolean loadedComponentsComplete;
    protected String loadedComponentsFN;

    protected boolean metadataComplete;
    protected String metadataFN;
    
    protected boolean metametaComplete;
    protected String metametaFN;
    
    protected boolean persistentMetadataComplete;
    protected String persistentMetadataFN;
    
    /**
     * Unlike the other flags, this one being true is the problem: validateFlags reports it when
     * set, whereas the others are reported when they are not set.
     */
    protected boolean metadataCorrupt;
    protected String metadataCorruptFN;
    
    protected boolean localConflictsComplete;
    protected String localConflictsFN;
    
    /**
     * Must be called before any add* method or addFlag. Resetting every flag lets one instance be
     * reused for another run. An IOException from createTempFile stops setup part-way; the maps
     * created so far keep their files in the fields for cleanup.
     */
    public void beginValidation(boolean isCaseSensitive) throws IOException {
        this.isCaseSensitive = isCaseSensitive;
        
        descriptorsComplete = false;
        inverseDescriptorsComplete = false;
        inverseItemInfosComplete = false;
        loadedComponentsComplete = false;
        metadataComplete = false;
        metametaComplete = false;
        persistentMetadataComplete = false;
        metadataCorrupt = false;
        localConflictsComplete = false;

        // Each flag file name has a mixed-case form and a lower-case form. addFlag compares an
        // incoming name against whichever set is chosen here, after normalizing that name in
        // case-insensitive mode.
        if (isCaseSensitive) {
            descriptorsFN = ".descriptors.isComplete";
            inverseDescriptorsFN = ".inverseDescriptors.isComplete";
            inverseItemInfosFN = ".inverseItemInfos.isComplete";
            loadedComponentsFN = ".loadedComponents.isComplete";
            metadataFN = ".metadata.isComplete";
            metametaFN = ".metameta.isComplete";
            persistentMetadataFN = ".persistentMetadata.isComplete";
            metadataCorruptFN = ".isCorrupt";
            localConflictsFN = ".localConflict.isComplete";
        } else {
            descriptorsFN = ".descriptors.iscomplete";
            inverseDescriptorsFN = ".inversedescriptors.iscomplete";
            inverseItemInfosFN = ".inverseiteminfos.iscomplete";
            loadedComponentsFN = ".loadedcomponents.iscomplete";
            metadataFN = ".metadata.iscomplete";
            metametaFN = ".metameta.iscomplete";
            persistentMetadataFN = ".persistentmetadata.iscomplete";
            metadataCorruptFN = ".iscorrupt";
            localConflictsFN = ".localconflict.iscomplete";
        }        

        {
            // Each map is an anonymous subclass whose readObject deserializes a stored entry with
            // standard Java serialization, ignoring the length argument. Anything stored as a key
            // or value must therefore be Serializable.
            lcf = File.createTempFile("loadedcomponents", null);
            loadedComponents = new PersistentDiskBackedHashMap<LoadedComponent, Object>(lcf) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }
        {
            sif = File.createTempFile("sharinginfo", null);
            sharingInfo = new PersistentDiskBackedHashMap<String, SharingInfoWrapper>(sif) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }
        {
            isif = File.createTempFile("inversesharinginfo", null);
            inverseSharingInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, String>(isif) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }
        {
            cif = File.createTempFile("changeditems", null);
            changedItems = new PersistentDiskBackedHashMap<WCChangedInfoKey, ChangedInfosValue>(cif) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }
        {
            fif = File.createTempFile("forwardinfo", null);
            forwardInfo = new PersistentDiskBackedHashMap<String, ForwardInfoWrapper>(fif) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }      
        {
            // Inverse infos are stored keyed by item/component/connection, matching the key shape
            // that inverseSharingInfo and inverseForwardInfo use, so the same key can be looked up
            // across those maps.
            iif = File.createTempFile("inverseinfo", null);
            inverseInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, InverseInfo>(iif) {
                @Override
                protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
        }
        {
	        // The local conflicts map is built the same way as the others and is tracked by its
	        // own file field, so cleanup can release it independently.
	        lcif = File.createTempFile("localconflicts", null);
	        localConflictItems = new PersistentDiskBackedHashMap<ItemComponentConnection, LocalConflictsMapValidator.LocalConflictValue>(lcif) {
	            @Override
	            protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
	                return new ObjectInputStream(in).readObject();
	            }
	        };
        }
    }
    
    /** 
     * @param fn The file name (case corrected if case insensitive)
     * @return true if the flag name is valid, otherwise false
     */
    public boolean addFlag(String fn) {
    	// Normalizes the name in case-insensitive mode so it is compared in the same form as the
    	// lower-case constants chosen in beginValidation.
    	if (!isCaseSensitive)
    		fn = LocaleUtil.fileSystemNormalization(fn);
    	
        // Only one flag can match, since the names differ. Recording the same flag twice has no
        // further effect. An unrecognized name changes no state and returns false, which lets the
        // caller tell flag files apart from other names.
        if (descriptorsFN.equals(fn)){
            descriptorsComplete = true;
        } else if (inverseDescriptorsFN.equals(fn)){
            inverseDescriptorsComplete = true;
        } else if (inverseItemInfosFN.equals(fn)){
            inverseItemInfosComplete = true;
        } else if (loadedComponentsFN.equals(fn)){
            loadedComponentsComplete = true;
        } else if (metadataFN.equals(fn)){
            metadataComplete = true;
        } else if (metametaFN.equals(fn)){
            metametaComplete = true;
        } else if (persistentMetadataFN.equals(fn)){
            persistentMetadataComplete = true;
        } else if (metadataCorruptFN.equals(fn)){
            metadataCorrupt = true;
        } else if (localConflictsFN.equals(fn)){
            localConflictsComplete = true;
        } else {
        	return false;
        }
        return true;
    }
    
    /**
     * The value is always null because only key membership is checked later. Adding an equal
     * component twice leaves one entry.
     */
    public void addLoadedComponent(LoadedComponent lc) throws IOException {
        loadedComponents.put(lc, null);
    }
    
    public void addSharingDescriptor(IPath path, ISharingDescriptor desc, StringBuilder log) throws IOException {
        // Canonical key form: drop the device, no UNC prefix, force absolute, drop the trailing
        // separator. For example, a stored "C:/ws/proj/" becomes "/ws/proj".
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        
        String normal = sPath;
        if (!isCaseSensitive) 
            normal = LocaleUtil.fileSystemNormalization(sPath);
        
        String storedPath = path.toString();
        // The comparison ignores case, so differences that are only case changes from
        // normalization are not logged. A stored path that still had a device or a trailing
        // separator, such as "C:/ws/proj" against "/ws/proj", is logged.
        if (!normal.equalsIgnoreCase(storedPath)) {
            log.append("Path "+normal+" does not equal stored path "+storedPath+" for share "+getStringFor(desc)+"\n");
        }

        // put returns the previous wrapper. Two descriptors at the same normalized path leave only
        // the later one in the map, and the clash is logged with both descriptors.
        SharingInfoWrapper oldInfo = (SharingInfoWrapper) sharingInfo.put(normal, new SharingInfoWrapper(sPath, desc));
        
        if (oldInfo != null) {
            log.append("Conflicting shares from path " + normal + "(" + getStringFor(oldInfo.desc) + " and " + getStringFor(desc) + "\n");
        }
    }

    /**
     * Mirror of addSharingDescriptor for the inverse side. It keys by the share root's identity
     * and stores the normalized path, so the two maps can be checked against each other in
     * checkInverseSharingInfoMap.
     */
    public void addInverseSharingDescriptor(IPath path, SharingMetadata2.ShareRoot share, StringBuilder log) {
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        String normal = sPath;
        if (!isCaseSensitive) {
            normal = LocaleUtil.fileSystemNormalization(sPath);
        }
        String storedPath = path.toString();
        if (!normal.equalsIgnoreCase(storedPath)) {
            log.append("Path "+normal+" does not equal stored path "+storedPath+" for inverse share "+getStringFor(share)+"\n");
        }
        
        // The key is built from the share root itself, so the same root item in the same component
        // and connection always produces an equal key.
        ItemComponentConnection icc = new ItemComponentConnection(share);
        // The same share root recorded at two paths keeps the later path. The earlier path is
        // named in the log.
        String oldPath = (String) inverseSharingInfo.put(icc, normal);
        if (oldPath != null) {
            log.append("Conflicting shares found for share root "+getStringFor(share) + " at path " + oldPath + "\n");
        }
    }

    /**
     * Stored as given, with no normalization and no conflict check. A later value for an equal key
     * replaces the earlier one.
     */
    public void addModifiedInfo(WCChangedInfoKey key, ChangedInfosValue value) throws IOException {
        changedItems.put(key, value);
    }

    /**
     * Uses the same path canonicalization as addSharingDescriptor, so forward entries and share
     * roots share one key space and getSharingInfo can find a share by walking up a forward path.
     */
    public void addForwardInfo(IPath path, ForwardInfo info) throws IOException {
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        
        String normal = sPath;
        if (!isCaseSensitive)
            normal = LocaleUtil.fileSystemNormalization(sPath);
        
        // No conflict check here: a second forward entry at the same normalized path silently
        // replaces the first.
        forwardInfo.put(normal, new ForwardInfoWrapper(sPath, info));
    }

    /**
     * Stored as given; the key should use the same component and connection identity that
     * buildInverseForwardInfoMap derives from the enclosing share, or the forward and inverse
     * sides will not meet.
     */
    public void addInverseInfo(ItemComponentConnection key, InverseInfo info) throws IOException {
        inverseInfo.put(key, info);
    }
    
    /**
     * Stored as given under the item/component/connection key; a later value for an equal key
     * replaces the earlier one.
     */
    public void addLocalConflictInfo(ItemComponentConnection key, LocalConflictsMapValidator.LocalConflictValue info) throws IOException {
        localConflictItems.put(key, info);
    }

    /**
     * A plain holder for the caller, set by addLastSandboxListenerEvent and returned unchanged by
     * the getter.
     */
    private Date lastSandboxListenerEvent;
    public void addLastSandboxListenerEvent(Date d) {
    	this.lastSandboxListenerEvent = d;
    }
    public Date getLastSandboxListenerEvent() {
    	return lastSandboxListenerEvent;
    }

    /**
     * The order matters: buildInverseForwardInfoMap must run before
     * checkInverseForwardMapAgreement, which reads inverseForwardInfo, and
     * checkRemoteTreeConsistency creates visitedItems. Inconsistencies are only appended to the
     * log; an IOException from map access propagates. Temporary files remain until cleanup is
     * called.
     */
    public void endValidation(StringBuilder log) throws IOException {
        validateFlags(log);
        checkInverseSharingInfoMap(log);
        checkLoadedComponentSharingDescConsistency(log);
        checkSharingDescRootFolderConsistency(log);
        buildInverseForwardInfoMap(log);
        checkInverseForwardMapAgreement(log);
        checkParentChildAgreement(log);
        checkRemoteTreeConsistency(log);
        checkChangesInverseMapAgreement(log);
    }

    /**
     * One line is logged for each completion flag not seen by addFlag, plus one if the corrupt
     * flag was seen. An empty working copy that recorded no flags therefore yields eight lines.
     */
    protected void validateFlags(StringBuilder log) {
        if (!descriptorsComplete) {
            log.append("The sharing descriptors map is not marked as complete\n");
        }
        if (!inverseDescriptorsComplete) {
            log.append("The inverse sharing descriptors map is not marked as complete\n");
        }
        if (!inverseItemInfosComplete) {
            log.append("The inverse item infos map is not marked as complete\n");
        }
        if (!loadedComponentsComplete) {
            log.append("The loaded descriptors map is not marked as complete\n");
        }
        if (!metadataComplete) {
            log.append("The forward item infos map is not marked as complete\n");
        }
        if (!metametaComplete) {
            log.append("The meta meta data is not marked as complete\n");
        }
        if (!persistentMetadataComplete) {
            log.append("The changed items map is not marked as complete\n");
        }
        if (metadataCorrupt) {
            log.append("The metadata is marked as corrupt\n");
        }
        if (!localConflictsComplete) {
            log.append("The local conflicts data is not marked as complete\n");
        }
    }
    
    /**
     * Two passes. The first goes forward to inverse: every share path must have an inverse entry
     * pointing back to that same path. The second goes inverse to forward: every inverse path must
     * have a forward descriptor with the same root item, component and connection.
     */
    protected void checkInverseSharingInfoMap(StringBuilder log) throws IOException {
        for (Map.Entry<String, SharingInfoWrapper> e : sharingInfo.entrySet()) {
            String path = e.getKey();
            SharingInfoWrapper wrap = e.getValue();
            ISharingDescriptor desc = wrap.desc;

            // Builds the inverse key from the forward descriptor. A null result means the share
            // root was never passed to addInverseSharingDescriptor, or it was recorded under a
            // different identity.
            String inversePath = (String) inverseSharingInfo.get(new ItemComponentConnection(desc));

            if (inversePath == null) {
                log.append("There is no inverse sharing descriptor at path "+path+" for "+getStringFor(desc)+"\n");
                continue;
            }

            // Exact comparison is enough because both strings went through the same
            // canonicalization and normalization in their add methods.
            if (!inversePath.equals(path)) {
                log.append("The inverse path for "+getStringFor(desc)+" is "+inversePath+"instead of the forward path "+path+"\n");
            }
        }

        // Holds every inverse path seen in the second pass.
        Set<String> allPaths = new HashSet<String>();

        for (Map.Entry<ItemComponentConnection, String> entry : inverseSharingInfo.entrySet()) {
            ItemComponentConnection info = entry.getKey();
            String inversePath = entry.getValue();
            
            if (allPaths.contains(inversePath)) {
                // seen before
            }

            allPaths.add(inversePath);
            // Looks the inverse path up as a forward key. If no forward descriptor exists there,
            // the identity comparison cannot be made, so the entry is logged and skipped.
            SharingInfoWrapper sharingInfoWrapper = (SharingInfoWrapper) sharingInfo.get(inversePath);
            if (sharingInfoWrapper == null) {
                log.append("Could not validate inverse sharing descriptor because unable to determine descriptor for path: "+inversePath+"\n");
                continue;
            }
            
            ISharingDescriptor desc = sharingInfoWrapper.desc;
            if (!matches(desc, info)) {
                log.append("The descriptor for path "+inversePath+" does not match the inverse descriptor: "+
                           "Forward: "+getStringFor(desc)+
                           "Inverse: "+getStringFor(info)+"\n");
            }
        }
    }
    
    /**
     * Compares root item, component and connection UUIDs in that order and returns false at the
     * first difference. Item types are not compared.
     */
    private boolean matches(ISharingDescriptor desc, ItemComponentConnection info) {
        if (!desc.getRootVersionable().getItemId().getUuidValue().equals(info.getItemId())) {
            return false;
        }
        if (!desc.getComponent().getItemId().getUuidValue().equals(info.getComponentId())) {
            return false;
        }
        if (!desc.getConnectionHandle().getItemId().getUuidValue().equals(info.getConnectionId())) {
            return false;
        }
        return true;
    }
    
    /**
     * Formats a forward descriptor for the log as item type and id, then connection name and id,
     * then component name and id.
     */
    private String getStringFor(ISharingDescriptor desc) {
        return "item "+getStringFor(desc.getRootVersionable())+" in "+
        		desc.getConnectionName()+"("+desc.getConnectionHandle().getItemId().getUuidValue()+")"+"/"+
                desc.getComponentName()+"("+desc.getComponent().getItemId().getUuidValue()+")";
    }
    
    /**
     * Formats an inverse share root for the log. It has no names, only the connection and
     * component ids.
     */
    private String getStringFor(SharingMetadata2.ShareRoot info) {
        return "inverse info for item "+getStringFor(info.getRootVersionable())+" in "+
               info.getConnectionComponent().getConnection().getItemId().getUuidValue()+
               "/"+info.getConnectionComponent().getComponent().getItemId().getUuidValue();
    }
    
    /**
     * Renders an item as its type name and UUID, for example "Folder:<uuid>".
     */
    private String getStringFor(IVersionableHandle item) {
        return item.getItemType().getName()+":"+item.getItemId().getUuidValue();
    }

    /**
     * Formats an inverse key for the log from its item, connection and component ids.
     */
    private String getStringFor(ItemComponentConnection info) {
        return "inverse info for item "+info.getItemId()+" in "+
               info.getConnectionId()+"/"+info.getComponentId();
    }

    /**
     * For each share, this builds a LoadedComponent from the descriptor's component id, connection
     * id, connection type name and namespace. The check passes only if an equal entry was given to
     * addLoadedComponent, so every shared component must also be recorded as loaded.
     */
    protected void checkLoadedComponentSharingDescConsistency(StringBuilder log) throws IOException {
        for (SharingInfoWrapper w : sharingInfo.values()) {
            ISharingDescriptor desc = w.desc;
            
            LoadedComponent lc = new LoadedComponent();
            lc.setComponentId(desc.getComponent().getItemId().getUuidValue());
            lc.setConnectionId(desc.getConnectionHandle().getItemId().getUuidValue());
            lc.setConnectionType(desc.getConnectionHandle().getItemType().getName());
            lc.setConnectionTypeNS(desc.getConnectionHandle().getItemType().getNamespaceURI());
            
            // check that the descriptor is in the loaded map
            if (!loadedComponents.containsKey(lc)) {
                log.append("The component "+lc.getComponentId()+" ("+desc.getComponentName()+") of "+lc.getConnectionTypeNS()+"#"+lc.getConnectionType()+" "+lc.getConnectionId()+" ("+desc.getConnectionName()+") is shared at \""+w.path+"\" but is not marked as loaded\n");
            }
        }
    }
    
    /**
     * For each share root path, if the forward map has an entry at that same path, it must be the
     * share's root folder and must carry a state id. A missing forward entry is not reported here.
     */
    protected void checkSharingDescRootFolderConsistency(StringBuilder log) throws IOException {
        for (Map.Entry<String, SharingInfoWrapper> e : sharingInfo.entrySet()) {
            String path = e.getKey();
            SharingInfoWrapper siw = e.getValue();
            ISharingDescriptor desc = siw.desc;
            
            ForwardInfoWrapper fiw = (ForwardInfoWrapper) forwardInfo.get(path);
            if (fiw != null) {
                if (!desc.getRootVersionable().getItemId().getUuidValue().equals(fiw.info.getItemId())) {
                    log.append("The folder "+desc.getRootVersionable().getItemId().getUuidValue()+
                               " of component "+desc.getComponent().getItemId().getUuidValue()+
                               " ("+desc.getComponentName()+") of "+
                               desc.getConnectionHandle().getItemType().getNamespaceURI()+"#"+desc.getConnectionHandle().getItemType().getName()+" "+desc.getConnectionHandle().getItemId().getUuidValue()+
                               " ("+desc.getConnectionName()+")"+
                               " is shared at \""+siw.path+"\" but the forward map contains a "+fiw.info.getTypeString()+" "+fiw.info.getItemId()+" at that location\n");
                } else if (fiw.info.getStateId() == null) {
                    log.append("The share root "+desc.getRootVersionable().getItemId().getUuidValue()+
                               " of component "+desc.getComponent().getItemId().getUuidValue()+
                               " ("+desc.getComponentName()+") of "+
                               desc.getConnectionHandle().getItemType().getNamespaceURI()+"#"+desc.getConnectionHandle().getItemType().getName()+" "+desc.getConnectionHandle().getItemId().getUuidValue()+
                               " ("+desc.getConnectionName()+")"+
                               " is shared at \""+siw.path+"\" but the forward map does not have a state id for it\n");
                }
            }
        }
    }

    /**
     * Capacity is about four thirds of the forward map size and at least 1. For example, 300
     * forward entries give 400, and an empty map gives 1. This map is created here rather than in
     * beginValidation because its size is known only now.
     */
    protected void buildInverseForwardInfoMap(StringBuilder log) throws IOException {
        ifif = File.createTempFile("inverseforwardinfo", null);
        
        int initialCapacity = Math.max((forwardInfo.size() * 4)/3, 1);

        inverseForwardInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, String>(initialCapacity, ifif) {
            @Override
            protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
                return new ObjectInputStream(in).readObject();
            }
        };

        for (Map.Entry<String, ForwardInfoWrapper> e : forwardInfo.entrySet()) {
            String normalPath = e.getKey();
            // Finds the nearest enclosing share by walking up from this path. A forward entry with
            // no share above it cannot be keyed and is skipped after logging.
            SharingInfoWrapper siw = getSharingInfo(normalPath);
            ForwardInfoWrapper fiw = e.getValue();
            
            if (siw == null) {
                log.append("Failed to find sharing descriptor for "+fiw.info.getTypeString()+" "+fiw.info.getItemId()+" at \""+fiw.path+"\"\n");
                continue;
            }
            
            // The key combines the enclosing share's component and connection identity with the
            // forward item's id, the same shape used for inverseInfo keys, so the two maps can be
            // compared.
            ItemComponentConnection icc = new ItemComponentConnection();
            icc.setComponentId(siw.desc.getComponent().getItemId().getUuidValue());
            icc.setConnectionId(siw.desc.getConnectionHandle().getItemId().getUuidValue());
            icc.setConnectionType(siw.desc.getConnectionHandle().getItemType().getName());
            icc.setConnectionTypeNS(siw.desc.getConnectionHandle().getItemType().getNamespaceURI());
            icc.setItemId(fiw.info.getItemId());
            
            // check for conflict 
            String oldPath = (String) inverseForwardInfo.put(icc, normalPath);
            // A previous path means the same item in the same share was found at two locations.
            // The later path stays in the map, and the earlier entry's wrapper is fetched only to
            // describe it in the message.
            if (oldPath != null) {
                ForwardInfoWrapper oldFiw = (ForwardInfoWrapper) forwardInfo.get(oldPath);
                log.append("The "+fiw.info.getTypeString()+" "+fiw.info.getItemId()+" of component "+
                          siw.desc.getComponent().getItemId().getUuidValue()+
                          " ("+siw.desc.getComponentName()+") of "+
                          siw.desc.getConnectionHandle().getItemType().getNamespaceURI()+"#"+siw.desc.getConnectionHandle().getItemType().getName()+" "+siw.desc.getConnectionHandle().getItemId().getUuidValue()+
                          " ("+siw.desc.getConnectionName()+")"+
                          " is shared at \""+siw.path+"\" but conflicts with "+oldFiw.info.getTypeString()+" shared at \""+oldFiw.path+"\"\n");
            }

            // Every forward item that belongs to a share must also have inverse info under the
            // same key.
            if (!inverseInfo.containsKey(icc)) {
                log.append("The "+fiw.info.getTypeString()+" "+fiw.info.getItemId()+" of component "+
                          siw.desc.getComponent().getItemId().getUuidValue()+
                          " ("+siw.desc.getComponentName()+") of "+
                          siw.desc.getConnectionHandle().getItemType().getNamespaceURI()+"#"+siw.desc.getConnectionHandle().getItemType().getName()+" "+siw.desc.getConnectionHandle().getItemId().getUuidValue()+
                          " ("+siw.desc.getConnectionName()+")"+
                          " is shared at \""+siw.path+"\" but has no inverse info\n");
            }
        }
    }
    
    /**
     * precondition: buildInverseForwardInfoMap() must have already been called to build inverseForwardInfo
     */
    protected void checkInverseForwardMapAgreement(StringBuilder log) throws IOException {
        // Relies on inverseForwardInfo from buildInverseForwardInfoMap. For each inverse entry it
        // decides whether the item is a share root and where, if anywhere, it sits in the forward
        // map, then applies the rules below.
        for (Map.Entry<ItemComponentConnection, InverseInfo> e : inverseInfo.entrySet()) {
            ItemComponentConnection icc = e.getKey();
            InverseInfo ii = e.getValue();
            
            boolean isShareRoot;
            String path;
            ForwardInfoWrapper fiw;
            
            // If any lookup throws, the exception is logged and the whole loop stops (break), so
            // later entries are not checked at all.
            try {
                isShareRoot = inverseSharingInfo.containsKey(icc);
                path = (String) this.inverseForwardInfo.get(icc);
                fiw = null;
                if (path != null) {
                    fiw = (ForwardInfoWrapper) forwardInfo.get(path);
                }
            } catch (Exception e2) {
                log.append("Exception checking map agreement.\n");
                log.append(e2);
                break;
            }

            // A share root must have a state id. A non-root item that has a state id must also
            // have a remote parent.
            if (isShareRoot) {
                if (ii.getStateId() == null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " is a share root but does not have a state id\n");
                }
            } else {
                if (ii.getStateId() != null && ii.getRemoteParentId() == null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " is not a share root, has a state id but no remote parent\n");
                }
            }

            // A non-root item without a local parent must not appear in the forward map and must
            // at least have a remote parent. Every other item, meaning a share root or one with a
            // local parent, must have a forward entry, and that entry is compared field by field.
            if (!isShareRoot && ii.getLocalParentId() == null) {
                if (fiw != null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " does not have a local parent, but appears in the forward map at \""+fiw.path+"\"\n");
                }
                if (ii.getRemoteParentId() == null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""
                               +" does not have a remote or local parent and is not a share root\n");
                }
            } else {
                if (fiw == null) {
                    log.append("There is no entry in the forward map for "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                              icc.getComponentId()+" of "+
                              icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                              " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\"\n");
                } else {
                    // compare inverse vs forward info
                    compareInfos(fiw, path, ii, icc, log);
                }
            }
        }
    }

    /**
     * Checks the forward and inverse records field by field and logs each mismatch separately. For
     * nullable fields the rule is that a null forward value with a non-null inverse value differs,
     * a non-null forward value must equal the inverse value, and both null match. Primitive fields
     * are compared with !=.
     */
    protected void compareInfos(ForwardInfoWrapper fiw, String normalizedPath, InverseInfo ii, ItemComponentConnection icc, StringBuilder log) throws IOException {
        if (fiw.info.getType() != ii.getType()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" is marked as "+fiw.info.getTypeString()+" in the forward map\n"); 
        }
        
        if ((fiw.info.getStateId() == null && ii.getStateId() != null) ||
            (fiw.info.getStateId() != null && !fiw.info.getStateId().equals(ii.getStateId()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has state id "+ii.getStateId()+" in the inverse map but state id "+fiw.info.getStateId()+" in the forward map\n"); 
        }

        // Compared with !=, so the check stamps must be identical numbers.
        if (fiw.info.getLastContentChangeCheckStamp() != ii.getLastContentChangeCheckStamp()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has check stamp "+ii.getLastContentChangeCheckStamp()+" in the inverse map but check stamp "+fiw.info.getLastContentChangeCheckStamp()+" in the forward map\n"); 
        }

        if ((fiw.info.getRemoteParentId() == null && ii.getRemoteParentId() != null) ||
            (fiw.info.getRemoteParentId() != null && !fiw.info.getRemoteParentId().equals(ii.getRemoteParentId()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote parent id "+ii.getRemoteParentId()+" in the inverse map but remote parent id "+fiw.info.getRemoteParentId()+" in the forward map\n"); 
        }

        if ((fiw.info.getRemoteName() == null && ii.getRemoteName() != null) ||
            (fiw.info.getRemoteName() != null && !fiw.info.getRemoteName().equals(ii.getRemoteName()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote name \""+ii.getRemoteName()+"\" in the inverse map but remote name \""+fiw.info.getRemoteName()+"\" in the forward map\n"); 
        }

        if (fiw.info.getLocalSize() != ii.getLocalSize()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has local size "+ii.getLocalSize()+" in the inverse map but local size "+fiw.info.getLocalSize()+" in the forward map\n"); 
        }

        if ((fiw.info.getHash() == null && ii.getHash() != null) ||
            (fiw.info.getHash() != null && !fiw.info.getHash().equals(ii.getHash()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has local hash "+(ii.getHash() == null ? "null" : ii.getHash().toString())+" in the inverse map but local hash "+(fiw.info.getHash() == null ? "null" : fiw.info.getHash().toString())+" in the forward map\n"); 
        }

        if (fiw.info.getLocalLineDelimiter() != ii.getLocalLineDelimiter()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has local line delimiter "+ii.getLocalLineDelimiter()+" in the inverse map but local line delimiter "+fiw.info.getLocalLineDelimiter()+" in the forward map\n"); 
        }

        if (fiw.info.getRemoteLineDelimiter() != ii.getRemoteLineDelimiter()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote line delimiter "+ii.getRemoteLineDelimiter()+" in the inverse map but remote line delimiter "+fiw.info.getRemoteLineDelimiter()+" in the forward map\n"); 
        }

        if ((fiw.info.getLocalContentType() == null && ii.getLocalContentType() != null) ||
            (fiw.info.getLocalContentType() != null && !fiw.info.getLocalContentType().equals(ii.getLocalContentType()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has local content type \""+ii.getLocalContentType()+"\" in the inverse map but local content type \""+fiw.info.getLocalContentType()+"\" in the forward map\n"); 
        }

        if ((fiw.info.getRemoteContentType() == null && ii.getRemoteContentType() != null) ||
            (fiw.info.getRemoteContentType() != null && !fiw.info.getRemoteContentType().equals(ii.getRemoteContentType()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote content type \""+ii.getRemoteContentType()+"\" in the inverse map but remote content type \""+fiw.info.getRemoteContentType()+"\" in the forward map\n"); 
        }

        if ((fiw.info.getPredecessorHintHash() == null && ii.getPredecessorHintHash() != null) ||
            (fiw.info.getPredecessorHintHash() != null && !fiw.info.getPredecessorHintHash().equals(ii.getPredecessorHintHash()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has predecessor "+ii.getPredecessorHintHash()+" in the inverse map but predecessor "+fiw.info.getPredecessorHintHash()+" in the forward map\n"); 
        }

        if (fiw.info.getRemoteSize() != ii.getRemoteSize()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote size "+ii.getRemoteSize()+" in the inverse map but remote size "+fiw.info.getRemoteSize()+" in the forward map\n"); 
        }

        if ((fiw.info.getRemoteEncoding() == null && ii.getRemoteEncoding() != null) ||
            (fiw.info.getRemoteEncoding() != null && !fiw.info.getRemoteEncoding().equals(ii.getRemoteEncoding()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has remote encoding \""+ii.getRemoteEncoding()+"\" in the inverse map but remote encoding \""+fiw.info.getRemoteEncoding()+"\" in the forward map\n"); 
        }

        if ((fiw.info.getStoredHash() == null && ii.getStoredHash() != null) ||
            (fiw.info.getStoredHash() != null && !fiw.info.getStoredHash().equals(ii.getStoredHash()))) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has stored "+ii.getStoredHash()+" in the inverse map but stored has "+fiw.info.getStoredHash()+" in the forward map\n"); 
        }

        if (fiw.info.getNumLineDelimiters() != ii.getNumLineDelimiters()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" has "+ii.getNumLineDelimiters()+" line delimiters in the inverse map but "+
                       fiw.info.getNumLineDelimiters()+" line delimiters in the forward map\n"); 
        }

        if (fiw.info.isRemoteExecutable() != ii.isRemoteExecutable()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" is marked as"+(ii.isRemoteExecutable() ? "" : " not")+" remotely executable in the inverse map but"+(fiw.info.isRemoteExecutable() ? "" : " not")+" remotely executable in the forward map\n"); 
        }

        if (fiw.info.isLocalExecutable() != ii.isLocalExecutable()) {
            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                       icc.getComponentId()+" of "+
                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                       " at local path \""+fiw.path+"\" is marked as"+(ii.isLocalExecutable() ? "" : " not")+" locally executable in the inverse map but"+(fiw.info.isLocalExecutable() ? "" : " not")+" locally executable in the forward map\n"); 
        }
        
        // For non-root items, the local parent and name are derived from the forward path. The
        // parent is the forward entry one segment up, for example "/ws/proj/src" for
        // "/ws/proj/src/A.java", and the name is the last segment of the unnormalized path,
        // "A.java". If no forward entry exists one level up, the inverse map is expected to hold a
        // null local parent and a null local name.
        boolean isShareRoot = this.sharingInfo.containsKey(normalizedPath);
        if (!isShareRoot) {
            IPath path = new Path(null, normalizedPath);
            
            // A path with no segments, such as "/", has no parent to compare against, so the local
            // parent and name checks are skipped.
            if (path.segmentCount() >= 1) {
                ForwardInfoWrapper parent = (ForwardInfoWrapper) forwardInfo.get(path.removeLastSegments(1).toString());
    
                String localParentId;
                String localName;
                if (parent != null) {
                    localParentId = parent.info.getItemId();
                    localName = new Path(null, fiw.path).lastSegment();
                } else {
                    localParentId = null;
                    localName = null;
                }
    
                if ((localParentId == null && ii.getLocalParentId() != null) ||
                    (localParentId != null && !localParentId.equals(ii.getLocalParentId()))) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " at local path \""+fiw.path+"\" has local parent "+ii.getLocalParentId()+" in the inverse map but local parent "+localParentId+" in the forward map\n"); 
                }
    
                if ((localName == null && ii.getLocalName() != null) ||
                    (localName != null && !localName.equals(ii.getLocalName()))) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " at local path \""+fiw.path+"\" has local name \""+ii.getLocalName()+"\" in the inverse map but local name \""+localName+"\" in the forward map\n"); 
                }
            }
        }
    }
    
    /**
     * One key object, picc, is reused for every parent and child lookup, with all five of its
     * fields set before each use. Share roots skip the parent checks, but their remote children
     * are still checked.
     */
    protected void checkParentChildAgreement(StringBuilder log) throws IOException {
        ItemComponentConnection picc = new ItemComponentConnection();
        for (Map.Entry<ItemComponentConnection, InverseInfo> e : inverseInfo.entrySet()) {
            ItemComponentConnection icc = e.getKey();
            InverseInfo ii = e.getValue();
            
            boolean isShareRoot = inverseSharingInfo.containsKey(icc);
            
            if (!isShareRoot) {
                // A remote parent must exist in the inverse map, must be a folder (type 1), and
                // must list this item under its remote name with the same id and type.
                if ((ii.getRemoteParentId() != null)) {
                    picc.setComponentId(icc.getComponentId());
                    picc.setConnectionId(icc.getConnectionId());
                    picc.setConnectionType(icc.getConnectionType());
                    picc.setConnectionTypeNS(icc.getConnectionTypeNS());
                    picc.setItemId(ii.getRemoteParentId());
                    
                    InverseInfo parent = (InverseInfo) inverseInfo.get(picc);
                    
                    if (parent == null) {
                        log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                   icc.getComponentId()+" of "+
                                   icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                   " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                   " has remote parent "+ii.getRemoteParentId()+" but the inverse map does not have such an item\n"); 
                    } else {
                        // type 1 is a folder
                        if (parent.getType() != 1) {
                            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                       icc.getComponentId()+" of "+
                                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                       " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                       " has remote parent "+ii.getRemoteParentId()+" but the parent is marked as a file in the inverse map\n");                             
                        }
                        
                        ValidationItemHandle child = parent.getRemoteChildren().get(ii.getRemoteName());
                        
                        if (child == null) {
                            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                       icc.getComponentId()+" of "+
                                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                       " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                       " has remote parent "+ii.getRemoteParentId()+" but the parent doesn't contain such a remote child\n");                                                     
                        } else {
                            if (!child.getItemId().equals(ii.getItemId())) {
                                log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                           icc.getComponentId()+" of "+
                                           icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                           " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                           " has remote parent "+ii.getRemoteParentId()+" but the parent contains a "+child.getTypeString()+child.getItemId()+" at that path\n");                                     
                            } else if (child.getType() != ii.getType()) {
                                log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                           icc.getComponentId()+" of "+
                                           icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                           " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                           " has remote parent "+ii.getRemoteParentId()+" but the parent says it's a "+child.getTypeString()+"\n");                                     
                            }
                        }
                    }
                }
                
                // A local parent must exist and be a folder. It must also either have a local
                // parent of its own or be a share root, so that each local chain ends at a share
                // root.
                if (ii.getLocalParentId() != null) { 
                    picc.setComponentId(icc.getComponentId());
                    picc.setConnectionId(icc.getConnectionId());
                    picc.setConnectionType(icc.getConnectionType());
                    picc.setConnectionTypeNS(icc.getConnectionTypeNS());
                    picc.setItemId(ii.getLocalParentId());
                    
                    InverseInfo parent = (InverseInfo) inverseInfo.get(picc);
                    
                    if (parent == null) {
                        log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                   icc.getComponentId()+" of "+
                                   icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                   " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                   " has local parent "+ii.getLocalParentId()+" but the inverse map does not have such an item\n"); 
                    } else {
                        // type 1 is a folder
                        if (parent.getType() != 1) {
                            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                       icc.getComponentId()+" of "+
                                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                       " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                       " has local parent "+ii.getLocalParentId()+" but the parent is marked as a file in the inverse map\n");                             
                        }
                        
                        if (parent.getLocalParentId() == null && !inverseSharingInfo.containsKey(picc)) {
                            log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                       icc.getComponentId()+" of "+
                                       icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                       " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                       " has local parent "+ii.getLocalParentId()+" but the parent doesn't have a local parent and is not a share root\n");                                                     
                        }
                    }
                }
            }
            
            // Every remote child listed by any item must have its own inverse entry and must not
            // be a share root. When it is a share root, the normalized share path is turned back
            // into the unnormalized path through sharingInfo for the message.
            for (Map.Entry<String,ValidationItemHandle> ch : ii.getRemoteChildren().entrySet()) {
                String name = ch.getKey();
                ValidationItemHandle child = ch.getValue();
                
                picc.setComponentId(icc.getComponentId());
                picc.setConnectionId(icc.getConnectionId());
                picc.setConnectionType(icc.getConnectionType());
                picc.setConnectionTypeNS(icc.getConnectionTypeNS());
                picc.setItemId(child.getItemId());
 
                if (!inverseInfo.containsKey(picc)) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " has remote child "+child.getTypeString()+child.getItemId()+" ("+name+") but the inverse map doesn't contain info for it\n"); 
                }
                
                String sharePath = (String) inverseSharingInfo.get(picc);
                if (sharePath != null) {
                    sharePath = ((SharingInfoWrapper) sharingInfo.get(sharePath)).path;
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " has remote child "+child.getTypeString()+child.getItemId()+" ("+name+") but it is the root for the share at \""+sharePath+"\"\n");
                }
            }
        }
    }
    
    /**
     * Walks from each inverse entry up its chain of remote parents. visitedItems is shared by all
     * walks, so a chain already followed from an earlier entry is not repeated. The per-walk
     * visited set catches cycles.
     */
    protected void checkRemoteTreeConsistency(StringBuilder log) throws IOException {
        vif = File.createTempFile("visiteditems", null);
        
        visitedItems = new PersistentDiskBackedHashMap<ItemComponentConnection, String>(Math.max((this.inverseInfo.size() * 4) / 3, 1), vif) {
            @Override
            protected Object readObject(InputStream in, int length) throws IOException,
                    ClassNotFoundException {
                return new ObjectInputStream(in).readObject();
            }   
        };
        
        // Each starting entry begins with hasChildren false, so a lone item without a remote
        // parent is not reported here. The report only fires for an item reached from one of its
        // children.
        for (Map.Entry<ItemComponentConnection, InverseInfo> e : inverseInfo.entrySet()) {
            ItemComponentConnection icc = e.getKey();
            boolean hasChildren = false;
            InverseInfo ii = e.getValue();
            
            // Holds only the item ids seen in this one walk. Ids alone are enough because every
            // parent key copies the starting key's component and connection.
            Set<String> visited = new HashSet<String>();
            
            // walk up the remote parents until reaching an item that was already visited
            while ((visitedItems.put(icc, "")) == null || visited.contains(icc.getItemId())) {
                // The loop continues while the item is newly added to visitedItems, or was already
                // reached in this walk. For a cycle A→B→A: A and B are each new; at A again, put
                // returns non-null but visited holds A, so the loop is entered, add fails and the
                // cycle is logged.
                if (!visited.add(icc.getItemId())) {
                    // seen before, cycle
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " has a cycle in its remote tree structure\n");
                    break;
                }
                
                // A share root ends the walk without error.
                boolean isShareRoot = inverseSharingInfo.containsKey(icc);
                
                if (isShareRoot) {
                    break;
                }
                
                // Reaching an item with no remote parent that is not a share root is reported only
                // when the walk came up from a child, since hasChildren becomes true after the
                // first step.
                if (ii.getRemoteParentId() == null) {
                    if (hasChildren) {
                        log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                                   icc.getComponentId()+" of "+
                                   icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                   " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                   " has remote children but no remote parent and it's not a share root\n");
                    }
                    break;
                }
                
                hasChildren = true;
                
                ItemComponentConnection picc = new ItemComponentConnection();
                picc.setComponentId(icc.getComponentId());
                picc.setConnectionId(icc.getConnectionId());
                picc.setConnectionType(icc.getConnectionType());
                picc.setConnectionTypeNS(icc.getConnectionTypeNS());
                picc.setItemId(ii.getRemoteParentId());
                
                // A missing parent ends this walk silently; checkParentChildAgreement already
                // reports a remote parent absent from the inverse map.
                ii = (InverseInfo) inverseInfo.get(picc);
                if (ii == null)
                    break;
                
                icc = picc;
            }
        }
    }
    
    /**
     * The changed flag on each inverse entry must agree with the change map in both directions. In
     * addition, a file (type 0) with check stamp -1, a state id and a local parent must appear in
     * the change map. The second loop then requires every change map entry to have an inverse
     * entry of the same type.
     */
    protected void checkChangesInverseMapAgreement(StringBuilder log) throws IOException {
        for (Map.Entry<ItemComponentConnection, InverseInfo> e : inverseInfo.entrySet()) {
            ItemComponentConnection icc = e.getKey();
            InverseInfo ii = e.getValue();
            
            // The change key has no connection type fields: it is built from component,
            // connection, item id and the inverse entry's type. A type mismatch therefore looks
            // like a missing entry in this loop.
            WCChangedInfoKey key = new WCChangedInfoKey(icc.getComponentId(), icc.getConnectionId(), icc.getItemId(), ii.getType());
            ChangedInfosValue v = (ChangedInfosValue) changedItems.get(key);
            
            boolean changed = ii.isChanged();
            
            if (changed) {
                if (v == null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " has an inverse map change but it is not marked in the change map\n"); 
                }
            } else {
                if (v != null) {
                    log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                               icc.getComponentId()+" of "+
                               icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                               " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                               " does not have an inverse map change but it is marked as changed in the change map\n");                              
                }
            }
            
            // type 0 is a file
            if (ii.getType() == 0) {
                // All three conditions must hold. A file without a state id or without a local
                // parent is not required to be in the change map even when its stamp is -1.
                if (ii.getLastContentChangeCheckStamp() == -1 && 
                    ii.getStateId() != null &&
                    ii.getLocalParentId() != null) {
                    if (v == null) {
                        log.append("The file "+ii.getItemId()+" of component "+
                                   icc.getComponentId()+" of "+
                                   icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                                   " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                                   " has a null stamp but it is not marked in the change map\n"); 
                    }
                }
            }
        }
        
        for (Map.Entry<WCChangedInfoKey, ChangedInfosValue> e : changedItems.entrySet()) {
            WCChangedInfoKey key = e.getKey();
            
            // Builds the inverse key from the three ids the change key carries; the connection
            // type and namespace setters are not called here.
            ItemComponentConnection icc = new ItemComponentConnection();
            icc.setComponentId(key.getComponent());
            icc.setConnectionId(key.getConnection());
            icc.setItemId(key.getItemId());
            
            InverseInfo ii = (InverseInfo) inverseInfo.get(icc);
            if (ii == null) {
                log.append("The "+key.getTypeString()+" "+key.getItemId()+" of component "+
                           key.getComponent()+" of "+
                           key.getConnection()+
                           " does not have an inverse map entry but it is marked as changed in the change map\n");                              
                continue;
            }
            
            // A type mismatch between the change map and the inverse map is logged, and that entry
            // gets no further checks.
            if (ii.getType() != key.getType()) {
                log.append("The "+ii.getTypeString()+" "+ii.getItemId()+" of component "+
                           icc.getComponentId()+" of "+
                           icc.getConnectionTypeNS()+"#"+icc.getConnectionType()+" "+icc.getConnectionId()+
                           " local name: \""+ii.getLocalName()+"\" remote name: \""+ii.getRemoteName()+"\""+
                           " is marked as a "+key.getTypeString()+"in the change map\n");                              
                continue;
            }
        }
    }
    
    /**
     * Returns the share for the longest prefix of the path that is a share root. For
     * "/ws/proj/src/A.java" with a share at "/ws/proj", it tries the full path, then
     * "/ws/proj/src", then "/ws/proj", where it stops. It returns null once the zero-segment path
     * has been tried without a match.
     */
    protected SharingInfoWrapper getSharingInfo(String path) throws IOException {
        // Building the path with a null device parses the string without looking for a device
        // prefix, matching the device-free keys stored by the add methods.
        IPath p = new Path(null, path);
        for (;;) {
            SharingInfoWrapper w = (SharingInfoWrapper) sharingInfo.get(p.toString());
            if (w != null)
                return w;
            if (p.segmentCount() == 0)
                return null;
            p = p.removeLastSegments(1);
        }
    }
    
    /**
     * Each map is closed inside try/finally, so its file is deleted even if close throws, and the
     * nesting makes every later pair still run after an earlier failure. The null checks let it
     * run after a partial beginValidation, or when endValidation never created inverseForwardInfo
     * and visitedItems.
     */
    public void cleanup() throws IOException {
        try {
            if (lcf != null) {
                try {
                    if (loadedComponents != null) 
                        loadedComponents.close();
                } finally {
                    lcf.delete();
                }
            }
        } finally {
            try {
                if (sif != null) {
                    try {
                        if (sharingInfo != null) 
                            sharingInfo.close();
                    } finally {
                        sif.delete();
                    }
                }
            } finally {
                try {
                    if (isif != null) {
                        try {
                            if (inverseSharingInfo != null) 
                                inverseSharingInfo.close();
                        } finally {
                            isif.delete();
                        }
                    }
                } finally {
                    try {
                        if (cif != null) {
                            try {
                                if (changedItems != null) 
                                    changedItems.close();
                            } finally {
                                cif.delete();
                            }
                        }
                    } finally {
                        try {
                            if (fif != null) {
                                try {
                                    if (forwardInfo != null) 
                                        forwardInfo.close();
                                } finally {
                                    fif.delete();
                                }
                            }
                        } finally {
                            try {
                                if (ifif != null) {
                                    try {
                                        if (inverseForwardInfo != null) 
                                            inverseForwardInfo.close();
                                    } finally {
                                        ifif.delete();
                                    }
                                }
                            } finally {
                                try {
                                    if (iif != null) {
                                        try {
                                            if (inverseInfo != null) 
                                                inverseInfo.close();
                                        } finally {
                                            iif.delete();
                                        }
                                    }
                                } finally {
                                    try {
                                        if (vif != null) {
                                            try {
                                                if (visitedItems != null) 
                                                    visitedItems.close();
                                            } finally {
                                                vif.delete();
                                            }
                                        }
                                    } finally {
                                        if (lcif != null) {
                                            try {
                                                if (localConflictItems != null)
                                                    localConflictItems.close();
                                            } finally {
                                                lcif.delete();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stored as values in forwardInfo, whose readObject deserializes with ObjectInputStream, so it
     * must be Serializable. path is the unnormalized path: it is used in messages and for the
     * local name in compareInfos.
     */
    protected static class ForwardInfoWrapper implements Serializable {
        private static final long serialVersionUID = -5447035710263334711L;

        public String path;
                
        public ForwardInfo info;
        
        public ForwardInfoWrapper(String path, ForwardInfo info) {
            this.path = path;
            this.info = info;
        }
    }
    
    /**
     * Stored as values in sharingInfo and deserialized with ObjectInputStream. path is the
     * unnormalized share path, kept for messages, while the map key is the normalized form.
     */
    protected static class SharingInfoWrapper implements Serializable {
        private static final long serialVersionUID = -7255152426405908735L;

        public ISharingDescriptor desc;

        public String path;
        
        public SharingInfoWrapper(String path, ISharingDescriptor desc) {
            this.path = path;
            this.desc = desc;
        }
    }
}
