// Stand-in for the source-control common library: what changing a component's subcomponents did.
package com.ibm.team.scm.common;

import java.util.Collection;

import com.ibm.team.scm.common.dto.IUpdateReport;

public interface IComponentHierarchyUpdateResult {
	/** @return the change set recording the change */
	IChangeSetHandle getAffectedChangeSet();

	Collection<IComponentHandle> getUpdatedChildren();

	IUpdateReport getReport();
}
