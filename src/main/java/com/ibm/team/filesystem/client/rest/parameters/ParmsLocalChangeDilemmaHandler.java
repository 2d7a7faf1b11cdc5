package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsLocalChangeDilemmaHandler implements IValidatingParameterWrapper{
	/**
	 * Determines the action to be taken in the event of a dilemma encountering.  Defaults to "fail".
	 * May be "continue", "cancel" or "fail".
	 */
	public String localChangeDirection;

	@Override
	public void validate(String operation, Object... path) {
		// Null defaults to "fail"; any other value must be "continue", "cancel" or "fail".
		if(localChangeDirection == null){
			localChangeDirection = "fail";
		}else{
			ParmValidation.inEnum(localChangeDirection, operation, new String[] { "continue", "cancel", "fail" }, path, "localChangeDirection");
		}
	}
}
