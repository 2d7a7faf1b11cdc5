package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 * Registered through ICopyFileAreaManager.addCorruptionListener.
 */
public interface ICorruptCopyFileAreaListener {
	/**
	 * Notification that the copy-file area has become corrupt, such as file not found.
	 * 
	 * @param event
	 */
	public void corrupt(ICorruptCopyFileAreaEvent event);
}
