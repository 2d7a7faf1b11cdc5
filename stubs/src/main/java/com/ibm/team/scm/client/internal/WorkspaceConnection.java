// Stand-in for the source-control client library: a connection to a workspace or stream of the in-memory repository.
package com.ibm.team.scm.client.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Ws;
import com.ibm.team.scm.client.internal.isv.IWorkspaceOperationRunner;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IComponentInfo;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IPastComponentInfo;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

public class WorkspaceConnection extends Connection implements IWorkspaceConnection, IWorkspaceOperationRunner {
	private final UUID id;
	private volatile IWorkspace resolved;

	WorkspaceConnection(WorkspaceManager manager, IWorkspace workspace) {
		super(manager);
		this.id = workspace.getItemId();
		this.resolved = workspace;
	}

	Ws ws() {
		return server.workspaces.get(id);
	}

	Config config(IComponentHandle component) throws ComponentNotInWorkspaceException {
		synchronized (server) {
			return ScmServer.config(ws(), component);
		}
	}

	/** Like config, for the calls that report a component not in the workspace as an illegal argument. */
	private Config liveConfig(IComponentHandle component) {
		try {
			return config(component);
		} catch (ComponentNotInWorkspaceException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	Collection<Config> configs() {
		return ws().configs.values();
	}

	/** @return the configurations of the components, leaving out the excluded ones */
	Map<UUID, Config> configs(Collection<? extends IItemHandle> excluded) {
		synchronized (server) {
			Map<UUID, Config> result = new LinkedHashMap<>(ws().configs);
			if (excluded != null) {
				for (IItemHandle h : excluded) {
					result.remove(h.getItemId());
				}
			}
			return result;
		}
	}

	private void fire(String type) {
		queueEvent(new ChangeHistoryEvent(this, type));
	}

	private void fireProperty(String property) {
		queueEvent(new PropertyChangeEvent(this, property, this, property));
	}

	/** Saves a new state of the workspace item, as changed by the edit. */
	private void update(java.util.function.Consumer<Workspace> edit) throws TeamRepositoryException {
		synchronized (server) {
			Workspace wc = (Workspace) ((IWorkspace) server.item(resolved)).getWorkingCopy();
			edit.accept(wc);
			resolved = server.repo.saveItem(wc);
		}
	}

	public IWorkspace getResolvedWorkspace() {
		return resolved;
	}

	public IContextHandle getContextHandle() {
		return (IWorkspaceHandle) resolved.getItemHandle();
	}

	public String getName() {
		return resolved.getName();
	}

	public boolean isStream() {
		return resolved.isStream();
	}

	public IAuditableHandle getOwner() {
		return resolved.getOwner();
	}

	public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
		// The progress monitor passed to this method and to the other methods of this stub is
		// never used, so no progress is reported and cancellation is never checked.
		resolved = server.item(resolved);
	}

	public void setName(String name, IProgressMonitor monitor) throws TeamRepositoryException {
		update(w -> w.setName(name));
	}

	public void setDescription(String description, IProgressMonitor monitor) throws TeamRepositoryException {
		update(w -> w.setDescription(description));
	}

	public void setOwnerAndVisibility(IAuditableHandle owner, IReadScope scope, IProgressMonitor monitor) throws TeamRepositoryException {
		update(w -> {
			if (owner != null && owner != com.ibm.team.scm.common.IScmService.NOOP_OWNER) {
				w.setOwner(owner);
			}
			if (scope != null && scope != com.ibm.team.scm.common.IScmService.DEFAULT_VISIBILITY) {
				w.setReadScope(scope);
			}
		});
	}

	public void setCustomAttributes(Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException {
		update(w -> {
			if (set != null) {
				w.getCustomAttributes().putAll(set);
			}
			if (unset != null) {
				for (String key : unset) {
					w.getCustomAttributes().remove(key);
				}
			}
		});
	}

	public String getExclusiveFileLockPatterns() {
		return ws().lockPatterns;
	}

	public void setExclusiveFileLockPatterns(String patterns, IProgressMonitor monitor) {
		// In this stub the patterns are only written to the in-memory workspace record, and no new
		// workspace state is saved.
		ws().lockPatterns = patterns;
	}

	public String getParentFolder() {
		return ws().parentFolder;
	}

	public void setParentFolder(String folder, IProgressMonitor monitor) {
		ws().parentFolder = folder;
	}

	public boolean getWorkspaceParentFolderConfigurationData(IProgressMonitor monitor) {
		return ws().parentFolder == null;
	}

	public String getLastLoadHost() {
		return ws().lastLoadHost;
	}

	public String getLastLoadPath() {
		return ws().lastLoadPath;
	}

	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost"; //$NON-NLS-1$
		}
	}

