// Stand-in for the source-control common library: a component hierarchy, built from each component's subcomponents.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;

public class ComponentHierarchyResult implements IComponentHierarchyResult {
	private final List<IComponentHierarchyNode> roots = new ArrayList<>();
	private final Map<UUID, Collection<IComponentHandle>> parentToChildren;
	private final Map<UUID, Collection<IComponentHandle>> childToParents = new HashMap<>();
	private final Map<UUID, IComponentHandle> flattened = new LinkedHashMap<>();

	/**
	 * @param roots the components to start from
	 * @param parentToChildren the subcomponents by the item id of their parent, for each component
	 *            below the roots that has any
	 */
	public ComponentHierarchyResult(Collection<IComponentHandle> roots, Map<UUID, Collection<IComponentHandle>> parentToChildren) {
		this.parentToChildren = parentToChildren;
		for (IComponentHandle root : roots) {
			this.roots.add(node(root, new ArrayList<>()));
		}
	}

	private Node node(IComponentHandle component, List<UUID> ancestors) {
		UUID id = component.getItemId();
		flattened.put(id, component);
		Node node = new Node(component, List.copyOf(ancestors), ancestors.contains(id));
		if (!node.inCycle) {
			ancestors.add(id);
			for (IComponentHandle child : parentToChildren.getOrDefault(id, List.of())) {
				Collection<IComponentHandle> parents = childToParents.computeIfAbsent(child.getItemId(), k -> new ArrayList<>());
				if (!parents.contains(component)) {
					parents.add(component);
				}
				Node childNode = node(child, ancestors);
				node.children.add(childNode);
				node.branchContainsCycles |= childNode.inCycle || childNode.branchContainsCycles;
			}
			ancestors.remove(ancestors.size() - 1);
		}
		return node;
	}

	public Collection<IComponentHierarchyNode> getRoots() {
		return roots;
	}

	public Map<UUID, Collection<IComponentHandle>> getParentToChildrenMap() {
		return parentToChildren;
	}

	public Map<UUID, Collection<IComponentHandle>> getChildToParentsMap() {
		return childToParents;
	}

	public Map<UUID, IComponentHandle> getFlattenedElementsMap() {
		return flattened;
	}

	private static final class Node implements IComponentHierarchyNode {
		final IComponentHandle component;
		final List<UUID> ancestorPath;
		/** True when the component is one of its own ancestors; its children are then not followed. */
		final boolean inCycle;
		final List<IComponentHierarchyNode> children = new ArrayList<>();
		boolean branchContainsCycles;

		Node(IComponentHandle component, List<UUID> ancestorPath, boolean inCycle) {
			this.component = component;
			this.ancestorPath = ancestorPath;
			this.inCycle = inCycle;
		}

		public IComponentHandle getComponentHandle() {
			return component;
		}

		public Collection<IComponentHierarchyNode> getChildren() {
			return children;
		}

		public boolean isInCycle() {
			return inCycle;
		}

		public boolean isBranchContainsCycles() {
			return branchContainsCycles;
		}

		public List<UUID> getAncestorPath() {
			return ancestorPath;
		}
	}
}
