package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collections;
import java.util.Map;

/**
 * The default suspend dilemma handler.
 * <p>
 * This class is designed to be subclassed by clients wishing to provide custom
 * suspend dilemma handling.
 * </p>
 * 
 */
public class SuspendDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {
	
	/**
	 * Shared default instance for this class. It is built on first use and reused for all later
	 * calls.
	 */
	static private SuspendDilemmaHandler instance;
	
	/**
	 * Return a default instance of SuspendDilemmaHandler.
	 * 
	 * @return a default instance of SuspendDilemmaHandler.
	 */
	static public SuspendDilemmaHandler getDefault_2() {
		// The instance is created on first request. Every later call returns the same object.
		if (instance == null) {
			instance = new SuspendDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */
	protected SuspendDilemmaHandler() {
		// Do nothing
	}

	/**
	 * By default, returns an empty map.
	 */
	public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> lockedComponents) {
		// Nothing is released by default. The returned map is the shared immutable empty map, so
		// callers must not add to it.
		return Collections.EMPTY_MAP;
	}

	/**
	 * Builds a new lock handler on every call.
	 */
	public LockDilemmaHandler getLockDilemmaHandler() {
		return new LockDilemmaHandler();
	}
	
	/**
	 * This hides UpdateDilemmaHandler.getDefault(). Which instance is returned depends on the
	 * class named in the call.
	 */
	static public UpdateDilemmaHandler getDefault() {
		return getDefault_2();
	}
}
