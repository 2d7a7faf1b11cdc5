package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.client.ITeamRepository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * handler for dilemmas related to locks 
 * 
 */
public class LockDilemmaHandler extends DilemmaHandler {
	
	/**
	 * Called when there is a current lock held by someone else (not the current user)
	 */
	public int currentUserDoesntOwnLock(Map<ITeamRepository, List<LockEntry>> locks) {
		// An empty map means no foreign locks, so 0 continues; any entry yields 2 and cancels.
		return locks.isEmpty() ? 0 : 2;
	}
	
	/**
	 * Called when the incoming changes will bring in files that are currently locked
	 */
	public int incomingChangesToLockedFiles(Map<ITeamRepository, ? extends Collection<LockEntry>> locks) {
		// Unlike the case above, locked incoming files give 1 rather than 2, so they do not cancel
		// by default.
		return locks.isEmpty() ? 0 : 1;
	}
	

}
