// Stand-in for the file system common library: REST data type ExecuteBitChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface ExecuteBitChangeDetailDTO extends ChangeDetailDTO {
	boolean isExecutable();
	void setExecutable(boolean value);
}
