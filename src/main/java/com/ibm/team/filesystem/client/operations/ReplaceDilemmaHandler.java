package com.ibm.team.filesystem.client.operations;

/**
 * Dilemma handler for handling replace operations.
 * 
 *  <p>Access to this class should be through {@link #getDefault()}.</p>
 */
public class ReplaceDilemmaHandler extends OutOfSyncDilemmaHandler {

	private static ReplaceDilemmaHandler instance;
	
	/**
	 * Keeps its own instance, separate from OutOfSyncDilemmaHandler's, and adds no overrides of
	 * its own.
	 */
	public static ReplaceDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new ReplaceDilemmaHandler();
		}
		return instance;
	}
	
	protected ReplaceDilemmaHandler() { }

}
