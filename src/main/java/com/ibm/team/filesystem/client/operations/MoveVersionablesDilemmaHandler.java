package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;

/**
 * Class handles dilemmas for any operations where versionables (files or folders) are being moved.
 */
public class MoveVersionablesDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {

	private static MoveVersionablesDilemmaHandler instance;
	
	/**
	 * Lazily created without synchronization, and shared by every caller that does not pass its
	 * own handler.
	 */
	public static MoveVersionablesDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new MoveVersionablesDilemmaHandler();
		}
		return instance;
	}
	
	protected MoveVersionablesDilemmaHandler() { }
}
