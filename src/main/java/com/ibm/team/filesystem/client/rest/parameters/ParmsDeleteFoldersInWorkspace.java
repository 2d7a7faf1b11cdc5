package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsDeleteFoldersInWorkspace implements IValidatingParameterWrapper {
	/**
	 * A sandbox is required.
	 * 
	 * Should be an absolute path.
	 */
	public String sandboxPath;
	
	/**
	 * At least 1 project is required.
	 * 
	 * Should be a relative path (relative to the sandbox).
	 */
	public String[] projectsToDelete;
	
	/**
	 * Optional.  Defaults to false.
	 * 
	 * Indicates whether or not to delete the content.
	 */
	public Boolean deleteContent;
	
	/**
	 * Optional
	 */
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	
	/**
	 * Optional
	 */
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	
	public void validate(String requestName, Object... prefixes) {
		ParmValidation.requiredValue(sandboxPath, requestName, prefixes, "sandbox"); //$NON-NLS-1$
		// The canonical form replaces the caller's value, so the project paths below are resolved
		// against the normalized sandbox, not the raw input.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, prefixes, "sandboxPath"); //$NON-NLS-1$
		// An empty array is rejected here with its own message before requiredArray runs.
		if (projectsToDelete == null || projectsToDelete.length == 0) {
			throw new IllegalArgumentException("Atleast 1 project to delete must be specified"); //$NON-NLS-1$
		}
		ParmValidation.requiredArray(projectsToDelete, requestName, prefixes, "projectsToDelete"); //$NON-NLS-1$
		// Project paths are rewritten to canonical form relative to the sandbox; this needs
		// sandboxPath to be canonical already, hence the order.
		projectsToDelete = ParmValidation.validRelativeCanonicalPaths(sandboxPath, projectsToDelete, requestName, prefixes, "projectsToDelete"); //$NON-NLS-1$
		// A missing flag is filled in so later code can unbox deleteContent without a null check.
		if (deleteContent == null) {
			this.deleteContent = false;
		}
		
		if (outOfSyncInstructions != null) {
			outOfSyncInstructions.validate(requestName, prefixes, "outOfSyncInstructions"); //$NON-NLS-1$
		}
		
		if (sandboxUpdateDilemmaHandler != null) {
			sandboxUpdateDilemmaHandler.validate(requestName, prefixes, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
		}
	}
}
