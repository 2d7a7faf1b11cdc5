// Stand-in for the source-control client library: the reports the server hands back, computed from its model.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IChangeHistoryDescriptor;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Conflict;
import com.ibm.team.scm.client.internal.ScmServer.Entry;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IComponentInfo;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.IPastComponentInfo;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.SyncTime;

final class Reports {
	private Reports() {
	}

	static final class ConflictReport implements IItemConflictReport {
		private final IComponentHandle component;
		private final Conflict conflict;

		ConflictReport(IComponentHandle component, Conflict conflict) {
			this.component = component;
			this.conflict = conflict;
		}

		public IVersionableHandle item() {
			IVersionableHandle any = conflict.selected() != null ? conflict.selected() : conflict.proposed() != null ? conflict.proposed() : conflict.ancestor();
			return (IVersionableHandle) any.getItemHandle();
		}

		public IComponentHandle getComponent() {
			return component;
		}

		public IVersionableHandle getSelectedContributorState() {
			return conflict.selected();
		}

		public IVersionableHandle getOriginalSelectedContributorState() {
			return conflict.original();
		}

		public IVersionableHandle getProposedContributorState() {
			return conflict.proposed();
		}

		public IVersionableHandle getCommonAncestorState() {
			return conflict.ancestor();
		}
	}

	/** The comparison of the configurations of two workspaces (or snapshots), component by component. */
	static final class SyncReport implements IChangeHistorySyncReport {
		private final ScmServer server;
		private final Map<UUID, Config> local, remote;
		private final int flags;
		private final IRepositoryDescriptor remoteRepository;

		SyncReport(ScmServer server, Map<UUID, Config> local, Map<UUID, Config> remote, int flags, IRepositoryDescriptor remoteRepository) {
			this.server = server;
			this.local = local;
			this.remote = remote;
			this.flags = flags;
			this.remoteRepository = remoteRepository;
		}

		private IComponentHandle component(UUID id) {
			return server.handle(IComponent.ITEM_TYPE, id, null);
		}

		private List<IComponentHandle> components(Map<UUID, Config> configs) {
			List<IComponentHandle> result = new ArrayList<>();
			for (UUID id : configs.keySet()) {
				result.add(component(id));
			}
			return result;
		}

		public List<IComponentHandle> localComponents() {
			return components(local);
		}

		public List<IComponentHandle> remoteComponents() {
			return components(remote);
		}

		private Map<IComponentHandle, IBaselineHandle> bases(Map<UUID, Config> configs) {
			Map<IComponentHandle, IBaselineHandle> result = new LinkedHashMap<>();
			for (Config c : configs.values()) {
				result.put(component(c.component), c.basis() == null ? null : server.handle(IBaseline.ITEM_TYPE, c.basis(), null));
			}
			return result;
		}

		public Map<IComponentHandle, IBaselineHandle> localBases() {
			return bases(local);
		}

		public Map<IComponentHandle, IBaselineHandle> remoteBases() {
			return bases(remote);
		}

		public IBaselineHandle commonBaseline(IComponentHandle component) {
			Config l = local.get(component.getItemId()), r = remote.get(component.getItemId());
			if (l == null || r == null) {
				return null;
			}
			for (int i = l.baselines.size() - 1; i >= 0; i--) {
				if (r.baselines.contains(l.baselines.get(i))) {
					return server.handle(IBaseline.ITEM_TYPE, l.baselines.get(i), null);
				}
			}
			return null;
		}

		private List<IBaselineHandle> baselines(Config from, Config other) {
			List<IBaselineHandle> result = new ArrayList<>();
			if (from != null) {
				for (UUID id : from.baselines) {
					if (other == null || !other.baselines.contains(id)) {
						result.add(server.handle(IBaseline.ITEM_TYPE, id, null));
					}
				}
			}
			return result;
		}

		public List<IBaselineHandle> incomingBaselines(IComponentHandle component) {
			return baselines(remote.get(component.getItemId()), local.get(component.getItemId()));
		}

		public List<IBaselineHandle> outgoingBaselines(IComponentHandle component) {
			return baselines(local.get(component.getItemId()), remote.get(component.getItemId()));
		}

		/** @return the change sets of from's history not in other's, leaving out those of except's basis */
		private List<IChangeSetHandle> changeSets(Config from, Config other, boolean afterBasis) {
			List<IChangeSetHandle> result = new ArrayList<>();
			if (from == null) {
				return result;
			}
			Config basis = afterBasis && from.basis() != null ? server.baselines.get(from.basis()) : null;
			for (Entry e : from.history.values()) {
				UUID id = e.changeSet().getItemId();
				if ((other == null || !other.history.containsKey(id)) && (basis == null || !basis.history.containsKey(id))) {
					result.add(e.changeSet());
				}
			}
			return result;
		}

		public List<IChangeSetHandle> incomingChangeSets() {
			List<IChangeSetHandle> result = new ArrayList<>();
			for (UUID id : remote.keySet()) {
				result.addAll(changeSets(remote.get(id), local.get(id), false));
			}
			return result;
		}

