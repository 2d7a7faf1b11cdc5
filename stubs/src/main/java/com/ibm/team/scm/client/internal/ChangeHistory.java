// Stand-in for the source-control client library: one era of a component's change history, live in a workspace or frozen in a baseline.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IChangeHistoryDescriptor;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Entry;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

/**
 * An era is the part of a history since the baseline before it. The live era of a workspace's
 * component runs from its last baseline on; the era of a baseline ends with it and has the
 * baseline's id.
 */
public class ChangeHistory implements IChangeHistory {
	/**
	 * Reads an era from the in-memory server, from the baseline's configuration or else the
	 * workspace's current configuration of the component, and reaches earlier eras through each
	 * configuration's previous era; getHistoryDescriptors puts whole eras in front, oldest first,
	 * until their entries reach count, and neither includeChanges nor any monitor is used.
	 */
	final Connection connection;
	final UUID component;
	/** The baseline ending the era; null for the live era of a workspace. */
	final UUID baseline;

	ChangeHistory(Connection connection, UUID component, UUID baseline) {
		this.connection = connection;
		this.component = component;
		this.baseline = baseline;
	}

	Config config() throws TeamRepositoryException {
		return baseline != null ? connection.server.baseline(baseline) : ((WorkspaceConnection) connection).config(getComponent());
	}

	public ITeamRepository teamRepository() {
		return connection.teamRepository();
	}

	public IConnection getConnection() {
		return connection;
	}

	public IComponentHandle getComponent() {
		return connection.server.handle(IComponent.ITEM_TYPE, component, null);
	}

	public UUID getEraIdentifier() {
		try {
			return baseline != null ? baseline : config().era;
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isLive() {
		return baseline == null;
	}

	public IConfiguration configuration() {
		if (baseline == null) {
			return new Configuration((WorkspaceConnection) connection, component);
		}
		try {
			return new Configuration(connection, config());
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public IChangeHistoryDescriptor getHistoryDescriptor(boolean includeChanges, IProgressMonitor monitor) throws TeamRepositoryException {
		Config c = config();
		UUID previous = c.previousEra();
		return new Reports.HistoryDescriptor(new ArrayList<IChangeHistoryEntryChange>(c.recent()), previous == null ? null : new ChangeHistory(connection, component, previous));
	}

	public List<IChangeHistoryDescriptor> getHistoryDescriptors(int count, boolean includeChanges, IProgressMonitor monitor) throws TeamRepositoryException {
		LinkedList<IChangeHistoryDescriptor> result = new LinkedList<>();
		int found = 0;
		for (IChangeHistory era = this; era != null && found < count;) {
			IChangeHistoryDescriptor descriptor = era.getHistoryDescriptor(includeChanges, monitor);
			result.addFirst(descriptor);
			found += descriptor.recent().size();
			era = descriptor.previousHistory();
		}
		return result;
	}

	public List<IChangeHistoryEntryChange> getHistoryFor(IVersionableHandle versionable, int max, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IChangeHistoryEntryChange> result = new ArrayList<>();
		for (Entry e : config().history.values()) {
			IChangeSet cs = (IChangeSet) connection.server.repo.fetchCurrent(e.changeSet().getItemId());
			if (cs != null) {
				for (IChange change : cs.changes()) {
					if (change.item().getItemId().equals(versionable.getItemId())) {
						result.add(e);
						break;
					}
				}
			}
		}
		return new ArrayList<>(result.subList(Math.max(0, result.size() - max), result.size()));
	}

	public IChangeHistorySyncReport compareChangeHistories(IChangeHistory other, IProgressMonitor monitor) throws TeamRepositoryException {
		return new Reports.SyncReport(connection.server, Map.of(component, config()), Map.of(component, ((ChangeHistory) other).config()), 0, null);
	}
}
