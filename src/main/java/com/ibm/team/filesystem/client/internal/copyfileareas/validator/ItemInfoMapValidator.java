/*
 * Checks the item info map heap file stored in a directory under the copy file area, logging
 * problems instead of throwing. Each entry's key is an item name, which is resolved against
 * subPath, a directory computed in beginValidation. Each value is a binary record whose flag bits
 * decide which fields follow, and it is decoded field by field into a ForwardInfo. The read
 * helpers validateShort, validateInt, validateString, validateUUID, validateLong and
 * validateContentHash signal failure through -1 or null, and decoding stops at the first failure.
 * Key and value regions are claimed in finally blocks, so bytes are claimed even after a partial
 * read. The global validator receives each path and ForwardInfo pair whose name and item id were
 * read.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.CaseInsensitiveString;
import com.ibm.team.filesystem.client.internal.copyfileareas.ForwardInfo;
import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ItemInfoMapValidator extends DiskBackedHashMapEntriesValidator {
    /**
     * validateCustomMetadata accepts no other version.
     */
    private static final int METADATA_VERSION = 1;

    // File flags
    private static final int IS_FOLDER                     = 0x01;// Folder or file
    private static final int IS_CONTENT_CHANGED            = 0x02;// Indicates if the file content has been changed
    private static final int HAS_PARENT                    = 0x04;// File has a parent
    private static final int IS_REMOTE                     = 0x08;// Item has a remote state
    private static final int IS_ORIGINAL_EXECUTABLE        = 0x10;// Indicates if the original ancestor version was executable.
    private static final int HAS_LINE_DELIMITER            = 0x20;// Indicates if the file content has information for a line delimiter
    private static final int HAS_CURRENT_PROPERTIES        = 0x40;// Indicates if the file contains the current properties
    private static final int IS_EXECUTABLE                 = 0x80;// Indicates if the file is executable
    private static final int HAS_PREDECESSOR_HINT_HASH     = 0x100;// Indicates if the file has a predecessor hint hash
    private static final int HAS_ORIGINAL_ENCODING         = 0x200;// Indicates if the file has the content encoding
    private static final int HAS_ORIGINAL_PROPERTIES       = 0x400;// Indicates if the file contains the original properties
    private static final int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 0x800;// Indicates if the file has the timestamp for last content change check
    private static final int IS_LOADED_WITH_ANOTHER_NAME   = 0x1000; // Item was not loaded with the name found in the metadata
    private static final int IS_SYMBOLIC_LINK              = 0x2000;// Item is a symbolic link
    /**
     * When this bit is set, a second short follows the flags and must be read past.
     */
    private static final int IS_FLAGS_EXTENDED             = 0x8000;// Indicates if the flags are extended in an additional short

    /**
     * When false, key names are normalized with LocaleUtil before their hash is checked and before
     * they are recorded as keys.
     */
    protected boolean isCaseSensitive;
    protected File cfaRoot;
    /**
     * The heap file's directory relative to the copy file area root, made absolute and
     * device-free; item names are appended to it.
     */
    protected IPath subPath;

    public ItemInfoMapValidator(File rootPath, boolean isCaseSensitive, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
        this.isCaseSensitive = isCaseSensitive;
    }

    public void beginValidation() throws IOException {
        super.beginValidation();
        if (!hv.getHeapFile().getName().equals(".iteminfo.dat")) { //$NON-NLS-1$
            log.append("Invalid item info map file name " + hv.getHeapFile() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Canonical paths are used so the root's segment count lines up. For example, root
        // /data/cfa and heap file /data/cfa/proj/src/.iteminfo.dat drop two leading segments and
        // one trailing segment, giving /proj/src.
        subPath = new Path(hv.getHeapFile().getCanonicalPath())
                .removeFirstSegments(new Path(cfaRoot.getCanonicalPath()).segmentCount())
                .removeLastSegments(1).setDevice(null).makeUNC(false).removeTrailingSeparator().makeAbsolute();
    }

    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf)
            throws IOException {
        if (keyIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on item info key of entry at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        if (valueIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on item info value of entry at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        IPath path = validateKey(entryOffset, keyOffset, hash, raf);
        // validateValue never returns null, so the item id check below cannot fail on a null info.
        // When the value cannot be decoded, its item id stays null and the pair is skipped.
        ForwardInfo info = validateValue(entryOffset, valueOffset, raf);
        if (path != null && info.getItemId() != null) {
            gv.addForwardInfo(path, info);
        }
    }

    protected IPath validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        // Here the offset must be strictly below the working area size, unlike the value check,
        // which also lets an offset equal to that size pass.
        if ((keyOffset < 0) || (keyOffset >= hv.getWorkingAreaSize())) {
            log.append("The item info key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return null;
        }
        setPosition(keyOffset);
        IPath result = null;
        try {
            // When the name cannot be read, the result stays null and the key is not recorded, but
            // the bytes read so far are still claimed in finally.
            String name = validateString("item info key", keyOffset, "name", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (name != null) {
                // The path is built before the name check, so an invalid name is reported and
                // still passed on.
                result = subPath.append(name);
                if (!Path.ROOT.isValidSegment(name)) {
                    log.append("The item name \"" + name + "\" at offset " + keyOffset + " is not valid\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                String hashName;
                // Case-insensitive areas hash the normalized name. CaseInsensitiveString keeps
                // both the normalized and the original name for the duplicate-key bookkeeping in
                // addKey.
                if (!isCaseSensitive) {
                    hashName = LocaleUtil.fileSystemNormalization(name);
                } else {
                    hashName = name;
                }
                addKey(new CaseInsensitiveString(hashName, name), entryOffset, keyOffset, "item info"); //$NON-NLS-1$
                // The stored hash must equal String.hashCode() of the hashed name, so it is the
                // normalized name when the area is case-insensitive.
                if (hashCode != hashName.hashCode()) {
                    log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for item info key at " + keyOffset + " with name \"" + name + "\" and hash name \"" + hashName
                            + "\" whose hash code is " + hashName.hashCode() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                }
            }
        } finally {
            hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Item Info Key")); //$NON-NLS-1$
        }
        return result;
    }

    protected ForwardInfo validateValue(long entryOffset, long valueOffset, RAFWrapper raf) throws IOException {
        // Sizes, stamp and delimiter count start at -1 to mark them as not read. The record is
        // returned even for a bad offset, so the caller always gets a ForwardInfo.
        ForwardInfo result = new ForwardInfo();
        result.setLastContentChangeCheckStamp(-1);
        result.setLocalSize(-1);
        result.setRemoteSize(-1);
        result.setNumLineDelimiters(-1);
        if ((valueOffset < 0) || (valueOffset > hv.getWorkingAreaSize())) {
            log.append("The item info value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return result;
        }
        setPosition(valueOffset);
        try {
            // A result of -1 is treated as a failed read. A short is read into a long so that this
            // value can be told apart.
            long fiFlagsLong = validateShort("item info value", valueOffset, "flags", raf); //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
            if (fiFlagsLong == -1) {
                return result;
            }
            int fiFlags = (int)fiFlagsLong;
            // The folder bit takes precedence; for example, flags 0x2001 give a folder even though
            // the symbolic link bit is also set.
            if ((fiFlags & IS_FOLDER) != 0) {
                result.setType(IFolder.ITEM_TYPE);
            } else if ((fiFlags & IS_SYMBOLIC_LINK) != 0) {
                result.setType(ISymbolicLink.ITEM_TYPE);
            } else {
                result.setType(IFileItem.ITEM_TYPE);
            }

            boolean isRemote = (fiFlags & IS_REMOTE) != 0;

            // The extended short must still be consumed so that the item id that follows is read
            // from the right offset.
            if ((fiFlags & IS_FLAGS_EXTENDED) != 0) {
                validateShort("item info value", valueOffset, "extended flags", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // extended flags are read but not interpreted
            }

            // The item id is always present; the state id follows only for remote items.
            String itemId = validateUUID("item info value", valueOffset, "item id", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            result.setItemId(itemId);
            if (isRemote) {
                String stateId = validateUUID("item info value", valueOffset, "state id", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                result.setStateId(stateId);
            }
            // A parent id and a parent name follow only when HAS_PARENT is set. A parent without a
            // state id is logged, and a non-folder with a state id but no parent is logged below.
            if ((fiFlags & HAS_PARENT) != 0) {
                String parent = validateUUID("item info value", valueOffset, "parent folder", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                result.setRemoteParentId(parent);
                String name = validateString("item info value", valueOffset, "parent folder name", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (name != null && !Path.ROOT.isValidSegment(name)) {
                    log.append("The parent name \"" + name + "\" at offset " + valueOffset + " is not valid\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                if (result.getStateId() == null) {
                    log.append("The item \"" + result.getItemId() + "\" has a remote parent, but no state id at offset " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                result.setRemoteName(name);
            } else if (result.getType() != 1 /* folder */ && result.getItemId() != null && result.getStateId() != null) {
                log.append("The " + result.getTypeString() + "\"" + result.getItemId() + "\" has a state id, but no remote parent at offset " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            boolean loadedWithAnotherName = (fiFlags & IS_LOADED_WITH_ANOTHER_NAME) != 0;
            result.setLoadedWithAnotherName(loadedWithAnotherName);
            // Files keep a fixed order: the optional line delimiter, then the property count, then
            // the remote block. Every read advances the position, so reordering them would misread
            // every later field.
            if (result.getType() == 0 /* file */) {
                if ((fiFlags & HAS_LINE_DELIMITER) == HAS_LINE_DELIMITER) {
                    long lineDb = validateInt("item info value", valueOffset, "line dilimeter", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (lineDb == -1) {
                        return result;
                    }
                    result.setLocalLineDelimiter(validateLineDelimeter((int)lineDb, "item info value", valueOffset, "line dilimeter")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                result.setContentChanged((fiFlags & IS_CONTENT_CHANGED) != 0);
                result.setLocalExecutable((fiFlags & IS_EXECUTABLE) != 0);
                result.setRemoteExecutable((fiFlags & IS_ORIGINAL_EXECUTABLE) != 0);
                
                String contentType = null;
                if ((fiFlags & HAS_CURRENT_PROPERTIES) != 0) {
                    long numFileItemProperties = validateInt("item info value", valueOffset, "property count", raf); //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                    if (numFileItemProperties == -1) {
                        return result;
                    }
                    // The count comes from the data. A null name or value ends the loop and the
                    // decode early.
                    for (int i = 0; i < numFileItemProperties; i++) {
                        String propertyName = validateString("item info value", valueOffset, "property name", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        String propertyValue = validateString("item info value", valueOffset, "property value", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        if (propertyName == null || propertyValue == null) {
                            return result; // a count read from corrupt data would go on logging
                        }

                        // Only the contentType property is kept; other properties are read past
                        // and dropped.
                        if ("contentType".equals(propertyName)) { //$NON-NLS-1$
                            contentType = propertyValue;
                        }
                    }
                } else if (validateInt("item info value", valueOffset, "property count", raf) == -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // the writer stores a zero count when there is no content type
                    return result;
                }
                result.setLocalContentType(contentType);
                
                // The remote block runs: optional check stamp, local hash, length, original
                // delimiter, optional original properties, optional predecessor hint, stored size,
                // optional encoding, stored hash, then content properties.
                if (isRemote) {
                    if ((fiFlags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0) {
                        long[] cs = validateLong("item info value", valueOffset, "change check stamp", raf); //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        // Every long value is legal, so validateLong signals failure in the second
                        // slot while the first holds the value.
                        if (cs[1] == -1) {
                            return result;
                        }
                        result.setLastContentChangeCheckStamp(cs[0]);
                        // A stamp that reads as -1 is logged as a null check stamp, but decoding
                        // goes on.
                        if (result.getLastContentChangeCheckStamp() == -1) {
                            log.append("File \"" + result.getItemId() + "\" has null check stamp " + " at " + valueOffset + "\n"); //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$	//$NON-NLS-4$	//$NON-NLS-5$
                        }
                    }
                    ContentHash hash = validateContentHash("item info value", valueOffset, "hash", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (hash == null) {
                        return result;
                    }
                    result.setLocalHash(hash);

                    long[] length = validateLong("item info value", valueOffset, "content length", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (length[1] == -1) {
                        return result;
                    }
                    result.setLocalSize(length[0]);

                    long db = validateInt("item info value", valueOffset, "original line dilimeter", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (db == -1) {
                        return result;
                    }
                    result.setRemoteLineDelimiter(validateLineDelimeter((int)db, "item info value", valueOffset, "original line dilimeter")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    String originalContentType = null;
                    if ((fiFlags & HAS_ORIGINAL_PROPERTIES) != 0) {
                        long numFileItemProperties = validateInt("item info value", valueOffset, "original property count", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        if (numFileItemProperties == -1) {
                            return result;
                        }
                        for (int i = 0; i < numFileItemProperties; i++) {
                            String propertyName = validateString("item info value", valueOffset, "property name", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                            String propertyValue = validateString("item info value", valueOffset, "property value", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                            if (propertyName == null || propertyValue == null) {
                                return result; // a count read from corrupt data would go on logging
                            }

                            if ("contentType".equals(propertyName)) { //$NON-NLS-1$
                                originalContentType = propertyValue;
                            }
                        }
                    }
                    result.setRemoteContentType(originalContentType);

                    if ((fiFlags & HAS_PREDECESSOR_HINT_HASH) != 0) {
                        ContentHash predecessorHintHash = validateContentHash("item info value", valueOffset, "predecessor hint hash", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        if (predecessorHintHash == null) {
                            return result;
                        }
                        result.setPredecessorHintHash(predecessorHintHash);
                    }

                    long[] scs = validateLong("item info value", valueOffset, "stored content size", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (scs[1] == -1) {
                        return result;
                    }
                    result.setRemoteSize(scs[0]);

                    if ((fiFlags & HAS_ORIGINAL_ENCODING) != 0) {
                        String encoding = validateString("item info value", valueOffset, "original encoding", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        // A null encoding is stored as read; it does not end the decode.
                        result.setRemoteEncoding(encoding);
                    }

                    ContentHash storedHash = validateContentHash("item info value", valueOffset, "stored hash", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (storedHash == null) {
                        return result;
                    }
                    result.setRemoteHash(storedHash);

                    // The content property count is always present in the remote block, so it is
                    // read with no flag test.
                    long originalContentPropertiesSize = validateInt("item info value", valueOffset, "original content property count", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                    if (originalContentPropertiesSize == -1) {
                        return result;
                    }
                    for (int i = 0; i < originalContentPropertiesSize; i++) {
                        String propertyName = validateString("item info value", valueOffset, "property name", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        String propertyValue = validateString("item info value", valueOffset, "property value", raf);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
                        if (propertyName == null || propertyValue == null) {
                            return result; // a count read from corrupt data would go on logging
                        }
                        if ("numLineDelim".equals(propertyName)) { //$NON-NLS-1$
                            // numLineDelim is parsed with Long.parseLong. A non-numeric value
                            // throws NumberFormatException out of this method, and the finally
                            // block still claims the region.
                            result.setNumLineDelimiters(Long.parseLong(propertyValue));
                        }
                    }
                }
            } else if (result.getType() == 2 /* symbolic link */) {
                // Symbolic links carry only the content-changed bit. A local link ends here, and a
                // remote one adds a local hash and a stored hash.
                result.setContentChanged((fiFlags & IS_CONTENT_CHANGED) != 0);
                if (!isRemote) {
                    return result;
                }
                ContentHash hash = validateContentHash("inverse item info value", valueOffset, "hash", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (hash == null) {
                    return result;
                }
                result.setLocalHash(hash);

                ContentHash storedHash = validateContentHash("inverse item info value", valueOffset, "stored hash", raf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (storedHash == null) {
                    return result;
                }
                result.setRemoteHash(storedHash);
            }
        } finally {
            // The claim covers every byte consumed, up to wherever decoding stopped.
            hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Item Info Value")); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Reads one int version from the custom metadata. A mismatch is logged and returns false,
     * while a short stream throws from readInt.
     */
    public boolean validateCustomMetadata(DataInputStream in) throws IOException {
        final int v = in.readInt();
        if (v != METADATA_VERSION) {
            log.append("Metadata version mismatch for item info map: " + v + " != " + METADATA_VERSION); //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
            return false;
        }
        return true;
    }

}
