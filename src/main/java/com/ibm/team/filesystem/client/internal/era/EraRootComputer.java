/*
 * Function that works out the root folder of a change history's configuration. The change history
 * is supplied at construction and read back through getChangeHistory when compute runs.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

public class EraRootComputer extends ChangeHistoryFunction<ItemId<IFolder>> {

    public EraRootComputer(IChangeHistory changeHistory) {
        super(changeHistory);
    }

    @Override
    public ItemId<IFolder> compute(IProgressMonitor monitor) throws TeamRepositoryException {
        // Asks the history's configuration for its root folder handle and wraps that handle in a
        // typed folder ItemId.
        return new ItemId<IFolder>(getChangeHistory().configuration().rootFolderHandle(monitor));
    }

}
