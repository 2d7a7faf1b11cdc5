// Stand-in for the repository common library: 128-bit unique ids, written as "_" and 22 base64url characters.
package com.ibm.team.repository.common;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;

public final class UUID implements Serializable, Comparable<UUID> {
	private static final long serialVersionUID = 1L;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final long high;
	private final long low;

	private UUID(long high, long low) {
		this.high = high;
		this.low = low;
	}

	public static UUID generate() {
		return new UUID(RANDOM.nextLong(), RANDOM.nextLong());
	}

	/**
	 * @throws IllegalArgumentException if the text is not an id written by {@link #getUuidValue()}
	 */
	public static UUID valueOf(String value) {
		if (value == null || value.length() != 23 || value.charAt(0) != '_') {
			throw new IllegalArgumentException("Not a UUID: " + value); //$NON-NLS-1$
		}
		ByteBuffer bytes = ByteBuffer.wrap(Base64.getUrlDecoder().decode(value.substring(1)));
		return new UUID(bytes.getLong(), bytes.getLong());
	}

	public String getUuidValue() {
		byte[] bytes = ByteBuffer.allocate(16).putLong(high).putLong(low).array();
		return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UUID && ((UUID) obj).high == high && ((UUID) obj).low == low;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(high) ^ Long.hashCode(low);
	}

	public int compareTo(UUID other) {
		int result = Long.compare(high, other.high);
		return result != 0 ? result : Long.compare(low, other.low);
	}

	@Override
	public String toString() {
		return getUuidValue();
	}
}
