package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * A ParmsPostRemoveChangeRequest object specifies the parameters needed to remove a change request from a change set.
 */
public class ParmsPostRemoveChangeRequest implements IValidatingParameterWrapper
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
	 * The repository server that contains the workitem.
	 *  
	 * @optional
	 */
	public String targetRepositoryUrl;
	
	/**
	 * The IWorkItemHandle's url for which link is to be setup. It can be the change request id only too.
	 */
	public String targetOslcResourceUri;
	
	/**
	 * Even if the a link already exists, add the link again.
	 */
	public Boolean force;	

	/**
	 * targetRepositoryUrl is optional and is not checked; force is required even though its type
	 * can hold null.
	 */
	@Override
	public void validate(String requestName, Object... path)
	{
		ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");
		ParmValidation.requiredValue(changeSetId, requestName, path, "changeSetId");
		ParmValidation.requiredValue(targetOslcResourceUri, requestName, path, "targetOslcResourceUri");
		ParmValidation.requiredValue(force, requestName, path, "force");
	}

}
