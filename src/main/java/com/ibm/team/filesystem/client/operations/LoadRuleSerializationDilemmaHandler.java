/*
 * Default dilemma handler for load rule serialization, shared as a singleton that is built lazily;
 * a subclass overrides its answers.
 */
package com.ibm.team.filesystem.client.operations;

public class LoadRuleSerializationDilemmaHandler extends DilemmaHandler {

	private static LoadRuleSerializationDilemmaHandler instance;

	public static LoadRuleSerializationDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new LoadRuleSerializationDilemmaHandler();
		}
		return instance;
	}

	protected LoadRuleSerializationDilemmaHandler() {}

	public boolean useComponentName() {
		return true;
	}

	public boolean useRepositoryPath() {
		return true;
	}

	/**
	 * Returns the option passed in, so by default the current Eclipse load option is kept.
	 */
	public int overrideEclipseLoadOption(int currentEclipseOption) {
		return currentEclipseOption;
	}
}
