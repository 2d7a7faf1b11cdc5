/*
 * Describes a request to create a baseline set from a workspace: its name and comment, a list of
 * component ids, whether new baselines are created or forced, and optional handlers for
 * out-of-sync, update, pending-change and baseline-set dilemmas. validate should run before
 * getComponentHandles. It rejects a missing workspace, which getComponentHandles dereferences, and
 * it turns null Boolean flags into FALSE. getComponentHandles then resolves componentItemIds into
 * handles in the workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParmsCreateBaselineSet implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public String[] componentItemIds;
    public Boolean isComponentIncludesList = Boolean.FALSE;
    public String name;
    public String comment;
    public Boolean createNewBaselines;
    public Boolean forceBaselineCreation = Boolean.FALSE;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsCreateBaselineSetDilemmaHandler createBaselineSetDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String,
     * java.lang.Object[])
     */
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");
        // requiredValue runs first so that the nested validate is not invoked on a null workspace.
        workspace.validate(requestName, path, "workspace");

        // createNewBaselines has no default, unlike forceBaselineCreation and
        // isComponentIncludesList, so the caller must supply it.
        ParmValidation.requiredValue(createNewBaselines, requestName, path, "createNewBaselines");
        ParmValidation.requiredValue(name, requestName, path, "name");

        // A null id array is allowed. When an array is given, each element is checked, and a
        // failure is reported under the name excludedComponentItemIds with its index; for example,
        // a missing third element gives index 2.
        if (componentItemIds != null) {
            for (int i = 0; i < componentItemIds.length; i++) {
                ParmValidation.requiredValue(componentItemIds[i], requestName, path, "excludedComponentItemIds", i);
            }
        }
        // An explicit null sent by the caller overwrites the FALSE initializers. The nulls are
        // therefore reset here, so code reading these flags after validate can unbox them safely.
        if (forceBaselineCreation == null) {
            forceBaselineCreation = Boolean.FALSE;
        }
        if (isComponentIncludesList == null) {
            isComponentIncludesList = Boolean.FALSE;
        }
        // The baseline-set dilemma handler is optional and is validated only when present. The
        // other handlers are not checked here.
        if (createBaselineSetDilemmaHandler != null) {
            createBaselineSetDilemmaHandler.validate(requestName, path, "createBaselineSetDilemmaHandler");
        }
    }

    /**
     * return list of component handles within workspace
     * 
     * @return list
     * @throws TeamRepositoryException
     */
    public List<IComponentHandle> getComponentHandles() throws TeamRepositoryException {
        List<IComponentHandle> componentsToExlucde;
        if (componentItemIds != null) {
            // The repository is looked up from workspace.repositoryUrl, so the workspace must be
            // non-null. Only the array-present branch needs the repository.
            ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
            // Each id becomes one handle, in array order, with duplicates kept. An empty array
            // yields an empty ArrayList.
            componentsToExlucde = new ArrayList<IComponentHandle>(
                    componentItemIds.length);
            for (String componentItemId : componentItemIds) {
                IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, componentItemId);
                componentsToExlucde.add(componentHandle);
            }
        } else {
            // A null array yields the immutable Collections.emptyList(), so callers must not add
            // to the result.
            componentsToExlucde = Collections.emptyList();
        }
        return componentsToExlucde;
    }
}
