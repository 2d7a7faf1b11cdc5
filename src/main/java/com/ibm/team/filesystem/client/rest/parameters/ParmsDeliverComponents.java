/*
 * Describes delivering components from a source workspace to a target workspace, with flags for
 * hierarchical delivery, for whether the source was given explicitly, and for reporting component
 * operations. validate requires both workspaces and a non-empty array of present component ids.
 * getComponentHandles turns those ids into component handles in the source workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

public final class ParmsDeliverComponents implements IParameterWrapper {
    public ParmsWorkspace sourceWorkspace;
    public ParmsWorkspace targetWorkspace;
    public String[] componentItemIds;
    public boolean hierarchicalDeliver;
    public boolean sourceWorkspaceExplicit;
    public boolean reportComponentOps;

    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(sourceWorkspace, requestName, parameterName, "sourceWorkspace");
        sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");

        ParmValidation.requiredValue(targetWorkspace, requestName, parameterName, "targetWorkspace");
        targetWorkspace.validate(requestName, parameterName, "targetWorkspace");

        // The presence check comes before the length test so that componentItemIds.length is never
        // read on null.
        ParmValidation.requiredValue(componentItemIds, requestName, parameterName, "componentItemIds");

        // An array of length 0 is rejected here with a plain IllegalArgumentException rather than
        // through ParmValidation.
        if (componentItemIds.length < 1) {
            throw new IllegalArgumentException("Atleast 1 component item id must be specfied");
        }

        // Each element is checked individually, and a failure carries its index.
        for (int i = 0; i < componentItemIds.length; i++) {
            ParmValidation.requiredValue(componentItemIds[i], requestName, parameterName, "componentItemIds", i);
        }
    }

    /**
     * Handles are made in the repository of sourceWorkspace.repositoryUrl, whatever repository the
     * target workspace names. The cast to List<IComponentHandle> is unchecked and depends on
     * createHandles using IComponent.ITEM_TYPE.
     */
    public List<IComponentHandle> getComponentHandles() {
        return (List<IComponentHandle>) CommonUtil.createHandles(IComponent.ITEM_TYPE, sourceWorkspace.repositoryUrl,
                componentItemIds);
    }

}
