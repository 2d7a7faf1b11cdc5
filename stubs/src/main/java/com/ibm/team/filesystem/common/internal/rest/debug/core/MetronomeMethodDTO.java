// Stand-in for the file system common library: REST data type MetronomeMethodDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

public interface MetronomeMethodDTO {
	String getName();
	void setName(String value);
	long getCallCount();
	void setCallCount(long value);
	long getElapsedTime();
	void setElapsedTime(long value);
}
