// Stand-in for the source-control client library: the workspace manager of one repository, working on the in-memory server model.
package com.ibm.team.scm.client.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IItemCustomAttributes;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Ws;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentReference;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.dto.ILockPageFetchDescriptor;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.ILockSearchResult2;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.LockPageFetchDescriptor;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.flow.FlowTable;

public class WorkspaceManager extends EventSource implements IWorkspaceManager {
	private final TeamRepository repo;
	final ScmServer server;
	private final Map<UUID, WorkspaceConnection> workspaces = new LinkedHashMap<>();
	private final Map<UUID, BaselineConnection> baselines = new LinkedHashMap<>();
	private final ScmService service;

	public WorkspaceManager(TeamRepository repo) {
		this.repo = repo;
		this.server = ScmServer.of(repo);
		this.service = new ScmService(server);
	}

	public ITeamRepository teamRepository() {
		return repo;
	}

	/** @return the source-control service of the server */
	public IScmService getServerConfigurationService() {
		return service;
	}

	void fireSuspended() {
		queueEvent(new PropertyChangeEvent(this, "suspended", this, "suspended")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IVersionableManager versionableManager() {
		return new IVersionableManager() {
			public IVersionable fetchCompleteState(IVersionableHandle state, IProgressMonitor monitor) throws TeamRepositoryException {
				IVersionable result = server.state(state);
				if (result == null) {
					throw new ItemNotFoundException(state);
				}
				return result;
			}

			public List<IVersionable> fetchCompleteStates(List<? extends IVersionableHandle> states, IProgressMonitor monitor) throws TeamRepositoryException {
				List<IVersionable> result = new ArrayList<>();
				for (IVersionableHandle state : states) {
					result.add(fetchCompleteState(state, monitor));
				}
				return result;
			}
		};
	}

	// ---- connections

	public synchronized IWorkspaceConnection getWorkspaceConnection(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
		WorkspaceConnection connection = workspaces.get(workspace.getItemId());
		if (connection == null) {
			IItem item = repo.fetchCurrent(workspace.getItemId());
			if (!(item instanceof IWorkspace) || !server.workspaces.containsKey(workspace.getItemId())) {
				throw new ItemNotFoundException(workspace);
			}
			workspaces.put(workspace.getItemId(), connection = new WorkspaceConnection(this, (IWorkspace) item));
		}
		return connection;
	}

	public List<IWorkspaceConnection> getWorkspaceConnections(List<? extends IWorkspaceHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IWorkspaceConnection> result = new ArrayList<>();
		for (IWorkspaceHandle h : handles) {
			result.add(getWorkspaceConnection(h, monitor));
		}
		return result;
	}

	public synchronized IBaselineConnection getBaselineConnection(IBaselineHandle baseline, IProgressMonitor monitor) throws TeamRepositoryException {
		BaselineConnection connection = baselines.get(baseline.getItemId());
		if (connection == null) {
			IItem item = repo.fetchCurrent(baseline.getItemId());
			if (!(item instanceof IBaseline) || !server.baselines.containsKey(baseline.getItemId())) {
				throw new ItemNotFoundException(baseline);
			}
			baselines.put(baseline.getItemId(), connection = new BaselineConnection(this, (IBaseline) item));
		}
		return connection;
	}

	public List<IBaselineConnection> getBaselineConnections(List<? extends IBaselineHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IBaselineConnection> result = new ArrayList<>();
		for (IBaselineHandle h : handles) {
			result.add(getBaselineConnection(h, monitor));
		}
		return result;
	}

	public synchronized List<IWorkspaceConnection> knownWorkspaceConnections() {
		return new ArrayList<>(workspaces.values());
	}

	public synchronized List<IBaselineConnection> knownBaselineConnections() {
		return new ArrayList<>(baselines.values());
	}

	// ---- workspaces and components

	/** Makes a workspace or stream with the components' configurations (none if null) and a flow to the target. */
	private IWorkspaceConnection create(IAuditableHandle owner, String name, String description, boolean stream, Map<UUID, Config> components, IWorkspaceHandle flowTarget) throws TeamRepositoryException {
		IWorkspace saved;
		synchronized (server) {
			Workspace w = (Workspace) IWorkspace.ITEM_TYPE.createItem();
			w.setOwner(owner);
			w.setName(name);
			w.setDescription(description);
			w.setStream(stream);
			saved = repo.saveItem(w);
			Ws ws = new Ws(saved.getItemId());
			if (flowTarget != null) {
				FlowTable flows = (FlowTable) ws.flowTable;
				flows.setCurrent(flows.addAcceptFlow(flowTarget, null, null, new ArrayList<>(), null));
				flows.setDefault(flows.getAcceptFlow(flowTarget));
				flows.setCurrent(flows.addDeliverFlow(flowTarget, null, null, new ArrayList<>(), null));
				flows.setDefault(flows.getDeliverFlow(flowTarget));
			}
			server.workspaces.put(ws.id, ws);
			if (components != null) {
				Map<UUID, Config> seeded = new LinkedHashMap<>();
				for (Config c : components.values()) {
					seeded.put(c.component, server.seeded(c));
				}
				server.install(ws, seeded);
			}
		}
		return getWorkspaceConnection((IWorkspaceHandle) saved.getItemHandle(), null);
	}

	public IWorkspaceConnection createWorkspace(IContributorHandle owner, String name, String description, IHistoryReference seed, IProgressMonitor monitor) throws TeamRepositoryException {
		return create(owner, name, description, false, server.resolve(seed), seed instanceof IWorkspaceHandle w ? w : null);
	}

	public IWorkspaceConnection createWorkspace(IContributorHandle owner, String name, String description, IWorkspaceConnection seed, IWorkspaceConnection flowTarget, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkspaceConnection target = flowTarget != null ? flowTarget : seed;
		return create(owner, name, description, false, seed == null ? null : ((WorkspaceConnection) seed).configs(null), target == null ? null : (IWorkspaceHandle) target.getResolvedWorkspace().getItemHandle());
	}

	public IWorkspaceConnection createStream(IProcessAreaHandle owner, String name, String description, IProgressMonitor monitor) throws TeamRepositoryException {
		return create(owner, name, description, true, null, null);
	}

	public IComponent createComponent(String name, IAuditableHandle owner, IProgressMonitor monitor) {
		IComponent component = server.createComponent(name);
		synchronized (server) {
			server.componentOwners.put(component.getItemId(), owner);
			server.componentScopes.put(component.getItemId(), IReadScope.FACTORY.createPublicScope());
		}
		return component;
	}

	public List<IAuditableHandle> findOwnersForComponents(List<? extends IComponentHandle> components, IProgressMonitor monitor) {
		List<IAuditableHandle> result = new ArrayList<>();
		synchronized (server) {
			for (IComponentHandle c : components) {
				result.add(server.componentOwners.get(c.getItemId()));
			}
		}
		return result;
	}

	public List<IReadScope> findReadScopeForComponents(List<? extends IComponentHandle> components, IProgressMonitor monitor) {
		List<IReadScope> result = new ArrayList<>();
		synchronized (server) {
			for (IComponentHandle c : components) {
				result.add(server.componentScopes.get(c.getItemId()));
			}
		}
		return result;
	}

	private void updateComponent(IComponentHandle component, Consumer<Component> edit) throws TeamRepositoryException {
		synchronized (server) {
			Component wc = (Component) ((IComponent) server.item(component)).getWorkingCopy();
			edit.accept(wc);
			repo.saveItem(wc);
		}
	}

	public void renameComponent(IComponentHandle component, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		updateComponent(component, c -> c.setName(name));
	}

	public void setComponentOwnerAndVisibility(IComponentHandle component, IAuditableHandle owner, IReadScope scope, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			server.item(component);
			if (owner != null && owner != IScmService.NOOP_OWNER) {
				server.componentOwners.put(component.getItemId(), owner);
			}
			if (scope != null && scope != IScmService.DEFAULT_VISIBILITY) {
				server.componentScopes.put(component.getItemId(), scope);
			}
		}
	}

	private static void edit(Map<String, Object> attributes, Map<String, Object> set, String[] unset) {
		if (set != null) {
			attributes.putAll(set);
		}
		if (unset != null) {
			for (String key : unset) {
				attributes.remove(key);
			}
		}
	}

	public void setComponentCustomAttributes(IComponentHandle component, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException {
		updateComponent(component, c -> edit(c.getCustomAttributes(), set, unset));
	}

	public void setChangeSetCustomAttributes(IChangeSetHandle changeSet, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			ChangeSet wc = (ChangeSet) ((IChangeSet) server.item(changeSet)).getWorkingCopy();
			edit(wc.getCustomAttributes(), set, unset);
			repo.saveItem(wc);
		}
	}

	// ---- searches

	public List<IChangeSetHandle> findChangeSets(IChangeSetSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IChangeSetHandle> result = new ArrayList<>();
		Set<UUID> inContext = null;
		synchronized (server) {
			if (criteria.getContext() != null) {
				inContext = new java.util.HashSet<>();
				for (Config c : criteria.getContext() instanceof IWorkspaceHandle w ? server.ws(w).configs.values() : List.of(server.baseline(criteria.getContext().getItemId()))) {
					inContext.addAll(c.history.keySet());
				}
			}
		}
		for (IChangeSet cs : repo.<IChangeSet> currentItems(IChangeSet.ITEM_TYPE)) {
			if (result.size() >= max) {
				break;
			}
			if (inContext != null && !inContext.contains(cs.getItemId())) {
				continue;
			}
			IVersionableHandle item = criteria.getItem();
			if (item == null || cs.changes().stream().anyMatch(ch -> matches(ch, item, criteria.isSearchIntermediatesForItem()))) {
				result.add((IChangeSetHandle) cs.getItemHandle());
			}
		}
		return result;
	}

	/** A change matches the item; with a state named, only if it leads to that state (or passes it, for intermediates). */
	private static boolean matches(IChange change, IVersionableHandle item, boolean intermediates) {
		if (!change.item().getItemId().equals(item.getItemId())) {
			return false;
		}
		if (!item.hasStateId()) {
			return true;
		}
		return ScmServer.sameState(change.afterState(), item) || intermediates && (ScmServer.sameState(change.beforeState(), item) || change.mergeStates().stream().anyMatch(m -> ScmServer.sameState(m, item)));
	}

	public List<IBaselineHandle> findBaselines(IBaselineSearchCriteria criteria, int max, IProgressMonitor monitor) {
		List<IBaselineHandle> result = new ArrayList<>();
		for (IBaseline b : repo.<IBaseline> currentItems(IBaseline.ITEM_TYPE)) {
			String name = b.getName() == null ? "" : b.getName(); //$NON-NLS-1$
			String part = criteria.getPartialName();
			if (result.size() < max
					&& (criteria.getComponentRequired() == null || criteria.getComponentRequired().sameItemId(b.getComponent()))
					&& (part == null || (criteria.isPartialNameIgnoreCase() ? name.toLowerCase().contains(part.toLowerCase()) : name.contains(part)))
					&& (criteria.getFilterByCreatorOptional().isEmpty() || criteria.getFilterByCreatorOptional().stream().anyMatch(c -> c.sameItemId(b.getCreator())))
					&& (criteria.getModifiedAfterOptional() == null || b.modified().after(criteria.getModifiedAfterOptional()))
					&& (criteria.getModifiedBeforeOptional() == null || b.modified().before(criteria.getModifiedBeforeOptional()))) {
				result.add((IBaselineHandle) b.getItemHandle());
			}
		}
		return result;
	}

	public void removeSuspended(List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) {
		synchronized (server) {
			for (Ws ws : server.workspaces.values()) {
				for (IChangeSetHandle cs : changeSets) {
					ws.suspended.remove(cs.getItemId());
				}
			}
		}
		fireSuspended();
	}

	// ---- snapshots

	private void updateSet(IBaselineSetHandle set, Consumer<BaselineSet> edit) throws TeamRepositoryException {
		synchronized (server) {
			BaselineSet wc = (BaselineSet) ((IBaselineSet) server.item(set)).getWorkingCopy();
			edit.accept(wc);
			repo.saveItem(wc);
		}
	}

	public void setName(IBaselineSetHandle baselineSet, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		updateSet(baselineSet, s -> s.setName(name));
	}

	public void setComment(IBaselineSetHandle baselineSet, String comment, IProgressMonitor monitor) throws TeamRepositoryException {
		updateSet(baselineSet, s -> s.setComment(comment));
	}

	public void setCustomAttributes(IBaselineSetHandle baselineSet, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException {
		updateSet(baselineSet, s -> edit(s.getCustomAttributes(), set, unset));
	}

	public void addBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle item, ISynchronizationTimes[] times, IProgressMonitor monitor) throws TeamRepositoryException {
		updateSet(baselineSet, s -> {
			if (!s.getAssociations().contains(item)) {
				s.getAssociations().add(item.getItemHandle());
			}
		});
	}

	public void removeBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle item, ISynchronizationTimes[] times, IProgressMonitor monitor) throws TeamRepositoryException {
		updateSet(baselineSet, s -> s.getAssociations().remove(item));
	}

