/*
 * Provides one shared dilemma handler that passes out-of-sync dilemmas to the default handler and
 * does not allow nested shares.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;

public class  SandboxExaminerDilemmaHandler extends DilemmaHandler {
	
	private static SandboxExaminerDilemmaHandler instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SandboxExaminerDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new SandboxExaminerDilemmaHandler();
		}
		return instance;
	}
	
	public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		return OutOfSyncDilemmaHandler.getDefault();
	}
	
	public boolean allowsNestedShares() {
		return false;
	}

}
