// Stand-in for the file system common library: REST data type ContentChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface ContentChangeDetailDTO extends ChangeDetailDTO {
	String getAfterContentHash();
	void setAfterContentHash(String value);
	String getBeforeContentHash();
	void setBeforeContentHash(String value);
}
