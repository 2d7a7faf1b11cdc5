// Stand-in for the file system common library: REST data type BaselineHistoryEntryDTO.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;

public interface BaselineHistoryEntryDTO {
	BaselineDTO getBaseline();
	void setBaseline(BaselineDTO value);
	String getDeliveredByItemId();
	void setDeliveredByItemId(String value);
	long getDeliveryDate();
	void setDeliveryDate(long value);
}
