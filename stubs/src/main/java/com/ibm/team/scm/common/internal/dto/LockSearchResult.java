// Stand-in for the source-control common library: the locks a search found, stream by stream, and the page after them.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.dto.ILockPageFetchDescriptor;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.ILockSearchResult2;
import com.ibm.team.scm.common.dto.IStreamLockReport;

public class LockSearchResult implements ILockSearchResult, ILockSearchResult2 {
	private final List<IStreamLockReport> reports;
	private final ILockPageFetchDescriptor nextFetchDescriptor;

	/** @param nextFetchDescriptor the next page, or null after the last page */
	public LockSearchResult(List<IStreamLockReport> reports, ILockPageFetchDescriptor nextFetchDescriptor) {
		this.reports = reports;
		this.nextFetchDescriptor = nextFetchDescriptor;
	}

	public List<IStreamLockReport> getReports() {
		return reports;
	}

	public ILockPageFetchDescriptor getNextFetchDescriptor() {
		return nextFetchDescriptor;
	}
}
