/*
 * Checks the entries of a disk-backed hash map file against the working area size that a
 * HeapValidator reports. Each problem found is appended as a line to that validator's log instead
 * of being thrown. beginValidation fetches the log and rewinds the reader, and setPosition moves
 * it. The validate* readers then pull fields in file order through one shared 1024-byte buffer,
 * each advancing a shared read position. addKey remembers every key in a temporary disk-backed map
 * so repeated keys are reported with both locations; endValidation empties that map and cleanUp
 * closes it and deletes its file.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.internal.repository.rcp.util.StringCoder;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.scm.common.ContentHash;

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

/**
 * The reader methods share buf and currentOffset, so each read continues exactly where the
 * previous one stopped unless setPosition or beginValidation moves it.
 */
public class DiskBackedHashMapEntriesValidator {

    /**
     * Marker for an absent pointer; validateEntry skips its range checks for offsets equal to -1.
     */
    public static final long NULL_PTR = -1L;

    protected HeapValidator hv;
    protected GlobalMetadataValidator gv;
    /**
     * Null until beginValidation copies the validator's log, so any method that appends to it
     * needs beginValidation called first.
     */
    protected StringBuilder log;
    protected File keysF;
    /**
     * Stored in the temp file keysF; holds each key passed to addKey with its offsets until
     * endValidation clears it.
     */
    protected PersistentDiskBackedHashMap<Object, KeyInfo> keys;
    /**
     * The bytes between position and limit were loaded from the file but not yet consumed.
     */
    protected ByteBuffer buf;
    /**
     * File offset just past the last byte loaded into buf, where the next channel read starts.
     */
    protected long currentOffset;

