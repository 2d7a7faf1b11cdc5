// Stand-in for the source-control common library: the component hierarchy of a workspace.
package com.ibm.team.scm.common;

import java.util.Collection;
import java.util.Map;

import com.ibm.team.repository.common.UUID;

public interface IComponentHierarchyResult {
	Collection<IComponentHierarchyNode> getRoots();

	/** @return the subcomponents by the item id of their parent */
	Map<UUID, Collection<IComponentHandle>> getParentToChildrenMap();

	/** @return the parents by the item id of their subcomponent */
	Map<UUID, Collection<IComponentHandle>> getChildToParentsMap();

	/** @return every component of the hierarchy by its item id */
	Map<UUID, IComponentHandle> getFlattenedElementsMap();
}
