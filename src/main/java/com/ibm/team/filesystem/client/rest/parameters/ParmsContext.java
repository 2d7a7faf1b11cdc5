/*
 * Carries a client reference to one repository item (repository URL, item id and a type name
 * matched ignoring case) and turns it into an item handle for REST calls. validate checks the
 * three fields and then recurses into subContext, so a chain of nested contexts is checked from
 * the outermost inward. getContextHandle reads the same fields but does not call validate, so
 * callers should validate first.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;

public final class ParmsContext implements IParameterWrapper
{
    public String repositoryUrl;
    public String itemId;
    public String type;
    public long state;

    /**
     * The accepted list has seven names, one more than getContextHandle builds handles for:
     * historyreference passes validation but always yields a null handle.
     */
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(repositoryUrl, requestName, objects, "repositoryUrl");
        ParmValidation.requiredValue(itemId, requestName, objects, "itemId");
        ParmValidation.inEnumIgnoreCase(type, requestName, 
                                        new String[] {"baseline", "baselineset", "workspace", "snapshot", "component", "changehistory", "historyreference"},
                                        objects, "type");
        // Nested contexts are checked with the same requestName and objects, passed on unchanged.
        if (subContext != null) {
            subContext.validate(requestName, objects);
        }
    }

    public ParmsContext subContext = null;

    
    public ParmsContext() {}
    
    public ParmsContext(String type, String url, String id) {
        this.type = type;
        this.repositoryUrl = url;
        this.itemId = id;
    }
    /**
     * Create the context handle to use in REST method calls, or null
     * @return the context handle or null
     * @throws TeamRepositoryException
     */
    public IItemHandle getContextHandle() throws TeamRepositoryException {
        IItemHandle contextHandle = null;

        // Null is returned when type or itemId is missing, for historyreference, and for any type
        // matched by no branch below; for example type "Snapshot" with an id reaches the
        // baselineset branch because the comparison ignores case.
        if (type != null && itemId != null) {
            if (type.equalsIgnoreCase("historyreference")) {
                return null;
            }
            
            ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
            UUID uuid = UUID.valueOf(itemId);

            if (type.equalsIgnoreCase("baseline")) {
                contextHandle = (IItemHandle) IBaseline.ITEM_TYPE.createItemHandle(repo, uuid, null);
            } else if (type.equalsIgnoreCase("baselineset") || type.equalsIgnoreCase("snapshot")) {
                contextHandle = (IItemHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, uuid, null);
            } else if (type.equalsIgnoreCase("workspace")) {
                contextHandle = (IItemHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, uuid, null);
            } else if (type.equalsIgnoreCase("component")) {
                contextHandle = (IItemHandle) IComponent.ITEM_TYPE.createItemHandle(repo, uuid, null);
            } else if (type.equalsIgnoreCase("changehistory")) {
                // Change histories get their handle from the factory instead of an ITEM_TYPE, so
                // id and origin repository are set by hand.
                ChangeHistoryHandle h = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                h.setItemId(uuid);
                h.setOrigin(repo);
                contextHandle = h;
            }
        }

        return contextHandle;
    }
}
