// Stand-in for the file system common library: REST data type MetronomeServiceDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

import java.util.List;

public interface MetronomeServiceDTO {
	String getName();
	void setName(String value);
	long getCallCount();
	void setCallCount(long value);
	long getElapsedTime();
	void setElapsedTime(long value);
	List<MetronomeMethodDTO> getMethods();
}
