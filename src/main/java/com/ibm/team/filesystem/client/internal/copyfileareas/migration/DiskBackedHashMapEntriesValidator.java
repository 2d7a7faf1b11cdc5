/*
 * Base class for validators that walk the entries of a disk-backed hash map heap file, reading raw
 * fields and appending a text line to the heap validator's log for each problem. Reads go through
 * a 1024-byte buffer that acts as a window onto the file channel. setPosition jumps to an offset,
 * each validateX method refills the window when it runs short and moves past its field, and
 * getPosition reports the next unread file offset. Keys seen so far live in a map backed by a
 * temporary file, so duplicates are caught across the whole heap. Callers construct, call
 * beginValidation, call validateEntry per entry, then endValidation, and finally cleanUp to delete
 * the temporary file.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Type;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;

import org.eclipse.emf.ecore.EClass;

public class DiskBackedHashMapEntriesValidator {
    /**
     * Offset meaning an absent pointer; the base validateEntry skips its range check for it.
     */
    public static final long NULL_PTR = -1L;

    protected HeapValidator hv;
    protected GlobalMetadataValidator gv;

    protected StringBuilder log;
    protected File keysF;
    /**
     * Maps each key seen in the current file to where it was found; filled by addKey and emptied
     * by endValidation.
     */
    protected PersistentDiskBackedHashMap<Object, KeyInfo> keys;
    /**
     * Kept in read mode between calls, so its remaining bytes are the unread part of the window.
     */
    protected ByteBuffer buf;
    /**
     * File offset just past the last byte loaded into buf, not the offset of the next field.
     */
    protected long currentOffset;

    public DiskBackedHashMapEntriesValidator(HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        this.hv = hv;
        this.gv = gv;

        // Only strings can be longer than this window; validateString copies them out in pieces.
        buf = ByteBuffer.allocate(1024);

        // If the map cannot be built, the finally block below deletes this file through cleanUp.
        keysF = File.createTempFile("keys", null);
        boolean success = false;
        try {
            keys = new PersistentDiskBackedHashMap<Object, KeyInfo>(keysF) {
                @Override
                protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
            success = true;
        } finally {
            if (!success) cleanUp();
        }
    }

    public void beginValidation() throws IOException {
        // Must run before any other method that logs, because log is only set here.
        log = hv.getLog();
        buf.clear();
        // clear() followed by limit(0) leaves an empty read-mode buffer, so the next field read
        // refills from currentOffset.
        buf.limit(0);
        currentOffset = 0;
    }

    protected void setPosition(long pos) {
        buf.clear();
        buf.limit(0);
        // Discards the buffered bytes even if pos lies inside the current window, so the next read
        // always goes to the file.
        currentOffset = pos;
    }

    protected long getPosition() {
        // Example: after setPosition(100) and a refill of 1024 bytes, currentOffset is 1124; once
        // one byte is consumed, 1023 remain and the position is 101.
        return currentOffset - buf.remaining();
    }

    public void validateEntry(long entryOffset,
                              long keyOffset,
                              boolean keyIsHeapADT,
                              long valueOffset,
                              boolean valueIsHeapADT,
                              int hash, RAFWrapper raf) throws IOException {
        // Only a range check; the base class does not read the entry's key or value.
        if (keyOffset != NULL_PTR && (keyOffset < 0 || keyOffset >= hv.getWorkingAreaSize())) {
            log.append(("The item info key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n"));
        }
        if (valueOffset != NULL_PTR && (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize())) {
            log.append(("The inverse item info value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n"));
        }
    }

    protected void addKey(Object key, long entryOffset, long keyOffset, String mapDesc) {
        // put returns the KeyInfo of an equal earlier key, which is how a repeat is found; the
        // newer location replaces it, so a third copy is reported against the second.
        KeyInfo oldKey = keys.put(key, new KeyInfo(key, keyOffset, entryOffset));
        if (oldKey != null) {
            log.append(("The " + mapDesc + " map contains multiple references to the same key: ("));
            log.append(oldKey.key + " at offset " + oldKey.keyOffset + " entry " + oldKey.entryOffset);
            log.append((") and (" + key + " at offset " + keyOffset + " entry " + entryOffset + ")\n"));
        }
    }

    /**
     * Logs, then returns null, for a value FileLineDelimiter does not know.
     */
    protected FileLineDelimiter validateLineDelimeter(int value, String fieldDesc, long fieldOffset, String strDesc) {
        FileLineDelimiter result;
        result = FileLineDelimiter.getLineDelimiter(value);
        if (result == null) {
            log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " \"" + value + "\"" + " at offset " + fieldOffset + "\n"));
        }
        return result;
    }

    protected String validateHandle(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        int idx;
        String str;
        str = validateString(fieldDesc, fieldOffset, strDesc, raf);
        if (str == null) return null;

        // A handle is either a bare UUID or an item UUID and a state UUID joined by '|'; the split
        // is at the first '|', so "a|b|c" checks "a" and "b|c".
        idx = str.indexOf('|');
        if (idx == -1) {
            if (!isValidUUID(str)) {
                log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " \"" + str + "\"" + " at offset " + fieldOffset + "\n"));
            }
        } else {
            if (!isValidUUID(str.substring(0, idx))) {
                log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " item id \"" + str + "\"" + " at offset " + fieldOffset + "\n"));
            }
            if (!isValidUUID(str.substring(idx + 1))) {
                log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " state id\"" + str + "\"" + " at offset " + fieldOffset + "\n"));
            }
        }
        // The string is returned even when invalid; null only means that no string could be read.
        return str;
    }

    // A valid encoded UUID must parse and end in one of the accepted characters.
    protected boolean isValidUUID(String s) {
        // trim returns the same instance when there is no leading or trailing whitespace, so this
        // reference comparison rejects only strings that have some.
        if (s != s.trim()) return false;
        try {
            UUID.valueOf(s);
        } catch (IllegalArgumentException e) {
            return false;
        }
        switch (s.charAt(s.length() - 1)) {
            case 'A':
            case 'Q':
            case 'g':
            case 'w':
                return true;
            default:
                return false;
        }
    }

    /**
     * Looks up the item type by name and namespace, then checks that it is concrete and a subtype
     * of type, which must be a model Type or a Java Class; with a null name or namespace nothing
     * is checked.
     */
    protected void validateItemType(String name, String ns, Object type, String fieldDesc, long fieldOffset, String strDesc) {
        if (name == null || ns == null) return;
        IItemType t = IItemType.IRegistry.INSTANCE.getItemType(name, ns);
        if (t == null) {
            log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " \"" + ns + "#" + name + "\" at offset " + fieldOffset + "\n"));
        } else {
            if (t.isAbstract()) {
                log.append(("The " + fieldDesc + " contains a " + strDesc + " \"" + ns + "#" + name + "\" at offset " + fieldOffset + " that is abstract\n"));
            }
            // For a model Type the two EClasses are compared; otherwise type is cast to Class and
            // tested against the instance class of the found type's EClass.
            if (type instanceof com.ibm.team.repository.common.model.Type) {
                com.ibm.team.repository.common.model.Type baseType = (com.ibm.team.repository.common.model.Type) type;
                EClass cls = ItemUtil.getTypeEClass((com.ibm.team.repository.common.model.Type) t);
                EClass base = ItemUtil.getTypeEClass(baseType);
                if (!base.isSuperTypeOf(cls)) {
                    log.append(("The " + fieldDesc + " contains a " + strDesc + " \"" + ns + "#" + name +
                            "\" at offset " + fieldOffset + " that is not a subtype of \"" +
                            baseType.getNamespaceURI() + "#" + baseType.getName() + "\"\n"));
                }
            } else {
                EClass cls = ItemUtil.getTypeEClass((com.ibm.team.repository.common.model.Type) t);
                Class base = (Class) type;
                if (!(base.isAssignableFrom(cls.getInstanceClass()))) {
                    log.append(("The " + fieldDesc + " contains a " + strDesc + " \"" + ns + "#" + name +
                            "\" at offset " + fieldOffset + " that is not a subtype of \"" +
                            base.getName() + "\"\n"));
                }
            }
        }
    }

    protected String validateUUID(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        String str = validateString(fieldDesc, fieldOffset, strDesc, raf);
        if (str == null) return null;
        // Like validateHandle, logs an invalid UUID but still returns it.
        if (!isValidUUID(str)) {
            log.append(("The " + fieldDesc + " contains an invalid " + strDesc + " \"" + str + "\"" + " at offset " + fieldOffset + "\n"));
        }
        return str;
    }

    protected int validateByte(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        int b;
        // A byte is returned as 0 to 255, so -1 can only mean that the field lies past the working
        // area.
        if (getPosition() >= hv.getWorkingAreaSize()) {
            log.append(("The " + fieldDesc + " pointer at " + fieldOffset + " does not have enough room to store the byte field " + strDesc + "\n"));
            return -1;
        }
        if (buf.remaining() == 0) {
            // The window is empty here, so compact keeps nothing and the loop reads at
            // currentOffset until at least one byte arrives; end of file throws EOFException
            // instead of returning -1.
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1) {
                    throw new EOFException();
                }
                currentOffset += read;
            } while (buf.position() == 0);
            buf.flip();
        }
        b = (buf.get() & 0xff);
        return b;
    }

    protected long validateInt(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        long size;
        // The 4 bytes must lie inside the working area, starting at the current position.
        if (getPosition() + 4 > hv.getWorkingAreaSize()) {
            log.append(("The " + fieldDesc + " pointer at " + fieldOffset + " does not have enough room to store the int field " + strDesc + "\n"));
            return -1;
        }
        // compact keeps any leftover bytes and new bytes are added after them, until at least 4
        // are buffered.
        if (buf.remaining() < 4) {
            buf.compact();
            do {
                int read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1) {
                    throw new EOFException();
                }
                currentOffset += read;
            } while (buf.position() < 4);
            buf.flip();
        }
        // ByteBuffer is big-endian by default; the mask makes the value unsigned, so bytes FF FF
        // FF FE give 4294967294 rather than -2 and the file can never yield -1.
        size = buf.getInt();
        size &= 0xffffffffL;
        return size;
    }

    /**
     * Returns the long in element 0 of an array; {-1, -1} means the 8 bytes do not fit in the
     * working area.
     */
    protected long[] validateLong(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        long[] size;
        if (getPosition() + 8 > hv.getWorkingAreaSize()) {
            log.append(("The " + fieldDesc + " pointer at " + fieldOffset + " does not have enough room to store the long field " + strDesc + "\n"));
            return new long[]{-1, -1};
        }
        if (buf.remaining() < 8) {
            buf.compact();
            do {
                int read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1) {
                    throw new EOFException();
                }
                currentOffset += read;
            } while (buf.position() < 8);
            buf.flip();
        }
        size = new long[2];
        size[0] = buf.getLong();
        return size;
    }

    /**
     * Reads a 2-byte big-endian length, then that many bytes, and decodes them with
     * DataInputStream.readUTF as modified UTF-8; logs and returns null when the length or the
     * bytes do not fit, or when decoding fails.
     */
    protected String validateString(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        int length, currRead, read;
        byte[] uuid;

        if (getPosition() + 2 > hv.getWorkingAreaSize()) {
            log.append(("The " + fieldDesc + " pointer at " + fieldOffset + " does not have enough room to store the length field for " + strDesc + "\n"));
            return null;
        }
        if (buf.remaining() < 2) {
            buf.compact();
            while (buf.position() < 2) {
                int read2 = raf.getFile().getChannel().read(buf, currentOffset);
                if (read2 == -1) {
                    throw new EOFException();
                }
                currentOffset += read2;
            }
            buf.flip();
        }
        length = (buf.getShort() & 0xffff);
        if (getPosition() + length > hv.getWorkingAreaSize()) {
            log.append(("The " + fieldDesc + " contains a " + strDesc + " length of impossible size " + length + " at offset " + fieldOffset + "\n"));
            return null;
        }
        if (length == 0) return "";
        // readUTF expects the length prefix again, so it is written back in front of the data; a
        // 23-byte string gives a 25-byte array.
        uuid = new byte[length + 2];
        uuid[0] = (byte) (length >> 8);
        uuid[1] = (byte) length;
        read = Math.min(length, buf.remaining());
        buf.get(uuid, 2, read);
        // Copies whatever the window holds, then refills and copies more until all length bytes
        // are taken; bytes a refill loads beyond the string stay in buf for the next field.
        while (read != length) {
            buf.compact();
            currRead = raf.getFile().getChannel().read(buf, currentOffset);
            if (currRead == -1) {
                throw new EOFException();
            }
            currentOffset += currRead;
            buf.flip();
            currRead = Math.min(length - read, currRead);
            buf.get(uuid, read + 2, currRead);
            read += currRead;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(uuid));
            String str = in.readUTF();
            return str;
        } catch (UTFDataFormatException e) {
            log.append(("The " + fieldDesc + " contains a " + strDesc + " of length " + length + " at offset " + fieldOffset + " that is not a valid UTF-8 byte sequence\n"));
            return null;
        }
    }

    public void endValidation() {
        // Only the entries are removed; the temporary file stays open for reuse until cleanUp.
        keys.clear();
    }

    public void cleanUp() throws IOException {
        // After this the instance cannot read any more fields.
        buf = null;
        if (keysF != null) {
            try {
                if (keys != null) {
                    keys.close();
                    keys = null;
                }
            } finally {
                // The temporary file is deleted even if closing the map throws.
                keysF.delete();
            }
        }
    }

    protected void logThrowable(Throwable e) {
        // Writes e's full stack trace into the log.
        CharArrayWriter out = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(out);
        e.printStackTrace(pw);
        pw.flush();
        log.append(out.toCharArray());
    }

    /**
     * Location of a key's stored occurrence, kept so a later duplicate can be reported against it;
     * it is serialized into the temporary key map.
     */
    protected static class KeyInfo implements Serializable {
        private static final long serialVersionUID = -1092621090890727314L;
        protected Object key;
        protected long keyOffset;
        protected long entryOffset;

        public KeyInfo(Object key, long keyOffset, long entryOffset) {
            this.key = key;
            this.keyOffset = keyOffset;
            this.entryOffset = entryOffset;
        }

        public Object getKey() {
            return key;
        }

        public long getEntryOffset() {
            return entryOffset;
        }

        public long getKeyOffset() {
            return keyOffset;
        }

    }
}
