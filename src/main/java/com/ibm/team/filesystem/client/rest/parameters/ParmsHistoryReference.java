/*
 * Names a history source in one of three shapes, each filled by one constructor: a snapshot, a
 * whole workspace, or one component of a workspace at a given state. All three carry the
 * repository URL and store entities as UUID strings taken from their item ids. The validate method
 * tells the shapes apart by which id fields are set and checks that they are not mixed.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

public class ParmsHistoryReference implements IValidatingParameterWrapper {
    public String repositoryUrl;
    public String workspaceId;
    public String componentId;
    /**
     * -1 means no state was given; validate rejects a component reference that leaves it at this
     * value.
     */
    public long state = -1;
    public String snapshotId;

    public ParmsHistoryReference() {
        // default constructor
    }

    public ParmsHistoryReference(String repositoryUrl, IWorkspaceHandle workspace) {
        this.repositoryUrl = repositoryUrl;
        this.workspaceId = workspace.getItemId().getUuidValue();
    }

    public ParmsHistoryReference(String repositoryUrl, WorkspaceComponentState wcs) {
        this.repositoryUrl = repositoryUrl;
        workspaceId = wcs.getWorkspace().getItemId().getUuidValue();
        componentId = wcs.getComponent().getItemId().getUuidValue();
        state = wcs.getState();
    }

    public ParmsHistoryReference(String repositoryUrl, IBaselineSetHandle snapshot) {
        this.repositoryUrl = repositoryUrl;
        snapshotId = snapshot.getItemId().getUuidValue();
    }

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(repositoryUrl, requestName, "repositoryUrl");
        
        // A snapshot id excludes workspace and component ids, and the early return keeps the
        // workspace rule at the end from applying.
        if (snapshotId != null) {
            ParmValidation.requiredValue(snapshotId, requestName, "snapshotId");
            ParmValidation.requiredNull(workspaceId, requestName, "workspaceId");
            ParmValidation.requiredNull(componentId, requestName, "componentId");
            return;
        }

        if (componentId != null) {
            ParmValidation.requiredValue(workspaceId, requestName, "workspaceId");
            ParmValidation.requiredValue(state, requestName, "state");

            if (state < 0) {
                throw new IllegalArgumentException(NLS.bind("state must be 0 or more for request {0}", requestName));
            }
        }
        // Reached by both the component shape and the plain workspace shape, so every non-snapshot
        // reference needs a workspace id.
        ParmValidation.requiredValue(workspaceId, requestName, "workspaceId");
    }

}
