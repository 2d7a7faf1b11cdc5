// Stand-in for the repository common library: a checksum of content.
package com.ibm.team.repository.common.utils;

import java.io.Serializable;

public final class HashCode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long value;

	public HashCode(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HashCode && ((HashCode) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
