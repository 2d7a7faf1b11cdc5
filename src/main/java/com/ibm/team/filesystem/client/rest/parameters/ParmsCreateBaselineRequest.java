/*
 * Describes one baseline to create: the workspace holding the component, the component id, and a
 * name and comment that are not checked. validate requires the workspace and component id and runs
 * the workspace's own checks. getComponentHandle builds the component handle in the workspace's
 * repository, so it needs a workspace with its repositoryUrl set.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

public final class ParmsCreateBaselineRequest implements IParameterWrapper
{
    public ParmsWorkspace workspace;
    public String componentItemId;
    public String name;
    public String comment;

    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(workspace, requestName, objects, new Object[] { "workspace"});
        // The field name follows objects, the same pattern every nested wrapper here uses when it
        // is validated inside a parent.
        workspace.validate(requestName, objects, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, objects, "componentItemId");
    }
    /**
     * Create the component handle
     * @return the component handle.
     * @throws TeamRepositoryException
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        // The component is resolved in the workspace's repository; there is no separate URL for it
        // in this request.
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo,
                                                                                                   UUID.valueOf(componentItemId),
                                                                                                   null);
        return componentHandle;
    }
}
