/*
 * Checks the on-disk hash map that must be named .metameta and sit directly in the root directory
 * given at construction. validateEntry receives one entry's offsets. It reads the key and, only
 * when the key is the single recognized name, the value. Both are decoded by
 * validateSerializableString from the shared read buffer, which it refills from the file channel.
 * Most problems are appended to the log rather than thrown, and the bytes read for each key and
 * value are claimed from the heap validator even when decoding fails. A well-formed timestamp
 * value is handed to the global metadata validator as a Date.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Validates a map which holds meta meta data. This is data that pertains to all components and operations on the entire working area.
 */
public class MetaMetaMapValidator extends DiskBackedHashMapEntriesValidator {

    /**
     * Metadata version for the meta meta data map.
     */
    private static final int METADATA_VERSION = 0;

    /**
     * The only key accepted. validateKey returns null for any other key, so no value is read or
     * claimed for it.
     */
    private static final String LAST_SANDBOX_LISTENER_EVENT = "lastSandboxListenerEvent";

    /**
     * Directory that the .metameta file must sit directly in; beginValidation compares it with the
     * heap file's parent.
     */
    protected File cfaRoot;

    public MetaMetaMapValidator(final File rootPath, final HeapValidator hv, GlobalMetadataValidator gv)
            throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
    }

    @Override
    public void beginValidation() throws IOException {
        // Base checks run first. The name and location checks below only log and never stop
        // validation.
        super.beginValidation();
        if (!hv.getHeapFile().getName().equals(".metameta")) {
            log.append("Invalid meta meta data map file name " + hv.getHeapFile() + "\n");
        }
        if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            log.append("Invalid meta meta data map file location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n");
        }
    }

    /**
     * HeapADT flags are only reported; the key and value are still read as plain strings. The
     * value is read only when validateKey recognized the key, so a value under an unknown key is
     * neither decoded nor claimed here.
     */
    @Override
    public void validateEntry(final long entryOffset, final long keyOffset, final boolean keyIsHeapADT, final long valueOffset, final boolean valueIsHeapADT, final int hash, final RAFWrapper raf)
            throws IOException {

        if (keyIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on meta meta key of entry at " + entryOffset + "\n");
        }

        if (valueIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on meta meta value of entry at " + entryOffset + "\n");
        }

        final String key = validateKey(entryOffset, keyOffset, hash, raf);
        if (key != null) {
            validateValue(entryOffset, valueOffset, raf, key);
        }

    }

    /**
     * Validates the the key, which should be the string for the last time a sandbox listener event happened.
     * @param entryOffset
     * @param keyOffset
     * @param hashCode
     * @param raf
     */
    protected String validateKey(final long entryOffset, final long keyOffset, final int hashCode, final RAFWrapper raf) throws IOException {
        // The bound is inclusive. A key exactly at the working area size passes here and is then
        // rejected by the seven-byte room check in validateSerializableString, since size + 7 >
        // size.
        if (keyOffset < 0 || keyOffset > hv.getWorkingAreaSize()) {
            log.append("The meta meta key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return null;
        }

        // Starting the read at keyOffset makes getPosition() - keyOffset the number of bytes
        // decoding consumed, which the finally block claims even when decoding returns early or
        // throws.
        setPosition(keyOffset);
        try {
            final String key = validateSerializableString("meta meta key", keyOffset, "meta meta key", raf);
            if (LAST_SANDBOX_LISTENER_EVENT.equals(key)) {
                return key;
            }
            // Also reached when decoding failed and key is null, so the message then reads
            // "Unknown key null" after the decoder's own log line.
            log.append("Unknown key " + key + " in meta meta data map.\n");
        }
        finally {
            /*
             * Claim all the bytes of the key.
             */
            hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "meta meta key"));
        }

        return null;
    }

    protected void validateValue(final long entryOffset, final long valueOffset, final RAFWrapper raf, final String key) throws IOException {
        if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
            log.append("The loaded components value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return;
        }

        setPosition(valueOffset);

        try {
            final String value = validateSerializableString("meta meta value", valueOffset, "meta meta value", raf);
            // From validateEntry this always holds. A null value from a failed decode makes
            // Long.parseLong throw NumberFormatException, so it is reported as a non-long string.
            if (LAST_SANDBOX_LISTENER_EVENT.equals(key)) {
                try {
                    final long timeStamp = Long.parseLong(value);
                    // Zero is caught here as well as negatives, and such values are not passed to
                    // the global validator.
                    if (timeStamp <= 0) {
                        log.append("Negative value for the last sandbox event value in the meta meta data map.");
                    }
                    else {
                        final Date d = new Date(timeStamp);

                        // Both calendar bounds are only logged. A Date outside them still reaches
                        // addLastSandboxListenerEvent below.
                        if (d.before(new GregorianCalendar(2011, 12, 01).getTime())) {
                            log.append("Impossible value (too early) for the last sandbox event value in the meta meta data map.");
                        }
                        if (d.after(new GregorianCalendar(2038, 01, 01).getTime())) {
                            log.append("Impossible value (too late) for the last sandbox event value in the meta meta data map.");
                        }

                        gv.addLastSandboxListenerEvent(d);
                    }
                }
                catch (final NumberFormatException e) {
                    log.append("Non-long string value for the last sandbox event value in the meta meta data map.");
                }
            }
        }
        finally {
            /*
             * Claim all the bytes of the value.
             */
            hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "meta meta value"));
        }
    }

    /**
     * Decodes a string stored as five header bytes, then a two-byte unsigned big-endian length,
     * then that many bytes that DataInputStream.readUTF decodes as modified UTF-8. The five header
     * bytes are skipped without being checked. It returns null after logging when the header or
     * body would pass the working area or the bytes are malformed, and returns "" for length zero.
     * EOFException and channel IOExceptions propagate.
     */
    protected String validateSerializableString(final String fieldDesc, final long fieldOffset, final String strDesc, final RAFWrapper raf)
            throws IOException {
        /*
         * Verify there is room for the header and the length field.
         */
        if (getPosition() + 7 > hv.getWorkingAreaSize()) {
            log.append("The "
                    + fieldDesc
                    + " pointer at "
                    + fieldOffset
                    + " does not have enough room to store the length field for "
                    + strDesc
                    + "\n");
            return null;
        }

        // Refill only when fewer than seven bytes are buffered. compact keeps unread bytes at the
        // front, channel reads at currentOffset append until at least seven are present, and flip
        // readies them for reading.
        if (buf.remaining() < 7) {
            buf.compact();
            while (buf.position() < 7) {
                final int read = raf.getFile().getChannel().read(buf, currentOffset);
                if (read == -1) {
                    throw new EOFException();
                }
                currentOffset += read;
            }
            buf.flip();
        }
        /*
         * Skip the header bytes in the buffer.
         */
        buf.get(new byte[(Byte.SIZE * 5) / Byte.SIZE]);

        /*
         * Extract the length of the string.
         */
        final int length = buf.getShort() & 0xFFFF;

        /*
         * Verify that the length will fit in the working area.
         */
        if (getPosition() + length > hv.getWorkingAreaSize()) {
            log.append("The "
                    + fieldDesc
                    + " contains a "
                    + strDesc
                    + " length of impossible size "
                    + length
                    + " at offset "
                    + fieldOffset
                    + "\n");
            return null;
        }

        // The 0xFFFF mask above makes the length 0 to 65535 rather than a negative short. A zero
        // length returns the empty string without reading any body bytes.
        if (length == 0) {
            return "";
        }

        /*
         * Prefix the length so that a DataInputStream can read the string.
         */
        final byte[] bytes = new byte[length + 2];
        // readUTF expects its own two-byte big-endian length prefix, so the length is written back
        // in that form; for example, 300 becomes 0x01 then 0x2C.
        bytes[0] = (byte)(length >> 8);
        bytes[1] = (byte)length;

        // Copy whatever body bytes are already buffered. Then repeatedly compact, read from the
        // channel and copy until all length bytes are present. bytesToGet keeps each copy within
        // both the bytes still needed and the bytes just read.
        int read = Math.min(length, buf.remaining());
        buf.get(bytes, 2, read);
        while (read != length) {
            buf.compact();
            final int currRead = raf.getFile().getChannel().read(buf, currentOffset);
            if (currRead == -1) {
                throw new EOFException();
            }
            currentOffset += currRead;
            buf.flip();

            final int bytesToGet = Math.min(length - read, currRead);
            buf.get(bytes, read + 2, bytesToGet);
            read += bytesToGet;
        }

        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            final String str = in.readUTF();

            return str;
        }
        catch (final UTFDataFormatException e) {
            log.append("The "
                    + fieldDesc
                    + " contains a "
                    + strDesc
                    + " of length "
                    + length
                    + " at offset "
                    + fieldOffset
                    + " that is not a valid UTF-8 byte sequence\n");

            return null;
        }
    }

    @Override
    public boolean validateCustomMetadata(final DataInputStream in) throws IOException {
        // Only version 0 is accepted. On a mismatch the log gets a line and false is returned
        // without reading further from the stream.
        final int v = in.readInt();
        if (v != METADATA_VERSION) {
            log.append("Metadata version mismatch for meta meta data map: " + v + " != " + METADATA_VERSION);
            return false;
        }
        return true;
    }
}
