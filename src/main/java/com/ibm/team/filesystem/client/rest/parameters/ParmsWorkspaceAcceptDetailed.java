/*
 * Describes an accept from a source workspace into a workspace, narrowed by item id to baselines,
 * change sets and components. validate requires both workspaces and at least one non-empty id
 * list. The getters turn each id list into item handles against the source workspace's repository
 * URL, so they rely on validate having passed first.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

/**
 * The ParmsWorkspaceAcceptDetailed can be used in place of ParmsWorkspaceAccept. It is used when an
 * additional level of detail is needed.
 */
public final class ParmsWorkspaceAcceptDetailed implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsWorkspace sourceWorkspace;
	/**
	 * These id arrays are item id strings, and a null array counts the same as an empty one: both
	 * count as not supplied.
	 */
	public String[] baselineItemIds;
	public String[] changeSetItemIds;
	public String[] componentItemIds;
	public boolean hierarchicalAccept;
	/**
	 * <code>true</code> if we should print out the sourceWorkspace explicitly.
	 */
	public boolean sourceWorkspaceExplicit;

	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");

		ParmValidation.requiredValue(sourceWorkspace, requestName, parameterName, "sourceWorkspace");
		sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");
		
        // All three lists are checked before the combined test, so a null entry in any supplied
        // list is still caught. For example, with changeSetItemIds null, baselineItemIds empty and
        // componentItemIds of length 2, only the last call returns true and the request passes.
        boolean hasChangeSets = validateItemIds(changeSetItemIds, requestName, parameterName, "changeSetItemIds");
        boolean hasBaselines = validateItemIds(baselineItemIds, requestName, parameterName, "baselineItemIds");
        boolean hasComponents = validateItemIds(componentItemIds, requestName, parameterName, "componentItemIds");
        
        if (!hasChangeSets && !hasBaselines && !hasComponents)
            throw new IllegalArgumentException("Atleast 1 change set, baseline or component must be supplied");
	}

	/**
	 * Returns false for a null or empty array. Otherwise it passes each element to requiredValue
	 * with its index after field, which holds the caller's path and the list name, and returns
	 * true.
	 */
	private static boolean validateItemIds(String itemIds[], String request, Object... field) {
		if (itemIds == null || itemIds.length == 0)
			return false;
		
		for (int i = 0; i < itemIds.length; i++) {
			ParmValidation.requiredValue(itemIds[i], request, field, i);
		}
		return true;
	}
	
	/**
	 * Reads sourceWorkspace.repositoryUrl, so a null sourceWorkspace throws NullPointerException
	 * here.
	 */
	public List<IBaselineHandle> getBaselineHandles() {
		return (List<IBaselineHandle>) CommonUtil.createHandles(IBaseline.ITEM_TYPE, sourceWorkspace.repositoryUrl, baselineItemIds);
	}
	
	public List<IChangeSetHandle> getChangeSetHandles() {
		return (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, sourceWorkspace.repositoryUrl, changeSetItemIds);
	}
	
	public List<IComponentHandle> getComponentHandles() {
		return (List<IComponentHandle>) CommonUtil.createHandles(IComponent.ITEM_TYPE, sourceWorkspace.repositoryUrl, componentItemIds);
	}
}
