/*
 * Completes the current port for each configuration the base operation hands to doExecute.
 * Configurations without a cached workspace connection, or whose component has no current port,
 * are skipped. Before completing, any unresolved versionable changes go to the dilemma handler,
 * which can continue, cancel or fail the operation. completeCurrentPatch only records the
 * connection and component, so nothing is completed until the operation runs.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.CompleteCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICompleteCurrentPatchOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Completes the current ports of the configured workspace components, asking the dilemma
 * handler first about any unresolved changes.
 */
public class CompleteCurrentPortOperation extends AbstractCurrentPortOperation implements ICompleteCurrentPatchOperation {

	/**
	 * Passed unchanged to completeCurrentPatch; stays 0 unless setFlags is called.
	 */
	private int flags;

	public CompleteCurrentPortOperation(CompleteCurrentPatchDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler == null ? CompleteCurrentPatchDilemmaHandler.getTypedDefault() : dilemmaHandler);
	}

	@Override
    protected String getOperationLabel() {
    	return Messages.CompleteCurrentPortOperation_0;
    }

	@Override
	protected void doExecute(HashSet<ConfigurationFacade> configurationsToLock, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// One progress unit per configuration, consumed only when a port is actually completed.
		SubMonitor progress = SubMonitor.convert(monitor, configurationsToLock.size());
		for (ConfigurationFacade configurationFacade : configurationsToLock) {
			IWorkspaceConnection wc = (IWorkspaceConnection) configurationFacade.getCachedConnection();
			if (wc != null) {
				IComponentHandle componentHandle = configurationFacade.getComponentHandle();
				ICurrentPatch currentPort = wc.getCurrentPatch(componentHandle);
				if (currentPort != null) {
					// A cancel or failure thrown here stops the loop, leaving later configurations
					// uncompleted.
					resolvePendingChanges(currentPort);
					wc.completeCurrentPatch(componentHandle, getFlags(), progress.newChild(1));
				}
			}
		}
	}

	@Override
	public CompleteCurrentPatchDilemmaHandler getDilemmaHandler() {
		return (CompleteCurrentPatchDilemmaHandler) super.getDilemmaHandler();
	}

	/**
	 * Check if there are any unresolved changes in the current port. If so, ask the dilemma handler
	 * whether to continue.
	 * 
	 * @param currentPort Current port for the connection and component
	 *            
	 * @throws FileSystemException If the dilemma handler neither continues nor cancels the operation.
	 */
	private void resolvePendingChanges(ICurrentPatch currentPort) throws FileSystemException {
		// Only unresolved changes are collected; when there are none the handler is not consulted.
		Collection<IVersionableChange> outstandingChanges = new ArrayList<IVersionableChange>();
		for (IVersionableChange change : currentPort.getVersionableChanges()) {
			if (!change.isResolved()) {
				outstandingChanges.add(change);
			}
		}

		if (outstandingChanges.isEmpty()) {
			return;
		}

		// Answer 0 continues to completion, 1 cancels, and any other value fails with a
		// FileSystemException.
		int result = getDilemmaHandler().unresolvedChanges(outstandingChanges);
		if (result == 0) {
			return;
		} else if (result == 1) {
			throw new OperationCanceledException();
		} else {
			throw new FileSystemException(Messages.CompleteCurrentPortOperation_1);
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Only records the context; the completion happens when the operation is run.
	 */
	public void completeCurrentPatch(IWorkspaceConnection connection, IComponentHandle component) {
		setContext(connection, component);
	}
}
