// Stand-in for the repository client library: a stream computing the digest and size of what is read through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestComputingInputStream extends FilterInputStream {
	private final MessageDigest digest;
	private long size;
	private byte[] finalDigest;

	public DigestComputingInputStream(MessageDigest digest, InputStream in) {
		super(in);
		this.digest = digest;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			digest.update((byte) b);
			size++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			digest.update(b, off, n);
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

	/** @return the number of bytes read so far */
	public long getContentSize() {
		return size;
	}

	/** @return the digest of all bytes read; read no more once it is asked for */
	public byte[] getFinalDigest() {
		if (finalDigest == null) {
			finalDigest = digest.digest();
		}
		return finalDigest.clone();
	}
}
