/*
 * Checks one changed-infos heap file and writes each inconsistency as a line of text to the shared
 * log. Each entry maps an item UUID plus a folder flag to a pair of change flags. beginValidation
 * first takes the component and connection UUIDs from the heap file's name and checks that the
 * file sits directly in the root directory. For each entry, validateEntry reads the key and then
 * the value through the base class's buffered readers and claims their bytes from the heap
 * validator. It then passes each fully parsed pair, with the two file-name UUIDs, to the global
 * metadata validator.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ChangedInfosMapValidator extends DiskBackedHashMapEntriesValidator {
    protected static final String SCM_CHANGED_INFOS_PREFIX = ".changedinfos";
    protected static final String SCM_CHANGED_INFOS_SEPARATOR  = "_";
    protected static final String SCM_CHANGED_INFOS_SUFFIX = ".dat";
    /**
     * Used only to slice the heap file name; with a 13-character prefix, a 1-character separator
     * and a 4-character suffix, a well-formed name is 13 + 23 + 1 + 23 + 4 = 64 characters long.
     */
    protected static final int UUID_LENGTH = 23;
    protected static final int MIN_KEY_SIZE = 4; // folder + tag + length
    protected static final int VALUE_SIZE = 7; // tag + int (version) + isPathChanged + isContentChanged

    /**
     * Tag bytes that open a key record and a value record; a wrong tag is logged but reading goes
     * on.
     */
    protected static final byte KEY_TAG = 0;
    protected static final byte VALUE_TAG = 1;
    /**
     * Unlike a wrong tag, any other version stops the value from being parsed.
     */
    protected static final int VERSION = 1;

    /**
     * Key parsed from the heap; equality and hashing use only the UUID, so a folder key and a
     * non-folder key with the same UUID count as one key and addKey reports them as duplicates.
     */
    public static class ChangedInfosKey implements Serializable {
        private static final long serialVersionUID = -8702641957280124528L;
        protected String uuid;
        protected boolean isFolder;

        public ChangedInfosKey(String uuid, boolean isFolder) {
            this.uuid = uuid;
            this.isFolder = isFolder;
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ChangedInfosKey)) return false;
            return ((ChangedInfosKey) obj).uuid.equals(uuid);
        }

        @Override
        public String toString() {
            return ((isFolder ? "folder " : "non-folder ") + uuid);
        }
    }

    /**
     * Directory that must be the heap file's direct parent.
     */
    protected File cfaRoot;
    /**
     * Parsed afresh from the heap file name in each beginValidation; both stay null when the name
     * has the wrong length, and then no entries are passed to the global validator.
     */
    protected String componentId;
    protected String connectionId;

    public ChangedInfosMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
    }


    @Override
    public void beginValidation() throws IOException {
        super.beginValidation();
        componentId = null;
        connectionId = null;
        boolean valid = false;
        String fn = hv.getHeapFile().getName();
        // Component and connection UUIDs are 23 bytes each
        if (fn.length() == SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH + SCM_CHANGED_INFOS_SEPARATOR.length() + UUID_LENGTH + SCM_CHANGED_INFOS_SUFFIX.length()) {
            // For a 64-character name the component id is characters 13 to 35, the separator is
            // character 36 and the connection id is characters 37 to 59; both ids are kept even if
            // the checks below fail, so entries are still recorded under them.
            componentId = fn.substring(SCM_CHANGED_INFOS_PREFIX.length(), SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH);
            connectionId = fn.substring(SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH + SCM_CHANGED_INFOS_SEPARATOR.length(), SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH + SCM_CHANGED_INFOS_SEPARATOR.length() + UUID_LENGTH);
            if (isValidUUID(componentId) &&
                isValidUUID(connectionId) &&
                fn.startsWith(SCM_CHANGED_INFOS_PREFIX) &&
                fn.endsWith(SCM_CHANGED_INFOS_SUFFIX) &&
                fn.substring(SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH, SCM_CHANGED_INFOS_PREFIX.length() + UUID_LENGTH + SCM_CHANGED_INFOS_SEPARATOR.length()).equals(SCM_CHANGED_INFOS_SEPARATOR)) {
                valid = true;
            }
        }
        if (!valid) {
            log.append(("Invalid change infos map file name: " + fn + "\n"));
        }
        // Checked on its own, so a wrong directory is logged even when the name is valid.
        if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            log.append(("Invalid changed infos map location " +
                        hv.getHeapFile() + " relative to root " + cfaRoot + "\n"));
        }
    }


    @Override
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
        // Does not call the base version; the pointer range checks happen inside validateKey and
        // validateValue instead.
        if (keyIsHeapADT) {
            log.append(("HeapADT attribute unexpectedly set on changed infos key of entry at " + entryOffset + "\n"));
        }
        if (valueIsHeapADT) {
            log.append(("HeapADT attribute unexpectedly set on changed infos value of entry at " + entryOffset + "\n"));
        }

        ChangedInfosKey k = validateKey(entryOffset, keyOffset, hash, raf);
        // The key is passed in so the value check can apply the folder rule; when it is null that
        // rule is skipped.
        ChangedInfosValue v = validateValue(entryOffset, valueOffset, k, raf);
        // An entry reaches the global validator only when the key, the value and both file-name
        // ids were all parsed.
        if (k != null && v != null && componentId != null && connectionId != null) {
            WCChangedInfoKey wccik = new WCChangedInfoKey(componentId, connectionId, k.uuid, k.isFolder);
            gv.addModifiedInfo(wccik, v);
        }
    }

    /**
     * Reads a tag byte, a folder byte and a length-prefixed UUID string starting at keyOffset,
     * then records the key for duplicate detection; returns null when a field cannot be read.
     */
    protected ChangedInfosKey validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        ChangedInfosKey result;
        // MIN_KEY_SIZE covers the two single bytes plus the 2-byte string length, so a key fits
        // only if keyOffset + 4 is at most the working area size.
        if (keyOffset >= 0 && keyOffset + MIN_KEY_SIZE <= hv.getWorkingAreaSize()) {
            setPosition(keyOffset);

            try {
                // tag (1)
                int tag = validateByte("changed infos key", keyOffset, "tag", raf);
                if (tag == -1) return null;
                if (tag != KEY_TAG) {
                    log.append(("Unexpected tag found instead of KEY_TAG " + tag + " at offset " + keyOffset + "\n"));
                }

                // folder (1)
                int isFolder = validateByte("changed infos key", keyOffset, "isFolder", raf);
                if (isFolder == -1) return null;
                // Only 0 and 1 pass; for example 2 & ~1 is 2, so a byte of 2 is logged, yet any
                // nonzero value is still taken as a folder below.
                if ((isFolder & ~1) != 0) {
                    log.append(("Unexpected value found for isFolder " + isFolder +
                                " at offset " + keyOffset + "\n"));
                }

                // UUID
                String uuid = validateUUID("changed infos key", keyOffset, "item id", raf);
                if (uuid == null) return null;
                // The entry's stored hash must equal String.hashCode of the UUID, which is also
                // what ChangedInfosKey.hashCode returns.
                if (hashCode != uuid.hashCode()) {
                    log.append(("The entry at " + entryOffset + " contains a hash code (" +
                                hashCode + ") for changed infos key at " + keyOffset + " with UUID \"" + uuid + "\" whose hash code is " + uuid.hashCode() + "\n"));
                }
                result = new ChangedInfosKey(uuid, isFolder != 0);
                addKey(result, entryOffset, keyOffset, "changed infos");
            } finally {
                // Runs even after an early return or an exception and claims exactly the bytes
                // consumed so far, getPosition() minus keyOffset; a 23-byte UUID gives 1 + 1 + 2 +
                // 23 = 27 bytes.
                hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset,
                                                        "Changed Infos key"));
            }
        } else {
            log.append(("The changed infos key pointer is at an impossible location " +
                        keyOffset + " at " + entryOffset + "\n"));
            result = null;
        }
        return result;
    }

    /**
     * Reads the fixed 7-byte value record. The whole record is claimed before reading, unlike the
     * key, whose claim depends on how far reading got.
     */
    protected ChangedInfosValue validateValue(long entryOffset, long valueOffset, ChangedInfosKey k, RAFWrapper raf) throws IOException {
        ChangedInfosValue result;
        if (valueOffset >= 0 && valueOffset + VALUE_SIZE <= hv.getWorkingAreaSize()) {
            hv.claim(new HeapValidator.HeapClaimant(valueOffset, VALUE_SIZE, "Changed Infos value"));

            setPosition(valueOffset);

            // tag (1)
            int tag = validateByte("changed infos value", valueOffset, "tag", raf);
            if (tag == -1) return null;
            if (tag != VALUE_TAG) {
                log.append(("Unexpected tag found instead of VALUE_TAG " + tag + " at offset " + valueOffset + "\n"));
            }

            // version (4)
            long version = validateInt("changed infos value", valueOffset, "version", raf);
            // validateInt masks its result to an unsigned value, so -1 here can only mean the
            // field did not fit.
            if (version == -1) return null;
            if (version != VERSION) {
                log.append(("Unknown Changed Infos format version: " + version + "\n"));
                return null;
            }

            // isPathChanged (1)
            int isPathChanged = validateByte("changed infos value", valueOffset, "isPathChanged", raf);
            if (isPathChanged == -1) return null;
            if ((isPathChanged & ~1) != 0) {
                log.append(("Unexpected value found for isPathChanged " + isPathChanged +
                            " at offset " + valueOffset + "\n"));
            }

            // isContentChanged (1)
            int isContentChanged = validateByte("changed infos value", valueOffset, "isContentChanged", raf);
            if (isContentChanged == -1) return null;
            if ((isContentChanged & ~1) != 0) {
                log.append(("Unexpected value found for isContentChanged " + isContentChanged +
                            " at offset " + valueOffset + "\n"));
            }
            // A record with neither flag set is logged but still returned.
            if (isPathChanged == 0 && isContentChanged == 0) {
                log.append(("Both isPathChanged and isContentChanged are 0 at offset " + valueOffset + "\n"));
            }
            // A folder may carry a path change but not a content change.
            if (k != null && k.isFolder && isContentChanged != 0) {
                log.append(("isContentChanged is " + isContentChanged + " for folder " + k.uuid + " at offset " + valueOffset + "\n"));
            }
            // The path flag becomes the value's first constructor argument and the content flag
            // its second.
            result = new ChangedInfosValue(isPathChanged != 0, isContentChanged != 0);
        } else {
            result = null;
            log.append(("The changed infos value pointer is at an impossible location " +
                        valueOffset + " at " + entryOffset + "\n"));
        }

        return result;
    }

}
