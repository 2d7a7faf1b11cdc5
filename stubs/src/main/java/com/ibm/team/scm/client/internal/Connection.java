// Stand-in for the source-control client library: the base of workspace and baseline connections, on the in-memory repository.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.events.IChangeHistoryEvent;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;

public abstract class Connection extends EventSource implements IConnection {
	final WorkspaceManager manager;
	final ScmServer server;

	Connection(WorkspaceManager manager) {
		this.manager = manager;
		this.server = manager.server;
	}

	public ITeamRepository teamRepository() {
		return manager.teamRepository();
	}

	public boolean sameRepository(IConnection other) {
		return other != null && teamRepository() == other.teamRepository();
	}

	/** @return the configurations of the connection's components, by the server as it is now */
	abstract Collection<Config> configs() throws TeamRepositoryException;

	public List<IChangeSetHandle> changeSetsInHistory(List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IChangeSetHandle> result = new ArrayList<>();
		synchronized (server) {
			for (IItemHandle h : changeSets) {
				for (Config c : configs()) {
					if (c.history.containsKey(h.getItemId())) {
						result.add((IChangeSetHandle) (h instanceof IChangeSet cs ? cs.getItemHandle() : h));
						break;
					}
				}
			}
		}
		return result;
	}

	public void setVersionablePermissions(IVersionableHandle[] versionables, IComponentHandle component, IPermissionContextProvider context, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (server) {
			for (IVersionableHandle v : versionables) {
				if (context == null || context.getReadContext() == null) {
					server.readContexts.remove(v.getItemId());
				} else {
					server.readContexts.put(v.getItemId(), context.getReadContext());
				}
			}
		}
	}

	/** A change of a workspace's change history. */
	static final class ChangeHistoryEvent extends Event implements IChangeHistoryEvent {
		private static final long serialVersionUID = 1L;

		ChangeHistoryEvent(IEventSource source, String eventType) {
			super(source, eventType);
		}
	}
}
