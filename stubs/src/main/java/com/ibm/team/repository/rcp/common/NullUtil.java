// Stand-in for the repository rich client library: comparisons that allow null.
package com.ibm.team.repository.rcp.common;

public class NullUtil {
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** @return the order of the values, null before all others */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return a.compareTo(b);
	}
}
