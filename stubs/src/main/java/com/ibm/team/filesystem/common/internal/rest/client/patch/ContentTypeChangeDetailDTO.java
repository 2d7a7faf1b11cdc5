// Stand-in for the file system common library: REST data type ContentTypeChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface ContentTypeChangeDetailDTO extends ChangeDetailDTO {
	String getAfterContentType();
	void setAfterContentType(String value);
	String getBeforeContentType();
	void setBeforeContentType(String value);
}
