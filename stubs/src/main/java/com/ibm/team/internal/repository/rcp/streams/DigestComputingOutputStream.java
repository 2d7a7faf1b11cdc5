// Stand-in for the repository client library: a stream computing the digest and size of what is written through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public class DigestComputingOutputStream extends FilterOutputStream {
	private final MessageDigest digest;
	private long size;
	private byte[] finalDigest;

	public DigestComputingOutputStream(MessageDigest digest, OutputStream out) {
		super(out);
		this.digest = digest;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		digest.update((byte) b);
		size++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		digest.update(b, off, len);
		size += len;
	}

	/** @return the number of bytes written so far */
	public long getContentSize() {
		return size;
	}

	/** @return the digest of all bytes written; write no more once it is asked for */
	public byte[] getFinalDigest() {
		if (finalDigest == null) {
			finalDigest = digest.digest();
		}
		return finalDigest.clone();
	}
}
