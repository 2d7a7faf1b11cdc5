// Stand-in for the source-control common library: one page of the locks a search found.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface ILockSearchResult2 {
	List<IStreamLockReport> getReports();

	/** @return the next page to fetch, or null after the last page */
	ILockPageFetchDescriptor getNextFetchDescriptor();
}
