// Stand-in for the file system common library: the conflicts of a workspace, the other changes and which need which.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalConflictReport implements ILogicalConflictReport {
	private final List<ILogicalConflict> conflicts = new ArrayList<>();
	private final List<ILogicalChange> autoMergeChanges = new ArrayList<>();
	private final List<ILogicalChange> incidentalChanges = new ArrayList<>();
	private final Map<ILogicalChange, List<ILogicalChange>> required = new HashMap<>();
	private final Map<ILogicalChange, List<ILogicalChange>> dependents = new HashMap<>();
	private IUpdateReport conflictReport;

	public List<ILogicalConflict> conflicts() {
		return conflicts;
	}

	public List<ILogicalChange> autoMergeChanges() {
		return autoMergeChanges;
	}

	public List<ILogicalChange> incidentalChanges() {
		return incidentalChanges;
	}

	public IUpdateReport conflictReport() {
		return conflictReport;
	}

	public void setConflictReport(IUpdateReport conflictReport) {
		this.conflictReport = conflictReport;
	}

	/** Records that the change must be resolved together with the required one. */
	public void addRequiredChange(ILogicalChange change, ILogicalChange requiredChange) {
		required.computeIfAbsent(change, k -> new ArrayList<>()).add(requiredChange);
		dependents.computeIfAbsent(requiredChange, k -> new ArrayList<>()).add(change);
	}

	public List<ILogicalChange> getRequiredChanges(ILogicalChange change) {
		return required.getOrDefault(change, Collections.emptyList());
	}

	public List<ILogicalChange> getDependentChanges(ILogicalChange change) {
		return dependents.getOrDefault(change, Collections.emptyList());
	}

	private List<ILogicalChange> all() {
		List<ILogicalChange> all = new ArrayList<>(conflicts);
		all.addAll(autoMergeChanges);
		all.addAll(incidentalChanges);
		return all;
	}

	public Collection<ILogicalChange> getChange(IComponentHandle component, IVersionableHandle item) {
		List<ILogicalChange> result = new ArrayList<>();
		for (ILogicalChange change : all()) {
			if (change.component().sameItemId(component) && change.item().sameItemId(item)) {
				result.add(change);
			}
		}
		return result;
	}

	public Collection<ILogicalChange> getPendingChanges(IComponentHandle component, ILogicalChange change) {
		List<ILogicalChange> result = new ArrayList<>();
		for (ILogicalChange next : all()) {
			if (next.component().sameItemId(component) && !next.equals(change)) {
				result.add(next);
			}
		}
		return result;
	}
}
