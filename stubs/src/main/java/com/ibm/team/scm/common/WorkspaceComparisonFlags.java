// Stand-in for the source-control common library: the flags of workspace comparisons.
package com.ibm.team.scm.common;

public final class WorkspaceComparisonFlags {
	/** The flags take the ten lowest bits. */
	private static final int ALL = 0x3FF;

	private WorkspaceComparisonFlags() {
	}

	public static boolean isValid(int flags) {
		return (flags & ~ALL) == 0;
	}
}
