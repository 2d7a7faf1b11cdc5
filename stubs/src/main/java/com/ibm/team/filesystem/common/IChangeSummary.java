// Stand-in for the file system common library: how a change set changed one versionable, with its paths.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionableHandle;

public interface IChangeSummary {
	IVersionableHandle item();

	/** @return the state before, or null for an addition */
	IVersionableHandle beforeState();

	/** @return the state after, or null for a deletion */
	IVersionableHandle afterState();

	/** @return the path segments before the change */
	String[] getPathHint();

	/** @return the path segments after the change, or null if it did not move */
	String[] getNewPathHint();
}
