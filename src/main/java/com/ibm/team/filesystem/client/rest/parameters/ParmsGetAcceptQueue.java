/*
 * Parameters for reading the accept queue of one component in a workspace, with an optional
 * descriptor that selects a page of results. validate requires the workspace and component id and
 * checks the page descriptor only when present. getComponentHandle resolves the repository from
 * the workspace URL and builds a handle for the component id.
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

public final class ParmsGetAcceptQueue implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public String componentItemId;
    public ParmsIndexedPageDescriptor acceptQueuePageDescriptor;
    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(this.workspace, opName, path, "workspace"); //$NON-NLS-1$
        this.workspace.validate(opName, "workspace"); //$NON-NLS-1$
        ParmValidation.requiredValue(componentItemId, opName, path, "componentItemId"); //$NON-NLS-1$
        // Paging is optional; without a descriptor no paging check is made.
        if(this.acceptQueuePageDescriptor != null) {
            this.acceptQueuePageDescriptor.validate(opName, path);
        }
    }

    /**
     * Depends on validate having run, since it dereferences workspace and parses componentItemId
     * as a UUID.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(this.componentItemId), null);
    }
}
