/*
 * Supplies the default handling of undo dilemmas: one shared instance, no locks released, and a
 * fresh lock handler on request.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collections;
import java.util.Map;

public class UndoDilemmaHandler extends UpdateDilemmaHandler {

	private static UndoDilemmaHandler instance;

	/**
	 * Creates the instance on first call and returns that same one afterwards.
	 */
	public static UndoDilemmaHandler getDefault_2() {
		if (instance == null) {
			instance = new UndoDilemmaHandler();
		}
		return instance;
	}
	
	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */
	protected UndoDilemmaHandler() {
		// Do nothing
	}
	
	/**
	 * By default, returns an empty map.
	 */
	public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> lockCandidatesToMissingLocks) {
		// The empty map is immutable, so no locks are released.
		return Collections.EMPTY_MAP;
	}
	
	public LockDilemmaHandler getLockDilemmaHandler() {
		return new LockDilemmaHandler();
	}
	
	static public UpdateDilemmaHandler getDefault() {
		// Returns the same instance as getDefault_2, typed as UpdateDilemmaHandler.
		return getDefault_2();
	}

}
