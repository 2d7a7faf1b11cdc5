package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.List;

/**
 * The default update current patch dilemma handler.
 * <p>
 * This class is designed to be subclassed by clients wishing to provide custom
 * port dilemma handling.
 * </p>
 * 
 */
public class UpdateCurrentPatchDilemmaHandler extends AbstractPortingDilemmaHandler {
	/**
	 * Shared default for this class only. Resume and workspace update handlers both return this
	 * same object.
	 */
	static private UpdateCurrentPatchDilemmaHandler instance;

	// Factory
	/**
	 * Return a default instance of UpdateCurrentPatchDilemmaHandler.
	 *
	 * @return a default instance of UpdateCurrentPatchDilemmaHandler.
	 */
	static public UpdateCurrentPatchDilemmaHandler getDefault_2() {
		if (instance == null) {
			instance = new UpdateCurrentPatchDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault_2()}.
	 */
	protected UpdateCurrentPatchDilemmaHandler() {
		// Do nothing
	}

	/**
	 * Returns a fixed code and ignores the workspace, component and deletions.
	 */
	public int performAutoResolveForModificationsToMissing(
			IWorkspaceConnection targetWorkspace, IComponentHandle component,
			List<IVersionableHandle> deletionsTobePorted) {
		return 3;
	}

	/**
	 * Returns a fixed code whatever failed requests are passed in.
	 */
	public int missingStorageMerger(List<IFailedAutoResolveRequest> failedResolveRequets) {
		return 3;
	}

	/**
	 * This hides UpdateDilemmaHandler.getDefault(). Calling it through this class returns the
	 * patch handler.
	 */
	static public UpdateDilemmaHandler getDefault() {
		return getDefault_2();
	}
}
