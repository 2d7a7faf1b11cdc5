package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class TempHelper {

	private TempHelper() {}


	static public final NullProgressMonitor MONITOR = new NullProgressMonitor();


	// wraps a TeamRepositoryException in a RuntimeException and throws it.
	public static RuntimeException throwEx(TeamRepositoryException e) {
		// Never returns normally; the return type lets callers write "throw throwEx(e)".
		throw new RuntimeException(e);
	}

	// returns the string untranslated
	static public final String translate(String s) { return s; }

}
