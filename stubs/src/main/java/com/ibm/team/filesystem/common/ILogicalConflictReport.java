// Stand-in for the file system common library: the conflicts of a workspace and the changes they depend on.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.Collection;
import java.util.List;

public interface ILogicalConflictReport {
	List<ILogicalConflict> conflicts();

	/** @return the changes merged automatically */
	List<ILogicalChange> autoMergeChanges();

	/** @return the changes that come along with the others */
	List<ILogicalChange> incidentalChanges();

	/** @return the conflicts as the repository reports them */
	IUpdateReport conflictReport();

	/** @return the changes of the versionable in the component */
	Collection<ILogicalChange> getChange(IComponentHandle component, IVersionableHandle item);

	/** @return the changes that must be resolved with the change */
	List<ILogicalChange> getRequiredChanges(ILogicalChange change);

	/** @return the changes that need the change resolved first */
	List<ILogicalChange> getDependentChanges(ILogicalChange change);

	/** @return the changes of the component, other than the given one, not yet resolved */
	Collection<ILogicalChange> getPendingChanges(IComponentHandle component, ILogicalChange change);
}
