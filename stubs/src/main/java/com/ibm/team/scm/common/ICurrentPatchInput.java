// Stand-in for the source-control common library: the state changes a new current patch is made of.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface ICurrentPatchInput {
	/**
	 * Records the change of the versionable from the before to the after state; a second change of
	 * it keeps the first before state.
	 */
	void applyStateChange(IVersionableHandle versionable, UUID before, UUID after);

	boolean hasStateChange(IVersionableHandle versionable);

	List<IVersionableChangeInput> getChanges();
}
