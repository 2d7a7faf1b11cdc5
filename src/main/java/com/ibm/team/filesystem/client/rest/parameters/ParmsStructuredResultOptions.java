/*
 * Parameter wrapper with a single boolean flag and no validation of its own.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsStructuredResultOptions implements IParameterWrapper {

    /**
     * As a primitive, this is false unless a value is set.
     */
    public boolean defaultOptions;
    
}
