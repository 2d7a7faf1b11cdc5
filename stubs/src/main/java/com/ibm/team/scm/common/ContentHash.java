// Stand-in for the source-control common library: the SHA-256 hash of some content, written as 43 base64url characters.
package com.ibm.team.scm.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;

public final class ContentHash {
	private static final String ALGORITHM = "SHA-256"; //$NON-NLS-1$

	private final byte[] digest;

	private ContentHash(byte[] digest) {
		this.digest = digest;
	}

	/** @return a new digest of the algorithm content hashes use */
	public static MessageDigest getHashDigest() throws ContentHashAlgorithmException {
		try {
			return MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ContentHashAlgorithmException(e);
		}
	}

	/** @return a stream hashing what is read through it */
	public static DigestComputingInputStream getDigestComputingStream(InputStream in) throws ContentHashAlgorithmException {
		return new DigestComputingInputStream(getHashDigest(), in);
	}

	/** @return a stream hashing what is written through it */
	public static DigestComputingOutputStream getDigestComputingOutputStream(OutputStream out) throws ContentHashAlgorithmException {
		return new DigestComputingOutputStream(getHashDigest(), out);
	}

	/** @return the hash of the rest of the stream, which is not closed */
	public static ContentHash valueOf(InputStream in) throws ContentHashAlgorithmException, IOException {
		MessageDigest digest = getHashDigest();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			digest.update(buffer, 0, n);
		}
		return new ContentHash(digest.digest());
	}

	/** @param digest a digest made by {@link #getHashDigest()} */
	public static ContentHash valueOf(byte[] digest) {
		return new ContentHash(digest.clone());
	}

	/**
	 * @param text a hash written by {@link #toString()}, or null (none: null)
	 * @throws IllegalArgumentException if it is not one
	 */
	public static ContentHash valueOf(String text) {
		return text == null ? null : new ContentHash(Base64.getUrlDecoder().decode(text));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ContentHash && Arrays.equals(((ContentHash) obj).digest, digest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}

	@Override
	public String toString() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}
}
