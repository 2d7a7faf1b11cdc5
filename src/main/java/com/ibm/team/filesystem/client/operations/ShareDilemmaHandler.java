package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The default share dilemma handler.
 */
public class ShareDilemmaHandler extends CommitDilemmaHandler {
	/**
	 * Shared default for this class only. It is kept apart from the CommitDilemmaHandler default.
	 */
	static private ShareDilemmaHandler instance;

	// Factory
	/**
	 * Return a default instance of ShareDilemmaHandler.
	 * 
	 * @return a default instance of ShareDilemmaHandler.
	 */
	static public ShareDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new ShareDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */
	protected ShareDilemmaHandler() {
		// Do nothing
	}
	
	/**
	 * Returns a fixed code whatever overlaps are passed in.
	 */
	public int overlappingShareRequests(Collection<? extends IShareOverlap> overlappingShares) {
		return 2;
	}
	
	public int multipleSandboxesForConfigurations(Collection<? extends IMultipleSandboxShare> multipleSandboxesForShares) {
		return 2;
	}

	/**
	 * Unlike the other decisions here, this returns 0 and does not read the failures or the
	 * monitor.
	 */
	@Override
	public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> lineFailures, IProgressMonitor monitor) throws FileSystemException {
		return 0;
	}
	
	/**
	 * This static method hides CommitDilemmaHandler.getDefault_2(). Only a call through this class
	 * name gives the share handler; a call through CommitDilemmaHandler gives the commit default.
	 */
	static public CommitDilemmaHandler getDefault_2() {
		return getDefault();
	}
}