	public boolean isLocked() {
		return resolved.isLocked();
	}

	public String getLockOwnerItemID() {
		return resolved.getLockOwnerItemID();
	}

	public boolean isLocked(IComponentHandle component) {
		return getLockOwnerItemID(component) != null;
	}

	public String getLockOwnerItemID(IComponentHandle component) {
		synchronized (server) {
			return ws().componentLocks.get(component.getItemId());
		}
	}

	public boolean sameRepository(IWorkspaceConnection other) {
		return sameRepository((com.ibm.team.scm.client.IConnection) other);
	}

	// ---- components

	public List<IComponentHandle> getComponents() {
		List<IComponentHandle> result = new ArrayList<>();
		for (UUID c : configs(null).keySet()) {
			result.add(server.handle(IComponent.ITEM_TYPE, c, null));
		}
		return result;
	}

	public IConfiguration configuration(IComponentHandle component) throws ComponentNotInWorkspaceException {
		synchronized (server) {
			ScmServer.config(ws(), component);
		}
		return new Configuration(this, component.getItemId());
	}

	/** @return the configuration of the only component, or of the whole workspace when it has several */
	public IConfiguration configuration() throws TeamRepositoryException {
		List<IComponentHandle> components = getComponents();
		return new Configuration(this, components.size() == 1 ? components.get(0).getItemId() : null);
	}

	public ICurrentComponentInfo getComponentInfo(IComponentHandle component) throws ComponentNotInWorkspaceException {
		return new Reports.CurrentComponentInfo(server, config(component));
	}

	public List<ICurrentComponentInfo> getComponentsInfo() {
		List<ICurrentComponentInfo> result = new ArrayList<>();
		for (Config c : configs(null).values()) {
			result.add(new Reports.CurrentComponentInfo(server, c));
		}
		return result;
	}

	public List<IPastComponentInfo> getPastComponentInfos(IProgressMonitor monitor) {
		List<IPastComponentInfo> result = new ArrayList<>();
		synchronized (server) {
			for (Map.Entry<UUID, Long> e : ws().removed.entrySet()) {
				result.add(new Reports.PastComponentInfo(server.handle(IComponent.ITEM_TYPE, e.getKey(), null), e.getValue()));
			}
		}
		return result;
	}

	public List<IComponentInfo> getComponentAuditTrail(IComponentHandle component, long start, long max, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config(component);
		List<IComponentInfo> result = new ArrayList<>();
		for (long i = Math.max(0, start); i < c.trail.size() && i < start + max; i++) {
			result.add(new Reports.ComponentInfo(server, c.trail.get((int) i)));
		}
		return result;
	}

	/** Every component of the workspace can be read by its user here. */
	public List<IComponentHandle> getUnreadableComponents() {
		return new ArrayList<>();
	}

	public IComponentHierarchyResult getComponentHierarchy(Collection<? extends IComponentHandle> components) {
		Map<UUID, Config> configs = configs(null);
		Map<UUID, Set<UUID>> children = new LinkedHashMap<>();
		Set<UUID> childIds = new LinkedHashSet<>();
		for (Config c : configs.values()) {
			Set<UUID> present = new LinkedHashSet<>(c.children);
			present.retainAll(configs.keySet());
			children.put(c.component, present);
			childIds.addAll(present);
		}
		List<UUID> roots = new ArrayList<>();
		if (components == null || components.isEmpty()) {
			for (UUID c : configs.keySet()) {
				if (!childIds.contains(c)) {
					roots.add(c);
				}
			}
		} else {
			for (IComponentHandle c : components) {
				if (configs.containsKey(c.getItemId())) {
					roots.add(c.getItemId());
				}
			}
		}
		return new Reports.Hierarchy(server, roots, children);
	}

