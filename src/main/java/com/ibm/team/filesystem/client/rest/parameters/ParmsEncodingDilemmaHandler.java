package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsEncodingDilemmaHandler implements IValidatingParameterWrapper {
	
	public String generalEncodingErrorInstruction;
	public Boolean performDefaultHandling;
	public ParmsEncodingErrorInstructions[] encodingErrorInstructions;
	
	/**
	 * Called to validate the content of this object.
	 * @param requestName - The name of the request
	 * @param prefixes - An array of parent names
	 */
	public void validate(String requestName, Object... prefixes) {
		// A missing general instruction becomes "continue"; unlike some other handlers, "no" is
		// also accepted here.
		if (generalEncodingErrorInstruction == null) generalEncodingErrorInstruction = "continue"; //$NON-NLS-1$
		ParmValidation.inEnum(generalEncodingErrorInstruction, requestName, new String[] { "continue", "cancel", "fail", "no"}, prefixes, "generalEncodingErrorInstruction"); //$NON-NLS-1$
		
    	// Default handling is on unless it is turned off explicitly.
    	if (performDefaultHandling == null) {
    		performDefaultHandling = true;
    	}
    	
    	if (encodingErrorInstructions != null) {
			for (int i=0; i<encodingErrorInstructions.length; ++i) {
				// Each entry receives its index, so errors from its path and encoding checks can
				// identify which instruction failed.
				encodingErrorInstructions[i].validate(requestName, prefixes, "encodingErrorInstructions", i); //$NON-NLS-1$
			}	
    	}
	}
}
