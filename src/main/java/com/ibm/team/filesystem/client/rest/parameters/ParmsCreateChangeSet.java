/*
 * Asks for a change set to be created in one component of a workspace, with a comment and a
 * current flag. validate requires the workspace and component id and normalizes the optional
 * fields, so afterwards neither current nor comment is null. getComponentHandle then builds the
 * component handle in the workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

public final class ParmsCreateChangeSet implements IValidatingParameterWrapper
{
    public ParmsWorkspace workspace;
    public String componentItemId;
    /**
     * Boxed so it can be null; validate turns a null back into true.
     */
    public Boolean current = true;
    public String comment;

    @Override
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(workspace, requestName, objects, "workspace");
        workspace.validate(requestName, objects, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, objects, "componentItemId");

        if (this.current == null) { // null = true
            this.current = true;
        }
        // A missing comment becomes an empty string, so code run after validate need not check it
        // for null.
        if (this.comment == null) {
            this.comment = "";
        }
    }
    /**
     * Create the component handle
     * @return the component handle.
     * @throws TeamRepositoryException
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo,
                                                                                                   UUID.valueOf(componentItemId),
                                                                                                   null);
        return componentHandle;
    }
}
