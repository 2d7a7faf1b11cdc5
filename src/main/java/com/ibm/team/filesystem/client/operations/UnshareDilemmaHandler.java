package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;

import java.util.Collection;
import java.util.Map;

/**
 * The default unshare dilemma handler.
 */
public class UnshareDilemmaHandler extends DilemmaHandler {
	/**
	 * Shared default instance, built lazily by getDefault().
	 */
	static private UnshareDilemmaHandler instance;

	// Factory
	/**
	 * Return a default instance of UnshareDilemmaHandler.
	 * 
	 * @return a default instance of UnshareDilemmaHandler.
	 */
	static public UnshareDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new UnshareDilemmaHandler();
		}
		return instance;
	}

	/**
	 * Should not directly instantiate this class.  Use {@link #getDefault()}.
	 */
	protected UnshareDilemmaHandler() {
		// Do nothing
	}
	
	/**
	 * Returns a fixed code whatever sandboxes are passed in.
	 */
	public int emptySandbox(Collection<ISandbox> emptySandboxes) {
		return 3;
	}

	public int uncheckedInChanges(Map<IConfigurationDescriptor, Collection<ILocalChange>> unynchedLocalChangeMap) {
		return 3;
	}
	
	/**
	 * Returns the CommitDilemmaHandler default, not the ShareDilemmaHandler one, because the
	 * static call is bound to CommitDilemmaHandler.
	 */
	public CommitDilemmaHandler getCommitDilemmaHandler() {
		return CommitDilemmaHandler.getDefault_2();
	}
}
