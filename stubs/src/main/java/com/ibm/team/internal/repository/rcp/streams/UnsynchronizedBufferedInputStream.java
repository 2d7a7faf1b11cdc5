// Stand-in for the repository client library: a buffered input stream without the locking of the JDK's.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnsynchronizedBufferedInputStream extends FilterInputStream {
	private final byte[] buffer = new byte[8192];
	private int position;
	private int end;

	public UnsynchronizedBufferedInputStream(InputStream in) {
		super(in);
	}

	private boolean fill() throws IOException {
		int n = in.read(buffer, 0, buffer.length);
		position = 0;
		end = Math.max(n, 0);
		return n > 0;
	}

	@Override
	public int read() throws IOException {
		if (position == end && !fill()) {
			return -1;
		}
		return buffer[position++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (position == end) {
			if (len >= buffer.length) {
				return in.read(b, off, len);
			}
			if (!fill()) {
				return -1;
			}
		}
		int n = Math.min(len, end - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		int buffered = end - position;
		if (buffered > 0) {
			int skipped = (int) Math.min(n, buffered);
			position += skipped;
			return skipped;
		}
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return end - position + in.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
