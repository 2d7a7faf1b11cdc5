// Stand-in for the source-control common library: the flags of snapshot creation.
package com.ibm.team.scm.common;

public final class BaselineSetFlags {
	/** Creates new baselines (1), even for unchanged components (2), of the listed components only (4). */
	private static final int ALL = 1 | 2 | 4;

	private BaselineSetFlags() {
	}

	public static boolean isValid(int flags) {
		return (flags & ~ALL) == 0;
	}
}
