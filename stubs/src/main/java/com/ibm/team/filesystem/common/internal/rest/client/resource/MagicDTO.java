// Stand-in for the file system common library: REST data type MagicDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface MagicDTO {
	String getPattern();
	void setPattern(String value);
	String getEncoding();
	void setEncoding(String value);
	String getLineDelimiter();
	void setLineDelimiter(String value);
	String getMimeType();
	void setMimeType(String value);
	boolean isBuiltIn();
	void setBuiltIn(boolean value);
}
