// Stand-in for the source-control common library: a component in a component hierarchy.
package com.ibm.team.scm.common;

import java.util.Collection;

public interface IHierarchyNode {
	IComponentHandle getComponentHandle();

	Collection<IComponentHierarchyNode> getChildren();
}
