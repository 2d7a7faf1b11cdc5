// Stand-in for the source-control common library: a lock a contributor holds on a versionable.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableLock;

public class VersionableLock implements IVersionableLock {
	private final IContributorHandle contributor;
	private final IVersionableHandle versionable;

	public VersionableLock(IContributorHandle contributor, IVersionableHandle versionable) {
		this.contributor = contributor;
		this.versionable = versionable;
	}

	public IVersionableHandle getVersionable() {
		return versionable;
	}

	public IContributorHandle getContributor() {
		return contributor;
	}
}