		public List<IChangeSetHandle> incomingChangeSets(IComponentHandle component) {
			return changeSets(remote.get(component.getItemId()), local.get(component.getItemId()), false);
		}

		public List<IChangeSetHandle> incomingChangeSetsAfterBasis(IComponentHandle component) {
			return changeSets(remote.get(component.getItemId()), local.get(component.getItemId()), true);
		}

		public List<IChangeSetHandle> outgoingChangeSets() {
			List<IChangeSetHandle> result = new ArrayList<>();
			for (UUID id : local.keySet()) {
				result.addAll(changeSets(local.get(id), remote.get(id), false));
			}
			return result;
		}

		public List<IChangeSetHandle> outgoingChangeSets(IComponentHandle component) {
			return changeSets(local.get(component.getItemId()), remote.get(component.getItemId()), false);
		}

		public List<IChangeSetHandle> outgoingChangeSetsAfterBasis(IComponentHandle component) {
			return changeSets(local.get(component.getItemId()), remote.get(component.getItemId()), true);
		}

		/** @return the components both sides have but whose histories share no baseline */
		private List<IComponentHandle> replaced() {
			List<IComponentHandle> result = new ArrayList<>();
			for (UUID id : local.keySet()) {
				if (remote.containsKey(id) && commonBaseline(component(id)) == null) {
					result.add(component(id));
				}
			}
			return result;
		}

		public List<IComponentHandle> getIncomingReplacedComponents() {
			return replaced();
		}

		public List<IComponentHandle> getOutgoingReplacedComponents() {
			return replaced();
		}

		public int getFlags() {
			return flags;
		}

		public IRepositoryDescriptor getRemoteRepositoryInfo() {
			return remoteRepository;
		}
	}

	/** A basis a component had in a workspace. */
	static class ComponentInfo implements IComponentInfo {
		private final IBaselineHandle basis;
		private final IContributorHandle by;
		private final Date date;

		ComponentInfo(ScmServer server, ScmServer.Basis basis) {
			this.basis = basis.baseline() == null ? null : server.handle(IBaseline.ITEM_TYPE, basis.baseline(), null);
			this.by = basis.by();
			this.date = basis.date();
		}

		public IBaselineHandle basis() {
			return basis;
		}

		public IContributorHandle deliveredBy() {
			return by;
		}

		public Date deliveryDate() {
			return date;
		}
	}

	static final class CurrentComponentInfo extends ComponentInfo implements ICurrentComponentInfo {
		private final IComponentHandle component;
		private final Config config;
		private final Config basis;

		CurrentComponentInfo(ScmServer server, Config config) {
			super(server, config.trail.isEmpty() ? new ScmServer.Basis(config.basis(), null, null) : config.trail.get(config.trail.size() - 1));
			this.component = server.handle(IComponent.ITEM_TYPE, config.component, null);
			this.config = config;
			this.basis = config.basis() == null ? null : server.baselines.get(config.basis());
		}

		public IComponentHandle getComponent() {
			return component;
		}

		public ISyncTime configurationTime() {
			return new SyncTime(config.configTime);
		}

		public ISyncTime changeHistoryTime() {
			return new SyncTime(config.historyTime);
		}

		public long numBasisInHistory() {
			return config.trail.size();
		}

		public boolean isHierarchyDivergedFromBasis() {
			return basis != null && !basis.children.equals(config.children);
		}
	}

	static final class PastComponentInfo implements IPastComponentInfo {
		private final IComponentHandle component;
		private final long count;

		PastComponentInfo(IComponentHandle component, long count) {
			this.component = component;
			this.count = count;
		}

		public IComponentHandle component() {
			return component;
		}

		public long numBasisInHistory() {
			return count;
		}
	}

	static final class NameItemPair implements INameItemPair {
		private final String name;
		private final IVersionableHandle item;

		NameItemPair(String name, IVersionableHandle item) {
			this.name = name;
			this.item = item;
		}

		public String getName() {
			return name;
		}

		public IVersionableHandle getItem() {
			return item;
		}
	}

	static final class AncestorReport implements IAncestorReport {
		private final List<INameItemPair> pairs;

		AncestorReport(List<INameItemPair> pairs) {
			this.pairs = pairs;
		}

		public List<INameItemPair> getNameItemPairs() {
			return pairs;
		}
	}

	/** A component hierarchy, walked down from its roots. */
	static final class Hierarchy implements IComponentHierarchyResult {
		final List<IComponentHierarchyNode> roots = new ArrayList<>();
		final Map<UUID, Collection<IComponentHandle>> parentToChildren = new LinkedHashMap<>();
		final Map<UUID, Collection<IComponentHandle>> childToParents = new LinkedHashMap<>();
		final Map<UUID, IComponentHandle> flattened = new LinkedHashMap<>();

