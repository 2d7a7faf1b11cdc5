// Stand-in for the source-control common library: a lock a contributor holds on a versionable.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.VersionableLock;

public interface IVersionableLock {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IVersionableLock createInstance(IContributorHandle contributor, IVersionableHandle versionable) {
			return new VersionableLock(contributor, versionable);
		}
	}

	IVersionableHandle getVersionable();

	IContributorHandle getContributor();
}
