/*
 * Checks the on-disk hash map, named .descriptors.dat and kept directly in the given root
 * directory, that maps shared root paths to sharing descriptors. validateEntry receives one
 * entry's offsets and reads the key and the value independently. Each is read with Java
 * deserialization through ByteBufferInputStream, an inner stream that serves the shared buffer and
 * refills it from the file channel. Key checks cover the path's form and the stored hash, which is
 * computed on a normalized name when the file system is case-insensitive. Value checks cover each
 * descriptor field and its flag bits. Only a pair where both decode is passed to the global
 * metadata validator, and the bytes read for each are claimed from the heap validator unless its
 * offset was out of range.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.CaseInsensitiveString;
import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.transport.client.TeamServerFactoryImpl;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Validates a map that holds sharing descriptors data.
 */
public class SharingDescriptorsMapValidator extends DiskBackedHashMapEntriesValidator {

    /**
     * Flags that may be set on a sharing descriptor.
     */
    private final static int UNKNOWN_CONFIG_STATE = 0x0001;
    /**
     * Together with UNKNOWN_CONFIG_STATE these bits form the mask 0x1F used in validateValue; any
     * other set bit in a descriptor's flags is reported.
     */
    private final static int FILE_ROOT = 0x0002;
    private final static int LINK_ROOT = 0x0004;
    private final static int HAS_LOAD_ROOT = 0x0008;
    private final static int HAS_CLIENT_DATA = 0x0010;

    /**
     * Metadata version for the sharing descriptors map.
     */
    private static final int METADATA_VERSION = 0;

    /**
     * Chooses whether key hashes are computed on the path as read or on its file system
     * normalization.
     */
    protected boolean isCaseSensitive;
    /**
     * Directory that the .descriptors.dat file must sit directly in.
     */
    protected File cfaRoot;

