/*
 * Groups several lock releases with an optional lock dilemma handler; validate checks only the
 * locks array itself, through ParmValidation.requiredArray.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsUnlockResources implements IValidatingParameterWrapper {
    public ParmsUnlock[] locks;
    public ParmsLockDilemmaHandler lockDilemmaHandler;

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredArray(locks, requestName, path, "locks");
    }

}
