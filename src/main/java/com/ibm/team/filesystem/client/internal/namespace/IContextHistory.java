/*
 * Declares read access to the history of an item context: the owning context, its change history,
 * its change sets as an era descriptor, and per-file blame.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Gives access to the change history of an item context.
 */
public interface IContextHistory {

    public IItemContext getContext();

    /**
     * Takes a file state and a change set id and returns change set ids. It may contact the
     * repository, hence the monitor and TeamRepositoryException.
     */
    public List<ItemId<IChangeSet>> getBlame(StateId<IFileItem> fileItemId, ItemId<IChangeSet> changeSetId, IProgressMonitor monitor)
            throws TeamRepositoryException;

    public EraDescriptor getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException;

    public IChangeHistory getChangeHistory();
}
