/*
 * Keeps the daemon registry's record of registered sandboxes in step with the sharing manager.
 * storeKnownSandboxes schedules a background job that writes the current list once and reports a
 * write failure as an error status. After that, change rewrites the list on the calling thread
 * when an event has reason 9 or 10, and logs any failure.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.repository.common.LogFactory;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SandboxClaimer implements ICopyFileAreaListener {
	private static final Log log = LogFactory.getLog(SandboxClaimer.class.getName());

	private final IFSDaemon daemon;
	
	private final Job initialStorageJob;
	
	public SandboxClaimer(final IFSDaemon fsDaemon) {
		this.daemon=fsDaemon;
		this.initialStorageJob = new Job("Storing Initial Sandbox List") {
			protected IStatus run(IProgressMonitor progress) {
				try {
					daemon.getDaemonRegistry().writeSandboxes(daemon, SharingManager.getInstance().getRegisteredSandboxes(), progress);
				} catch (IDaemonRegistry.DaemonRegistryException e) {
					return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.SandboxClaimer_WRITE_FAILURE, e);
				}
				
				return Status.OK_STATUS;
			}
		};
		
		// A system job does not show in the user's progress views.
		initialStorageJob.setSystem(true);
	}
	
	public void change(ICopyFileAreaEvent[] events) {
		for(ICopyFileAreaEvent event : events) {
			switch(event.getReason()) {
				// reasons 9 and 10 change the set of registered sandboxes
				case 9:
				case 10:
					try {
						daemon.getDaemonRegistry().writeSandboxes(daemon, SharingManager.getInstance().getRegisteredSandboxes(), null);
					} catch (IDaemonRegistry.DaemonRegistryException e) {
						log.error(Messages.SandboxClaimer_WRITE_FAILURE, e);
					}
					// One write covers the whole batch, so the method returns after the first
					// matching event instead of writing once per event.
					return;
				default:
					continue;
			}
		}
	}

	public void storeKnownSandboxes() {
		// Returns at once; the write happens later on a job thread.
		initialStorageJob.schedule();
	}

	
}
