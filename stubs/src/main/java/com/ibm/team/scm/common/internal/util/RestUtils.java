// Stand-in for the source-control common library: helpers for the parameters of REST calls.
package com.ibm.team.scm.common.internal.util;

public final class RestUtils {
	private RestUtils() {
	}

	/** @return true when the parameter has a non-empty value */
	public static boolean isSet(String value) {
		return value != null && !value.isEmpty();
	}
}
