/*
 * Checks the entries of a local conflicts map file that belongs to one component and one
 * connection. beginValidation takes the component and connection UUIDs from the file name (prefix,
 * UUID, separator, UUID, suffix) and checks that the file sits directly under the root. Those ids
 * are kept in fields and reused for every entry. validateEntry decodes each key, an item UUID, and
 * each value, a flag word followed by optional sections. When both decode and ids were found, it
 * passes an ItemComponentConnection and the rebuilt LocalConflictValue to gv. The nested classes
 * are serializable in-memory forms of a key, a versionable handle and a value.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.ItemComponentConnection;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class LocalConflictsMapValidator extends DiskBackedHashMapEntriesValidator {

    private final static int METADATA_VERSION = 0;
    
    private static final String SCM_LOCAL_CONFLICT_PREFIX = ".conflicts"; //$NON-NLS-1$
    protected static final String SCM_LOCAL_CONFLICT_SEPARATOR = "_"; //$NON-NLS-1$
    private static final String SCM_LOCAL_CONFLICT_SUFFIX = ".dat"; //$NON-NLS-1$
    /**
     * Length of a UUID's string form, used to slice the file name; a valid name is therefore 10 +
     * 23 + 1 + 23 + 4 = 61 characters long.
     */
    protected static final int UUID_LENGTH = 23;
    
    /**
     * Flags of a local conflicts value; MAX_FLAG_VALUE is the maximum allowed value for the flags
     */
    private final static int HAS_LOCAL_PATH = 0x01;
    /**
     * Each constant is one bit: a set HAS_ bit means the matching optional section follows in the
     * value, and an IS_ bit is a boolean copied into the record.
     */
    private final static int HAS_VERSIONABLE = 0x02;
    private final static int IS_DELETION = 0x04;
    private final static int HAS_STATE_ID = 0x08;
    private final static int HAS_VERSIONABLE_STATE_ID = 0x10;
    private final static int HAS_SANDBOX = 0x20;
    private final static int IS_MOD_CONFLICT = 0x40;
    private final static int IS_CONTENT_CHANGE = 0x80;
    private final static int IS_PROPERTY_CONFLICT = 0x100;
    private final static int IS_MOVE_CONFLICT = 0x200;
    private final static int HAS_DELETED_DURING_REPLAY = 0x400;
    /**
     * validateValue logs only flag values greater than this; all eleven defined bits together give
     * 0x7FF, which is below it.
     */
    private final static int MAX_FLAG_VALUE = 0x800;
    
    private File cfaRoot;
    /**
     * Taken from the file name by beginValidation, which first resets both to null so a previous
     * file's ids do not carry over.
     */
    protected String componentId;
    protected String connectionId;
    
    /**
     * Extremely simple key object.  The only purpose of the key class is to treat a UUID string as a key into
     * the table.
     */
    public static class LocalConflictsKey implements Serializable {

		private static final long serialVersionUID = 7800148469585372132L;
		
		/**
		 * Must not be null, since hashCode and equals dereference it without a check.
		 */
		protected String uuid;
        
        public LocalConflictsKey(String uuid) {
            this.uuid = uuid;
        }
        
        /**
         * Hashes like the bare string, so keys that are equal by uuid also hash equally.
         */
        public int hashCode() {
            return uuid.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof LocalConflictsKey)) {
                return false;
            }
            return ((LocalConflictsKey)obj).uuid.equals(uuid);
        }
        
        public String toString() {
        	return uuid;
        }

    }
    
	/**
	 * Transient representation of versionable handle.  only records UUIDs and type.
	 */
	public static class VersionableHandle implements Serializable {
		/**
		 * Keeps only the ids and the type name and namespace, not the handle object itself.
		 */
		private UUID uuid;
		private UUID state;
		private String typeName;
		private String typeNamesapce;
		private static final long serialVersionUID = 4486275374883846495L;

		/**
		 * The handle and its item type must not be null; the state id may be null.
		 */
		public VersionableHandle(IVersionableHandle handle) {
			uuid = handle.getItemId();
			state = handle.getStateId();
			typeName = handle.getItemType().getName();
			typeNamesapce = handle.getItemType().getNamespaceURI();
		}
		public UUID getItemId() {
			return uuid;
		}
		public UUID getStateId() {
			return state;
		}
	}

	/**
	 * Value record of the local conflicts map.
	 */
	public static class LocalConflictValue implements Serializable {
		private static final long serialVersionUID = 2172703556717808574L;
		private IRelativeLocation localPath;
		private VersionableHandle handle;
		private UUID stateId;
		private VersionableHandle deleted;
		private String sandbox;
		private boolean deletion;
		private boolean contentChange;
		private boolean modConflict;
		private boolean propertyConflict;
		private boolean moveOrRenameConflict;

		public LocalConflictValue() {
			
		}
		
		public void setLocalPath(IRelativeLocation location) {
			this.localPath = location;
		}

		/**
		 * Stores a VersionableHandle built from the handle's ids rather than the handle itself.
		 */
		public void setVersionableHandle(IVersionableHandle handle) {
			this.handle = new VersionableHandle(handle);
		}

		public void setBeforeStateId(UUID stateId) {
			this.stateId = stateId;
		}
		
		public void setDeletedDuringReplay(IVersionableHandle deleted) {
			this.deleted = new VersionableHandle(deleted);
		}
		
		public void setSandbox(ISandbox sandbox) {
			// Keeps only the string form of the sandbox root; the sandbox must not be null.
			this.sandbox = sandbox.getRoot().toString();
		}
		
		public void setDeletion(boolean deletion) {
			this.deletion = deletion;
		}

		public void setContentChange(boolean contentChange) {
			this.contentChange = contentChange;
		}
		
		public void setModificationConflict(boolean modConflict) {
			this.modConflict = modConflict;
		}
		
		public void setPropertyConflict(boolean propertyConflict) {
			this.propertyConflict = propertyConflict;
		}
		
		public void setMoveOrRenameConflict(boolean moveOrRenameConflict) {
			this.moveOrRenameConflict = moveOrRenameConflict;
		}

		public IRelativeLocation getLocalPath() {
			return localPath;
		}

		public VersionableHandle getHandle() {
			return handle;
		}

		/**
		 * Delegates to setVersionableHandle, and setDeleted likewise delegates to
		 * setDeletedDuringReplay, so both pairs share one field each.
		 */
		public void setHandle(IVersionableHandle handle) {
			setVersionableHandle(handle);
		}

		public UUID getStateId() {
			return stateId;
		}

		/**
		 * Writes the same field as setBeforeStateId; setModConflict likewise shares a field with
		 * setModificationConflict.
		 */
		public void setStateId(UUID stateId) {
			this.stateId = stateId;
		}

		public VersionableHandle getDeleted() {
			return deleted;
		}

		public void setDeleted(IVersionableHandle deleted) {
			setDeletedDuringReplay(deleted);
		}

		public boolean isModConflict() {
			return modConflict;
		}

		public void setModConflict(boolean modConflict) {
			this.modConflict = modConflict;
		}

		public String getSandbox() {
			return sandbox;
		}
		
		public boolean isDeletion() {
			return deletion;
		}
		
		public boolean isContentChange() {
			return contentChange;
		}
		
		public boolean isPropertyConflict() {
			return propertyConflict;
		}

		public boolean isMoveOrRenameConflict() {
			return moveOrRenameConflict;
		}
	}
	
	public LocalConflictsMapValidator(File rootFile, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
		super(hv, gv);
		cfaRoot = rootFile;
	}
    
	public void beginValidation() throws IOException {
		super.beginValidation();

		componentId = null;
		connectionId = null;
		boolean valid = false;
		String fn = hv.getHeapFile().getName();
		// Only a name of exactly the expected length is parsed; otherwise both ids stay null and
		// no entry is passed to gv.
		if (fn.length() == SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH + SCM_LOCAL_CONFLICT_SEPARATOR.length() + UUID_LENGTH + SCM_LOCAL_CONFLICT_SUFFIX.length()) {
			// Both ids are sliced before the prefix, suffix and separator checks below, so they
			// stay non-null when only those checks fail, and validateEntry still uses them.
			componentId = fn.substring(SCM_LOCAL_CONFLICT_PREFIX.length(), SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH);
			connectionId = fn.substring(SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH + SCM_LOCAL_CONFLICT_SEPARATOR.length(), SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH + SCM_LOCAL_CONFLICT_SEPARATOR.length() + UUID_LENGTH);			
			if (!isValidUUID(componentId) || !isValidUUID(connectionId)) {
				valid = false;
			} else if (fn.startsWith(SCM_LOCAL_CONFLICT_PREFIX) && fn.endsWith(SCM_LOCAL_CONFLICT_SUFFIX)) {
				// The character between the two UUIDs must be the separator.
				if (fn.substring(SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH, SCM_LOCAL_CONFLICT_PREFIX.length() + UUID_LENGTH + SCM_LOCAL_CONFLICT_SEPARATOR.length()).equals(SCM_LOCAL_CONFLICT_SEPARATOR)) {
					valid = true;
				}
			}
		}
		if (!valid) {
			log.append("Invalid local conflicts map file name: " + fn + "\n");
		}
		
		if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
			log.append("Invalid local conflicts map location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n");		
		}
	}

	public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
		if (keyIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on changed infos key of entry at " + entryOffset + "\n");
		}
		if (valueIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on changed infos value of entry at " + entryOffset + "\n");
		}
		// A null key comes from an impossible offset or an unreadable UUID, and a null value from
		// an impossible offset; either one skips the gv registration below.
		LocalConflictsKey k = validateKey(entryOffset, keyOffset, hash, raf);
		LocalConflictValue v = validateValue(entryOffset, valueOffset, k, raf);
		
		if (k != null && v != null && componentId != null && connectionId != null) {
			ItemComponentConnection icc = new ItemComponentConnection();
			icc.setComponentId(componentId);
			icc.setConnectionId(connectionId);
			icc.setItemId(k.uuid);
			gv.addLocalConflictInfo(icc, v);
		}
		
	}

	protected LocalConflictsKey validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
		if (keyOffset < 0 || keyOffset >= hv.getWorkingAreaSize()) {
			log.append("The changed infos key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
		} else {
			setPosition(keyOffset);
			try {
		        String uuid = validateUUID("local conflict key", keyOffset, "item id", raf);
		        // Returning here still runs the finally, so the bytes read for the unreadable UUID
		        // are claimed.
		        if (uuid == null) {
		        	return null;
		        }
				// The expected hash is that of the parsed UUID object, not of the string.
				int uuidHashCode = UUID.valueOf(uuid).hashCode();
		        if (hashCode != uuidHashCode) {
		        	log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for local conflict key at " + keyOffset +
		        			" with UUID \"" + uuid + "\" whose hash code is " + uuidHashCode + "\n");
		        }
				LocalConflictsKey result = new LocalConflictsKey(uuid);
				addKey(result, entryOffset, keyOffset, "local conflict");
		        return result;
			} finally {
				hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Local conflicts key"));
			}
		}
		return null;
	}

	protected LocalConflictValue validateValue(long entryOffset, long valueOffset, LocalConflictsKey k, RAFWrapper raf) throws IOException {
		if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
			log.append("The local conflicts value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
		} else {
			try {
				setPosition(valueOffset);
				LocalConflictValue record = new LocalConflictValue();
				String fieldDesc = "local conflicts";
				// Read as an int and held in a long; for example, 0x43 means a local path section
				// and a versionable section are present, modConflict is true and the other
				// booleans are false.
				long flags = validateInt(fieldDesc, valueOffset, "flags", raf);
				if (flags > MAX_FLAG_VALUE) {
					log.append("Impossible local conflicts flags " + flags + " at offset " + valueOffset + "\n");
				}
				record.setDeletion((flags & IS_DELETION) != 0);
				record.setContentChange((flags & IS_CONTENT_CHANGE) != 0);
				record.setModificationConflict((flags & IS_MOD_CONFLICT) != 0);
				record.setPropertyConflict((flags & IS_PROPERTY_CONFLICT) != 0);
				record.setMoveOrRenameConflict((flags & IS_MOVE_CONFLICT) != 0);
				
				// Sections are read in a fixed order (local path, versionable, state id, sandbox,
				// deleted item), because each read advances the shared position.
				if ((flags & HAS_LOCAL_PATH) != 0) {
					long segmentCount = validateInt( fieldDesc, valueOffset, "local path segment count", raf );
					// The count gives the array size; each segment is one string, read in path
					// order.
					String[] segments = new String[(int)segmentCount];
					for (int i = 0; i < segmentCount; i++) {
						segments[i] = validateString( fieldDesc, valueOffset, "local path segment "+i, raf );
					}
					IRelativeLocation location = new RelativeLocation(segments);
					record.setLocalPath(location);
				}
				
				if ((flags & HAS_VERSIONABLE) != 0) {
					String itemTypeName = validateString( fieldDesc, valueOffset, "item type name", raf );
					String itemTypeNamespace = validateString( fieldDesc, valueOffset, "item type namespace", raf );
					validateItemType(itemTypeName, itemTypeNamespace, IVersionableHandle.class, fieldDesc, valueOffset, "item type");
					
					String itemId = validateUUID( fieldDesc, valueOffset, "item id", raf );
					String stateId = null;
					// This bit matters only inside the versionable section; set on its own it
					// reads nothing.
					if ((flags & HAS_VERSIONABLE_STATE_ID) != 0) {
						stateId = validateUUID( fieldDesc, valueOffset, "item state id", raf );
					}
					// create handle object
					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
					// For an unknown type the section is still consumed, but no handle is set on
					// the record.
					if (type != null) {
						IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), stateId == null ? null : UUID.valueOf(stateId));
						record.setVersionableHandle((IVersionableHandle)handle);
					}
				}
				
				// A before-state id that is separate from the versionable's own state id.
				if ((flags & HAS_STATE_ID) != 0) {
					String stateId = validateUUID( fieldDesc, valueOffset, "state id", raf );
					record.setBeforeStateId(UUID.valueOf(stateId));
				}
				
				if ((flags & HAS_SANDBOX) != 0) {
					String rootStorageId= validateString( fieldDesc, valueOffset, "storageId", raf );
					String rootLocationStr = validateString( fieldDesc, valueOffset, "storage location", raf );
					// Unlike the other sections, this one asks the live SharingManager to resolve
					// the storage id and location into a sandbox, and only its root path string is
					// kept.
					ILocation location = SharingManager.getInstance().getStorageManager(rootStorageId).createLocation(rootLocationStr);
					ISandbox sandbox = SharingManager.getInstance().getSandbox(location, false);
					record.setSandbox(sandbox);
				}

				// The deleted item section has no state id, so its handle is built with a null
				// state.
				if ((flags & HAS_DELETED_DURING_REPLAY) != 0) {
					String itemTypeName = validateString( fieldDesc, valueOffset, "deleted item type name", raf );
					String itemTypeNamespace = validateString( fieldDesc, valueOffset, "deleted item type namespace", raf );
					validateItemType(itemTypeName, itemTypeNamespace, IVersionableHandle.class, fieldDesc, valueOffset, "deleted item type");
					String itemId = validateUUID( fieldDesc, valueOffset, "deleted item id", raf );
					// create handle object
					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
					if (type != null) {
						IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), null);
						record.setDeletedDuringReplay((IVersionableHandle)handle);
					}
				}
				
				return record;
			} finally {
				// The claim covers the bytes actually read, including those before an exception.
				hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Local Conflict Value"));
			}
		}
		return null;
	}

	public boolean validateCustomMetadata(DataInputStream in) throws IOException {
		int v = in.readInt();
		// Only version 0 is accepted for this map.
		if (v != METADATA_VERSION) {
            log.append("Metadata version mismatch for inverse item info map: " + v + " != " + METADATA_VERSION);
            return false;
		}
		return true;
	}
	
}
