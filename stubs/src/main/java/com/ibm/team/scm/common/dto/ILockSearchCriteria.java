// Stand-in for the source-control common library: what a lock search looks for.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.LockSearchCriteria;

public interface ILockSearchCriteria {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public ILockSearchCriteria newInstance() {
			return new LockSearchCriteria();
		}
	}

	/** @return the streams to look in, to be added to */
	List<IWorkspaceHandle> getStreams();

	/** @return the components to look in, to be added to; empty for all */
	List<IComponentHandle> getComponents();

	/** @return the versionables to look for, to be added to; empty for all */
	List<IVersionableHandle> getVersionables();

	/** Looks only for the locks of that contributor; null for anyone's. */
	void setContributor(IContributorHandle contributor);

	IContributorHandle getContributor();
}
