// Stand-in for the source-control client library: a connection to a workspace, stream or baseline of a repository.
package com.ibm.team.scm.client;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;

public interface IConnection extends IEventSource {
	ITeamRepository teamRepository();

	/** @return the workspace or baseline this connection works on */
	IContextHandle getContextHandle();

	String getName();

	/** @return true when both connections work on the same repository */
	boolean sameRepository(IConnection other);

	/** @return those of the change sets that are in the history of this connection's components */
	List<IChangeSetHandle> changeSetsInHistory(List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Sets the read permissions of the versionables of the component. */
	void setVersionablePermissions(IVersionableHandle[] versionables, IComponentHandle component, IPermissionContextProvider context, IProgressMonitor monitor) throws TeamRepositoryException;
}
