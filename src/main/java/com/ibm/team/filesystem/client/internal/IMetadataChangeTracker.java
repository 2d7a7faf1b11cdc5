package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface is used to track move/addition/deletion local changes
 */
public interface IMetadataChangeTracker {
    
    /**
     * One tracked local change to an item, as listed by getLocalChanges.
     */
    public interface IChangeType {
        /**
         * Possible values returned by getType.
         */
        int NONE = 0;
        int DELETION = 1;
        int PARENT_DELETION = 2;
        int MOVE = 3;
        int ADDITION = 4;
        
        /**
         * Returns one of the constants above.
         */
        int getType();
        /**
         * Content and flag changes are reported separately from the value of getType.
         */
        boolean isContentChange();
        boolean isFlagChange();
        
        IVersionableHandle getItem();

        // This returns the path used in the FileItemInfo
        IRelativeLocation getCurrentPath();

        // used by deletions to lookup the metadata, also used in moves to tell what the data looked like before the move
        IRelativeLocation getOriginalPath();

        // the place that the item was moved from
        IRelativeLocation getCurrentMovedFromPath();

        // the directory that this item will be in after this change happens.
        IFolderHandle getCurrentParent();

        // the previous directory that this item will be moving from
        IFolderHandle getPreviousParent();
    }

    /**
     * @param component
     * @param context
     * @param monitor
     * @return the local changes of the component in the given context
     */
    List<IChangeType> getLocalChanges(IComponentHandle component, IContextHandle context, IProgressMonitor monitor) throws FileSystemException;

}
