/*
 * Lazily creates one shared update handler whose only added question, missing required changes,
 * gets a fixed answer.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.common.ILogicalChange;

import java.util.Collection;

public class ApplyAcceptedDilemmaHandler extends UpdateDilemmaHandler {

    private static ApplyAcceptedDilemmaHandler instance;

    public static ApplyAcceptedDilemmaHandler getTypedDefault() {
        if (instance == null) {
            instance = new ApplyAcceptedDilemmaHandler();
        }
        return instance;
    }

    protected ApplyAcceptedDilemmaHandler() {
        super();
    }

    /**
     * Returns 2 for any collection of required changes, empty or not, without reading it.
     */
    public int missingRequiredChanges(Collection<ILogicalChange> requiredChanges) {
        return 2;
    }

    public static UpdateDilemmaHandler getDefault() {
        return getTypedDefault();
    }
}
