/*
 * Declares one rollback call that takes a workspace connection, the repository, a history
 * reference named snapshot, the components to act on and a progress monitor, and may throw
 * TeamRepositoryException.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceRollbackOperation extends IFileSystemOperation {

    public void rollback(IWorkspaceConnection iwc,
            ITeamRepository repository,
            IHistoryReference snapshot,
            List<? extends IComponentHandle> comps,
            IProgressMonitor monitor)
            throws TeamRepositoryException;
}
