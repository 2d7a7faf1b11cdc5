package com.ibm.team.filesystem.client.operations;

public class ProcessAcceptQueueDilemmaHandler extends AbstractPortingDilemmaHandler {

	private static ProcessAcceptQueueDilemmaHandler instance;
	
	/**
	 * Lazily created without synchronization.
	 */
	public static ProcessAcceptQueueDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new ProcessAcceptQueueDilemmaHandler();
		}
		return instance;
	}
	
	protected ProcessAcceptQueueDilemmaHandler() {}

	/**
	 * Return the dilemma handler used to deal with dilemmas during the individual steps of processing
	 * the accept queue.
	 */
	public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPatchDilemmaHander() {
		return UpdateCurrentPatchDilemmaHandler.getDefault_2();
	}
}
