// Stand-in for the source-control client library: the versionables of a component in a workspace or baseline, read from the server's model.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Entry;
import com.ibm.team.scm.client.internal.ScmServer.Node;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

final class Configuration implements IConfiguration {
	private final Connection connection;
	private final UUID component;
	/** The configuration of a baseline or a past era; null to read the workspace's as it is. */
	private final Config frozen;

	/** The configuration of the component in the workspace, as it is at each call. */
	Configuration(WorkspaceConnection workspace, UUID component) {
		this.connection = workspace;
		this.component = component;
		this.frozen = null;
	}

	Configuration(Connection connection, Config frozen) {
		this.connection = connection;
		this.component = frozen.component;
		this.frozen = frozen;
	}

	Config config() throws TeamRepositoryException {
		return frozen != null ? frozen : ((WorkspaceConnection) connection).config(component());
	}

	public ITeamRepository teamRepository() {
		return connection.teamRepository();
	}

	/** @return the component, or null for the configuration of a whole workspace */
	public IComponentHandle component() {
		return component == null ? null : connection.server.handle(IComponent.ITEM_TYPE, component, null);
	}

	public IFolderHandle rootFolderHandle(IProgressMonitor monitor) throws TeamRepositoryException {
		return connection.server.handle(IFolder.ITEM_TYPE, config().root, null);
	}

	private static Map<String, IVersionableHandle> children(Config c, UUID folder) {
		if (!c.items.containsKey(folder)) {
			return null;
		}
		Map<String, IVersionableHandle> result = new LinkedHashMap<>();
		c.children(folder).forEach((name, id) -> result.put(name, c.items.get(id).state()));
		return result;
	}

	public Map<String, IVersionableHandle> childEntries(IFolderHandle folder, IProgressMonitor monitor) throws TeamRepositoryException {
		return children(config(), folder.getItemId());
	}

	public List<Map<String, IVersionableHandle>> childEntries(List<? extends IFolderHandle> folders, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		List<Map<String, IVersionableHandle>> result = new ArrayList<>();
		for (IFolderHandle folder : folders) {
			result.add(children(c, folder.getItemId()));
		}
		return result;
	}

	public Map<String, IVersionableHandle> childEntriesForRoot(IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		return children(c, c.root);
	}

	public IVersionableHandle resolvePath(IFolderHandle folder, String[] path, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		Node node = c.items.get(folder.getItemId());
		UUID at = folder.getItemId();
		for (String name : path) {
			if (node == null) {
				return null;
			}
			at = c.children(at).get(name);
			node = at == null ? null : c.items.get(at);
		}
		return node == null ? null : node.state();
	}

	public IVersionable fetchCompleteItem(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException {
		IVersionable result = fetch(config(), versionable);
		if (result == null) {
			throw new ItemNotFoundException("Versionable not in the configuration: " + versionable.getItemId(), versionable); //$NON-NLS-1$
		}
		return result;
	}

	private IVersionable fetch(Config c, IVersionableHandle versionable) {
		Node node = c.items.get(versionable.getItemId());
		return node == null ? null : connection.server.state(node.state());
	}

	@SuppressWarnings("rawtypes")
	public List fetchCompleteItems(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		List<IVersionable> result = new ArrayList<>();
		for (IVersionableHandle v : versionables) {
			result.add(fetch(c, v));
		}
		return result;
	}

	public Map<UUID, Map<UUID, ? extends IVersionable>> fetchCompleteItems(List<? extends IComponentHandle> components, List<? extends List<? extends IVersionableHandle>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<UUID, Map<UUID, ? extends IVersionable>> result = new LinkedHashMap<>();
		for (int i = 0; i < components.size(); i++) {
			Config c = frozen != null ? (frozen.component.equals(components.get(i).getItemId()) ? frozen : null) : ((WorkspaceConnection) connection).config(components.get(i));
			Map<UUID, IVersionable> states = new LinkedHashMap<>();
			for (IVersionableHandle v : versionables.get(i)) {
				IVersionable state = c == null ? null : fetch(c, v);
				if (state != null) {
					states.put(v.getItemId(), state);
				}
			}
			result.put(components.get(i).getItemId(), states);
		}
		return result;
	}

	public List<IAncestorReport> locateAncestors(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		List<IAncestorReport> result = new ArrayList<>();
		for (IVersionableHandle v : versionables) {
			result.add(new Reports.AncestorReport(c.items.containsKey(v.getItemId()) ? path(c, v.getItemId(), null) : new ArrayList<>()));
		}
		return result;
	}

	public List<IAncestorReport> determineAncestorsInHistory(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		List<IAncestorReport> result = new ArrayList<>();
		for (IVersionableHandle v : versionables) {
			List<INameItemPair> path = path(c, v.getItemId(), new LinkedHashMap<>());
			result.add(new Reports.AncestorReport(path == null ? new ArrayList<>() : path));
		}
		return result;
	}

	/**
	 * @param known the states last seen in the history for items no longer in the configuration,
	 *        or null to look in the configuration only
	 * @return the names and states from the root down to the item, or null if it can't be placed
	 */
	private List<INameItemPair> path(Config c, UUID item, Map<UUID, IVersionableHandle> known) {
		List<INameItemPair> result = new ArrayList<>();
		for (UUID at = item; at != null;) {
			Node node = c.items.get(at);
			if (node != null) {
				result.add(new Reports.NameItemPair(node.name(), node.state()));
				at = node.parent();
				continue;
			}
			IVersionableHandle last = known == null ? null : lastState(c, at, known);
			IVersionable state = last == null ? null : connection.server.state(last);
			if (state == null) {
				return null;
			}
			result.add(new Reports.NameItemPair(state.getName(), last));
			at = state.getParent() == null ? null : state.getParent().getItemId();
		}
		Collections.reverse(result);
		return result;
	}

	/** @return the last state the item had in the configuration's history */
	private IVersionableHandle lastState(Config c, UUID item, Map<UUID, IVersionableHandle> known) {
		if (known.isEmpty()) {
			List<Entry> entries = new ArrayList<>(c.history.values());
			for (Entry e : entries) {
				IChangeSet cs = (IChangeSet) connection.server.repo.fetchCurrent(e.changeSet().getItemId());
				for (IChange change : cs == null ? List.<IChange> of() : cs.changes()) {
					IVersionableHandle state = change.afterState() != null ? change.afterState() : change.beforeState();
					if (state != null) {
						known.put(change.item().getItemId(), state);
					}
				}
			}
		}
		return known.get(item);
	}
}
