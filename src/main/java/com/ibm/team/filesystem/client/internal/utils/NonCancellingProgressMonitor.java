/*
 * Wraps a progress monitor so it always reports not cancelled and ignores cancel requests, while
 * ProgressMonitorWrapper forwards other calls.
 */
package com.ibm.team.filesystem.client.internal.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class NonCancellingProgressMonitor extends ProgressMonitorWrapper {

	public NonCancellingProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public boolean isCanceled() {
		// The wrapped monitor's own cancel state is never consulted.
		return false;
	}
	@Override
	public void setCanceled(boolean b) {
		// do nothing
	}
	
}