    public SharingDescriptorsMapValidator(final File rootPath, final boolean isCaseSensitive, final HeapValidator hv, GlobalMetadataValidator gv)
            throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
        this.isCaseSensitive = isCaseSensitive;
    }

    @Override
    public void beginValidation() throws IOException {
        // Base checks run first. The file name and location checks below only log.
        super.beginValidation();
        if (!hv.getHeapFile().getName().equals(".descriptors.dat")) {
            log.append("Invalid sharing descriptors map file name "
                    + hv.getHeapFile()
                    + "\n");
        }
        if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            log.append("Invalid sharing descriptors map location "
                    + hv.getHeapFile()
                    + " relative to root "
                    + cfaRoot
                    + "\n");
        }
    }

    /**
     * The value is read even when the key fails, so its bytes are still claimed. Only an entry
     * whose key and value both decode reaches addSharingDescriptor, which is given the log to
     * report into.
     */
    @Override
    public void validateEntry(final long entryOffset, final long keyOffset, final boolean keyIsHeapADT, final long valueOffset, final boolean valueIsHeapADT, final int hash,
            final RAFWrapper raf) throws IOException {

        if (keyIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on sharing descriptors key of entry at " + entryOffset + "\n");
        }
        if (valueIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on sharing descriptors value of entry at " + entryOffset + "\n");
        }

        final IPath path = validateKey(entryOffset, keyOffset, hash, raf);
        final ISharingDescriptor desc = validateValue(entryOffset, valueOffset, raf);

        if (path != null && desc != null) {
            gv.addSharingDescriptor(path, desc, log);
        }
    }

    /**
     * Validates the the key, which should be the absolute path of a shared root as a Java serializable string. The path's form and segments are checked, and its
     * hash code is compared with the one stored in the entry.
     * @param entryOffset
     * @param keyOffset
     * @param hashCode
     * @param raf
     */
    protected IPath validateKey(final long entryOffset, final long keyOffset, final int hashCode, final RAFWrapper raf) throws IOException {
        // The bound is inclusive. A key exactly at the working area size passes here, then
        // ByteBufferInputStream reports end of stream at once. The ObjectInputStream constructor
        // fails reading its header, and that is caught and logged below.
        if (keyOffset < 0 || keyOffset > hv.getWorkingAreaSize()) {
            log.append("The sharing descriptors key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return null;
        }

        /**
         * Run an object input stream on top of the byte buffer input stream.
         */
        setPosition(keyOffset);
        Object o = null;
        boolean success = true;
        // Any exception, including EOFException from fill and stream format or class errors, is
        // logged and marks the key as unread. The bytes consumed up to that point are still
        // claimed below.
        try {
            o = new ObjectInputStream(new ByteBufferInputStream(raf)).readObject();
        }
        catch (final Exception e) {
            logThrowable(e);
            success = false;
        }

        IPath result = null;
        if (success) {
            if (o == null) {
                log.append("The sharing descriptor key read at offset " + keyOffset + " is null\n");
            }
            else if (o instanceof String) {
                final String path = (String)o;

                final String hashName;
                // On a case-insensitive file system the hash and the registered key use the
                // normalized name; otherwise they use the path exactly as read.
                if (!isCaseSensitive) {
                    hashName = LocaleUtil.fileSystemNormalization(path);
                }
                else {
                    hashName = path;
                }

                // The key is registered with both its hash form and the original path, along with
                // the entry and key offsets for reporting.
                addKey(new CaseInsensitiveString(hashName, path), entryOffset, keyOffset, "sharing descriptor");

                Path p = new Path(null, path);
                // result is set before the form checks, so a path that fails any of them is still
                // returned and passed on with its descriptor.
                result = p;
                if (!p.isAbsolute()) {
                    log.append("Sharing descriptor path \""
                            + p
                            + "\" is not absolute at offset "
                            + keyOffset
                            + "\n");
                }
                if (p.isUNC()) {
                    log.append("Sharing descriptor path \""
                            + p
                            + "\" is a UNC path at offset "
                            + keyOffset
                            + "\n");
                }
                if (p.hasTrailingSeparator()) {
                    log.append("Sharing descriptor path \""
                            + p
                            + "\" has a trailing separator at offset "
                            + keyOffset
                            + "\n");
                }
                if (p.segmentCount() < 1) {
                    log.append("Sharing descriptor path \""
                            + p
                            + "\" does not have any"
                            + "segments at "
                            + keyOffset
                            + "\n");
                }
                for (int i = 0; i < p.segmentCount(); i++) {
                    if (!p.isValidSegment(p.segment(i))) {
                        log.append("The segment \""
                                + p.segment(i)
                                + "\" of sharing descriptor path \""
                                + p
                                + "\" at "
                                + keyOffset
                                + " is not valid\n");
                    }
                }

                // Replacing the raw path with hashName makes the hash check below compare the
                // stored hash with hashName.hashCode(). For a case-insensitive map that is the
                // normalized string's hash, not the original path's.
                o = hashName;
            }
            else {
                // For a key of another type, o stays as read, so the hash check below still
                // compares against that object's own hashCode.
                log.append("The sharing descriptor value read at offset " + keyOffset + " is of an unknown type " + o.getClass().getName() + "\n");
            }

            /*
             * Compare the hash code when restoring to the hash code in the map.
             */
            if (o != null && o.hashCode() != hashCode) {
                log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for sharing descriptor key at " + keyOffset
                        + " with path \"" + o + "\" whose hash code is " + o.hashCode() + "\n");
            }
        }

        /*
         * Claim all the bytes of the key.
         */
        hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Sharing Descriptors Key"));

        return result;
    }

    /**
     * Deserializes the value the same way as the key and returns it only when it is a
     * SharingDescriptor. Field problems are logged, but the descriptor is still returned. Returns
     * null without claiming any bytes when the offset lies outside the working area.
     */
    protected ISharingDescriptor validateValue(final long entryOffset, final long valueOffset, final RAFWrapper raf) throws IOException {
        if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
            log.append("The sharing descriptors value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return null;
        }

        /**
         * Run an object input stream on top of the byte buffer input stream.
         */
        setPosition(valueOffset);
        Object o = null;
        boolean success = true;
        try {
            o = new ObjectInputStream(new ByteBufferInputStream(raf)).readObject();
        }
        catch (final Exception e) {
            logThrowable(e);
            success = false;
        }

        ISharingDescriptor result = null;
        if (success) {
            if (o == null) {
                log.append("The sharing descriptor value read at offset " + valueOffset + " is null\n");
            }
            else if (!(o instanceof SharingDescriptor)) {
                log.append("The sharing descriptor value read at offset " + valueOffset + " is of an unknown type " + o.getClass().getName() + "\n");
            }
            else {
                final SharingDescriptor desc = (SharingDescriptor)o;
                result = desc;

                /*
                 * Make sure all the parts of the descriptor are present and valid.
                 */
                if (desc.getRepositoryUri() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null repository URI\n");
                }
                else if (TeamServerFactoryImpl.INSTANCE.validateURL(desc.getRepositoryUri()) != 0) {
                    // Any nonzero result from validateURL is treated as an invalid URI.
                    log.append("The sharing descriptor value read at offset " + valueOffset + " contains a repository URI \"" + desc.getRepositoryUri()
                            + "\" which is not valid\n");
                }

                if (desc.getRepositoryId() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null repository UUID\n");
                }

                if (desc.getComponent() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null component\n");
                }

                if (desc.getComponentName() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null component name\n");
                }
                else if (desc.getComponentName().length() == 0) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a component name that is empty\n");
                }

                if (desc.getRootVersionable() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null root folder\n");
                }

                if (desc.getConnectionName() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null connection name\n");
                }
                else if (desc.getConnectionName().length() == 0) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a connection name that is empty\n");
                }

                if (desc.getConnectionHandle() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null connection\n");
                }

                if (desc.getConfigurationState() == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " has a null configuration state\n");
                }

                // The unknown-state flag must agree with the stored state: unknown requires
                // ISyncTime.TIME_NONE, and known forbids it. A null state does not equal
                // TIME_NONE, so it is reported again here only when the descriptor claims an
                // unknown state.
                if (desc.isUnknownState()) {
                    if (!ISyncTime.TIME_NONE.equals(desc.getConfigurationState())) {
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has configuration state " + desc.getConfigurationState()
                                + " but the flags indicate it is unknown\n");
                    }
                }
                else {
                    if (ISyncTime.TIME_NONE.equals(desc.getConfigurationState())) {
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has unknown configuration state but the flags indicate it is known\n");
                    }
                }

                /*
                 * Access the privatized flags field through reflection.
                 */
                try {
                    // The lookup depends on the field being named flags. If it is renamed, this
                    // throws NoSuchFieldException, which is only logged and skips the flag check.
                    final Field f = SharingDescriptor.class.getDeclaredField("flags");
                    f.setAccessible(true);
                    final int flags = f.getInt(desc);
                    final int flagMask = UNKNOWN_CONFIG_STATE | FILE_ROOT | LINK_ROOT | HAS_LOAD_ROOT | HAS_CLIENT_DATA;
                    // For example, flags 0x21 leaves 0x20 after the 0x1F mask is removed and is
                    // reported, while any value within 0x1F passes.
                    if ((flags & ~flagMask) != 0) {
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has an unexpected value for flags: " + flags + "\n");
                    }
                }
                catch (final NoSuchFieldException e) {
                    logThrowable(e);
                }
                catch (final IllegalAccessException e) {
                    logThrowable(e);
                }
            }
        }

        /*
         * Claim all the bytes of the value.
         */
        hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Sharing Descriptors Value"));

        return result;
    }

    /**
     * Presents the bytes from getPosition() up to the working area size as an InputStream for
     * ObjectInputStream, serving them from the outer validator's buffer and refilling through
     * fill. Because it consumes that shared buffer, getPosition() afterwards reflects how far
     * deserialization read, which the heap claims depend on.
     */
    protected class ByteBufferInputStream extends InputStream {

        protected RAFWrapper raf;

        /**
         * Upper bound captured once at construction from the working area size; reads at or past
         * it report end of stream.
         */
        protected long top;

        /**
         * Set by close; every later read or skip throws IOException.
         */
        boolean closed;

        public ByteBufferInputStream(final RAFWrapper raf) {
            this.raf = raf;
            this.top = hv.getWorkingAreaSize();
        }

        @Override
        public int read() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (getPosition() >= top) {
                return -1;
            }
            // An empty buffer is refilled first. fill keeps reading until at least one byte
            // arrives or throws EOFException at end of file.
            if (buf.remaining() == 0) {
                fill();
            }
            return buf.get() & 0xFF;
        }

        @Override
        public int read(final byte b[], final int off, final int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (getPosition() >= top) {
                return -1;
            }
            if (buf.remaining() == 0) {
                fill();
            }
            // Returns only what is buffered after an optional refill, which may be fewer than len
            // bytes; ObjectInputStream reads again for the rest.
            final int read = Math.min(len, buf.remaining());
            buf.get(b, off, read);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            final long realOffset = getPosition();
            if (realOffset >= top) {
                return 0;
            }
            // n is capped at the bytes left before top. A skip that fits in the buffered bytes
            // just advances the buffer position by n.
            n = Math.min(top - realOffset, n);
            if (n <= buf.remaining()) {
                buf.position((int)(buf.position() + n));
            }
            else {
                buf.position(buf.limit());
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }

        protected void fill() throws IOException {
            // compact moves unread bytes to the front so new data is appended after them. The loop
            // retries zero-byte reads and stops on the first read that returns data, then flip
            // exposes it.
            buf.compact();
            int currRead;
            do {
                currRead = raf.getFile().getChannel().read(buf, currentOffset);
                if (currRead == -1) {
                    throw new EOFException();
                }
                currentOffset += currRead;
            }
            while (currRead == 0);
            buf.flip();
        }
    }

    @Override
    public boolean validateCustomMetadata(final DataInputStream in) throws IOException {
        // Only version 0 is accepted. On a mismatch the log gets a line and false is returned
        // without reading further.
        final int v = in.readInt();
        if (v != METADATA_VERSION) {
            log.append("Metadata version mismatch for sharing descriptors map: " + v + " != " + METADATA_VERSION);
            return false;
        }
        return true;
    }
}
