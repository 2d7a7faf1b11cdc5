/*
 * Holds the scope under which items are read, plus an optional defer_to item id, and checks them
 * in two stages. validate checks that scope is one of seven known values and ties defer_to to it.
 * contributor_deferring_scope and access_group_scope need defer_to set, and every other scope
 * needs it null. validateForType then narrows the allowed scopes to those that fit a stream or a
 * non-stream target, throwing IllegalArgumentException naming the request otherwise.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.UUID;

/**
 * 
 * This class is used to determine the scope of items read.  
 * 
 */
public class ParmsReadScope implements IValidatingParameterWrapper {

	public String scope;
	public String defer_to;

	public ParmsReadScope() {
	}
	
	public ParmsReadScope(String scope) {
		this.scope = scope;
		this.defer_to = null;
	}
	
	/**
	 * Stores the owner id in its string form; a null ownerItemId throws NullPointerException here.
	 */
	public ParmsReadScope(String scope, UUID ownerItemId ) {
		this.scope = scope;
		this.defer_to = ownerItemId.getUuidValue();
	}

	@Override
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.inEnum(this.scope, requestName, new String[] {"contributor_deferring_scope", "private_scope", "archived_scope", "process_area_scope", "public_scope", "team_area_private_scope", "access_group_scope"}, parameterName, "scope");
		// Only the two deferring scopes carry a target id; for example, scope "private_scope" with
		// a defer_to value fails the requiredNull check below.
		if(this.scope.equals("contributor_deferring_scope") || this.scope.equals("access_group_scope")) {
			ParmValidation.requiredValue(this.defer_to,requestName,parameterName,"defer_to");
		} else {
			ParmValidation.requiredNull(this.defer_to,requestName,parameterName,"defer_to");
		}
	}
	
	/**
	 * scope is dereferenced directly, so a null scope throws NullPointerException.
	 * access_group_scope is the one value accepted for both streams and non-streams, while
	 * "private_scope" with isStream true is rejected.
	 */
	public void validateForType(boolean isStream, String requestName, Object... parameterName) {
		if (isStream) {
			if(!(scope.equals("process_area_scope") || scope.equals("team_area_private_scope") || scope.equals("access_group_scope"))) {
				throw new IllegalArgumentException("Value of \""+ParmValidation.getParameterName(parameterName, "scope")+"\" must be one of "+"process_area_scope"+", "+"team_area_private_scope"+
				", or "+"access_group_scope" + "for \"" + requestName + "\" operation request");
			}
		} else {
			if(!(scope.equals("contributor_deferring_scope") || scope.equals("private_scope") || scope.equals("archived_scope") || scope.equals("public_scope") || scope.equals("access_group_scope")))  {
				throw new IllegalArgumentException("Value of "+ParmValidation.getParameterName(parameterName, "scope")+"must be one of "+"contributor_deferring_scope"+", "+"access_group_scope"+
				", "+"private_scope"+", "+"archived_scope"+", "+" or "+"public_scope" + " for \"" + requestName + "\" operation request");
			}
		}
	}

}
