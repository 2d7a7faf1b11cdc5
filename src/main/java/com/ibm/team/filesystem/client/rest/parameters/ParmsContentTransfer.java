/*
 * Carries the thread limit for content transfer; validate accepts only 1 to 50 inclusive.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsContentTransfer implements IValidatingParameterWrapper
{
    public int maxThreads;

    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(maxThreads, requestName, path, "maxThreads");
        // The int is autoboxed for requiredValue and so is never null; this range test is what
        // rejects an unset value of 0.
        if (maxThreads < 1 || maxThreads > 50)
        {
            throw new IllegalArgumentException("maxThreads" + " must be between " + 1 + " and " + 50);
        }
    }
}
