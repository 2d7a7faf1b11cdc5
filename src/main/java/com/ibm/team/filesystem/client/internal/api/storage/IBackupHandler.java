package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A handler for backing up user data.
 * 
 */
public interface IBackupHandler {
    /**
     * Returns <code>true</code> if this backup handler supports shed backups.
     * 
     * @return <code>true</code> if this backup handler supports shed backups,
     *         <code>false</code> otherwise.
     */
    public boolean supportsShedBackup();
    
    /**
     * Backs up the shareable that has been shed.
     * 
     * @param shareable
     * @param monitor
     * @throws FileSystemException
     */
    public void backupInShed(IShareable shareable, IProgressMonitor monitor) throws FileSystemException;

}
