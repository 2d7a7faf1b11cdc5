package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation that shares contents of a sandbox to a repository
 */
public interface IShareOperation extends IFileSystemOperation {
	
	/**
	 * Request sharing items in the ISandbox specified that don't exist in the repository yet under a changeset and under a component.  The
	 * requests are not guaranteed to be shared in a certain order.
	 * @param backingWorkspace the workspace
	 * @param changeSet the changeset to share under.  May not be null.
	 * @param component  The component that the changeset belongs to.  May not be null
	 * @param locationsToShare 
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 */
	public void share(IWorkspaceConnection backingWorkspace, IChangeSetHandle changeSet, IComponentHandle component, List<? extends ILocation> locationsToShare, boolean peerReview, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Request sharing items in the ISandbox specified that don't exist in the repository yet under a changeset and under a component.  The
	 * requests are not guaranteed to be shared in a certain order.
	 * @param backingWorkspace the workspace
	 * @param changeSet the changeset to share under.  May not be null.
	 * @param component  The component that the changeset belongs to.  May not be null
	 * @param folderToShareUnder the folder to share under or null
	 * @param namesOnDisk the names to give the folder to share
	 * @param locationsLikeParent 
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 */
	public void share(IWorkspaceConnection backingWorkspace, IChangeSetHandle changeSet, IComponentHandle component, IFolderHandle folderToShareUnder, String namesOnDisk[],  List<? extends ILocation> locationsLikeParent, boolean peerReview, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Share items into the workspace under change sets of the named components.
	 * @param workspace the workspace
	 * @param changeSetComment the comment to give for a new change set created
	 * @param associatedComponentNames the names of the components to create changesets under
	 * @param locationsLikeParent 
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 * @param progress
	 */
	public void share(IWorkspaceConnection workspace, String changeSetComment, String[] associatedComponentNames, List<? extends ILocation> locationsLikeParent, boolean peerReview, IProgressMonitor progress) throws TeamRepositoryException;
	
	/**
	 * Request sharing items in the ISandbox specified that don't exist in the repository yet under a changeset and under a component.  The
	 * requests are not guaranteed to be shared in a certain order.<br /><br /><br />
	 * @param backingWorkspace the workspace
	 * @param changeSet the changeset to share under.  May not be null.
	 * @param component  The component that the changeset belongs to.  May not be null
	 * @param folderToShareUnder the folder to share under or null
	 * @param namesOnDisk the names to give the folder to share
	 * @param sandboxLocation
	 * @param locationsToShare
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 */
	public void share(IWorkspaceConnection backingWorkspace, IChangeSetHandle changeSet, IComponentHandle component, IFolderHandle folderToShareUnder, String namesOnDisk[],  ISandbox sandboxLocation, List<? extends IRelativeLocation> locationsToShare, boolean peerReview, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Request sharing items in the ISandbox specified that don't exist in the repository yet under a changeset and under a component.  The
	 * requests are not guaranteed to be shared in a certain order.
	 * @param backingWorkspace the workspace
	 * @param changeSet the changeset to share under.  May not be null.
	 * @param component  The component that the changeset belongs to.  May not be null
	 * @param folderToShareUnder the folder to share under or null
	 * @param namesOnDisk the names to give the folder to share
	 * @param sandboxLocation
	 * @param locationsToShare
	 * @param comments the comments for the shared items.  Must be comments.size() == locationsToShare.size()
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 * @param filePropMap
	 */
	public void share(IWorkspaceConnection backingWorkspace, IChangeSetHandle changeSet, IComponentHandle component, IFolderHandle folderToShareUnder, String namesOnDisk[],  ISandbox sandboxLocation, List<? extends IRelativeLocation> locationsToShare, List<String> comments, boolean peerReview, Map<String, byte[]> filePropMap, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Share items into the workspace.
	 * @param backingWorkspace the workspace
	 * @param changeSetComment  the comment to give for a new change set created
	 * @param associatedComponentNames the names of the components to create changesets under
	 * @param sandboxLocation the sandbox containing the locations
	 * @param locationsToShare the locations to share relative to the location in the sandbox
	 * @param peerReview specify if the changesets are to be peer reviewed or not
	 */
	public void share(IWorkspaceConnection backingWorkspace, String changeSetComment, String[] associatedComponentNames, ISandbox sandboxLocation, List<? extends IRelativeLocation> locationsToShare, boolean peerReview, IProgressMonitor progress) throws TeamRepositoryException;
	
	/**
	 * 
	 * @return a list of changesets created by the last run of the operation
	 */
	public Collection<IChangeSetHandle> getCommittedChangeSets();
	
	/**
	 * 
	 * @param connection
	 * @param component
	 * @param changeSet
	 * @param shareable
	 * @param sandbox
	 * @param location
	 * @param monitor
	 * @throws TeamRepositoryException 
	 */
	public void reshareAs(IWorkspaceConnection connection, IComponentHandle component,
			IChangeSetHandle changeSet, IVersionableHandle shareable, ISandbox sandbox, 
			IRelativeLocation location, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Assigns properties to the location before uploading it.  
	 * @param destination
	 * @param destProperties
	 */
	public void assignProperties(ILocation destination, Map<String, String> destProperties, IProgressMonitor monitor);
	
	/**
	 * Assigns file properties to the location before uploading it. 
	 * @param destination
	 * @param lineDelimiter
	 * @param encoding
	 * @param monitor
	 */
	public void assignFileProperties(ILocation destination, FileLineDelimiter lineDelimiter, String encoding, IProgressMonitor monitor);

	/**
	 * When sharing a folder, if there exists children which have loaded metadata, this will check them in if they
	 * are dirty.
	 * @param checkInChildren true if all the children of the folder should be checked in if dirty.  
	 */
	public void checkInNewShareChildren(boolean checkInChildren);

}
