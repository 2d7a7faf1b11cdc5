/*
 * A lazily created shared instance hands out the sub-handlers used during an incremental load.
 * getUpdateDilemmaHandler returns the load-rule update handler when its flag is true and the
 * default update handler otherwise. Each of its getters returns a shared default instance.
 */
package com.ibm.team.filesystem.client.operations;

public class IncrementalLoadDilemmaHandler extends DilemmaHandler
{
    private static IncrementalLoadDilemmaHandler instance;

    public static IncrementalLoadDilemmaHandler getDefault()
    {
        if(instance == null)
        {
            instance = new IncrementalLoadDilemmaHandler();
        }
        return instance;
    }

    public LoadRuleSpecificLoadDilemmaHandler getLoadRuleSpecificLoadDilemmaHandler()
    {
        return LoadRuleSpecificLoadDilemmaHandler.getDefault();
    }
    
    public UpdateDilemmaHandler getUpdateDilemmaHandler(boolean loadRule)
    {
        return (loadRule) ? IncrementalLoadOpLoadRuleUpdateDilemmaHandler.getDefault() : UpdateDilemmaHandler.getDefault();
    }
    
    public UnknownWorkspaceComponentStateDilemmaHandler getUnknownWorkspaceComponentStateDilemmaHandler()
    {
        return UnknownWorkspaceComponentStateDilemmaHandler.getDefault();
    }
}
