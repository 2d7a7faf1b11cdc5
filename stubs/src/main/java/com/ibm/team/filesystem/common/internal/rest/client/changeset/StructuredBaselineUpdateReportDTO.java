// Stand-in for the file system common library: REST data type StructuredBaselineUpdateReportDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface StructuredBaselineUpdateReportDTO {
	int getBaselineId();
	void setBaselineId(int value);
	String getBaselineItemId();
	void setBaselineItemId(String value);
	String getBaselineName();
	void setBaselineName(String value);
}
