/*
 * Identifies a snapshot by a workspace component state and turns it into a
 * HistoryReferenceSnapshot on demand. The static factory routes other kinds of history reference
 * to their own id types.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

import org.eclipse.core.runtime.IProgressMonitor;

public class HistoryReferenceId extends SnapshotId {
    private ITeamRepository repository;
    private WorkspaceComponentState state;
    
    private HistoryReferenceId(WorkspaceComponentState state, ITeamRepository repository) {
        this.state = state;
        this.repository = repository;
    }
    
    /**
     * Checks run in order: workspace handles go to WorkspaceId, baseline set handles to
     * BaselineSetId, component states to this class, and anything else, null included since
     * instanceof fails on null, to an empty id.
     */
    public static SnapshotId create(ITeamRepository repository, IHistoryReference reference) {
        if (reference instanceof IWorkspaceHandle) {
            return WorkspaceId.create(repository, (IWorkspaceHandle) reference);
        }
        if (reference instanceof IBaselineSetHandle) {
            return BaselineSetId.create(repository, (IBaselineSetHandle) reference);
        }
        if (reference instanceof WorkspaceComponentState) {
            WorkspaceComponentState wcs = (WorkspaceComponentState) reference;
            return new HistoryReferenceId(wcs, repository);
        }
        return SnapshotId.createEmptyId(repository);
    }
    
    @Override
    protected ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
        return HistoryReferenceSnapshot.create(state, repository, monitor);
    }

    @Override
    public ITeamRepository getRepository() {
        return repository;
    }
    
    @Override
    public IItemHandle getIdentifyingHandle() {
        // No item handle stands for a component state, so null is returned and identity rests on
        // the state and repository compared in equals.
        return null;
    }
    
    public IWorkspaceHandle getWorkspaceHandle() {
        return state.getWorkspace();
    }
    
    @Override
    public int hashCode() {
        // Hashing on the state alone agrees with equals, which requires equal states as well as
        // equal repositories.
        return state.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof HistoryReferenceId)) {
            return false;
        }
        HistoryReferenceId other = (HistoryReferenceId) o;
        if (repository.equals(other.repository) && state.equals(other.state)) {
            return true;
        }
        return false;
    }
}
