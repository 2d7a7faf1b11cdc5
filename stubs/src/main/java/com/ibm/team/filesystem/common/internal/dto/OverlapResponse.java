// Stand-in for the file system common library: the nestings found in the groups of a component, with the paths of the versionables.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;

import java.util.ArrayList;
import java.util.List;

public class OverlapResponse {
	private IComponentHandle component;
	private final List<OverlapDescription> overlapDescriptions = new ArrayList<>();
	private final List<IAncestorReport> ancestorReports = new ArrayList<>();

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public List<OverlapDescription> getOverlapDescriptions() {
		return overlapDescriptions;
	}

	public List<IAncestorReport> getAncestorReports() {
		return ancestorReports;
	}
}
