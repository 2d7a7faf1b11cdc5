/*
 * Holds one instruction string, and validate accepts any contents, including null.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsCloseChangeSetsDilemmaHandler implements IValidatingParameterWrapper {

	public String portsInProgressInstruction;

	@Override
	public void validate(String reqName, Object... pname) {
	}
}
