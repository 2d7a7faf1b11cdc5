package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsOutOfSyncInstructions implements IParameterWrapper
{
    /**
     * When there are pending changes and the stream status is not in sync, what to do when performing an "advancing" operation. 
     * The operation will run if the status is "continue", cancel if the status is "cancel", 
     * fail if the status is "fail" (default). The run will still occur if this flag is "load", but the operation will be preceded by a load.
     */
    
    public String outOfSyncWithPendingChanges;
    
    /**
     * When there are no pending changes and the stream status is not in sync, what to do when performing an "advancing" operation. 
     * The operation will run if the status is "continue", cancel if the status is "cancel", 
     * fail if the status is "fail" (default). The run will still occur if this flag is "load", but the operation will be preceded by a load.
     */
    public String outOfSyncNoPendingChanges;

    /**
     * When there are load errors during a load triggered by outOfSync, whether or not to delete removed shares.
     * Default is false.
     * This parameter is only legal if outOfSyncWithPendingChanges or outOfSyncNoPendingChanges 
     * is set to "load".
     */
    public Boolean deleteRemovedShares;
    /**
     * When there are load errors during a load triggered by outOfSync, whether to preserve local changes,
     * even if that means very long loads.  This is recommended for use by users who have special knowledge of their own
     * sandboxes.  Default is false, which will always produce a acceptable load time.
     */
    public Boolean preserveLocalChanges;
    
    /**
     * Fills in "fail" for either instruction left null before the enum check, so a missing value
     * passes and is stored as the default.
     */
    public void validate(String requestName, Object... parameterName)
    {
    	if (outOfSyncWithPendingChanges == null)
    		outOfSyncWithPendingChanges = "fail";
    	if (outOfSyncNoPendingChanges == null)
    		outOfSyncNoPendingChanges = "fail";
    	
        // Only "continue", "cancel", "fail" and "load" are accepted for each instruction.
        ParmValidation.inEnum(outOfSyncWithPendingChanges, requestName, new String[] {"continue", "cancel", "fail", "load"}, parameterName, "outOfSyncWithPendingChanges");
        ParmValidation.inEnum(outOfSyncNoPendingChanges, requestName, new String[] {"continue", "cancel", "fail", "load"}, parameterName, "outOfSyncNoPendingChanges");
        
        // deleteRemovedShares is allowed only when at least one instruction is "load". This check
        // runs after the defaults are applied, so two missing instructions count as "fail" and
        // reject the flag. preserveLocalChanges is not checked here.
        if (deleteRemovedShares != null)
        {
        	if ("load".equals(outOfSyncNoPendingChanges) == false &&
        	"load".equals(outOfSyncWithPendingChanges) == false)
        		throw new IllegalArgumentException(NLS.bind("Can't specify {0} in {1} request if the direction is not to load when out of sync", ParmValidation.getParameterName(parameterName, "deleteRemovedShares"), new Object[] {requestName}));
        }
    }

}
