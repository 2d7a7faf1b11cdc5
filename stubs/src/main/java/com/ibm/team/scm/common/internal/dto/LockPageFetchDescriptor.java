// Stand-in for the source-control common library: which page of a lock search to fetch.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ILockPageFetchDescriptor;

public class LockPageFetchDescriptor implements ILockPageFetchDescriptor {
	private final int maxEntries;
	private final int startIndex;

	public LockPageFetchDescriptor(int maxEntries, int startIndex) {
		this.maxEntries = maxEntries;
		this.startIndex = startIndex;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public int getStartIndex() {
		return startIndex;
	}
}
