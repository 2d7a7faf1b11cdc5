// Stand-in for the source-control common library: a versionable in conflict and the states involved.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemConflictReport {
	IVersionableHandle item();

	IComponentHandle getComponent();

	/** @return the state in the workspace */
	IVersionableHandle getSelectedContributorState();

	/** @return the state the workspace had before the conflict was merged */
	IVersionableHandle getOriginalSelectedContributorState();

	/** @return the incoming state */
	IVersionableHandle getProposedContributorState();

	IVersionableHandle getCommonAncestorState();
}
