/*
 * Checks the entries of the disk-backed map from an item id to its per-connection inverse info,
 * logging each inconsistency found and rebuilding what it can read into InverseInfo objects for
 * the global metadata validator. The heap validator drives the walk: beginValidation checks where
 * the map file sits, validateCustomMetadata checks the version word, and validateEntry is called
 * per entry, reading the key and then the value through a shared read position set by setPosition.
 * Each key and value claims the byte range it consumed with the heap validator. Records whose
 * connection id, component id and key item id were read are handed to addInverseInfo, even when
 * the value stops part way.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.InverseInfo;
import com.ibm.team.filesystem.client.internal.copyfileareas.ItemComponentConnection;
import com.ibm.team.filesystem.client.internal.copyfileareas.ValidationItemHandle;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Path;

/**
 * Validates the entries for the inverse item info map.
 *
 */
public class InverseItemInfoMapValidator extends DiskBackedHashMapEntriesValidator {
    /**
     * The only version word validateCustomMetadata accepts at the start of the custom metadata.
     */
    private static final int METADATA_VERSION = 1;
    
    /**
     * Bits of the first flags short of each record; IS_FOLDER is also tested in the extended
     * second short, where it marks a folder outright.
     */
    private static final int IS_FOLDER = 0x00000001;
    private static final int IS_CONTENT_CHANGED = 0x00000002;

    /**
     * The masks from here to 0x8000 test the first flags short; HAS_PARENT announces a remote
     * parent id and name, and IS_REMOTE a state id and, for files and links, the stored content
     * fields.
     */
    private static final int HAS_PARENT = 0x0004;
    private static final int IS_REMOTE = 0x8;
    private static final int IS_ORIGINAL_EXECUTABLE = 0x0010;
    private static final int HAS_LINE_DELIMITER = 0x0020;
    /**
     * Shares bit 0x20 with HAS_LINE_DELIMITER: when IS_FOLDER is also set the bit means a second
     * flags short follows, otherwise it means a file carries a local line delimiter int.
     */
    private static final int IS_FLAGS_EXTENDED = 0x0020;
    private static final int HAS_CHANGED_PROPERTIES = 0x0040;
    private static final int IS_EXECUTABLE = 0x0080;
    private static final int HAS_PREDECESSOR_HINT_HASH = 0x0100;
    private static final int HAS_ORIGINAL_ENCODING = 0x0200;
    private static final int HAS_ORIGINAL_PROPERTIES = 0x0400;

    private static final int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 0x0800;
    private static final int HAS_LOCAL_PARENT = 0x1000;
    private static final int HAS_REMOTE_CHILDREN = 0x2000;
    private static final int HAS_LOCAL_NAME = 0x4000;
    private static final int IS_LOADED_WITH_ALTERNATIVE_NAME = 0x8000;
    
    /**
     * Masks for the extended second short only, which is read when the first short has both
     * IS_FOLDER and 0x20 set; without it the second short counts as zero, so neither bit can be
     * set.
     */
    private static final int IS_SYMBOLIC_LINK = 0x2;
    private static final int HAS_REMOVED_PROPERTIES = 0x4;
    
    
    
    /**
     * Directory that must be the direct parent of the map file; beginValidation compares it with
     * File.equals, which compares path names, so the same directory spelled differently is still
     * logged.
     */
    protected File cfaRoot;
    
