package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The default workspace update dilemma handler.
 * <p>
 * This class is designed to be subclassed by clients wishing to provide custom
 * update dilemma handling.
 * </p>
 * 
 */
public class WorkspaceUpdateDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {
	
	/**
	 * Shared default for this class only. Instances made through the public constructor are
	 * separate from it.
	 */
	static private WorkspaceUpdateDilemmaHandler instance;
	
	/**
	 * Return a default instance of WorkspaceUpdateDilemmaHandler.
	 * 
	 * @return a default instance of WorkspaceUpdateDilemmaHandler.
	 */
	static public WorkspaceUpdateDilemmaHandler getDefault_2() {
		// The handler is created on first request and the same object is returned after that.
		if (instance == null) {
			instance = new WorkspaceUpdateDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */		
	protected WorkspaceUpdateDilemmaHandler() {
		super();
	}
	
	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 *
	 * @param preserveLocalChanges - if true then local changes will not be explicitly overwritten by an update
	 */		
	public WorkspaceUpdateDilemmaHandler(boolean preserveLocalChanges) {
		// Lets a caller fix preserveLocalChanges directly instead of taking the system property
		// value. This constructor is public, unlike the no-argument one.
		super(preserveLocalChanges);
	}
	
	/**
	 * Returns a fixed code and does not look at either workspace.
	 */
	public int staleData(IWorkspaceConnection workspaceConnection, IWorkspaceConnection sourceWorkspaceConnection) {
		return 2;
	}

	public int disconnectedComponents(Collection<ConfigurationFacade> disconnectedComponents) {
		return 2;
	}

	@Override
	public CommitDilemmaHandler getCommitDilemmaHandler() {
		// Bound to CommitDilemmaHandler, so this returns the commit default even when subclass
		// defaults exist.
		return CommitDilemmaHandler.getDefault_2();
	}

	public int componentsToBeAddedOrRemoved(Collection<ConfigurationFacade> incoming, Collection<ConfigurationFacade> outgoing) {
		return 2;
	}

	/**
	 * Returns 3 rather than the 2 used by the surrounding decisions, whatever candidates are
	 * given.
	 */
	public int componentReplacementCandidates(Collection<ConfigurationFacade> cancidates) {
		return 3;
	}
	
	public int activeChangeSets(IWorkspaceConnection workspace, Collection<IChangeSetHandle> activeChangeSets) {
		return 2;
	}

	public int activeChangeSetsOverlap(IWorkspaceConnection workspace,
			Collection<? extends IChangeSetHandle> activeChangeSetHandles) {
		return 2;
	}

	/**
	 * By default, active change sets that overlap a component not under consideration for load
	 * are not treated as an error and nothing is done with them.
	 */
	public int activeChangeSetsComponent(IWorkspaceConnection currentWork,
			IComponentHandle component, Collection<? extends IChangeSetHandle> activeChangeSets) {
		// Returning 0 lets the operation carry on without any action on these change sets.
		return 0;
	}
	
	/**
	 * Fixed code whatever the gap or the suspended flag.
	 */
	public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap, boolean handlingSuspended) {
		return 2;
	}
	
	/**
	 * By default, the suggested change sets are ignored and the three-argument variant is used.
	 */
	public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap, 
			Map<IComponentHandle, List<IChangeSetHandle>> suggestedChangeSets, 
			boolean handlingSuspended) {
		// Because this delegates, overriding only the three-argument gap also changes the result
		// here.
		return gap(workspace, changeSetsWithGap, handlingSuspended);
	}
	
	public int portInProgress(IWorkspaceConnection workspace, List<IChangeSetHandle> currentPortHandles) {
		return 2;
	}

	/**
	 * By default, nothing is done with this dilemma.
	 */
	public void currentPortsPresent(IWorkspaceConnection workspace, List<IComponentHandle> componentsWithCurrentPortsHandles, IProgressMonitor monitor) {
		// Do nothing
	}

	/**
	 * Returns the shared patch handler. Any state set on it is visible to every other user.
	 */
	public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler() {
		return UpdateCurrentPatchDilemmaHandler.getDefault_2();
	}

	public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> candidateLocksToMissingLockAcquired) {
		// Do nothing by default.
	}

	/**
	 * <p>
	 * By default, nothing is acquired.
	 * </p>
	 *
	 */
	public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> candidateLocksToMissingLockAcquired) {
		// Returns the immutable empty map, so callers must not add entries to it.
		return Collections.EMPTY_MAP;
	}

	public LockDilemmaHandler getLockDilemmaHandler() {
		// Builds a new lock handler on every call.
		return new LockDilemmaHandler();
	}

	/**
	 * Returns a fixed code whatever baselines are passed in. The monitor is not used.
	 */
	public int nWayConflict(IWorkspaceConnection workspaceConnection,
			IComponent updatedComponent, List<IBaseline> ancestorsOfUpdateBaseline, IProgressMonitor monitor) {
		return 2;
	}

	public int componentInMultipleHierarchies(IWorkspaceConnection workspaceConnection,
			Collection<IComponentHandle> selectedComponentHandles,
			Collection<IComponentHandle> allComponentHandlesInWorkspace,
			IProgressMonitor monitor) {
		return 2;
	}

	public int noBackupBaselineForComponent(Collection<ConfigurationFacade> nonWorkbenchComponents, IProgressMonitor monitor) {
		return 2;
	}

	public int inaccessibleComponentsNotInSeedWorkspace(Collection<ConfigurationFacade> selectedComponents, IProgressMonitor monitor) {
		return 2;
	}

	/**
	 * Auto-resolve is off by default. Subclasses override this to turn it on.
	 */
	public boolean isAutoResolveEnabled() {
		return false;
	}

	public AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler() {
		return AutoResolveConflictsDilemmaHandler.getDefault();
	}

	/**
	 * Ignores the count by default.
	 */
	public void setConflictsAutoResolved(int numberOfConflictsResolved) {
	}
	
	/**
	 * This hides UpdateDilemmaHandler.getDefault(), so the class named in the call decides which
	 * default is returned.
	 */
	static public UpdateDilemmaHandler getDefault() {
		return getDefault_2();
	}
}