	public IComponentHierarchyUpdateResult updateSubcomponentData(IComponentHandle parent, Collection<? extends IComponentHandle> add, Collection<? extends IComponentHandle> remove, IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report;
		synchronized (server) {
			Config c = ScmServer.config(ws(), parent).copy();
			List<IComponentHandle> updated = new ArrayList<>();
			for (IComponentHandle child : add == null ? List.<IComponentHandle> of() : add) {
				if (c.children.add(child.getItemId())) {
					updated.add(child);
				}
			}
			for (IComponentHandle child : remove == null ? List.<IComponentHandle> of() : remove) {
				if (c.children.remove(child.getItemId())) {
					updated.add(child);
				}
			}
			report = server.install(ws(), Map.of(c.component, c), true);
			fireProperty("components"); //$NON-NLS-1$
			return new Reports.HierarchyUpdate(changeSet, updated, report);
		}
	}

	public IChangeHistory changeHistory(IComponentHandle component) throws ComponentNotInWorkspaceException {
		config(component);
		return new ChangeHistory(this, component.getItemId(), null);
	}

	/** Components convert line delimiters by each file's setting. */
	public LineDelimiterHandlingEnum getLineDelimiterHandling(IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		config(component);
		return LineDelimiterHandlingEnum.DEFAULT;
	}

