// Stand-in for the source-control common library: a component in a workspace's component hierarchy.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface IComponentHierarchyNode extends IHierarchyNode {
	boolean isInCycle();

	/** @return true when a cycle is reached below this node */
	boolean isBranchContainsCycles();

	/** @return the component ids from the root down to the parent */
	List<UUID> getAncestorPath();
}
