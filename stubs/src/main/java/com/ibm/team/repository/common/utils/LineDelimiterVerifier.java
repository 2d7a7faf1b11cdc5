// Stand-in for the repository common library: a reader of text that finds its line delimiters, checks they are alike and converts them.
package com.ibm.team.repository.common.utils;

import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Decodes strictly: bytes that are not text in the encoding fail the read with a
 * {@link java.nio.charset.CharacterCodingException}.
 */
public class LineDelimiterVerifier extends InputStreamReader {
	private final String target;
	private final boolean verify;
	private FileLineDelimiter found;
	private long count;
	private final char[] buffer = new char[8192];
	private int position;
	private int end;
	private String pending = ""; //$NON-NLS-1$
	private int pendingPosition;

	/**
	 * @param delimiter
	 *            the delimiter every line end is given out as (PLATFORM: the platform's); null or
	 *            NONE to give line ends out as they are
	 * @param verify
	 *            whether delimiters unlike the first one raise a {@link ContentLineDelimiterError}
	 */
	public LineDelimiterVerifier(InputStream in, String encoding, FileLineDelimiter delimiter, boolean verify) throws UnsupportedEncodingException {
		super(in, decoder(encoding));
		if (delimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM) {
			delimiter = FileLineDelimiter.getPlatformDelimiter();
		}
		this.target = delimiter == FileLineDelimiter.LINE_DELIMITER_LF ? "\n" : delimiter == FileLineDelimiter.LINE_DELIMITER_CRLF ? "\r\n" : delimiter == FileLineDelimiter.LINE_DELIMITER_CR ? "\r" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.verify = verify;
	}

	private static CharsetDecoder decoder(String encoding) throws UnsupportedEncodingException {
		try {
			Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
			return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		} catch (IllegalCharsetNameException | java.nio.charset.UnsupportedCharsetException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/** @return the delimiter of the lines read so far, NONE while none was read */
	public FileLineDelimiter getLineDelimiter() {
		return found == null ? FileLineDelimiter.LINE_DELIMITER_NONE : found;
	}

	/** @return the number of line ends read so far */
	public long getLineDelimiterCount() {
		return count;
	}

	private int next() throws IOException {
		if (position == end) {
			int n = super.read(buffer, 0, buffer.length);
			if (n <= 0) {
				return -1;
			}
			position = 0;
			end = n;
		}
		return buffer[position++];
	}

	@Override
	public int read() throws IOException {
		char[] one = new char[1];
		return read(one, 0, 1) == -1 ? -1 : one[0];
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			if (pendingPosition < pending.length()) {
				cbuf[off + n++] = pending.charAt(pendingPosition++);
				continue;
			}
			int c = next();
			if (c == -1) {
				break;
			}
			if (c != '\r' && c != '\n') {
				cbuf[off + n++] = (char) c;
				continue;
			}
			FileLineDelimiter kind = FileLineDelimiter.LINE_DELIMITER_LF;
			String delimiter = "\n"; //$NON-NLS-1$
			if (c == '\r') {
				kind = FileLineDelimiter.LINE_DELIMITER_CR;
				delimiter = "\r"; //$NON-NLS-1$
				int d = next();
				if (d == '\n') {
					kind = FileLineDelimiter.LINE_DELIMITER_CRLF;
					delimiter = "\r\n"; //$NON-NLS-1$
				} else if (d != -1) {
					position--;
				}
			}
			if (found == null) {
				found = kind;
			} else if (verify && found != kind) {
				throw new ContentLineDelimiterError("Line " + (count + 1) + " ends with " + kind + ", the lines before with " + found); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			count++;
			pending = target == null ? delimiter : target;
			pendingPosition = 0;
		}
		return n == 0 && len > 0 ? -1 : n;
	}

	@Override
	public boolean ready() throws IOException {
		return pendingPosition < pending.length() || position < end || super.ready();
	}
}
