// Stand-in for the source-control common library: how an operation changed a workspace.
package com.ibm.team.scm.common.dto;

import java.util.Collection;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;

public interface IUpdateReport {
	List<IItemUpdateReport> updates();

	/** @return the updates made in resolving conflicts along the way */
	List<IItemUpdateReport> incidentalResolutionUpdates();

	List<IItemConflictReport> conflicts();

	List<IItemConflictReport> getConflictsForComponent(IComponentHandle component);

	List<IComponentStateSummary> getComponentStatesBefore();

	List<IComponentStateSummary> getComponentStatesAfter();

	IComponentStateSummary getComponentSummaryBefore(IComponentHandle component);

	IComponentStateSummary getComponentSummaryAfter(IComponentHandle component);

	/** @return the components with updates or conflicts */
	Collection<IComponentHandle> getAffectedComponents();

	/** @return the components whose state changed */
	Collection<IComponentHandle> getModifiedComponents();
}
