// Stand-in for the repository common library: a stream of the bytes of a reader's text, encoded in the reader's encoding.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class ReaderToInputStream extends InputStream {
	private final InputStreamReader reader;
	private final CharsetEncoder encoder;
	private final CharBuffer chars = CharBuffer.allocate(4096);
	private final ByteBuffer bytes = ByteBuffer.allocate(8192);
	private boolean endOfText;
	private boolean flushed;

	public ReaderToInputStream(InputStreamReader reader) {
		this.reader = reader;
		this.encoder = Charset.forName(reader.getEncoding()).newEncoder();
		chars.flip();
		bytes.flip();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!bytes.hasRemaining() && !fill()) {
			return -1;
		}
		int n = Math.min(len, bytes.remaining());
		bytes.get(b, off, n);
		return n;
	}

	/** @return false at the end of the text */
	private boolean fill() throws IOException {
		bytes.clear();
		while (bytes.position() == 0 && !flushed) {
			CoderResult result;
			if (endOfText && !chars.hasRemaining()) {
				result = encoder.flush(bytes);
				flushed = result.isUnderflow();
			} else {
				if (!endOfText) {
					chars.compact();
					int n = reader.read(chars.array(), chars.position(), chars.remaining());
					if (n < 0) {
						endOfText = true;
					} else {
						chars.position(chars.position() + n);
					}
					chars.flip();
				}
				result = encoder.encode(chars, bytes, endOfText);
			}
			if (result.isError()) {
				result.throwException();
			}
		}
		bytes.flip();
		return bytes.hasRemaining();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
