package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.Collection;
import java.util.List;

/**
 * Accept Dilemma Handler provides user callbacks that may modify the behavior of Accept
 * operations. The default implementations never ignore a dilemma. To change this behavior
 * subclass this class and override the desired default behavior.
 * 
 */
public class AcceptDilemmaHandler extends UpdateDilemmaHandler {

	/**
	 * The singleton is created lazily without synchronization. Two threads racing can each build
	 * an instance, but any of them gives the same default answers.
	 */
	private static AcceptDilemmaHandler instance;
	
    /**
     * Both constructors of AcceptOperation fall back to this when given a null handler.
     */
    public static AcceptDilemmaHandler getDefault_2() {
    	if(instance == null) {
    		instance = new AcceptDilemmaHandler();
    	} 
    	return instance; 
    }
    
    protected AcceptDilemmaHandler() { 
    }
    
    /**
     * @param workspace
     * @param changeSets
     * @param cause
     * @return 0 to continue, 1 to cancel the operation, any other value to fail with the cause
     */
    public int acceptChangeSetsProblem(IWorkspaceConnection workspace, List changeSets, TeamRepositoryException cause) {
    	// 2 is neither 0 nor 1, so by default the accept fails with the cause.
    	return 2;
    }
    
	/**
	 * @param workspace
	 * @param syncReport
	 * @param baselines
	 * @param changes
	 * @param cause
	 * @return 0 to continue, 1 to cancel the operation, any other value to fail with the cause
	 */
	public int acceptCombinedProblem(IWorkspaceConnection workspace, IChangeHistorySyncReport syncReport, List baselines, List changes, TeamRepositoryException cause) {
		return 2;
	}
	
    public int uncheckedInChanges(Collection changes) {
    	return 2;
    }

    /**
     * Returns the same shared instance, widened to the parent handler type.
     */
    public static UpdateDilemmaHandler getDefault() { return getDefault_2(); }
}
