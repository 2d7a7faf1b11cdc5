package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collections;
import java.util.Map;

/**
 * Default handler for hierarchy. Set non-default handlers to configure other
 * behavior.
 * <p>
 * Any dilemma handler which does not NOT already extend this class may do so,
 * or they may extend IDilemmaHandler directly.
 * 
 * @see DilemmaHandler
 */
public class DiscardDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {
    /**
     * Lazily created singleton with an unsynchronized null check.
     */
    private static DiscardDilemmaHandler instance = null;
    
    public static DiscardDilemmaHandler getDefault_2() {
        if (instance == null) {
            instance = new DiscardDilemmaHandler();
        }
        return instance;
    }
    
    protected DiscardDilemmaHandler() {
        // hide constructor
    }
    
    /* locks */
    public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(
    		Map<IStreamLockReport, IWorkspaceConnection> locks) {
        // By default no held locks are released when discarding.
        return Collections.EMPTY_MAP;
    }

    public LockDilemmaHandler getLockDilemmaHandler() {
        return new LockDilemmaHandler();
    }

    /**
     * Same singleton as getDefault_2, typed as an update handler.
     */
    public static UpdateDilemmaHandler getDefault() {
        return getDefault_2();
    }
}
