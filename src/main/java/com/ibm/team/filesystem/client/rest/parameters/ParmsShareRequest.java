package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;

/**
 * Parameters for a request to share a new path
 */
public final class ParmsShareRequest implements IParameterWrapper {
    
	/**
	 * The workspace to share to so the new component is discoverable by this workspace.
	 */
	public ParmsWorkspace workspace;

	/**
	 * The component item id (exactly one of this or componentName must be supplied).
	 */
	public String componentItemId;
	
	/**
	 * If the component is being created from scratch, the new name of the component.
	 * Must not be supplied together with componentItemId.
	 */
	public String componentName;
	
	/**
	 * OPTIONAL change set to attach content to.
	 */
	public String changeSetItemId;
	
    /**
     * The item id of the folder to share into. Must not be supplied when creating a new component.
     */
    public String parentFolderItemId;
	
    /**
	 * The path of the new folder. If supplied, it must begin with a slash.
	 */
	public String newFolderPath;
	
	/**
	 * A canonical source sandbox path to share from
	 */
	public String sandboxPath;
	
	/**
	 * List of canonical paths, relative to the sandbox path, to share.
	 */
	public String[] itemsToShare;
	
	/**
	 * Ignore rules to use when creating a new component
	 */
	public ParmsJazzIgnoreRule[] ignoreRules;
	
	/**
	 * Component rule: exactly one of componentItemId and a non-blank componentName. An existing
	 * component needs parentFolderItemId; a new one must not have it.
	 */
	public void validate(String type, Object... parameterName) {
		ParmValidation.requiredValue(workspace, type, parameterName, "workspace"); //$NON-NLS-1$
		workspace.validate(type, parameterName, "workspace"); //$NON-NLS-1$
		
		if(componentItemId == null){
			// A name made only of whitespace counts as absent.
			if(componentName == null || componentName.trim().length() == 0){
				throw new IllegalArgumentException( //$NON-NLS-1$
						NLS.bind("Either {0} or {1} must be supplied for {2} in {3} request", //$NON-NLS-1$
								"componentItemId", //$NON-NLS-2$
								new Object[]{"componentName", ParmValidation.getParameterName(parameterName), type} //$NON-NLS-2$
						)
					);
			}
		} else if (componentName != null && componentName.trim().length() != 0) {
				// Supplying both an id and a non-blank name is rejected, so a request never names
				// two components.
				throw new IllegalArgumentException( //$NON-NLS-1$
						NLS.bind("Only one of {0} and {1} may be supplied for {2} in {3} request,", //$NON-NLS-1$
								"componentItemId", //$NON-NLS-2$
								new Object[]{"componentName", ParmValidation.getParameterName(parameterName), type} //$NON-NLS-2$
						)
					);			
		}
		
		if (componentItemId == null && parentFolderItemId != null) {
				throw new IllegalArgumentException( //$NON-NLS-1$
						NLS.bind("When a component is being created, {0} can not be specified in {1} request", //$NON-NLS-1$
								ParmValidation.getParameterName(parameterName, "parentFolderItemId"), //$NON-NLS-1$
								new Object[]{type} //$NON-NLS-2$
						)
					);
			
		}
		// With an existing component, the parent folder is mandatory.
		if (componentItemId != null)
			ParmValidation.requiredValue(parentFolderItemId, type, parameterName, "parentFolderItemId"); //$NON-NLS-1$
			
		// Blank or null newFolderPath is allowed; only a non-blank value must start with "/".
		if (newFolderPath != null && newFolderPath.trim().length() != 0){
			if (!newFolderPath.startsWith("/")) //$NON-NLS-1$
				throw new IllegalArgumentException(
				        NLS.bind("Path {0} in must have a leading slash in {1} request", //$NON-NLS-1$
				                newFolderPath,
				                new Object[]{type}));
		}

		ParmValidation.requiredValue(sandboxPath, type, "sandboxPath"); //$NON-NLS-1$
		// sandboxPath is replaced with the checked canonical form, which the relative-path check
		// below depends on.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, type, parameterName, "sandboxPath"); //$NON-NLS-1$

		ParmValidation.requiredArray(itemsToShare, type, "itemsToShare"); //$NON-NLS-1$		
		// Rejects an empty itemsToShare array as well as a null one.
		if(itemsToShare == null || itemsToShare.length < 1){
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_0, ParmValidation.getParameterName(parameterName, "itemsToShare"), new Object[]{type})); //$NON-NLS-1$
		}		
		// Items are checked against the already normalized sandboxPath and the array is replaced
		// with the result.
		itemsToShare = ParmValidation.validRelativeCanonicalPaths(sandboxPath, itemsToShare, type, parameterName, "itemsToShare"); //$NON-NLS-1$		
	}
	
	/**
	 * @return the component handle referenced by this request
	 * @throws TeamRepositoryException 
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException{
		// Blank or missing ids return null instead of a handle; the same applies to the two
		// getters below.
		if(componentItemId == null || componentItemId.trim().length() == 0){
			return null;
		}
		
		// workspace.repositoryUrl must be set, which validate ensures through workspace.validate.
		ITeamRepository  repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
	}
		

	/**
	 * @return the change set handle referenced by this request
	 * @throws TeamRepositoryException 
	 */
	public IChangeSetHandle getChangeSetHandle() throws TeamRepositoryException{
		if(changeSetItemId == null || changeSetItemId.trim().length() == 0){
			return null;
		}
		
		ITeamRepository  repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(changeSetItemId), null);
	}

	/**
	 * @return the folder handle for the folder to share into
	 * @throws TeamRepositoryException
	 */
	public IFolderHandle getParentFolderHandle() throws TeamRepositoryException{
		if(parentFolderItemId == null || parentFolderItemId.trim().length() == 0){
			return null;
		}
		
		ITeamRepository  repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parentFolderItemId), null);
	}
}
