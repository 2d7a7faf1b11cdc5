package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsProperty implements IParameterWrapper
{
	/**
	 * Name of the property being changed or removed.
	 */
	public String propertyName;

	/**
	 * The new value of the property (omit when removing)
	 */
	public String propertyValue;
	
	public ParmsProperty()
	{
	}
	
	public ParmsProperty(String propertyName, String propertyValue)
	{
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public void validate(String requestName, Object... parameterName)
	{
		ParmValidation.requiredValue(propertyName, requestName, parameterName, "propertyName");
		
		// A missing value is stored as the empty string, so callers always see non-null after
		// validation.
		if (propertyValue == null)
			propertyValue = "";
	}
}
