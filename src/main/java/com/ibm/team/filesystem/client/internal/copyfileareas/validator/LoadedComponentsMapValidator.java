/*
 * Checks each entry of the on-disk loaded components map. The key and value are read from the heap
 * file, checked against each other and against the entry's stored hash, and any problem is
 * appended to log. beginValidation first checks that the file is named ".components" and sits
 * directly in cfaRoot. validateEntry runs validateKey first and passes the LoadedComponent it
 * builds to validateValue. validateValue compares the value's fields with the key's, fills any
 * field the key lacked, and registers the record with gv once both ids are known. Each region read
 * is claimed on the heap validator in a finally block, so the bytes consumed are accounted for
 * even when a read throws.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.LoadedComponent;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.transport.client.TeamServerFactoryImpl;
import com.ibm.team.scm.common.IContextHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Validates the entries of a cached loaded components map.
 */
public class LoadedComponentsMapValidator extends DiskBackedHashMapEntriesValidator {

    /**
     * The only version named here, though validateCustomMetadata also accepts version 1.
     */
    private final static int METADATA_VERSION = 0;
    
    /**
     * The directory the map file must sit in directly; beginValidation compares it with the heap
     * file's parent.
     */
    protected File cfaRoot;
    
    public LoadedComponentsMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
    	super(hv, gv);
    	cfaRoot = rootPath;
    }
    
	public void beginValidation() throws IOException {
		super.beginValidation();
		// The name must match exactly; the directory is checked separately below, so both problems
		// can be logged for one file.
		if (!hv.getHeapFile().getName().equals(".components")) {
			log.append("Invalid loaded components map file name " + hv.getHeapFile() + "\n");
		}
		
		// File.equals compares path names without resolving them, so cfaRoot must be given in the
		// same form as the heap file's path.
		if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
			log.append("Invalid loaded components map location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n");
		}
	}

	public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
		// Both flags are only logged; the entry is still decoded as a plain key and value.
		if (keyIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on loaded components key of entry at " + entryOffset + "\n");
		}
		if (valueIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on loaded components value of entry at " + entryOffset + "\n");
		}
		
		// The key is read first so its fields can be compared with the value's; for an impossible
		// key offset it is an empty record, and the value then supplies every field.
		LoadedComponent lc =validateKey(entryOffset, keyOffset, hash, raf);
		validateValue(entryOffset, valueOffset, raf, lc);
	}

	protected LoadedComponent validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
		LoadedComponent result = new LoadedComponent();
		// An out-of-range offset returns the empty record without reading or claiming any bytes.
		if (keyOffset < 0 || keyOffset > hv.getWorkingAreaSize()) {
			log.append("The loaded components key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
			return result;
		} 
		// The reads below share this position and advance it, so the fields must be read in stored
		// order: component UUID, connection type name, namespace, connection UUID.
		setPosition(keyOffset);
		try {
			String componentUUID = validateUUID("loaded components key", keyOffset, "component UUID", raf);
			result.setComponentId(componentUUID);			
			String connectionType = validateString("loaded components key", keyOffset, "connection type name", raf);
			result.setConnectionType(connectionType);
			String connectionTypeNS = validateString("loaded components key", keyOffset, "connection type namespace", raf);
			result.setConnectionTypeNS(connectionTypeNS);
			validateItemType(connectionType, connectionTypeNS, IContextHandle.class, "loaded components key", keyOffset, "connection type");
			String uuid = validateUUID("loaded components key", keyOffset, "connection UUID", raf);
			result.setConnectionId(uuid);
			// The key is registered only when all four fields decoded, but the hash is checked
			// whenever both UUIDs decoded.
			if (componentUUID != null && uuid != null) {
				if (connectionType != null && connectionTypeNS != null) {
					addKey(result, entryOffset, keyOffset, "loaded components");
				}
				// The expected hash is the XOR of the two UUID strings' String hashes; for
				// example, if they were 6 and 3, the stored hash must be 5 (110 ^ 011 = 101).
				if (hashCode != (uuid.hashCode() ^ componentUUID.hashCode())) {
					log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for loaded components key at " + keyOffset +
							" with connectionId \"" + uuid + "\" and component id \"" + componentUUID + "\" whose hash code is " + (uuid.hashCode() ^ componentUUID.hashCode()) +
							"\n");
				}
			}
		} finally {
			// The claim covers however far the position advanced, including a partial read that
			// ended in an exception.
			hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Loaded Components Key"));
		}
		return result;
	}
	
	protected void validateValue(long entryOffset, long valueOffset, RAFWrapper raf, LoadedComponent lc) throws IOException {
		if (valueOffset < 0 ||  valueOffset > hv.getWorkingAreaSize()) {
			log.append("The loaded components value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
		} else {
			setPosition(valueOffset);
	        try {
				// The value repeats the key's four fields in the same order; each is compared with
				// the key's when both decoded, and fills the key's gap otherwise.
				String componentUUID = validateUUID("loaded components value", valueOffset, "component UUID", raf);
				if ((componentUUID != null) && (lc.getComponentId() != null)) {
					if (!componentUUID.equals(lc.getComponentId())) {
						log.append("Mismatch between loaded component id in key and value of loaded components map, key is " + lc.getComponentId() + " and value is " + componentUUID + "\n" );
					}
				}
				if (lc.getComponentId() == null) {
					if (componentUUID != null) {
						lc.setComponentId(componentUUID);
					}
				}
				String connectionType = validateString("loaded components value", valueOffset, "connection type name", raf);
				if ((connectionType != null) && (lc.getConnectionType() != null)) {
					if (!connectionType.equals(lc.getConnectionType())) {
						log.append("Mismatch between loaded connection type in key and value of loaded components map, key is " + lc.getConnectionType() + " and value is " + connectionType + "\n");
					}
				}
				if (lc.getConnectionType() == null) {
					if (connectionType != null) {
						lc.setConnectionType(connectionType);
					}
				}
				String connectionTypeNS = validateString("loaded components value", valueOffset, "connection type namespace", raf);
				if ((connectionTypeNS != null) && (lc.getConnectionTypeNS() != null)) {
					if (!connectionTypeNS.equals(lc.getConnectionTypeNS())) {
						log.append("Mismatch between loaded connection type namespace in key and value of loaded components map, key is " + lc.getConnectionTypeNS() + " and value is " + connectionTypeNS + "\n");
					}
				}
				if (lc.getConnectionTypeNS() == null) {
					if (connectionTypeNS != null) {
						lc.setConnectionTypeNS(connectionTypeNS);
					}
				}
				validateItemType(connectionType, connectionTypeNS, IContextHandle.class, "loaded components value", valueOffset, "connection type");
				String connectionId = validateUUID("loaded components value", valueOffset, "connection UUID", raf);
				if ((connectionId != null) && (lc.getConnectionId() != null)) {
					if (!connectionId.equals(lc.getConnectionId())) {
						log.append("Mismatch between loaded connection id in key and value of loaded components map, key is " + lc.getConnectionId() + " and value is " + connectionId + "\n");
					}
				}
				if (lc.getConnectionId() == null) {
					if (connectionId != null) {
						lc.setConnectionId(connectionId);
					}
				}
				// The record reaches gv only once both ids are known, whether they came from the
				// key or the value.
				if ((lc.getConnectionId() != null) && (lc.getComponentId() != null)) {
					gv.addLoadedComponent(lc);
				}
				String repositoryURI = validateString("loaded components value", valueOffset, "repository URI", raf);
				// An empty or missing URI is not checked; any nonzero result from validateURL is
				// logged as invalid.
				if (repositoryURI != null && repositoryURI.length() != 0) {
					if (TeamServerFactoryImpl.INSTANCE.validateURL(repositoryURI) != 0) {
						log.append("The loaded components value at " + valueOffset + " contains a repository URI \"" + repositoryURI + "\" which is not valid\n");
					}
				}
				// The trailing fields are read only to check their encoding and move the position
				// past them, so the claim covers the whole value; their results are discarded.
				validateUUID("loaded components value", valueOffset, "repo UUID", raf);
				validateString("loaded components value", valueOffset, "connection name", raf);
				validateString("loaded components value", valueOffset, "component name", raf);
	        } finally {
	            hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Loaded Components Value"));
	        }
		}
	}

	/**
	 * Consumes exactly one int from the metadata stream and returns false on a version it does not
	 * accept.
	 */
	public boolean validateCustomMetadata(DataInputStream in) throws IOException {
		int v = in.readInt();
		// Versions 0 and 1 of the extra metadata are accepted, as LoadedComponentsStore reads them
		// (it writes 1); any other value stops validation of that metadata.
		if (v != METADATA_VERSION && v != 1) {
            log.append("Metadata version mismatch for loaded components map: " + v + " != " + METADATA_VERSION);
            return false;
		}
		return true;
	}
	
}
