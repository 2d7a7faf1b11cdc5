package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters to edit a component
 */
public final class ParmsPutComponent implements IValidatingParameterWrapper
{
	/**
	 * The repository URI containing the component to edit
	 * 
	 * @required
	 */
	public String repositoryUrl;
	/**
	 * The item id of the component to edit
	 * 
	 * @required
	 */
	public String componentItemId;
	/**
	 * Optional new name for the component
	 */
	public String name;
	/**
	 * Optional new owner for the component - This is the item id of the new owner object.
	 * If this is specified, newOwnerItemType must also be specified.
	 */
	public String newOwnerItemId;
	/**
	 * Optionally change the read scope of the component.  
	 * @optional
	 */
	public ParmsReadScope readScope;
	/**
	 * Optional new owner for the component - This describes the type of the new owner object.
	 * If this is specified, newOwnerItemId must also be specified. Valid values are:
	 * ProjectArea, TeamArea
	 */
	public String newOwnerItemType;

	@Override
	public void validate(String requestName, Object... parameterName)
	{
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");		

		ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");

		// Either both owner fields are set or neither is; setting only one is rejected.
		// newOwnerItemType is not checked against a list of allowed values here.
		if (
			!((newOwnerItemType == null && newOwnerItemId == null) ||
		      (newOwnerItemType != null && newOwnerItemId != null)) )
		{
			throw new IllegalArgumentException("newOwnerItemId and newOwnerItemType must be set together");
		}

		if (readScope != null)
		{
			readScope.validate(requestName, parameterName, "readScope");
		}
	}
}
