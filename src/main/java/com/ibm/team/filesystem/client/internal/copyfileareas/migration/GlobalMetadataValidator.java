/*
 * Checks the client's copy-file-area metadata for consistency and writes each problem it finds as
 * one line of text in a caller-supplied log. Callers first call beginValidation, then feed in
 * records through the add methods and addFlag, then call endValidation once, and call cleanup at
 * the end whatever happened. The records go into disk-backed maps kept in temporary files.
 * endValidation builds two more such maps and runs a fixed series of cross-checks between sharing
 * descriptors, the path-keyed forward item map, the item-keyed inverse item map and the change
 * map. No check throws on a bad record: every finding is reported only as a log line, and the
 * caller decides what to do with it.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.ItemComponentConnection;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Every path-keyed map must be filled and queried with the same normalization, because the checks
 * join maps by key equality. Sharing keys are canonical relative locations and forward keys are
 * normalized absolute strings, and both depend on isCaseSensitive. The item-keyed maps join on
 * ItemComponentConnection values built from component id, connection id, connection type name,
 * connection type namespace and item id.
 */
public class GlobalMetadataValidator {
	
	/**
	 * Set by beginValidation before any record arrives. It picks the set of flag file names, and
	 * when false it makes paths and flag names pass through normalization before they are stored
	 * or compared.
	 */
	protected boolean isCaseSensitive;

	/**
	 * Temporary backing file for loadedComponents. Each map below is paired with the file it lives
	 * in, and cleanup closes the map and then deletes the file.
	 */
	protected File lcf;
	/**
	 * Used as a set: addLoadedComponent stores every component with a null value.
	 */
	protected PersistentDiskBackedHashMap<LoadedComponent, Object> loadedComponents;

	protected File sif;
	/**
	 * Key is the share's relative location, in canonical form when the file system is
	 * case-insensitive and as given otherwise; the wrapper keeps the location as given.
	 */
	protected PersistentDiskBackedHashMap<IRelativeLocation, SharingInfoWrapper> sharingInfo;
	
	protected File isif;
	/**
	 * Maps the share root folder, as an item in its component and connection, back to the key used
	 * in sharingInfo. The checks use containsKey on this map to decide whether an item is a share
	 * root.
	 */
	protected PersistentDiskBackedHashMap<ItemComponentConnection, IRelativeLocation> inverseSharingInfo;
	
	protected File cif;
	/**
	 * Change records as supplied by addModifiedInfo. checkChangesInverseMapAgreement checks them
	 * against inverseInfo in both directions.
	 */
	protected PersistentDiskBackedHashMap<WCChangedInfoKey, ChangedInfosValue> changedItems;
	
	protected File fif;
	/* key is the normalized absolute path, no trailing separator */
	protected PersistentDiskBackedHashMap<String, ForwardInfoWrapper> forwardInfo;
	
	protected File ifif;
	/**
	 * Not filled by the add methods. buildInverseForwardInfoMap derives it from forwardInfo and
	 * sharingInfo, and it maps each loaded item to its normalized forward key.
	 */
	protected PersistentDiskBackedHashMap<ItemComponentConnection, String> inverseForwardInfo;
	
	protected File iif;
	/**
	 * Item-keyed records as supplied by addInverseInfo; every check after the flag check iterates
	 * over this map.
	 */
	protected PersistentDiskBackedHashMap<ItemComponentConnection, InverseInfo> inverseInfo;
	
	protected File vif;
	/**
	 * Created by checkRemoteTreeConsistency and used as a set, with empty-string values, of items
	 * whose remote parent chain has already been walked.
	 */
	protected PersistentDiskBackedHashMap<ItemComponentConnection, String> visitedItems;
	
	/**
	 * Each Complete/Corrupt boolean is paired with the marker file name that sets it through
	 * addFlag. All six booleans are reset to false by beginValidation.
	 */
	protected boolean descriptorsComplete;
	protected String descriptorsFN;
	protected boolean inverseItemInfosComplete;
	protected String inverseItemInfosFN;
	protected boolean loadedComponentsComplete;
	protected String loadedComponentsFN;
	protected boolean metadataComplete;
	protected String metadataFN;
	protected boolean persistentMetadataComplete;
	protected String persistentMetadataFN;
	/**
	 * Unlike the five completion flags, which are reported when still false, this one is reported
	 * when addFlag has set it to true.
	 */
	protected boolean metadataCorrupt;
	protected String metadataCorruptFN;

