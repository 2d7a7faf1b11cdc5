/*
 * Chooses how a component is refreshed before an operation, and validate accepts only the two
 * modes listed.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsPreOperationRefresh implements IValidatingParameterWrapper 
{
    /**
     * The mode to refresh the component in -- none (default), complete
     */
    public String refreshMode = "none";
    
	@Override
	public void validate(String requestName, Object... path) 
	{
	    // An object created with new starts with refreshMode set to none, which passes this check.
	    ParmValidation.inEnum(refreshMode, requestName, new String[] {"none","complete"}, path, "refreshMode");
	}

}
