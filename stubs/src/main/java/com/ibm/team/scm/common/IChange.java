// Stand-in for the source-control common library: one versionable's change in a change set.
package com.ibm.team.scm.common;

import java.util.List;

public interface IChange {
	/** @return the kind of change: 1 for an addition; a content change sets the bit 2 */
	int kind();

	IVersionableHandle item();

	IVersionableHandle beforeState();

	IVersionableHandle afterState();

	/** @return the states merged into the after state */
	List<IVersionableHandle> mergeStates();
}
