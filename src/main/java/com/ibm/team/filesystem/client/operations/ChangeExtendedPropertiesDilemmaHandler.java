/*
 * Provides a lazily created shared handler for extended-property change failures. It answers
 * invalid properties with a fixed value and hands backup questions to the shared
 * BackupDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ChangeExtendedPropertiesDilemmaHandler extends DilemmaHandler {

    private static ChangeExtendedPropertiesDilemmaHandler instance;

    public static ChangeExtendedPropertiesDilemmaHandler getDefault() {
        if (instance == null) {
            instance = new ChangeExtendedPropertiesDilemmaHandler();
        }
        return instance;
    }

    /**
     * Returns 2 for any list of requests and never throws, though the signature lets overrides
     * throw FileSystemException.
     */
    public int invalidProperties(List<? extends IChangeExtendedPropertiesRequest> invalidPropertyChangeRequests, IProgressMonitor monitor)
            throws FileSystemException {
        return 2;
    }
    
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        return BackupDilemmaHandler.getDefault();
    }
}
