package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A strategy for accessing a versionable model.
 * 
 */
public interface IVersionableTree {
    /**
     * Turn a trimmed path into a versionable handle. 
     * Will return null if the path is unknown.
     * @param trimmedPath The trimmed path.
     * @return The handle, or null.
     */
    public IVersionableHandle getVersionableHandle(IPath trimmedPath);

    /**
     * Get a handle for a versionable that was previously removed from the filesystem.
     * handle.getPath() is not correct but handle.getParentFolder() and handle.getName() are correct.
     * @param parentHandle The parent folder of the removed versionable.
     * @param name The name of the removed versionable.
     * @param monitor A progress monitor.
     * @return The handle or null.
     */
    public IVersionableHandle getDeletedVersionable(IFolderHandle parentHandle, String name, IProgressMonitor monitor);
    
    /**
     * Create a versionable to address the given path and be of the given type.
     * Note that the versionable is not necessarily written back to the model until
     * either the change is written back, or {@link #unlock(ISchedulingRule, IProgressMonitor)}
     * is called.
     * @param trimmedPath The path.
     * @param versionableType The type of versionable to create.
     * @return The handle.
     */
    public IVersionableHandle createVersionable(IPath trimmedPath, IItemType versionableType, IProgressMonitor monitor);
    
    /**
     * Restore a versionable to be reachable by the given path.
     * @param trimmedPath The path.
     * @param versionable The versionable.
     * @param monitor A progress monitor.
     */
    public void restoreVersionable(IPath trimmedPath, IVersionableHandle versionable, IProgressMonitor monitor);
    
    /**
     * Get a change tracker for the tree.
     * @return The change tracker.
     */
    public LocalChangeTracker getTracker();
    
    /**
     * Tracks a change to the file contents.
     * @param versionable The component being changed.
     * @param fileLocation The new location of the file.
     */
    public void trackFileChange(IVersionableHandle versionable, IPath fileLocation);
    
    
    
    /**
     * @return The list of items that were changed -- no specific change info unless it is in the tracker.
     */
    public List getChangedItems();

    /**
     * @return true if the tree is currently locked, false otherwise.
     */
    public boolean isLocked();
    
    /**
     * Lock the tree for writing. Always the first operation - if you change the tree, you must call this. 
     * @param monitor A progress monitor to use.
     * @return A scheduling rule used to lock the tree - pass this to unlock.
     */
    public ISchedulingRule lock(IProgressMonitor monitor);
    
    /**
     * Unlock the tree. Always the last operation.
     * @param lockRule The scheduling rule returned by lock.
     * @param monitor A progress monitor to use.
     */
    public void unlock(ISchedulingRule lockRule, IProgressMonitor monitor) throws FileSystemClientException; 
    
    /**
     * A change that can happen to an item in a versionable tree
     * 
     */
    public interface IChangeType {
        
        /**
         * The change codes are exclusive values, not bit flags. MOVE (3) equals DELETION |
         * PARENT_DELETION, so OR-ing codes together would make a move indistinguishable from both
         * deletions.
         */
        public static final int NONE = 0;
        public static final int DELETION = 1;
        public static final int PARENT_DELETION = 2;
        public static final int MOVE = 3;
        public static final int ADDITION = 4;

        /**
         * Returns one of the codes above.
         */
        public abstract int getType();
        public abstract IVersionableHandle getItem();
        /**
         * Content and flag changes are reported through separate booleans, independent of getType,
         * so an item can be, for example, a MOVE that also changed content.
         */
        public boolean isContentChange();
        public boolean isFlagChange();

        /**
         * The current and original paths can differ only when the item was moved or its parent
         * changed. Callers should not assume one path stands in for the other.
         */
        public abstract IPath getCurrentPath();
        public abstract IPath getOriginalPath();
        public IPath getCurrentMovedFromPath();
        /**
         * The current and previous parents are reported separately so a move across folders can be
         * told apart from a rename within one folder.
         */
        public abstract IFolderHandle getCurrentParent();
        public abstract IFolderHandle getPreviousParent();
    }
}
