// Stand-in for the file system common library: reads the two sides of a diff and writes its parts.
package com.ibm.team.filesystem.common.internal.patch;

import java.io.IOException;
import java.io.InputStream;

/**
 * @param <T>
 *            the lines of one side
 */
public abstract class DiffParticipant<T> {
	/** @param optionalCharsetName the encoding of the content, or null */
	public abstract T getRange(InputStream in, String optionalCharsetName) throws IOException;

	public abstract RangeDifference[] getDifferences(T range1, T range2);

	/** @return true if the last line ends with a line delimiter */
	public abstract boolean hasTrailingNL(T range);

	public abstract int numLines(T range);

	protected abstract void writeHeader(String header) throws IOException;

	public abstract void writeHunkRange(HunkRange range) throws IOException;

	public abstract void writeCommonLine(T range, int lineNum) throws IOException;

	public abstract void writeAddedLine(T range, int lineNum) throws IOException;

	public abstract void writeRemovedLine(T range, int lineNum) throws IOException;

	/** Writes the mark that the line just written had no line delimiter. */
	public abstract void writeNoTrailingNL(T range) throws IOException;
}