	public ExternalLinkEntry[] getLinkInfo(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			for (Config c : configs()) {
				ScmServer.Node node = c.items.get(versionable.getItemId());
				if (node != null) {
					return server.links.getOrDefault(node.state().getStateId(), List.of()).toArray(new ExternalLinkEntry[0]);
				}
			}
		}
		return new ExternalLinkEntry[0];
	}

	// ---- component ops and flow table

	public IComponentOpFactory componentOpFactory() {
		return Ops.COMPONENT_OPS;
	}

	public IUpdateReport applyComponentOperations(List<? extends IComponentOp> ops, IProgressMonitor monitor) throws TeamRepositoryException {
		return applyComponentOperations(ops, false, monitor);
	}

	public IUpdateReport applyComponentOperations(List<? extends IComponentOp> ops, boolean ignoreActiveChangeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report = server.applyComponentOps(ws(), ops, ignoreActiveChangeSets);
		fireProperty("components"); //$NON-NLS-1$
		return report;
	}

	public IFlowTable getFlowTable() {
		return ws().flowTable.getWorkingCopy();
	}

	public void setFlowTable(IFlowTable flowTable, IProgressMonitor monitor) {
		ws().flowTable = flowTable.getWorkingCopy();
		fireProperty("flowTable"); //$NON-NLS-1$
	}

	// ---- change sets

	public IChangeSetHandle createChangeSet(IComponentHandle component, String comment, boolean makeCurrent, IProgressMonitor monitor) throws TeamRepositoryException {
		IChangeSet cs = server.createChangeSet(ws(), component, comment, makeCurrent);
		fire("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet"); //$NON-NLS-1$
		return (IChangeSetHandle) cs.getItemHandle();
	}

	public IChangeSetHandle getCurrentChangeSet(IComponentHandle component) {
		Config c = liveConfig(component);
		return c.current == null ? null : server.handle(IChangeSet.ITEM_TYPE, c.current, null);
	}

	public void setCurrentChangeSet(IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			Config live = ScmServer.activeIn(ws(), changeSet.getItemId());
			if (live == null) {
				throw new TeamRepositoryException("Change set is not active in the workspace: " + changeSet.getItemId()); //$NON-NLS-1$
			}
			Config c = live.copy();
			c.current = changeSet.getItemId();
			server.install(ws(), Map.of(c.component, c));
		}
	}

	private List<IChangeSetHandle> changeSetHandles(Collection<UUID> ids) {
		List<IChangeSetHandle> result = new ArrayList<>();
		for (UUID cs : ids) {
			result.add(server.handle(IChangeSet.ITEM_TYPE, cs, null));
		}
		return result;
	}

	public List<IChangeSetHandle> activeChangeSets() {
		List<UUID> ids = new ArrayList<>();
		for (Config c : configs(null).values()) {
			ids.addAll(c.active);
		}
		return changeSetHandles(ids);
	}

	public List<IChangeSetHandle> activeChangeSets(IComponentHandle component) {
		Config c = configs(null).get(component.getItemId());
		return changeSetHandles(c == null ? List.of() : c.active);
	}

	public List<IChangeSetHandle> suspendedChangeSets() {
		synchronized (server) {
			return changeSetHandles(ws().suspended);
		}
	}

	/** @return true when all the change sets are in the workspace's history */
	public boolean hasChangeSets(List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		return changeSetsInHistory(changeSets, monitor).size() == changeSets.size();
	}

	public IUpdateReport commit(IChangeSetHandle changeSet, Collection<? extends IConfigurationOp> ops, IProgressMonitor monitor) throws TeamRepositoryException {
		return commit(List.of(changeSet), List.of(ops), monitor);
	}

	public IUpdateReport commit(List<? extends IChangeSetHandle> changeSets, List<? extends Collection<? extends IConfigurationOp>> ops, IProgressMonitor monitor) throws TeamRepositoryException {
		List<List<ScmServer.Op>> serverOps = new ArrayList<>();
		for (Collection<? extends IConfigurationOp> next : ops) {
			serverOps.add(Ops.ops(next));
		}
		IUpdateReport report = server.commit(ws(), changeSets, serverOps);
		fire("com.ibm.team.scm.Commit"); //$NON-NLS-1$
		return report;
	}

	/** Called after the file system service committed into the change sets for this workspace. */
	public void committedWork(List<IChangeSetHandle> changeSets, IUpdateReport[] reports, IProgressMonitor monitor) {
		fire("com.ibm.team.scm.Commit"); //$NON-NLS-1$
	}

	public void closeChangeSets(List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		server.close(changeSets);
		fire("com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSet"); //$NON-NLS-1$
	}

	public void ensureClosed(Collection<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		server.close(changeSets);
		fire("com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSet"); //$NON-NLS-1$
	}

	public IUpdateReport discardChangeSets(boolean force, List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report = server.remove(ws(), changeSets, false);
		fire("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet"); //$NON-NLS-1$
		return report;
	}

	public IUpdateReport suspend(Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report = server.remove(ws(), changeSets, true);
		fire("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet"); //$NON-NLS-1$
		manager.fireSuspended();
		return report;
	}

	public IUpdateReport resume(int flags, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report = server.accept(ws(), changeSets, List.of(), flags, true);
		fire("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets"); //$NON-NLS-1$
		manager.fireSuspended();
		return report;
	}

	public void relocateChanges(List<? extends IChangeSetHandle> targets, List<? extends IVersionableHandle> versionables, List<? extends IChangeSetHandle> sources, IProgressMonitor monitor) throws TeamRepositoryException {
		server.relocate(ws(), targets, versionables, sources);
		fire("com.ibm.team.scm.Commit"); //$NON-NLS-1$
	}

	public IUpdateReport moveVersionablesBetweenComponents(IComponentHandle source, IComponentHandle target, IVersionableHandle[] versionables, IFolderHandle[] newParents, String sourceComment, String targetComment, IProgressMonitor monitor) throws TeamRepositoryException {
		IUpdateReport report = server.move(ws(), source, target, versionables, newParents, sourceComment, targetComment);
		fire("com.ibm.team.scm.Commit"); //$NON-NLS-1$
		return report;
	}

	// ---- flow

	public IUpdateReport accept(int flags, List<? extends IChangeSetHandle> changeSets, ITeamRepository source, IProgressMonitor monitor) throws TeamRepositoryException {
		checkSameRepository(source);
		IUpdateReport report = server.accept(ws(), changeSets, List.of(), flags, true);
		fire("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets"); //$NON-NLS-1$
		return report;
	}

	public IUpdateReport accept(int flags, IWorkspaceConnection source, IChangeHistorySyncReport report, List<? extends IBaselineHandle> baselines, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		checkSameRepository(source == null ? null : source.teamRepository());
		IUpdateReport result = server.accept(ws(), changeSets == null ? List.of() : changeSets, baselines == null ? List.of() : baselines, flags, true);
		fire("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined"); //$NON-NLS-1$
		fireProperty("bases"); //$NON-NLS-1$
		return result;
	}

	/** Flow between repositories would copy items between stores keeping their state ids, which this store does not do. */
	private void checkSameRepository(ITeamRepository source) throws TeamRepositoryException {
		if (source != null && source != teamRepository()) {
			throw new TeamRepositoryException("Flow between repositories is not supported by this repository"); //$NON-NLS-1$
		}
	}

	public List<IComponentLockReport> runDeliverWithPrecondition(IWorkspaceOperationRunnable precondition, IWorkspaceConnection target, IChangeHistorySyncReport report, List<? extends IBaselineHandle> baselines, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		if (precondition != null) {
			precondition.run(monitor);
		}
		checkSameRepository(target.teamRepository());
		WorkspaceConnection to = (WorkspaceConnection) target;
		List<IComponentLockReport> locks = server.deliver(ws(), to.ws(), baselines == null ? List.of() : baselines, changeSets == null ? List.of() : changeSets);
		to.fire("com.ibm.team.scm.ChangeHistoryEvent.Deliver"); //$NON-NLS-1$
		to.fireProperty("bases"); //$NON-NLS-1$
		fire("com.ibm.team.scm.ChangeHistoryEvent.Deliver"); //$NON-NLS-1$
		return locks;
	}

	public IUpdateReport harmonizeHistory(IWorkspaceConnection target, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		checkSameRepository(target.teamRepository());
		Config theirs = ((WorkspaceConnection) target).config(component);
		Config mine = config(component);
		List<IChangeSetHandle> missing = new ArrayList<>();
		for (ScmServer.Entry e : theirs.history.values()) {
			if (!mine.history.containsKey(e.changeSet().getItemId())) {
				missing.add(e.changeSet());
			}
		}
		IUpdateReport report = server.accept(ws(), missing, List.of(), 0x10, true);
		fire("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets"); //$NON-NLS-1$
		return report;
	}

	public IChangeHistorySyncReport compareTo(IWorkspaceConnection other, int flags, List<? extends IComponentHandle> excluded, IProgressMonitor monitor) throws TeamRepositoryException {
		WorkspaceConnection o = (WorkspaceConnection) other;
		RemoteRepoDescriptor remote = sameRepository(other) ? null : new RemoteRepoDescriptor(other.teamRepository().getId(), other.teamRepository().getRepositoryURI(), null);
		return new Reports.SyncReport(server, configs(excluded), o.configs(excluded), flags, remote);
	}

	/** @return what accepting everything incoming from the source would change, computed without changing the workspace */
	public IAcceptCombinedUpdateReport fetchAcceptCombinedUpdateReport(IWorkspaceConnection source, int flags, List<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<UUID, Config> theirs = ((WorkspaceConnection) source).configs(null);
		Reports.SyncReport sync = new Reports.SyncReport(server, configs(null), theirs, flags, null);
		List<IChangeSetHandle> changeSets = new ArrayList<>();
		List<IBaselineHandle> baselines = new ArrayList<>();
		for (IComponentHandle c : components) {
			if (ws().configs.containsKey(c.getItemId()) && theirs.containsKey(c.getItemId())) {
				changeSets.addAll(sync.incomingChangeSets(c));
			}
		}
		IUpdateReport report = server.accept(ws(), changeSets, baselines, 1 | 0x10, true);
		return () -> report;
	}

	/** @return for each component, the change sets of the workspace's accept sources that the given change sets need first */
	public IGapFillingChangeSetsReportList findChangeSetsToAcceptToFillGap(IChangeSetHandle[] changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<IComponentHandle, List<IChangeSetHandle>> fillers = server.gapFillers(ws(), List.of(changeSets));
		List<IGapFillingChangeSetsReport> reports = new ArrayList<>();
		fillers.forEach((component, sets) -> reports.add(new IGapFillingChangeSetsReport() {
			public IComponentHandle getComponent() {
				return component;
			}

			public List<IChangeSetHandle> getChangeSets() {
				return sets;
			}
		}));
		return () -> reports;
	}

	public IUpdateReport conflictReport() {
		synchronized (server) {
			return server.conflicts(ws(), null);
		}
	}

	public IUpdateReport conflictReport(IComponentHandle component) throws TeamRepositoryException {
		synchronized (server) {
			ScmServer.config(ws(), component);
			return server.conflicts(ws(), List.of(component.getItemId()));
		}
	}

	// ---- baselines

	public IBaselineConnection createBaseline(IComponentHandle component, String name, String comment, IProgressMonitor monitor) throws TeamRepositoryException {
		IBaseline baseline = server.createBaseline(ws(), component, name, comment);
		fireProperty("bases"); //$NON-NLS-1$
		return manager.getBaselineConnection(baseline, monitor);
	}

	public List<IBaselineConnection> createMultipleBaselines(Collection<? extends IComponentHandle> components, String name, String comment, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IBaselineConnection> result = new ArrayList<>();
		for (IComponentHandle component : components) {
			result.add(createBaseline(component, name, comment, monitor));
		}
		return result;
	}

	public IBaselineSetHandle createBaselineSet(List<? extends IComponentHandle> excluded, String name, String comment, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		IBaselineSet set = server.createBaselineSet(ws(), excluded == null ? List.of() : excluded, name, comment, flags);
		fireProperty("bases"); //$NON-NLS-1$
		return (IBaselineSetHandle) set.getItemHandle();
	}

	public List<IBaselineSetHandle> getBaselineSets(IProgressMonitor monitor) {
		List<IBaselineSetHandle> result = new ArrayList<>();
		synchronized (server) {
			for (UUID id : ws().baselineSets) {
				result.add(server.handle(IBaselineSet.ITEM_TYPE, id, null));
			}
		}
		return result;
	}

	public void addBaselineSet(IBaselineSetHandle baselineSet, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			server.item(baselineSet);
			if (!ws().baselineSets.contains(baselineSet.getItemId())) {
				ws().baselineSets.add(baselineSet.getItemId());
			}
		}
	}

	public void removeBaselineSet(IBaselineSetHandle baselineSet, IProgressMonitor monitor) {
		synchronized (server) {
			ws().baselineSets.remove(baselineSet.getItemId());
		}
	}

	// ---- patches

	public ICurrentPatchOperationFactory getCurrentPatchOperationFactory() {
		return Patches.OPS;
	}

	public ICurrentPatch getCurrentPatch(IComponentHandle component) {
		synchronized (server) {
			return (ICurrentPatch) ws().patches.get(component.getItemId());
		}
	}

	public IUpdateReport createCurrentPatch(IComponentHandle component, ICurrentPatchInput input, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.create(server, ws(), component, input);
	}

	public IUpdateReport applyCurrentPatchOperations(IComponentHandle component, List<? extends ICurrentPatchOperation> ops, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.apply(server, ws(), component, ops);
	}

	public IUpdateReport completeCurrentPatch(IComponentHandle component, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.complete(server, ws(), component);
	}

	public IUpdateReport abortCurrentPatch(IComponentHandle[] components, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.abort(server, ws(), components);
	}

	public int getAcceptQueueSize(IComponentHandle component) throws TeamRepositoryException {
		synchronized (server) {
			ScmServer.config(ws(), component);
			return ws().acceptQueues.getOrDefault(component.getItemId(), List.of()).size();
		}
	}

	public IChangeSetSourcesPage fetchFromAcceptQueue(IPageDescriptor page, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.page(server, ws(), page);
	}

	public IUpdateReport processAcceptQueue(IComponentHandle component, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		return Patches.next(server, ws(), component);
	}

	public IConfigurationOpFactory configurationOpFactory() {
		return Ops.CONFIGURATION_OPS;
	}

	@Override
	public String toString() {
		return "WorkspaceConnection[" + getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
