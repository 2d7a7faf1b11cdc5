// Stand-in for the source-control server: its model of workspaces, configurations, histories, baselines, locks and content, in memory.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.DeliveryRequiresHistoryReorderingException;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOp;
import com.ibm.team.scm.client.IWorkspaceManager.IVersionableLockOperation;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.ItemLockedInStreamException;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.impl.ComponentReport;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.FolderEntryConflictException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.flow.FlowTable;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;

/**
 * The source-control server of one repository (one per {@link TeamRepository}, kept as its server
 * data). Items (workspaces, components, change sets, baselines, baseline sets, versionable states)
 * live in the repository's item store; this class keeps what the server knows besides: per
 * workspace its components' configurations (versionable item id to current state), histories,
 * active change sets, conflicts, bases and eras; the baselines' frozen configurations; locks;
 * versioned content by hash. All methods run under the server's lock; operations work on copies of
 * the configurations and put them in place only when they succeed.
 */
public final class ScmServer {
	/** Change kinds, as bits of {@link IChange#kind()}. */
	public static final int ADD = 1, MODIFY = 2, RENAME = 4, REPARENT = 8, DELETE = 16;

	final TeamRepository repo;
	private long clock;
	final Map<UUID, Ws> workspaces = new java.util.concurrent.ConcurrentHashMap<>();
	/** The frozen configuration of each baseline, by baseline id. */
	final Map<UUID, Config> baselines = new HashMap<>();
	final Map<UUID, String> baselineTags = new HashMap<>();
	final Map<UUID, Map<String, Object>> baselineAttributes = new HashMap<>();
	final Map<ContentHash, byte[]> contents = new HashMap<>();
	/** The custom attributes of versionables, by versionable item id. */
	final Map<UUID, Map<String, Object>> attributes = new HashMap<>();
	/** The owners and read scopes of components, by component id. */
	final Map<UUID, IAuditableHandle> componentOwners = new HashMap<>();
	final Map<UUID, IReadScope> componentScopes = new HashMap<>();
	/** The external links of versionable states, by state id. */
	final Map<UUID, List<ExternalLinkEntry>> links = new HashMap<>();
	/** The read context of versionables given one, by versionable item id. */
	final Map<UUID, IItemHandle> readContexts = new HashMap<>();

	ScmServer(TeamRepository repo) {
		this.repo = repo;
	}

	public static ScmServer of(ITeamRepository repo) {
		TeamRepository r = (TeamRepository) repo;
		return r.getServerData(ScmServer.class, () -> new ScmServer(r));
	}

	/** @return a new time, later than every one handed out before */
	synchronized long tick() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	IContributorHandle user() {
		IContributor user = repo.loggedInContributor();
		return user == null ? null : (IContributorHandle) user.getItemHandle();
	}

	@SuppressWarnings("unchecked")
	<T extends IItemHandle> T handle(IItemType type, UUID itemId, UUID stateId) {
		return (T) type.createItemHandle(repo, itemId, stateId);
	}

	/** @return the current state of the item, or else an exception */
	@SuppressWarnings("unchecked")
	<T extends IItem> T item(IItemHandle handle) throws TeamRepositoryException {
		IItem item = repo.fetchCurrent(handle.getItemId());
		if (item == null) {
			throw new TeamRepositoryException(handle.getItemType().getName() + " not found: " + handle.getItemId()); //$NON-NLS-1$
		}
		return (T) item;
	}

	/** @return the state the handle names (its item's current state if it names none), or null */
	IVersionable state(IVersionableHandle state) {
		return state == null ? null : (IVersionable) repo.fetch(state);
	}

	// ---- content

	/** Keeps the bytes under their hash. */
	public synchronized void putContent(ContentHash hash, byte[] bytes) {
		contents.put(hash, bytes.clone());
	}

	/** @return a copy of the bytes stored under the hash, or null */
	public synchronized byte[] getContent(ContentHash hash) {
		byte[] bytes = contents.get(hash);
		return bytes == null ? null : bytes.clone();
	}

	public synchronized void deleteContent(ContentHash hash) {
		contents.remove(hash);
	}

	/** @return a new token this repository lets another one in with */
	synchronized String issueToken() {
		return UUID.generate().getUuidValue();
	}

	// ---- the model

