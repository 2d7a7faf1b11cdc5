/*
 * Parameters for replacing a workspace from a history reference, optionally limited to listed
 * component item ids.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsWorkspaceReplaceWithHistory implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsHistoryReference seed;
	public String[] componentItemIds;
	
	public ParmsWorkspaceReplaceWithHistory() {}
	
	/**
	 * componentItemIds stays null here, which validate accepts.
	 */
	public ParmsWorkspaceReplaceWithHistory(ParmsWorkspace workspace, ParmsHistoryReference seed) {
		this.workspace = workspace;
		this.seed = seed;
	}
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		
		ParmValidation.requiredValue(seed, requestName, parameterName, "seed");
		seed.validate(requestName, parameterName, "seed");
		
		// A null array is allowed, but each entry of a supplied array goes to requiredValue under
		// componentItemIds plus its index. For example, the third entry is reported as
		// componentItemIds, 2.
		if (componentItemIds != null) {
			for (int i = 0; i < componentItemIds.length; i++) {
				ParmValidation.requiredValue(componentItemIds[i], requestName, parameterName, "componentItemIds", i);
			}
		}
    }
}
