// Stand-in for the file system common library: REST data type FilePropertiesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface FilePropertiesDTO {
	String getContentType();
	void setContentType(String value);
	String getLineDelimiter();
	void setLineDelimiter(String value);
	String getOriginalContentType();
	void setOriginalContentType(String value);
	String getOriginalLineDelimiter();
	void setOriginalLineDelimiter(String value);
	boolean isExecutable();
	void setExecutable(boolean value);
	String getEncoding();
	void setEncoding(String value);
	boolean isOriginalExecutable();
	void setOriginalExecutable(boolean value);
	String getOriginalEncoding();
	void setOriginalEncoding(String value);
}
