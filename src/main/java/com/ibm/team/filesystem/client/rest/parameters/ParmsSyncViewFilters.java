package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Filters that change over time, and generally do not affect client proxy cache entries
 * 
 */
public final class ParmsSyncViewFilters implements IValidatingParameterWrapper {

	public boolean showAllBaselines;

	public int maxNumberChangesShownInChangeSet;
	
	public boolean allFlowTargets;
	
	// false means use stream configuration, mostly sync
	public boolean resolveIncomingBaselines;
	public boolean resolveOutgoingBaselines;

	@Override
	public void validate(String requestName, Object... parameterName) {
		// These fields are primitives that default to false or 0 when unset, so these checks
		// receive a boxed value, never null.
		ParmValidation.requiredValue(allFlowTargets, requestName, parameterName, "allFlowTargets");
		ParmValidation.requiredValue(showAllBaselines, requestName, parameterName, "showAllBaselines");
		ParmValidation.requiredValue(maxNumberChangesShownInChangeSet, requestName, parameterName, "maxNumberChangesShownInChangeSet");
	}
	
}
