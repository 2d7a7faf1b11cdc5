// Stand-in for the source-control common library: a sync time, a number counting the states of a component.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ISyncTime;

public class SyncTime implements ISyncTime {
	private final long value;

	public SyncTime(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SyncTime && ((SyncTime) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	/** @return the value as text, read back by {@link ISyncTime.Factory#createFrom(String)} */
	@Override
	public String toString() {
		return Long.toString(value);
	}
}
