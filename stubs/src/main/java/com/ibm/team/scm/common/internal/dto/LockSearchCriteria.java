// Stand-in for the source-control common library: what a lock search looks for.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;

public class LockSearchCriteria implements ILockSearchCriteria {
	private final List<IWorkspaceHandle> streams = new ArrayList<>();
	private final List<IComponentHandle> components = new ArrayList<>();
	private final List<IVersionableHandle> versionables = new ArrayList<>();
	private IContributorHandle contributor;

	public List<IWorkspaceHandle> getStreams() {
		return streams;
	}

	public List<IComponentHandle> getComponents() {
		return components;
	}

	public List<IVersionableHandle> getVersionables() {
		return versionables;
	}

	public void setContributor(IContributorHandle contributor) {
		this.contributor = contributor;
	}

	public IContributorHandle getContributor() {
		return contributor;
	}
}
