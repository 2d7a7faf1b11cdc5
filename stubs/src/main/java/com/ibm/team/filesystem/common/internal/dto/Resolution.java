// Stand-in for the file system common library: one resolution the server applied: how the workspace changed and the change sets committed.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.List;

public class Resolution {
	private IUpdateReport updateReport;
	private final List<IChangeSetHandle> changeSet = new ArrayList<>();

	public IUpdateReport getUpdateReport() {
		return updateReport;
	}

	public void setUpdateReport(IUpdateReport updateReport) {
		this.updateReport = updateReport;
	}

	public List<IChangeSetHandle> getChangeSet() {
		return changeSet;
	}
}
