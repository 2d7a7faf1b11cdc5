package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;

import java.util.Collection;

/**
 * A dilemma handler for {@link UpdateOperation Update}
 */
public class UpdateDilemmaHandler extends DilemmaHandler
{
    private static UpdateDilemmaHandler instance;
    /**
     * Default for the no-argument constructor, read once when the class is loaded.
     */
    private static final boolean PRESERVED_LOCAL_CHANGES;
    /**
     * Fixed at construction. The shared default instance takes the value from the system property.
     */
    private final boolean preserveLocalChanges;
    /**
     * Optional, and null until setFileContentMerger is called. On the shared getDefault instance,
     * setting it affects every caller of getDefault.
     */
    private IFileContentMerger merger;

    /**
     * When the property is absent, this is true. Any value other than "true" (ignoring case) gives
     * false. Changing the property after the class is loaded has no effect.
     */
    static
    {
        String val = System.getProperty("com.ibm.team.scm.update.keepLocalChanges", "true");
        PRESERVED_LOCAL_CHANGES = Boolean.parseBoolean(val);
    }

    /**
     * 
     * @return a dilemma handler for {@link UpdateOperation Update}
     */
    public static UpdateDilemmaHandler getDefault()
    {
        if(instance == null)
        {
            instance = new UpdateDilemmaHandler();
        }

        return instance;
    }

    /**
     * Create a dilemma handler for update or reload. Defaults to preserving local changes.
     */
    protected UpdateDilemmaHandler()
    {
        // Uses the value read once from the system property.
        this(PRESERVED_LOCAL_CHANGES);
    }
    
    /**
     * Create a dilemma handler for update or reload with the property set for local changes.
     * @param preserveLocalChanges flag indicating if local changes should be preserved.
     */
    protected UpdateDilemmaHandler(boolean preserveLocalChanges)
    {
        this.preserveLocalChanges = preserveLocalChanges;
    }

    /**
     * 
     * @return a dilemma handler for out-of-sync shareables
     */
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler()
    {
        return OutOfSyncDilemmaHandler.getDefault();
    }
    
    /**
     * @return a dilemma handler for backups
     */
    public BackupDilemmaHandler getBackupDilemmaHandler()
    {
        return BackupDilemmaHandler.getDefault();
    }
    
    /**
     * Determine what to do with content that has been delete from the local file system, but is present in the repository. 
     * @return {@link WorkspaceSyncReport#SKIP}, {@link WorkspaceSyncReport#RELOAD} or {@link WorkspaceSyncReport#DELETE}
     */
    public int deletedContent(Collection<IShareable> contentDeleted){ return 2; }
    
    /**
     * Determine what to do with content that can't be accessed, or is expected to change state while update is in progress.
     * @param missingContent
     * @return {@link WorkspaceSyncReport#SKIP} or {@link WorkspaceSyncReport#RELOAD}
     */
    public int inaccessibleForUpdate(Collection<IShareable> missingContent){ return 2; }

    /**
     * Determine behavior when the update contains sibling shares
     * Specify {@link WorkspaceSyncReport#LEAVE} to skip the siblings
     * {@link WorkspaceSyncReport#ADD_ALL_SHARES} to add all the siblings
     * {@link WorkspaceSyncReport#ADD_SHARES} to return a dilemma and make a decision class by class
     * @param siblings
     * @return {@link WorkspaceSyncReport#LEAVE}, {@link WorkspaceSyncReport#ADD_ALL_SHARES}, {@link WorkspaceSyncReport#ADD_SHARES}.
     */
    public int siblingSharesToAdd(Collection<IShareable> siblings)
    {
        // Default sibling-share code is 0. Subclasses override this to change it.
        return 0;

    }
       
    /**
     * Flag set to preserve local changes.  If this flag is set to true, then if the sandbox 
     * contains local changes that have been modified, they will be preserved and the update 
     * will be applied around them. This is the default behavior.  If this flag is set to false,
     * the update operation will overwrite everything in the sandbox regardless of modifications.
     * If there are outgoing change sets the operation will return a conflict error message indicating
     * that local changes must be preserved.
     * @return true iff the flag is to preserve local modifications
     */
    public boolean isPreserveLocalChanges()
    {
        return preserveLocalChanges;
    }

    /**
     * Get the file content merger if non-null then it is used prior to the
     * baseline merge.
     * @return the file content merger to use as an optional baseline merging 
     * facility to aid in baseline computation.
     */
     public IFileContentMerger getFileContentMerger()
     {
         // Returns null when no merger has been set.
         return merger;
     }

     /**
      * Set the merger facility to use.
      * @param merger
      */
     public void setFileContentMerger(IFileContentMerger merger)
     {
         this.merger = merger;
     }
     
     /**
      * Determines how to handle a ChangeSetAlreadyExistsException that
      * occurs when analyzing an incremental update
      * 
     * @return {@link WorkspaceSyncReport#REANALYZE},
     *              {@link WorkspaceSyncReport#SKIP},
     *              {@link WorkspaceSyncReport#DELETE_OUTGOING_CHANGE_SETS} or
     *              {@link WorkspaceSyncReport#DELETE_OUTGOING_WORK_ITEM_LINKS}
      */
     public int changeSetAlreadyInHistoryDilemmaHandler() {
         // Fixed default code. Subclasses override this to pick another way of handling the
         // exception.
         return 3;
     }
}
