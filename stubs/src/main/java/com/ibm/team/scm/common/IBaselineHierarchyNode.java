// Stand-in for the source-control common library: a baseline in a baseline hierarchy.
package com.ibm.team.scm.common;

import java.util.Collection;
import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface IBaselineHierarchyNode {
	IBaselineHandle getBaselineHandle();

	Collection<IBaselineHierarchyNode> getChildren();

	boolean isInCycle();

	/** @return true when a cycle is reached below this node */
	boolean isBranchContainsCycles();

	/** @return the baseline ids from the root down to the parent */
	List<UUID> getAncestorPath();
}
