// Stand-in for the repository common library: a stream that computes the checksum (CRC-32) and size of what is read through it.
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class HashComputingInputStream extends FilterInputStream {
	private final CRC32 checksum = new CRC32();
	private long size;

	public HashComputingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			checksum.update(b);
			size++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			checksum.update(b, off, n);
			size += n;
		}
		return n;
	}

	/** Skipped bytes are read, so that they count. */
	@Override
	public long skip(long n) throws IOException {
		byte[] buffer = new byte[(int) Math.min(n, 8192)];
		long skipped = 0;
		int read;
		while (skipped < n && (read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) != -1) {
			skipped += read;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/** @return the checksum of the bytes read so far */
	public long getChecksum() {
		return checksum.getValue();
	}

	/** @return the number of bytes read so far */
	public long getContentSize() {
		return size;
	}
}
