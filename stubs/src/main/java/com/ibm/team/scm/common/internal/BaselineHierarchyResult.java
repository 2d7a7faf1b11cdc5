// Stand-in for the source-control common library: a baseline hierarchy, built from each baseline's child baselines.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSetHierarchyResult;

public class BaselineHierarchyResult implements IBaselineHierarchyResult, IBaselineSetHierarchyResult {
	private final List<IBaselineHierarchyNode> roots = new ArrayList<>();
	private final Map<UUID, Collection<IBaselineHandle>> parentToChildren;
	private final Map<UUID, IBaselineHandle> flattened = new LinkedHashMap<>();

	/**
	 * @param roots the baselines to start from
	 * @param parentToChildren the child baselines by the item id of their parent, for each baseline
	 *            below the roots that has any
	 */
	public BaselineHierarchyResult(Collection<IBaselineHandle> roots, Map<UUID, Collection<IBaselineHandle>> parentToChildren) {
		this.parentToChildren = parentToChildren;
		for (IBaselineHandle root : roots) {
			this.roots.add(node(root, new ArrayList<>()));
		}
	}

	private Node node(IBaselineHandle baseline, List<UUID> ancestors) {
		UUID id = baseline.getItemId();
		flattened.put(id, baseline);
		Node node = new Node(baseline, List.copyOf(ancestors), ancestors.contains(id));
		if (!node.inCycle) {
			ancestors.add(id);
			for (IBaselineHandle child : parentToChildren.getOrDefault(id, List.of())) {
				Node childNode = node(child, ancestors);
				node.children.add(childNode);
				node.branchContainsCycles |= childNode.inCycle || childNode.branchContainsCycles;
			}
			ancestors.remove(ancestors.size() - 1);
		}
		return node;
	}

	public Collection<IBaselineHierarchyNode> getRoots() {
		return roots;
	}

	public Map<UUID, Collection<IBaselineHandle>> getParentToChildrenMap() {
		return parentToChildren;
	}

	public Map<UUID, IBaselineHandle> getFlattenedElementsMap() {
		return flattened;
	}

	private static final class Node implements IBaselineHierarchyNode {
		final IBaselineHandle baseline;
		final List<UUID> ancestorPath;
		/** True when the baseline is one of its own ancestors; its children are then not followed. */
		final boolean inCycle;
		final List<IBaselineHierarchyNode> children = new ArrayList<>();
		boolean branchContainsCycles;

		Node(IBaselineHandle baseline, List<UUID> ancestorPath, boolean inCycle) {
			this.baseline = baseline;
			this.ancestorPath = ancestorPath;
			this.inCycle = inCycle;
		}

		public IBaselineHandle getBaselineHandle() {
			return baseline;
		}

		public Collection<IBaselineHierarchyNode> getChildren() {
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
