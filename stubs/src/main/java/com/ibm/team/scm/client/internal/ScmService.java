// Stand-in for the source-control server: its source-control service, answering from the in-memory model.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

final class ScmService implements IScmService {
	private final ScmServer server;

	ScmService(ScmServer server) {
		this.server = server;
	}

	/** Components may have subcomponents here. */
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitor monitor) {
		// Gives true for every call in this stub, whereas the real service answers according to
		// whether the server has hierarchical components enabled.
		return true;
	}

	public WorkspaceComponentState[] getWorkspaceComponentStateForComponents(IWorkspaceHandle workspace, IComponentHandle[] components, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		List<WorkspaceComponentState> result = new ArrayList<>();
		synchronized (server) {
			for (Config c : filter(server.ws(workspace).configs, components).values()) {
				WorkspaceComponentState state = ScmDto2Factory.eINSTANCE.createWorkspaceComponentState();
				state.setWorkspace(workspace);
				state.setComponent(server.handle(IComponent.ITEM_TYPE, c.component, null));
				state.setState(c.state);
				result.add(state);
			}
		}
		return result.toArray(new WorkspaceComponentState[0]);
	}

	private static Map<UUID, Config> filter(Map<UUID, Config> configs, IComponentHandle[] components) {
		Map<UUID, Config> result = new LinkedHashMap<>(configs);
		if (components != null && components.length > 0) {
			List<UUID> keep = new ArrayList<>();
			for (IComponentHandle c : components) {
				keep.add(c.getItemId());
			}
			result.keySet().retainAll(keep);
		}
		return result;
	}

	public IUpdateReport compareHistoryConfigurations(IHistoryReference from, IWorkspaceHandle workspace, IHistoryReference to, int flags, IComponentHandle[] components, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			Map<UUID, Config> before = filter(server.resolve(from), components);
			Map<UUID, Config> after = filter(to == null ? server.ws(workspace).configs : server.resolve(to), components);
			after.keySet().retainAll(before.keySet());
			return server.report(before, after);
		}
	}

	public ExternalLinkEntry[] getExternalLinks(IVersionableHandle versionable, IRepositoryProgressMonitor monitor) {
		synchronized (server) {
			return server.links.getOrDefault(versionable.getStateId(), List.of()).toArray(new ExternalLinkEntry[0]);
		}
	}
}