	/** A versionable in a configuration: its state, parent and name. Equal by state id. */
	record Node(IVersionableHandle state, UUID parent, String name) {
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Node n && sameState(state, n.state);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(stateId(state));
		}
	}

	/** A change set in a history, with who added it when. */
	record Entry(IChangeSetHandle changeSet, IContributorHandle createdBy, Date creationDate) implements IChangeHistoryEntryChange {
	}

	/** A basis a component had in a workspace. */
	record Basis(UUID baseline, IContributorHandle by, Date date) {
	}

	/** A versionable in conflict: the state kept, the state before merging, the state proposed and their ancestor. */
	record Conflict(IVersionableHandle selected, IVersionableHandle original, IVersionableHandle proposed, IVersionableHandle ancestor) {
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Conflict c && sameState(selected, c.selected) && sameState(original, c.original) && sameState(proposed, c.proposed) && sameState(ancestor, c.ancestor);
		}

		@Override
		public int hashCode() {
			return Objects.hash(stateId(selected), stateId(proposed));
		}
	}

	/** The configuration of a component in a workspace, or frozen in a baseline. */
	static final class Config {
		UUID component;
		UUID root;
		HashMap<UUID, Node> items = new HashMap<>();
		LinkedHashMap<UUID, Entry> history = new LinkedHashMap<>();
		/** The baselines in the history, oldest first; a baseline's own configuration ends with itself. */
		ArrayList<UUID> baselines = new ArrayList<>();
		/** The size the history had when its last era began. */
		int eraStart;
		/** The id of the era still growing. */
		UUID era = UUID.generate();
		ArrayList<UUID> active = new ArrayList<>();
		UUID current;
		LinkedHashMap<UUID, Conflict> conflicts = new LinkedHashMap<>();
		ArrayList<Basis> trail = new ArrayList<>();
		LinkedHashSet<UUID> children = new LinkedHashSet<>();
		/** In a baseline's configuration: the baselines its subcomponents had, by component. */
		LinkedHashMap<UUID, UUID> childBaselines = new LinkedHashMap<>();
		long configTime, historyTime, state;
		/** The baseline this configuration is frozen in, or null for a workspace's. */
		UUID self;

		Config copy() {
			Config c = new Config();
			c.component = component;
			c.root = root;
			c.items = new HashMap<>(items);
			c.history = new LinkedHashMap<>(history);
			c.baselines = new ArrayList<>(baselines);
			c.eraStart = eraStart;
			c.era = era;
			c.active = new ArrayList<>(active);
			c.current = current;
			c.conflicts = new LinkedHashMap<>(conflicts);
			c.trail = new ArrayList<>(trail);
			c.children = new LinkedHashSet<>(children);
			c.childBaselines = new LinkedHashMap<>(childBaselines);
			c.configTime = configTime;
			c.historyTime = historyTime;
			c.state = state;
			c.self = self;
			return c;
		}

		UUID basis() {
			return baselines.isEmpty() ? null : baselines.get(baselines.size() - 1);
		}

		/** @return the baseline whose era came before this configuration's last one, or null */
		UUID previousEra() {
			int i = self == null ? baselines.size() - 1 : baselines.indexOf(self) - 1;
			return i < 0 ? null : baselines.get(i);
		}

		/** @return the change set entries of the last era, oldest first */
		List<Entry> recent() {
			List<Entry> all = new ArrayList<>(history.values());
			return new ArrayList<>(all.subList(Math.min(eraStart, all.size()), all.size()));
		}

		/** @return the children of the folder by name */
		Map<String, UUID> children(UUID folder) {
			Map<String, UUID> result = new TreeMap<>();
			for (Map.Entry<UUID, Node> e : items.entrySet()) {
				if (folder.equals(e.getValue().parent())) {
					result.put(e.getValue().name(), e.getKey());
				}
			}
			return result;
		}
	}

	/** What the server keeps of a workspace or stream besides its item. */
	static final class Ws {
		final UUID id;
		LinkedHashMap<UUID, Config> configs = new LinkedHashMap<>();
		/** The configurations each component had, by component and state number. */
		final Map<UUID, TreeMap<Long, Config>> past = new HashMap<>();
		final Map<UUID, Long> removed = new LinkedHashMap<>();
		IFlowTable flowTable = new FlowTable();
		String lockPatterns;
		String parentFolder;
		String lastLoadHost;
		String lastLoadPath;
		final List<UUID> suspended = new ArrayList<>();
		final List<UUID> baselineSets = new ArrayList<>();
		final Map<UUID, String> componentLocks = new HashMap<>();
		/** The locked versionables of each component, with their owners. */
		final Map<UUID, LinkedHashMap<IVersionableHandle, IContributorHandle>> locks = new HashMap<>();
		final Map<UUID, Object> patches = new HashMap<>();
		final Map<UUID, List<Object>> acceptQueues = new HashMap<>();

		Ws(UUID id) {
			this.id = id;
		}
	}

	Ws ws(IWorkspaceHandle workspace) throws TeamRepositoryException {
		Ws ws = workspaces.get(workspace.getItemId());
		if (ws == null) {
			throw new TeamRepositoryException("Workspace not found: " + workspace.getItemId()); //$NON-NLS-1$
		}
		return ws;
	}

	static Config config(Ws ws, IComponentHandle component) throws ComponentNotInWorkspaceException {
		Config c = component == null ? null : ws.configs.get(component.getItemId());
		if (c == null) {
			throw new ComponentNotInWorkspaceException("Component not in workspace: " + (component == null ? null : component.getItemId())); //$NON-NLS-1$
		}
		return c;
	}

	Config baseline(UUID baseline) throws TeamRepositoryException {
		Config c = baselines.get(baseline);
		if (c == null) {
			throw new TeamRepositoryException("Baseline not found: " + baseline); //$NON-NLS-1$
		}
		return c;
	}

	/** Puts the changed configurations of the workspace in place, with new times and states. */
	void install(Ws ws, Map<UUID, Config> changed) {
		for (Map.Entry<UUID, Config> e : changed.entrySet()) {
			Config before = ws.configs.get(e.getKey());
			Config c = e.getValue();
			long now = tick();
			if (before == null || !before.items.equals(c.items) || !before.conflicts.equals(c.conflicts)) {
				c.configTime = now;
			}
			if (before == null || !before.history.keySet().equals(c.history.keySet()) || !before.baselines.equals(c.baselines)) {
				c.historyTime = now;
			}
			c.state = now;
			ws.configs.put(e.getKey(), c);
			ws.removed.remove(e.getKey());
			ws.past.computeIfAbsent(e.getKey(), k -> new TreeMap<>()).put(c.state, c.copy());
		}
	}

	// ---- components and baselines

	/** Makes a component with an empty root folder and its initial baseline. */
	synchronized IComponent createComponent(String name) {
		Folder root = ScmFactory.eINSTANCE.createFolder();
		root.initNew();
		root.setName(""); //$NON-NLS-1$
		IFolder rootState = repo.saveItem(root);
		Component component = (Component) IComponent.ITEM_TYPE.createItem();
		component.setName(name);
		component.setRootFolder((IFolderHandle) rootState.getItemHandle());
		Config c = new Config();
		c.component = component.getItemId();
		c.root = root.getItemId();
		c.items.put(c.root, new Node((IVersionableHandle) rootState.getStateHandle(), null, "")); //$NON-NLS-1$
		IBaseline initial = saveBaseline(c, 1, null, null);
		component.setInitialBaseline((IBaselineHandle) initial.getItemHandle());
		return repo.saveItem(component);
	}

	/** Freezes the configuration into a new baseline, which becomes its basis. */
	IBaseline saveBaseline(Config c, int id, String name, String comment) {
		Baseline b = (Baseline) IBaseline.ITEM_TYPE.createItem();
		b.setComponent(handle(IComponent.ITEM_TYPE, c.component, null));
		b.setId(id);
		b.setName(name);
		b.setComment(comment);
		b.setCreationDate(new Date());
		b.setCreator(user());
		IBaseline saved = repo.saveItem(b);
		Config frozen = c.copy();
		frozen.baselines.add(saved.getItemId());
		frozen.self = saved.getItemId();
		frozen.active.clear();
		frozen.current = null;
		frozen.conflicts.clear();
		baselines.put(saved.getItemId(), frozen);
		c.baselines.add(saved.getItemId());
		c.eraStart = c.history.size();
		c.era = UUID.generate();
		c.trail.add(new Basis(saved.getItemId(), user(), new Date()));
		return saved;
	}

	/** @return the next baseline number of the component */
	int nextBaselineId(UUID component) {
		return (int) baselines.values().stream().filter(c -> c.component.equals(component)).count() + 1;
	}

	/** @return a workspace's configuration seeded from another configuration */
	Config seeded(Config seed) {
		Config c = seed.copy();
		c.self = null;
		c.active.clear();
		c.current = null;
		c.conflicts.clear();
		if (seed.self != null) {
			c.eraStart = c.history.size();
			c.era = UUID.generate();
		}
		c.trail = new ArrayList<>(List.of(new Basis(c.basis(), user(), new Date())));
		return c;
	}

	/** @return the configuration a new component starts with in a workspace */
	Config initial(IComponentHandle component) throws TeamRepositoryException {
		IComponent c = item(component);
		return seeded(baseline(c.getInitialBaseline().getItemId()));
	}

	// ---- change sets

	synchronized IChangeSet createChangeSet(Ws ws, IComponentHandle component, String comment, boolean makeCurrent) throws TeamRepositoryException {
		Config c = config(ws, component).copy();
		ChangeSet cs = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
		cs.setComponent(handle(IComponent.ITEM_TYPE, c.component, null));
		cs.setComment(comment == null ? "" : comment); //$NON-NLS-1$
		cs.setActive(true);
		cs.setAuthor(user());
		cs.setLastChangeDate(new Date());
		IChangeSet saved = repo.saveItem(cs);
		IChangeSetHandle h = (IChangeSetHandle) saved.getItemHandle();
		c.history.put(saved.getItemId(), new Entry(h, user(), new Date()));
		c.active.add(saved.getItemId());
		if (makeCurrent || c.current == null) {
			c.current = saved.getItemId();
		}
		install(ws, Map.of(c.component, c));
		return saved;
	}

	/** @return the configuration holding the active change set in the workspace */
	static Config activeIn(Ws ws, UUID changeSet) {
		for (Config c : ws.configs.values()) {
			if (c.active.contains(changeSet)) {
				return c;
			}
		}
		return null;
	}

	/** A change of the configuration committed into a change set. */
	static abstract class Op {
		/** Applies the op to the configuration and records it in the change set. */
		abstract void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException;
	}

	/**
	 * Commits each list of ops into the change set at the same index, all or nothing. The folders
	 * must hold no orphans and no two children of one name once all ops are applied.
	 */
	synchronized UpdateReport commit(Ws ws, List<? extends IItemHandle> changeSets, List<? extends Collection<? extends Op>> ops) throws TeamRepositoryException {
		Map<UUID, Config> work = new LinkedHashMap<>();
		Map<UUID, ChangeSet> sets = new LinkedHashMap<>();
		for (int i = 0; i < changeSets.size(); i++) {
			UUID id = changeSets.get(i).getItemId();
			Config live = activeIn(ws, id);
			if (live == null) {
				throw new TeamRepositoryException("Change set is not active in the workspace: " + id); //$NON-NLS-1$
			}
			Config c = work.computeIfAbsent(live.component, k -> live.copy());
			ChangeSet cs = sets.get(id);
			if (cs == null) {
				sets.put(id, cs = (ChangeSet) ((ChangeSet) item(changeSets.get(i))).getWorkingCopy());
			}
			for (Op op : ops.get(i)) {
				op.apply(this, c, cs);
			}
		}
		for (Config c : work.values()) {
			checkTree(c);
			// a conflict's selected state is the one the workspace has now
			c.conflicts.replaceAll((id, k) -> new Conflict(c.items.containsKey(id) ? c.items.get(id).state() : null, k.original(), k.proposed(), k.ancestor()));
		}
		for (ChangeSet cs : sets.values()) {
			cs.changes().removeIf(ch -> ch.kind() == 0 && ch.mergeStates().isEmpty());
			cs.setLastChangeDate(new Date());
			repo.saveItem(cs);
		}
		return install(ws, work, true);
	}

	/** Installs the changed configurations and reports how they changed. */
	UpdateReport install(Ws ws, Map<UUID, Config> work, boolean apply) {
		Map<UUID, Config> before = new LinkedHashMap<>(ws.configs);
		if (apply) {
			install(ws, work);
		}
		return report(before, apply ? ws.configs : merged(before, work));
	}

	private static Map<UUID, Config> merged(Map<UUID, Config> before, Map<UUID, Config> work) {
		Map<UUID, Config> result = new LinkedHashMap<>(before);
		result.putAll(work);
		return result;
	}

	/** @return how the configurations changed from before to after */
	UpdateReport report(Map<UUID, Config> before, Map<UUID, Config> after) {
		UpdateReport report = ScmDtoFactory.eINSTANCE.createUpdateReport();
		Set<UUID> components = new LinkedHashSet<>(before.keySet());
		components.addAll(after.keySet());
		for (UUID component : components) {
			Config b = before.get(component), a = after.get(component);
			if (b == a) {
				continue;
			}
			IComponentHandle ch = handle(IComponent.ITEM_TYPE, component, null);
			if (b != null) {
				report.getComponentStatesBefore().add(summary(ch, b));
			}
			if (a != null) {
				report.getComponentStatesAfter().add(summary(ch, a));
			}
			Set<UUID> ids = new LinkedHashSet<>();
			if (b != null) {
				ids.addAll(b.items.keySet());
			}
			if (a != null) {
				ids.addAll(a.items.keySet());
			}
			for (UUID id : ids) {
				Node nb = b == null ? null : b.items.get(id), na = a == null ? null : a.items.get(id);
				IVersionableHandle sb = nb == null ? null : nb.state(), sa = na == null ? null : na.state();
				if (!sameState(sb, sa)) {
					ItemUpdateReport u = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
					u.setItem((IVersionableHandle) (sa != null ? sa : sb).getItemHandle());
					u.setComponent(ch);
					u.setPreviousStateId(sb == null ? null : sb.getStateId());
					u.setNewCurrentStateId(sa == null ? null : sa.getStateId());
					report.getUpdates().add(u);
				}
			}
			if (a != null) {
				for (Map.Entry<UUID, Conflict> e : a.conflicts.entrySet()) {
					if (b == null || !e.getValue().equals(b.conflicts.get(e.getKey()))) {
						report.conflicts().add(conflictReport(ch, e.getValue()));
					}
				}
			}
		}
		return report;
	}

	static ComponentStateSummary summary(IComponentHandle component, Config c) {
		ComponentStateSummary s = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		s.setComponent(component);
		s.setConfigurationState(c.configTime);
		s.setChangeHistoryState(c.historyTime);
		s.setWorkspaceComponentState(c.state);
		return s;
	}

	IItemConflictReport conflictReport(IComponentHandle component, Conflict c) {
		return new Reports.ConflictReport(component, c);
	}

	/** @return the update report of the workspace's conflicts, in the components given or all */
	UpdateReport conflicts(Ws ws, Collection<UUID> components) {
		UpdateReport report = ScmDtoFactory.eINSTANCE.createUpdateReport();
		for (Config c : ws.configs.values()) {
			if (components == null || components.contains(c.component)) {
				IComponentHandle ch = handle(IComponent.ITEM_TYPE, c.component, null);
				for (Conflict conflict : c.conflicts.values()) {
					report.conflicts().add(conflictReport(ch, conflict));
				}
			}
		}
		return report;
	}

	static boolean sameState(IVersionableHandle a, IVersionableHandle b) {
		return a == null ? b == null : b != null && a.getItemId().equals(b.getItemId()) && Objects.equals(a.getStateId(), b.getStateId());
	}

	// ---- applying states and changes to configurations

	/** Sets the versionable to the state in the configuration (deletes it for null). */
	void setState(Config c, IVersionableHandle item, IVersionableHandle state) throws TeamRepositoryException {
		if (state == null) {
			c.items.remove(item.getItemId());
			return;
		}
		IVersionable v = state(state);
		if (v == null) {
			throw new TeamRepositoryException("Versionable state not found: " + state.getItemId()); //$NON-NLS-1$
		}
		UUID parent = v.getParent() == null ? null : v.getParent().getItemId();
		c.items.put(item.getItemId(), new Node((IVersionableHandle) v.getStateHandle(), parent, v.getName()));
	}

	/** Checks the folders of the configuration hold no two children of one name and no orphans. */
	static void checkTree(Config c) throws TeamRepositoryException {
		Map<UUID, Set<String>> names = new HashMap<>();
		for (Map.Entry<UUID, Node> e : c.items.entrySet()) {
			UUID parent = e.getValue().parent();
			if (parent == null) {
				continue;
			}
			if (!c.items.containsKey(parent)) {
				throw new ProducesOrphansInConfigurationException("Parent folder not in configuration: " + parent); //$NON-NLS-1$
			}
			if (!names.computeIfAbsent(parent, k -> new HashSet<>()).add(e.getValue().name())) {
				throw new FolderEntryConflictException("Name used twice in folder: " + e.getValue().name()); //$NON-NLS-1$
			}
		}
	}

	/** @return the kind of change from one state to another */
	int kind(IVersionableHandle before, IVersionableHandle after) {
		if (before == null) {
			return after == null ? 0 : ADD;
		}
		if (after == null) {
			return DELETE;
		}
		if (sameState(before, after)) {
			return 0;
		}
		IVersionable b = state(before), a = state(after);
		int kind = 0;
		if (!Objects.equals(b.getName(), a.getName())) {
			kind |= RENAME;
		}
		if (!Objects.equals(b.getParent(), a.getParent())) {
			kind |= REPARENT;
		}
		boolean modified = !b.getUserProperties().equals(a.getUserProperties());
		if (b instanceof IFileItem fb && a instanceof IFileItem fa) {
			modified |= !Objects.equals(fb.getContent() == null ? null : fb.getContent().getHash(), fa.getContent() == null ? null : fa.getContent().getHash())
					|| fb.isExecutable() != fa.isExecutable() || !Objects.equals(fb.getContentType(), fa.getContentType())
					|| fb.getContent() != null && fa.getContent() != null && (!Objects.equals(fb.getContent().getCharacterEncoding(), fa.getContent().getCharacterEncoding()) || fb.getContent().getLineDelimiter() != fa.getContent().getLineDelimiter());
		} else if (b instanceof ISymbolicLink lb && a instanceof ISymbolicLink la) {
			modified |= !Objects.equals(lb.getTarget(), la.getTarget()) || lb.isDirectoryLink() != la.isDirectoryLink();
		}
		return modified || kind == 0 ? kind | MODIFY : kind;
	}

	/** Records in the change set that the versionable went to the state. */
	void record(Config c, ChangeSet cs, IVersionableHandle item, IVersionableHandle before, IVersionableHandle after) {
		Change change = change(cs, item);
		if (change == null) {
			cs.changes().add(change = new Change(0, (IVersionableHandle) item.getItemHandle(), before, after));
		} else {
			change.setAfterState(after);
		}
		change.setKind(kind(change.beforeState(), change.afterState()));
	}

	static Change change(IChangeSet cs, IVersionableHandle item) {
		for (IChange change : cs.changes()) {
			if (change.item().getItemId().equals(item.getItemId())) {
				return (Change) change;
			}
		}
		return null;
	}

	/** Saves the versionable as a new state and sets it in the configuration. */
	void save(Config c, ChangeSet cs, IVersionable versionable) throws TeamRepositoryException {
		Node before = c.items.get(versionable.getItemId());
		Versionable copy = ((Versionable) versionable).copy();
		IVersionable saved = repo.saveItem(copy);
		setState(c, saved, (IVersionableHandle) saved.getStateHandle());
		record(c, cs, saved, before == null ? null : before.state(), (IVersionableHandle) saved.getStateHandle());
	}

	/** Deletes the versionable (with what is below it if subtree) from the configuration. */
	void delete(Config c, ChangeSet cs, IVersionableHandle item, boolean subtree) throws TeamRepositoryException {
		Node node = c.items.get(item.getItemId());
		if (node == null) {
			Change done = change(cs, item);
			if (done != null && done.afterState() == null) {
				return;
			}
			throw new TeamRepositoryException("Versionable not in configuration: " + item.getItemId()); //$NON-NLS-1$
		}
		if (subtree) {
			for (UUID child : c.children(item.getItemId()).values()) {
				delete(c, cs, c.items.get(child).state(), true);
			}
		}
		c.items.remove(item.getItemId());
		record(c, cs, node.state(), node.state(), null);
	}

	/** Takes the versionable's change out of the change set, restoring the state before it. */
	void undo(Config c, ChangeSet cs, IVersionableHandle item) throws TeamRepositoryException {
		Change change = change(cs, item);
		if (change == null) {
			return;
		}
		setState(c, item, change.beforeState());
		cs.changes().remove(change);
	}

	/** Resolves the conflict of the versionable with the proposed state merged in. */
	void merged(Config c, ChangeSet cs, IVersionableHandle item, IVersionableHandle proposed) {
		Node node = c.items.get(item.getItemId());
		Change change = change(cs, item);
		if (change == null) {
			IVersionableHandle state = node == null ? null : node.state();
			cs.changes().add(change = new Change(0, (IVersionableHandle) item.getItemHandle(), state, state));
		}
		if (proposed != null && change.mergeStates().stream().noneMatch(m -> sameState(m, proposed))) {
			change.mergeStates().add(proposed);
		}
		change.setKind(kind(change.beforeState(), change.afterState()));
		c.conflicts.remove(item.getItemId());
	}

	// ---- flow

	/** @return the states each versionable had in the history, by item id, with the states they came from */
	Map<UUID, Map<UUID, Set<UUID>>> lineage(Config c) {
		Map<UUID, Map<UUID, Set<UUID>>> result = new HashMap<>();
		for (Entry e : c.history.values()) {
			IChangeSet cs = (IChangeSet) repo.fetchCurrent(e.changeSet().getItemId());
			if (cs == null) {
				continue;
			}
			for (IChange change : cs.changes()) {
				Map<UUID, Set<UUID>> states = result.computeIfAbsent(change.item().getItemId(), k -> new HashMap<>());
				Set<UUID> from = states.computeIfAbsent(stateId(change.afterState()), k -> new HashSet<>());
				from.add(stateId(change.beforeState()));
				for (IVersionableHandle merged : change.mergeStates()) {
					from.add(merged.getStateId());
				}
			}
		}
		return result;
	}

	/** Stands for "no state" (the state before an addition or after a deletion). */
	private static final UUID NONE = UUID.generate();

	static UUID stateId(IVersionableHandle state) {
		return state == null ? NONE : state.getStateId();
	}

	/** @return true when the ancestor state lies on the way that led to the state */
	static boolean descends(Map<UUID, Set<UUID>> lineage, UUID state, UUID ancestor) {
		Set<UUID> seen = new HashSet<>();
		List<UUID> todo = new ArrayList<>(List.of(state));
		while (!todo.isEmpty()) {
			UUID next = todo.remove(todo.size() - 1);
			if (next.equals(ancestor)) {
				return true;
			}
			if (seen.add(next) && lineage != null && lineage.containsKey(next)) {
				todo.addAll(lineage.get(next));
			}
		}
		return false;
	}

	/**
	 * Adds the change sets to the history of the configuration and applies their changes. A change
	 * whose before state the configuration has moved on from becomes a conflict, unless it or a later
	 * one merges the current state in; one whose before state the history never saw is a gap.
	 *
	 * @param conflictsAllowed false to refuse conflicts (deliver)
	 * @param gapsAllowed true to take gaps as conflicts
	 */
	void addChangeSets(Config c, List<IChangeSet> changeSets, boolean conflictsAllowed, boolean gapsAllowed) throws TeamRepositoryException {
		Map<UUID, Map<UUID, Set<UUID>>> lineage = lineage(c);
		List<IChangeSet> gaps = new ArrayList<>();
		for (IChangeSet cs : ordered(changeSets)) {
			if (c.history.containsKey(cs.getItemId())) {
				continue;
			}
			for (IChange change : cs.changes()) {
				Node node = c.items.get(change.item().getItemId());
				IVersionableHandle current = node == null ? null : node.state();
				if (sameState(current, change.afterState())) {
					continue;
				}
				if (sameState(current, change.beforeState()) || change.mergeStates().stream().anyMatch(m -> sameState(m, current))) {
					setState(c, change.item(), change.afterState());
					continue;
				}
				if (changeSets.stream().anyMatch(o -> o.changes().stream().anyMatch(l -> l.mergeStates().stream().anyMatch(m -> sameState(m, current))))) {
					continue; // a later change merges the current state in
				}
				Map<UUID, Set<UUID>> states = lineage.get(change.item().getItemId());
				boolean related = change.beforeState() == null || descends(states, stateId(current), stateId(change.beforeState()));
				if (!related && !gapsAllowed) {
					gaps.add(cs);
					break;
				}
				if (!conflictsAllowed) {
					throw new TeamRepositoryException("The change sets conflict with the changes of the target: accept its changes first"); //$NON-NLS-1$
				}
				c.conflicts.put(change.item().getItemId(), new Conflict(current, current, change.afterState(), change.beforeState()));
			}
			c.history.put(cs.getItemId(), new Entry((IChangeSetHandle) cs.getItemHandle(), user(), new Date()));
			for (IChange change : cs.changes()) {
				Map<UUID, Set<UUID>> states = lineage.computeIfAbsent(change.item().getItemId(), k -> new HashMap<>());
				states.computeIfAbsent(stateId(change.afterState()), k -> new HashSet<>()).add(stateId(change.beforeState()));
			}
		}
		if (!gaps.isEmpty()) {
			throw new GapException("Accepting the change sets would leave a gap in the history: " + gaps.get(0).getItemId()); //$NON-NLS-1$
		}
		checkTree(c);
	}

	/** @return the change sets in the order given, except that each comes after those it builds on (changes a state they leave) */
	static List<IChangeSet> ordered(Collection<IChangeSet> changeSets) {
		List<IChangeSet> todo = new ArrayList<>(changeSets), result = new ArrayList<>();
		while (!todo.isEmpty()) {
			IChangeSet next = todo.stream().filter(cs -> todo.stream().noneMatch(other -> other != cs && cs.changes().stream().anyMatch(
					change -> change.beforeState() != null && other.changes().stream().anyMatch(o -> sameState(change.beforeState(), o.afterState()))))).findFirst().orElse(todo.get(0));
			todo.remove(next);
			result.add(next);
		}
		return result;
	}

	/** The workspace delivering: its active change sets may go to the target, and are completed. */
	private Ws delivering;

	/** @return the change sets, fetched, with their component; checks none is active in another workspace */
	List<IChangeSet> changeSets(Ws ws, Collection<? extends IItemHandle> handles) throws TeamRepositoryException {
		List<IChangeSet> result = new ArrayList<>();
		for (IItemHandle h : handles) {
			IChangeSet cs = item(h);
			if (cs.isActive()) {
				for (Ws other : workspaces.values()) {
					if (other != ws && other != delivering && activeIn(other, cs.getItemId()) != null) {
						throw new ActiveChangeSetsException("Change set is active in another workspace: " + cs.getItemId()); //$NON-NLS-1$
					}
				}
			}
			result.add(cs);
		}
		return result;
	}

	/**
	 * Accepts the change sets and baselines into the workspace.
	 *
	 * @param flags 1 to report only (preflight), 2 to queue change sets of components with a
	 *        current patch, 0x10 to take gaps as conflicts
	 */
	synchronized UpdateReport accept(Ws ws, Collection<? extends IItemHandle> changeSetHandles, Collection<? extends IItemHandle> baselineHandles, int flags, boolean conflictsAllowed) throws TeamRepositoryException {
		Map<UUID, Config> work = new LinkedHashMap<>();
		for (IItemHandle b : baselineHandles) {
			Config frozen = baseline(b.getItemId());
			Config c = work.computeIfAbsent(frozen.component, k -> ws.configs.containsKey(k) ? ws.configs.get(k).copy() : null);
			if (c == null) {
				throw new ComponentNotInWorkspaceException("Component not in workspace: " + frozen.component); //$NON-NLS-1$
			}
			List<IChangeSet> sets = new ArrayList<>();
			for (Entry e : frozen.history.values()) {
				sets.add(item(e.changeSet()));
			}
			addChangeSets(c, sets, conflictsAllowed, (flags & 0x10) != 0);
			for (UUID id : frozen.baselines) {
				if (!c.baselines.contains(id)) {
					c.baselines.add(id);
				}
			}
			c.eraStart = c.history.size();
			c.era = UUID.generate();
			c.trail.add(new Basis(b.getItemId(), user(), new Date()));
		}
		Map<UUID, List<IChangeSet>> byComponent = new LinkedHashMap<>();
		for (IChangeSet cs : changeSets(ws, changeSetHandles)) {
			byComponent.computeIfAbsent(cs.getComponent().getItemId(), k -> new ArrayList<>()).add(cs);
		}
		for (Map.Entry<UUID, List<IChangeSet>> e : byComponent.entrySet()) {
			if (ws.patches.containsKey(e.getKey())) {
				if ((flags & 2) == 0) {
					throw new PatchInProgressException("The component has a current patch: " + e.getKey()); //$NON-NLS-1$
				}
				if ((flags & 1) == 0) {
					for (IChangeSet cs : e.getValue()) {
						Patches.enqueue(ws, cs.getComponent(), (IChangeSetHandle) cs.getItemHandle());
					}
				}
				continue;
			}
			Config c = work.computeIfAbsent(e.getKey(), k -> ws.configs.containsKey(k) ? ws.configs.get(k).copy() : null);
			if (c == null) {
				throw new ComponentNotInWorkspaceException("Component not in workspace: " + e.getKey()); //$NON-NLS-1$
			}
			addChangeSets(c, e.getValue(), conflictsAllowed, (flags & 0x10) != 0);
			for (IChangeSet cs : e.getValue()) {
				if (cs.isActive() && !c.active.contains(cs.getItemId())) {
					c.active.add(cs.getItemId());
				}
			}
		}
		if ((flags & 1) == 0) {
			for (IItemHandle cs : changeSetHandles) {
				ws.suspended.remove(cs.getItemId());
			}
		}
		return install(ws, work, (flags & 1) == 0);
	}

	/** Takes the change sets out of the workspace's history, latest first, undoing their changes where nothing came after. */
	synchronized UpdateReport remove(Ws ws, Collection<? extends IItemHandle> handles, boolean suspend) throws TeamRepositoryException {
		Map<UUID, Config> work = new LinkedHashMap<>();
		List<IChangeSet> latestFirst = new ArrayList<>();
		for (IItemHandle h : handles) {
			latestFirst.add(item(h));
		}
		latestFirst = ordered(latestFirst);
		Collections.reverse(latestFirst);
		for (IChangeSet cs : latestFirst) {
			Config c = work.computeIfAbsent(cs.getComponent().getItemId(), k -> ws.configs.containsKey(k) ? ws.configs.get(k).copy() : null);
			if (c == null || !c.history.containsKey(cs.getItemId())) {
				throw new TeamRepositoryException("Change set not in the workspace: " + cs.getItemId()); //$NON-NLS-1$
			}
			List<IChange> changes = new ArrayList<>(cs.changes());
			for (int i = changes.size() - 1; i >= 0; i--) {
				IChange change = changes.get(i);
				Node node = c.items.get(change.item().getItemId());
				if (sameState(node == null ? null : node.state(), change.afterState())) {
					setState(c, change.item(), change.beforeState());
				}
			}
			List<UUID> order = new ArrayList<>(c.history.keySet());
			int at = order.indexOf(cs.getItemId());
			c.history.remove(cs.getItemId());
			if (at < c.eraStart) {
				c.eraStart--;
			}
			c.active.remove(cs.getItemId());
			if (cs.getItemId().equals(c.current)) {
				c.current = c.active.isEmpty() ? null : c.active.get(c.active.size() - 1);
			}
			if (suspend && !ws.suspended.contains(cs.getItemId())) {
				ws.suspended.add(cs.getItemId());
			}
		}
		for (Config c : work.values()) {
			checkTree(c);
		}
		return install(ws, work, true);
	}

	/** Completes the change sets. */
	synchronized void close(Collection<? extends IItemHandle> handles) throws TeamRepositoryException {
		for (IItemHandle h : handles) {
			IChangeSet cs = item(h);
			if (!cs.isActive()) {
				continue;
			}
			ChangeSet wc = (ChangeSet) cs.getWorkingCopy();
			wc.setActive(false);
			repo.saveItem(wc);
			for (Ws ws : workspaces.values()) {
				Config live = activeIn(ws, cs.getItemId());
				if (live != null) {
					Config c = live.copy();
					c.active.remove(cs.getItemId());
					if (cs.getItemId().equals(c.current)) {
						c.current = null;
					}
					install(ws, Map.of(c.component, c));
				}
			}
		}
	}

	// ---- components of workspaces

	/** @return the configurations of the components at the point in history */
	synchronized Map<UUID, Config> resolve(IHistoryReference reference) throws TeamRepositoryException {
		Map<UUID, Config> result = new LinkedHashMap<>();
		if (reference instanceof IWorkspaceHandle w) {
			result.putAll(ws(w).configs);
		} else if (reference instanceof IBaselineSetHandle set) {
			for (IBaselineHandle b : ((IBaselineSet) item(set)).getBaselines()) {
				Config frozen = baseline(b.getItemId());
				result.put(frozen.component, frozen);
			}
		} else if (reference instanceof WorkspaceComponentState state) {
			TreeMap<Long, Config> past = ws(state.getWorkspace()).past.get(state.getComponent().getItemId());
			Map.Entry<Long, Config> at = past == null ? null : past.floorEntry(state.getState());
			if (at == null) {
				throw new TeamRepositoryException("No such state of the component in the workspace: " + state.getState()); //$NON-NLS-1$
			}
			result.put(state.getComponent().getItemId(), at.getValue());
		} else {
			throw new TeamRepositoryException("Unknown point in history: " + reference); //$NON-NLS-1$
		}
		return result;
	}

	/** @return the configuration the component op takes the component's from, or null for its initial one */
	Config seed(Ops.ComponentOp op) throws TeamRepositoryException {
		UUID id = op.component.getItemId();
		Config seed = null;
		if (op.seed instanceof WorkspaceConnection wc) {
			seed = wc.config(op.component);
		} else if (op.seed instanceof BaselineConnection bc) {
			seed = baseline(bc.getBaseline().getItemId());
		} else if (op.reference != null) {
			seed = resolve(op.reference).get(id);
			if (seed == null) {
				throw new ComponentNotInWorkspaceException("Component not in the point in history: " + id); //$NON-NLS-1$
			}
		}
		if (op.seed != null && op.seed.teamRepository() != repo) {
			throw new TeamRepositoryException("Components can only be taken from the same repository"); //$NON-NLS-1$
		}
		return seed;
	}

	synchronized UpdateReport applyComponentOps(Ws ws, List<? extends IComponentOp> ops, boolean ignoreActive) throws TeamRepositoryException {
		Map<UUID, Config> work = new LinkedHashMap<>();
		Set<UUID> removed = new LinkedHashSet<>();
		for (IComponentOp next : ops) {
			Ops.ComponentOp op = (Ops.ComponentOp) next;
			UUID id = op.component.getItemId();
			Config present = ws.configs.get(id);
			if (op instanceof Ops.AdditionOp && present == null) {
				// a new component; an add of one present sets it to the given configuration, as a replace does
			} else if (present == null) {
				throw new ComponentNotInWorkspaceException("Component not in workspace: " + id); //$NON-NLS-1$
			} else if (!present.active.isEmpty() && !ignoreActive) {
				throw new ActiveChangeSetsException("The component has active change sets in the workspace: " + id); //$NON-NLS-1$
			}
			if (op instanceof Ops.DeletionOp) {
				removed.add(id);
			} else {
				Config seed = seed(op);
				work.put(id, seed == null ? initial(op.component) : seeded(seed));
				removed.remove(id);
			}
		}
		Map<UUID, Config> before = new LinkedHashMap<>(ws.configs);
		for (UUID id : removed) {
			Config gone = ws.configs.remove(id);
			ws.removed.put(id, (long) gone.trail.size());
			ws.patches.remove(id);
			ws.acceptQueues.remove(id);
		}
		install(ws, work);
		return report(before, ws.configs);
	}

	// ---- baselines

	/** Makes a baseline of the component's configuration, completing its active change sets first. */
	synchronized IBaseline createBaseline(Ws ws, IComponentHandle component, String name, String comment) throws TeamRepositoryException {
		List<IItemHandle> active = new ArrayList<>();
		for (UUID cs : config(ws, component).active) {
			active.add(handle(IChangeSet.ITEM_TYPE, cs, null));
		}
		close(active);
		Config c = config(ws, component).copy();
		IBaseline b = saveBaseline(c, nextBaselineId(c.component), name, comment);
		Config frozen = baselines.get(b.getItemId());
		for (UUID child : c.children) {
			Config cc = ws.configs.get(child);
			if (cc != null && cc.basis() != null) {
				frozen.childBaselines.put(child, cc.basis());
			}
		}
		install(ws, Map.of(c.component, c));
		return b;
	}

	/**
	 * Makes a snapshot of the workspace's components but the excluded ones: their bases, with new
	 * baselines of those changed since their basis (of all with flag 2).
	 */
	synchronized IBaselineSet createBaselineSet(Ws ws, Collection<? extends IComponentHandle> excluded, String name, String comment, int flags) throws TeamRepositoryException {
		Set<UUID> skip = new HashSet<>();
		for (IComponentHandle c : excluded) {
			skip.add(c.getItemId());
		}
		BaselineSet set = (BaselineSet) IBaselineSet.ITEM_TYPE.createItem();
		for (Config c : new ArrayList<>(ws.configs.values())) {
			if (skip.contains(c.component)) {
				continue;
			}
			UUID b = c.basis();
			if (b == null || c.history.size() > c.eraStart || (flags & 2) != 0) {
				b = createBaseline(ws, handle(IComponent.ITEM_TYPE, c.component, null), name, comment).getItemId();
			}
			set.getBaselines().add(handle(IBaseline.ITEM_TYPE, b, null));
		}
		set.setName(name);
		set.setComment(comment);
		set.setOwner(handle(IWorkspace.ITEM_TYPE, ws.id, null));
		set.setCreationDate(new Date());
		set.setCreator(user());
		IBaselineSet saved = repo.saveItem(set);
		ws.baselineSets.add(saved.getItemId());
		return saved;
	}

	// ---- deliver

	/**
	 * Delivers the change sets and baselines from the source workspace into the target.
	 *
	 * @return the locks the user holds in the target on the versionables delivered
	 */
	synchronized List<IComponentLockReport> deliver(Ws source, Ws target, Collection<? extends IItemHandle> baselineHandles, Collection<? extends IItemHandle> changeSetHandles) throws TeamRepositoryException {
		for (IItemHandle b : baselineHandles) {
			UUID component = baseline(b.getItemId()).component;
			Config t = config(target, handle(IComponent.ITEM_TYPE, component, null));
			Config s = source.configs.get(component);
			if (s != null && t.history.keySet().stream().anyMatch(id -> !s.history.containsKey(id))) {
				throw new DeliveryRequiresHistoryReorderingException("The target has change sets the source lacks; the source's history must take them first", handle(IComponent.ITEM_TYPE, component, null)); //$NON-NLS-1$
			}
		}
		Map<UUID, Set<UUID>> touched = new LinkedHashMap<>();
		for (IChangeSet cs : changeSets(source, changeSetHandles)) {
			for (IChange change : cs.changes()) {
				touched.computeIfAbsent(cs.getComponent().getItemId(), k -> new LinkedHashSet<>()).add(change.item().getItemId());
			}
		}
		IContributorHandle me = user();
		List<IComponentLockReport> others = new ArrayList<>(), mine = new ArrayList<>();
		for (Map.Entry<UUID, Set<UUID>> e : touched.entrySet()) {
			List<IVersionableLock> theirs = new ArrayList<>(), ours = new ArrayList<>();
			target.locks.getOrDefault(e.getKey(), new LinkedHashMap<>()).forEach((v, owner) -> {
				if (e.getValue().contains(v.getItemId())) {
					(owner.sameItemId(me) ? ours : theirs).add(IVersionableLock.FACTORY.createInstance(owner, v));
				}
			});
			IComponentHandle component = handle(IComponent.ITEM_TYPE, e.getKey(), null);
			if (!theirs.isEmpty()) {
				others.add(new ComponentReport(component, theirs));
			}
			if (!ours.isEmpty()) {
				mine.add(new ComponentReport(component, ours));
			}
		}
		if (!others.isEmpty()) {
			throw new ItemLockedInStreamException("Versionables delivered are locked by others in the stream", IStreamLockReport.FACTORY.createInstance(handle(IWorkspace.ITEM_TYPE, target.id, null), others)); //$NON-NLS-1$
		}
		delivering = source;
		try {
			accept(target, changeSetHandles, baselineHandles, 0, false);
		} finally {
			delivering = null;
		}
		close(changeSetHandles);
		return mine;
	}

	/**
	 * @return by component, the change sets of the workspace's accept sources, not in its history,
	 *         that change what the given change sets change and come before them in the source
	 */
	synchronized Map<IComponentHandle, List<IChangeSetHandle>> gapFillers(Ws ws, Collection<? extends IItemHandle> handles) throws TeamRepositoryException {
		Map<IComponentHandle, List<IChangeSetHandle>> result = new LinkedHashMap<>();
		for (IItemHandle h : handles) {
			IChangeSet cs = item(h);
			Config mine = ws.configs.get(cs.getComponent().getItemId());
			Set<UUID> items = new HashSet<>();
			for (IChange change : cs.changes()) {
				items.add(change.item().getItemId());
			}
			for (IFlowEntry flow : ws.flowTable.acceptSources()) {
				Ws source = workspaces.get(flow.getFlowNode().getItemId());
				Config theirs = source == null ? null : source.configs.get(cs.getComponent().getItemId());
				if (mine == null || theirs == null || !theirs.history.containsKey(cs.getItemId())) {
					continue;
				}
				for (Entry e : theirs.history.values()) {
					if (e.changeSet().getItemId().equals(cs.getItemId())) {
						break;
					}
					IChangeSet before = item(e.changeSet());
					if (!mine.history.containsKey(before.getItemId()) && before.changes().stream().anyMatch(c -> items.contains(c.item().getItemId()))) {
						List<IChangeSetHandle> list = result.computeIfAbsent(cs.getComponent(), k -> new ArrayList<>());
						if (!list.contains(e.changeSet())) {
							list.add(e.changeSet());
						}
					}
				}
			}
		}
		return result;
	}

	// ---- moving changes

	/** Moves the versionables' changes from the source change sets into the target ones, index by index. */
	synchronized void relocate(Ws ws, List<? extends IItemHandle> targets, List<? extends IVersionableHandle> versionables, List<? extends IItemHandle> sources) throws TeamRepositoryException {
		Map<UUID, ChangeSet> sets = new LinkedHashMap<>();
		for (int i = 0; i < versionables.size(); i++) {
			ChangeSet from = working(ws, sets, sources.get(i)), to = working(ws, sets, targets.get(i));
			Change change = change(from, versionables.get(i));
			if (change == null) {
				continue;
			}
			if (change(to, versionables.get(i)) != null) {
				throw new TeamRepositoryException("The target change set already changes the versionable: " + versionables.get(i).getItemId()); //$NON-NLS-1$
			}
			from.changes().remove(change);
			to.changes().add(change);
		}
		for (ChangeSet cs : sets.values()) {
			cs.setLastChangeDate(new Date());
			repo.saveItem(cs);
		}
	}

	private ChangeSet working(Ws ws, Map<UUID, ChangeSet> sets, IItemHandle h) throws TeamRepositoryException {
		ChangeSet cs = sets.get(h.getItemId());
		if (cs == null) {
			if (activeIn(ws, h.getItemId()) == null) {
				throw new TeamRepositoryException("Change set is not active in the workspace: " + h.getItemId()); //$NON-NLS-1$
			}
			sets.put(h.getItemId(), cs = (ChangeSet) ((IChangeSet) item(h)).getWorkingCopy());
		}
		return cs;
	}

	/**
	 * Moves the versionables, with what is below them, from one component to another under new
	 * parents, recording the deletions and additions in new change sets.
	 */
	synchronized UpdateReport move(Ws ws, IComponentHandle source, IComponentHandle target, IVersionableHandle[] versionables, IFolderHandle[] newParents, String sourceComment, String targetComment) throws TeamRepositoryException {
		ChangeSet out = (ChangeSet) createChangeSet(ws, source, sourceComment, false).getWorkingCopy();
		ChangeSet in = (ChangeSet) createChangeSet(ws, target, targetComment, false).getWorkingCopy();
		Config from = config(ws, source).copy(), to = config(ws, target).copy();
		for (int i = 0; i < versionables.length; i++) {
			List<UUID> subtree = new ArrayList<>(List.of(versionables[i].getItemId()));
			for (int j = 0; j < subtree.size(); j++) {
				subtree.addAll(from.children(subtree.get(j)).values());
			}
			for (int j = 0; j < subtree.size(); j++) {
				Node node = from.items.get(subtree.get(j));
				if (node == null) {
					throw new TeamRepositoryException("Versionable not in the component: " + subtree.get(j)); //$NON-NLS-1$
				}
				IVersionableHandle state = node.state();
				if (j == 0) {
					Versionable moved = (Versionable) ((Versionable) state(state)).getWorkingCopy();
					moved.setParent(newParents[i]);
					IVersionable saved = repo.saveItem(moved);
					state = (IVersionableHandle) saved.getStateHandle();
				}
				setState(to, state, state);
				record(to, in, state, null, state);
			}
			for (int j = subtree.size() - 1; j >= 0; j--) {
				Node node = from.items.remove(subtree.get(j));
				record(from, out, node.state(), node.state(), null);
			}
		}
		checkTree(from);
		checkTree(to);
		repo.saveItem(out);
		repo.saveItem(in);
		Map<UUID, Config> work = new LinkedHashMap<>();
		work.put(from.component, from);
		work.put(to.component, to);
		return install(ws, work, true);
	}

	// ---- locks

	/** Locks and unlocks as the ops say; if any fails, none is done. */
	synchronized void applyLocks(List<? extends IVersionableLockOperation> ops) throws TeamRepositoryException {
		IContributorHandle me = user();
		String meId = me == null ? null : me.getItemId().getUuidValue();
		List<String> failures = new ArrayList<>();
		List<Runnable> changes = new ArrayList<>();
		for (IVersionableLockOperation next : ops) {
			Ops.LockOp op = (Ops.LockOp) next;
			Ws ws = ws(op.stream().getResolvedWorkspace());
			if (op.component() == null) {
				IWorkspace stream = item(op.stream().getResolvedWorkspace());
				String owner = stream.getLockOwnerItemID();
				if (owner != null && !owner.equals(meId) && !op.force()) {
					failures.add("The stream is locked by someone else: " + stream.getName()); //$NON-NLS-1$
				}
				changes.add(() -> {
					Workspace wc = (Workspace) stream.getWorkingCopy();
					wc.setLockOwnerItemID(op.acquire() ? meId : null);
					repo.saveItem(wc);
				});
			} else if (op.versionable() == null) {
				String owner = ws.componentLocks.get(op.component().getItemId());
				if (owner != null && !owner.equals(meId) && !op.force()) {
					failures.add("The component is locked by someone else: " + op.component().getItemId()); //$NON-NLS-1$
				}
				changes.add(() -> {
					if (op.acquire()) {
						ws.componentLocks.put(op.component().getItemId(), meId);
					} else {
						ws.componentLocks.remove(op.component().getItemId());
					}
				});
			} else {
				LinkedHashMap<IVersionableHandle, IContributorHandle> locks = ws.locks.computeIfAbsent(op.component().getItemId(), k -> new LinkedHashMap<>());
				IContributorHandle owner = locks.get(op.versionable());
				if (owner != null && !owner.sameItemId(me) && !op.force()) {
					failures.add("The versionable is locked by someone else: " + op.versionable().getItemId()); //$NON-NLS-1$
				}
				changes.add(() -> {
					IVersionableHandle key = (IVersionableHandle) op.versionable().getItemHandle();
					locks.remove(key);
					if (op.acquire()) {
						locks.put(key, op.newOwner() != null ? op.newOwner() : me);
					}
				});
			}
		}
		if (!failures.isEmpty()) {
			throw new LockOperationFailureException(String.join("\n", failures)); //$NON-NLS-1$
		}
		changes.forEach(Runnable::run);
	}

	/**
	 * @param more set to true when locks matching come after those returned
	 * @return the locks matching the criteria, from the start index on, at most max
	 */
	synchronized List<IStreamLockReport> findLocks(ILockSearchCriteria criteria, int start, int max, boolean[] more) throws TeamRepositoryException {
		record Found(IWorkspaceHandle stream, UUID component, IVersionableLock lock) {
		}
		List<Found> all = new ArrayList<>();
		for (IWorkspaceHandle stream : criteria.getStreams()) {
			for (Map.Entry<UUID, LinkedHashMap<IVersionableHandle, IContributorHandle>> e : ws(stream).locks.entrySet()) {
				if (criteria.getComponents().isEmpty() || criteria.getComponents().stream().anyMatch(c -> c.getItemId().equals(e.getKey()))) {
					e.getValue().forEach((v, owner) -> {
						if ((criteria.getVersionables().isEmpty() || criteria.getVersionables().contains(v)) && (criteria.getContributor() == null || criteria.getContributor().sameItemId(owner))) {
							all.add(new Found(stream, e.getKey(), IVersionableLock.FACTORY.createInstance(owner, v)));
						}
					});
				}
			}
		}
		int end = (int) Math.min(all.size(), (long) start + max);
		more[0] = end < all.size();
		Map<IWorkspaceHandle, Map<UUID, List<IVersionableLock>>> grouped = new LinkedHashMap<>();
		for (Found f : all.subList(Math.min(start, end), end)) {
			grouped.computeIfAbsent(f.stream(), k -> new LinkedHashMap<>()).computeIfAbsent(f.component(), k -> new ArrayList<>()).add(f.lock());
		}
		List<IStreamLockReport> result = new ArrayList<>();
		grouped.forEach((stream, components) -> {
			List<IComponentLockReport> reports = new ArrayList<>();
			components.forEach((c, locks) -> reports.add(new ComponentReport(handle(IComponent.ITEM_TYPE, c, null), locks)));
			result.add(IStreamLockReport.FACTORY.createInstance(stream, reports));
		});
		return result;
	}
}
