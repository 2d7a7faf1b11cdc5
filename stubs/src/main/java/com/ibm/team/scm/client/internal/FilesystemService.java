// Stand-in for the file system server: the file system service of one repository, computing its answers from the in-memory source-control server's model.
package com.ibm.team.scm.client.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.Inaccessible;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapDescription;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Conflict;
import com.ibm.team.scm.client.internal.ScmServer.Entry;
import com.ibm.team.scm.client.internal.ScmServer.Node;
import com.ibm.team.scm.client.internal.ScmServer.Ws;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.dto.SynchronizationTime;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.gc.ExternalLinksDTOUtils;

/**
 * The file system service of one repository. Each answer is computed, under the lock of the
 * repository's {@link ScmServer}, from its workspaces' and baselines' configurations, change sets,
 * conflicts and content. The synchronization times clients send are not checked: the answers are
 * always of the configurations as they are.
 */
public final class FilesystemService implements IFilesystemService {
	static {
		TeamRepository.register(IFilesystemService.class, FilesystemService::new);
	}

	/** Change types of file area updates and logical changes (bits). */
	static final int ADDITION = 1, DELETION = 2, MODIFICATION = 4, MOVE = 8;

	/** Modification types of logical changes (bits): the content, the other properties. */
	static final int CONTENT = 4, PROPERTIES = 1;

	private final ScmServer server;

	FilesystemService(TeamRepository repo) {
		this.server = ScmServer.of(repo);
	}

	/** @return the latest level: symbolic links (2), versionable properties (3) and the later calls (4) */
	public int getCompatabilityLevel(IRepositoryProgressMonitor monitor) {
		return 4;
	}

	// ---- contexts and states

	private Ws ws(IItemHandle workspace) throws ItemNotFoundException {
		Ws ws = server.workspaces.get(workspace.getItemId());
		if (ws == null) {
			throw new ItemNotFoundException("Workspace not found: " + workspace.getItemId(), workspace); //$NON-NLS-1$
		}
		return ws;
	}

	/** @return the configuration of the component in the workspace or baseline (the baseline's own for a null component) */
	private Config config(IContextHandle context, IComponentHandle component) throws TeamRepositoryException {
		if (context instanceof IBaselineHandle) {
			Config c = server.baselines.get(context.getItemId());
			if (c == null) {
				throw new ItemNotFoundException("Baseline not found: " + context.getItemId(), context); //$NON-NLS-1$
			}
			if (component != null && !c.component.equals(component.getItemId())) {
				throw new ComponentNotInWorkspaceException("The baseline is not of the component: " + component.getItemId()); //$NON-NLS-1$
			}
			return c;
		}
		return ScmServer.config(ws(context), component);
	}

	/** @return the configuration state of a workspace's configuration; a baseline's is its fixed config time */
	private static long configState(Config c) {
		if (c.self == null) {
			return c.configTime;
		}
		IBaselineHandle baseline = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(null, c.self, null);
		return ((SyncTime) ISyncTime.FACTORY.getConfigTimeFor(baseline, null)).getValue();
	}

	private static SynchronizationTime time(Config c) {
		SynchronizationTime time = new SynchronizationTime();
		time.setTime(configState(c));
		return time;
	}

	private IComponentHandle component(Config c) {
		return server.handle(IComponent.ITEM_TYPE, c.component, null);
	}

	private IVersionable state(IVersionableHandle handle) {
		return server.state(handle);
	}

	private static IVersionableHandle stateHandle(IVersionable v) {
		return v == null ? null : (IVersionableHandle) v.getStateHandle();
	}

	/** @return the children of each folder of the configuration, by name */
	private static Map<UUID, TreeMap<String, UUID>> children(Config c) {
		Map<UUID, TreeMap<String, UUID>> result = new HashMap<>();
		c.items.forEach((id, node) -> {
			if (node.parent() != null) {
				result.computeIfAbsent(node.parent(), k -> new TreeMap<>()).put(node.name(), id);
			}
		});
		return result;
	}

	/** @return true when the states have different names or parents */
	static boolean moved(IVersionable a, IVersionable b) {
		return !Objects.equals(a.getName(), b.getName()) || !Objects.equals(a.getParent() == null ? null : a.getParent().getItemId(), b.getParent() == null ? null : b.getParent().getItemId());
	}

