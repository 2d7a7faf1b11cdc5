/*
 * Forwards progress to the wrapped monitor but drops task-name and subtask updates. Work and
 * completion still reach the wrapped monitor, while its labels stay as they were.
 */
package com.ibm.team.filesystem.client.internal.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class SilentProgressMonitor extends ProgressMonitorWrapper {
	public SilentProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public void setTaskName(String name) {
	}
	
	@Override
	public void subTask(String name) {
	}
	
}
