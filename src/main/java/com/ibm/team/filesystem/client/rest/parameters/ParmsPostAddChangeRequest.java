package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * A ParmsPostAddChangeRequest object specifies the parameters needed to add a change request to a change set.
 */
public class ParmsPostAddChangeRequest implements IValidatingParameterWrapper
{
	/**
	 * The location of the change set or work item's repository
	 */
	public String repositoryUrl;
	
	/**
	 * The IChangeSet's item id to which the change request's link is to be added.
	 */
	public String changeSetId;
	
	/**
	 * Can be an IChangeSet ID
	 */
	public String workspaceId;
	
	/**
	 * The IWorkItemHandle's url for which link is to be setup.
	 */
	public String targetOslcResourceUri;
	
	/**
	 * Label of the IWorkItemHandle for which link is to be setup.
	 */
	public String targetLabel;
	
	/**
	 * The location of the change set's repository.
	 * If this is not set, the {@link ParmsPostAddChangeRequest#repositoryUrl} will be used instead.
	 * That is, it's assumed that the WorkItem is in the same repository as the ChangeSet.
	 * 
	 * @optional
	 */
	public String targetRepositoryURI;
	
	/**
	 * The ID of repository in which targetOslcResourceUri exist
	 * 
	 * @optional
	 */
	public String targetRepoId;
	
	/**
	 * Even if the a link already exists, add the link again.
	 */
	public Boolean force;	

	/**
	 * targetRepositoryURI, targetRepoId and workspaceId are optional and are not checked. force
	 * must be given explicitly, even though it is a Boolean.
	 */
	@Override
	public void validate(String requestName, Object... path)
	{
		ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");
		ParmValidation.requiredValue(changeSetId, requestName, path, "changeSetId");
		ParmValidation.requiredValue(targetOslcResourceUri, requestName, path, "targetOslcResourceUri");
		ParmValidation.requiredValue(targetLabel, requestName, path, "targetLabel");
		ParmValidation.requiredValue(force, requestName, path, "force");
	}

}
