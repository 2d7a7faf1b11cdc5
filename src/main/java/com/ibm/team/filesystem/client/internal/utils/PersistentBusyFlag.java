package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Persistent, inter-process 'isBusy' flag
 */
public class PersistentBusyFlag {
	/**
	 * The flag file's presence means complete, so busy is stored as false (file absent).
	 */
	private static final boolean BUSY = false;
	private static final boolean COMPLETE = true;
	
	private final IPersistentFlag wrapped;
	
	/**
	 * Construct a persistent 'busy flag' to represent whether or not something is busy.
	 * 
	 * @param file file representing this flag
	 */
	public PersistentBusyFlag(File file) {
		wrapped = new PersistentFlag(file);
	}
	
	/**
	 * Whether this flag is currently busy or not.
	 * 
	 * @return true if the flag is not in the {@link #COMPLETE} state, false otherwise.
	 */
	public boolean isBusy() {
		// A flag whose file is missing, including one never set, reads as busy.
		if (wrapped.getState() == COMPLETE) {
			return false;
		}
		return true;
	}
	
	/**
	 * Set this flag's state to busy
	 * 
	 * <em>Note: it should be followed with a call
	 * to {@link #setComplete} in a finally block.</em>
	 * 
	 * @param multi status container for errors
	 */
	public void setBusy(MultiStatus multi) {
		try {
			wrapped.setState(BUSY);
		} catch (IOException e) {
			// Write failures are collected in the status rather than thrown, so callers continue.
			multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.PersistentBusyFlag_0, this), e));
		}
	}
	
	/**
	 * Set this flag's state to complete. Should always be in a finally block after {@link #setBusy}.
	 * @param multi status container for errors, or null to log them
	 */
	public void setComplete(MultiStatus multi) {
		try {
			wrapped.setState(COMPLETE);
		} catch (IOException e) {
			// A null container is allowed here only, so the finally block can still report
			// failures by logging.
			if (multi == null) {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.PersistentBusyFlag_1, e));
			} else {
				multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.PersistentBusyFlag_2, this), e));
			}
		}
	}	

}
