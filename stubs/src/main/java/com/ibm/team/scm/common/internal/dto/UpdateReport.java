// Stand-in for the source-control common library: how an operation changed a workspace; its lists are changed in place.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class UpdateReport implements IUpdateReport {
	/** Holds {@link ItemUpdateReport}s. */
	private final List updates = new ArrayList();
	private final List incidentalUpdates = new ArrayList();
	private final List<IItemConflictReport> conflicts = new ArrayList<>();
	private final List<IComponentStateSummary> statesBefore = new ArrayList<>();
	private final List<IComponentStateSummary> statesAfter = new ArrayList<>();

	public List<IItemUpdateReport> updates() {
		return updates;
	}

	public List<ItemUpdateReport> getUpdates() {
		return updates;
	}

	public List<IItemUpdateReport> incidentalResolutionUpdates() {
		return incidentalUpdates;
	}

	public List<ItemUpdateReport> getIncidentalUpdates() {
		return incidentalUpdates;
	}

	public List<IItemConflictReport> conflicts() {
		return conflicts;
	}

	public List<IItemConflictReport> getConflictsForComponent(IComponentHandle component) {
		List<IItemConflictReport> result = new ArrayList<>();
		for (IItemConflictReport next : conflicts) {
			if (component.sameItemId(next.getComponent())) {
				result.add(next);
			}
		}
		return result;
	}

	public List<IComponentStateSummary> getComponentStatesBefore() {
		return statesBefore;
	}

	public List<IComponentStateSummary> getComponentStateSummariesBefore() {
		return statesBefore;
	}

	public List<IComponentStateSummary> getComponentStatesAfter() {
		return statesAfter;
	}

	public List<IComponentStateSummary> getComponentStateSummaries() {
		return statesAfter;
	}

	public IComponentStateSummary getComponentSummaryBefore(IComponentHandle component) {
		return find(statesBefore, component);
	}

	public IComponentStateSummary getComponentSummaryAfter(IComponentHandle component) {
		return find(statesAfter, component);
	}

	private static IComponentStateSummary find(List<IComponentStateSummary> summaries, IComponentHandle component) {
		for (IComponentStateSummary next : summaries) {
			if (component.sameItemId(next.getComponent())) {
				return next;
			}
		}
		return null;
	}

	public Collection<IComponentHandle> getAffectedComponents() {
		Set<IComponentHandle> result = new LinkedHashSet<>();
		for (Object next : updates) {
			result.add(((IItemUpdateReport) next).getComponent());
		}
		for (Object next : incidentalUpdates) {
			result.add(((IItemUpdateReport) next).getComponent());
		}
		for (IItemConflictReport next : conflicts) {
			result.add(next.getComponent());
		}
		return result;
	}

	/** @return the components whose configuration time differs after the operation */
	public Collection<IComponentHandle> getModifiedComponents() {
		Set<IComponentHandle> result = new LinkedHashSet<>();
		for (IComponentStateSummary after : statesAfter) {
			IComponentStateSummary before = find(statesBefore, after.getComponent());
			if (before == null || !before.getConfigurationTime().equals(after.getConfigurationTime())) {
				result.add(after.getComponent());
			}
		}
		return result;
	}
}
