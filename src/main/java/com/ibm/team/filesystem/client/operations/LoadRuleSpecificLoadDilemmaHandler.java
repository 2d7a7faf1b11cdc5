package com.ibm.team.filesystem.client.operations;

/**
 * Default answers for loads driven by load rules. Subclasses override the getters to change them.
 */
public class LoadRuleSpecificLoadDilemmaHandler extends DilemmaHandler
{
    private static LoadRuleSpecificLoadDilemmaHandler instance;

    /**
     * Created on the first call and reused by every later call.
     */
    public static LoadRuleSpecificLoadDilemmaHandler getDefault()
    {
        if(instance == null)
        {
            instance = new LoadRuleSpecificLoadDilemmaHandler();
        }
        return instance;
    }

    /**
     * A dilemma handler used for load rule based load dilemmas
     * @return a load dilemma handler
     */
    public LoadDilemmaHandler getLoadDilemmaHandler()
    {
        return LoadDilemmaHandler.getDefault();
    }
    
    /**
     * Options to pass when loading the shares.
     * @return the options to pass to the load
     */
    public int getEclipseSpecificLoadOptions()
    {
        // NONE is 0, so by default no Eclipse-specific option bits are set.
        return ILoadOperation.NONE;
    }
    
    /**
     * Determines whether file timestamps should be preserved on load.
     * @return true if file timestamps should be preserved on load, false otherwise
     */
    public boolean isPreserveFileTimestamps()
    {
        // By default, file timestamps are preserved.
        return true;
    }
    
    /**
     * Determines whether to synchronize the load operation or not. The default should be true
     * (i.e. the operation is synchronized).
     * @return true if the load operation is synchronized, false otherwise
     */
    public boolean isSynchronizeLoad()
    {
        return true;
    }
}
