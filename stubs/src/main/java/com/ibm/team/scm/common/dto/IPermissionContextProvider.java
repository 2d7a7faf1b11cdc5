// Stand-in for the source-control common library: the process area or access group whose members may read something.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IItemHandle;

public interface IPermissionContextProvider {
	IItemHandle getReadContext();
}
