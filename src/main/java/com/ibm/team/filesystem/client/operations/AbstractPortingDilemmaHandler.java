/*
 * Routes porting dilemmas through the commit handler. Commit questions go straight to
 * getCommitDilemmaHandler(), while deletion and backup questions pass through that handler's
 * out-of-sync handler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;

import java.util.Collection;

public class AbstractPortingDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {

    @Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        // Reaches the backup handler two levels down, through the overridden
        // getOutOfSyncDilemmaHandler, so it follows whatever getCommitDilemmaHandler returns.
        return getOutOfSyncDilemmaHandler().getBackupDilemmaHandler();
    }

    @Override
    public int deletedContent(Collection<IShareable> contentDeleted) {
        return getOutOfSyncDilemmaHandler().deletedContent(contentDeleted);
    }

    @Override
    public int inaccessibleForUpdate(Collection<IShareable> shareables) {
        return getCommitDilemmaHandler().inaccessibleForUpdate(shareables);
    }

    @Override
    public int siblingSharesToAdd(Collection<IShareable> shareables) {
        return getCommitDilemmaHandler().siblingSharesToAdd(shareables);
    }

    /**
     * Each out-of-sync and backup answer in this class depends on this method, so overriding it
     * redirects both.
     */
    @Override
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return getCommitDilemmaHandler().getOutOfSyncDilemmaHandler();
    }

}
