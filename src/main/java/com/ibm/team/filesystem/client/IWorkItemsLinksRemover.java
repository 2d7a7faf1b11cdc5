/*
 * Declares one operation that strips work item links from change sets of a workspace connection.
 */
package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes work item links at workspace change set level. 
 */
public interface IWorkItemsLinksRemover {
	/**
	 * One call takes the connection and a whole list of change sets, and failures surface as
	 * TeamRepositoryException.
	 */
	void removeWorkItemLinks(IWorkspaceConnection connection, List<IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;
}
