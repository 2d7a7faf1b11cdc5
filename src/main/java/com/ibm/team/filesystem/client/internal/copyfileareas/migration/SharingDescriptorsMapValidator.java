/*
 * Checks the on-disk map that stores sharing descriptors and logs each problem it finds instead of
 * throwing. beginValidation checks where the heap file lives. validateEntry is then called for
 * each map entry and deserializes its key and value at their heap offsets through
 * ByteBufferInputStream, which reads from the inherited buffer and file offset. Each read claims
 * its byte range with the heap validator. An entry whose key and value both parse is registered
 * with the global metadata validator. The key and value reads share the inherited read position,
 * so each one first moves it with setPosition.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.transport.client.TeamServerFactoryImpl;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class SharingDescriptorsMapValidator extends DiskBackedHashMapEntriesValidator {

    protected static final int UNKNOWN_CONFIG_STATE = 1;
    
    /**
     * When false, each key is normalized with LocaleUtil.fileSystemNormalization before it is
     * recorded and before its hash is compared.
     */
    protected boolean isCaseSensitive;

    /**
     * Directory that must directly contain the heap file; checked in beginValidation.
     */
    protected File cfaRoot;

    public SharingDescriptorsMapValidator(File rootPath, boolean isCaseSensitive, HeapValidator hv, GlobalMetadataValidator gv)
            throws IOException {
        super(hv, gv);
        cfaRoot = rootPath;
        this.isCaseSensitive = isCaseSensitive;
    }

    @Override
    public void beginValidation() throws IOException {
        super.beginValidation();

        // A wrong name or location is only logged, and the entries are still validated afterwards.
        if (!hv.getHeapFile().getName().equals(".descriptors.dat")) {
            log.append("Invalid sharing descriptors map file name " + hv.getHeapFile() + "\n");
        }

        if (!hv.getHeapFile().getParentFile().equals(cfaRoot))
            log.append("Invalid sharing descriptors map location " + hv.getHeapFile() + " relative to root " + cfaRoot +  "\n");

    }

    @Override
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf)
            throws IOException {

        // Validate ADT pointers
        if (keyIsHeapADT)
            log.append("HeapADT attribute unexpectedly set on sharing descriptors key of entry at " + entryOffset + "\n");
        if (valueIsHeapADT)
            log.append("HeapADT attribute unexpectedly set on sharing descriptors value of entry at " + entryOffset + "\n");

        // Key and value are each validated even if the other fails, so problems in both are
        // logged.
        IPath path = validateKey(entryOffset, keyOffset, hash, raf);
        SharingDescriptor desc = validateValue(entryOffset, valueOffset, raf);
        // The descriptor is registered under a RelativeLocation built from the key path's
        // segments, and only when both key and value parsed.
        if (path != null && desc != null)
            this.gv.addSharingDescriptor(new RelativeLocation(path.segments()), desc);
    }

    protected IPath validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        // Offsets are bounded by the working area size. An offset exactly equal to it passes this
        // check, but the stream then reports end of data at once and the read failure is logged.
        if (keyOffset < 0 || keyOffset > hv.getWorkingAreaSize()) {
            log.append("The sharing descriptors key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return null;
        } else {
            setPosition(keyOffset);
            Object obj = null;
            boolean success = true;
            try {
                // Any deserialization failure is logged and leaves success false; the bytes
                // consumed so far are still claimed below.
                obj = new ObjectInputStream(new ByteBufferInputStream(raf)).readObject();
            } catch (Exception e) {
                logThrowable(e);
                success = false;
            }

            IPath result = null;
            if (success) {
                if (obj == null) {
                    log.append("The sharing descriptor key read at offset " + keyOffset + " is null\n");
                } else if (obj instanceof String) {
                    String path = (String) obj;
                    String hashName;
                    if (!isCaseSensitive)
                        hashName = LocaleUtil.fileSystemNormalization(path);
                    else
                        hashName = path;
                    // Records the key in its hash form, paired with the path as it was read.
                    addKey(new CaseInsensitiveString(hashName, path), entryOffset, keyOffset, "sharing descriptor");

                    Path sdPath = new Path(null, path);
                    result = sdPath;
                    if (!sdPath.isAbsolute())
                        log.append("Sharing descriptor path \"" + sdPath + "\" is not absolute at offset " + keyOffset + "\n");
                    if (sdPath.isUNC())
                        log.append("Sharing descriptor path \"" + sdPath + "\" is a UNC path at offset " + keyOffset + "\n");
                    if (sdPath.hasTrailingSeparator())
                        log.append("Sharing descriptor path \"" + sdPath + "\" has a trailing separator at offset " + keyOffset + "\n");
                    // A valid key is one absolute top-level path. For example "/proj" passes,
                    // while "/proj/sub" (two segments) and "proj" (not absolute) are logged.
                    if (sdPath.segmentCount() != 1)
                        log.append("Sharing descriptor path \"" + sdPath + "\" does not have the right number of segments at " + keyOffset + "\n");
                    for (int i = 0; i < sdPath.segmentCount(); i++) {
                        if (!sdPath.isValidSegment(sdPath.segment(i)))
                            log.append("The segment \"" + sdPath.segment(i) + "\" of sharing descriptor path \"" + sdPath + "\" at " + keyOffset + " is not valid\n");
                    }
                    // The stored entry hash is compared against the hash form, not the raw path,
                    // so in case-insensitive mode it must equal the normalized string's hashCode.
                    obj = hashName;
                } else {
                    log.append("The sharing descriptor value read at offset " + keyOffset + " is of an unknown type " + obj.getClass().getName() + "\n");
                }

                if (obj != null && obj.hashCode() != hashCode)
                    log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for shring descriptor key at " + keyOffset + " with path \""
                            + obj + "\" whose hash code is " + obj.hashCode() + "\n");

            }

            // Claims the bytes from the key offset up to the current read position, even after a
            // failed read, so the heap validator accounts for them.
            hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Sharing Descriptors Key"));

            return result;
        }

    }

    protected SharingDescriptor validateValue(long entryOffset, long valueOffset, RAFWrapper raf) throws IOException {
        if (valueOffset < 0 || valueOffset > hv.getWorkingAreaSize()) {
            log.append("The sharing descriptors value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return null;
        } else {
            setPosition(valueOffset);
            Object obj = null;
            boolean success = true;
            try {
                ObjectInputStream objectIn = new ObjectInputStream(new ByteBufferInputStream(raf)) {

                    @Override
                    protected java.lang.Class<?> resolveClass(java.io.ObjectStreamClass desc)
                            throws java.io.IOException, ClassNotFoundException
                    {
                        // A stream class descriptor with this serialVersionUID is resolved to
                        // SharingDescriptor whatever class name it records; every other class goes
                        // through the default resolution.
                        if (desc.getSerialVersionUID() == 7918534741066530000L)
                            return SharingDescriptor.class;

                        return super.resolveClass(desc);
                    }

                };
                obj = objectIn.readObject();
            } catch (Exception e) {
                logThrowable(e);
                success = false;
            }

            SharingDescriptor result = null;
            if (success) {
                if (obj == null) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " is null\n");
                } else if (!(obj instanceof SharingDescriptor)) {
                    log.append("The sharing descriptor value read at offset " + valueOffset + " is of an unknown type " + obj.getClass().getName() + "\n");
                } else {
                    SharingDescriptor desc = (SharingDescriptor) obj;
                    result = desc;
                    // Each field problem is logged on its own and the descriptor is still
                    // returned, so a bad field does not stop it from being registered.
                    if (desc.getRepositoryUri() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null repository URI\n");
                    else if (TeamServerFactoryImpl.INSTANCE.validateURL(desc.getRepositoryUri()) != 0)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " contains a repository URI \"" + desc.getRepositoryUri() + 
                                "\" which is not valid\n");

                    if (desc.getRepositoryId() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null repository UUID\n");

                    if (desc.getComponent() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null component\n");

                    if (desc.getComponentName() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null component name\n");
                    else if (desc.getComponentName().length() == 0)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a component name that is empty\n");

                    if (desc.getRootFolder() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null root folder\n");

                    if (desc.getConnectionName() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null connection name\n");
                    else if (desc.getConnectionName().length() == 0)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a connection name that is empty\n");

                    if (desc.getConnectionHandle() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null connection\n");

                    // If the flags indicate it is unknown, we expect an unknown configuration state,
                    // and if they indicate it is known, we expect a known one.
                    if (desc.getConfigurationState() == null)
                        log.append("The sharing descriptor value read at offset " + valueOffset + " has a null configuration state\n");
                    // TIME_NONE marks an unknown configuration state, and the unknown-state flag
                    // and the state must agree in both directions.
                    if (desc.isUnknownState()) {
                        if (!ISyncTime.TIME_NONE.equals(desc.getConfigurationState()))
                            log.append("The sharing descriptor value read at offset " + valueOffset + " has configuration state " + desc.getConfigurationState()
                                    + " but the flags indicate it is unknown\n");
                    } else {
                        if (ISyncTime.TIME_NONE.equals(desc.getConfigurationState()))
                            log.append("The sharing descriptor value read at offset " + valueOffset + " has unknown configuration state but the flags indicate it is known\n");
                    }
                    try {
                        // The private flags field is read through reflection. Lookup or access
                        // failures are logged and do not abort the entry.
                        Field field = SharingDescriptor.class.getDeclaredField("flags");
                        field.setAccessible(true);
                        int flags = field.getInt(desc);
                        // Only bit 0 may be set: flags 0 or 1 pass, while 2 or 3 are logged.
                        if ((flags & (~1)) != 0) {
                            log.append("The sharing descriptor value read at offset " + valueOffset + " has an unexpected value for flags: " + flags + "\n");
                        }
                    } catch (NoSuchFieldException e) {
                        logThrowable(e);
                    } catch (IllegalAccessException e) {
                        logThrowable(e);
                    }
                }
            }
            // Claims the value's byte range the same way as the key's, whether or not
            // deserialization succeeded.
            hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Sharing Descriptors Value"));
            return result;

        }
    }

    /**
     * Adapts the validator's shared buffer and file offset to an InputStream for
     * ObjectInputStream. It serves buffered bytes first and refills from the file channel at
     * currentOffset only when the buffer is empty.
     */
    protected class ByteBufferInputStream extends InputStream {

        protected RAFWrapper raf;

        /**
         * Exclusive upper bound for reads, fixed at construction to the working area size.
         */
        protected long top;

        boolean closed;

        public ByteBufferInputStream(RAFWrapper raf) {
            this.raf = raf;
            top = hv.getWorkingAreaSize();
        }

        @Override
        public int read() throws IOException {
            if (closed)
                throw new IOException("Stream closed");
            // The bound is checked against the inherited read position, so reads stop at top even
            // if the file holds more bytes.
            if (getPosition() >= top)
                return -1;
            if (buf.remaining() == 0)
                fill();
            return (int) buf.get() & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed)
                throw new IOException("Stream closed");
            if (getPosition() >= top)
                return -1;
            if (buf.remaining() == 0)
                fill();
            // Returns only bytes already buffered, which may be fewer than len; ObjectInputStream
            // calls again for the rest.
            int read = Math.min(len, buf.remaining());
            buf.get(b, off, read);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            if (closed)
                throw new IOException("Stream closed");
            long realOffset = getPosition();
            if (realOffset >= top)
                return 0;
            // Never skips past top; for example, at position top-3 a request for 10 is cut to 3.
            n = Math.min(top - realOffset, n);
            if (n <= buf.remaining())
                buf.position((int) (buf.position() + n));
            else
                buf.position(buf.limit());
            return n;
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }

        protected void fill() throws IOException {
            // compact keeps any unread bytes at the front before the new data is appended after
            // them.
            buf.compact();
            int currRead;
            do {
                // The loop repeats while a channel read returns zero bytes and stops on data or
                // end of file, where it throws EOFException.
                currRead = raf.getFile().getChannel().read(buf, currentOffset);
                if (currRead == -1)
                    throw new EOFException();
                // Keeps currentOffset just past the last byte loaded into the buffer.
                currentOffset += currRead;
            } while (currRead == 0);
            // flip makes the loaded bytes readable from the start of the buffer.
            buf.flip();
        }

    }

}
