package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILoadRule;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Load operation that walks over repository items and retrieves their contents into
 * the local file system.
 * Invoke {@link #run(IProgressMonitor)} to get the work done.
 */
public interface ILoadOperation extends IFileSystemOperation {
    /**
     * Bit flags for setEclipseSpecificLoadOptions. Each one is a distinct power of two, so they
     * combine with '|'. For example, CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS | IMPORT_PROJECTS is 0x3.
     * NONE sets no bits.
     */
    public static final int NONE = 0x0;
    /**
     * Bit 0 of the Eclipse-specific load options.
     */
    public static final int CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS = 0x1;
    /**
     * Bit 1 of the Eclipse-specific load options.
     */
    public static final int IMPORT_PROJECTS = 0x2;
    /**
     * Bit 2 of the Eclipse-specific load options.
     */
    public static final int PRESERVE_SHARE_ROOT_PROJECT = 0x4;
    /**
     * Bit 3 of the Eclipse-specific load options. A new flag must take an unused bit, such as
     * 0x10, so that existing combinations keep their meaning.
     */
    public static final int USE_NAME_IN_DOT_PROJECT_FILE = 0x8;
    
    /**
     * Loads all the files and folders in the specified workspace component into the local file system,
     * adding them relative to the specified location.
     * 
     * @param sandbox sandbox in which to place the loaded items
     * @param relativeLocation loads files and folders within the broader existing sandbox hierarchy relative to the root 
     * @param workspaceConnection items are loaded relative to this repository state
     * @param componentHandle contains things to load
     * @param items only purpose is to flag new items as new in this operation
     */
    void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, Collection<? extends IVersionableHandle> items);
    
    /**
     * Loads all the files and folders in the specified component into the local file system,
     * adding them relative to the specified location.  When reloading, an exception will occur
     * if any files in the workspace being reloaded have modifications (change history will be preserved).
     * 
     * @param sandbox sandbox in which to place the loaded items
     * @param relativeLocation loads files and folders within the broader existing sandbox hierarchy relative to the root
     * @param workspaceConnection items are loaded relative to this repository state
     * @param component specifies which component to load items from
     * @param items only purpose is to flag new items as new in this operation
     * @param overwrite if false, reloading a workspace already in the sandbox will raise a FileSystemException when encountering a local file with modifications
     */
    void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IWorkspaceConnection workspaceConnection, IComponentHandle component, Collection<? extends IVersionableHandle> items, boolean overwrite);

    /**
     * This method adds multiple components from the same baseline connection into a 
     * single load operation.  
     * @param sandbox the sandbox into which the items should be loaded.
     * @param relativeLocation the relative location into which the content should be loaded.
     * @param baseline the baseline connection.
     * @param items the items to load into the local filesystem.
     * @param overwrite flag for overwriting files on the local filesystem.
     */
    void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IBaselineConnection baseline, Collection<? extends IVersionableHandle> items, boolean overwrite);

    /**
     * Loads all the files and folders in the specified workspace component into the local file system,
     * placing items as directly as possible under the specified location, removing the share root name from paths
     * 
     * @param sandbox sandbox in which to place the loaded items
     * @param location loads files and folders immediately below [location]
     * @param loadAs local name for files and folders being loaded directly underneath location
     * @param workspaceConnection items are loaded relative to this repository state
     * @param componentHandle contains things to load
     * @param item only purpose is to flag new items as new in this operation
     * @see #requestLoad(ISandbox, IRelativeLocation, IWorkspaceConnection, IComponentHandle, Collection)
     */
    void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle item);

    /**
     * Loads all the files and folders in the specified component into the local file system,
     * placing items as directly as possible under the specified location, removing the share root name from paths.  
     * When reloading, an exception will occur if any files in the workspace being reloaded have modifications 
     * (change history will be preserved).
     * 
     * @param sandbox sandbox in which to place the loaded items
     * @param location loads files and folders immediately below [location]
     * @param loadAs local name for files and folders being loaded directly underneath location
     * @param workspaceConnection items are loaded relative to this repository state
     * @param component specifies which component to load items from
     * @param item only purpose is to flag new items as new in this operation
     * @param overwrite if false, reloading a workspace already in the sandbox will raise a FileSystemException when encountering a local file with modifications
     * @see #requestLoad(ISandbox, IRelativeLocation, IWorkspaceConnection, IComponentHandle, Collection)
     */
    void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IWorkspaceConnection workspaceConnection, IComponentHandle component, IVersionableHandle item, boolean overwrite);
    
    /**
     * This method adds all components from the same baseline connection into a 
     * single load operation.  
     * @param sandbox sandbox in which to place the loaded items
     * @param location loads files and folders immediately below [location]
     * @param loadAs local name for files and folders being loaded directly underneath location
     * @param baseline the baseline connection.
     * @param item only purpose is to flag new items as new in this operation
     * @param overwrite if false, and a workspace we are attempting to reload already contains
     * a share which overlaps with the component of this loadAs request, and there are
     * modifications in the overlapping region, exception FileSystemException will be raised.
     */
    void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IBaselineConnection baseline, IVersionableHandle item, boolean overwrite);
    
    /**
     * Load the specified load rules.
     * @param sandbox
     * @param location
     * @param loadRules
     * @param monitor
     * @throws TeamRepositoryException 
     */
    void requestLoad(ISandbox sandbox, IRelativeLocation location, Collection<ILoadRule> loadRules, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Re-load the workspace, synchronizing local content to match the 
     * latest version of each of the items being shared.
     *  
     * @param shares add load requests for these shares to the operation
     * @param resolver resolves baseline or workspace paths appropriately
     * @param monitor
     * @throws TeamRepositoryException 
     */
    void requestReLoad(Collection<IShare> shares, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Re-load the workspace, synchronizing local content to match the 
     * latest version of each of the items being shared.
     *  
     * @param shares add load requests for these shares to the operation
     * @param resolver resolves baseline or workspace paths appropriately
     * @param forceOverwrite if true content in the tree that has not been committed will be overwritten by the load
     * @param monitor
     * @throws TeamRepositoryException 
     */
    void requestReLoad(Collection<IShare> shares, IRepositoryResolver resolver, boolean forceOverwrite, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Set bitwise options into the operation.
     * @param options
     */
    void setEclipseSpecificLoadOptions(int options);
    
    /**
     * Get the bit fields.
     */
    int getEclipseSpecificLoadOptions();
    
    /**
     * Get all the load requests.
     */
    Collection<ILoadRequest> getLoadRequests();

    /**
     * Processes each of the load requests, figuring out the internal work that needs to be done
     * and the load issues that need to be resolved.
     *
     * @param monitor the progress monitor used for cancellation.
     */
    void evaluateLoadRequests(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

    /**
     * Notify the dilemma handler of any load issues.
     * 
     * @param monitor use to accept requests for cancellation
     * 
     * @throws FileSystemException if something goes wrong
     * @throws TeamRepositoryException if something goes wrong
     */
    void notifyDilemmaHandler(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
    
    /**
     * Remove a set of load requests from the operation
     * @param loadRequests
     */
    void removeLoadRequests(Collection<ILoadRequest> loadRequests);

    /**
     * Get the shares to be removed put into a collection.
     */
    Collection<IRemovedShare> getSharesToBeRemoved();

    /**
     * Get overlapping shares within this operation.
     */
    Collection<ILoadOverlap> getLoadOverlaps();
    
    /**
     * Get collisions that occurred during this operation.
     */
    Collection<ICollision> getCollisions();
    
    /**
     * Gets the files and folders to be loaded.
     */
    Collection<LoadLocation> getItemsToLoad();
    
    /**
     * Get the shares of the filesystem that are out of sync.
     */
    Collection<IShareOutOfSync> getSharesOutOfSync();

    /**
     * Get the new shares to be loaded.
     */
    Collection<IShareableToLoad> getNewSharesToLoad();

    /**
     * Get the invalid load requests.
     */
    Collection<IInvalidLoadRequest> getInvalidLoadRequests();
    
    /**
     * Get invalid load locations.
     */
    Collection<IInvalidLoadLocation> getInvalidLoadLocations();
    
    /**
     * Get a collection of multiple sandbox loads.  
     * @throws FileSystemException
     */
    Collection<IMultipleSandboxLoad> getMultipleSandboxLoads(IProgressMonitor monitor) throws FileSystemException ;
    
    /**
     * Set the download listener.
     * @param listener
     */
    void setDownloadListener(IDownloadListener listener);

    /**
     * Set the sync info.
     * @param info
     */
    void setSychronizationInfo(ISynchronizationInfo info);

    /**
     * Set the load filter.
     * @param loadFilter
     */
    void setLoadFilter(ILoadFilter loadFilter);

    /**
     * Get the load filter.
     */
    ILoadFilter getLoadFilter();
    

    /**
     * Determine whether the load operation has an eclipse metadata read failure
     */
    boolean isEclipseMetadataReadFailure();

    /**
     * Get the eclipse read metadata failure message.
     */
    List<String> getEclipseMetadataReadFailureMessage();
    
    /**
     * Get the actual exception that was thrown when the eclipse metadata read failed.
     * @return the original exception thrown while trying to read metadata, if any.
     */
    EclipseReadException getSavedEclipseReadException();
    
    /**
     * Flag set to preserve local changes.
     * @see {@link UpdateDilemmaHandler#isPreserveLocalChanges()}
     * @param preserveLocalChanges
     */
    void setPreserveLocalChanges(boolean preserveLocalChanges);

    /**
     * Flag set to preserve local changes.
     * @see {@link UpdateDilemmaHandler#isPreserveLocalChanges()}
     * @return true iff the flag is set to preserve local changes
     */
    boolean isPreserveLocalChanges();
    
    /**
     * Flag set to preserve file timestamps.
     * @param preserveFileTimestamps
     */
    void setPreserveFileTimestamps(boolean preserveFileTimestamps);

    /**
     * Flag set to preserve file timestamps.
     * @return true iff the flag is set to preserve file timestamps.
     */
    boolean isPreserveFileTimestamps();
    
    /**
     * Expand keywords during the load operation.
     * @param expand
     */
    public void setExpandKeywords(boolean expand);
     
    /**
     * Reports the value last given to setExpandKeywords.
     */
    public boolean isExpandKeywords();

    /**
     * Sets whether the refresh of the local file system that checks for file changes before
     * the load starts should be skipped.
     * @param skip true if the refresh should be skipped, false otherwise.
     */
    void setSkipLocalRefresh(boolean skip);
}