	/** @return what differs between the states but their place: {@link #CONTENT}, {@link #PROPERTIES} */
	static int modification(IVersionable a, IVersionable b) {
		int bits = a.getUserProperties().equals(b.getUserProperties()) ? 0 : PROPERTIES;
		if (a instanceof IFileItem fa && b instanceof IFileItem fb) {
			IFileContent ca = fa.getContent(), cb = fb.getContent();
			if (!Objects.equals(ca == null ? null : ca.getHash(), cb == null ? null : cb.getHash())) {
				bits |= CONTENT;
			}
			if (fa.isExecutable() != fb.isExecutable() || !Objects.equals(fa.getContentType(), fb.getContentType()) || ca != null && cb != null
					&& (!Objects.equals(ca.getCharacterEncoding(), cb.getCharacterEncoding()) || ca.getLineDelimiter() != cb.getLineDelimiter())) {
				bits |= PROPERTIES;
			}
		} else if (a instanceof ISymbolicLink la && b instanceof ISymbolicLink lb) {
			if (!Objects.equals(la.getTarget(), lb.getTarget())) {
				bits |= CONTENT;
			}
			if (la.isDirectoryLink() != lb.isDirectoryLink()) {
				bits |= PROPERTIES;
			}
		}
		return bits;
	}

	// ---- file area updates

	/**
	 * @return the update of a versionable of the component from one state to the other, with what
	 *         the disk needs of the state after
	 */
	private FileAreaUpdate update(int type, IComponentHandle component, IComponentHandle previous, IVersionable before, IVersionable after, boolean contents) {
		FileAreaUpdate u = new FileAreaUpdate();
		u.setChangeType(type);
		u.setItem((IVersionableHandle) (after != null ? after : before).getItemHandle());
		u.setComponent(component);
		u.setPreviousComponent(previous);
		if (before != null) {
			u.setPreviousStateId(before.getStateId());
			u.setSourceParent(before.getParent());
			u.setOldName(before.getName());
			u.setName(before.getName());
		}
		if (after != null) {
			u.setNewCurrentStateId(after.getStateId());
			u.setDestinationParent(after.getParent());
			u.setName(after.getName());
			u.setProperties(new HashMap<>(after.getUserProperties()));
			u.setMetadataProperties(new HashMap<>(after.getUserProperties()));
			u.setLinkInfo(ExternalLinksDTOUtils.create(server.links.getOrDefault(after.getStateId(), List.of()).toArray(new ExternalLinkEntry[0])));
			if (after instanceof IFileItem file) {
				if (contents) {
					u.setOptionalContent(file.getContent());
				}
				u.setContentType(file.getContentType());
				u.setExecutable(file.isExecutable());
				u.setTimestamp(file.getFileTimestamp());
			} else if (after instanceof ISymbolicLink link) {
				u.setLinkTarget(link.getTarget());
				u.setDirectoryLink(link.isDirectoryLink());
				u.setTimestamp(link.getLinkTimestamp());
			}
		}
		return u;
	}

	/** Adds the additions of the versionable and, down to the depth (-1 for all), what is below it, parents first. */
	private void addTree(List<FileAreaUpdate> out, Config c, Map<UUID, TreeMap<String, UUID>> children, UUID id, int depth, boolean contents, Set<UUID> done) throws TeamRepositoryException {
		if (!done.add(id)) {
			return;
		}
		IVersionable v = state(c.items.get(id).state());
		if (v == null) {
			throw new TeamRepositoryException("Versionable state not found: " + id); //$NON-NLS-1$
		}
		IComponentHandle component = component(c);
		out.add(update(ADDITION, component, component, null, v, contents));
		if (depth != 0) {
			for (UUID child : children.getOrDefault(id, new TreeMap<>()).values()) {
				addTree(out, c, children, child, depth == 1 ? 0 : depth, contents, done);
			}
		}
	}

	private LoadTree fileTree(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean contents) throws TeamRepositoryException {
		synchronized (server) {
			Config c = config(context, component);
			LoadTree tree = new LoadTree();
			tree.setConfigurationState(time(c));
			tree.setWorkspaceComponentState(c.self == null ? c.state : 0);
			tree.setInaccessible(new Inaccessible());
			Map<UUID, TreeMap<String, UUID>> children = children(c);
			Set<UUID> done = new HashSet<>();
			for (IVersionableHandle v : versionables) {
				if (!c.items.containsKey(v.getItemId())) {
					throw new ItemNotFoundException("Versionable not in the configuration: " + v.getItemId(), v); //$NON-NLS-1$
				}
				addTree(tree.getFileAreaUpdates(), c, children, v.getItemId(), depth, contents, done);
			}
			return tree;
		}
	}

	public LoadTree getFileTreeByVersionable(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return fileTree(context, component, versionables, depth, includeFileContents);
	}

	public LoadTree getFileTreeByVersionable2(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return fileTree(context, component, versionables, depth, includeFileContents);
	}

