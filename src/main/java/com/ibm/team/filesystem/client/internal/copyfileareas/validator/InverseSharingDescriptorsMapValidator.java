/*
 * Checks the heap file that holds the inverse sharing descriptors map, logging each problem
 * instead of throwing. Each entry's key is deserialized with Java object serialization and must be
 * a ShareRoot, and its value must be a String holding an absolute path. Good keys are recorded
 * through addKey, every region that decodes is claimed with the HeapValidator, and the global
 * validator receives each pair whose key and value both decode. Bytes come from an inner
 * InputStream that refills the inherited buffer from the file channel and advances currentOffset.
 * Because of this, setPosition has to run before each object is read, and getPosition afterwards
 * gives the length to claim.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.core.SharingMetadata2;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class InverseSharingDescriptorsMapValidator extends DiskBackedHashMapEntriesValidator {
    protected boolean isCaseSensitive;
    /**
     * The directory that the heap file must sit in directly; beginValidation compares it with the
     * heap file's parent.
     */
    protected File cfaRoot;

    public InverseSharingDescriptorsMapValidator(File rootFile, boolean caseSensitive, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootFile;
        this.isCaseSensitive = caseSensitive;
    }

    /**
     * The name and location checks only append to the log, so validation still goes on for a
     * misnamed or misplaced file.
     */
    public void beginValidation() throws IOException {
        super.beginValidation();
        if (!hv.getHeapFile().getName().equals(".inversedescriptors.dat")) { //$NON-NLS-1$
            log.append("Invalid inverse sharing descriptors map file name " + hv.getHeapFile() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // File.equals compares abstract path names, so the same directory written in another form,
        // for example through a symbolic link, is still logged as a wrong location.
        if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
            log.append("Invalid inverse sharing descriptors map location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    /**
     * The key and the value are both read even when one of them fails, so each region is checked
     * and claimed on its own merits.
     */
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
        if (keyIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on sharing descriptors key of entry at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        if (valueIsHeapADT) {
            log.append("HeapADT attribute unexpectedly set on sharing descriptors value of entry at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        SharingMetadata2.ShareRoot share = validateKey(entryOffset, keyOffset, hash, raf);
        IPath path = validateValue(entryOffset, valueOffset, raf);
        // Registration needs both halves. A ShareRoot whose root versionable or connection is null
        // still counts here, because validateKey returns it after logging.
        if (path != null && share != null) {
            gv.addInverseSharingDescriptor(path, share, log);
        }
    }

    private SharingMetadata2.ShareRoot validateKey(long entryOffset, long keyOffset, int hash, RAFWrapper raf) throws IOException {
        // An offset equal to the working area size passes this check. The stream then reports end
        // of data at once, so readObject throws, the exception is logged, and nothing is claimed.
        if ((keyOffset < 0) || (keyOffset > hv.getWorkingAreaSize())) {
            log.append("The inverse sharing descriptors key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return null;
        }
        // The stream built below reads from the current position, so it must be set first.
        setPosition(keyOffset);
        Object o = null;
        boolean success = true;
        try {
            // A fresh ObjectInputStream is made for each key, so every key must begin with its own
            // serialization stream header. Any exception, including an unknown class, is logged
            // and counts as a failed read.
            o = new ObjectInputStream(new ByteBufferInputStream(raf)).readObject();
        } catch (Exception e) {
            logThrowable(e);
            success = false;
        }
        SharingMetadata2.ShareRoot result = null;
        if (success) {
            if (o == null) {
                log.append("The inverse sharing descriptor key read at offset " + keyOffset + " is null\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else if (!(o instanceof SharingMetadata2.ShareRoot)) {
                log.append("The inverse sharing descriptor key read at offset " + keyOffset + " is of an unknown type " + o.getClass().getName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else {
                SharingMetadata2.ShareRoot desc = (SharingMetadata2.ShareRoot)o;
                // The result is set before the field checks, so a key with missing fields is still
                // returned to the caller.
                result = desc;
                if (desc.getRootVersionable() == null) {
                    log.append("The inverse sharing descriptor key read at offset " + keyOffset + " has a null root versionable\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                SharingMetadata2.ConnectionComponent cc = desc.getConnectionComponent();
                if (cc == null) {
                    log.append("The inverse sharing descriptor key read at offset " + keyOffset + " has a null connection/component entry\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                } else {
                    if (cc.getComponent() == null) {
                        log.append("The inverse sharing descriptor key read at offset " + keyOffset + " has a null component\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    if (cc.getConnection() == null) {
                        log.append("The inverse sharing descriptor key read at offset " + keyOffset + " has a null connection\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    // A key is recorded only when its root versionable and its
                    // connection/component entry are both present.
                    if (desc.getRootVersionable() != null) {
                        addKey(result, entryOffset, keyOffset, "inverse sharing descriptor"); //$NON-NLS-1$
                    }
                }
                // The hash stored in the entry must equal ShareRoot.hashCode(). A mismatch is
                // logged, but the key is kept.
                if (hash != result.hashCode()) {
                    log.append("The entry at " + entryOffset + " contains a hash code (" + hash + ") for inverse sharing descriptor key at " + keyOffset + " with hash " + result.hashCode() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                }
                // The claimed span runs from keyOffset to the position the stream reached after
                // deserializing.
                hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Inverse Sharing Descriptors Key")); //$NON-NLS-1$
            }
        }
        return result;
    }

    private IPath validateValue(long entryOffset, long valueOffset, RAFWrapper raf) throws IOException {
        if ((valueOffset < 0) || (valueOffset > hv.getWorkingAreaSize())) {
            log.append("The sharing descriptors value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return null;
        }
        setPosition(valueOffset);
        Object o = null;
        boolean success = true;
        try {
            o = new ObjectInputStream(new ByteBufferInputStream(raf)).readObject();
        } catch (Exception e) {
            logThrowable(e);
            success = false;
        }
        IPath result = null;
        if (success) {
            if (o == null) {
                log.append("The inverse sharing descriptor value read at offset " + valueOffset + " is null\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else if (!(o instanceof String)) {
                log.append("The inverse sharing descriptor value read at offset " + valueOffset + " is of an unknown type " + o.getClass().getName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else {
                String path = (String)o;
                // The string is built into a Path with a null device.
                Path p = new Path(null, path);
                result = p;
                // For example, "/ws/proj" passes these checks, while "ws/proj/" is logged both as
                // not absolute and as having a trailing separator.
                if (!p.isAbsolute()) {
                    log.append("Inverse sharing descriptor path \"" + p + "\" is not absolute at offset " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                if (p.isUNC()) {
                    log.append("Inverse sharing descriptor path \"" + p + "\" is a UNC path at offset " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                if (p.hasTrailingSeparator()) {
                    log.append("Inverse sharing descriptor path \"" + p + "\" has a trailing separator at offset " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                if (p.segmentCount() < 1) {
                    log.append("Inverse sharing descriptor path \"" + p + "\" does not have any segments at " + valueOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                // Each segment must also pass isValidSegment; every bad segment is logged and the
                // loop goes on.
                for (int i = 0; i < p.segmentCount(); ++i) {
                    if (!p.isValidSegment(p.segment(i))) {
                        log.append("The segment \"" + p.segment(i) + "\" of sharing descriptor path \"" + p + "\" at " + valueOffset + " is not valid\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                    }
                    
                }
                // The value region is claimed only when a String decoded, using the same span rule
                // as the key.
                hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Inverse sharing descriptors Value")); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * An InputStream over the random access file that stops at the working area size. It serves
     * bytes from the enclosing validator's buffer and reads more from disk only when that buffer
     * is empty.
     */
    protected class ByteBufferInputStream extends InputStream {

        protected RAFWrapper raf;
        /**
         * Set once at construction from the working area size, so no read starts at or past that
         * bound.
         */
        protected long top;
        boolean closed;

        public ByteBufferInputStream(RAFWrapper raf) {
            this.raf = raf;
            top = hv.getWorkingAreaSize();
        }

        public int read() throws IOException {
            if (closed) {
                throw new IOException("Stream closed"); //$NON-NLS-1$
            }
            // Reporting -1 here makes ObjectInputStream see end of data instead of reading beyond
            // the working area.
            if (getPosition() >= top) {
                return -1;
            }

            if (buf.remaining() == 0) {
                fill();
            }
            return buf.get() & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed"); //$NON-NLS-1$
            }
            if (getPosition() >= top) {
                return -1;
            }

            if (buf.remaining() == 0) {
                fill();
            }
            // Only bytes already in the buffer are returned, possibly fewer than len; the
            // InputStream contract allows this, and callers read again.
            int read = Math.min(len, buf.remaining());
            buf.get(b, off, read);
            return read;
        }

        public long skip(long n) throws IOException {
            if (closed) {
                throw new IOException("Stream closed"); //$NON-NLS-1$
            }

            long realOffset = getPosition();
            if (realOffset >= top) {
                return 0;
            }
            // The skip is clamped to the bytes left below top; for example, with top 100, position
            // 90 and n 50, n becomes 10.
            n = Math.min(top - realOffset, n);
            if (n <= buf.remaining()) {
                buf.position((int)(buf.position() + n));
            } else {
                buf.position(buf.limit());
            }
            return n;
        }

        /**
         * Only marks this stream closed; the RAFWrapper stays open and belongs to the caller.
         */
        public void close() throws IOException {
            closed = true;
        }

        /**
         * compact keeps unread bytes at the front. Then a positional channel read at currentOffset
         * appends data without moving the channel's own position. Reads of zero bytes are retried,
         * -1 becomes EOFException, and flip makes the buffer readable again.
         */
        protected void fill() throws IOException {
            buf.compact();
            int currRead;
            do {
                currRead = raf.getFile().getChannel().read(buf, currentOffset);
                if (currRead == -1) {
                    throw new EOFException();
                }
                currentOffset += currRead;
            } while (currRead == 0);
            buf.flip();
        }
    }

}
