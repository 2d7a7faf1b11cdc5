package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for a request to set the comment of a change set
 */
public final class ParmsSetChangeSetComment implements IValidatingParameterWrapper {
    
    /**
     * The change set to alter the comment of
     */
    public ParmsChangeSet changeSet;
    
    /**
     * The new comment to set on the change set. If omitted, the empty string "" will be used instead.
     */
	public String comment;
	
	@Override
	public void validate(String type, Object... path){
		
		// Must run before the nested validate, which dereferences changeSet.
		ParmValidation.requiredValue(changeSet, type, path, "changeSet"); //$NON-NLS-1$
		changeSet.validate(type, path, "changeSet"); //$NON-NLS-1$
		
		// Null comment is normalized to the empty string here, so code after validate never sees
		// null.
		if (comment == null){
		    comment = ""; //$NON-NLS-1$
		}
	}
}
