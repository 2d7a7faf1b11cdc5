// Stand-in for the repository common library: a temporary store of bytes, in memory while small and in a temporary file beyond.
package com.ibm.team.repository.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/** Write the bytes, close, then read them back as often as needed; dispose frees them. */
public class TemporaryOutputStream extends OutputStream implements DisposableInputStreamProvider {
	/** Up to this many bytes stay in memory. */
	private static final int MEMORY_LIMIT = 1 << 20;

	private ByteArrayOutputStream memory;
	private File file;
	private OutputStream fileOut;

	private TemporaryOutputStream(long size) throws IOException {
		if (size > MEMORY_LIMIT) {
			toFile();
		} else {
			memory = new ByteArrayOutputStream((int) Math.max(size, 32));
		}
	}

	/** @param size the number of bytes that will be written */
	public static TemporaryOutputStream getTemporaryOutputStream(long size) throws IOException {
		return new TemporaryOutputStream(size);
	}

	/** @param estimatedSize about the number of bytes that will be written */
	public static TemporaryOutputStream getEstimatedSizeTemporaryOutputStream(long estimatedSize) throws IOException {
		return new TemporaryOutputStream(estimatedSize);
	}

	/** @return the bytes of the stream, read to its end (the stream is not closed) */
	public static DisposableInputStreamProvider createLocalBuffer(InputStream in, IProgressMonitor monitor) throws IOException {
		TemporaryOutputStream buffer = new TemporaryOutputStream(0);
		try {
			in.transferTo(buffer);
			buffer.close();
		} catch (IOException | RuntimeException | Error e) {
			buffer.dispose();
			throw e;
		}
		return buffer;
	}

	private void toFile() throws IOException {
		file = File.createTempFile("temporary", ".bytes"); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		fileOut = new BufferedOutputStream(new FileOutputStream(file));
		if (memory != null) {
			memory.writeTo(fileOut);
			memory = null;
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (memory != null && memory.size() + len > MEMORY_LIMIT) {
			toFile();
		}
		if (memory != null) {
			memory.write(b, off, len);
		} else if (fileOut != null) {
			fileOut.write(b, off, len);
		} else {
			throw new IOException("Stream closed"); //$NON-NLS-1$
		}
	}

	@Override
	public void flush() throws IOException {
		if (fileOut != null) {
			fileOut.flush();
		}
	}

	@Override
	public void close() throws IOException {
		if (fileOut != null) {
			fileOut.close();
			fileOut = null;
		}
	}

	/** Closes the stream for writing and opens the bytes written for reading. */
	public InputStream getInputStream(IProgressMonitor monitor) throws IOException {
		close();
		if (memory != null) {
			return new ByteArrayInputStream(memory.toByteArray());
		}
		if (file == null) {
			throw new IOException("Disposed"); //$NON-NLS-1$
		}
		return new BufferedInputStream(new FileInputStream(file));
	}

	public void dispose() throws IOException {
		close();
		memory = null;
		if (file != null) {
			File toDelete = file;
			file = null;
			if (toDelete.exists() && !toDelete.delete()) {
				throw new IOException("Cannot delete " + toDelete); //$NON-NLS-1$
			}
		}
	}
}
