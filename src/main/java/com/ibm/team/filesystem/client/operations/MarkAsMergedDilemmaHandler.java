/*
 * Default answers for mark-as-merged dilemmas, shared as a singleton that is built lazily on top
 * of CommitDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.ILogicalChange;

import java.util.Collection;

public class MarkAsMergedDilemmaHandler extends CommitDilemmaHandler {

	private static MarkAsMergedDilemmaHandler instance;
	
	public static MarkAsMergedDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new MarkAsMergedDilemmaHandler();
		}
		return instance;
	}
	
	protected MarkAsMergedDilemmaHandler() {}
	
	/**
	 * The three problem cases each return 2, while confirmMarkAsMerged returns 0; a subclass
	 * overrides these to change the outcome.
	 */
	public int uncheckedInChanges(Collection<ILocalChange> changes) {
		return 2;
	}
	
	public int unmergedChanges(Collection<ILogicalChange> changes) {
		return 2;
	}
	
	public int missingRequiredChanges(Collection<ILogicalChange> requiredChanges) {
		return 2;
	}
	
	public int confirmMarkAsMerged(Collection<ILogicalChange> changes) {
		return 0;
	}
	
	/**
	 * Does nothing by default.
	 */
	public void warnUnmergedRelatedArtifacts() {
	}
}
