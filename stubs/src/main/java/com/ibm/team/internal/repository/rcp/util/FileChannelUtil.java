// Stand-in for the repository client library: reads of file channels that fill the whole buffer.
package com.ibm.team.internal.repository.rcp.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileChannelUtil {
	/**
	 * Reads from the file at the offset until the buffer is full.
	 *
	 * @param failAtEnd
	 *            whether the end of the file before the buffer is full throws an {@link EOFException}
	 *            (else the read stops there)
	 * @return the number of bytes read
	 */
	public static int readFully(ByteBuffer buffer, long offset, RAFWrapper raf, boolean failAtEnd) throws IOException {
		FileChannel channel = raf.getFile().getChannel();
		int total = 0;
		while (buffer.hasRemaining()) {
			int n = channel.read(buffer, offset + total);
			if (n < 0) {
				if (failAtEnd) {
					throw new EOFException(raf.getFn() + ": " + buffer.remaining() + " bytes missing at " + (offset + total)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			}
			total += n;
		}
		return total;
	}
}
