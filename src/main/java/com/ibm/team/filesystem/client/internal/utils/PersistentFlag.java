package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

public class PersistentFlag implements IPersistentFlag {

	// Cached value of state
	private boolean state = false;
	
	// Path to the file
	private File file;
	
	// Logging for bugs
	private Log log;
	
	/**
	 * Create (in cache) a flag, using specified path. File doesn't need to yet exist. 
	 * The cached state is true if the file already exists, false otherwise.
	 * @param file to represent this flag
	 */
	public PersistentFlag(File file) {
		this.file = file;
		// The cached state comes from the file once here; later changes by other processes are not
		// seen by getState.
		this.state = file.exists();
		initializeLogging();
	}
	
	/**
	 * Sets state to the given value and persists it to the filesystem.
	 * @param newState Desired value to set the state.
	 * @return the last state.
	 * @throws IOException 
	 */
	public boolean setState(boolean newState) throws IOException {
		boolean lastState = this.state;
		// The cached state changes before the write, so after a failed write getState reports the
		// requested value.
		this.state = newState;
		final boolean debug = isDebugEnabled();
		if (debug) {
			if (lastState == newState) {
				debug(this.toString() + " already at requested state"); //$NON-NLS-1$
			} else {
				String message = this.toString();
				// Created only so the trace records the caller's stack; it is never thrown.
				IOException e = new IOException(message);
				e.fillInStackTrace();
				debug(message, e);
			}
		}
		try {
			if (newState == true) {
				writeTrue();
			} else {
				writeFalse();
			}
			return lastState;
		} catch (IOException e) {
			if (debug) {
				debug("Write failed for PersistentFlag: " + file.getAbsolutePath(), e); //$NON-NLS-1$
			}
			throw e;
		}
	}
	
	/**
	 * Write to a file, denoting flag is true.
	 * @throws IOException
	 */
	private void writeTrue() throws IOException {
		ensureParents();
		// createNewFile returns false when the file exists, so an existing file is accepted as
		// already true.
		if (!file.createNewFile()) {
			/*
			 * Create has failed.
			 * If the file already exists, do nothing.
			 * If not, that means we are in a bad state
			 */
			if (!file.exists()) {
				throw new IOException (NLS.bind(Messages.PersistentFlag_0, file.getAbsolutePath()));
			}
		}
	}
	
	/**
	 * Delete file, denoting flag is false.
	 * @throws IOException
	 */
	private void writeFalse() throws IOException {
		ensureParents();
		// delete returns false when the file is absent, which already means false.
		if (!file.delete()) {
			/*
			 * Delete has failed.
			 * If the file already DOESN'T exist, do nothing.
			 * If not, that means we are in a bad state
			 */
			if (file.exists()) {
				throw new IOException(NLS.bind(Messages.PersistentFlag_1, file.getAbsolutePath()));
			}
		}
	}
		
	/**
	 * Create parents if they do not already exist.
	 * @throws IOException 
	 */
	private void ensureParents() throws IOException {
		File parent = file.getParentFile();
		if (!parent.exists()) {
			// The mkdirs result is ignored; a failure shows up when the file is created or
			// deleted.
			parent.mkdirs();
		}
	}

	public boolean getState() {
		return this.state;
	}
	
	public String toString() {
		return "PersistentFlag: " + file.getAbsolutePath() + " (" + state + ')';
	}
	
	private void initializeLogging() {
		Log possible = LoggingHelper.getLog(PersistentFlag.class, file.getName());
		// A log is kept only if tracing is on at construction time.
		if (possible != null && possible.isTraceEnabled()) {
			this.log = possible;
		} else {
			this.log = null;
		}
	}
	
	private boolean isDebugEnabled() {
		return log != null && log.isTraceEnabled();
	}
	
	private void debug(String message, IOException e) {
		if (log != null) {
			log.trace(message, e);
		}
	}
	
	private void debug(String message) {
		if (log != null) {
			log.trace(message);
		}
	}
}
