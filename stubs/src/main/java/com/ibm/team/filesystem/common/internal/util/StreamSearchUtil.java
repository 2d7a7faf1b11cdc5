// Stand-in for the file system common library: searches text read from a reader.
package com.ibm.team.filesystem.common.internal.util;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.SubMonitor;

public class StreamSearchUtil {
	/**
	 * Reads the reader to its end or until the text is found, and closes it.
	 * 
	 * @param size
	 *            the length of the content, for progress
	 * @return true if the content holds the text
	 */
	public static boolean streamContains(Reader reader, long size, String text, SubMonitor monitor) throws IOException {
		SubMonitor progress = SubMonitor.convert(monitor, (int) Math.min(Integer.MAX_VALUE, Math.max(1, size / 4096)));
		try (Reader in = reader) {
			if (text.isEmpty()) {
				return true;
			}
			// the text searched is kept at the start of the buffer between reads
			char[] buffer = new char[Math.max(8192, 2 * text.length())];
			int length = 0;
			for (int n; (n = in.read(buffer, length, buffer.length - length)) != -1;) {
				length += n;
				if (new String(buffer, 0, length).contains(text)) {
					return true;
				}
				int keep = Math.min(length, text.length() - 1);
				System.arraycopy(buffer, length - keep, buffer, 0, keep);
				length = keep;
				progress.worked(1);
			}
			return false;
		} finally {
			progress.done();
		}
	}
}
