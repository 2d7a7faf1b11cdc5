/*
 * Identifies a load rule for loading a workspace into a sandbox path. The rule comes from exactly
 * one source: inline contents, a loadRuleFile string, or a file item id paired with its component
 * id. validate normalises sandboxPath and checks that the sources exclude one another. The getters
 * then build item handles in the workspace's repository, so they need a validated, non-null
 * workspace and ids that UUID.valueOf accepts.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParmsLoadRule implements IParameterWrapper {
    public String sandboxPath;
    public String subFolder;
    public ParmsWorkspace workspace;
    public String componentItemId;
    public String loadRuleFileItemId;
    public String loadRuleFileContents;
    public String loadRuleFile;

    /**
     * This field is optional. getComponentFilter returns an empty list when it is null or empty.
     */
    public String[] componentItemIdFilter;

    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
        // The canonical path returned by ParmValidation replaces the caller's value, so later
        // readers see the normalised form.
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");

        // The workspace is required because every getter reads workspace.repositoryUrl.
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        workspace.validate(requestName, parameterName, "workspace");

        // The item id and the component id must come as a pair. Here an item id without a
        // component fails. Null and empty strings both count as absent.
        if ((loadRuleFileItemId != null && loadRuleFileItemId.length() != 0)
                && (componentItemId == null || componentItemId.length() == 0)) {
            throw new IllegalArgumentException(NLS.bind(
                    "both {0} and {1} must be supplied to identify the rule in the configuration",
                    ParmValidation.getParameterName(parameterName, "loadRuleFileItemId"),
                    new Object[] { ParmValidation.getParameterName(parameterName, "componentItemId") }));
        }

        // This is the mirror case: a component without an item id fails, with the same message.
        if ((loadRuleFileItemId == null || loadRuleFileItemId.length() == 0)
                && (componentItemId != null && componentItemId.length() != 0)) {
            throw new IllegalArgumentException(NLS.bind(
                    "both {0} and {1} must be supplied to identify the rule in the configuration",
                    ParmValidation.getParameterName(parameterName, "loadRuleFileItemId"),
                    new Object[] { ParmValidation.getParameterName(parameterName, "componentItemId") }));
        }

        // At least one source must be non-empty. For example, all three null or empty fails, while
        // non-empty contents alone passes this check.
        if ((loadRuleFileContents == null || loadRuleFileContents.length() == 0)
                && (loadRuleFileItemId == null || loadRuleFileItemId.length() == 0)
                && (loadRuleFile == null || loadRuleFile.length() == 0)) {
            throw new IllegalArgumentException(
                    NLS.bind("Either {0} or {1} or {2} must be supplied for {3} in {4} operation request",
                            "loadRuleFileContents",
                            new Object[] { "loadRuleFileItemId", "loadRuleFile",
                                    ParmValidation.getParameterName(parameterName), requestName }));
        }

        // The chain takes the first non-empty source in the order contents, file, item id, and
        // requires the other sources to be null. In the first two branches componentItemId must
        // also be null.
        if (loadRuleFileContents != null && loadRuleFileContents.length() != 0) {
            ParmValidation.requiredNull(loadRuleFileItemId, requestName, parameterName, "loadRuleFileItemId");
            ParmValidation.requiredNull(componentItemId, requestName, parameterName, "componentItemId");
            ParmValidation.requiredNull(loadRuleFile, requestName, parameterName, "loadRuleFile");
        } else if (loadRuleFile != null && loadRuleFile.length() != 0) {
            ParmValidation.requiredNull(loadRuleFileItemId, requestName, parameterName, "loadRuleFileItemId");
            ParmValidation.requiredNull(componentItemId, requestName, parameterName, "componentItemId");
            ParmValidation.requiredNull(loadRuleFileContents, requestName, parameterName, "loadRuleFileContents");
        } else if (loadRuleFileItemId != null && loadRuleFileItemId.length() != 0) {
            // componentItemId is not required to be null here because the pair checks above demand
            // it alongside the item id.
            ParmValidation.requiredNull(loadRuleFileContents, requestName, parameterName, "loadRuleFileContents");
            ParmValidation.requiredNull(loadRuleFile, requestName, parameterName, "loadRuleFile");
        }

        // A null filter is allowed. A given one is checked with requiredArray.
        if (componentItemIdFilter != null) {
            ParmValidation.requiredArray(componentItemIdFilter, requestName, parameterName, "componentItemIdFilter");
        }
    }

    /**
     * Only a null componentItemId yields null. Any other value is parsed by UUID.valueOf, so it
     * must be a UUID string.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        if (componentItemId != null) {
            ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
            return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
        }
        return null;
    }

    public IFileItemHandle getLoadRuleFileItemHandle() throws TeamRepositoryException {
        // Unlike getComponentHandle, this returns null for a blank or whitespace-only id, because
        // the id is trimmed before the length test.
        if (loadRuleFileItemId != null && loadRuleFileItemId.trim().length() != 0) {

            ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
            return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(loadRuleFileItemId), null);
        }
        return null;
    }

    /**
     * Get a list of the component item id's to filter on. If no filter is defined this list will be empty.
     * 
     * @return list
     * @throws TeamRepositoryException
     */
    public List<IComponentHandle> getComponentFilter() throws TeamRepositoryException {
        List<IComponentHandle> result;
        // Null and empty arrays both yield the immutable Collections.emptyList(). Otherwise there
        // is one handle per id, in array order, with duplicates kept.
        if (componentItemIdFilter == null || componentItemIdFilter.length == 0) {
            result = Collections.emptyList();
        } else {
            ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
            result = new ArrayList<IComponentHandle>(componentItemIdFilter.length);
            // The loop variable shadows the componentItemId field, so the field plays no part in
            // building the filter.
            for (String componentItemId : componentItemIdFilter) {
                result.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId),
                        null));
            }
        }
        return result;
    }

}
