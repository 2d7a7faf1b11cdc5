// Stand-in for the file system common library: REST data type LineDelimiterChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface LineDelimiterChangeDetailDTO extends ChangeDetailDTO {
	String getAfterLineDelimiter();
	void setAfterLineDelimiter(String value);
	String getBeforeLineDelimiter();
	void setBeforeLineDelimiter(String value);
}
