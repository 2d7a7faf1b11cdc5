/*
 * Holds one shared MoveDilemmaHandler, built on the first getDefault call; otherwise only
 * subclasses can create one.
 */
package com.ibm.team.filesystem.client.operations;

/**
 * Dilemmas which occur when moving versionables.
 */
public class MoveDilemmaHandler extends UpdateDilemmaHandler {

	private static MoveDilemmaHandler instance;
	
	public static MoveDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new MoveDilemmaHandler();
		}
		return instance;
	}
	
	protected MoveDilemmaHandler() { }
}
