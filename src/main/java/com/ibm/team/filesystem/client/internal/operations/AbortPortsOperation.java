/*
 * Aborts the current ports on chosen components of workspace connections, then brings the local
 * file areas up to date. Callers register components per connection through abort and may set
 * flags before the operation executes. execute builds the affected configurations, loads the
 * target change sets of the current ports as lock determinants, takes workspace write locks and
 * runs abortPorts inside the file system lock. abortPorts may verify sync, then locks copy file
 * areas, checks in pending changes, asks each connection to abort its ports and applies each
 * returned update report through an UpdateOperation. refreshLocal reads the same request map to
 * refresh local state for those target change sets.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.AbortCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAbortCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Operation for aborting the current ports of components in workspace connections.
 */
public class AbortPortsOperation extends ChangeHistoryChangeSetsOperation implements
		IAbortCurrentPatchOperation {

	/**
	 * Maps each connection to the components whose current ports are to be aborted. Only abort
	 * fills it, and abort keeps component item IDs unique within each connection's list;
	 * refreshLocal, getAffectedConfigurations and abortPorts all iterate it.
	 */
	private final Map<IWorkspaceConnection, List<IComponentHandle>> abortRequests;
	/**
	 * Passed unchanged to abortCurrentPatch; zero unless setFlags is called.
	 */
	private int flags = 0;

	private final AbortCurrentPatchDilemmaHandler problemHandler;

	/**
	 * Create a new abort operation.
	 * 
	 * @param problemHandler handler for state errors
	 */
	public AbortPortsOperation(
			AbortCurrentPatchDilemmaHandler problemHandler) {
		// A null handler falls back to the typed default for both the superclass and the field, so
		// problemHandler is never null afterwards.
		super(problemHandler == null ? AbortCurrentPatchDilemmaHandler.getTypedDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? AbortCurrentPatchDilemmaHandler.getTypedDefault() : problemHandler;
		this.abortRequests = new HashMap<IWorkspaceConnection, List<IComponentHandle>>();
	}
	
	protected void refreshLocal(IFilesystemRefresher refresher,
			Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
			IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		
		// One unit of work per connection in the request map.
		SubMonitor progress = SubMonitor.convert(monitor, abortRequests.size());
		for (Entry<IWorkspaceConnection, List<IComponentHandle>> entry : abortRequests.entrySet()) {
				IWorkspaceConnection workspaceConnection = entry.getKey();
				List<IComponentHandle> components = entry.getValue();
				// Components without a current port add nothing, so this list may be empty.
				List<IChangeSetHandle> changeSetsToReferesh = getChangeSetsForCurrentPorts(workspaceConnection, components);
			ChangeSetRefreshUtils.refreshLocalForRemoval(refresher, affectedAreas, workspaceConnection, changeSetsToReferesh, progress.newChild(1));
		}
	}

	private List<IChangeSetHandle> getChangeSetsForCurrentPorts(IWorkspaceConnection workspaceConnection, List<IComponentHandle> components) {
		List<IChangeSetHandle> changeSetsToReferesh = new ArrayList<IChangeSetHandle>();
		for (IComponentHandle component : components) {
			ICurrentPatch currentPort = workspaceConnection.getCurrentPatch(component);
			// Skips components that have no current port, or whose port has no target change set.
			if(currentPort != null && currentPort.getTargetChangeSet() != null)
				changeSetsToReferesh.add(currentPort.getTargetChangeSet());
		}
		return changeSetsToReferesh;
	}

	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Checks that long-running work is allowed on the calling thread before any locking
		// begins.
		ThreadCheck.checkLongOpsAllowed();

		// Compute the affected configurations
		SubMonitor progress= SubMonitor.convert(monitor, Messages.AbortPortsOperation_0, 100);

		// Filled by getAffectedConfigurations with the fetched target change sets, then handed to
		// the workspace write lock together with the configurations; the parent monitor splits 4
		// units here, 1 for locking and 95 for the abort.
		Collection<IAuditable> determinants = new ArrayList<IAuditable>();
		final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(
				determinants, progress.newChild(4));

		// Acquire workspace locks for the determinants
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(
				affectedConfigurations, determinants, progress.newChild(1));
		try {
			// abortPorts throws checked exceptions that run cannot declare, so they are wrapped in
			// InvocationTargetException.
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						abortPorts(affectedConfigurations, monitor);
					} catch (FileSystemException e) {
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			};
			runWithinFileSystemLock(runnableWithProgress,
					Messages.AbortPortsOperation_1, progress.newChild(95));
		} finally {
			// Released in finally so the workspace lock is freed even when the abort fails or is
			// cancelled.
			WorkspaceLockUtil.release(workspaceLock);
		}
	}
	
	protected void abortPorts(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// The 23 fixed units cover sync verification (1 for resolving connections, 10 for the
		// run), the copy file area lock (1), checkin (10) and the lock release (1); each
		// connection's abort and update each take as many units as it has components.
		SubMonitor progress= SubMonitor.convert(monitor, Messages.AbortPortsOperation_2, 3 * abortRequests.size() + 23);
		// Verify that we are in sync before allowing any further work

		if (verifyInSyncEnabled()) {
			// Verification is skipped when disabled for this operation or when the out-of-sync
			// handler will ignore every share that is out of sync.
			if (!problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {

				SubMonitor iterProgress = progress.newChild(1);
				iterProgress.setWorkRemaining(affectedConfigurations.size());
				IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
				for (ConfigurationFacade configurationDescriptor : affectedConfigurations) {
					// Each configuration resolves its connection with one unit of iterProgress,
					// whose remaining work equals the configuration count.
					verifyOp.addToVerify(configurationDescriptor.getConnection(iterProgress.newChild(1)), configurationDescriptor.getComponentHandle());
				}
				verifyOp.run(progress.newChild(10));
			}
		}
		// Checked before the copy file area locks are taken, so a cancel during verification
		// changes nothing.
		if (progress.isCanceled())
			throw new OperationCanceledException();

		// Now aquire all other locks
		ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance
				.lockRequestFactory().getLockRequest(
						affectedConfigurations, true);
		// Locks the copy file areas of every affected configuration before checkin and abort; the
		// finally block releases it.
		ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance
				.lock(Collections.singleton(lockRequest),
						progress.newChild(1));
		try {

			checkinPendingChanges(affectedConfigurations, problemHandler, true,
					progress.newChild(10));
			for (Entry<IWorkspaceConnection, List<IComponentHandle>> entry : abortRequests.entrySet()) {
				try {
					IWorkspaceConnection workspaceConnection = entry.getKey();
					List<IComponentHandle> componentHandles = entry.getValue();
					if (progress.isCanceled())
						throw new OperationCanceledException();
					// Aborts all registered components of this connection in one call; the
					// returned report describes the resulting changes to apply locally.
					IUpdateReport report = workspaceConnection.abortCurrentPatch(entry.getValue().toArray(
							new IComponentHandle[entry.getValue().size()]), flags, progress
							.newChild(componentHandles.size()));
					// Applies the abort report to the local file areas of this connection.
					UpdateOperation updateOperation = new UpdateOperation(workspaceConnection,
							Collections.singletonList(report), 3, problemHandler, null);
					// Sync was already handled above for every affected configuration, so the
					// nested update does not verify again.
					disableVerifyInSync(updateOperation);
					updateOperation.run(progress.newChild(componentHandles.size()));
				} catch (TeamRepositoryException e) {
					// A repository failure on one connection is collected as an error status and
					// the loop goes on with the remaining connections.
					collectStatus(new Status(IStatus.ERROR,
							"com.ibm.team.filesystem.client", //$NON-NLS-1$
							"Error while discarding change set", e)); //$NON-NLS-1$
				}
			}
		}  finally {
			copyFileAreaLock.release(progress.newChild(1));
		}
	}

	/**
	 * Return the set of affected configurations. The target change sets of the
	 * current ports are added to the determinants.
	 * 
	 * @param progress
	 *            a progress monitor
	 * @return the set of affected configurations
	 * @throws TeamRepositoryException
	 */
	private Set<ConfigurationFacade> getAffectedConfigurations(
			Collection<IAuditable> determinants, IProgressMonitor progress)
			throws TeamRepositoryException {
		// One unit per connection, spent on fetching its change sets.
		SubMonitor monitor = SubMonitor.convert(progress, abortRequests.size());
		HashSet<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
		for (Entry<IWorkspaceConnection, List<IComponentHandle>> entry : abortRequests.entrySet()) {
			IWorkspaceConnection workspaceConnection = entry.getKey();
			List<IComponentHandle> componentHandles = entry.getValue();
			for (IComponentHandle componentHandle : componentHandles) {
				affectedConfigurations.add(new ConfigurationFacade(
						workspaceConnection, componentHandle));
			}
			List<IChangeSetHandle> changeSetHandles = getChangeSetsForCurrentPorts(workspaceConnection, componentHandles);
			// Loads full change sets, not handles, so they can serve as lock determinants; an
			// empty handle list adds nothing.
			List<IChangeSet> changeSets = workspaceConnection.teamRepository()
					.itemManager().fetchCompleteItems(changeSetHandles,
							0, monitor.newChild(1));
			determinants.addAll(changeSets);
		}
		return affectedConfigurations;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Registers components whose current ports this operation will abort; it may be called several
	 * times for one connection, and the lists accumulate.
	 */
	public void abort(IWorkspaceConnection workspace, Collection<? extends IComponentHandle> components) {
		// Null arguments are rejected with IllegalArgumentException before any state changes.
		if(workspace == null) throw new IllegalArgumentException();
		if(components == null) throw new IllegalArgumentException();
		// check for duplicates in this request
		{
			Set<UUID> checkForDuplicateInput = new HashSet<UUID>();
			for (IComponentHandle comp : components) {
				// Rejects repeated item IDs within one call, e.g. components A, B, A, before the
				// map is touched.
				if(!checkForDuplicateInput.add(comp.getItemId())) throw new IllegalArgumentException();
			}

			List<IComponentHandle> toAbort = abortRequests.get(workspace);
			if(toAbort != null) {
				// check for dupes
				{
					Set<UUID> alreadyExisting = new HashSet<UUID>();
					for (IComponentHandle comp : toAbort) {
						alreadyExisting.add(comp.getItemId());
					}
					// removeAll returns true if any new ID is already registered for this
					// connection: existing {A, B} plus new {B, C} throws and adds nothing.
					if(checkForDuplicateInput.removeAll(alreadyExisting)) throw new IllegalArgumentException();
				}
			} else {
				toAbort = new ArrayList<IComponentHandle>();
				// An empty collection is accepted; for a new connection it leaves an empty list in
				// the map.
				abortRequests.put(workspace, toAbort);
			}
			// The handles are stored as given, not their IDs.
			toAbort.addAll(components);
			return;
		}
	}



}
