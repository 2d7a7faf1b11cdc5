package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsDeliverDilemmaHandler implements IParameterWrapper {
	
	
	/**
	 * default(continue)
	 * Used when delivering components.
	 * 
	 * Values should be from the choices list. ("continue" "no" "cancel" "fail")
	 */
	public String flowComponents;

	
	/**
	 * default(continue)
	 * 
	 * Values should be from the choices list. ("cancel","continue","fail")
	 *       
	 */
	public String flowToNonDefault;
	/**
	 * Values should be from the choices list.("continue" "no" "cancel" "fail")
	 *       default(fail)
	 */
	public String flowWithIncomingReplace;
	
	public String multipleParticipantsDirection;
	
	public void validate(String requestName, Object... prefixes) {
		// Defaults are filled in before the enum checks, so a missing value always passes.
		// flowWithIncomingReplace defaults to "fail" rather than "continue".
		if( flowComponents == null ) {
			flowComponents = "continue";
		}
		if( flowToNonDefault == null ) {
			flowToNonDefault = "continue";
		}
		if( flowWithIncomingReplace == null ) {
			flowWithIncomingReplace = "fail";
		}
		ParmValidation.inEnum(flowComponents, requestName, new String[] {"continue" , "no" , "cancel",  "fail"}, prefixes, "flowComponents"); //$NON-NLS-1$
		// flowToNonDefault does not accept "no", unlike the other two settings.
		ParmValidation.inEnum(flowToNonDefault, requestName, new String[] {"continue", "cancel", "fail"}, prefixes, "flowToNonDefault"); //$NON-NLS-1$
		ParmValidation.inEnum(flowWithIncomingReplace, requestName, new String[] {"continue","no", "cancel", "fail"}, prefixes, "flowWithIncomingReplace"); //$NON-NLS-1$
	}

}
