/*
 * Describes checking in files under a sandbox path, either into a given change set or into a new
 * one described by a comment. validate normalises sandboxPath and the resource paths in place, so
 * callers read the canonical values afterwards.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;

public class ParmsCheckInShareablesRequest implements IValidatingParameterWrapper {

	public ParmsChangeSet changeSet;
	public String newChangeSetComment;
	public String sandboxPath;
	public String[] resourcesToCheckIn;


	@Override
	public void validate(String requestName, Object... parameterName) {
		// A blank or whitespace-only comment counts as absent, so a change set with comment "  "
		// is accepted.
		if (changeSet != null && newChangeSetComment != null && newChangeSetComment.trim().length() > 0) {
			throw new IllegalArgumentException("Either changeSet or newChangeSetComment should be supplied.  Not both.");//$NON-NLS-1$
		}
		if (changeSet != null) {
			changeSet.validate(requestName, parameterName, "changeSet");
		}
		ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath"); //$NON-NLS-N$
		// Canonicalised before the resources, because each resource is resolved relative to this
		// value.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath"); //$NON-NLS-N$
		ParmValidation.requiredArray(resourcesToCheckIn, requestName, parameterName, "resourcesToCheckIn"); //$NON-NLS-N$
		// The array is replaced by the result, so later readers see paths relative to the
		// canonical sandbox.
		resourcesToCheckIn = ParmValidation.validRelativeCanonicalPaths(sandboxPath, resourcesToCheckIn, requestName, parameterName, "resourcesToCheckin"); //$NON-NLS-N$
	}

	public IChangeSetHandle getChangeSetHandle() throws TeamRepositoryException {
		if (changeSet == null) return null;
		return changeSet.getChangeSetHandle();
	}	
}
