/*
 * Pairs a caller-supplied comparison form with the original text. Equality and hashing use only
 * the comparison form, so values with different originals match as map keys, while toString
 * returns the original.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.io.Serializable;

public class CaseInsensitiveString implements Serializable {
	private static final long serialVersionUID = 2279805268675559108L;
	
	protected String insensitive;
	
	protected String real;
	
	public CaseInsensitiveString(String insensitive, String real) {
		this.insensitive = insensitive;
		this.real = real;
	}
	
	@Override
	public int hashCode() {
		return insensitive.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(! (obj instanceof CaseInsensitiveString)) return false;
		return ((CaseInsensitiveString)obj).insensitive.equals(insensitive);
	}
	
	@Override
	public String toString() {
		return real;
	}
}
