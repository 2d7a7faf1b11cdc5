/*
 * Pairs a comparison key with a display string: equality and hashing use only the key and toString
 * returns the display form, so ("a.txt","A.TXT") equals ("a.txt","a.TXT"). The key is not folded
 * here; callers supply it.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.io.Serializable;

public class CaseInsensitiveString implements Serializable {

	private static final long serialVersionUID = 2279805268675559108L;
	protected String insensitive, real;
	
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
		if (!(obj instanceof CaseInsensitiveString))
			return false;
		return ((CaseInsensitiveString)obj).insensitive.equals(this.insensitive);
	}
	
	@Override
	public String toString() {
		return real;
	}
}
