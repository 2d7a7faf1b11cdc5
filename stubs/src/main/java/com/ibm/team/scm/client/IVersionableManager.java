// Stand-in for the source-control client library: fetches versionable states by handle.
package com.ibm.team.scm.client;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IVersionableManager {
	/** @return the state the handle names */
	IVersionable fetchCompleteState(IVersionableHandle state, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IVersionable> fetchCompleteStates(List<? extends IVersionableHandle> states, IProgressMonitor monitor) throws TeamRepositoryException;
}