	/**
	 * Must run before any add method or addFlag: until it runs, the maps and flag names are null,
	 * so those calls would fail with a NullPointerException. Calling it again replaces the maps
	 * and files without closing the earlier ones.
	 */
	public void beginValidation(boolean isCaseSensitive) throws IOException {
		this.isCaseSensitive = isCaseSensitive;
		descriptorsComplete = false;
		inverseItemInfosComplete = false;
		loadedComponentsComplete = false;
		metadataComplete = false;
		persistentMetadataComplete = false;
		metadataCorrupt = false;
		// The case-insensitive variants are the same names in all lower case, so that a normalized
		// incoming name can match them in addFlag.
		if (isCaseSensitive) {
			descriptorsFN = ".descriptors.isComplete";
			inverseItemInfosFN = ".inverseItemInfos.isComplete";
			loadedComponentsFN = ".loadedComponents.isComplete";
			metadataFN = ".metadata.isComplete";
			persistentMetadataFN = ".persistentMetadata.isComplete";
			metadataCorruptFN = ".isCorrupt";
		} else {
			descriptorsFN = ".descriptors.iscomplete";
			inverseItemInfosFN = ".inverseiteminfos.iscomplete";
			loadedComponentsFN = ".loadedcomponents.iscomplete";
			metadataFN = ".metadata.iscomplete";
			persistentMetadataFN = ".persistentmetadata.iscomplete";
			metadataCorruptFN = ".iscorrupt";
		}
		// Each map gets its own file from File.createTempFile in the default temporary directory;
		// the null suffix gives the platform default ".tmp".
		lcf = File.createTempFile("loadedcomponents", null);
		// Every map in this class overrides readObject in the same way, deserializing stored
		// objects with a plain ObjectInputStream and ignoring the flags argument. Stored keys and
		// values must therefore be Serializable, which is why both wrapper classes below implement
		// it.
		loadedComponents = new PersistentDiskBackedHashMap<LoadedComponent, Object>(lcf) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		sif = File.createTempFile("sharinginfo", null);
		sharingInfo = new PersistentDiskBackedHashMap<IRelativeLocation, SharingInfoWrapper>(sif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		isif = File.createTempFile("inversesharinginfo", null);
		inverseSharingInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, IRelativeLocation>(isif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		cif = File.createTempFile("changeditems", null);
		changedItems = new PersistentDiskBackedHashMap<WCChangedInfoKey, ChangedInfosValue>(cif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		fif = File.createTempFile("forwardinfo", null);
		forwardInfo = new PersistentDiskBackedHashMap<String, ForwardInfoWrapper>(fif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		iif = File.createTempFile("inverseinfo", null);
		inverseInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, InverseInfo>(iif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
	}
	
	/**
	 * Returns true when fn is one of the six marker names and sets the matching boolean. Returns
	 * false for any other name, so callers can use the result to tell marker files from other
	 * entries. Repeating a marker is harmless, because it only sets the same boolean to true
	 * again.
	 */
	public boolean addFlag(String fn) {
		// When the file system is case-insensitive, the incoming name is passed through the same
		// normalization that paths get before it is compared with the lower-case names chosen in
		// beginValidation.
		if (!isCaseSensitive) {
			fn = LocaleUtil.fileSystemNormalization(fn);
		}
		if (descriptorsFN.equals(fn)) {
			descriptorsComplete = true;
			return true;
		}
		if (inverseItemInfosFN.equals(fn)) {
			inverseItemInfosComplete = true;
			return true;
		}
		if (loadedComponentsFN.equals(fn)) {
			loadedComponentsComplete = true;
			return true;
		}
		if (metadataFN.equals(fn)) {
			metadataComplete = true;
			return true;
		}
		if (persistentMetadataFN.equals(fn)) {
			persistentMetadataComplete = true;
			return true;
		}
		if (metadataCorruptFN.equals(fn)) {
			metadataCorrupt = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Equal components collapse into one entry, since the component is the key.
	 */
	public void addLoadedComponent(LoadedComponent lc) throws IOException{
		loadedComponents.put(lc, null);
	}
	
	/**
	 * Records a share twice. sharingInfo maps its location to the descriptor, and
	 * inverseSharingInfo maps its root folder item back to that location. getSharingInfo and the
	 * share-root tests in the checks depend on both entries being present.
	 */
	public void addSharingDescriptor(IRelativeLocation path, SharingDescriptor desc) throws IOException {
		IRelativeLocation normal = path;
		if (!isCaseSensitive) {
			normal = path.getCanonicalForm(isCaseSensitive, true);
		}
		// The key may be the canonical form, but the wrapper keeps the location exactly as passed,
		// so log messages show the original spelling.
		sharingInfo.put(normal, new SharingInfoWrapper(path, desc));
		// The key is built the same way as in buildInverseForwardInfoMap, with the root folder's
		// item id in the item slot. This lets a forward item that is the root folder produce an
		// equal key there.
		ItemComponentConnection icc = new ItemComponentConnection();
		icc.setComponentId(desc.getComponent().getItemId().getUuidValue());
		icc.setConnectionId(desc.getConnectionHandle().getItemId().getUuidValue());
		icc.setConnectionType(desc.getConnectionHandle().getItemType().getName());
		icc.setConnectionTypeNS(desc.getConnectionHandle().getItemType().getNamespaceURI());
		icc.setItemId(desc.getRootFolder().getItemId().getUuidValue());
		inverseSharingInfo.put(icc, normal);
	}
	
	/**
	 * Stored as given; a later call with an equal key replaces the earlier value.
	 */
	public void addModifiedInfo(WCChangedInfoKey key, ChangedInfosValue value) throws IOException {
		changedItems.put(key, value);
	}
	
	/**
	 * Paths are reduced to one key form so that later lookups built with Path.removeLastSegments
	 * and toString can find them. The wrapper keeps the unnormalized string for log messages and
	 * for the local name in compareInfos.
	 */
	public void addForwardInfo(IPath path, ForwardInfo info) throws IOException {
		// Example: "C:/ws/proj/" loses its device and becomes "/ws/proj/", stays absolute and
		// non-UNC, and ends as "/ws/proj". A device-less "ws/proj" becomes "/ws/proj".
		String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
		String normal = sPath;
		if (!isCaseSensitive) {
			normal = LocaleUtil.fileSystemNormalization(sPath);
		}
		forwardInfo.put(normal, new ForwardInfoWrapper(sPath, info));
	}
	
	/**
	 * Keys are expected in the same five-field form that buildInverseForwardInfoMap and
	 * addSharingDescriptor build, or the joins in the checks will not match.
	 */
	public void addInverseInfo(ItemComponentConnection key, InverseInfo info) throws IOException {
		inverseInfo.put(key, info);
	}
	
	/**
	 * The order matters. checkInverseForwardMapAgreement reads inverseForwardInfo, so
	 * buildInverseForwardInfoMap must run first. The later checks only read the maps, and each
	 * appends its own findings to the same log.
	 */
	public void endValidation(StringBuilder log) throws IOException {
		validateFlags(log);
		buildInverseForwardInfoMap(log);
		checkInverseForwardMapAgreement(log);
		checkParentChildAgreement(log);
		checkRemoteTreeConsistency(log);
		checkChangesInverseMapAgreement(log);
	}

	/**
	 * Reports markers that were never seen. The loaded components marker is logged as the loaded
	 * descriptors map, the metadata marker as the forward item infos map and the persistent
	 * metadata marker as the changed items map.
	 */
	protected void validateFlags(StringBuilder log) {
		if (!descriptorsComplete) log.append("The sharing descriptors map is not marked as complete\n");
		if (!inverseItemInfosComplete) log.append("The inverse item infos map is not marked as complete\n");
		if (!loadedComponentsComplete) log.append("The loaded descriptors map is not marked as complete\n");
		if (!metadataComplete) log.append("The forward item infos map is not marked as complete\n");
		if (!persistentMetadataComplete) log.append("The changed items map is not marked as complete\n");
		if (metadataCorrupt) log.append("The metadata is marked as corrupt\n");
	}

	/**
	 * Joins each forward entry to its enclosing share to get an item key, and records key →
	 * normalized path in inverseForwardInfo. Along the way it logs forward items with no enclosing
	 * share, two paths that resolve to the same item in the same component and connection, and
	 * loaded items that have no inverse record.
	 */
	protected void buildInverseForwardInfoMap(StringBuilder log) throws IOException {
		ifif = File.createTempFile("inverseforwardinfo", null);
		// The first argument is forwardInfo.size() * 4 / 3 in integer arithmetic, with a floor of
		// 1. For example, 30 entries give 40, 2 give 2, and an empty forward map gives 1 rather
		// than 0.
		inverseForwardInfo = new PersistentDiskBackedHashMap<ItemComponentConnection, String>(Math.max(forwardInfo.size() * 4 / 3, 1), ifif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		
		for(Map.Entry<String, ForwardInfoWrapper> e: forwardInfo.entrySet()) {
			String normalPath = e.getKey();
			// Finds the nearest share at or above this path, so a file deep inside a share
			// resolves to that share's descriptor.
			SharingInfoWrapper siw = getSharingInfo(normalPath);
			ForwardInfoWrapper fiw = e.getValue();
			// A forward item outside every share gets no inverse-forward entry, so later checks
			// will treat it as missing from the forward map.
			if (siw == null) {
				log.append("Failed to find sharing descriptor for ")
					.append(fiw.info.isFolder() ? "folder" : "file")
					.append(" ")
					.append(fiw.info.getItemId())
					.append(" at \"")
					.append(fiw.path)
					.append("\"\n");
			} else {
				// The component and connection come from the enclosing share, and the item id
				// comes from the forward record, matching the key form used by inverseInfo.
				ItemComponentConnection icc = new ItemComponentConnection();
				icc.setComponentId(siw.desc.getComponent().getItemId().getUuidValue());
				icc.setConnectionId(siw.desc.getConnectionHandle().getItemId().getUuidValue());
				icc.setConnectionType(siw.desc.getConnectionHandle().getItemType().getName());
				icc.setConnectionTypeNS(siw.desc.getConnectionHandle().getItemType().getNamespaceURI());
				icc.setItemId(fiw.info.getItemId());
				// put returns the path already stored under this key. A non-null result means two
				// normalized paths claim the same item in the same component and connection. The
				// later path wins the entry, and the earlier one is fetched only to describe the
				// conflict.
				String oldPath = inverseForwardInfo.put(icc, normalPath);
				if (oldPath != null) {
					ForwardInfoWrapper oldFiw = forwardInfo.get(oldPath);
					log.append("The ")
						.append(fiw.info.isFolder() ? "folder" : "file")
						.append(" ")
						.append(fiw.info.getItemId())
						.append(" of component ")
						.append(siw.desc.getComponent().getItemId().getUuidValue())
						.append(" (")
						.append(siw.desc.getComponentName())
						.append(") of ")
						.append(siw.desc.getConnectionHandle().getItemType().getNamespaceURI())
						.append("#")
						.append(siw.desc.getConnectionHandle().getItemType().getName())
						.append(" ")
						.append(siw.desc.getConnectionHandle().getItemId().getUuidValue())
						.append(" (")
						.append(siw.desc.getConnectionName())
						.append(") is shared at \"")
						.append(siw.path)
						.append("\" but conflicts with ")
						.append(oldFiw.info.isFolder() ? "folder" : "file")
						.append(" shared at \"")
						.append(oldFiw.path)
						.append("\"\n");
				}
				// Each forward item that resolved to a share must also exist in the inverse map
				// under the same key.
				if (!inverseInfo.containsKey(icc)) {
					log.append("The ")
						.append(fiw.info.isFolder() ? "folder" : "file")
						.append(" ")
						.append(fiw.info.getItemId())
						.append(" of component ")
						.append(siw.desc.getComponent().getItemId().getUuidValue())
						.append(" (")
						.append(siw.desc.getComponentName())
						.append(") of ")
						.append(siw.desc.getConnectionHandle().getItemType().getNamespaceURI())
						.append("#")
						.append(siw.desc.getConnectionHandle().getItemType().getName())
						.append(" ")
						.append(siw.desc.getConnectionHandle().getItemId().getUuidValue())
						.append(" (")
						.append(siw.desc.getConnectionName())
						.append(") is shared at \"")
						.append(siw.path)
						.append("\" but has no inverse info\n");
				}
			}
		}
	}
	
	/**
	 * Classifies each inverse record as a share root or not, and as loaded (share root or with a
	 * local parent) or not. It then applies the rules for that class: share roots need a state id;
	 * non-roots with a state id need a remote parent; loaded items need a forward entry, which is
	 * then compared field by field; unloaded items must have no forward entry and must have a
	 * remote parent.
	 */
	protected void checkInverseForwardMapAgreement(StringBuilder log) throws IOException {
		for(Map.Entry<ItemComponentConnection, InverseInfo> e: inverseInfo.entrySet()) {
			ItemComponentConnection icc = e.getKey();
			InverseInfo ii = e.getValue();
			// inverseSharingInfo is created in beginValidation and filled by addSharingDescriptor.
			boolean isShareRoot = inverseSharingInfo.containsKey(icc);
			// Null when buildInverseForwardInfoMap produced no forward entry for this item, for
			// example because its path had no enclosing share.
			String path = inverseForwardInfo.get(icc);
			ForwardInfoWrapper fiw = null;
			if (path != null) {
				fiw = forwardInfo.get(path);
			}
			// A share root with a null state id is reported here.
			if (isShareRoot) {
				if (ii.getStateId() == null) {
					log.append("The ")
						.append(ii.isFolder() ? "folder" : "file")
						.append(" ")
						.append(ii.getItemId())
						.append(" of component ")
						.append(icc.getComponentId())
						.append(" of ")
						.append(icc.getConnectionTypeNS())
						.append("#")
						.append(icc.getConnectionType())
						.append(" ")
						.append(icc.getConnectionId())
						.append(" local name: \"")
						.append(ii.getLocalName())
						.append("\" remote name: \"")
						.append(ii.getRemoteName())
						.append("\" is a share root but does not have a state id\n");
				}
			} else {
				// For a non-root, a state id with no remote parent is reported. A null state id
				// passes this rule.
				if (ii.getStateId() != null && ii.getRemoteParentId() == null) {
					log.append("The ")
						.append(ii.isFolder() ? "folder" : "file")
						.append(" ")
						.append(ii.getItemId())
						.append(" of component ")
						.append(icc.getComponentId())
						.append(" of ")
						.append(icc.getConnectionTypeNS())
						.append("#")
						.append(icc.getConnectionType())
						.append(" ")
						.append(icc.getConnectionId())
						.append(" local name: \"")
						.append(ii.getLocalName())
						.append("\" remote name: \"")
						.append(ii.getRemoteName())
						.append("\" is not a share root, has a state id but no remote parent\n");
				}
			}
			// Share roots and items with a local parent count as loaded, so they must have a
			// forward entry. Only when that entry exists does compareInfos run.
			if (isShareRoot || ii.getLocalParentId() != null) {
				if (fiw == null) {
					log.append("The ")
						.append(ii.isFolder() ? "folder" : "file")
						.append(" ")
						.append(ii.getItemId())
						.append(" of component ")
						.append(icc.getComponentId())
						.append(" of ")
						.append(icc.getConnectionTypeNS())
						.append("#")
						.append(icc.getConnectionType())
						.append(" ")
						.append(icc.getConnectionId())
						.append(" local name: \"")
						.append(ii.getLocalName())
						.append("\" remote name: \"")
						.append(ii.getRemoteName())
						.append("\" ");
					if (isShareRoot) {
						log.append("is a share root");
					} else {
						log.append("has local parent ")
							.append(ii.getLocalParentId());
					}
					log.append(" but does not have forward info\n");
				} else {
					compareInfos(fiw, path, ii, icc, log);
				}
			} else {
				// An item that is neither a share root nor locally parented counts as unloaded. It
				// must not have been reached from a forward path, and it must still hang under a
				// remote parent.
				if (fiw != null) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" does not have a local parent, but appears in the forward map at \"")
					.append(fiw.path)
					.append("\"\n");
				}
				if (ii.getRemoteParentId() == null) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" does not have a remote or local parent and is not a share root\n");
				}
			}
		}
	}
	
	/**
	 * Compares a loaded item's forward record with its inverse record, one attribute at a time,
	 * and logs one line per attribute that differs. It then derives the local parent and local
	 * name from the forward map's path structure and checks them against the inverse record. Share
	 * roots skip this last step.
	 */
	protected void compareInfos(ForwardInfoWrapper fiw, String normalizedPath, InverseInfo ii, ItemComponentConnection icc, StringBuilder log) throws IOException {
		if (fiw.info.isFolder() != ii.isFolder()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" is marked as ")
				.append(fiw.info.isFolder() ? "folder" : "file")
				.append(" in the forward map\n");
		}
		// Object attributes use a null-aware test: both null counts as equal, one null counts as
		// different, otherwise equals decides. For example, forward null with inverse "abc" is
		// logged, and null with null is not. Attributes below compared with != are compared by
		// value when primitive and by identity otherwise.
		if ((fiw.info.getStateId() == null && ii.getStateId() != null) || (fiw.info.getStateId() != null && !fiw.info.getStateId().equals(ii.getStateId()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has state id ")
				.append(ii.getStateId())
				.append(" in the inverse map but state id ")
				.append(fiw.info.getStateId())
				.append(" in the forward map\n");
		}
		// The modification stamp must match exactly.
		if (fiw.info.getLastModification() != ii.getLastModification()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has modification stamp ")
				.append(ii.getLastModification())
				.append(" in the inverse map but modification stamp ")
				.append(fiw.info.getLastModification())
				.append(" in the forward map\n");
		}
		if ((fiw.info.getRemoteParentId() == null && ii.getRemoteParentId() != null) || 
				(fiw.info.getRemoteParentId() != null && !fiw.info.getRemoteParentId().equals(ii.getRemoteParentId()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote parent id ")
				.append(ii.getRemoteParentId())
				.append(" in the inverse map but remote parent id ")
				.append(fiw.info.getRemoteParentId())
				.append(" in the forward map\n");
		}
		if ((fiw.info.getRemoteName() == null && ii.getRemoteName() != null) || 
				(fiw.info.getRemoteName() != null && !fiw.info.getRemoteName().equals(ii.getRemoteName()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote name \"")
				.append(ii.getRemoteName())
				.append("\" in the inverse map but remote name \"")
				.append(fiw.info.getRemoteName())
				.append("\" in the forward map\n");
		}
		if (fiw.info.getLocalSize() != ii.getLocalSize()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has local size ")
				.append(ii.getLocalSize())
				.append(" in the inverse map but local size ")
				.append(fiw.info.getLocalSize())
				.append(" in the forward map\n");
		}
		// The checksum values are printed through getValue, with the literal "null" when a
		// checksum is absent.
		if ((fiw.info.getLocalChecksum() == null && ii.getLocalChecksum() != null) || 
				(fiw.info.getLocalChecksum() != null && !fiw.info.getLocalChecksum().equals(ii.getLocalChecksum()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has local checksum ")
				.append(ii.getLocalChecksum() == null ? "null" : ii.getLocalChecksum().getValue())
				.append(" in the inverse map but local checksum ")
				.append(fiw.info.getLocalChecksum() == null ? "null" : fiw.info.getLocalChecksum().getValue())
				.append(" in the forward map\n");
		}
		if (fiw.info.getLocalLineDelimiter() != ii.getLocalLineDelimiter()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has local line delimiter ")
				.append(ii.getLocalLineDelimiter())
				.append(" in the inverse map but local line delimiter ")
				.append(fiw.info.getLocalLineDelimiter())
				.append(" in the forward map\n");
		}
		if (fiw.info.getRemoteLineDelimiter() != ii.getRemoteLineDelimiter()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote line delimiter ")
				.append(ii.getRemoteLineDelimiter())
				.append(" in the inverse map but remote line delimiter ")
				.append(fiw.info.getRemoteLineDelimiter())
				.append(" in the forward map\n");
		}
		if ((fiw.info.getLocalContentType() == null && ii.getLocalContentType() != null) || 
				(fiw.info.getLocalContentType() != null && !fiw.info.getLocalContentType().equals(ii.getLocalContentType()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has local content type \"")
				.append(ii.getLocalContentType())
				.append("\" in the inverse map but local content type \"")
				.append(fiw.info.getLocalContentType())
				.append("\" in the forward map\n");
		}
		if ((fiw.info.getRemoteContentType() == null && ii.getRemoteContentType() != null) || 
				(fiw.info.getRemoteContentType() != null && !fiw.info.getRemoteContentType().equals(ii.getRemoteContentType()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote content type \"")
				.append(ii.getRemoteContentType())
				.append("\" in the inverse map but remote content type \"")
				.append(fiw.info.getRemoteContentType())
				.append("\" in the forward map\n");
		}
		if ((fiw.info.getContentId() == null && ii.getContentId() != null) || 
				(fiw.info.getContentId() != null && !fiw.info.getContentId().equals(ii.getContentId()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has content id ")
				.append(ii.getContentId())
				.append(" in the inverse map but content id ")
				.append(fiw.info.getContentId())
				.append(" in the forward map\n");
		}
		if ((fiw.info.getDeltaPredecessor() == null && ii.getDeltaPredecessor() != null) || 
				(fiw.info.getDeltaPredecessor() != null && !fiw.info.getDeltaPredecessor().equals(ii.getDeltaPredecessor()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has delta predecessor ")
				.append(ii.getDeltaPredecessor())
				.append(" in the inverse map but delta predecessor ")
				.append(fiw.info.getDeltaPredecessor())
				.append(" in the forward map\n");
		}
		if (fiw.info.getRemoteSize() != ii.getRemoteSize()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote size ")
				.append(ii.getRemoteSize())
				.append(" in the inverse map but remote size ")
				.append(fiw.info.getRemoteSize())
				.append(" in the forward map\n");
		}
		if ((fiw.info.getRemoteEncoding() == null && ii.getRemoteEncoding() != null) || 
				(fiw.info.getRemoteEncoding() != null && !fiw.info.getRemoteEncoding().equals(ii.getRemoteEncoding()))) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote encoding \"")
				.append(ii.getRemoteEncoding())
				.append("\" in the inverse map but remote encoding \"")
				.append(fiw.info.getRemoteEncoding())
				.append("\" in the forward map\n");
		}
		if (fiw.info.getRemoteChecksum() != ii.getRemoteChecksum()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" has remote checksum ")
				.append(ii.getRemoteChecksum())
				.append(" in the inverse map but remote checksum ")
				.append(fiw.info.getRemoteChecksum())
				.append(" in the forward map\n");
		}
		if (fiw.info.getNumLineDelimiters() != ii.getNumLineDelimiters()) {
				log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" at local path \"")
					.append(fiw.path)
					.append("\" has ")
					.append(ii.getNumLineDelimiters())
					.append(" line delimiters in the inverse map but ")
					.append(fiw.info.getNumLineDelimiters())
					.append(" line delimiters in the forward map\n");
		}
		// The two executable flags are reported with "not" inserted for whichever side is false.
		if (fiw.info.isRemoteExecutable() != ii.isRemoteExecutable()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" is marked as")
				.append(ii.isRemoteExecutable() ? "" : " not")
				.append(" remotely executable in the inverse map but")
				.append(fiw.info.isRemoteExecutable() ? "" : " not")
				.append(" remotely executable in the forward map\n");
		}
		if (fiw.info.isLocalExecutable() != ii.isLocalExecutable()) {
			log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" at local path \"")
				.append(fiw.path)
				.append("\" is marked as")
				.append(ii.isLocalExecutable() ? "" : " not")
				.append(" locally executable in the inverse map but")
				.append(fiw.info.isLocalExecutable() ? "" : " not")
				.append(" locally executable in the forward map\n");
		}

		// Share roots are recognized by looking up the segments of the normalized forward key in
		// sharingInfo. Their local parent and name are not checked, because a share root has no
		// parent in the forward map.
		boolean isShareRoot = sharingInfo.containsKey(new RelativeLocation(new Path(null, normalizedPath).segments()));
		if (isShareRoot) return;
		IPath path = new Path(null, normalizedPath);
		// A path with no segments, such as "/", has no parent to look up.
		if (path.segmentCount() < 1) return;
		// Removing the last segment and converting back to a string gives the parent's forward
		// key. For example, "/ws/proj/src/A.java" gives "/ws/proj/src", in the same absolute form
		// without a trailing separator that addForwardInfo stores.
		ForwardInfoWrapper parent = forwardInfo.get(path.removeLastSegments(1).toString());
		String localParentId;
		String localName;
		if (parent != null) {
			localParentId = parent.info.getItemId();
			// The name is taken from the original path in the wrapper, not from the normalized
			// key, so it is compared as it was given.
			localName = ((new Path(null, fiw.path)).lastSegment());
		} else {
			localParentId = null;
			localName = null;
		}

		// If the parent directory has no forward entry, both derived values stay null. A local
		// parent or local name in the inverse record is then reported as a mismatch.
		if ((localParentId == null && ii.getLocalParentId() != null) || (localParentId != null && !localParentId.equals(ii.getLocalParentId()))) {
			log.append("The ")
			.append(ii.isFolder() ? "folder" : "file")
			.append(" ")
			.append(ii.getItemId())
			.append(" of component ")
			.append(icc.getComponentId())
			.append(" of ")
			.append(icc.getConnectionTypeNS())
			.append("#")
			.append(icc.getConnectionType())
			.append(" ")
			.append(icc.getConnectionId())
			.append(" at local path \"")
			.append(fiw.path)
			.append("\" has local parent ")
			.append(ii.getLocalParentId())
			.append(" in the inverse map but local parent ")
			.append(localParentId)
			.append(" in the forward map\n");
		}
		if ((localName == null && ii.getLocalName() != null) || (localName != null && !localName.equals(ii.getLocalName()))) {
			log.append("The ")
			.append(ii.isFolder() ? "folder" : "file")
			.append(" ")
			.append(ii.getItemId())
			.append(" of component ")
			.append(icc.getComponentId())
			.append(" of ")
			.append(icc.getConnectionTypeNS())
			.append("#")
			.append(icc.getConnectionType())
			.append(" ")
			.append(icc.getConnectionId())
			.append(" at local path \"")
			.append(fiw.path)
			.append("\" has local name \"")
			.append(ii.getLocalName())
			.append("\" in the inverse map but local name \"")
			.append(localName)
			.append("\" in the forward map\n");
		}
	}
	
	/**
	 * For every non-root item, it checks the remote parent and then the local parent against the
	 * parent's own inverse record. For every item, share roots included, it checks each remote
	 * child: the child must have an inverse record and must not itself be a share root.
	 */
	protected void checkParentChildAgreement(StringBuilder log) throws IOException {
		// One key object serves every parent and child lookup in this method. It is never stored
		// in a map, so reusing it is sound as long as all five fields are set before each lookup,
		// as every use below does.
		ItemComponentConnection picc = new ItemComponentConnection();
		for(Map.Entry<ItemComponentConnection, InverseInfo> e: inverseInfo.entrySet()) {
			ItemComponentConnection icc = e.getKey();
			InverseInfo ii = e.getValue();
			boolean isShareRoot = inverseSharingInfo.containsKey(icc);
			// Share roots are exempt from the parent checks, since their parents lie outside the
			// share.
			if (!isShareRoot) {
				if (ii.getRemoteParentId() != null) {
					picc.setComponentId(icc.getComponentId());
					picc.setConnectionId(icc.getConnectionId());
					picc.setConnectionType(icc.getConnectionType());
					picc.setConnectionTypeNS(icc.getConnectionTypeNS());
					picc.setItemId(ii.getRemoteParentId());
					InverseInfo parent = inverseInfo.get(picc);
					if (parent == null) {
						log.append("The ")
							.append(ii.isFolder() ? "folder" : "file")
							.append(" ")
							.append(ii.getItemId())
							.append(" of component ")
							.append(icc.getComponentId())
							.append(" of ")
							.append(icc.getConnectionTypeNS())
							.append("#")
							.append(icc.getConnectionType())
							.append(" ")
							.append(icc.getConnectionId())
							.append(" local name: \"")
							.append(ii.getLocalName())
							.append("\" remote name: \"")
							.append(ii.getRemoteName())
							.append("\" has remote parent ")
							.append(ii.getRemoteParentId())
							.append(" but the inverse map does not have such an item\n");
					} else {
						if (!parent.isFolder()) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has remote parent ")
								.append(ii.getRemoteParentId())
								.append(" but the parent is marked as a file in the inverse map\n");
						}
						// The parent's remote children are keyed by name, so the child is looked
						// up by this item's remote name. The entry found must point back to this
						// item's id.
						ValidationItemHandle child = parent.getRemoteChildren().get(ii.getRemoteName());
						if (child == null) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has remote parent ")
								.append(ii.getRemoteParentId())
								.append(" but the parent doesn't contain such a remote child\n");
						} else if (!child.getItemId().equals(ii.getItemId())) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has remote parent ")
								.append(ii.getRemoteParentId())
								.append(" but the parent contains a ")
								.append(child.isFolder() ? "folder " : "file ")
								.append(child.getItemId())
								.append(" at that path\n");
						} else if (!child.isFolder() == ii.isFolder()) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has remote parent ")
								.append(ii.getRemoteParentId())
								.append(" but the parent says it's a ")
								.append(child.isFolder() ? "folder\n" : "file\n");
						}
					}
				}
				// The local parent is looked up in the inverse map, not the forward map. That
				// parent must be a folder and must itself be loaded.
				if (ii.getLocalParentId() != null) {
					picc.setComponentId(icc.getComponentId());
					picc.setConnectionId(icc.getConnectionId());
					picc.setConnectionType(icc.getConnectionType());
					picc.setConnectionTypeNS(icc.getConnectionTypeNS());
					picc.setItemId(ii.getLocalParentId());
					InverseInfo parent = inverseInfo.get(picc);
					if (parent == null) {
						log.append("The ")
							.append(ii.isFolder() ? "folder" : "file")
							.append(" ")
							.append(ii.getItemId())
							.append(" of component ")
							.append(icc.getComponentId())
							.append(" of ")
							.append(icc.getConnectionTypeNS())
							.append("#")
							.append(icc.getConnectionType())
							.append(" ")
							.append(icc.getConnectionId())
							.append(" local name: \"")
							.append(ii.getLocalName())
							.append("\" remote name: \"")
							.append(ii.getRemoteName())
							.append("\" has local parent ")
							.append(ii.getLocalParentId())
							.append(" but the inverse map does not have such an item\n");
					} else {
						if (!parent.isFolder()) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has local parent ")
								.append(ii.getLocalParentId())
								.append(" but the parent is marked as a file in the inverse map\n");
						}
						// The parent counts as loaded if it has its own local parent or is a share
						// root. A parent that is neither would leave this item loaded under an
						// unloaded folder.
						if (parent.getLocalParentId() == null && !inverseSharingInfo.containsKey(picc)) {
							log.append("The ")
								.append(ii.isFolder() ? "folder" : "file")
								.append(" ")
								.append(ii.getItemId())
								.append(" of component ")
								.append(icc.getComponentId())
								.append(" of ")
								.append(icc.getConnectionTypeNS())
								.append("#")
								.append(icc.getConnectionType())
								.append(" ")
								.append(icc.getConnectionId())
								.append(" local name: \"")
								.append(ii.getLocalName())
								.append("\" remote name: \"")
								.append(ii.getRemoteName())
								.append("\" has local parent ")
								.append(ii.getLocalParentId())
								.append(" but the parent doesn't have a local parent and is not a share root\n");
						}
					}
				}				
			}
			// The remote-children loop runs for every item, share roots included. It checks the
			// downward links, while the code above checks the upward ones.
			for(Map.Entry<String, ValidationItemHandle> ch: ii.getRemoteChildren().entrySet()) {
				String name = ch.getKey();
				ValidationItemHandle child = ch.getValue();
				picc.setComponentId(icc.getComponentId());
				picc.setConnectionId(icc.getConnectionId());
				picc.setConnectionType(icc.getConnectionType());
				picc.setConnectionTypeNS(icc.getConnectionTypeNS());
				picc.setItemId(child.getItemId());
				if (!inverseInfo.containsKey(picc)) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" has remote child ")
					.append(child.isFolder() ? "folder " : "file ")
					.append(child.getItemId())
					.append(" (")
					.append(name)
					.append(") but the inverse map doesn't contain info for it\n");
				}
				// A remote child that is the root of some share is reported together with that
				// share's path as it was originally given. inverseSharingInfo holds the
				// sharingInfo key, so the lookup goes through that map to reach the wrapper's
				// path.
				IRelativeLocation sharePath = inverseSharingInfo.get(picc);
				if (sharePath != null) {
					sharePath = sharingInfo.get(sharePath).path;
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" has remote child ")
					.append(child.isFolder() ? "folder " : "file ")
					.append(child.getItemId())
					.append(" (")
					.append(name)
					.append(") but it is the root for the share at \"")
					.append(sharePath)
					.append("\"\n");
				}
			}
		}
	}
	
	/**
	 * Walks up the remote parent chain from every inverse record to find cycles, and to find
	 * ancestors that have children but neither a remote parent nor share-root status. visitedItems
	 * is shared across all starting points, so each item is walked at most once in total. A later
	 * walk stops as soon as it reaches an item already covered.
	 */
	protected void checkRemoteTreeConsistency(StringBuilder log) throws IOException {
		vif = File.createTempFile("visiteditems", null);
		// Sized the same way as inverseForwardInfo: inverseInfo.size() * 4 / 3, with a floor of 1.
		visitedItems = new PersistentDiskBackedHashMap<ItemComponentConnection, String>(Math.max(inverseInfo.size() * 4 / 3, 1), vif) {
			protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
				return new ObjectInputStream(in).readObject();
			}
		};
		
		for (Map.Entry<ItemComponentConnection, InverseInfo> e : inverseInfo.entrySet()) {
			ItemComponentConnection icc = e.getKey();
			boolean hasChildren = false;
			InverseInfo ii = e.getValue();
			// This set belongs to one walk only. Seeing an item id a second time within the same
			// walk means the chain loops back on itself.
			Set<String> visited = new HashSet<String>();
			// walk up the remote parent chain until an already visited item is reached
			for (;;) {
				// In a loop A → B → A, the walk from A adds A and B, then meets A again and logs
				// the cycle using A's record. This test runs before the shared visitedItems test
				// because the looping item was also entered in visitedItems on the first pass.
				if (!visited.add(icc.getItemId())) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" has a cycle in its remote tree structure\n");
					break;
				}
				// put returns non-null when an earlier walk already covered this item and
				// everything above it, so there is nothing new to check.
				if (visitedItems.put(icc, "") != null) break;
				boolean isShareRoot = inverseSharingInfo.containsKey(icc);
				// Share roots end the chain legitimately.
				if (isShareRoot) break;
				// Reaching the top of a chain is only a fault when the walk has already climbed at
				// least one step. In that case the item at the top is a remote parent, so it has
				// children, yet it is neither a share root nor under a remote parent.
				if (ii.getRemoteParentId() == null) {
					if (hasChildren) {
						log.append("The ")
						.append(ii.isFolder() ? "folder" : "file")
						.append(" ")
						.append(ii.getItemId())
						.append(" of component ")
						.append(icc.getComponentId())
						.append(" of ")
						.append(icc.getConnectionTypeNS())
						.append("#")
						.append(icc.getConnectionType())
						.append(" ")
						.append(icc.getConnectionId())
						.append(" local name: \"")
						.append(ii.getLocalName())
						.append("\" remote name: \"")
						.append(ii.getRemoteName())
						.append("\" has remote children but no remote parent and it's not a share root\n");
					}
					break;
				}
				// Every later step examines a remote parent, which by construction has at least
				// one child.
				hasChildren = true;
				ItemComponentConnection picc = new ItemComponentConnection();
				picc.setComponentId(icc.getComponentId());
				picc.setConnectionId(icc.getConnectionId());
				picc.setConnectionType(icc.getConnectionType());
				picc.setConnectionTypeNS(icc.getConnectionTypeNS());
				picc.setItemId(ii.getRemoteParentId());
				icc = picc;
				ii = inverseInfo.get(icc);
				// A remote parent with no inverse record ends the walk. checkParentChildAgreement
				// has already reported that case.
				if (ii == null) break;
			}
		}
		
	}
	
	/**
	 * Checks the change map against the inverse map in both directions. Each inverse record whose
	 * local and remote sides differ must be marked as an inverse change, and each inverse change
	 * mark needs such a difference. Every change entry must have an inverse record of the same
	 * kind, and forward-change marks are only allowed on loaded, non-root items.
	 */
	protected void checkChangesInverseMapAgreement(StringBuilder log) throws IOException {
		for(Map.Entry<ItemComponentConnection, InverseInfo> e: inverseInfo.entrySet()) {
			ItemComponentConnection icc = e.getKey();
			InverseInfo ii = e.getValue();
			// The change key carries the component, connection and item ids and the folder flag.
			// The connection type fields of the inverse key are not part of it.
			WCChangedInfoKey key = new WCChangedInfoKey(icc.getComponentId(), icc.getConnectionId(), icc.getItemId(), ii.isFolder());
			ChangedInfosValue v = changedItems.get(key);
			// A difference between the local and remote sides of the inverse record must agree
			// with the change entry's inverse flag. A missing change entry counts as not marked.
			boolean changed = isInverseChange(icc, ii);
			if (changed) {
				if (v == null || !v.isInverseMapChanged()) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" has an inverse map change but it is not marked in the change map\n");
				}
			} else {
				if (v != null && v.isInverseMapChanged()) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" does not have an inverse map change but it is marked as changed in the change map\n");
				}
			}
			// A loaded file with a state id and a modification stamp of -1, which the message
			// calls a null stamp, must carry a forward change mark.
			if (!ii.isFolder() && ii.getLastModification() == -1L && ii.getStateId() != null && ii.getLocalParentId() != null) {
				if (v == null || !v.isForwardMapChanged()) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" has a null stamp but it is not marked in the change map\n");
				}
			}
		}
		// The reverse direction looks up each change entry in inverseInfo to find entries that
		// have no inverse record.
		for (Map.Entry<WCChangedInfoKey, ChangedInfosValue> e: changedItems.entrySet()) {
			WCChangedInfoKey key = e.getKey();
			ChangedInfosValue v = e.getValue();
			// Only the three ids available in the change key are copied. The key's connection type
			// name and namespace are left unset.
			ItemComponentConnection icc = new ItemComponentConnection();
			icc.setComponentId(key.getComponent());
			icc.setConnectionId(key.getConnection());
			icc.setItemId(key.getItemId());
			InverseInfo ii = inverseInfo.get(icc);
			if (ii == null) {
				log.append("The ")
				.append(key.isFolder() ? "folder" : "file")
				.append(" ")
				.append(key.getItemId())
				.append(" of component ")
				.append(key.getComponent())
				.append(" of ")
				.append(key.getConnection())
				.append(" does not have an inverse map entry but it is marked as changed in the change map\n");
				// Without an inverse record there is nothing to compare, so the rest of the checks
				// are skipped for this entry.
				continue;
			}
			if (ii.isFolder() != key.isFolder()) {
				log.append("The ")
				.append(ii.isFolder() ? "folder" : "file")
				.append(" ")
				.append(ii.getItemId())
				.append(" of component ")
				.append(icc.getComponentId())
				.append(" of ")
				.append(icc.getConnectionTypeNS())
				.append("#")
				.append(icc.getConnectionType())
				.append(" ")
				.append(icc.getConnectionId())
				.append(" local name: \"")
				.append(ii.getLocalName())
				.append("\" remote name: \"")
				.append(ii.getRemoteName())
				.append("\" is marked as a ")
				.append(key.isFolder() ? "folder" : "file")
				.append("in the change map\n");
			}
			// A forward change mark is reported when it is on a share root or on an item with no
			// local parent.
			if (v.isForwardMapChanged()) {
				if (inverseSharingInfo.containsKey(icc)) {
					log.append("The ")
					.append(ii.isFolder() ? "folder" : "file")
					.append(" ")
					.append(ii.getItemId())
					.append(" of component ")
					.append(icc.getComponentId())
					.append(" of ")
					.append(icc.getConnectionTypeNS())
					.append("#")
					.append(icc.getConnectionType())
					.append(" ")
					.append(icc.getConnectionId())
					.append(" local name: \"")
					.append(ii.getLocalName())
					.append("\" remote name: \"")
					.append(ii.getRemoteName())
					.append("\" is a share root but is marked has having a forward map change\n");
				} else {
					if (ii.getLocalParentId() == null) {
						log.append("The ")
						.append(ii.isFolder() ? "folder" : "file")
						.append(" ")
						.append(ii.getItemId())
						.append(" of component ")
						.append(icc.getComponentId())
						.append(" of ")
						.append(icc.getConnectionTypeNS())
						.append("#")
						.append(icc.getConnectionType())
						.append(" ")
						.append(icc.getConnectionId())
						.append(" local name: \"")
						.append(ii.getLocalName())
						.append("\" remote name: \"")
						.append(ii.getRemoteName())
						.append("\" has no local parent but is marked as having a forward map change\n");
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when a non-root item's local and remote sides differ in line delimiter, content
	 * type, name or parent id, using the same null-aware comparison as compareInfos. Share roots
	 * always return false. For example, a local name "a.txt" with a remote name "b.txt" returns
	 * true.
	 */
	protected boolean isInverseChange(ItemComponentConnection icc, InverseInfo ii) {
		if (inverseSharingInfo.containsKey(icc)) return false;
		if (ii.getLocalLineDelimiter() != ii.getRemoteLineDelimiter()) return true;
		if ((ii.getLocalContentType() == null && ii.getRemoteContentType() != null) || 
				(ii.getLocalContentType() != null && !ii.getLocalContentType().equals(ii.getRemoteContentType()))) return true;
		if ((ii.getLocalName() == null && ii.getRemoteName() != null) || 
				(ii.getLocalName() != null && !ii.getLocalName().equals(ii.getRemoteName()))) return true;
		if ((ii.getLocalParentId() == null && ii.getRemoteParentId() != null) || 
				(ii.getLocalParentId() != null && !ii.getLocalParentId().equals(ii.getRemoteParentId()))) return true;
		return false;
	}
	
	/**
	 * Looks for the nearest enclosing share by trying the full path and then each shorter prefix.
	 * For "/ws/proj/src/A.java" it tries the segments of that path, then "/ws/proj/src",
	 * "/ws/proj", "/ws", and finally the empty location. It returns the first match, or null after
	 * the empty location also misses.
	 */
	protected SharingInfoWrapper getSharingInfo(String path) throws IOException{
		IPath p = new Path(null, path);
		for (;;) {
			SharingInfoWrapper w = sharingInfo.get(new RelativeLocation(p.segments()));
			if (w != null) return w;
			// The empty location is tried once before the loop stops, so a share registered at the
			// empty relative location still matches.
			if (p.segmentCount() == 0) break;
			p = p.removeLastSegments(1);
		}
		return null;
	}

	/**
	 * Can be called at any point after construction. It skips any map or file that was never
	 * created, for example when beginValidation failed partway or endValidation never ran.
	 */
	public void cleanup() throws IOException {
		// Each map is closed and its file deleted inside its own finally chain, so a failure
		// closing one map still lets every later file be deleted. The first exception thrown still
		// propagates after all steps have run.
		try {
			if (lcf != null) {
				try {
					if (loadedComponents != null) {
						loadedComponents.close();
					}
				} finally {
					lcf.delete();
				}
			}
		} finally {
			try {
				if (sif != null) {
					try {
						if (sharingInfo != null) {
							sharingInfo.close();
						}
					} finally {
						sif.delete();
					}
				}
			} finally {
				try {
					if (isif != null) {
						try {
							if (inverseSharingInfo != null) {
								inverseSharingInfo.close();
							}
						} finally {
							isif.delete();
						}
					}
				} finally {
					try {
						if (cif != null) {
							try {
								if (changedItems != null) {
									changedItems.close();
								}
							} finally {
								cif.delete();
							}
						}
					} finally {
						try {
							if (fif != null) {
								try {
									if (forwardInfo != null) {
										forwardInfo.close();
									}
								} finally {
									fif.delete();
								}
							}
						} finally {
							try {
								if (ifif != null) {
									try {
										if (inverseForwardInfo != null) {
											inverseForwardInfo.close();
										}
									} finally {
										ifif.delete();
									}
								}
							} finally {
								try {
									if (iif != null) {
										try {
											if (inverseInfo != null) {
												inverseInfo.close();
											}
										} finally {
											iif.delete();
										}
									}
								} finally {
									if (vif != null) {
										try {
											if (visitedItems != null) {
												visitedItems.close();
											}
										} finally {
											vif.delete();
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
	 * Returns the wrappers in sharingInfo's value order, in an array sized to the map's current
	 * count.
	 */
	protected SharingInfoWrapper[] getSharingInfos() {
		return sharingInfo.values().toArray(new SharingInfoWrapper[sharingInfo.size()]);
	}
	
	/**
	 * Serializable because instances are stored as values in the disk-backed sharingInfo map and
	 * read back with ObjectInputStream.
	 */
	public static class SharingInfoWrapper implements Serializable {
		

		/**
		 * Fixed so that wrappers written to and read back from the temporary map file deserialize
		 * as the same class version.
		 */
		private static final long serialVersionUID = -7255152426405908735L;

		public SharingDescriptor desc;
		public IRelativeLocation path;
		
		public SharingInfoWrapper(IRelativeLocation path, SharingDescriptor desc) {
			this.path = path;
			this.desc = desc;
		}
		
		/**
		 * Builds a new internal descriptor from the stored fields each time it is called. The
		 * wrapper's path is not part of that descriptor.
		 */
		public ISharingDescriptor getSharingDescriptor() {
			return new com.ibm.team.filesystem.client.internal.SharingDescriptor(
					desc.getRepositoryUri(), 
					desc.getRepositoryId(), 
					desc.getConnectionHandle(), 
					desc.getConnectionName(), 
					desc.getComponent(), 
					desc.getComponentName(),
					desc.getRootFolder(), 
					desc.getLoadRoot(),
					desc.getClientData());
		}
		
	}
	
	/**
	 * Pairs a forward record with its path as given to addForwardInfo. The normalized form of that
	 * path is the key in forwardInfo, while this string is used for log messages and for the local
	 * name in compareInfos.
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

}
