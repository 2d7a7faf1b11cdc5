package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 *	Participates in the lock process allowing monitoring by an observer
 */
public interface ILockParticipant {
	/**
	 * Notification that a wait is happening
	 */
	void waiting();
	
	/**
	 * Notification that the lock is being acquired
	 * @param lock The lock being acquired
	 * @return The lock to actually acquire
	 */
	AbstractLock locking(AbstractLock lock);
}
