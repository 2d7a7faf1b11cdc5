package com.ibm.team.filesystem.client.internal.ignore;

/**
 * An immutable object representing a string to be matched.
 */
public abstract class IgnorePattern {

	/**
	 * Returns the text the pattern matches against.
	 */
	public abstract String getPattern();
	
	/**
	 * Default is false; subclasses override it.
	 */
	public boolean isGlobal() {
		return false;
	}

}
