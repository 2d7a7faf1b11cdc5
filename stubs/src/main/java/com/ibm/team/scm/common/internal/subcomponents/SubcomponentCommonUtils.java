// Stand-in for the source-control common library: walks and checks component hierarchies.
package com.ibm.team.scm.common.internal.subcomponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IHierarchyNode;

public final class SubcomponentCommonUtils {
	private SubcomponentCommonUtils() {
	}

	/** Called for each node of a hierarchy. */
	public interface IHierarchyVisitor {
		/** @return true to visit the node's children */
		boolean visit(IHierarchyNode node);
	}

	/** Visits the nodes depth first from the roots, each component once. */
	public static void visitHierarchy(IComponentHierarchyResult hierarchy, IHierarchyVisitor visitor) {
		Set<UUID> visited = new HashSet<>();
		for (IComponentHierarchyNode root : hierarchy.getRoots()) {
			visit(root, visitor, visited);
		}
	}

	private static void visit(IHierarchyNode node, IHierarchyVisitor visitor, Set<UUID> visited) {
		if (visited.add(node.getComponentHandle().getItemId()) && visitor.visit(node)) {
			for (IComponentHierarchyNode child : node.getChildren()) {
				visit(child, visitor, visited);
			}
		}
	}

	/**
	 * @return the roots and those of their subcomponents whose parents all lie in that set, so that
	 *         no other hierarchy holds them
	 */
	public static Collection<UUID> determineUniqueHierarchy(Set<UUID> roots, Map<UUID, Collection<IComponentHandle>> parentToChildren) {
		Map<UUID, Set<UUID>> parents = new HashMap<>();
		parentToChildren.forEach((parent, children) -> {
			for (IComponentHandle child : children) {
				parents.computeIfAbsent(child.getItemId(), k -> new HashSet<>()).add(parent);
			}
		});
		Set<UUID> result = new LinkedHashSet<>(roots);
		List<UUID> toVisit = new ArrayList<>(roots);
		while (!toVisit.isEmpty()) {
			Collection<IComponentHandle> children = parentToChildren.get(toVisit.remove(toVisit.size() - 1));
			for (IComponentHandle child : children == null ? List.<IComponentHandle> of() : children) {
				UUID id = child.getItemId();
				if (!result.contains(id) && result.containsAll(parents.get(id))) {
					result.add(id);
					toVisit.add(id);
				}
			}
		}
		return result;
	}

	/**
	 * @param structure the subcomponents by parent id
	 * @param changedStructure the subcomponents by parent id that replace those of the structure
	 * @return the components that would have more than one parent
	 */
	public static Collection<IComponentHandle> inMultipleHierarchies(Map<UUID, IComponentHandle> components, Map<UUID, Collection<IComponentHandle>> structure, Map<UUID, Collection<IComponentHandle>> changedStructure) {
		Map<UUID, Collection<IComponentHandle>> merged = new HashMap<>(structure);
		merged.putAll(changedStructure);
		Map<UUID, Set<UUID>> parents = new HashMap<>();
		merged.forEach((parent, children) -> {
			for (IComponentHandle child : children) {
				parents.computeIfAbsent(child.getItemId(), k -> new HashSet<>()).add(parent);
			}
		});
		List<IComponentHandle> result = new ArrayList<>();
		components.forEach((id, component) -> {
			if (parents.getOrDefault(id, Set.of()).size() > 1) {
				result.add(component);
			}
		});
		return result;
	}
}
