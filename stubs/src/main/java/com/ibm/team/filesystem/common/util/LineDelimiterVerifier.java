// Stand-in for the file system common library: a reader that decodes file content, rewrites its line delimiters and counts them.
package com.ibm.team.filesystem.common.util;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Reads the content as characters of the given encoding (malformed input fails with a
 * CharacterCodingException) and gives every LF, CRLF or CR out as the target delimiter. A verifying
 * reader fails with a {@link ContentLineDelimiterError} when the content mixes delimiters.
 */
public class LineDelimiterVerifier extends InputStreamReader {
	private final String target;
	private final boolean verify;
	private final char[] buffer = new char[8192];
	private int position;
	private int limit;
	private int pending = -1;
	private FileLineDelimiter found;
	private long count;

	/**
	 * @param target
	 *            the delimiter to write; NONE keeps each delimiter as read
	 * @param verify
	 *            whether mixed delimiters fail the read
	 */
	protected LineDelimiterVerifier(InputStream in, String encoding, FileLineDelimiter target, boolean verify) throws UnsupportedEncodingException {
		super(in, decoder(encoding));
		this.target = text(target == FileLineDelimiter.LINE_DELIMITER_PLATFORM ? FileLineDelimiter.getPlatformDelimiter() : target);
		this.verify = verify;
	}

	private static CharsetDecoder decoder(String encoding) throws UnsupportedEncodingException {
		try {
			return Charset.forName(encoding).newDecoder();
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	private static String text(FileLineDelimiter delimiter) {
		switch (delimiter) {
		case LINE_DELIMITER_LF:
			return "\n"; //$NON-NLS-1$
		case LINE_DELIMITER_CRLF:
			return "\r\n"; //$NON-NLS-1$
		case LINE_DELIMITER_CR:
			return "\r"; //$NON-NLS-1$
		default:
			return null;
		}
	}

	/** @return the delimiter found in the content read so far: NONE while none was read */
	public FileLineDelimiter getLineDelimiter() {
		return found == null ? FileLineDelimiter.LINE_DELIMITER_NONE : found;
	}

	/** @return the number of line delimiters read so far */
	public long getLineDelimiterCount() {
		return count;
	}

	@Override
	public int read() throws IOException {
		char[] one = new char[1];
		return read(one, 0, 1) < 0 ? -1 : one[0];
	}

	@Override
	public int read(char[] chars, int offset, int length) throws IOException {
		int n = 0;
		while (n < length) {
			if (pending >= 0) {
				chars[offset + n++] = (char) pending;
				pending = -1;
				continue;
			}
			int c = next();
			if (c < 0) {
				break;
			}
			if (c == '\n' || c == '\r') {
				FileLineDelimiter kind = FileLineDelimiter.LINE_DELIMITER_LF;
				if (c == '\r') {
					kind = FileLineDelimiter.LINE_DELIMITER_CR;
					if (position >= limit) {
						fill();
					}
					if (position < limit && buffer[position] == '\n') {
						position++;
						kind = FileLineDelimiter.LINE_DELIMITER_CRLF;
					}
				}
				count++;
				if (found == null) {
					found = kind;
				} else if (verify && found != kind) {
					throw new ContentLineDelimiterError("The content mixes " + found.asQuery() + " and " + kind.asQuery() + " line delimiters"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				String out = target == null ? text(kind) : target;
				chars[offset + n++] = out.charAt(0);
				if (out.length() > 1) {
					pending = out.charAt(1);
				}
			} else {
				chars[offset + n++] = (char) c;
			}
		}
		return n == 0 && length > 0 ? -1 : n;
	}

	private int next() throws IOException {
		if (position >= limit) {
			fill();
		}
		return position < limit ? buffer[position++] : -1;
	}

	private void fill() throws IOException {
		position = 0;
		do {
			limit = super.read(buffer, 0, buffer.length);
		} while (limit == 0);
	}
}
