/*
 * Keeps one lazily made handler for closing change sets. It answers ports in progress with a fixed
 * value and exposes the shared complete-current-patch handler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.common.IChangeSet;

import java.util.List;

public class CloseChangeSetsDilemmaHandler extends DilemmaHandler {
    private static CloseChangeSetsDilemmaHandler instance;

    protected CloseChangeSetsDilemmaHandler() {
        super();
    }

    /**
     * Declared to return DilemmaHandler, so callers must cast the result to reach portsInProgress.
     */
    public static DilemmaHandler getDefault() {
        if (instance == null) {
            instance = new CloseChangeSetsDilemmaHandler();
        }
        return instance;
    }

    public int portsInProgress(List<IChangeSet> targetChangeSets) {
        return 2;
    }

    public CompleteCurrentPatchDilemmaHandler getCompleteCurrentPortDilemmaHandler() {
        return CompleteCurrentPatchDilemmaHandler.getTypedDefault();
    }
}
