/*
 * Validates entries of a disk-backed hash map of changed infos, whose heap file name encodes a
 * component id and a connection id. beginValidation parses and checks that name and the file's
 * directory. For each entry, validateEntry reads the key as a UUID at keyOffset, compares its hash
 * and claims its bytes in the heap. It takes the value directly from valueOffset. When both are
 * usable, it forwards the pair to the global metadata validator.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.ChangedInfosValue;
import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.WCChangedInfoKey;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.common.UUID;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ChangedInfosMapValidator extends DiskBackedHashMapEntriesValidator {

	/**
	 * Equality and hashing use only the uuid string.
	 */
	public static class ChangedInfosKey implements Serializable {
		private static final long serialVersionUID = -8702641957280124528L;
		protected String uuid;
		public ChangedInfosKey(String uuid) {
			this.uuid=uuid;
		}
		public int hashCode() {
			return uuid.hashCode();
		}
		public boolean equals(Object obj) {
			if (!(obj instanceof ChangedInfosKey))
				return false;
			return ((ChangedInfosKey)obj).uuid.equals(uuid);
		}
		public String toString() {
			return uuid;
		}
	}
	
	private static final int METADATA_VERSION = 0;
	protected File cfaRoot;
	protected static final String SCM_CHANGED_INFOS_PREFIX=".changedinfos";
	protected static final String SCM_CHANGED_INFOS_SEPARATOR="_";
	protected static final String SCM_CHANGED_INFOS_SUFFIX=".dat";
	/**
	 * With the 13-character prefix, the expected name is 13+23+1+23+4 = 64 characters long.
	 */
	protected static final int UUID_LENGTH=23;
	protected String componentId;
	protected String connectionId;
	
	public ChangedInfosMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
		super(hv, gv);
		this.cfaRoot=rootPath;
	}
	
	public void beginValidation() throws IOException {
		super.beginValidation();
		componentId=null;
		connectionId=null;
		boolean valid=false;
		String fn=hv.getHeapFile().getName();
		if (fn.length()==SCM_CHANGED_INFOS_PREFIX.length()+
				UUID_LENGTH+
				SCM_CHANGED_INFOS_SEPARATOR.length()+
				UUID_LENGTH+
				SCM_CHANGED_INFOS_SUFFIX.length()) { // Better be a valid file name...
			// Both ids are set whenever the length matches, even if the checks that follow then
			// mark the name invalid.
			componentId=fn.substring(SCM_CHANGED_INFOS_PREFIX.length(), SCM_CHANGED_INFOS_PREFIX.length()+UUID_LENGTH);
			connectionId=fn.substring(SCM_CHANGED_INFOS_PREFIX.length()+UUID_LENGTH+SCM_CHANGED_INFOS_SEPARATOR.length(), SCM_CHANGED_INFOS_PREFIX.length()+UUID_LENGTH+SCM_CHANGED_INFOS_SEPARATOR.length()+UUID_LENGTH);
			if (isValidUUID(componentId)&&
				isValidUUID(connectionId)&&
				fn.startsWith(SCM_CHANGED_INFOS_PREFIX)&&
				fn.endsWith(SCM_CHANGED_INFOS_SUFFIX)&&
				fn.substring(SCM_CHANGED_INFOS_PREFIX.length()+UUID_LENGTH, SCM_CHANGED_INFOS_PREFIX.length()+UUID_LENGTH+SCM_CHANGED_INFOS_SEPARATOR.length()).equals(SCM_CHANGED_INFOS_SEPARATOR))
				valid=true;
		}
		if (!valid)
			log.append("Invalid change infos map file name: "+fn+"\n");
		// The map file must sit directly in the root directory given to the constructor.
		if (!hv.getHeapFile().getParentFile().equals(cfaRoot))
			log.append("Invalid changed infos map location "+hv.getHeapFile()+" relative to root "+cfaRoot+"\n");
	}
			
	/**
	 * hash is the hash code stored in the entry; it is compared with the hash of the parsed UUID.
	 */
	public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
		if (keyIsHeapADT)
			log.append("HeapADT attribute unexpectedly set on changed infos key of entry at "+entryOffset+"\n");
		if (valueIsHeapADT)
			log.append("HeapADT attribute unexpectedly set on changed infos value of entry at "+entryOffset+"\n");
		ChangedInfosKey k=validateKey(entryOffset, keyOffset, hash, raf);
		ChangedInfosValue v=validateValue(entryOffset, valueOffset, k, raf);
		// An entry reaches the global validator only when both key and value are usable and the
		// file name had the expected length.
		if (k!=null&&v!=null&&componentId!=null&&connectionId!=null) {
			WCChangedInfoKey wccik=new WCChangedInfoKey(componentId, connectionId, k.uuid, v.getType());
			gv.addModifiedInfo(wccik, v);
		}
	}
	
	protected ChangedInfosKey validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
		// The key must start inside the working area; otherwise nothing is read or claimed.
		if (keyOffset>=0&&keyOffset<hv.getWorkingAreaSize()) {
			ChangedInfosKey result;
		    // setPosition must come before validateUUID, and getPosition afterwards gives the end
		    // of the bytes that were read.
		    setPosition(keyOffset);
			try {
			    String uuid=validateUUID("changed infos key", keyOffset, "item id", raf);
				if (uuid==null)
					return null;
				int uuidHashCode=UUID.valueOf(uuid).hashCode();
				if (hashCode!=uuidHashCode)
					log.append("The entry at "+entryOffset+" contains a hash code ("+hashCode+") for changed infos key at "+keyOffset+" with UUID \""+uuid+"\" whose hash code is "+uuidHashCode+"\n");
			    result=new ChangedInfosKey(uuid);
			    addKey(result, entryOffset, keyOffset, "changed infos");
			}
			finally {
				// Claimed in finally, so the bytes read are claimed even when the UUID is rejected
				// or reading throws.
				hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition()-keyOffset, "Changed Infos key"));
			}
		    return result;
		}
		log.append("The changed infos key pointer is at an impossible location "+keyOffset+" at "+entryOffset+"\n");
		return null;
	}
	
	protected ChangedInfosValue validateValue(long entryOffset, long valueOffset, ChangedInfosKey k, RAFWrapper raf) throws IOException {
	    // The value is held in the offset itself rather than on the heap: 0, 1 or 2 becomes the
	    // value type, and any other number is logged and dropped.
	    if (valueOffset>=0&&valueOffset<=2)
	    	return new ChangedInfosValue((int)valueOffset);
	    log.append("The changed infos value offset is at an impossible value "+valueOffset+" at "+entryOffset+"\n");
		return null;
	}
	
	public boolean validateCustomMetadata(DataInputStream in) throws IOException {
		// The custom metadata starts with a version int; on a mismatch the method logs it and
		// returns false without reading further.
		int v=in.readInt();
		if (v!=METADATA_VERSION) {
			log.append("Metadata version mismatch for inverse item info map: "+v+" != "+METADATA_VERSION);
			return false;
		}
		return true;
	}
}
