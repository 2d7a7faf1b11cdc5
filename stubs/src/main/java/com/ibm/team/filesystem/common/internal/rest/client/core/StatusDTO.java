// Stand-in for the file system common library: REST data type StatusDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface StatusDTO {
	String getPluginId();
	void setPluginId(String value);
	int getSeverity();
	void setSeverity(int value);
	int getCode();
	void setCode(int value);
	String getMessage();
	void setMessage(String value);
	ExceptionDTO getException();
	void setException(ExceptionDTO value);
	List<StatusDTO> getChildren();
}
