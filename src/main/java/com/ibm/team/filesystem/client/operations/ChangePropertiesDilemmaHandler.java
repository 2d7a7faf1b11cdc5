/*
 * Gives a lazily created shared handler for property-change failures. Each int-returning question
 * answers 2 whatever the requests, the executable-failure callback does nothing, and backup
 * questions go to the shared BackupDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ChangePropertiesDilemmaHandler extends DilemmaHandler {
    private static ChangePropertiesDilemmaHandler instance;

    public static ChangePropertiesDilemmaHandler getDefault(){
        if(instance == null){
            instance = new ChangePropertiesDilemmaHandler();
        }
        return instance;
    }    
    
    /**
     * None of these defaults read the list or the monitor, so an empty or null list gets the same
     * 2. Overrides may throw FileSystemException.
     */
    public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests, IProgressMonitor monitor) throws FileSystemException {
        return 2;
    }

    public int inconsistentLineDelimiters(List<? extends IChangePropertiesRequest> inconsistentDelimiters, IProgressMonitor monitor)
            throws FileSystemException {
        return 2;
    }
    
    public int invalidProperties(List<? extends IChangePropertiesRequest> invalidPropertyChangeRequests, IProgressMonitor monitor)
            throws FileSystemException {
        return 2;
    }

    /**
     * This method has no return value and an empty body, so by default the failed
     * executable-change requests are ignored.
     */
    public void executableFailures(List<? extends IChangePropertiesRequest> executableChangeRequests, IProgressMonitor monitor) throws FileSystemException {
    }
    
    /**
     * Takes a Collection rather than a List, unlike the other questions here, and still answers 2.
     */
    public int oslcLinksFailures(Collection<? extends IChangePropertiesRequest> invalidOSLCChangeRequests, IProgressMonitor monitor)
            throws FileSystemException {
        return 2;
    }
    
    public BackupDilemmaHandler getBackupDilemmaHandler(){
        return BackupDilemmaHandler.getDefault();
    }
}
