/*
 * Wraps a string so that equality and hashing use a comparison key: the string itself when
 * case-sensitive, or else LocaleUtil's filesystem normalization of it. toString still returns the
 * original text.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.scm.common.LocaleUtil;

/**
 * 
 * Simple wrapper class that allows use in case-sensitive / case-insensitive
 * contexts.
 * 
 */
public class StringWrapper {
	private final String s;
	private String comparisonString;

	public StringWrapper(String s, boolean caseSensitive) {
		this.s = s;
		if (caseSensitive) {
			comparisonString = s;
		} else {
			comparisonString = LocaleUtil.fileSystemNormalization(s);
		}
	}

	@Override
	public int hashCode() {
		return comparisonString.hashCode();
	}

	@Override
	public String toString() {
		return s;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof StringWrapper))
			return false;
		// Only the comparison keys are compared, so wrappers built with different case settings
		// can still be equal.
		return ((StringWrapper) obj).comparisonString.equals(comparisonString);
	}
}
