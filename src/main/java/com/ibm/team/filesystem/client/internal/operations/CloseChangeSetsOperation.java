/*
 * Closes a caller-supplied group of change sets in one workspace connection. Callers register
 * handles with ensureClosed and set the connection with setContext before running. execute then
 * finds registered change sets that are the target of a current port in any component of the
 * workspace and reports them to the dilemma handler. Answer 0 leaves those open and closes the
 * rest, 1 cancels the operation, and any other answer fails it. The remaining handles are then
 * passed to the connection's ensureClosed.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.CloseChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICloseChangeSetsOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Collect change sets to close and perform that closure as needed.
 *
 * Change sets that are targeted by a current port are reported to the dilemma handler, which decides
 * whether they are left open, the operation is cancelled or it fails with an error.
 */
public class CloseChangeSetsOperation extends FileSystemOperation implements ICloseChangeSetsOperation {

	private IWorkspaceConnection workspaceConnection;
	/**
	 * Keyed by item id, so registering the same change set twice keeps one entry.
	 */
	private Map<UUID, IChangeSetHandle> changeSets;

	/**
	 * @param dilemmaHandler
	 *            dilemma handler or <code>null</code> for a default
	 */
	public CloseChangeSetsOperation(DilemmaHandler dilemmaHandler) {
		super(dilemmaHandler == null ? CloseChangeSetsDilemmaHandler.getDefault() : dilemmaHandler);
		changeSets = new HashMap<UUID, IChangeSetHandle>();
	}

	private CloseChangeSetsDilemmaHandler getCloseChangeSetDilemmaHandler() {
		return (CloseChangeSetsDilemmaHandler)getDilemmaHandler();
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// setContext must be called before running.
		if (workspaceConnection == null) {
			throw new IllegalStateException("Caller must configure the workspace connection before running the operation."); //$NON-NLS-1$
		}

		Map<UUID, IChangeSet> targetChangeSets = findTargetChangeSets(monitor);
		if (!targetChangeSets.isEmpty()) {
			int instruction = getCloseChangeSetDilemmaHandler().portsInProgress(new ArrayList<IChangeSet>(targetChangeSets.values()));
			switch (instruction) {
			// Removes port targets from the registered set; if every registered change set was a
			// target, an empty collection is passed to ensureClosed.
			case 0:
				for (IChangeSet changeSet : targetChangeSets.values()) {
					changeSets.remove(changeSet.getItemId());
				}
				break;
			case 1:
				throw new OperationCanceledException();
			default:
				throw new TeamRepositoryException(NLS.bind(Messages.CloseChangeSetsOperation_PendingGapResolution, workspaceConnection.getName()));
			}
		}
		workspaceConnection.ensureClosed(changeSets.values(), monitor);
	}

	/**
	 * @return fully fetched IChangeSets that are targeted by a current port from some stream in this workspace
	 */
	private Map<UUID, IChangeSet> findTargetChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
		// Gathers target change set ids from each component's current patch, skipping elements
		// that are not component handles. Full items are fetched only for registered handles whose
		// ids match.
		Map<UUID, IChangeSet> result = new HashMap<UUID, IChangeSet>();

		Set<UUID> targets = new HashSet<UUID>();
		for (Object o : workspaceConnection.getComponents()) {
			if (o instanceof IComponentHandle) {
				IComponentHandle component = (IComponentHandle)o;
				ICurrentPatch cp = workspaceConnection.getCurrentPatch(component);
				if (cp != null) {
					if (cp.getTargetChangeSet() != null) {
						targets.add(cp.getTargetChangeSet().getItemId());
					}
				}
			}
		}

		for (IChangeSetHandle changeSetHandle : changeSets.values()) {
			if (targets.contains(changeSetHandle.getItemId())) {
				IChangeSet changeSet = (IChangeSet)workspaceConnection.teamRepository().itemManager().fetchCompleteItem(changeSetHandle, 0, monitor);
				result.put(changeSet.getItemId(), changeSet);
			}
		}

		return result;
	}

	/**
	 * A later handle with the same item id replaces the earlier one.
	 */
	public void ensureClosed(List<IChangeSetHandle> newChangeSets) {
		for (IChangeSetHandle changeSetHandle : newChangeSets) {
			changeSets.put(changeSetHandle.getItemId(), changeSetHandle);
		}
	}

	public void setContext(IWorkspaceConnection workspaceConnection) {
		this.workspaceConnection = workspaceConnection;
	}
}
