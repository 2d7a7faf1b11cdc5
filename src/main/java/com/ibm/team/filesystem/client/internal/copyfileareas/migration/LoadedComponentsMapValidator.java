/*
 * Checks each entry of the on-disk loaded-components hash map by reading a key record and then a
 * value record at the offsets the base class supplies. validateEntry calls validateKey first and
 * passes the LoadedComponent it builds to validateValue. validateValue compares the value's fields
 * against it, fills in any the key lacked and, once both ids are known, hands it to the global
 * metadata validator. Every problem is appended to the shared log rather than thrown. The bytes
 * each record consumes are claimed with the heap validator so its coverage checks see them.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.transport.client.TeamServerFactoryImpl;
import com.ibm.team.scm.common.IContextHandle;

import java.io.File;
import java.io.IOException;

public class LoadedComponentsMapValidator extends DiskBackedHashMapEntriesValidator {
    
    /**
     * Version expected at the start of key and value records; another version whose upper 16 bits
     * are 23 is read as a record with no version prefix.
     */
    protected static final int METADATA_VERSION_M6D1 = 0;

    
    /**
     * Directory the heap file must sit in directly; compared with File.equals, so the abstract
     * paths must match as given.
     */
    protected File cfaRoot;
    
    public LoadedComponentsMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
    }
    
    /**
     * Runs the base checks first; a wrong file name or parent directory is only logged, never
     * thrown.
     */
    public void beginValidation() throws IOException {
        super.beginValidation();
        
        if (!hv.getHeapFile().getName().equals(".components")) {
            log.append("Invalid loaded components map file name " + hv.getHeapFile() + "\n");
        }
        
        if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            log.append("Invalid loaded components map location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n");
        }
        
    }
    
    /**
     * The HeapADT flags are logged but not acted on. The key is always parsed before the value
     * because validateValue needs the key's fields to compare against.
     */
    public void validateEntry(long entryOffset,
                              long keyOffset,
                              boolean keyIsHeapADT,
                              long valueOffset,
                              boolean valueIsHeapADT,
                              int hash,
                              RAFWrapper raf)
    throws IOException {
        
        if (keyIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on loaded components key of entry at " + entryOffset + "\n");
        }
        if (valueIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on loaded components value of entry at " + entryOffset + "\n");
        }
        
        LoadedComponent lc = validateKey(entryOffset, keyOffset, hash, raf);
        validateValue(entryOffset, valueOffset, raf, lc);
    }

    /**
     * Reads version, component UUID, connection type name, connection type namespace and
     * connection UUID in that order, storing each field in the returned object. An out-of-range
     * offset returns an empty object with nothing claimed; an offset equal to the working area
     * size is still accepted.
     */
    protected LoadedComponent validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        LoadedComponent result = new LoadedComponent();
        
        if (keyOffset < 0 || keyOffset > hv.getWorkingAreaSize()) {
            log.append("The loaded components key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return result;
        }
        
        setPosition(keyOffset);
        try {
            // A -1 result stops the read, and the finally block still claims the bytes consumed so
            // far.
            long version = validateInt("loaded components key", keyOffset, "version", raf);
            if (version == -1) {
                return result;
            }
            if (version != METADATA_VERSION_M6D1) {
                long major = version >>> 16; // the upper 16 bits hold the major version number
                // Example: version 0x170000 has upper bits 23, so the buffer is rewound and those
                // bytes are reread as the start of the component UUID. Any other nonzero version
                // is logged and parsing carries on after it.
                if (major != 23) {
                    log.append("The key at " + keyOffset + " contains unexpected version " + version + "\n");
                } else {
                    // rollback as if we hadn't read the int
                    buf.position(0);
                }
            }
            String componentId = validateUUID("loaded components key", keyOffset, "component UUID", raf);
            result.setComponentId(componentId);
            
            String connectionType = validateString("loaded components key", keyOffset, "connection type name", raf);
            result.setConnectionType(connectionType);
            String connectionTypeNs = validateString("loaded components key", keyOffset, "connection type namespace", raf);
            result.setConnectionTypeNS(connectionTypeNs);
            validateItemType(connectionType, connectionTypeNs, IContextHandle.class, "loaded components key", keyOffset, "connection type");
            
            String connectionId = validateUUID("loaded components key", keyOffset, "connection UUID", raf);
            result.setConnectionId(connectionId);
            
            // The key is registered only when all four fields were read, while the hash check
            // needs just the two ids.
            if (componentId != null && connectionId != null) {
                if (connectionType != null && connectionTypeNs != null) {
                    addKey(result, entryOffset, keyOffset, "loaded components");
                }
                
                // The stored hash must equal the XOR of the two id strings' hash codes; for
                // example, hashes 5 and 3 give an expected 6.
                if (hashCode != (connectionId.hashCode() ^ componentId.hashCode())) {
                    log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for loaded components key at " + keyOffset + " with connectionId \"" + connectionId + "\" and component id \"" + componentId + "\" whose hash code is " + (connectionId.hashCode() ^ componentId.hashCode()) + "\n");
                }
            }
        } finally {
            // Claims from the key start to the current read position, so a partly read key still
            // marks the bytes it used.
            hv.claim(new HeapValidator.HeapClaimant(keyOffset,
                                      getPosition() - keyOffset,
                                      "Loaded Components Key"));
        }
        
        return result;
    }
    
    /**
     * Reads the same four fields as the key, then the repository URI and UUID, then the connection
     * and component names for versioned records. For each shared field, a differing non-null pair
     * is logged, and a field the key left null is filled from the value. lc therefore ends up
     * holding what either record supplied.
     */
    protected void validateValue(long entryOffset, long valueOffset, RAFWrapper raf, LoadedComponent lc) throws IOException {
        if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
            log.append("The loaded components value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return;
        }
        
        setPosition(valueOffset);
        try  {
            long version = validateInt("loaded components value", valueOffset, "version", raf);
            if (version == -1) {
                return;
            }
            
            // Setting version to -1 after a rewind marks an unversioned record, and the check
            // before the name fields uses this to skip them. A logged unexpected version keeps its
            // value.
            if (version != METADATA_VERSION_M6D1) {
                long major = version >>> 16; // the upper 16 bits hold the major version number
                if (major != 23) {
                    log.append("The value at " + valueOffset + " contains unexpected version " + version + "\n");
                    // fall through in case we can validate the rest of it
                } else {
                    // rollback as if we hadn't read the int
                    buf.position(0);
                    
                    // this will flag the following reads to read old data
                    version = -1;
                }
            }
            
            String componentId = validateUUID("loaded components value", valueOffset, "component UUID", raf);
            if (componentId != null && lc.getComponentId() != null && !componentId.equals(lc.getComponentId())) {
                log.append("Mismatch between loaded component id in key and value of loaded components map, key is " + lc.getComponentId() + " and value is " + componentId + "\n");
            }
            if (lc.getComponentId() == null && componentId != null) {
                lc.setComponentId(componentId);
            }
            
            String connectionType = validateString("loaded components value", valueOffset, "connection type name", raf);
            if (connectionType != null && lc.getConnectionType() != null && !connectionType.equals(lc.getConnectionType())) {
                log.append("Mismatch between loaded connection type in key and value of loaded components map, key is " + lc.getConnectionType() + " and value is " + connectionType + "\n");
            }
            if (lc.getConnectionType() == null && connectionType != null) {
                lc.setConnectionType(connectionType);
            }
            String connectionTypeNs = validateString("loaded components value", valueOffset, "connection type namespace", raf);
            if (connectionTypeNs != null && lc.getConnectionTypeNS() != null && !connectionTypeNs.equals(lc.getConnectionTypeNS())) {
                log.append("Mismatch between loaded connection type namespace in key and value of loaded components map, key is " + lc.getConnectionTypeNS() + " and value is " + connectionTypeNs + "\n");
            }
            if (lc.getConnectionTypeNS() == null && connectionTypeNs != null) {
                lc.setConnectionTypeNS(connectionTypeNs);
            }
            validateItemType(connectionType, connectionTypeNs, IContextHandle.class, "loaded components value", valueOffset, "connection type");
            
            String connectionId = validateUUID("loaded components value", valueOffset, "connection UUID", raf);
            if (connectionId != null && lc.getConnectionId() != null && !connectionId.equals(lc.getConnectionId())) {
                log.append("Mismatch between loaded connection id in key and value of loaded components map, key is " + lc.getConnectionId() + " and value is " + connectionId + "\n");
            }
            if (lc.getConnectionId() == null && connectionId != null) {
                lc.setConnectionId(connectionId);
            }
            // The component reaches the global validator only when both ids are known from the key
            // or the value; the type fields may still be null.
            if (lc.getConnectionId() != null && lc.getComponentId() != null) {
                gv.addLoadedComponent(lc);
            }
            
            String repo = validateString("loaded components value", valueOffset, "repository URI", raf);
            // A nonzero result from validateURL counts as invalid; a null URI is not checked.
            if (repo != null && TeamServerFactoryImpl.INSTANCE.validateURL(repo) != 0) {
                log.append("The loaded components value at " + valueOffset + " contains a repository URI \"" + repo + "\" which is not valid\n");
            }
            // Read only to advance past and check the UUID; its value is not kept.
            validateUUID("loaded components value", valueOffset, "repo UUID", raf);
            
            
            // Only records that kept a version of 0 or above carry the two trailing name strings.
            if (version >= 0) {
                validateString("loaded components value", valueOffset, "connection name", raf);
                validateString("loaded components value", valueOffset, "component name", raf);
            }
        } finally {
            // Same claiming rule as the key: the span from valueOffset to the current position,
            // including after an early return on a -1 version.
            hv.claim(new HeapValidator.HeapClaimant(valueOffset,
                                      getPosition() - valueOffset,
                                      "Loaded Components Value"));
        }
    }
}
