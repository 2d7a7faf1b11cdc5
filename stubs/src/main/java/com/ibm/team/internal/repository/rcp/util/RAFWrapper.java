// Stand-in for the repository client library: a random access file that can be closed and opened again.
package com.ibm.team.internal.repository.rcp.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RAFWrapper {
	private final File fn;
	private final String mode;
	private RandomAccessFile file;

	/** @param mode as for {@link RandomAccessFile}: "r", "rw", ... */
	public RAFWrapper(File fn, String mode) throws FileNotFoundException {
		this.fn = fn;
		this.mode = mode;
		this.file = new RandomAccessFile(fn, mode);
	}

	/** @return the open file */
	public RandomAccessFile getFile() {
		return file;
	}

	public File getFn() {
		return fn;
	}

	/** Opens the file again, in the same mode, after it was closed. */
	public void reopen() throws IOException {
		file.close();
		file = new RandomAccessFile(fn, mode);
	}
}
