// Stand-in for the source-control common library: the locked versionables of one component.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;

public interface IComponentLockReport {
	IComponentHandle getComponent();

	List<IVersionableLock> getLocks();
}
