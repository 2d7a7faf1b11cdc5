/*
 * Holds the two ids that identify one local conflict to resolve: the component item id and the
 * versionable item id within that component.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsLocalConflictToResolve implements IParameterWrapper{

	/**
	 * The component relating to the versionable
	 */
	public String componentItemId;

	/**
	 * The versionable item id to resolve
	 */
	public String versionableItemId;

	/**
	 * Checks componentItemId first, then versionableItemId, with ParmValidation.requiredValue, and
	 * sets no defaults.
	 */
	public void validate(String operation, Object... path) {
		ParmValidation.requiredValue(componentItemId, operation, path, "componentItemId");
		ParmValidation.requiredValue(versionableItemId, operation, path, "versionableItemId");
	}

}
