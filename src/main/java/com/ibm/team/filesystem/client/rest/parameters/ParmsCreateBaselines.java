/*
 * Bundles one or more baseline creation requests with optional handlers that steer the operation.
 * validate checks each handler only when it is present, requires a non-empty requests array, and
 * validates each request together with its index.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsCreateBaselines implements IValidatingParameterWrapper
{

    public ParmsPreOperationRefresh preoperationRefresh;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    /**
     * When null, no create-baseline directions get defaulted, because
     * ParmsCreateBaselineDilemmaHandler fills its defaults only inside its own validate.
     */
    public ParmsCreateBaselineDilemmaHandler createBaselineDilemmaHandler;
    public ParmsCreateBaselineRequest[] requests;

    @Override
    public void validate(String requestName, Object... objects) {
        if (pendingChangesDilemmaHandler != null) {
            pendingChangesDilemmaHandler.validate(requestName, objects, "pendingChangesDilemmaHandler");
        }
        if (outOfSyncInstructions != null) {
            outOfSyncInstructions.validate(requestName, objects, "outOfSyncInstructions");
        }

        if (createBaselineDilemmaHandler != null) {
            createBaselineDilemmaHandler.validate(requestName, objects, "createBaselineDilemmaHandler");
        }

        // requests.length is read right after, so this check must come first; an empty array is
        // then rejected explicitly.
        ParmValidation.requiredValue(requests, requestName, objects, "requests");
        if (requests.length < 1) {
            throw new IllegalArgumentException("Atleast 1 create baseline request must be supplied");
        }
        // Each request is validated with "requests" and its index, so the third one is checked
        // with index 2.
        for (int i = 0; i < requests.length; i++) {
            requests[i].validate(requestName, objects, "requests", i);
        }

        if (sandboxUpdateDilemmaHandler != null) {
            sandboxUpdateDilemmaHandler.validate(requestName, objects, "sandboxUpdateDilemmaHandler");
        }

        if (updateDilemmaHandler != null) {
            updateDilemmaHandler.validate(requestName, objects, "updateDilemmaHandler");
        }

        if (preoperationRefresh != null) {
            preoperationRefresh.validate(requestName, objects, "preoperationRefresh");
        }
    }
}
