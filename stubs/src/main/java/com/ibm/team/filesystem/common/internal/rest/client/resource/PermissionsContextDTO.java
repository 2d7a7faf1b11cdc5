// Stand-in for the file system common library: REST data type PermissionsContextDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.repository.common.IItemHandle;

public interface PermissionsContextDTO {
	IItemHandle getReadContext();
	void setReadContext(IItemHandle value);
	boolean isAccessible();
	void setAccessible(boolean value);
}
