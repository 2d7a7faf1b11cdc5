package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsMissingStorageMergerDilemmaHandler implements IParameterWrapper {
	/**
	 * Instruction for handling a merge operation that fails due to missing file storage in the workspace being merged
	 * 
	 * one of "continue", "fail" or "cancel"
	 * 
	 * default: fail
	 */
	public String generalStorageMergerInstruction;
	
	/**
	 * a general filter indicating which content type to use for storage merging
	 * valid only if {@link #generalStorageMergerInstruction} is "continue"
	 */
	public String generalContentType;
	
	/**
	 * a set of specific storage merger instructions
	 */
	public ParmsStorageMergerInstructions[] storageMergerInstructions;
	
	/**
	 * Fills in the default before the enum check, so a missing instruction validates as "fail" and
	 * the field is left changed on this object.
	 */
	public void validate(String errorPrefix, Object... paramName) {
		/*
		 * general storage merger instruction
		 */
		if (generalStorageMergerInstruction == null) {
			generalStorageMergerInstruction = "fail";
		}
				
		ParmValidation.inEnum(generalStorageMergerInstruction, errorPrefix, new String[] {"continue","fail","cancel" }, paramName, "generalStorageMergerInstruction");
		// Runs after the enum check, so the instruction is known to be one of the three values
		// here; a content type paired with "fail" or "cancel" is rejected.
		if (generalContentType != null && !generalStorageMergerInstruction.equals("continue")) {
			throw new IllegalArgumentException("generalContentType can only be specified when generalStorageMergerInstruction is 'continue'");
		} 
		
		if ( storageMergerInstructions != null ) {
			for (int i=0;i<storageMergerInstructions.length;i++) {
				// Each entry must be present before its own validate is called, otherwise a null
				// element would throw a NullPointerException instead of a named parameter error.
				ParmValidation.requiredValue(storageMergerInstructions[i], errorPrefix, paramName, "storageMergerInstructions", i);
				storageMergerInstructions[i].validate(errorPrefix, paramName, "storageMergerInstructions",i);
			}
		}
		
	}

}
