// Stand-in for the file system common library: the line ranges of a hunk of a unified diff.
package com.ibm.team.filesystem.common.internal.patch;

public class HunkRange {
	private final int beforeStart;
	private final int beforeLength;
	private final int afterStart;
	private final int afterLength;

	/** @param beforeStart and afterStart 0-based */
	public HunkRange(int beforeStart, int beforeLength, int afterStart, int afterLength) {
		this.beforeStart = beforeStart;
		this.beforeLength = beforeLength;
		this.afterStart = afterStart;
		this.afterLength = afterLength;
	}

	private static String range(int start, int length) {
		// an empty range names the line before it
		return (length == 0 ? start : start + 1) + "," + length; //$NON-NLS-1$
	}

	/** @return the hunk's header, e.g. "@@ -1,4 +1,5 @@" */
	@Override
	public String toString() {
		return "@@ -" + range(beforeStart, beforeLength) + " +" + range(afterStart, afterLength) + " @@"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
