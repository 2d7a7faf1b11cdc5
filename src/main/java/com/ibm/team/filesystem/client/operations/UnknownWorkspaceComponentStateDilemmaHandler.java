package com.ibm.team.filesystem.client.operations;

/**
 * A dilemma handler to deal with unknown state workspaces
 */
public class UnknownWorkspaceComponentStateDilemmaHandler extends DilemmaHandler
{
    /**
     * Reload choice for unknown state workspaces
     */
    public static final int RELOAD = 100;
    /**
     * Created on the first call of getDefault and shared by every caller.
     */
    private static UnknownWorkspaceComponentStateDilemmaHandler instance;

    /**
     * 
     * @return a dilemma handler to deal with unknown state workspaces
     */
    public static UnknownWorkspaceComponentStateDilemmaHandler getDefault()
    {
        if(instance == null)
        {
            instance = new UnknownWorkspaceComponentStateDilemmaHandler();
        }
        return instance;
    }

    /**
     * A dilemma handler used for load dilemmas that are ancestors of this dilemma 
     * in the chain
     * @return a load dilemma handler
     */
    public LoadDilemmaHandler getLoadDilemmaHandler()
    {
        return LoadDilemmaHandler.getDefault();
    }

    /**
     * Specify what the behavior should be when a workspace whose state is unknown is encountered
     * @return the behavior code
     */
    public int unknownWorkspaceComponentState()
    {
        // Fixed default behaviour code. The workspace state is not consulted. Subclasses override
        // this to choose another behaviour.
        return 2;
    }
    
    /**
     * Determines if a reload should preserve local changes
     * @return true iff the local changes should be preserved
     */
    public boolean isPreserveLocalChangesOnReload()
    {
        // By default, a reload does not keep local changes.
        return false;
    }
}
