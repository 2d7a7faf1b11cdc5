// Stand-in for the file system common library: writes the unified diff of a file change.
package com.ibm.team.filesystem.common.internal.patch;

import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CreateDiffUtil {
	/** Written after a last line that has no line delimiter. */
	public static final byte[] NO_TRAILING_NL = "\n\\ No newline at end of file\n".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

	private static final int CONTEXT = 3;

	/** @return the "---" and "+++" lines naming the two sides; a missing side is /dev/null */
	public static String getFilePatchHeader(String beforePath, String afterPath, Date beforeDate, Date afterDate) {
		return "--- " + side(beforePath, beforeDate) + "+++ " + side(afterPath, afterDate); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String side(String path, Date date) {
		String text = path == null ? "/dev/null" : path; //$NON-NLS-1$
		if (date != null) {
			text += '\t' + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSSS Z", Locale.ENGLISH).format(date); //$NON-NLS-1$
		}
		return text + '\n';
	}

	/** Writes the diff of the contents of the change's states; nothing if they have the same lines. */
	public static <T> void writeDiff(DiffParticipant<T> participant, FileChange change, ResolvedConfigurationChangePaths paths, IProgressMonitor monitor) throws IOException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		T left = read(participant, change.getInitial(), progress.newChild(1));
		T right = read(participant, change.getFinal(), progress.newChild(1));
		RangeDifference[] differences = participant.getDifferences(left, right);
		if (differences.length == 0) {
			return;
		}
		String beforePath = change.getInitial().isDeleted() ? null : paths.computePath(change.getSiloedItemId(), true, progress.newChild(1)).toPath().toString();
		String afterPath = change.getFinal().isDeleted() ? null : paths.computePath(change.getSiloedItemId(), false, progress.newChild(1)).toPath().toString();
		participant.writeHeader(getFilePatchHeader(beforePath, afterPath, change.getInitial().getDate(), change.getFinal().getDate()));
		int leftLines = participant.numLines(left), rightLines = participant.numLines(right);
		for (int first = 0; first < differences.length;) {
			// a hunk takes the differences whose context lines touch
			int last = first;
			while (last + 1 < differences.length && differences[last + 1].leftStart() - (differences[last].leftStart() + differences[last].leftLength()) <= 2 * CONTEXT) {
				last++;
			}
			int leftStart = Math.max(0, differences[first].leftStart() - CONTEXT);
			int rightStart = Math.max(0, differences[first].rightStart() - CONTEXT);
			int leftEnd = Math.min(leftLines, differences[last].leftStart() + differences[last].leftLength() + CONTEXT);
			int rightEnd = Math.min(rightLines, differences[last].rightStart() + differences[last].rightLength() + CONTEXT);
			participant.writeHunkRange(new HunkRange(leftStart, leftEnd - leftStart, rightStart, rightEnd - rightStart));
			int l = leftStart, r = rightStart;
			for (int i = first; i <= last; i++) {
				RangeDifference difference = differences[i];
				for (; l < difference.leftStart(); l++, r++) {
					participant.writeCommonLine(left, l);
					noTrailingNL(participant, left, l, leftLines);
				}
				for (; l < difference.leftStart() + difference.leftLength(); l++) {
					participant.writeRemovedLine(left, l);
					noTrailingNL(participant, left, l, leftLines);
				}
				for (; r < difference.rightStart() + difference.rightLength(); r++) {
					participant.writeAddedLine(right, r);
					noTrailingNL(participant, right, r, rightLines);
				}
			}
			for (; l < leftEnd; l++, r++) {
				participant.writeCommonLine(left, l);
				noTrailingNL(participant, left, l, leftLines);
			}
			first = last + 1;
		}
	}

	private static <T> void noTrailingNL(DiffParticipant<T> participant, T range, int line, int lines) throws IOException {
		if (line == lines - 1 && !participant.hasTrailingNL(range)) {
			participant.writeNoTrailingNL(range);
		}
	}

	private static <T> T read(DiffParticipant<T> participant, FileState state, IProgressMonitor monitor) throws IOException {
		try (InputStream in = state.getContents().getInputStream(monitor)) {
			return participant.getRange(in, state.getCharacterEncoding());
		}
	}
}
