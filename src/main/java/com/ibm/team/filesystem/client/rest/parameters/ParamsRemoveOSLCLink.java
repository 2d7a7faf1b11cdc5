/*
 * Holds an OSLC relationship URI and a related artifact URI as public fields. validate passes each
 * one to ParmValidation.requiredValue under its own field name for the reported parameter path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParamsRemoveOSLCLink implements IValidatingParameterWrapper {

	public String oslcRelationshipUri;
	public String relatedArtifactUri;
	
	public ParamsRemoveOSLCLink() {}
	
	public ParamsRemoveOSLCLink(String oslcRelationshipUri, String relatedArtifactUri) {
		this.oslcRelationshipUri = oslcRelationshipUri;
		this.relatedArtifactUri = relatedArtifactUri;
	}

	/**
	 * The artifact URI is checked before the relationship URI, so when both are absent, any
	 * reported failure names relatedArtifactUri first.
	 */
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(relatedArtifactUri, requestName, parameterName, "relatedArtifactUri"); //$NON-NLS-1$
		ParmValidation.requiredValue(oslcRelationshipUri, requestName, parameterName, "oslcRelationshipUri"); //$NON-NLS-1$
	}
}
