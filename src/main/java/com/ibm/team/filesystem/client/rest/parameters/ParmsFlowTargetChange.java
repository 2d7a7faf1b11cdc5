/*
 * Describes a change to a workspace's flow target: the workspace, an optional flow direction and
 * an optional set of component ids that limits the change. validate requires the workspace and
 * checks the optional fields only when present. getComponentScopes turns the component ids into
 * handles in the workspace's repository, so it expects validate to have ensured the workspace is
 * set.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

public final class ParmsFlowTargetChange implements IParameterWrapper {

    public ParmsWorkspace workspace;
    public String flowDirection;
    public String[] scopedComponentItemIds;

    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(this.workspace, opName, path, "workspace"); //$NON-NLS-1$
        this.workspace.validate(opName, path, "workspace"); //$NON-NLS-1$
        // flowDirection is optional; when given it must be incoming, outgoing or
        // incoming_outgoing.
        if (this.flowDirection != null) {
            ParmValidation.inEnum(this.flowDirection, opName,
                                    new String[] { "incoming", "outgoing", "incoming_outgoing" }, //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                                    "flowDireciton");//$NON-NLS-1$
        }
        // The scope list is optional, and is checked only when supplied.
        if(this.scopedComponentItemIds != null) {
            ParmValidation.requiredArray(this.scopedComponentItemIds, opName, path, "scopedComponentItemIds"); //$NON-NLS-1$
        }
    }

    /**
     * Returns null when no scope ids were supplied, meaning no component limit; otherwise the
     * handles are built from the workspace's repositoryUrl.
     */
    public List<IComponentHandle> getComponentScopes() {
        if(this.scopedComponentItemIds != null) {
            return (List<IComponentHandle>) CommonUtil.createHandles(IComponent.ITEM_TYPE, this.workspace.repositoryUrl, this.scopedComponentItemIds);
        }
        return null;
    }
}
