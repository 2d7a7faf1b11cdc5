/*
 * Pairs a change set item id with a versionable item id. validate checks only that both strings
 * are present; no UUID parsing happens here.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsChangesToRelocate implements IParameterWrapper {
	public String changeSetItemId;
	public String versionableItemId;
	
	public void validate(String reqName, Object... path) {
		ParmValidation.requiredValue(changeSetItemId, reqName, path, "changeSetItemId"); //$NON-NLS-N$
		ParmValidation.requiredValue(versionableItemId, reqName, path, "versionableItemId"); //$NON-NLS-N$
	}
}
