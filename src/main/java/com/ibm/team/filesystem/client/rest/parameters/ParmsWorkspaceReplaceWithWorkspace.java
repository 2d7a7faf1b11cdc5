/*
 * Parameters for replacing a workspace's contents from another workspace, optionally limited to
 * listed components. Both workspaces are required, and the component ids become handles in the
 * source workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

public final class ParmsWorkspaceReplaceWithWorkspace implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsWorkspace sourceWorkspace;
	public String[] componentItemIds;
	
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		
		ParmValidation.requiredValue(sourceWorkspace, requestName, parameterName, "sourceWorkspace");
		sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");
		
		// componentItemIds may be null, but each entry of a supplied array goes through
		// requiredValue with its index in the path.
		if (componentItemIds != null) {
			for (int i = 0; i < componentItemIds.length; i++) {
				ParmValidation.requiredValue(componentItemIds[i], requestName, parameterName, "componentItemIds", i);
			}
		}
    }
    
	/**
	 * Reads sourceWorkspace, so it relies on validate having confirmed that field is set.
	 */
	public List<IComponentHandle> getComponentHandles() {
		return (List<IComponentHandle>) CommonUtil.createHandles(IComponent.ITEM_TYPE, sourceWorkspace.repositoryUrl, componentItemIds);
	}
}
