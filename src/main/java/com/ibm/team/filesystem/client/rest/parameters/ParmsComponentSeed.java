/*
 * Identifies the item a component is seeded from by repository URL, item type word and item id.
 * validate requires all three and limits the type to workspace, baseline or snapshot in any letter
 * case. getItemHandle resolves the repository, then builds a handle of the matching item type from
 * the parsed id.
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
import com.ibm.team.scm.common.IWorkspace;

public final class ParmsComponentSeed implements IParameterWrapper
{
    public String repositoryUrl;
    
    /**
     * "workspace", "baseline" or "snapshot"
     */
    public String itemTypeId;
    
    public String itemId;   
    

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");
        ParmValidation.inEnumIgnoreCase(itemTypeId, requestName, new String[]{"workspace", "baseline", "snapshot"}, parameterName, "itemTypeId");
        ParmValidation.requiredValue(itemId, requestName, parameterName, "itemId");   
    }
    
    public IItemHandle getItemHandle() throws TeamRepositoryException
    { 
        ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
        // The comparison ignores case to match validate, so "Workspace" also yields a workspace
        // handle.
        if (itemTypeId.equalsIgnoreCase("workspace"))
        {
            // itemId must be a string that UUID.valueOf can parse.
            IItemHandle workspace = IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
            return workspace;
        }
        else if (itemTypeId.equalsIgnoreCase("baseline"))
        {
            IItemHandle baseline = IBaseline.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
            return baseline;
        }
        else
        {
            // After validation, this branch means "snapshot", which is built as a baseline set
            // handle.
            IItemHandle baselineSet = IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
            return baselineSet;
        }
    }
}
