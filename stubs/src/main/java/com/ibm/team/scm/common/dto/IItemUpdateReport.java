// Stand-in for the source-control common library: how one versionable changed in a workspace.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemUpdateReport {
	IVersionableHandle item();

	IComponentHandle getComponent();

	/** @return the component the versionable was in before */
	IComponentHandle getPriorComponent();

	/** @return the state before, or null when it was added */
	IVersionableHandle getPreviousState();

	/** @return the state now, or null when it was deleted */
	IVersionableHandle getNewCurrentState();
}
