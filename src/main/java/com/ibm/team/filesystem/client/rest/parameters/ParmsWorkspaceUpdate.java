/*
 * Bundles arrays of workspace operations (detailed and plain accepts, change set accepts and
 * several replace variants) with optional dilemma handlers, out-of-sync instructions, refresh and
 * result options, and flags. validate walks each operation array in a fixed order. For each
 * element it runs requiredValue, then the element's own validate, with the array name and index
 * added to the path, so a bad entry is located exactly. It also fills in evaluateRequestOnly, so
 * validate changes state and should run before that flag is read.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsWorkspaceUpdate implements IValidatingParameterWrapper {
    /**
     * Each operation array may be null; only a non-null array is walked, and every element in it
     * goes through requiredValue.
     */
    public ParmsWorkspaceAcceptDetailed[] workspaceAcceptDetailed;	
	public ParmsAcceptChangeSets[] acceptChangeSets;
	public ParmsWorkspaceAccept[] workspaceAccept;
	public ParmsWorkspaceReplaceWithWorkspace[] workspaceReplaceWithWorkspace;
	public ParmsWorkspaceReplaceWithSnapshot[] workspaceReplaceWithSnapshot;
	public ParmsWorkspaceReplaceWithHistory[] workspaceReplaceWithHistory;
	public ParmsWorkspaceComponentReplaceWithBaseline[] workspaceReplaceWithBaseline;
	/**
	 * A null value here becomes Boolean.FALSE during validate.
	 */
	public Boolean evaluateRequestOnly;
	public ParmsWorkspaceUpdateDilemmaHandler workspaceUpdateDilemmaHandler;
	public ParmsUpdateDilemmaHandler updateDilemmaHandler; 
	public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	public ParmsStructuredResultOptions structuredResultOptions;
	public ParmsPreOperationRefresh preoperationRefresh;
	/**
	 * These Boolean flags start as Boolean.FALSE, but as public wrapper fields they can still be
	 * set to null afterwards, and validate does not reset them.
	 */
	public Boolean autoAcquireLocks = Boolean.FALSE;
	public Boolean autoResolve = Boolean.FALSE;
	public Boolean reportDeleteDeleteConflicts = Boolean.FALSE;
	public boolean hierarchicalOperation;

    @Override
    public void validate(String requestName, Object... path) {
    	// Each entry is passed to requiredValue before validate dereferences it. For example, a
    	// null second element of acceptChangeSets reaches requiredValue with path entries
    	// acceptChangeSets and 1.
    	if (acceptChangeSets != null) {
    		for (int i = 0; i < acceptChangeSets.length; i++) {
    			ParmValidation.requiredValue(acceptChangeSets[i], requestName, path, "acceptChangeSets", i);
    			acceptChangeSets[i].validate(requestName, path, "acceptChangeSets", i);
    		}
    	}
    	if (workspaceAcceptDetailed != null) {
    		for (int i = 0; i < workspaceAcceptDetailed.length; i++) {
    			ParmValidation.requiredValue(workspaceAcceptDetailed[i], requestName, path, "workspaceAcceptDetailed", i);
    			workspaceAcceptDetailed[i].validate(requestName, path, "workspaceAcceptDetailed", i);
    		}
    	}
    	if (workspaceAccept != null) {
    		for (int i = 0; i < workspaceAccept.length; i++) {
    			ParmValidation.requiredValue(workspaceAccept[i], requestName, path, "workspaceAccept", i);
    			workspaceAccept[i].validate(requestName, path, "workspaceAccept", i);
    		}
    	}
    	if (workspaceReplaceWithBaseline != null) {
    		for (int i = 0; i < workspaceReplaceWithBaseline.length; i++) {
    			ParmValidation.requiredValue(workspaceReplaceWithBaseline[i], requestName, path, "workspaceReplaceWithBaseline", i);
    			workspaceReplaceWithBaseline[i].validate(requestName, path, "workspaceReplaceWithBaseline", i);
    		}
    	}
    	if (workspaceReplaceWithSnapshot != null) {
    		for (int i = 0; i < workspaceReplaceWithSnapshot.length; i++) {
    			ParmValidation.requiredValue(workspaceReplaceWithSnapshot[i], requestName, path, "workspaceReplaceWithSnapshot", i);
    			workspaceReplaceWithSnapshot[i].validate(requestName, path, "workspaceReplaceWithSnapshot", i);
    		}
    	}
    	if (workspaceReplaceWithWorkspace != null) {
    		for (int i = 0; i < workspaceReplaceWithWorkspace.length; i++) {
    			ParmValidation.requiredValue(workspaceReplaceWithWorkspace[i], requestName, path, "workspaceReplaceWithWorkspace", i);
    			workspaceReplaceWithWorkspace[i].validate(requestName, path, "workspaceReplaceWithWorkspace", i);
    		}
    	}
    	if (workspaceReplaceWithHistory != null) {
    		for (int i = 0; i < workspaceReplaceWithHistory.length; i++) {
    			ParmValidation.requiredValue(workspaceReplaceWithHistory[i], requestName, path, "workspaceReplaceWithHistory", i);
    			workspaceReplaceWithHistory[i].validate(requestName, path, "workspaceReplaceWithHistory", i);
    		}
    	}
    	// This is the only default validate fills in; after validate returns, evaluateRequestOnly
    	// is TRUE or FALSE, never null.
    	if (evaluateRequestOnly == null) {
    		evaluateRequestOnly = Boolean.FALSE;
    	}
    	// The handlers and instructions below are optional, and each is validated under its own
    	// field name only when set; structuredResultOptions is not among them.
    	if (workspaceUpdateDilemmaHandler != null) {
        	workspaceUpdateDilemmaHandler.validate(requestName, path, "workspaceUpdateDilemmaHandler");
    	}
    	if (updateDilemmaHandler != null) {
        	updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler");
    	}
    	if (pendingChangesDilemmaHandler != null) {
    		pendingChangesDilemmaHandler.validate(requestName, path, "pendingChangesDilemmaHandler");
    	}
    	if (outOfSyncInstructions != null) {
    		outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions");
    	}
    	if (sandboxUpdateDilemmaHandler != null) {
    		sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler");
    	}
    	if (preoperationRefresh != null)
    	    preoperationRefresh.validate(requestName, path, "preoperationRefresh");
    }
}
