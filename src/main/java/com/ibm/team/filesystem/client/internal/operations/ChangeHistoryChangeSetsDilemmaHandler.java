package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Dilemma handler for ChangeHistoryChangeSetsOperation; it answers its questions with fixed values
 * instead of asking the user.
 */
public class ChangeHistoryChangeSetsDilemmaHandler extends UpdateDilemmaHandler {

	/**
	 * Constructs a dilemma handler to be used with ChangeHistoryChangeSetsOperation.
	 */
	public ChangeHistoryChangeSetsDilemmaHandler() {
	}

	/**
	 * Create a dilemma handler, using the specified <code>preserveLocalChanges</code> behavior.
	 *
	 * @param preserveLocalChanges whether local changes are preserved
	 */
	public ChangeHistoryChangeSetsDilemmaHandler(boolean preserveLocalChanges) {
		super(preserveLocalChanges);
	}

	public CommitDilemmaHandler getCommitDilemmaHandler() {
		// Always gives back the handler from getDefault_2, whatever this handler was built with.
		return CommitDilemmaHandler.getTypedDefault();
	}

	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
		// Always answers 2 for unchecked-in changes, whatever the map holds.
		return 2;
	}

	public int uncheckedInChangesInSubcomponents(Map<ConfigurationFacade, Collection<ILocalChange>> changes, IProgressMonitor monitor) {
		// Same fixed answer, 2, for unchecked-in changes in subcomponents; the monitor is not
		// used.
		return 2;
	}
}
