// Stand-in for the file system common library: REST data type ReadScopeDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import com.ibm.team.repository.common.IItemHandle;

public interface ReadScopeDTO {
	String getReadScope();
	void setReadScope(String value);
	IItemHandle getDefersTo();
	void setDefersTo(IItemHandle value);
}