	public IChangeHistorySyncReport compareHistories(IHistoryReference local, IHistoryReference remote, int flags, List<? extends IComponentHandle> excluded, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<UUID, Config> l = new LinkedHashMap<>(server.resolve(local)), r = new LinkedHashMap<>(server.resolve(remote));
		if (excluded != null) {
			for (IComponentHandle c : excluded) {
				l.remove(c.getItemId());
				r.remove(c.getItemId());
			}
		}
		return new Reports.SyncReport(server, l, r, flags, null);
	}

	public IHistoryReferenceDescription getHistoryDescription(IHistoryReference reference, IComponentHandle[] components, IProgressMonitor monitor) throws TeamRepositoryException {
		String name;
		long date;
		synchronized (server) {
			if (reference instanceof IBaselineSetHandle set) {
				IBaselineSet s = server.item(set);
				name = s.getName();
				date = s.getCreationDate().getTime();
			} else if (reference instanceof WorkspaceComponentState state) {
				IWorkspace w = server.item(state.getWorkspace());
				name = w.getName();
				Map.Entry<Long, Config> at = server.ws(state.getWorkspace()).past.getOrDefault(state.getComponent().getItemId(), new java.util.TreeMap<>()).floorEntry(state.getState());
				date = at == null ? state.getState() : at.getKey();
			} else {
				IWorkspace w = server.item((IWorkspaceHandle) reference);
				name = w.getName();
				date = w.modified().getTime();
			}
		}
		List<IComponentReference> refs = new ArrayList<>();
		for (UUID c : server.resolve(reference).keySet()) {
			IComponentHandle handle = server.handle(IComponent.ITEM_TYPE, c, null);
			if (components == null || components.length == 0 || List.of(components).contains(handle)) {
				refs.add(() -> handle);
			}
		}
		String n = name;
		long d = date;
		return new IHistoryReferenceDescription() {
			public IHistoryReference getHistoryReference() {
				return reference;
			}

			public String getName() {
				return n;
			}

			public long getDate() {
				return d;
			}

			public List<IComponentReference> getComponents() {
				return refs;
			}
		};
	}

