package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

/**
 * Parameters for a REST service request to share data in a sandbox.
 */
public final class ParmsShare implements IValidatingParameterWrapper {
    
    /**
     * The share requests to execute. At least one must be supplied.
     */
    public ParmsShareRequest[] shareRequests;
    
    /**
     * Whether to overwrite existing paths. Defaults to false if unspecified.
     */
    public Boolean overwrite;
    
    /**
     * Whether to check in the children of newly-shared paths. Defaults to true if unspecified.
     */
	public Boolean checkInNewShareChildren;
	
	/**
	 * Instruction for handling multiple sandboxes. One of continue|cancel|fail, defaults to fail.
	 */
	public String multipleSandboxInstruction;
	
	/**
	 * Handler for sandbox update dilemmas
	 */
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	
	/**
	 * The commit dilemma handler - handler for commit dilemmas.
	 */
	public ParmsCommitDilemmaHandler commitDilemmaHandler;
	
	@Override
	public void validate(String type, Object... path) {
		// The explicit check below also rejects an empty array, which requiredValue alone does not
		// reject.
		ParmValidation.requiredValue(shareRequests, type, path, "shareRequests"); //$NON-NLS-1$
	
		if(shareRequests == null || shareRequests.length == 0){
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_0, "shareRequests", new Object[]{type})); //$NON-NLS-1$
		}
		
		for(int i=0 ; i<shareRequests.length; i++){
			// Null entries are rejected before the next line calls validate on them.
			ParmValidation.requiredValue(shareRequests[i], type, "shareRequests", i); //$NON-NLS-1$
			shareRequests[i].validate(type, path, "shareRequests", i); //$NON-NLS-1$
		}
		
		// Default is applied before the enum check, so an omitted value passes as "fail".
		if (multipleSandboxInstruction == null) multipleSandboxInstruction = "fail"; //$NON-NLS-1$
		ParmValidation.inEnum(multipleSandboxInstruction, type, new String[]{"continue", "cancel", "fail"}, path, "multipleSandboxInstruction"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Defaults are filled in during validation, so these Booleans are non-null only after
		// validate has run.
		if (overwrite == null) overwrite = false;
		if (checkInNewShareChildren == null) checkInNewShareChildren = true;
		
		if (sandboxUpdateDilemmaHandler != null) sandboxUpdateDilemmaHandler.validate(type, path, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
		if (commitDilemmaHandler != null) commitDilemmaHandler.validate(type, path, "commitDilemmaHandler"); //$NON-NLS-1$
		
	}
	
	/**
	 * @return 1 for cancel, 0 for continue, 2 for fail
	 */
	public int getMultipleSandboxDirection() {
		if ("cancel".equals(multipleSandboxInstruction)) return 1; //$NON-NLS-1$
		if ("continue".equals(multipleSandboxInstruction)) return 0; //$NON-NLS-1$
		return 2;
	}

}