	public LoadTree getFileTreeByVersionable3(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return fileTree(context, component, versionables, depth, includeFileContents);
	}

	public LoadTree getFileTreeByVersionable4(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return fileTree(context, component, versionables, depth, includeFileContents);
	}

	/**
	 * Each versionable (in each component) goes from its first state before to its last state
	 * after; one deleted in a component and added in another has moved between them. The
	 * components' root folders, which have no place on disk, are left out.
	 */
	public FileAreaUpdateReport2 incrementalFileLoadStream4(IWorkspaceHandle workspace, IUpdateReport delta, IComponentHandle[] excludedComponents, boolean includeFileContents, int updatesToProcess,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		Set<UUID> excluded = new HashSet<>();
		for (IComponentHandle c : excludedComponents) {
			excluded.add(c.getItemId());
		}
		List<IItemUpdateReport> raw = new ArrayList<>();
		if ((updatesToProcess & 1) != 0) {
			raw.addAll(delta.updates());
		}
		if ((updatesToProcess & 2) != 0) {
			raw.addAll(delta.incidentalResolutionUpdates());
		}
		Map<UUID, Map<IComponentHandle, IVersionableHandle[]>> spans = new LinkedHashMap<>();
		for (IItemUpdateReport u : raw) {
			if (!excluded.contains(u.getComponent().getItemId())) {
				spans.computeIfAbsent(u.item().getItemId(), k -> new LinkedHashMap<>()).computeIfAbsent(u.getComponent(), k -> new IVersionableHandle[] { u.getPreviousState(), null })[1] = u.getNewCurrentState();
			}
		}
		FileAreaUpdateReport2 report = new FileAreaUpdateReport2();
		synchronized (server) {
			for (Map<IComponentHandle, IVersionableHandle[]> span : spans.values()) {
				IComponentHandle from = null, to = null;
				for (Map.Entry<IComponentHandle, IVersionableHandle[]> e : span.entrySet()) {
					if (e.getValue()[0] != null && e.getValue()[1] == null) {
						from = e.getKey();
					} else if (e.getValue()[0] == null && e.getValue()[1] != null) {
						to = e.getKey();
					}
				}
				if (from != null && to != null) {
					IVersionable before = state(span.remove(from)[0]), after = state(span.remove(to)[1]);
					if (before != null && after != null && before.getParent() != null && after.getParent() != null) {
						int type = MOVE | (modification(before, after) != 0 ? MODIFICATION : 0);
						report.getMoves().add(update(type, to, from, before, after, includeFileContents));
					}
				}
				for (Map.Entry<IComponentHandle, IVersionableHandle[]> e : span.entrySet()) {
					IVersionable before = state(e.getValue()[0]), after = state(e.getValue()[1]);
					IComponentHandle c = e.getKey();
					if (before == null && after == null || (before != null ? before : after).getParent() == null || after != null && after.getParent() == null) {
						continue;
					}
					if (before == null) {
						report.getAdds().add(update(ADDITION, c, c, null, after, includeFileContents));
					} else if (after == null) {
						report.getDeletes().add(update(DELETION, c, c, before, null, includeFileContents));
					} else if (moved(before, after)) {
						int type = MOVE | (modification(before, after) != 0 ? MODIFICATION : 0);
						report.getMoves().add(update(type, c, c, before, after, includeFileContents));
					} else if (!ScmServer.sameState(stateHandle(before), stateHandle(after))) {
						report.getModifies().add(update(MODIFICATION, c, c, before, after, includeFileContents));
					}
				}
			}
		}
		return report;
	}

	/** The deleted versionables still in the configuration come back, with what is below them; the others can't. */
	public LocalChangeUndoReport localChangeUndo(IContextHandle context, IComponentHandle component, IVersionableHandle[] deletesToUndo, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		synchronized (server) {
			Config c = config(context, component);
			LocalChangeUndoReport report = new LocalChangeUndoReport();
			report.setConfigurationState(time(c));
			report.setInaccessible(new Inaccessible());
			report.setUpdates(new FileAreaUpdateReport2());
			Map<UUID, TreeMap<String, UUID>> children = children(c);
			Set<UUID> done = new HashSet<>();
			for (IVersionableHandle v : deletesToUndo) {
				if (c.items.containsKey(v.getItemId())) {
					addTree(report.getUpdates().getAdds(), c, children, v.getItemId(), -1, true, done);
				} else {
					report.getInaccessible().getRequests().add(v);
				}
			}
			return report;
		}
	}

	// ---- overlaps and states