		/**
		 * @param children the subcomponents of each component
		 */
		Hierarchy(ScmServer server, Collection<UUID> roots, Map<UUID, ? extends Collection<UUID>> children) {
			for (UUID root : roots) {
				this.roots.add(node(server, root, children, new ArrayList<>()));
			}
		}

		private Node node(ScmServer server, UUID id, Map<UUID, ? extends Collection<UUID>> children, List<UUID> path) {
			IComponentHandle handle = server.handle(IComponent.ITEM_TYPE, id, null);
			flattened.put(id, handle);
			Node node = new Node(handle, path.contains(id), new ArrayList<>(path));
			if (node.inCycle) {
				return node;
			}
			List<UUID> pathBelow = new ArrayList<>(path);
			pathBelow.add(id);
			Collection<UUID> kids = children.get(id);
			for (UUID child : kids == null ? List.<UUID> of() : kids) {
				IComponentHandle childHandle = server.handle(IComponent.ITEM_TYPE, child, null);
				parentToChildren.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(childHandle);
				childToParents.computeIfAbsent(child, k -> new LinkedHashSet<>()).add(handle);
				Node childNode = node(server, child, children, pathBelow);
				node.children.add(childNode);
				node.cycleBelow |= childNode.inCycle || childNode.cycleBelow;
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

		static final class Node implements IComponentHierarchyNode {
			final IComponentHandle component;
			final boolean inCycle;
			boolean cycleBelow;
			final List<UUID> path;
			final List<IComponentHierarchyNode> children = new ArrayList<>();

			Node(IComponentHandle component, boolean inCycle, List<UUID> path) {
				this.component = component;
				this.inCycle = inCycle;
				this.path = path;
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
				return cycleBelow;
			}

			public List<UUID> getAncestorPath() {
				return path;
			}
		}
	}

	static final class HierarchyUpdate implements IComponentHierarchyUpdateResult {
		private final IChangeSetHandle changeSet;
		private final Collection<IComponentHandle> children;
		private final IUpdateReport report;

		HierarchyUpdate(IChangeSetHandle changeSet, Collection<IComponentHandle> children, IUpdateReport report) {
			this.changeSet = changeSet;
			this.children = children;
			this.report = report;
		}

		public IChangeSetHandle getAffectedChangeSet() {
			return changeSet;
		}

		public Collection<IComponentHandle> getUpdatedChildren() {
			return children;
		}

		public IUpdateReport getReport() {
			return report;
		}
	}

	/** A baseline hierarchy: a baseline and, below it, the baselines of its subcomponents. */
	static final class BaselineHierarchy implements IBaselineHierarchyResult {
		final List<IBaselineHierarchyNode> roots = new ArrayList<>();
		final Map<UUID, Collection<IBaselineHandle>> parentToChildren = new LinkedHashMap<>();
		final Map<UUID, IBaselineHandle> flattened = new LinkedHashMap<>();

		BaselineHierarchy(ScmServer server, UUID root) {
			roots.add(node(server, root, new ArrayList<>()));
		}

		private BNode node(ScmServer server, UUID id, List<UUID> path) {
			IBaselineHandle handle = server.handle(IBaseline.ITEM_TYPE, id, null);
			flattened.put(id, handle);
			BNode node = new BNode(handle, path.contains(id), new ArrayList<>(path));
			Config frozen = server.baselines.get(id);
			if (node.inCycle || frozen == null) {
				return node;
			}
			List<UUID> below = new ArrayList<>(path);
			below.add(id);
			for (UUID childBaseline : new LinkedHashSet<>(frozen.childBaselines.values())) {
				{
					parentToChildren.computeIfAbsent(id, k -> new ArrayList<>()).add(server.handle(IBaseline.ITEM_TYPE, childBaseline, null));
					BNode childNode = node(server, childBaseline, below);
					node.children.add(childNode);
					node.cycleBelow |= childNode.inCycle || childNode.cycleBelow;
				}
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

		static final class BNode implements IBaselineHierarchyNode {
			final IBaselineHandle baseline;
			final boolean inCycle;
			boolean cycleBelow;
			final List<UUID> path;
			final List<IBaselineHierarchyNode> children = new ArrayList<>();

			BNode(IBaselineHandle baseline, boolean inCycle, List<UUID> path) {
				this.baseline = baseline;
				this.inCycle = inCycle;
				this.path = path;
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
				return cycleBelow;
			}

			public List<UUID> getAncestorPath() {
				return path;
			}
		}
	}

	static final class HistoryDescriptor implements IChangeHistoryDescriptor {
		private final List<IChangeHistoryEntryChange> recent;
		private final IChangeHistory previous;

		HistoryDescriptor(List<IChangeHistoryEntryChange> recent, IChangeHistory previous) {
			this.recent = recent;
			this.previous = previous;
		}

		public List<IChangeHistoryEntryChange> recent() {
			return recent;
		}

		public IChangeHistory previousHistory() {
			return previous;
		}
	}
}
