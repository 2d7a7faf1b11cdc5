package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsLockDilemmaHandler implements IParameterWrapper{
	/**
	 * What to do if the current user doesn't own the file lock.
	 * Possible values: "continue", "cancel", "fail", "no"
	 */
	public String currentUserDoesntOwnLock;

	/**
	 * What to do if an incoming change affects a file to lock.
	 * Possible values: "continue", "cancel"
	 */
	public String incomingChangeAffectsFileToLock;

	/**
	 * Both values go to inEnum without a null check; whether null passes depends on inEnum.
	 */
	public void validate(String operation, Object... path) {
		ParmValidation.inEnum(currentUserDoesntOwnLock, operation, new String[] { "continue", "cancel", "fail", "no" }, path, "currentUserDoesntOwnLock");
		ParmValidation.inEnum(incomingChangeAffectsFileToLock, operation, new String[] { "continue", "cancel", }, path, "incomingChangeAffectsFileToLock");
	}

}
