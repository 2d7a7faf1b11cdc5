/*
 * Describes delivering chosen change sets and/or baselines from a source workspace to a target
 * workspace. validate checks the source and then the target, each first through
 * ParmValidation.requiredValue and then through the workspace's own validate with its field name
 * added. It then requires at least one non-empty id array and checks every id entry.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsDeliverChangeSetsOrBaselines implements IParameterWrapper {
	/**
	 * Required.
	 */
	public ParmsWorkspace sourceWorkspace;

	/**
	 * Required.
	 */
	public ParmsWorkspace targetWorkspace;

	/**
	 * At least one of changeSetItemIds or baselineItemIds are required.
	 */
	public String[] changeSetItemIds;
	/**
	 * At least one of changeSetItemIds or baselineItemIds are required.
	 */
	public String[] baselineItemIds;

	public void validate(String requestName, Object... prefixes) {
		ParmValidation.requiredValue(sourceWorkspace, requestName, prefixes, "sourceWorkspace"); //$NON-NLS-1$
		sourceWorkspace.validate(requestName, prefixes, "sourceWorkspace");
		ParmValidation.requiredValue(targetWorkspace, requestName, prefixes, "targetWorkspace"); //$NON-NLS-1$
		targetWorkspace.validate(requestName, prefixes, "targetWorkspace");
		// For example, a null changeSetItemIds with baselineItemIds of {"b1"} passes. Both null,
		// or both of length 0, throws IllegalArgumentException.
		if ((changeSetItemIds == null || changeSetItemIds.length < 1) && (baselineItemIds == null || baselineItemIds.length < 1)) {
			throw new IllegalArgumentException("Atleast 1 change set item id or baseline item id must be specfied"); //$NON-NLS-1$
		}
		if (changeSetItemIds != null) {
			for (int i=0; i<changeSetItemIds.length; ++i) {
				// Each entry is checked together with its index i, so a failure can name its exact
				// position.
				ParmValidation.requiredValue(changeSetItemIds[i], requestName, prefixes, "changeSetItemIds", i); //$NON-NLS-1$
			}	
		}
		if (baselineItemIds != null) {
			for (int i=0; i<baselineItemIds.length; ++i) {
				ParmValidation.requiredValue(baselineItemIds[i], requestName, prefixes, "baselineItemIds", i); //$NON-NLS-1$
			}	
		}
	}

}
