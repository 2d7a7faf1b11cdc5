/*
 * Describes moving a lock on one versionable in a component of a workspace to another contributor,
 * optionally naming a source workspace. validate requires workspace, componentItemId, versionable
 * and targetContributorItemId, and validates the nested workspace and versionable.
 * contributorItemId is not checked.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsTransferLock implements IParameterWrapper {

	public ParmsWorkspace sourceWorkspace;
	public ParmsWorkspace workspace;

	public String componentItemId;

	public String targetContributorItemId;
	
	public String contributorItemId;
	public ParmsVersionable versionable;

	public void validate(String requestName) {
		ParmValidation.requiredValue(workspace, requestName, "workspace");
		// The null check comes first so workspace.validate is never called on null; the same order
		// guards versionable below.
		workspace.validate(requestName, "workspace");
		ParmValidation.requiredValue(componentItemId, requestName, "componentItemId");
		ParmValidation.requiredValue(versionable, requestName, "versionable");
		versionable.validate(requestName, "versionable");
		ParmValidation.requiredValue(targetContributorItemId, requestName, "targetContributorItemId");
		// sourceWorkspace is optional and is validated only when present.
		if (sourceWorkspace != null) {
			sourceWorkspace.validate(requestName, "sourceWorkspace");
		}
	}
}
