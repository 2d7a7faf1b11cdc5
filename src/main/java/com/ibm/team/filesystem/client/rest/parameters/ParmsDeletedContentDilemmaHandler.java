package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Used during deletes and accepts to indicate how to handle deleted content
 */
public class ParmsDeletedContentDilemmaHandler implements IValidatingParameterWrapper {
	/**
	 * CONTINUE - (Default) - when deleted content detected force delete of some matching content
	 * CANCEL - when deleted content detected cancel the request
	 * FAIL - when deleted content detected fail the request
	 */
	public String deletedContentDirection;
	
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		// A missing direction becomes "continue", which is the documented default; only explicit
		// values are checked against the list.
		if( deletedContentDirection == null ) {
			deletedContentDirection = "continue";
		} else {
			ParmValidation.inEnum(deletedContentDirection, requestName, new String[] {"continue", "cancel", "fail"}, prefixes, "deletedContentDirection"); //$NON-NLS-1$
		}
	}
}
