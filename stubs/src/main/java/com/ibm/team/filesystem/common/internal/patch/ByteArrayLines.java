// Stand-in for the file system common library: the lines of some content as bytes, and their differences to other lines.
package com.ibm.team.filesystem.common.internal.patch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ByteArrayLines {
	/** The longest common subsequence of the lines of two contents. */
	public static class LCS {
		private final List<RangeDifference> differences;

		private LCS(List<RangeDifference> differences) {
			this.differences = differences;
		}

		/** @return the runs of lines not in the common subsequence, in order */
		public RangeDifference[] getDifferences() {
			return differences.toArray(new RangeDifference[differences.size()]);
		}
	}

	private final List<byte[]> lines = new ArrayList<>();
	private final boolean trailingNL;

	/** Reads the stream to its end and closes it; each line keeps its LF (and a CR before it). */
	public ByteArrayLines(InputStream in) throws IOException {
		byte[] bytes;
		try (InputStream stream = in) {
			bytes = stream.readAllBytes();
		}
		int start = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '\n') {
				lines.add(Arrays.copyOfRange(bytes, start, i + 1));
				start = i + 1;
			}
		}
		if (start < bytes.length) {
			lines.add(Arrays.copyOfRange(bytes, start, bytes.length));
		}
		trailingNL = start == bytes.length;
	}

	/** @return the line, with its delimiter */
	public byte[] get(int lineNum) {
		return lines.get(lineNum);
	}

	public int numLines() {
		return lines.size();
	}

	public boolean hasTrailingNL() {
		return trailingNL;
	}

	/** @return the common lines of these (left) and the other (right) lines, by Myers' algorithm */
	public LCS lcs(ByteArrayLines other) {
		Map<String, Integer> ids = new HashMap<>();
		int[] a = ids(ids), b = other.ids(ids);
		int n = a.length, m = b.length, max = n + m, offset = max + 1;
		List<int[]> trace = new ArrayList<>();
		int[] v = new int[2 * max + 3];
		int found = -1;
		for (int d = 0; d <= max && found < 0; d++) {
			// only the diagonals the way back may look at: -d-1 .. d+1
			trace.add(Arrays.copyOfRange(v, offset - d - 1, offset + d + 2));
			for (int k = -d; k <= d; k += 2) {
				int x = k == -d || k != d && v[offset + k - 1] < v[offset + k + 1] ? v[offset + k + 1] : v[offset + k - 1] + 1;
				int y = x - k;
				while (x < n && y < m && a[x] == b[y]) {
					x++;
					y++;
				}
				v[offset + k] = x;
				if (x >= n && y >= m) {
					found = d;
					break;
				}
			}
		}
		// walk the trace back, collecting the runs of removed and added lines
		List<RangeDifference> result = new ArrayList<>();
		int x = n, y = m;
		for (int d = found; d > 0; d--) {
			int[] prev = trace.get(d);
			int k = x - y, at = d + 1;
			int prevK = k == -d || k != d && prev[at + k - 1] < prev[at + k + 1] ? k + 1 : k - 1;
			int prevX = prev[at + prevK], prevY = prevX - prevK;
			while (x > prevX && y > prevY) {
				x--;
				y--;
			}
			// one line removed (x moved) or added (y moved)
			int leftStart = prevX, rightStart = prevY;
			RangeDifference last = result.isEmpty() ? null : result.get(result.size() - 1);
			if (last != null && last.leftStart() == x && last.rightStart() == y) {
				result.set(result.size() - 1, new RangeDifference(leftStart, last.leftLength() + x - prevX, rightStart, last.rightLength() + y - prevY));
			} else {
				result.add(new RangeDifference(leftStart, x - prevX, rightStart, y - prevY));
			}
			x = prevX;
			y = prevY;
		}
		Collections.reverse(result);
		return new LCS(result);
	}

	private int[] ids(Map<String, Integer> ids) {
		int[] result = new int[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.computeIfAbsent(new String(lines.get(i), StandardCharsets.ISO_8859_1), key -> ids.size());
		}
		return result;
	}
}
