/*
 * Holds one instruction for unresolved changes; validate checks nothing, so any value, including
 * null, is accepted.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsCompleteCurrentPortDilemmaHandler implements IValidatingParameterWrapper
{
    public String unresolvedChangesInstruction;

    @Override
    public void validate( String requestName, Object... path )
    {
    }

}
