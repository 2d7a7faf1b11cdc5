// Stand-in for the source-control common library: the baseline hierarchy below a baseline.
package com.ibm.team.scm.common;

import java.util.Collection;
import java.util.Map;

import com.ibm.team.repository.common.UUID;

public interface IBaselineHierarchyResult {
	Collection<IBaselineHierarchyNode> getRoots();

	/** @return the child baselines by the item id of their parent */
	Map<UUID, Collection<IBaselineHandle>> getParentToChildrenMap();

	/** @return every baseline of the hierarchy by its item id */
	Map<UUID, IBaselineHandle> getFlattenedElementsMap();
}
