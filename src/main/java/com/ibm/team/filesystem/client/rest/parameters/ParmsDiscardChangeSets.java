package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Discard a set of change sets
 *
 */
public final class ParmsDiscardChangeSets implements IValidatingParameterWrapper {
	
	/**
	 * Required.
	 */
	public ParmsWorkspace workspace;

	/**
	 * Required. The change set ids must be unique.
	 */
	public String[] changeSetItemIds;
	
	/**
	 * Optional.
	 */
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	
	/**
	 * Optional.
	 */
	public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
	
	/**
	 * Optional.
	 */
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	
	/**
	 * Optional
	 */
	public ParmsUpdateDilemmaHandler updateDilemmaHandler;
	
	/**
	 * Optional
	 */
	public ParmsPreOperationRefresh preoperationRefresh;
	
	/**
	 * Optional Defaults to false
	 * <p>
     * Removes any work item links associated with any discarded change sets
	 */
	public Boolean removeWorkItemLinks = false;

    /**
	 * Optional Defaults to false
	 * <p>
     * Indicates whether or not to automatically handle required 'release' operations
	 */
	public Boolean autoReleaseLocks = false;

	/**
	 * This uses workspace.repositoryUrl, so it may only be called once workspace is set, normally
	 * after validate.
	 */
	public List<IChangeSetHandle> getChangeSets(){
		return (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, workspace.repositoryUrl, changeSetItemIds);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		ParmValidation.requiredValue(workspace, requestName, prefixes, "workspace"); //$NON-NLS-1$
		workspace.validate(requestName, prefixes, "workspace");
		// requiredArray runs before the set is sized, so the length read below is on a non-null
		// array.
		ParmValidation.requiredArray(changeSetItemIds, requestName, prefixes, "changeSetItemIds"); //$NON-NLS-1$
    	// The set is pre-sized to the number of ids, since every id is expected to be distinct.
    	Set<String> forUniqueness = new HashSet<String>(changeSetItemIds.length);
		for (int i=0; i<changeSetItemIds.length; ++i) {
			// The null check comes before the set insert, so a null id is reported as missing, not
			// as a duplicate.
			ParmValidation.requiredValue(changeSetItemIds[i], requestName, prefixes, "changeSetItemIds", i); //$NON-NLS-1$
			// add returns false for an id already seen, so the second occurrence is the one
			// reported; for example, in ids {a,b,a} index 2 is rejected.
			if (!forUniqueness.add(changeSetItemIds[i])) {
				ParmValidation.rejectDuplicateChangeSetInput(requestName, prefixes, "changeSetItemIds", i); //$NON-NLS-1$
			}
		}	
		// The optional handlers are validated only when present; the two lock and link flags
		// already default to false.
		if( outOfSyncInstructions != null ) {
			outOfSyncInstructions.validate(requestName, prefixes, "outOfSyncInstructions"); //$NON-NLS-1$
		}
		if( pendingChangesDilemmaHandler != null ) {
			pendingChangesDilemmaHandler.validate(requestName, prefixes, "pendingChangesDilemmaHandler"); //$NON-NLS-1$
		}
		if (sandboxUpdateDilemmaHandler != null) {
			sandboxUpdateDilemmaHandler.validate(requestName, prefixes, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
		}
		if (updateDilemmaHandler != null) {
			updateDilemmaHandler.validate(requestName, prefixes, "updateDilemmaHandler"); //$NON-NLS-1$
		}
		if (preoperationRefresh != null) {
			preoperationRefresh.validate(requestName, prefixes, "preoperationRefresh");
		}
	}
}
