/*
 * Wraps a list of single resource moves and validates each entry in array order.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsMoveResources implements IValidatingParameterWrapper {
	/**
	 * the pairs of source and dest for move
	 */
	public ParmsMoveResource[] moves;
	/**
	 * Constructor for ParmsMoveResources
	 */
	public ParmsMoveResources() {
	}
	/**
	 * Constructor for ParmsMoveResources
	 */
	public ParmsMoveResources(ParmsMoveResource... moves) {
		this.moves = moves;
	}
	
	@Override
	public void validate(String errorPrefix, Object... paramName) {
		for (int i = 0; i < moves.length; i++) {
			// Each entry must be non-null before its own validate runs; that validate replaces the
			// entry's paths with their canonical forms.
			ParmValidation.requiredValue(moves[i], errorPrefix, paramName, "moves", i);
			moves[i].validate(errorPrefix, paramName, "moves", i);
		}
	}

}
