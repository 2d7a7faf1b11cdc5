// Stand-in for the source-control common library: a versionable's change in a current patch, and its details.
package com.ibm.team.scm.common;

import java.util.Collection;

import com.ibm.team.repository.common.UUID;

public interface IVersionableChange {
	UUID getId();

	IVersionableHandle getVersionable();

	/** @return the kind of the change */
	int kind();

	/** @return 4 for a deletion, 8 for an addition, another number for a modification */
	int changeType();

	/** @return the flags of the change */
	int getFlags();

	boolean isResolved();

	String getName();

	IFolderHandle getParent();

	/** @return the names of the parent's path, or null */
	String[] getParentPathHint();

	IVersionableHandle getBeforeState();

	IVersionableHandle getAfterState();

	/** @return the state in the workspace, or null */
	IVersionableHandle getConfigurationState();

	/** @return the id of the change this one must follow, or null */
	UUID getDependsOnId();

	/** @return the ids of the changes of the versionable's children */
	Collection<UUID> getChildChanges();

	Collection<IChangeDetail> getChanges();

	/** @return the detail of that id, or null */
	IChangeDetail getChangeDetail(UUID id);
}
