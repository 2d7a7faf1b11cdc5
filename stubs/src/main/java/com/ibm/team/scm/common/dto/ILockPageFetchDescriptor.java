// Stand-in for the source-control common library: which page of a lock search to fetch.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.internal.dto.LockPageFetchDescriptor;

public interface ILockPageFetchDescriptor {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		/** @return the first page, of at most that many locks */
		public ILockPageFetchDescriptor maxEntries(int maxEntries) {
			return new LockPageFetchDescriptor(maxEntries, 0);
		}
	}

	int getMaxEntries();

	/** @return how many locks the pages before this one hold */
	int getStartIndex();
}
