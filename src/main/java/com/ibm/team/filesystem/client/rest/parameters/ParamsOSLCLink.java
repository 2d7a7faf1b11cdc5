/*
 * Holds an OSLC link type and link value as public fields. validate passes each of them to
 * ParmValidation.requiredValue, appending its field name to the parameter path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParamsOSLCLink implements IValidatingParameterWrapper {

	public String linkType;
	public String descLink;
	
	/**
	 * The type goes into linkType and the value into descLink.
	 */
	public ParamsOSLCLink(String type, String value) {
		this.linkType = type;
		this.descLink = value;
	}
	
	public ParamsOSLCLink() {}

	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(linkType, requestName, parameterName, "linkType"); //$NON-NLS-1$
		ParmValidation.requiredValue(descLink, requestName, parameterName, "descLink"); //$NON-NLS-1$
	}
}
