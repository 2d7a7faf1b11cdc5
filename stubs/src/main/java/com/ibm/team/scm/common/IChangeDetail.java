// Stand-in for the source-control common library: one part of a versionable's change in a current patch.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IChangeDetail {
	UUID getId();

	/** @return the id of the versionable change it is part of */
	UUID getParentId();

	/** @return the kind of the detail */
	int kind();

	boolean isResolved();
}
