/*
 * Runs a port step against one configured connection and component, wrapping the subclass's step
 * in the checks and locks it needs. Callers call setContext first. Execute then verifies that the
 * component is in sync and holds a workspace write lock throughout. Inside the file-system lock it
 * takes a copy file area lock, checks in pending changes and calls doExecute. Locks are released
 * in finally blocks in reverse order of taking them. Afterwards, refreshLocal updates local areas
 * for the target change set of the component's current patch.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractCurrentPortOperation extends ChangeHistoryChangeSetsOperation {

	/**
	 * Both fields stay null until setContext is called, and execute refuses to run while either is
	 * null.
	 */
	private IWorkspaceConnection connection;
	private IComponentHandle component;

	protected AbstractCurrentPortOperation(ChangeHistoryChangeSetsDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler);
	}

	/**
	 * Must be called before execute, and the values are stored without any null check here.
	 */
	protected void setContext(IWorkspaceConnection connection, IComponentHandle component) {
		this.connection = connection;
		this.component = component;
	}

	protected IWorkspaceConnection getConnection() {
		return connection;
	}
	
	protected IComponentHandle getComponent() {
		return component;
	}

	@Override
	protected final void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		if (connection == null || component == null)throw new IllegalStateException("Caller must configure the connection and component that has the current port"); //$NON-NLS-1$
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// The same single configuration is both verified and locked, so the checks and locks cover
		// exactly the component being ported.
		final IVerifyInSyncOperation verifyOp= IOperationFactory.instance.getVerifyInSyncOperation(getOutOfSyncDilemmaHandler());
		final HashSet<ConfigurationFacade> configurationsToLock= new HashSet<ConfigurationFacade>();
		verifyOp.addToVerify(getConnection(), getComponent());
		configurationsToLock.add(new ConfigurationFacade(getConnection(), getComponent()));
		
		if (progress.isCanceled()) throw new OperationCanceledException();
		
		// The write lock is held during verification and the whole runnable, so both see the same
		// workspace state.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(configurationsToLock, progress.newChild(1));
		try {
			// Verification is skipped when it is disabled or when the handler will ignore every
			// out-of-sync share anyway.
			if (verifyInSyncEnabled() && !getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
				verifyOp.run(progress.newChild(5));
			}
			
			if (progress.isCanceled()) throw new OperationCanceledException();
			
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					SubMonitor progress= SubMonitor.convert(monitor, 100);
					
					ICopyFileAreaLockRequest lockRequest= ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(configurationsToLock, true);
					ICopyFileAreasLock copyFileAreaLock;
					try {
						copyFileAreaLock= ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
						try {
							// Pending local changes are checked in before doExecute, so the
							// subclass works from a checked-in state. The cast relies on
							// getDilemmaHandler returning the
							// ChangeHistoryChangeSetsDilemmaHandler given to the constructor.
							checkinPendingChanges(configurationsToLock, (ChangeHistoryChangeSetsDilemmaHandler) getDilemmaHandler(), true, progress.newChild(10));
							doExecute(configurationsToLock, progress.newChild(98));
						} finally {
							// Releasing in finally frees the copy file areas even when check-in or
							// doExecute throws.
							copyFileAreaLock.release(progress.newChild(1));
						}
					} catch (FileSystemException e) {
						// Checked failures are wrapped because run may only throw
						// InvocationTargetException or InterruptedException.
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					} 
				}
		    };
	    
		    runWithinFileSystemLock(runnableWithProgress, getOperationLabel(), progress);
		} finally {
			// Released last, after the file-system lock work ends, including on cancellation or
			// failure.
			WorkspaceLockUtil.release(workspaceLock);
		}
	}

	@Override
	protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 1);

		IWorkspaceConnection workspaceConnection = getConnection();
		// A null patch means the component has no port in progress, so nothing is refreshed.
		ICurrentPatch currentPort = workspaceConnection.getCurrentPatch(getComponent());
		if (currentPort != null) {
			ChangeSetRefreshUtils.refreshLocalForAddition(refresher, affectedAreas, workspaceConnection, 
					Collections.singletonList(currentPort.getTargetChangeSet()), monitor.newChild(1));
		}
	}

	protected abstract String getOperationLabel();

	/**
	 * Receives the one-element set built in execute. It runs while the workspace write lock and
	 * the copy file area lock are both held.
	 */
	protected abstract void doExecute(HashSet<ConfigurationFacade> configurations, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException;

	private OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		// Same cast as in execute, so it fails if the handler is of another type.
		return ((ChangeHistoryChangeSetsDilemmaHandler)getDilemmaHandler()).getOutOfSyncDilemmaHandler();
	}
	
	protected UpdateDilemmaHandler getUpdateDilemmaHandler() {
		return ((ChangeHistoryChangeSetsDilemmaHandler)getDilemmaHandler());
	}

	/**
	 * Searches each sandbox for the component's configuration in iteration order. It returns the
	 * first non-null shareable, or null when there are no sandboxes or none finds the versionable.
	 */
	protected IShareable findShareable(ConfigurationFacade configurationFacade, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
		ISharingManager sharingManager = FileSystemCore.getSharingManager();
		Collection<ISandbox> sandboxes = sharingManager.getSandboxes(configurationFacade, monitor);
		if (sandboxes.isEmpty()) 
			return null;
		if (sandboxes.size() == 1) {
			ISandbox sandbox = sandboxes.iterator().next();
			sandbox.findShareable(configurationFacade.getConnectionHandle(), configurationFacade.getComponentHandle(), versionable, monitor);
		}
		for (ISandbox sandbox : sandboxes) {
			IShareable shareable = sandbox.findShareable(configurationFacade.getConnectionHandle(), configurationFacade.getComponentHandle(), versionable, monitor);
			if (shareable != null)
				return shareable;
		}
		return null;
	}
}