	/**
	 * For each request, the paths of the versionables of its group in its configuration and, for
	 * each of them, those of the group that lie below it.
	 */
	public OverlapResponse[] detectOverlap(OverlapRequest[] requests, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		List<OverlapResponse> result = new ArrayList<>();
		synchronized (server) {
			for (OverlapRequest request : requests) {
				Config c = config(request.getContext(), request.getComponent());
				OverlapResponse response = new OverlapResponse();
				response.setComponent(request.getComponent());
				Map<IVersionableHandle, List<INameItemPair>> paths = new LinkedHashMap<>();
				for (IVersionableHandle v : request.getGroup()) {
					if (c.items.containsKey(v.getItemId())) {
						List<INameItemPair> path = path(c, state(c.items.get(v.getItemId()).state()), id -> null);
						paths.put(v, path);
						response.getAncestorReports().add(new Reports.AncestorReport(path));
					}
				}
				for (IVersionableHandle element : paths.keySet()) {
					OverlapDescription d = new OverlapDescription();
					d.setElement(element);
					paths.forEach((other, path) -> {
						if (!other.sameItemId(element) && path.subList(0, path.size() - 1).stream().anyMatch(p -> p.getItem().sameItemId(element))) {
							d.getOverlappedChildren().add(other);
						}
					});
					if (!d.getOverlappedChildren().isEmpty()) {
						response.getOverlapDescriptions().add(d);
					}
				}
				result.add(response);
			}
		}
		return result.toArray(new OverlapResponse[0]);
	}

	/**
	 * @param known the state of a versionable not in the configuration to place it by, or null
	 * @return the names and states from the root down to the state: its parents are placed as they
	 *         are in the configuration, else by their known states
	 */
	private List<INameItemPair> path(Config c, IVersionable v, Function<UUID, IVersionableHandle> known) {
		List<INameItemPair> result = new ArrayList<>();
		Set<UUID> seen = new HashSet<>();
		while (v != null && seen.add(v.getItemId())) {
			result.add(new Reports.NameItemPair(v.getName(), stateHandle(v)));
			if (v.getParent() == null) {
				break;
			}
			Node node = c.items.get(v.getParent().getItemId());
			v = state(node != null ? node.state() : known.apply(v.getParent().getItemId()));
		}
		Collections.reverse(result);
		return result;
	}

	/** @return the names of the path below the component's root folder */
	private static String[] segments(List<INameItemPair> path) {
		List<String> names = new ArrayList<>();
		for (INameItemPair p : path) {
			if (p.getName() != null && !p.getName().isEmpty()) {
				names.add(p.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/** @return the state each versionable last had in the configuration's history */
	private Map<UUID, IVersionableHandle> historyStates(Config c) {
		Map<UUID, IVersionableHandle> result = new HashMap<>();
		for (Entry e : c.history.values()) {
			IChangeSet cs = (IChangeSet) server.repo.fetchCurrent(e.changeSet().getItemId());
			for (IChange change : cs == null ? List.<IChange> of() : cs.changes()) {
				IVersionableHandle state = change.afterState() != null ? change.afterState() : change.beforeState();
				if (state != null) {
					result.put(change.item().getItemId(), state);
				}
			}
		}
		return result;
	}

	/** The states of the workspace's components (the client answers for baselines itself). */
	public IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			List<IComponentStateSummary> result = new ArrayList<>();
			for (Config c : ws(context).configs.values()) {
				result.add(ScmServer.summary(component(c), c));
			}
			return result.toArray(new IComponentStateSummary[0]);
		}
	}

	// ---- conflicts

	public ILogicalConflictReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			Ws ws = ws(workspace);
			return interpret(ws, server.conflicts(ws, null));
		}
	}

