// Stand-in for the source-control common library: the patch being applied to a component of a workspace.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface ICurrentPatch {
	IWorkspaceHandle getWorkspace();

	IComponentHandle getComponent();

	/** @return the change set the patch goes into, or null */
	IChangeSetHandle getTargetChangeSet();

	IChangeSetSource getSource();

	List<IVersionableChange> getVersionableChanges();

	/** @return the change of that id, or null */
	IVersionableChange getVersionableChange(UUID id);
}