	// ---- versionables

	/** @return for each state its number among its item's states (short) and its state id (long) */
	public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states, IProgressMonitor monitor) throws TeamRepositoryException {
		IVersionableIdentifier[] result = new IVersionableIdentifier[states.length];
		for (int i = 0; i < states.length; i++) {
			IVersionableHandle state = states[i];
			List<IItem> all = repo.fetchStates(state.getItemId());
			int n = 0;
			while (n < all.size() && state.hasStateId() && !all.get(n).getStateId().equals(state.getStateId())) {
				n++;
			}
			if (all.isEmpty() || n == all.size()) {
				throw new ItemNotFoundException(state);
			}
			String shortId = Integer.toString(state.hasStateId() ? n + 1 : all.size());
			String longId = (state.hasStateId() ? state.getStateId() : all.get(all.size() - 1).getStateId()).getUuidValue();
			result[i] = new IVersionableIdentifier() {
				public String getShortVersionId() {
					return shortId;
				}

				public String getLongVersionId() {
					return longId;
				}
			};
		}
		return result;
	}

	public IItemCustomAttributes[] getCustomAttributes(IVersionableHandle[] versionables, IProgressMonitor monitor) {
		IItemCustomAttributes[] result = new IItemCustomAttributes[versionables.length];
		for (int i = 0; i < versionables.length; i++) {
			UUID id = versionables[i].getItemId();
			Map<String, Object> attributes;
			synchronized (server) {
				attributes = new HashMap<>(server.attributes.getOrDefault(id, Map.of()));
			}
			result[i] = new IItemCustomAttributes() {
				public Set<String> getAttributeNames() {
					return attributes.keySet();
				}

				public String getAttributeValue(String name) {
					Object value = attributes.get(name);
					return value == null ? null : value.toString();
				}

				public void setAttributes(Map<String, Object> set) {
					attributes.putAll(set);
				}

				public void removeAttributes(Set<String> names) {
					attributes.keySet().removeAll(names);
				}

				public void saveCustomAttributes(IProgressMonitor m) {
					synchronized (server) {
						server.attributes.put(id, new HashMap<>(attributes));
					}
				}
			};
		}
		return result;
	}

	/** @return the versionables given a read context of their own, grouped by it */
	public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, IComponentHandle component, IProgressMonitor monitor) {
		Map<IItemHandle, List<UUID>> byContext = new LinkedHashMap<>();
		synchronized (server) {
			for (IVersionableHandle v : versionables) {
				IItemHandle context = server.readContexts.get(v.getItemId());
				if (context != null) {
					byContext.computeIfAbsent(context, k -> new ArrayList<>()).add(v.getItemId());
				}
			}
		}
		List<IVersionablePermissionsReport> result = new ArrayList<>();
		byContext.forEach((context, ids) -> result.add(new IVersionablePermissionsReport() {
			public Collection<UUID> getItemsIds() {
				return ids;
			}

			public IPermissionContextProvider getContext() {
				return () -> context;
			}

			public boolean isReportOfInaccessible() {
				return false;
			}
		}));
		return result.toArray(new IVersionablePermissionsReport[0]);
	}

	// ---- links

	public List<IChangeSetLinkSummary> getChangeSetLinkSummary(Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		return Links.summaries(server, changeSets);
	}

	public ILinksResult createLinks(String linkType, IWorkspaceHandle workspace, IChangeSetHandle changeSet, List<URI> targets, List<String> comments, List<String> extraInfos, Object unused, boolean unique, boolean replace, IProgressMonitor monitor) throws TeamRepositoryException {
		List<ILink> added = Links.create(server, linkType, changeSet, targets, comments, extraInfos);
		return () -> added;
	}

	public void deleteLinks(List<ILink> links, IProgressMonitor monitor) {
		Links.delete(server, links);
	}

	// ---- locks

	public IVersionableLockOperationFactory lockOperationFactory() {
		return Ops.LOCK_OPS;
	}

	public void applyLockOperations(List<? extends IVersionableLockOperation> ops, IProgressMonitor monitor) throws TeamRepositoryException {
		server.applyLocks(ops);
		for (IVersionableLockOperation op : ops) {
			((Ops.LockOp) op).stream().refresh(monitor);
		}
	}

	public ILockSearchResult findLocks(ILockSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException {
		return new LockSearchResult(server.findLocks(criteria, 0, max, new boolean[1]), null);
	}

	public ILockSearchResult2 searchLocks(ILockSearchCriteria criteria, ILockPageFetchDescriptor page, IProgressMonitor monitor) throws TeamRepositoryException {
		boolean[] more = new boolean[1];
		int start = page == null ? 0 : page.getStartIndex(), max = page == null ? Integer.MAX_VALUE : page.getMaxEntries();
		return new LockSearchResult(server.findLocks(criteria, start, max, more), more[0] ? new LockPageFetchDescriptor(max, start + max) : null);
	}
}
