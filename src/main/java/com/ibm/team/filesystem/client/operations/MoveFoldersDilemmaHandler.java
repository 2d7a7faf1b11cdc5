package com.ibm.team.filesystem.client.operations;

/**
 * Class handles dilemmas for any operations where folders are being moved.
 */
public class MoveFoldersDilemmaHandler extends MoveVersionablesDilemmaHandler {

	/**
	 * There is no getDefault here, so a caller must subclass it or use the parent's instance.
	 */
	protected MoveFoldersDilemmaHandler() { }
}
