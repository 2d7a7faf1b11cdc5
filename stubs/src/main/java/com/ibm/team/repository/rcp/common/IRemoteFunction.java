// Stand-in for the repository rich client library: a value computed from a repository, which can be cached by the function as key.
package com.ibm.team.repository.rcp.common;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRemoteFunction<T> {
	T compute(IProgressMonitor monitor) throws TeamRepositoryException;
}
