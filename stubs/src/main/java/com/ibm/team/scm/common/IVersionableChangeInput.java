// Stand-in for the source-control common library: a change of a versionable's state, to be made into a patch.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IVersionableChangeInput {
	IVersionableHandle getVersionable();

	/** @return the state before, or null for an addition */
	UUID getBeforeStateId();

	/** @return the state after, or null for a deletion */
	UUID getAfterStateId();
}
