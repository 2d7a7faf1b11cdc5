/*
 * Describes a whole-workspace delivery from a source workspace to a target workspace. validate
 * checks the source and then the target, each by ParmValidation.requiredValue and then by the
 * workspace's own validate with its field name added to the prefixes.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * source to target
 *
 */
public final class ParmsDeliverWorkspace implements IParameterWrapper {

	public ParmsWorkspace sourceWorkspace;

	public ParmsWorkspace targetWorkspace;


	public void validate(String requestName, Object... prefixes) {
		ParmValidation.requiredValue(sourceWorkspace, requestName, prefixes, "sourceWorkspace"); //$NON-NLS-1$
		sourceWorkspace.validate(requestName, prefixes, "sourceWorkspace");
		ParmValidation.requiredValue(targetWorkspace, requestName, prefixes, "targetWorkspace"); //$NON-NLS-1$
		targetWorkspace.validate(requestName, prefixes, "targetWorkspace");
	}

}
