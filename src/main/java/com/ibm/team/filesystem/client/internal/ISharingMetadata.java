package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The central store for all metadata related to the relationship between a shared area and a workspace.
 * 
 * This interface holds the following types of structures:
 * <ul><li>Sharing Descriptors which mark doorways between the shared area and everything underneath it</li>
 * <li>File Item Infos which hold baselines and information about which files are about to be changed</li>
 * <li>Inverse File Item Infos which map repository items back to their locations in the sharing area</li>
 * </ul>
 */
public interface ISharingMetadata extends ICorruptible {
	// Depth constants, for use when walking trees
	public static final int DEPTH_INFINITE = Integer.MAX_VALUE;
	/**
	 * Same values as the depth constants in IFileStorage, so either set can be passed to the
	 * other's walks.
	 */
	public static final int DEPTH_ZERO = 0;
	public static final int DEPTH_ONE = 1;
	
	/**
	 * Return the pointer to the version control information for the resource in the shared file system.
	 * 
	 * @param relativePath The place in the shared directory structure in which the file lives
	 * @return The corresponding version control pointer
	 * @throws FileSystemException an error in either retrieving information from the shared area or synthesizing
	 *   the information into the correct form to return to the client 
	 */
	public FileItemInfo
	getFileItemInfo(IRelativeLocation relativePath) throws FileSystemException;
	
	/**
	 * Returns the InverseFileItemInfo recorded for the given versionable handle in the given
	 * component and context.
	 * 
	 * @param versionableHandle
	 * @param component
	 * @param context
	 */
	public InverseFileItemInfo getFileItemInfo(IVersionableHandle versionableHandle, IComponentHandle component, IContextHandle context) throws FileSystemException;
	
	/**
	 * Return the version control information of all of the children of the resource at 
	 * {@code containerRelativePath}.  If {@code containerRelativePath} is a file, return
	 * a map with no contents.  If {@code containerRelativePath} is a directory and there
	 * are no file item infos then return an empty map. 
	 * 
	 * @param containerRelativePath The directory with the children in question
	 * @return A map from file name at the relative containerRelativePath,
	 *     to file item info object describing the versioning of those files
	 * @throws FileSystemException an error in either retrieving information from the shared area or synthesizing
	 *   the information into the correct form to return to the client 
	 */
	public Map<StringWrapper, FileItemInfo> getChildInfos(IRelativeLocation containerRelativePath) throws FileSystemException;
	
	/**
	 * Callers can find every component and context pair that has a copy of the file associated with a particular
	 * versionable handle.
	 */
	public Collection<IConnectionComponent> getLocations(IVersionableHandle versionableHandle) throws FileSystemException;
	
	/**
	 * Return the shared container description for the shared container that is associated
	 * with the directory at {@code containerRelativePath}.
	 * 
	 * @param containerRelativePath The directory where the root of the shared area is rooted
	 * @return The shared container descriptor information
	 * @throws FileSystemException an error in either retrieving information from the shared area or synthesizing
	 *   the information into the correct form to return to the client 
	 */
	public ISharingDescriptor getSharingDescriptor(IRelativeLocation containerRelativePath) throws FileSystemException;
	
	/**
	 * Returns the shared container description for the shared container that contains the file item <code>relativePath</code>.
	 * The difference between this functions and the method getSharingDescriptor(IRelativePath) is that this function will return a match 
	 * if the directory with name <code>relativePath</code> is shared whereas getSharingDescriptor will not.
	 * @param relativePath The directory or file who is contained within the sharing descriptor
	 * @return The shared container sharing descriptor which is the parent of the file item <code>relativePath</code>
	 * @throws FileSystemException an error loading the sharing descriptor from disk.
	 */
	public ISharingDescriptor findSharingDescriptor(IRelativeLocation relativePath) throws FileSystemException;
	
	/**
	 * Find if there is a shared container contained by <code>relativePath</code>
	 * @param relativePath The folder to be scanned
	 * @return The relative path of the container contained by <code>relativePath</code> or null if there is nothing contained
	 */
	public IRelativeLocation findConflictingShare(IRelativeLocation relativePath) throws FileSystemException;
	
