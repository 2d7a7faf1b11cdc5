// Stand-in for the file system common library: REST data type StackTraceElementDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface StackTraceElementDTO {
	String getFileName();
	void setFileName(String value);
	int getLineNumber();
	void setLineNumber(int value);
	String getClassName();
	void setClassName(String value);
	String getMethodName();
	void setMethodName(String value);
}
