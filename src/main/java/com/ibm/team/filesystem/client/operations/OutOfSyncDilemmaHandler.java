package com.ibm.team.filesystem.client.operations;

import java.util.Collection;

/**
 * Presents dilemmas to callers where the callers needs to make a choice about how they handle
 * out of sync shares/folders.
 * 
 * <p>Access to this class should be through {@link #getDefault()}.</p>
 * 
 * <p>Extending classes should over ride the relevant methods to implement required functionality.
 * Each over ridden method should take appropriate action and return the status type.  Return
 * {@link DilemmaHandler#CANCEL} to cancel the operation, {@link DilemmaHandler#CONTINUE} to continue
 * or {@link DilemmaHandler#IGNORE} to ignore the current dilemma but make no changes.</p>
 */
public class OutOfSyncDilemmaHandler extends LoadDilemmaHandler {
	
	/** constant which relates to having a load as a required precursor */
	public final static int LOAD = 100;
	
	/**
	 * Subclasses like ReplaceDilemmaHandler keep their own static instance, so getDefault returns
	 * the handler of the class it is called on.
	 */
	private static OutOfSyncDilemmaHandler instance;
	
	public static OutOfSyncDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new OutOfSyncDilemmaHandler();
		}
		return instance;
	}
	
	/**
	 * Cancels by default whenever any share is out of sync.
	 */
	public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
		return 2;
	}
	
	/**
	 * @return true if all shares should be ignored.
	 */
	public boolean willIgnoreAllSharesOutOfSync() {
		return false;
	}
	
	/**
	 * @return true if local changes should be preserved when loading out of sync shares.
	 * By default false.
	 */
	public boolean isPreserveLocalChangesOnLoadOutOfSync() {
		return false;
	}
	
}
