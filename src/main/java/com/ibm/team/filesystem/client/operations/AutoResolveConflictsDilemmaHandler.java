package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public class AutoResolveConflictsDilemmaHandler extends DilemmaHandler {
    private static AutoResolveConflictsDilemmaHandler instance;
    
    /**
     * The instance is created on the first call and shared afterwards.
     */
    public static AutoResolveConflictsDilemmaHandler getDefault(){
        if(instance == null){
            instance = new AutoResolveConflictsDilemmaHandler();
        }
        return instance;
    }
    
    protected AutoResolveConflictsDilemmaHandler() {
        super();
    }
    /**
     * Each getter returns the shared default of its handler type, so changing a default changes
     * the result here too.
     */
    public ApplyAcceptedDilemmaHandler getApplyAcceptedDilemmaHandler() {
        return ApplyAcceptedDilemmaHandler.getTypedDefault();
    }    
    public MarkAsMergedDilemmaHandler getMarkAsMergedDilemmaHandler() {
        return MarkAsMergedDilemmaHandler.getDefault();
    }
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return OutOfSyncDilemmaHandler.getDefault();
    }
    public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler(){
    	return ChangePropertiesDilemmaHandler.getDefault();        
    }
    
    /**
     * @return the default singleton object
     */
    public BackupDilemmaHandler getBackupDilemmaHandler(){
        return BackupDilemmaHandler.getDefault();
    }
    
    /**
     * @param unknownTypes
     *            - list of items with unknown requestTypes
     * @param itemsWithNoHandlers
     *            - list of items which claimed a types handler registered, but an exception was thrown when trying to
     *            instantiate that handler.
     * @return
     */
    public int missingStorageMerger(Collection<IFailedAutoResolveRequest> unknownTypes, Collection<IFailedAutoResolveRequest> itemsWithNoHandlers,
            IProgressMonitor monitor) throws FileSystemException {
        return 0;
    }
    
}
