// Stand-in for the source-control common library: the locks a search found, stream by stream.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface ILockSearchResult {
	List<IStreamLockReport> getReports();
}
