package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Dilemma handler for any operations which bring changes into the sandbox.
 * 
 * Access to this class should be through {@link #getDefault()}.
 */
public class LoadDilemmaHandler extends DilemmaHandler {

	private static LoadDilemmaHandler instance;
	
	/**
	 * The instance is created lazily on first call, with no synchronization, so two threads
	 * calling at once can each build their own handler.
	 */
	public static LoadDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new LoadDilemmaHandler();
		}
		return instance;
	}
	
	protected LoadDilemmaHandler() { }
	
	/**
	 * By default returns 2, which the deleted-content doc below calls CANCEL, so any overlap
	 * aborts the load unless a subclass overrides this.
	 */
	public int overlappingLoadRequests(Collection<ILoadOverlap> foldersOverlapping) {
		return 2;
	}
	
	// Marks every shareable as to be loaded
	public int newItemsToLoad(Collection<IShareableToLoad> sharesToLoad) {
		for (IShareableToLoad shareToLoad : sharesToLoad) {
			shareToLoad.setWillLoad(true);
		}
		return 0;
	}

	/**
	 * Any collision, removed share or out-of-sync share cancels by default, since this returns 2.
	 */
	public int collision(Collection<ICollision> collisions, Collection<IRemovedShare> removedShares, Collection<IShareOutOfSync> sharesOutOfSync) {
		return 2;
	}

	
	public int invalidLoadRequest(Collection<IInvalidLoadRequest> requests) {
		return 2;
	}
	
	
	public int invalidLoadLocations(Collection<IInvalidLoadLocation> invalidLoadLocations) {
		return 2;
	}
	
	
	/**
	 * Returns 0, so loading into more than one sandbox is let through by default.
	 */
	public int multipleSandboxLoad(Collection<IMultipleSandboxLoad> locations) {
		return 0;
	}
	
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		return BackupDilemmaHandler.getDefault();
	}
	
	/**
	 * Called when deleted content would be loaded into the sandbox.
	 * 
	 * @param contentDeleted The deleted shareables (files and folders).
	 * @return Will default to returning CANCEL.
	 */
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return 2;
	}

	/**
	 * Called when there are problems with the load rules
	 * 
	 * @param problems list of status entries outlining any issues. Status entries
	 * may contain children
	 */
	public int loadRuleProblems(List<IStatus> problems) {
		return 2;
	}
}
