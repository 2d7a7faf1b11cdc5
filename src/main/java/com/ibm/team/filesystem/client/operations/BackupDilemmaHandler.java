/*
 * Holds a shared backup handler whose defaults keep backups off: backupEnabled is false, and both
 * notification hooks have empty bodies. The lifespan and file size limits are fixed values.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;

public class BackupDilemmaHandler extends DilemmaHandler {

    private static BackupDilemmaHandler instance;
    
    public static BackupDilemmaHandler getDefault(){
        if(instance == null){
            instance = new BackupDilemmaHandler();
        }
        return instance;
    }

    protected BackupDilemmaHandler() {
        super();  
    }  
    
    /**
     * @return the minimum number of days the backup location should keep items
     */
    public int getPreferredShedLifespan(){
        return 7;
    }
    
    /**
     * Returns 1 with no unit given here; the method is public and non-final, so subclasses can
     * override it.
     */
    public int getMaxFileSize(){
        return 1;
    }
    
    public boolean backupEnabled(){
        return false;
    }
    
    public void backedUpInIDE(IShareable shareable){
    }
    
    public void backedUpInShed(IShareable shareable, ILocation shedLocation){
    }    
    
}
