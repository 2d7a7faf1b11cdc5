/*
 * Carries the repository URL, item id and state id that identify content to delete, plus a force
 * flag. validate passes each of the three strings to ParmValidation.requiredValue under its own
 * field name.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Identifies content to be deleted from a repository
 */
public class ParmsDeleteContent implements IValidatingParameterWrapper {
	public String repositoryUrl;
	public String itemId;
	public String stateId;
	/**
	 * validate does not check this flag, and as a primitive boolean it reads false unless it is
	 * set.
	 */
	public boolean force;
	
	/**
	 * The no-argument constructor leaves all three strings null, so the fields must be filled in
	 * before validate runs.
	 */
	public ParmsDeleteContent() {}
	
	public ParmsDeleteContent(String repositoryUrl, String itemId, String stateId, boolean force) {
		this.repositoryUrl = repositoryUrl;
		this.itemId = itemId;
		this.stateId = stateId;
		this.force = force;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		ParmValidation.requiredValue(repositoryUrl, requestName, prefixes, "repositoryUrl"); //$NON-NLS-1$
		ParmValidation.requiredValue(itemId, requestName, prefixes, "itemId"); //$NON-NLS-1$
		ParmValidation.requiredValue(stateId, requestName, prefixes, "stateId"); //$NON-NLS-1$
	}

}
