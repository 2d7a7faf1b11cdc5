/*
 * Reads a window of a file through the channel of a wrapped RandomAccessFile, using positional
 * reads, so the stream tracks its own offset and leaves the file pointer alone. The window starts
 * at the given offset and ends at offset plus size, or at the file length when size is negative.
 * Reads and skips at the limit are not refused: they are logged to the caller's StringBuilder and
 * then go on against the file.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class RandomAccessFileInputStream extends InputStream {

    /**
     * One-byte buffer reused across single-byte reads, allocated on first use.
     */
    protected ByteBuffer    ONE_BYTE_BUF;
    protected long          readOffset;
    protected long          startOffset;
    protected long          limit;
    protected RAFWrapper    raf;
    protected StringBuilder log;

    public RandomAccessFileInputStream(long offset, long size, RAFWrapper raf, StringBuilder log) throws IOException {
        this.readOffset = offset;
        this.startOffset = offset;
        this.raf = raf;
        this.log = log;
        // Offset 100 with size 20 gives limit 120; a negative size takes the file length at
        // construction time.
        if (size < 0) {
            this.limit = raf.getFile().length();
        } else {
            this.limit = offset + size;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Reaching the limit is only logged; the read still goes ahead.
        if (this.readOffset == this.limit) {
            log.append("Attempting to read beyond specified limit of ").append(this.limit
                    - this.readOffset).append(", initial location: ").append(this.startOffset)
                    .append("\n");
        }
        if (this.ONE_BYTE_BUF == null) {
            this.ONE_BYTE_BUF = ByteBuffer.allocate(1);
        } else {
            this.ONE_BYTE_BUF.rewind();
        }
        try {
            int bytesRead;
            // A zero-byte read is retried until a byte or end of file (-1) comes back.
            do {
                bytesRead = this.raf.getFile().getChannel().read(this.ONE_BYTE_BUF, this.readOffset);
            } while (bytesRead == 0);
            // Masking with 0xFF maps the signed byte to 0..255, so a byte whose value is -1 is not
            // mistaken for end of file.
            return bytesRead == -1 ? -1 : this.ONE_BYTE_BUF.get(0) & 0xFF;
        } finally {
            // Advances by the buffer position: by one after a byte is read, and by zero at end of
            // file.
            this.readOffset += this.ONE_BYTE_BUF.position();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len + off > b.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (this.readOffset == this.limit && len > 0) {
            log.append("Attempting to read ").append(len).append(
                    " bytes beyond specified limit of ").append(this.limit - this.readOffset)
                    .append(", initial location: ").append(this.startOffset).append("\n");
        } else if (this.readOffset < this.limit) {
            // Clamps the request to the window, so with 5 bytes left a request for 10 reads at
            // most 5; past the limit no clamp applies.
            len = (int) Math.min(len, this.limit - this.readOffset);
        }
        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        try {
            // We do not want to handle EOF, because this.raf's channel should
            // always
            // return -1 on eof. Blocking beyond eof can still be handled with a
            // skip
            return this.raf.getFile().getChannel().read(buf, this.readOffset);
        } finally {
            // wrap sets the buffer position to off, so position minus off is the number of bytes
            // actually read.
            this.readOffset += (buf.position() - off);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        if (this.readOffset == this.limit) {
            log.append("Attempting to skip ").append(n).append(
                    " bytes beyond specified limit of ").append(this.limit - this.readOffset)
                    .append(", initial location: ").append(this.startOffset).append("\n");
            // At the limit, and past it, the skip is bounded by the file's current length rather
            // than by the window.
            n = Math.min(n, this.raf.getFile().length() - this.readOffset);
        } else if (this.readOffset < this.limit) {
            n = Math.min(n, this.limit - this.readOffset);
        } else {
            n = Math.min(n, this.raf.getFile().length() - this.readOffset);
        }
        // Returns the clamped count, for example 300 when 1000 bytes are requested with 300 left
        // in the window.
        this.readOffset += n;
        return n;
    }
}
