// Stand-in for the file system common library: REST data type ChangeSummaryDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface ChangeSummaryDTO {
	String getNewPathHint();
	void setNewPathHint(String value);
	String getAfterStateId();
	void setAfterStateId(String value);
	String getBeforeStateId();
	void setBeforeStateId(String value);
	String getLastMergeState();
	void setLastMergeState(String value);
	String getPathHint();
	void setPathHint(String value);
}
