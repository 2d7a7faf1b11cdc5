// Stand-in for the file system common library: a run of lines that differs between two texts.
package com.ibm.team.filesystem.common.internal.patch;

public class RangeDifference {
	private final int leftStart;
	private final int leftLength;
	private final int rightStart;
	private final int rightLength;

	/** Lines leftStart.. of the left text are replaced by lines rightStart.. of the right one (0-based). */
	public RangeDifference(int leftStart, int leftLength, int rightStart, int rightLength) {
		this.leftStart = leftStart;
		this.leftLength = leftLength;
		this.rightStart = rightStart;
		this.rightLength = rightLength;
	}

	public int leftStart() {
		return leftStart;
	}

	public int leftLength() {
		return leftLength;
	}

	public int rightStart() {
		return rightStart;
	}

	public int rightLength() {
		return rightLength;
	}
}
