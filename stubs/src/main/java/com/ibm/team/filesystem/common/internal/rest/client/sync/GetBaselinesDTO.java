// Stand-in for the file system common library: REST data type GetBaselinesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import java.util.List;

public interface GetBaselinesDTO {
	List<BaselineDTO> getBaselinesInRepository();
	List<BaselineHistoryEntryDTO> getBaselineHistoryEntriesInWorkspace();
	long getTotalEntries();
	void setTotalEntries(long value);
}
