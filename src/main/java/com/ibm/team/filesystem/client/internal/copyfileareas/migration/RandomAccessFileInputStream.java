/*
 * Presents a byte range of a RAFWrapper's file as an InputStream. Reads go through the file
 * channel at an absolute position kept in readOffset, so the channel's own position is not moved.
 * The range runs from the start offset to limit. A read at the limit is logged to the shared
 * StringBuilder but still goes ahead, and a read before the limit is cut short at it.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * RandomAccessFileInputStream - provides an {@link InputStream} interface to a random access file.
 */
public class RandomAccessFileInputStream extends InputStream {

    
    /**
     * One-byte buffer for read(), created on first use and rewound for each later call.
     */
    protected ByteBuffer ONE_BYTE_BUF;
    protected long readOffset;
    protected long startOffset;
    protected long limit;
    protected RAFWrapper raf;
    protected StringBuilder log;
    
    /**
     * A negative size sets the limit to the file length at construction; otherwise limit is the
     * absolute end, so offset 100 and size 20 give 120.
     */
    public RandomAccessFileInputStream(long offset, long size, RAFWrapper raf, StringBuilder log) throws IOException {
        readOffset = offset;
        startOffset = offset;
        this.raf = raf;
        this.log = log;
        if (size < 0) {
            limit = raf.getFile().length();
        } else {
            limit = offset + size;
        }
    }

    public int read() throws IOException {
        if (readOffset == limit) {
            log.append("Attempting to read beyond specified limit of " + (limit - readOffset) + ", initial location: " + startOffset + "\n");
        }
        if (ONE_BYTE_BUF == null) {
            ONE_BYTE_BUF = ByteBuffer.allocate(1);
        } else {
            ONE_BYTE_BUF.rewind();
        }
        int bytesRead;
        // Retries while the channel returns 0. The finally advances readOffset by the bytes
        // actually stored, even if the read throws.
        try {
            while ((bytesRead = raf.getFile().getChannel().read(ONE_BYTE_BUF, readOffset)) == 0);
        } finally {
            readOffset += ONE_BYTE_BUF.position();
        }
        if (bytesRead == -1) {
            return -1;
        }
        // Masks the byte to return 0 to 255, so a stored byte of -1 comes back as 255 and is not
        // mistaken for end of stream.
        return ONE_BYTE_BUF.get(0) & 0xFF;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // At the limit the read is logged but len is not cut; past the limit len is also left as
        // is.
        if (readOffset == limit && len > 0) {
            log.append("Attempting to read " + len + " bytes beyond specified limit of " + (limit - readOffset) + ", initial location: " + startOffset + "\n");
        } else if (readOffset < limit) {
            len = (int) Math.min(len, limit - readOffset);
        }
        
        ByteBuffer buf = ByteBuffer.wrap(b, off, len);
        try {
            return raf.getFile().getChannel().read(buf, readOffset);
        } finally {
            // Wrapping sets the buffer's position to off, so position minus off is the number of
            // bytes read. At end of stream that number is 0, and -1 is returned.
            readOffset += buf.position() - off;
        }
    }
    
    @Override
    public long skip(long n) throws IOException {
        // Clamps n to the bytes left before the limit, or to those left in the file once at or
        // past it; for example, readOffset 90, limit 100 and n 20 skip 10.
        if (readOffset == limit) {
            log.append("Attempting to skip " + n + " bytes beyond specified limit of " + (limit - readOffset) + ", initial location: " + startOffset + "\n");
            n = Math.min(n, raf.getFile().length() - readOffset);
        } else if (readOffset < limit) {
            n = Math.min(n, limit - readOffset);
        } else {
            n = Math.min(n, raf.getFile().length() - readOffset);
        }
        readOffset += n;
        return n;
    }
}