	public ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspace, IItemConflictReport[] conflicts, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		UpdateReport report = ScmDtoFactory.eINSTANCE.createUpdateReport();
		report.conflicts().addAll(List.of(conflicts));
		synchronized (server) {
			return interpret(ws(workspace), report);
		}
	}

	/**
	 * One logical change for each conflict: the incoming change (from the common ancestor to the
	 * proposed state), a conflict when the workspace's change (from the ancestor to the selected
	 * state) touches the same of its aspects (content, place) or deletes what the other changes,
	 * else a change to merge automatically. A change needs those of the same component that add or
	 * move its parent, and a deletion those that delete or move what was below it.
	 */
	private LogicalConflictReport interpret(Ws ws, IUpdateReport report) throws TeamRepositoryException {
		LogicalConflictReport result = FilesystemDTOFactory.eINSTANCE.createLogicalConflictReport();
		result.setConflictReport(report);
		Map<UUID, Map<UUID, LogicalChange>> byComponent = new LinkedHashMap<>();
		Map<LogicalChange, IVersionable> ancestors = new HashMap<>();
		Map<UUID, Map<UUID, IVersionableHandle>> histories = new HashMap<>();
		for (IItemConflictReport conflict : report.conflicts()) {
			Config c = ScmServer.config(ws, conflict.getComponent());
			List<IItemConflictReport> others = report.getConflictsForComponent(conflict.getComponent());
			Function<UUID, IVersionableHandle> known = id -> {
				for (IItemConflictReport other : others) {
					if (other.item().getItemId().equals(id) && other.getProposedContributorState() != null) {
						return other.getProposedContributorState();
					}
				}
				return histories.computeIfAbsent(c.component, k -> historyStates(c)).get(id);
			};
			IVersionable a = state(conflict.getCommonAncestorState()), s = state(conflict.getSelectedContributorState()), p = state(conflict.getProposedContributorState());
			LogicalChange change = logical(c, conflict.item(), a, s, p, known);
			change.setComponent(component(c));
			ancestors.put(change, a);
			byComponent.computeIfAbsent(c.component, k -> new LinkedHashMap<>()).put(conflict.item().getItemId(), change);
			if (change instanceof LogicalConflict lc) {
				result.conflicts().add(lc);
			} else {
				result.autoMergeChanges().add(change);
			}
		}
		for (Map<UUID, LogicalChange> changes : byComponent.values()) {
			for (LogicalChange x : changes.values()) {
				LogicalChange y = x.parent() == null ? null : changes.get(x.parent().getItemId());
				if (y != null && y != x && y.isChangeType(ADDITION | MOVE)) {
					result.addRequiredChange(x, y);
				}
				if (x.isChangeType(DELETION)) {
					for (LogicalChange z : changes.values()) {
						IVersionable before = ancestors.get(z);
						if (z != x && before != null && x.item().sameItemId(before.getParent()) && z.isChangeType(DELETION | MOVE)) {
							result.addRequiredChange(x, z);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the incoming change of the versionable from the ancestor state to the proposed one,
	 *         with the conflict type (1 add-add, 4 delete-move, 5 delete-modify, 6 move-move, 8
	 *         move-delete, 9 modify-modify, 10 modify-delete) its meeting with the selected state
	 *         makes, or as a change to merge automatically
	 */
	private LogicalChange logical(Config c, IVersionableHandle item, IVersionable a, IVersionable s, IVersionable p, Function<UUID, IVersionableHandle> known) {
		int type, modification = 0, conflictType = 0;
		if (a == null) {
			type = ADDITION;
			conflictType = 1;
		} else if (p == null) {
			type = DELETION;
			conflictType = s != null && moved(a, s) ? 4 : 5;
		} else {
			modification = modification(a, p);
			type = moved(a, p) ? MOVE | (modification != 0 ? MODIFICATION : 0) : MODIFICATION;
			if (s == null) {
				conflictType = moved(a, p) ? 8 : 10;
			} else if (modification(a, s) != 0 && modification != 0 && modification(s, p) != 0) {
				conflictType = 9;
			} else if (moved(a, s) && moved(a, p) && moved(s, p)) {
				conflictType = 6;
			}
		}
		LogicalChange change;
		if (conflictType == 0) {
			change = new LogicalChange();
			change.setKind(2);
		} else {
			LogicalConflict conflict = new LogicalConflict();
			conflict.setKind(1);
			conflict.setConflictType(conflictType);
			conflict.conflictingItems().add((IVersionableHandle) item.getItemHandle());
			if (p != null && p.getParent() != null && !c.items.containsKey(p.getParent().getItemId())) {
				conflict.conflictingItems().add(p.getParent());
			}
			change = conflict;
		}
		change.setId(UUID.generate());
		change.setChangeType(type);
		change.setModificationType(modification);
		change.setItem((IVersionableHandle) item.getItemHandle());
		change.setBeforeState(stateHandle(a));
		change.setAfterState(stateHandle(p));
		IVersionable here = s != null ? s : a != null ? a : p;
		change.setParent(p != null ? p.getParent() : here.getParent());
		List<INameItemPair> path = path(c, here, known);
		change.setAncestorPathHint(path);
		change.setPathHint(segments(path));
		if ((type & MOVE) != 0) {
			List<INameItemPair> newPath = path(c, p, known);
			change.setNewAncestorPathHint(newPath);
			change.setNewPathHint(segments(newPath));
		}
		return change;
	}

	/** Takes the proposed states: the changes' conflicts are resolved in the components' current change sets. */
	public ConflictResolutionReport applyAccepted(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		List<ConflictResolution2> converted = new ArrayList<>();
		for (ConflictResolution r : resolutions) {
			for (ILogicalChange change : changes) {
				if (change.item().sameItemId(r.getItem())) {
					ConflictResolution2 r2 = FilesystemDTOFactory.eINSTANCE.createConflictResolution2();
					r2.setComponent(change.component());
					r2.setItem(r.getItem());
					r2.setParent(r.getParent());
					r2.setName(r.getName());
					converted.add(r2);
					break;
				}
			}
		}
		return resolve(workspace, changes, converted.toArray(new ConflictResolution2[0]), true);
	}

	public ConflictResolutionReport applyAccepted2(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution2[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		return resolve(workspace, changes, resolutions, true);
	}

	/** Keeps the selected states, merged with the proposed ones. */
	public ConflictResolutionReport markAsMerged(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return resolve(workspace, changes, new ConflictResolution2[0], false);
	}

	public ConflictResolutionReport markAsMerged2(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return resolve(workspace, changes, new ConflictResolution2[0], false);
	}

	/**
	 * Resolves the conflicts of the changes, component by component, each in one commit into the
	 * component's current change set (a new one if it has no active one). A failure after some
	 * components were resolved carries the report of those.
	 *
	 * @param accept true to take the proposed states (the resolutions placing them anew), false to
	 *        keep the selected ones
	 */
	private ConflictResolutionReport resolve(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution2[] resolutions, boolean accept) throws TeamRepositoryException {
		ConflictResolutionReport report = new ConflictResolutionReport();
		synchronized (server) {
			Ws ws = ws(workspace);
			Map<UUID, IComponentHandle> components = new LinkedHashMap<>();
			Map<UUID, List<ScmServer.Op>> ops = new LinkedHashMap<>();
			for (ILogicalChange change : changes) {
				Config c = ScmServer.config(ws, change.component());
				Conflict conflict = c.conflicts.get(change.item().getItemId());
				if (conflict == null) {
					throw new TeamRepositoryException("The versionable is not in conflict: " + change.item().getItemId()); //$NON-NLS-1$
				}
				ConflictResolution2 where = null;
				for (ConflictResolution2 r : resolutions) {
					if (r.getItem().sameItemId(change.item()) && r.getComponent().sameItemId(change.component())) {
						where = r;
					}
				}
				components.putIfAbsent(c.component, change.component());
				ops.computeIfAbsent(c.component, k -> new ArrayList<>()).add(op(change.item(), conflict, accept, change.kind() == 2, where));
			}
			for (Map.Entry<UUID, List<ScmServer.Op>> e : ops.entrySet()) {
				try {
					IChangeSetHandle cs = changeSet(ws, components.get(e.getKey()));
					Resolution resolution = new Resolution();
					resolution.setUpdateReport(server.commit(ws, List.of(cs), List.of(e.getValue())));
					resolution.getChangeSet().add(cs);
					report.getResolutions().add(resolution);
				} catch (TeamRepositoryException ex) {
					if (!report.getResolutions().isEmpty()) {
						ex.setData(report);
					}
					throw ex;
				}
			}
		}
		return report;
	}

	/** @return the component's current change set in the workspace, or its last active one, or a new one */
	private IChangeSetHandle changeSet(Ws ws, IComponentHandle component) throws TeamRepositoryException {
		Config c = ScmServer.config(ws, component);
		UUID id = c.current != null ? c.current : c.active.isEmpty() ? null : c.active.get(c.active.size() - 1);
		return id != null ? server.handle(IChangeSet.ITEM_TYPE, id, null) : (IChangeSetHandle) server.createChangeSet(ws, component, "", true).getItemHandle(); //$NON-NLS-1$
	}

	/** @return the op resolving the conflict of the versionable */
	private static ScmServer.Op op(IVersionableHandle item, Conflict conflict, boolean accept, boolean merge, ConflictResolution2 where) {
		return new ScmServer.Op() {
			@Override
			void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
				IVersionable p = server.state(conflict.proposed());
				if (accept && merge) {
					server.save(c, cs, merged(server, conflict));
				} else if (accept && p == null) {
					if (c.items.containsKey(item.getItemId())) {
						server.delete(c, cs, item, false);
					}
				} else if (accept && where != null) {
					Versionable placed = (Versionable) p.getWorkingCopy();
					placed.setParent(where.getParent());
					placed.setName(where.getName());
					server.save(c, cs, placed);
				} else if (accept) {
					Node node = c.items.get(item.getItemId());
					server.setState(c, item, conflict.proposed());
					server.record(c, cs, item, node == null ? null : node.state(), conflict.proposed());
				}
				server.merged(c, cs, item, conflict.proposed());
			}
		};
	}

	/** @return the selected and proposed states merged: each aspect (content, place) from the side that changed it */
	private static IVersionable merged(ScmServer server, Conflict conflict) {
		IVersionable a = server.state(conflict.ancestor()), s = server.state(conflict.selected()), p = server.state(conflict.proposed());
		Versionable result = (Versionable) (modification(a, p) != 0 ? p : s).getWorkingCopy();
		IVersionable place = moved(a, p) ? p : s;
		result.setName(place.getName());
		result.setParent(place.getParent());
		return result;
	}

	// ---- change sets, blame, comparison

	private record ChangeSummary(IVersionableHandle item, IVersionableHandle beforeState, IVersionableHandle afterState, String[] getPathHint, String[] getNewPathHint) implements IChangeSummary {
	}

	private record ChangeSetSummary(List<IChangeSummary> changes) implements IChangeSetSummary {
	}

	public IChangeSetSummary[] interpretChanges(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return interpretChanges2(context, changeSets, syncTimes, monitor);
	}

	/**
	 * The changes of each change set, with the paths of the states before and after (the new one
	 * only when moved) in the context: parents are placed as they are in its configuration, else by
	 * their states in the change set or last in the history.
	 */
	public IChangeSetSummary[] interpretChanges2(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		List<IChangeSetSummary> result = new ArrayList<>();
		synchronized (server) {
			for (IChangeSetHandle h : changeSets) {
				IChangeSet cs = (IChangeSet) server.repo.fetchCurrent(h.getItemId());
				if (cs == null) {
					throw new ItemNotFoundException("Change set not found: " + h.getItemId(), h); //$NON-NLS-1$
				}
				Config c = context instanceof IBaselineHandle ? config(context, null) : ws(context).configs.get(cs.getComponent().getItemId());
				Config placed = c != null && c.component.equals(cs.getComponent().getItemId()) ? c : new Config();
				Map<UUID, IVersionableHandle> mine = new HashMap<>();
				for (IChange change : cs.changes()) {
					mine.put(change.item().getItemId(), change.afterState() != null ? change.afterState() : change.beforeState());
				}
				Map<UUID, Map<UUID, IVersionableHandle>> history = new HashMap<>();
				Function<UUID, IVersionableHandle> known = id -> mine.containsKey(id) ? mine.get(id) : history.computeIfAbsent(cs.getItemId(), k -> historyStates(placed)).get(id);
				List<IChangeSummary> summaries = new ArrayList<>();
				for (IChange change : cs.changes()) {
					IVersionable b = state(change.beforeState()), a = state(change.afterState());
					List<INameItemPair> path = b != null || a != null ? path(placed, b != null ? b : a, known) : List.of();
					String[] newPath = b != null && a != null && moved(b, a) ? segments(path(placed, a, known)) : null;
					summaries.add(new ChangeSummary((IVersionableHandle) change.item().getItemHandle(), change.beforeState(), change.afterState(), segments(path), newPath));
				}
				result.add(new ChangeSetSummary(summaries));
			}
		}
		return result.toArray(new IChangeSetSummary[0]);
	}

	public IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspace, IComponentHandle component, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		synchronized (server) {
			return blame(config(workspace, component), file, changeSet);
		}
	}

	public IChangeSetHandle[] getBlame(IBaselineHandle baseline, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			return blame(config(baseline, null), file, changeSet);
		}
	}

	/**
	 * @return for each line of the file's state after the change set (its state in the
	 *         configuration if none), the change set of the history that last changed it: going
	 *         back from state to state through the change sets that made them, a line is theirs
	 *         once the state before lacks it; lines older than the history reached go to the
	 *         oldest change set reached
	 */
	private IChangeSetHandle[] blame(Config c, IFileItemHandle file, IChangeSetHandle changeSet) throws TeamRepositoryException {
		Map<UUID, IChangeSetHandle> makers = new HashMap<>();
		Map<UUID, IVersionableHandle> befores = new HashMap<>();
		for (Entry e : c.history.values()) {
			IChangeSet cs = (IChangeSet) server.repo.fetchCurrent(e.changeSet().getItemId());
			IChange change = cs == null ? null : ScmServer.change(cs, file);
			if (change != null && change.afterState() != null) {
				makers.put(change.afterState().getStateId(), e.changeSet());
				befores.put(change.afterState().getStateId(), change.beforeState());
			}
		}
		IVersionableHandle state = null;
		if (changeSet != null) {
			IChange change = ScmServer.change(server.item(changeSet), file);
			state = change == null ? null : change.afterState();
		} else if (c.items.containsKey(file.getItemId())) {
			state = c.items.get(file.getItemId()).state();
		}
		if (state == null) {
			throw new ItemNotFoundException("No state of the file to blame: " + file.getItemId(), file); //$NON-NLS-1$
		}
		List<String> lines = lines(state);
		IChangeSetHandle[] result = new IChangeSetHandle[lines.size()];
		int[] at = new int[lines.size()];
		for (int i = 0; i < at.length; i++) {
			at[i] = i;
		}
		IChangeSetHandle last = null;
		for (List<String> now = lines; state != null && makers.containsKey(state.getStateId());) {
			last = makers.get(state.getStateId());
			state = befores.get(state.getStateId());
			List<String> then = state == null ? List.of() : lines(state);
			int[] match = match(now, then);
			for (int i = 0; i < at.length; i++) {
				if (at[i] >= 0) {
					at[i] = match[at[i]];
					if (at[i] < 0) {
						result[i] = last;
					}
				}
			}
			now = then;
		}
		for (int i = 0; i < at.length; i++) {
			if (result[i] == null) {
				result[i] = last;
			}
		}
		return result;
	}

	/** @return the lines of the file state's content (text stored with LF ends) */
	private List<String> lines(IVersionableHandle state) {
		IVersionable v = state(state);
		IFileContent content = v instanceof IFileItem file ? file.getContent() : null;
		byte[] bytes = content == null ? null : server.getContent(content.getHash());
		if (bytes == null || bytes.length == 0) {
			return List.of();
		}
		List<String> result = new ArrayList<>(List.of(new String(bytes, StandardCharsets.ISO_8859_1).split("\n", -1))); //$NON-NLS-1$
		if (result.get(result.size() - 1).isEmpty()) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	/** @return for each line of a, the index of the line of b it matches in a longest common subsequence, or -1 */
	static int[] match(List<String> a, List<String> b) {
		int n = a.size(), m = b.size(), start = 0, endA = n, endB = m;
		int[] result = new int[n];
		java.util.Arrays.fill(result, -1);
		for (; start < n && start < m && a.get(start).equals(b.get(start)); start++) {
			result[start] = start;
		}
		for (; endA > start && endB > start && a.get(endA - 1).equals(b.get(endB - 1)); endA--, endB--) {
			result[endA - 1] = endB - 1;
		}
		int[][] lcs = new int[endA - start + 1][endB - start + 1];
		for (int i = endA - 1; i >= start; i--) {
			for (int j = endB - 1; j >= start; j--) {
				lcs[i - start][j - start] = a.get(i).equals(b.get(j)) ? lcs[i - start + 1][j - start + 1] + 1 : Math.max(lcs[i - start + 1][j - start], lcs[i - start][j - start + 1]);
			}
		}
		for (int i = start, j = start; i < endA && j < endB;) {
			if (a.get(i).equals(b.get(j))) {
				result[i++] = j++;
			} else if (lcs[i - start + 1][j - start] >= lcs[i - start][j - start + 1]) {
				i++;
			} else {
				j++;
			}
		}
		return result;
	}

	/** The comparison of two workspaces, component by component. */
	private record CompareReport(IChangeHistorySyncReport syncReport) implements IWorkspaceCompareReport {
	}

	/** Compares the workspaces' configurations of the components given (of all when none are). */
	public IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle workspace, IWorkspaceHandle other, RemoteRepoDescriptor remote, IComponentHandle[] componentFilter, int compareFlags,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		ScmServer there = remote == null ? server : ScmServer.of(TeamPlatform.getTeamRepositoryService().getTeamRepository(remote.getRepositoryURI()));
		Map<UUID, Config> mine, theirs;
		synchronized (server) {
			mine = new LinkedHashMap<>(ws(workspace).configs);
		}
		synchronized (there) {
			Ws ws = there.workspaces.get(other.getItemId());
			if (ws == null) {
				throw new ItemNotFoundException("Workspace not found: " + other.getItemId(), other); //$NON-NLS-1$
			}
			theirs = new LinkedHashMap<>(ws.configs);
		}
		if (componentFilter.length > 0) {
			Set<UUID> keep = new HashSet<>();
			for (IComponentHandle c : componentFilter) {
				keep.add(c.getItemId());
			}
			mine.keySet().retainAll(keep);
			theirs.keySet().retainAll(keep);
		}
		return new CompareReport(new Reports.SyncReport(server, mine, theirs, compareFlags, remote));
	}
}
