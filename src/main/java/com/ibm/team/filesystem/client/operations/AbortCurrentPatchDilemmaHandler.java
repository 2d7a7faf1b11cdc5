/*
 * Lazily creates one shared porting handler that adds no behaviour of its own, so its answers all
 * come from AbstractPortingDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

public class AbortCurrentPatchDilemmaHandler extends AbstractPortingDilemmaHandler {

    private static AbortCurrentPatchDilemmaHandler instance;

    public static AbortCurrentPatchDilemmaHandler getTypedDefault() {
        if (instance == null) {
            instance = new AbortCurrentPatchDilemmaHandler();
        }
        return instance;
    }

    protected AbortCurrentPatchDilemmaHandler() {
        super();
    }

    /**
     * Returns the same instance as getTypedDefault, typed as UpdateDilemmaHandler.
     */
    public static UpdateDilemmaHandler getDefault() {
        return getTypedDefault();
    }
}