	/**
	 * Encapsulates the information need to locate a sharing descriptor.
	 */
	public interface ISharingDescriptorPath {
		/**
		 * @return the path where the sharing descriptor exists.
		 */
		public IRelativeLocation getPath();
		
		/**
		 * @return the sharing descriptor itself.
		 */
		public ISharingDescriptor getDescriptor();
	}
	
	/**
	 * Find an ISharingDescriptor and path associated with <code>relativePath</code> location.
	 * This walks up the parent tree of the folder relativePath until it finds a Sharing Descriptor.
	 * @param relativePath
	 * @return a pair of the location and sharing descriptor for the <code> relativePath </code>.
	 */
	public ISharingDescriptorPath findSharingDescriptorPath(IRelativeLocation relativePath) throws FileSystemException;
	
	/**
	 * Bring back the sharing descriptors in the shared area for the given component and context.
	 * 
	 * @return The sharing descriptors for the given component and context
	 * @throws FileSystemException an error in either retrieving information from the shared area or synthesizing
	 *   the information into the correct form to return to the client 
	 */
	public Map<IRelativeLocation, ISharingDescriptor> getSharingDescriptors(IComponentHandle loadComponent, IContextHandle loadContext) throws FileSystemException;
	
	/**
	 * Bring back all of the sharing descriptors in the shared area.
	 * 
	 * @return All of the sharing descriptors in the shared area
	 * @throws FileSystemException an error in either retrieving information from the shared area or synthesizing
	 *   the information into the correct form to return to the client 
	 */
	public Map<IRelativeLocation, ISharingDescriptor> getSharingDescriptors() throws FileSystemException;
	
	/**
	 * Return the path given a versionable handle of a share root that has been loaded
	 * @param rootHandle
	 * @return The path where the handle has been loaded or null if it has not been loaded
	 */
	public IRelativeLocation
	getPathForShareRoot(IVersionableHandle rootHandle, IComponentHandle loadComponent, IContextHandle loadContext) throws FileSystemException;
	
	/**
	 * Set per-item data related to shared content.
	 * 
	 * @param filePath relative path to shared item
	 * @param info     sharing control data
	 * @return         info of item already associated with filePath
	 */
	public FileItemInfo
	setFileItemInfo(IRelativeLocation filePath, FileItemInfo info)
	    throws FileSystemException;
	
	/**
	 * Record a reverse mapping from a repository object to the appropriate point in the
	 * local sharing area. At most, this method returns one of the old mappings
	 * that have been replaced by this one.
	 * 
	 * @param versionHandle
	 * @param sourceComponent
	 * @param sourceContext
	 * @param reverseFileItemInfo
	 * @param monitor
	 */
	public InverseFileItemInfo 
	setFileItemInfo(IVersionableHandle versionHandle, IComponentHandle sourceComponent, IContextHandle sourceContext, InverseFileItemInfo reverseFileItemInfo, IProgressMonitor monitor)
	    throws FileSystemException;
	
	/**
	 * Place a new sharing descriptor.
	 * 
	 * @param containerPath The place where it is being shared
	 * @param descriptor The sharing descriptor that is being shared
	 * @return The old descriptor that was replaced by the new one
	 * @throws FileSystemException Multiple pitfalls may occur
	 */
	public ISharingDescriptor
	setSharingDescriptor(IRelativeLocation containerPath, ISharingDescriptor descriptor, IProgressMonitor monitor) 
	    throws FileSystemException;
	
	/**
	 * Return a list of all of the shares in the sharing area.  This will return the top
	 * level of a sharing area represented by each share root.
	 * 
	 * @return All of the share roots in the shared area 
	 */
	public IRelativeLocation[] allShares() throws FileSystemException;
	
	/**
	 * Callers can find any of the shares under a particular parent folder.  The implementer
	 * can decide whether the parent itself must be a share root or if it can be any folder. 
	 */
	public Collection<IRelativeLocation> allShares(IRelativeLocation parent) throws FileSystemException;
	
