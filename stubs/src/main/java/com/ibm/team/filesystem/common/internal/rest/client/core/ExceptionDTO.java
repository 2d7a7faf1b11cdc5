// Stand-in for the file system common library: REST data type ExceptionDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface ExceptionDTO {
	String getMessage();
	void setMessage(String value);
	List<StackTraceElementDTO> getStackTrace();
	ExceptionDTO getCause();
	void setCause(ExceptionDTO value);
}
