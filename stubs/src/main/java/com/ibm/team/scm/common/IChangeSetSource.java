// Stand-in for the source-control common library: something waiting in a workspace's accept queue.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IChangeSetSource {
	/** @return 1 for a change set, another number for a patch */
	int getSourceType();

	/** @return the change set's item id, or the patch's id */
	UUID getSourceId();
}
