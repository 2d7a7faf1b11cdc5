/*
 * Carries the sandbox path, workspace, component id and versionable item ids for undoing local
 * changes, and turns the component id into a repository handle. validate is meant to run before
 * getComponentHandle: it checks that each field is present, rewrites sandboxPath in canonical form
 * and validates the nested workspace, whose repositoryUrl getComponentHandle then reads.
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

public final class ParmsUndoLocalChangesRequest implements IParameterWrapper {

    public String sandboxPath;
    public ParmsWorkspace workspace;
    public String componentItemId;
    public String[] versionableItemIds;

    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
        // The canonical form returned by ParmValidation replaces the raw value, so anything
        // reading sandboxPath after validate sees the normalized path.
        sandboxPath= ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        workspace.validate(requestName, parameterName, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
        ParmValidation.requiredArray(versionableItemIds, requestName, parameterName, "versionableItemIds"); 	
    }

    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo= CommonUtil.getTeamRepository(workspace.repositoryUrl);

        // No state id is passed, so the handle names the component item rather than one of its
        // states; validate checks only that componentItemId is present, not its format.
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
    }

}
