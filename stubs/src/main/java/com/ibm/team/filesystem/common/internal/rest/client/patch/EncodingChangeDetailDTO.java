// Stand-in for the file system common library: REST data type EncodingChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface EncodingChangeDetailDTO extends ChangeDetailDTO {
	String getAfterCharacterEncoding();
	void setAfterCharacterEncoding(String value);
	String getBeforeCharacterEncoding();
	void setBeforeCharacterEncoding(String value);
}
