/*
 * Carries one flag for sandbox listening. validate checks nothing, and an unset enable is false by
 * Java default.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsSandboxListening implements IValidatingParameterWrapper {
    public boolean enable;

    @Override
    public void validate(String path, Object... parms) {
    }
}