    public DiskBackedHashMapEntriesValidator(HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        this.hv = hv;
        this.gv = gv;
        this.buf = ByteBuffer.allocate(1024);

        keysF = File.createTempFile("keys", null); //$NON-NLS-1$
        boolean success = false;
        try {
            // Values are read back with standard Java deserialization, which is why KeyInfo is
            // Serializable.
            keys = new PersistentDiskBackedHashMap<Object, KeyInfo>(keysF) {
                @Override
                protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
                    return new ObjectInputStream(in).readObject();
                }
            };
            success = true;
        } finally {
            if (!success) {
                cleanUp();
            }
        }
    }

    public void beginValidation() throws IOException {
        this.log = hv.getLog();
        // clear followed by limit(0) leaves the buffer empty (position 0, limit 0), so the next
        // read fetches fresh bytes from currentOffset.
        buf.clear();
        buf.limit(0);
        currentOffset = 0;
    }

    /**
     * Moves the reader to an absolute file offset by discarding buffered bytes; the next validate*
     * call reads from pos.
     */
    protected void setPosition(long pos) {
        buf.clear();
        buf.limit(0);
        currentOffset = pos;
    }

    /**
     * Logical offset of the next unread byte. Example: after loading 1024 bytes from offset 0
     * (currentOffset 1024) and consuming 10, remaining is 1014 and this returns 10.
     */
    protected long getPosition() {
        return currentOffset - buf.remaining();
    }

    /**
     * Checks only that one entry's key and value pointers lie inside the working area; -1 means no
     * pointer and is not checked. A key offset must be below the working area size; a value offset
     * is logged when greater than it.
     */
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {

        if (keyOffset != -1L) {
            if (keyOffset < 0 || keyOffset >= hv.getWorkingAreaSize()) {
                log.append(
                        new StringBuilder("The item info key pointer is at an impossible location ").append(keyOffset).append(" at ").append(entryOffset)
                                .append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (valueOffset != -1L) {
            if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
                log.append(
                        new StringBuilder("The inverse item info value pointer is at an impossible location ").append(valueOffset).append(" at ")
                                .append(entryOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * put returns the earlier KeyInfo when an equal key was already added in this pass, and both
     * locations are then logged. The new entry replaces the old, so a third occurrence is reported
     * against the second.
     */
    protected void addKey(Object key, long entryOffset, long keyOffset, String mapDesc) {
        KeyInfo oldKey = keys.put(key, new KeyInfo(key, keyOffset, entryOffset));

        if (oldKey != null) {
            log.append(new StringBuilder("The ").append(mapDesc).append(" map contains multiple references to the same key: (").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            log.append(oldKey.key + " at offset " + oldKey.keyOffset + " entry " + oldKey.entryOffset);
            log.append(
                    new StringBuilder(") and (").append(key).append(" at offset ").append(keyOffset).append(" entry ").append(entryOffset).append(")\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            .toString());
        }
    }

    /**
     * Returns the delimiter for the stored code, or null after logging when getLineDelimiter knows
     * no such code.
     */
    protected FileLineDelimiter validateLineDelimeter(int value, String fieldDesc, long fieldOffset, String strDesc) {
        FileLineDelimiter result = FileLineDelimiter.getLineDelimiter(value);
        if (result == null) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" \"").append(value).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    /**
     * With no '|' the whole string must be a UUID; otherwise the item id before the first '|' and
     * the state id after it are checked, so "a|b|c" has state part "b|c". Problems are logged but
     * the string is still returned; null only when it could not be read.
     */
    protected String validateHandle(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        String str = validateString(fieldDesc, fieldOffset, strDesc, raf);
        if (str == null)
            return null;

        int idx = str.indexOf('|');
        if (idx == -1) {
            // A normal handle
            if (!isValidUUID(str)) {
                log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" \"").append(str).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }

        } else {
            // An EncodedStateHandle
            if (!isValidUUID(str.substring(0, idx))) {
                log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" item id \"").append(str).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!isValidUUID(str.substring(idx + 1))) {
                log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" state id\"").append(str).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return str;
    }

    /**
     * Identity comparison: trim returns the same instance when there is no leading or trailing
     * whitespace, so any such whitespace fails the check before UUID.valueOf is tried.
     */
    protected boolean isValidUUID(String s) {
        if (s != s.trim())
            return false;

        try {
            UUID.valueOf(s);
        } catch (IllegalArgumentException e) {
            return false;
        }

        // Only these four final characters are accepted; any other last character returns false
        // even when UUID.valueOf parsed the string.
        switch (s.charAt(s.length() - 1)) {
        case 'A':
        case 'Q':
        case 'g':
        case 'w':
            return true;
        }

        return false;
    }

    /**
     * Checks a type named by name and namespace against the registry and against an expected base
     * that is either an EMF model Type or a Java Class. A null name or namespace skips the check
     * silently; an unknown type is logged and ends it; an abstract type is logged and checking
     * continues.
     */
    protected void validateItemType(String name, String ns, Object type, String fieldDesc, long fieldOffset, String strDesc) {
        boolean isAssignableFrom;

        if (name == null || ns == null)
            return;

        IItemType t = IItemType.IRegistry.INSTANCE.getItemType(name, ns);
        if (t == null) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" \"").append(ns).append("#").append(name).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return;
        }

        if (t.isAbstract()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains a ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" \"").append(ns).append("#").append(name).append("\" at offset ").append(fieldOffset).append(" that is abstract\n").toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }

        if (type instanceof Type) {
            Type baseType = (Type) type;
            // The registry result is cast to Type to reach its EClass; the check passes when the
            // base EClass is the same as, or a supertype of, that EClass.
            EClass cls = ItemUtil.getTypeEClass((Type) t);
            EClass base = ItemUtil.getTypeEClass(baseType);
            isAssignableFrom = base.isSuperTypeOf(cls);
            if (!isAssignableFrom) {
                log.append(new StringBuilder("The ").append(fieldDesc).append(" contains a ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" \"").append(ns).append("#").append(name).append("\" at offset ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" that is not a subtype of \"").append(baseType.getNamespaceURI()).append("#").append(baseType.getName()).append("\"\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        } else {
            EClass cls = ItemUtil.getTypeEClass((Type) t);
            Class base = (Class) type;
            // The flag is negated here, so true means the base class cannot accept the type's
            // instance class and the mismatch is logged.
            isAssignableFrom = !base.isAssignableFrom(cls.getInstanceClass());
            if (isAssignableFrom) {
                log.append(new StringBuilder("The ").append(fieldDesc).append(" contains a ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" \"").append(ns).append("#").append(name).append("\" at offset ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" that is not a subtype of \"").append(base.getName()).append("\"\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }

    /**
     * Reads a string field and logs it if isValidUUID rejects it; the string is still returned,
     * and null only when reading failed.
     */
    protected String validateUUID(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        String str = validateString(fieldDesc, fieldOffset, strDesc, raf);
        if (str == null)
            return null;

        if (!isValidUUID(str)) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains an invalid ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" \"").append(str).append("\" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return str;
    }

    /**
     * Returns one unsigned byte, 0 to 255, so -1 can mark a field that would start at or past the
     * working area; nothing is consumed in that case.
     */
    protected int validateByte(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        if (getPosition() >= hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" pointer at ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" does not have enough room to store the byte field ").append(strDesc).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return -1;
        }

        // Refills only when empty: compact keeps unread bytes at the front, positional channel
        // reads (which leave the channel's own position alone) append from currentOffset until a
        // byte arrives, and flip makes them readable. A -1 from the channel throws EOFException.
        if (buf.remaining() == 0) {
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1)
                    throw new EOFException();
                currentOffset += read;
            } while (buf.position() == 0);
            buf.flip();
        }
        return buf.get() & 0xFF;
    }

    /**
     * Reads a big-endian 4-byte unsigned value widened to long, 0 to 4294967295; bytes FF FF FF FF
     * give 4294967295 rather than -1, keeping -1 free for "no room". The loop refills until at
     * least 4 bytes, counting carried-over ones, are buffered.
     */
    protected long validateInt(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        if (getPosition() + 4 > hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" pointer at ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" does not have enough room to store the int field ").append(strDesc).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return -1;
        }

        if (buf.remaining() < 4) {
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1)
                    throw new EOFException();
                currentOffset += read;
            } while (buf.position() < 4);
            buf.flip();
        }
        return buf.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Same pattern for a 2-byte unsigned value, 0 to 65535, or -1 when fewer than 2 bytes are left
     * in the working area.
     */
    protected long validateShort(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        if (getPosition() + 2 > hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" pointer at ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" does not have enough room to store the short field ").append(strDesc).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return -1;
        }

        if (buf.remaining() < 2) {
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1)
                    throw new EOFException();
                currentOffset += read;
            } while (buf.position() < 2);
            buf.flip();
        }
        return buf.getShort() & 0xFFFFL;
    }

    /**
     * Any long value is legal, so the result is a pair: element 0 holds the value and element 1
     * stays 0 on success, while {-1, -1} means the 8 bytes would pass the working area.
     */
    protected long[] validateLong(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        if (getPosition() + 8 > hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" pointer at ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" does not have enough room to store the long field ").append(strDesc).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return new long[] {-1L, -1L};
        }

        if (buf.remaining() < 8) {
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1)
                    throw new EOFException();
                currentOffset += read;
            } while (buf.position() < 8);
            buf.flip();
        }
        long[] ls = new long[2];
        ls[0] = buf.getLong();
        return ls;
    }

    /**
     * Reads a 2-byte unsigned big-endian length followed by that many bytes, the layout
     * DataInputStream.readUTF expects. Returns null after logging when the length or the bytes
     * would pass the working area or the bytes do not decode; a zero length returns the empty
     * string without further reads.
     */
    protected String validateString(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        if (getPosition() + 2 > hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" pointer at ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" does not have enough room to store the length field for ").append(strDesc).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }

        if (buf.remaining() < 2) {
            buf.compact();
            int read;
            do {
                read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1)
                    throw new EOFException();
                currentOffset += read;
            } while (buf.position() < 2);
            buf.flip();
        }
        int length;
        length = buf.getShort() & 0xFFFF;

        // Checked from the position after the length field: a length field at 96 in a 100-byte
        // area leaves position 98, so a length of 3 gives 101 and is logged.
        if (getPosition() + length > hv.getWorkingAreaSize()) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains a ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" length of impossible size ").append(length).append(" at offset ").append(fieldOffset).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }

        if (length == 0)
            return ""; //$NON-NLS-1$

        // The length is written back into the first two bytes so readUTF can parse the whole
        // array.
        byte[] uuid = new byte[length + 2];
        uuid[0] = (byte) (length >> 8);
        uuid[1] = (byte) length;

        // Copies what the buffer holds, then refills; whenever another chunk is needed the buffer
        // is empty. Example: length 3000 with 200 buffered copies 200, then 1024, 1024 and 752,
        // leaving 272 bytes buffered for the next field.
        int read = Math.min(length, buf.remaining());
        buf.get(uuid, 2, read);

        while (read != length) {
            buf.compact();
            int currRead = raf.getFile().getChannel().read(buf, currentOffset);
            if (currRead == -1)
                throw new EOFException();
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
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains a ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" of length ").append(length).append(" at offset ").append(fieldOffset).append(" that is not a valid UTF-8 byte sequence\n") //$NON-NLS-1$ //$NON-NLS-2$
                    .toString());
        }

        return null;
    }

    /**
     * Accepts the string only if it has exactly 43 characters and StringCoder.isValidCode accepts
     * it; otherwise logs and returns null.
     */
    protected ContentHash validateContentHash(String fieldDesc, long fieldOffset, String strDesc, RAFWrapper raf) throws IOException {
        String hash = validateString(fieldDesc, fieldOffset, strDesc, raf);
        if (hash == null)
            return null;

        if (hash.length() != 43) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains the ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(": \"").append(hash).append("\" of length ").append(hash.length()).append(" at offset ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" that is not a valid hash length\n").toString()); //$NON-NLS-1$
            return null;
        }
        if (!StringCoder.isValidCode(hash)) {
            log.append(new StringBuilder("The ").append(fieldDesc).append(" contains the ").append(strDesc) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(": \"").append(hash).append("\"").append(" at offset ").append(fieldOffset) //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" that is not a valid hash\n").toString()); //$NON-NLS-1$
            return null;
        }
        return ContentHash.valueOf(hash);
    }

    /**
     * Accepts any stream without reading from it and always returns true.
     */
    public boolean validateCustomMetadata(DataInputStream in) throws IOException {
        return true;
    }

    /**
     * Forgets all keys so duplicates are tracked per pass; the log and read position are left
     * alone until the next beginValidation.
     */
    public void endValidation() {
        keys.clear();
    }

    /**
     * The finally block deletes the temp file even when closing the map throws. Afterwards buf is
     * null, so no reader method can run on this instance.
     */
    public void cleanUp() throws IOException {
        buf = null;
        if (keysF != null) {
            try {
                if (keys != null) {
                    keys.close();
                    keys = null;
                }
            } finally {
                keysF.delete();
            }
        }
    }

    /**
     * Appends the full stack trace of e to the log text.
     */
    protected void logThrowable(Throwable e) {
        CharArrayWriter out = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(out);
        e.printStackTrace(pw);
        pw.flush();
        log.append(out.toCharArray());
    }
    /**
     * Per-key value in the key map: the key, where it was found and which entry referred to it, so
     * a later duplicate can report both places. Must be Serializable because the map stores values
     * in its file.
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
            return this.key;
        }

        public long getEntryOffset() {
            return this.entryOffset;
        }

        public long getKeyOffset() {
            return this.keyOffset;
        }
    }

}
