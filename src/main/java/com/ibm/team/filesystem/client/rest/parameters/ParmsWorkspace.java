/*
 * Identifies one workspace by a repository URL and a workspace item id, both held as public
 * strings. Constructors fill them from a repository and workspace handle, from a workspace
 * connection, or from raw strings. validate requires both fields. The getters turn the URL into a
 * team repository and the id into a workspace handle or connection. equals and hashCode compare
 * both fields, so two instances naming the same workspace match.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Both fields are public and mutable, and hashCode reads them, so changing one after the object is
 * used as a hash key breaks lookup.
 */
public final class ParmsWorkspace implements IValidatingParameterWrapper {
	public String repositoryUrl;
	public String workspaceItemId;
    

	/**
	 * Leaves both fields null until they are assigned directly; validate checks them afterwards.
	 */
	public ParmsWorkspace() {

	}	
	
	public ParmsWorkspace(ITeamRepository repo, IWorkspaceHandle workspaceHandle) {
        this.repositoryUrl = repo.getRepositoryURI();
        this.workspaceItemId = workspaceHandle.getItemId().getUuidValue();
	}
	
	public ParmsWorkspace(IWorkspaceConnection workspaceConnection) {
        this.repositoryUrl = workspaceConnection.teamRepository().getRepositoryURI();
        // The id comes from the connection's resolved workspace, so a connection rebuilt by
        // getWorkspaceConnection uses that same workspace.
        this.workspaceItemId = workspaceConnection.getResolvedWorkspace().getItemId().getUuidValue();
	}
	
	public ParmsWorkspace(String repositoryUrl, String workspaceItemId) {
        this.repositoryUrl = repositoryUrl;
        this.workspaceItemId = workspaceItemId;
	}
	

	@Override
	public void validate(String requestName, Object... parameterName)  {
	    // Checks repositoryUrl before workspaceItemId, passing the request and parameter names so
	    // a failure can name the missing field.
	    ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");	    
	    ParmValidation.requiredValue(workspaceItemId, requestName, parameterName, "workspaceItemId");	    
	}
	
	/**
	 * Gets the {@link ITeamRepository}
     * 
     * @return the team repository
	 * @throws TeamRepositoryException 
	 */
	public ITeamRepository getTeamRepository() throws TeamRepositoryException {
		return CommonUtil.getTeamRepository(repositoryUrl);
	}

    /**
     * Gets the {@link IWorkspaceConnection}
     * 
     * @param progress the progress monitor
     * @return the workspace connection
     * @throws TeamRepositoryException 
     */
	public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor progress) throws TeamRepositoryException {
		ITeamRepository repo = getTeamRepository();
		// The id string is parsed back into a UUID. The null state argument builds a handle
		// without a specific item state.
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(workspaceItemId), null);
		IWorkspaceConnection workspaceConnection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspaceHandle, progress);
		return workspaceConnection;
	}

	
    /**
     * Gets the {@link IWorkspaceHandle}
     * 
     * @return the workspace handle
     * @throws TeamRepositoryException 
     */
	public IWorkspaceHandle getWorkspaceHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
        return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(workspaceItemId), null);
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0. With both fields null the result is 31*(31*1+0)+0 = 961.
		result = prime * result + ((repositoryUrl == null) ? 0 : repositoryUrl.hashCode());
		result = prime * result + ((workspaceItemId == null) ? 0 : workspaceItemId.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match; the class is final, so this only excludes other types.
		if (getClass() != obj.getClass())
			return false;
		ParmsWorkspace other = (ParmsWorkspace) obj;
		if (repositoryUrl == null) {
			if (other.repositoryUrl != null)
				return false;
		} else if (!repositoryUrl.equals(other.repositoryUrl))
			return false;
		if (workspaceItemId == null) {
			if (other.workspaceItemId != null)
				return false;
		} else if (!workspaceItemId.equals(other.workspaceItemId))
			return false;
		return true;
	}
	
	
}
