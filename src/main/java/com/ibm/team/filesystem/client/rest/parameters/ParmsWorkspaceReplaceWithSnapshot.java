/*
 * Parameters for replacing a workspace from a baseline set, optionally restricted to listed
 * components and with an optional source workspace. validate requires the workspace and the
 * baseline set. getComponentHandles resolves component ids against the baseline set's repository
 * URL, not a workspace's.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

public final class ParmsWorkspaceReplaceWithSnapshot implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsBaselineSet baselineSet;
	public String[] componentItemIds;
	public ParmsWorkspace sourceWorkspace;
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		
		ParmValidation.requiredValue(baselineSet, requestName, parameterName, "baselineSet");
		baselineSet.validate(requestName, parameterName, "baselineSet");
		
		// The component list and the source workspace are both optional. Only the entries of a
		// non-null array and a non-null source workspace are checked.
		if (componentItemIds != null) {
			for (int i = 0; i < componentItemIds.length; i++) {
				ParmValidation.requiredValue(componentItemIds[i], requestName, parameterName, "componentItemIds", i);
			}
		}
		
		if (sourceWorkspace != null) {
			sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");
		}
    }
    
	/**
	 * Uses baselineSet.repositoryUrl even when sourceWorkspace is set, so it depends on
	 * baselineSet, which validate requires.
	 */
	public List<IComponentHandle> getComponentHandles() {
		return (List<IComponentHandle>) CommonUtil.createHandles(IComponent.ITEM_TYPE, baselineSet.repositoryUrl, componentItemIds);
	}
}
