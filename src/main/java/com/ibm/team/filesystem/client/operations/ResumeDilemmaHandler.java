package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The default resume dilemma handler.
 * <p>
 * This class is designed to be subclassed by clients wishing to provide custom
 * resume dilemma handling.
 * </p>
 * 
 */
public class ResumeDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {
	
	/**
	 * Holds the one shared default built lazily by getDefault_2(). Each handler class keeps its
	 * own field, so this instance is separate from the superclass defaults.
	 */
	static private ResumeDilemmaHandler instance;
	
	/**
	 * Return a default instance of ResumeDilemmaHandler.
	 * 
	 * @return a default instance of ResumeDilemmaHandler.
	 */
	static public ResumeDilemmaHandler getDefault_2() {
		// The instance is created on first request and reused after that. Every caller of
		// getDefault_2() gets the same object.
		if (instance == null) {
			instance = new ResumeDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */
	protected ResumeDilemmaHandler() {
		// Do nothing
	}

	/**
	 * Returns a fixed code whatever the workspace or change sets. Subclasses override this to
	 * decide based on the input.
	 */
	public int activeChangeSetsOverlap(IWorkspaceConnection workspace,
			Collection<? extends IChangeSetHandle> activeChangeSetHandles) {
		return 2;
	}

	public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap) {
		return 2;
	}

	public int portInProgress(IWorkspaceConnection workspace, List<IChangeSetHandle> currentPortHandles) {
		return 2;
	}

	/**
	 * Returns the shared patch handler, so any state put on it is seen by every user of the
	 * default.
	 */
	public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler() {
		return UpdateCurrentPatchDilemmaHandler.getDefault_2();
	}

	public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> lockCandidatesToFailures) {
		// Do nothing by default.
	}

	/**
	 * By default, don't acquire any locks
	 */
	public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> lockCandidatesToMissingLocks) {
		// This shared empty map cannot be modified, so callers must copy it before adding entries.
		return Collections.EMPTY_MAP;
	}

	/**
	 * Builds a new handler on every call. Nothing is cached or shared between calls.
	 */
	public LockDilemmaHandler getLockDilemmaHandler() {
		return new LockDilemmaHandler();
	}

	public boolean isAutoResolveEnabled() {
		return false;
	}

	public AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler() {
		return AutoResolveConflictsDilemmaHandler.getDefault();
	}

	public void setConflictsAutoResolved(int numberOfConflictsResolved) {
	}
	
	/**
	 * This hides the superclass static getDefault() instead of overriding it. The result depends
	 * on the class named in the call: ResumeDilemmaHandler.getDefault() gives this class's
	 * instance, while UpdateDilemmaHandler.getDefault() gives the base one.
	 */
	static public UpdateDilemmaHandler getDefault() {
		return getDefault_2();
	}
}