	/**
	 * Visit the items in the sharing area contained by a parent location.
	 * <p>
	 * Warning: the visitor can not perform operations that cause reentrant calls to metadata.
	 * </p>
	 * 
	 * @param v           visitor that visit shared items
	 * @param parentPath  non-null location of the share
	 * @param depth       depth of visit
	 * @param includeRoot whether to include the parent in the visit
	 * @param monitor 
	 * @throws FileSystemException
	 */
	public void
	accept(IVisitor v, IRelativeLocation parentPath, int depth, boolean includeRoot, IProgressMonitor monitor)
	    throws FileSystemException;
	
	/**
	 * Walks the items recorded for a repository handle within one component and context, instead
	 * of starting from a path in the sharing area.
	 */
	public void
	accept(IRemoteVisitor visitor, IVersionableHandle handle, IComponentHandle component, IContextHandle context, int depth, boolean includeRoot, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Delete the per-item data at the given location.
	 * 
	 * @param relativeFilePath
	 * @throws FileSystemException 
	 */
	public FileItemInfo 
	deleteFileItemInfo(IRelativeLocation relativeFilePath, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Callers can ask the sharing area if it is case sensitive to negotiate their path comparison approach
	 * if they need to.
	 */
	public abstract boolean isCaseSensitive();
	
	/**
	 * Move an item info from the current location to the new location.
	 */
	public FileItemInfo moveFileItemInfo(IRelativeLocation currentPath, IRelativeLocation newPath) throws FileSystemException;
	
	/**
	 * Need to do clean up on close of the repo.
	 */
	public void close() throws FileSystemException;
	
	/**
	 * Ask if the engine has any shares associated with the enclosed container.
	 */
	public boolean hasShares(IComponentHandle component, IContextHandle configuration, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Ask whether the given component in the given configuration has been loaded.  Note that it is possible that there have
	 * been no shares done at all under this loaded setting.
	 */
	public boolean isLoaded(IComponentHandle component, IContextHandle configuration, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return every component that has been loaded.
	 */
	public Collection<LoadedConfigurationDescriptor> allLoadedComponents(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Record that the component described by the given descriptor has been loaded.
	 */
	public LoadedConfigurationDescriptor componentLoaded(LoadedConfigurationDescriptor detectedDescriptor, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Remove the loaded status of a component from the sharing area.
	 */
	public LoadedConfigurationDescriptor componentUnloaded(IComponentHandle component, IContextHandle configuration, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Listeners registered here are told when a copy file area is found corrupt.
	 */
	public void addCorruptionListener(ICorruptCopyFileAreaListener listener);
	
	public void removeCorruptionListener(ICorruptCopyFileAreaListener listener);
	
	void release(boolean ignoreChanges) throws FileSystemException;
	
	/**
	 * This method destroys all of the stored descriptor and per file metadata for a sharing metadata object.
	 */
	public void clear() throws FileSystemException;
	
	/**
	 * Return the tracker for metadata change.
	 */
	IMetadataChangeTracker getMetadataChangeTracker();
	
	/**
	 * Return the conflict store.
	 */
	public ILocalConflictMetadata getLocalConflictMetadata() throws FileSystemException;
	
	/**
	 * Return the root location of the sharing area.
	 */
	public ILocation getRoot();
	
	public Date getLastSandboxListenerEvent()  throws FileSystemException;
	
	public void markSandboxListenerEvent(Date optionalDate) throws FileSystemException;
	
	/**
	 * Sets the paging size; getPagingSize returns the value currently in use.
	 */
	public void setPagingSize(int pageSize);
	
	public int getPagingSize();
	
	/**
	 * One component and context pair that holds a copy of an item, as returned by getLocations.
	 */
	public interface IConnectionComponent {
		public IContextHandle getConnection();
		
		public IComponentHandle getComponent();
	}

	/**
	 * Work run by a metadata store while it holds all of its locks.
	 */
	public interface ITransaction {
		public void run() throws com.ibm.team.filesystem.client.FileSystemClientException;
	}
}