    /**
     * Create the validator.
     * 
     * @param rootPath The root directory in which the inverse item info heap file is expected to be located.
     * @param hv The {@link HeapValidator} that is the top-level caller and which maintains the variables used 
     *                    internally and visible to this validator.
     * @param gv The {@link GlobalMetadataValidator} that collects the inverse infos read from the map.
     * @throws IOException In case of trouble setting up the validator.
     */
    public InverseItemInfoMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
    }
    
    /**
     * Begin the process of validating entries in the map by examining the metadata. This checks the name of the
     * inverseItemInfo file and its location.
     * 
     * @throws IOException In case of trouble reading the metadata.
     */
    @Override
    public void beginValidation() throws IOException {
        // The superclass step runs first; afterwards only the file name and parent directory are
        // checked, and a mismatch is logged without stopping validation.
        super.beginValidation();
        if (!this.hv.getHeapFile().getName().equals(".inverseiteminfo.dat")) {
            this.log.append("Invalid inverse item info map file name " + this.hv.getHeapFile() + "\n");
        }
        if (!this.hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            this.log.append("Invalid inverse item info map location " + this.hv.getHeapFile() + " relative to root " + cfaRoot + "\n");
        }
    }
    
    @Override
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
        // Either HeapADT bit is reported for this map, but reading continues regardless.
        if (keyIsHeapADT) {
            this.log.append("HeapADT attribute unexpectedly set on inverse item info key of entry at " + entryOffset + "\n");
        }
        if (valueIsHeapADT) {
            this.log.append("HeapADT attribute unexpectedly set on inverse item info value of entry at " + entryOffset + "\n");
        }
        // A null item id, from a bad key pointer or an unreadable UUID, still lets the value be
        // read and claimed, but then no record from it reaches the global validator, since each
        // connection record takes its item id from this key.
        String itemId = validateKey(entryOffset, keyOffset, hash, raf);

        validateValue(entryOffset, valueOffset, raf, itemId);
    }
    
    protected String validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        // Offsets must fall inside the working area; an out-of-range key is logged and yields null
        // without moving the read position or claiming any bytes.
        if (keyOffset < 0 || keyOffset >= hv.getWorkingAreaSize()) {
            this.log.append("The inverse item info key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return null;
        }
        // validateUUID reads from this shared position and advances it, so getPosition afterwards
        // marks the end of the key.
        setPosition(keyOffset);
        try {
            String itemId = validateUUID("inverse item info key", keyOffset, "item id", raf);
            if (itemId != null) {
                this.addKey(itemId, entryOffset, keyOffset, "inverse item info");
                // The entry stores the String.hashCode of its key, so a stored hash that differs
                // from the recomputed one is logged with both numbers.
                if (hashCode != itemId.hashCode()) {
                    this.log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for inverse item info key at " + keyOffset + " with item id \"" + itemId + "\" whose hash code is " + itemId.hashCode() + "\n");
                }
            }
            return itemId ;
        } finally {
            // The finally block claims the bytes from keyOffset up to wherever reading stopped, so
            // a key that failed part way still claims what was read.
            this.hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition()-keyOffset, "Inverse Item Info Key"));
        }
    }
    
    /**
     * Pair of connection id and component id used only to spot a pair repeated within one value;
     * both fields are non-null whenever an instance is built here.
     */
    protected static class ConnectionComponent {
        protected String connection;
        protected String component;
        
        public ConnectionComponent(String connection, String component) {
            this.connection = connection;
            this.component = component;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ConnectionComponent)) {
                return false;
            }
            ConnectionComponent other = (ConnectionComponent)obj;
            // Equal only when both ids match in the same fields, so the pair (a, b) differs from
            // (b, a).
            if (other.connection.equals(connection) && other.component.equals(component)) { 
                return true;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            // XOR of the two string hashes; swapped strings hash the same, but equals still tells
            // them apart.
            return connection.hashCode() ^ component.hashCode();
        }
    }
    
    protected void validateValue(long entryOffset, long valueOffset, RAFWrapper raf, String keyItem) throws IOException {
        // The value pointer may equal the working area size; beyond that or below zero it is
        // logged and nothing is read or claimed.
        if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
            this.log.append("The inverse item info value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return;
        }
        setPosition(valueOffset);
        // Both stay non-null only while a record is being read, so the finally block can tell a
        // record that stopped part way from one already handed over.
        ItemComponentConnection icc = null;
        InverseInfo info = null;
        try {
            long mapSize;
            String inverseItemInfoFieldDescriptor = "inverse item info value";
            // The value begins with the number of per-connection records; -1 is the read-failure
            // result, which ends the value at once, while the finally block still claims what was
            // read.
            mapSize = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "map size", raf);
            if (mapSize == -1) {
                return;
            }
            // An oversized count is only logged; the loop below still runs with it until the
            // records run out or a failed read ends it.
            if (mapSize > Integer.MAX_VALUE) {
                this.log.append("Impossible inverse item info map size " + mapSize + " at offset " + valueOffset + "\n");
            }
            // Tracks connection-component pairs within this one value; pairs under different keys
            // are not compared here.
            Set<ConnectionComponent> existing = new HashSet<ConnectionComponent>();
            for (long i = 0; i < mapSize; ++i) {
                // Fresh objects per record; icc keeps the key's item id for the whole record,
                // while info's id is replaced below by the one read from the value.
                icc = new ItemComponentConnection();
                icc.setItemId(keyItem);
                info = new InverseInfo();
                info.setItemId(keyItem);
                // -1 marks fields not present on disk, so a folder or a local-only file keeps -1
                // for the check stamp, both sizes and the line delimiter count.
                info.setLastContentChangeCheckStamp(-1);
                info.setLocalSize(-1);
                info.setRemoteSize(-1);
                info.setNumLineDelimiters(-1);
                // Shared empty map for items without remote children; a writable HashMap replaces
                // it only when a folder reports at least one child, which is the only case in
                // which put is called.
                info.setRemoteChildren(Collections.<String, ValidationItemHandle>emptyMap());
                String connType = validateString(inverseItemInfoFieldDescriptor, valueOffset, "connection type name", raf);
                String connNS = validateString(inverseItemInfoFieldDescriptor, valueOffset, "connection type namespace", raf);
                // The connection's type name and namespace are checked against IContextHandle by
                // validateItemType; reading goes on whatever it reports.
                validateItemType(connType, connNS, IContextHandle.class, inverseItemInfoFieldDescriptor, valueOffset, "connection item type");
    
                String connId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "connection id", raf);
                String componentId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "component id", raf);
                icc.setConnectionType(connType);
                icc.setConnectionTypeNS(connNS);
                icc.setConnectionId(connId);
                icc.setComponentId(componentId);
                // A pair is only checked when both UUIDs were read; a repeated pair is logged, but
                // the record is still read and handed over.
                if (connId != null && componentId != null) {
		            if (!existing.add(new ConnectionComponent(connId, componentId))) {
		                this.log.append("The connection and component pair \"" + connId + "\" and \"" + componentId + "\" found at " + valueOffset + " already occured in the map\n");
		            }
                }
                // The flags are a short; a result of -1 ends the value, with the record read so
                // far handed over by the finally block.
                long fiFlagsLong = validateShort(inverseItemInfoFieldDescriptor, valueOffset, "flags", raf);
                if (fiFlagsLong == -1) {
                    return;
                }
                int fiFlags = (int)fiFlagsLong;
                // Example: first flags 0x0021 set IS_FOLDER and 0x20, so a second short follows;
                // 0x0001 alone gives a plain folder with no second short, and 0x0020 alone gives a
                // file with a line delimiter.
                boolean isFlagsExtended = (fiFlags & IS_FOLDER) != 0 && (fiFlags & IS_FLAGS_EXTENDED) != 0; 
                int fiFlags2;
                if (isFlagsExtended) {
                	long fiFlags2Long = validateShort(inverseItemInfoFieldDescriptor, valueOffset, "extended flags", raf);
                    if (fiFlags2Long == -1) {
                        return;
                    }
                    fiFlags2 = (int)fiFlags2Long;
                } else {
                    fiFlags2 = 0;
                }
                boolean isRemote = ((fiFlags & IS_REMOTE) != 0);
                
                // With extended flags, IS_FOLDER in the first short only announces the second
                // short and the type comes from the second short, so 0x0021 followed by 0x0002 is
                // a symbolic link and followed by 0x0000 is a file.
                boolean isFolder = ((fiFlags & IS_FOLDER) != 0 && !isFlagsExtended) 
                		|| (isFlagsExtended && (fiFlags2 & IS_FOLDER) != 0);
                boolean isSymbolicLink = (isFlagsExtended && (fiFlags2 & IS_SYMBOLIC_LINK) != 0);

                if (isFolder) {
                	info.setType(IFolder.ITEM_TYPE);
                } else if (isSymbolicLink) {
                	info.setType(ISymbolicLink.ITEM_TYPE);
                } else {
                	info.setType(IFileItem.ITEM_TYPE);
                }
                // These three bits decide which property lists follow at the end of the
                // type-specific section; removed properties can only be flagged through the
                // extended short.
                boolean hasOriginalProperties = (fiFlags & HAS_ORIGINAL_PROPERTIES) != 0;
       		 	boolean hasChangedProperties = (fiFlags & HAS_CHANGED_PROPERTIES) != 0;
       		 	boolean hasRemovedProperties = (fiFlags2 & HAS_REMOVED_PROPERTIES) != 0;
                // The value's own item id replaces the key's copy in info; icc still keeps the
                // key's id.
                String itemId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "item id", raf);
                info.setItemId(itemId);
                // A state id is present on disk only for remote items; local-only items leave it
                // null, which the parent and child checks below rely on.
                if (isRemote) {
                    String stateId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "state id", raf);
                    info.setStateId(stateId);
                }
                // Checked only when both ids were read; the mismatch is logged and the record is
                // still filed under the key's id.
                if (keyItem != null && itemId != null && !keyItem.equals(itemId)) {
                    this.log.append("Mismatch between item id in key and value of inverse item info map at " + valueOffset + ", key is " + keyItem + " and value is " + itemId + "\n");
                }
                // Remote parent id and name are stored together; the name must be accepted by
                // Path.ROOT.isValidSegment as a single path segment.
                if ((fiFlags & HAS_PARENT) != 0) {
                    String parent = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "parent folder", raf);
                    info.setRemoteParentId(parent);
                    String name = validateString(inverseItemInfoFieldDescriptor, valueOffset, "parent folder name", raf);
                    if (name != null && !Path.ROOT.isValidSegment(name)) {
                    	this.log.append("The parent name \"" + name + "\" at offset " + valueOffset + " is not valid\n");
                    }
                    // A remote parent implies a remote item, so a missing IS_REMOTE bit shows up
                    // here as a null state id.
                    if (info.getStateId() == null) {
                    	this.log.append("The item \"" + info.getItemId() + "\" has a remote parent, but no state id at offset " + valueOffset + "\n");
                    }
                    info.setRemoteName(name);
                } else if ((info.getType() != 1 && info.getItemId() != null) && info.getStateId() != null) {
                    this.log.append("The file \"" + info.getItemId() + "\" has a state id, but no remote parent at offset " + valueOffset + "\n");
                }
	            // The local name follows the remote fields and is checked as a path segment in the
	            // same way.
	            if ((fiFlags & HAS_LOCAL_NAME) != 0) {
	                String localName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "local name", raf);
	                if (localName != null && !Path.ROOT.isValidSegment(localName)) {
	                	this.log.append("The local name \"" + localName + "\" at offset " + valueOffset + " is not valid\n");
	                }
	                info.setLocalName(localName);
	            }
	            if ((fiFlags & HAS_LOCAL_PARENT) != 0) {
	                String parent = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "local parent", raf);
	                info.setLocalParentId(parent);
	            }
	            // Each non-folder must have at least one parent, remote or local; folders may have
	            // neither.
	            if (info.getType() != 1 && ((fiFlags & HAS_PARENT) == 0) && ((fiFlags & HAS_LOCAL_PARENT) == 0)) {
	                this.log.append("The local parent and remote parent are both missing for file at offset " + valueOffset + "\n");
	            }
	            // The alternative-name bit is only copied into info; it adds no bytes to the
	            // record.
	            boolean loadedWithAnotherName = (fiFlags & IS_LOADED_WITH_ALTERNATIVE_NAME) != 0;
	            info.setLoadedWithAnotherName(loadedWithAnotherName);
                // Item types: 1 is a folder, 0 a file and 2 a symbolic link
                if (info.getType() == 1) {
                    long childMapSize;
                    // Without HAS_REMOTE_CHILDREN no child count is stored and the folder keeps
                    // the empty map.
                    if ((fiFlags & HAS_REMOTE_CHILDREN) != 0) {
                    	childMapSize = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "child map size", raf);
                        if (childMapSize == -1) {
                            return;
                        }
                        // The marker is compared as 0xffffffffL, distinct from the -1 failure
                        // result checked just above.
                        if (childMapSize == 0xffffffffL) {
                            // Marker for a child map that stores a resource type per child
                            childMapSize = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "child map size with links", raf);
                            if (childMapSize == -1) {
                                return;
                            }
                            // In this layout an impossible count ends the value, since the count
                            // is cast to int for the countdown loop below.
                            if (childMapSize > Integer.MAX_VALUE || childMapSize < 0) {
                                this.log.append("Impossible inverse item info child map size " + childMapSize + " at offset " + valueOffset + "\n");
                                return;
                            }
                            // Children on a folder without a state id are logged but still
                            // collected.
                            if (childMapSize > 0) {
                                if (info.getStateId() == null) {
                                	this.log.append("The folder at " + valueOffset + " has no state id but has " + childMapSize + " remote children\n");
                                }
                                info.setRemoteChildren(new HashMap<String, ValidationItemHandle>());
                            }
                            // Names and ids are tracked separately, so a repeated name and a
                            // repeated id are each logged once per repeat.
                            Set<String> children = new HashSet<String>();
                            Set<String> childIds = new HashSet<String>();
			                // Counts down from the cast count; a count of zero skips the loop.
			                for (int numChildren = (int)childMapSize; numChildren != 0; --numChildren) {
		                        // Each child in this layout has its own type byte before its name
		                        // and id.
		                        int typeFlag = validateByte(inverseItemInfoFieldDescriptor, valueOffset, "resource type", raf);
	                            String childName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "child item name", raf);
	                            if (childName != null) {
			                            if (!Path.ROOT.isValidSegment(childName)) {
			                            	this.log.append("The child name \"" + childName + "\" at offset " + valueOffset + " is not valid\n");
	                            		}
	                            		if (!children.add(childName)) {
                                        this.log.append("The child name \"" + childName + "\" at offset " + valueOffset + " occurs more than once\n");
			                            }
	                            }
	                            String childId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "child item id", raf);
	                            if (childId != null) {
	                                if (!childIds.add(childId)) {
	                                    this.log.append("The child id \"" + childId + "\" at offset " + valueOffset + " occurs more than once\n");
	                                }
	                                if (keyItem != null && childId.equals(keyItem)) {
		                            	this.log.append("The child id \"" + childId + "\" at offset " + valueOffset + " is its own parent\n");
	                                }
	                                if (childName != null) {
	                                    // The stored type is the byte minus one, so a byte of 2
	                                    // gives 1, the folder value the folder-flag layout also
	                                    // uses; a child missing its name or id is validated but
	                                    // not stored.
	                                    info.getRemoteChildren().put(childName, new ValidationItemHandle(typeFlag-1, childId));
	                                }
	                            }
			                }
                            // Returning here skips the folder property lists and ends the outer
                            // loop, so further connection records of this value are not read; the
                            // finally block hands this record over and claims the bytes.
                            return;
                        }
                        // In the plain layout an oversized count is only logged and reading goes
                        // on.
                        if (childMapSize > Integer.MAX_VALUE) {
                            this.log.append("Impossible inverse item info child map size " + childMapSize + " at offset " + valueOffset + "\n");
                        }
                        if (childMapSize > 0) {
                            if (info.getStateId() == null) {
                            	this.log.append("The folder at " + valueOffset + " has no state id but has " + childMapSize + " remote children\n");
                            }
                            info.setRemoteChildren(new HashMap<String, ValidationItemHandle>());
                        }
                        Set<String> children = new HashSet<String>();
                        Set<String> childIds = new HashSet<String>();
                        // Children come in groups of up to eight, each group preceded by one flags
                        // byte.
                        int numChildren = (int)childMapSize;
                        while (numChildren != 0) {
                            // Each flags byte tells which of the next (up to eight) children are folders
                            int folderFlags = validateByte(inverseItemInfoFieldDescriptor, valueOffset, "folder flags", raf);
                            if (folderFlags == -1) {
                                return;
                            }
                            // The mask starts at bit min(remaining, 8) minus one for the group's
                            // first child and shifts down to bit 0 for its last; example: 10
                            // children give a first byte covering eight (masks 0x80 down to 0x01)
                            // and a second byte covering two (0x02 then 0x01).
                            for (int mask = 1 << Math.min(numChildren - 1, 7); mask != 0; mask >>= 1) {
	                            String childName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "child item name", raf);
	                            if (childName != null) {
		                            if (!Path.ROOT.isValidSegment(childName)) {
		                            	this.log.append("The child name \"" + childName + "\" at offset " + valueOffset + " is not valid\n");
		                            }
		                            if (!children.add(childName)) {
		                                this.log.append("The child name \"" + childName + "\" at offset " + valueOffset + " occurs more than once\n");
		                            }
	                            }
	                            // A set bit marks that child as a folder, stored as type 1,
	                            // otherwise 0.
	                            boolean childIsFolder = (folderFlags & mask) != 0;
	                            String childId = validateUUID(inverseItemInfoFieldDescriptor, valueOffset, "child item id", raf);
	                            if (childId != null) {
	                                if (!childIds.add(childId)) {
	                                    this.log.append("The child id \"" + childId + "\" at offset " + valueOffset + " occurs more than once\n");
	                                }
	                                if (keyItem != null && childId.equals(keyItem)) {
		                            	this.log.append("The child id \"" + childId + "\" at offset " + valueOffset + " is its own parent\n");
	                                }
	                                if (childName != null) {
	                                    info.getRemoteChildren().put(childName, new ValidationItemHandle(childIsFolder ? 1 : 0, childId));
	                                }
	                            }
                                numChildren--;
                            }
                        }
                    }
                    // For folders the property lists are read in the order original, changed,
                    // removed, each an int count followed by that many entries.
                    if (hasOriginalProperties) {
                        long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "original property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "original property name "+j, raf);
                    		String value = validateString(inverseItemInfoFieldDescriptor, valueOffset, "original property value "+j, raf);
                    		info.getOriginalProperties().put(propertyName, value);
                        }
                    }
                    // A failed count read of -1 leaves the loop below empty.
                    if (hasChangedProperties) {
                        long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "changed property count", raf);
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property name "+j, raf);
                    		String value = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property value "+j, raf);
                    		info.getChangedProperties().put(propertyName, value);
                        }
                    }
                    
                    // Removed properties hold names only, with no values.
                    if (hasRemovedProperties) {
                    	long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "removed property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "removed property name "+j, raf);
                    		info.getRemovedProperties().add(propertyName);
                        }
                    }
				} else if (info.getType() == 0) {
                    // File records start with the local line delimiter when bit 0x20 is set,
                    // decoded by validateLineDelimeter.
                    if ((fiFlags & HAS_LINE_DELIMITER) == HAS_LINE_DELIMITER) {
                        long lineDb = validateInt("item info value", valueOffset, "inverse line dilimeter", raf);
                        if (lineDb == -1) {
                            return;
                        }
                        info.setLocalLineDelimiter(validateLineDelimeter((int)lineDb, inverseItemInfoFieldDescriptor, valueOffset,"line dilimeter"));
                    }
                    // These flags only set booleans and add no bytes.
                    info.setContentChanged((fiFlags & IS_CONTENT_CHANGED) != 0);
                    info.setLocalExecutable(((fiFlags & IS_EXECUTABLE) != 0));
                    info.setRemoteExecutable(((fiFlags & IS_ORIGINAL_EXECUTABLE) != 0));
                    String contentType = null;
                    // A changed contentType property is kept apart as the local content type; all
                    // other changed properties go into the map.
                    if (hasChangedProperties) {
                        long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "changed property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                            String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property name "+j, raf);
                            String propertyValue = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property value "+j, raf);
                            if (propertyName.equals("contentType")) {
                                contentType = propertyValue;
                            } else {
                                info.getChangedProperties().put(propertyName, propertyValue);
                            }
                        }
                    }
                    // Null when no changed contentType was stored.
                    info.setLocalContentType(contentType);
                    // The stored content fields follow only for remote files, in this fixed order:
                    // optional check stamp, local hash, local length, original line delimiter,
                    // optional original properties, optional predecessor hint hash, stored size,
                    // optional encoding, stored hash and content properties.
                    if (isRemote) {
                        if ((fiFlags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0) {
                            // validateLong returns the value in slot 0 and -1 in slot 1 when the
                            // read failed.
                            long[] cs = validateLong(inverseItemInfoFieldDescriptor, valueOffset, "change check stamp", raf);
                            if (cs[1] == -1) {
                                return;
                            }
                            info.setLastContentChangeCheckStamp(cs[0]);
                            // A stamp present on disk but equal to -1 matches the unset default,
                            // so it is logged.
                            if (info.getLastContentChangeCheckStamp() == -1) {
                                this.log.append("File \"" + info.getItemId() + "\" has null check stamp " + " at " + valueOffset + "\n");
                            }
                        }
                        // A null hash means the read failed, which ends the value.
                        ContentHash hash = validateContentHash(inverseItemInfoFieldDescriptor, valueOffset, "hash", raf);
                        if (hash == null) {
                            return;
                        }
                        info.setLocalHash(hash);
                        long[] length = validateLong(inverseItemInfoFieldDescriptor, valueOffset, "content length", raf);
                        if (length[1] == -1) {
                            return;
                        }
                        info.setLocalSize(length[0]);
                        // The original line delimiter is present for every remote file, while the
                        // local one depends on its flag.
                        long db = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "original line dilimeter", raf);
                        if (db == -1) {
                            return;
                        }
                        info.setRemoteLineDelimiter(validateLineDelimeter((int)db, "item info value", valueOffset,"original line dilimeter"));
                        String originalContentType = null;
                        // Same bit as hasOriginalProperties; contentType is again split out, here
                        // as the remote content type.
                        if ((fiFlags & HAS_ORIGINAL_PROPERTIES) != 0) {
                            // Original content properties
                            long numFileItemProperties = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "original property count", raf);
                            if (numFileItemProperties == -1) {
                                return;
                            }
                            for (int j = 0; j < numFileItemProperties; ++j) {
                                String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "property name", raf);
                                String propertyValue = validateString(inverseItemInfoFieldDescriptor, valueOffset, "property value", raf);
                                if (propertyName.equals("contentType")) {
                                    originalContentType = propertyValue;
                                } else {
                                    info.getOriginalProperties().put(propertyName, propertyValue);
                                }
                            }
                        }
                        info.setRemoteContentType(originalContentType);
                        // The predecessor hint hash is present only with its flag.
                        if ((fiFlags & HAS_PREDECESSOR_HINT_HASH) != 0) {
                            ContentHash predecessorHintHash = validateContentHash(inverseItemInfoFieldDescriptor, valueOffset, "predecessor hint hash", raf);
                            if (predecessorHintHash == null) {
                                return;
                            }
                            info.setPredecessorHintHash(predecessorHintHash);
                        }
                        // The stored size becomes the remote size, next to the local length read
                        // above.
                        long[] scs = validateLong(inverseItemInfoFieldDescriptor, valueOffset, "stored content size", raf);
                        if (scs[1] == -1) {
                            return;
                        }
                        info.setRemoteSize(scs[0]);
                        if ((fiFlags & HAS_ORIGINAL_ENCODING) != 0) {
                            String encoding = validateString(inverseItemInfoFieldDescriptor, valueOffset, "original encoding", raf);
                            info.setRemoteEncoding(encoding);
                        }
                        ContentHash storedHash = validateContentHash(inverseItemInfoFieldDescriptor, valueOffset, "stored hash", raf);
                        if (storedHash == null) {
                            return;
                        }
                        info.setRemoteHash(storedHash);
                        // Of these content properties only numLineDelim is kept, parsed as a long;
                        // a value that is not a number throws NumberFormatException out of this
                        // method after the finally block has run.
                        long originalContentPropertiesSize = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "original content property count", raf);
                        if (originalContentPropertiesSize == -1) {
                            return;
                        }
                        for (int j = 0; j < originalContentPropertiesSize; ++j) {
                            String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "property name", raf);
                            String propertyValue = validateString(inverseItemInfoFieldDescriptor, valueOffset, "property value", raf);
                            if (propertyName.equals("numLineDelim")) {
                                info.setNumLineDelimiters(Long.parseLong(propertyValue));
                            }
                        }
                    }
                    
                    // Removed properties come last for files, after the remote section or straight
                    // after the content type when the file is local.
                    if (hasRemovedProperties) {
                    	long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "removed property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "removed property name "+j, raf);
                    		info.getRemovedProperties().add(propertyName);
                        }
                    }
				} else if (info.getType() == 2) {
                    // Symbolic links have no line delimiter, sizes or content type; remote ones
                    // carry only the local and stored hashes.
                    info.setContentChanged((fiFlags & IS_CONTENT_CHANGED) != 0);
                    if (isRemote) {
                        ContentHash hash = validateContentHash(inverseItemInfoFieldDescriptor, valueOffset, "hash", raf);
                        if (hash == null) {
                            return;
                        }
                        info.setLocalHash(hash);
                        ContentHash storedHash = validateContentHash(inverseItemInfoFieldDescriptor, valueOffset, "stored hash", raf);
                        if (storedHash == null) {
                            return;
                        }
                        info.setRemoteHash(storedHash);
                    }
                    // The property lists then follow in the same order as for folders.
                    if ((hasOriginalProperties)) {
                    	long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "original property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "original property name "+j, raf);
                    		String value = validateString(inverseItemInfoFieldDescriptor, valueOffset, "original property value "+j, raf);
                    		info.getOriginalProperties().put(propertyName, value);
                        }
                    }
                    if ((hasChangedProperties)) {
                    	long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "changed property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property name "+j, raf);
                    		String value = validateString(inverseItemInfoFieldDescriptor, valueOffset, "changed property value "+j, raf);
                    		info.getChangedProperties().put(propertyName, value);
                        }
                    }
                    if (hasRemovedProperties) {
                    	long count = validateInt(inverseItemInfoFieldDescriptor, valueOffset, "removed property count", raf);
                        if (count == -1) {
                            return;
                        }
                        for (int j = 0; j < count; ++j) {
                    		String propertyName = validateString(inverseItemInfoFieldDescriptor, valueOffset, "removed property name "+j, raf);
                    		info.getRemovedProperties().add(propertyName);
                        }
                    }
				}
                // Only records with both ids from the value and an item id from the key are handed
                // over; others are dropped without a log line.
                if (icc.getConnectionId() != null && icc.getComponentId() != null && icc.getItemId() != null) {
                    gv.addInverseInfo(icc, info);
                }
                // Clearing both marks the record as handed over, so the finally block does not add
                // it a second time.
                icc = null;
                info = null;
            }
        } finally {
            // Record a partially read entry when reading stopped early
            if (icc != null && info != null) {
                if (icc.getConnectionId() != null && icc.getComponentId() != null && icc.getItemId() != null) {
                    gv.addInverseInfo(icc, info);
                }
            }
            // The claim covers each byte read from valueOffset, including a value that stopped
            // part way or threw.
            this.hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition()-valueOffset, "Inverse Item Info Value"));
        }
    }
    
    @Override
    public boolean validateCustomMetadata(DataInputStream in) throws IOException {
        // Reads one int from the custom metadata stream; any value other than METADATA_VERSION is
        // logged and returns false.
        int v = in.readInt();
        if (v != METADATA_VERSION) {
            this.log.append("Metadata version mismatch for inverse item info map: " + v + " != " + METADATA_VERSION);
            return false;
        } else {
            return true;
        }
    }
}
