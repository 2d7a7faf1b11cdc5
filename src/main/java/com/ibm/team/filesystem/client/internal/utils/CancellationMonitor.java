/*
 * Passes on only cancellation and blocking to an optional wrapped monitor and drops all task, name
 * and work reports. With no wrapped monitor it keeps its own cancel flag, so callers can still
 * cancel and poll it.
 */
package com.ibm.team.filesystem.client.internal.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.IStatus;

/**
 * This monitor said that it was cancelled if the supplied monitor said that it
 * was cancelled
 */
public class CancellationMonitor implements IProgressMonitorWithBlocking {

    /**
     * May be null; that case decides where cancellation state lives.
     */
    private IProgressMonitor mon;

    /**
     * Read and written only while mon is null; once a monitor is wrapped, this flag is ignored.
     */
    private boolean cancelled;

    public CancellationMonitor(IProgressMonitor mon) {
        this.cancelled = false;
        this.mon = mon;
    }

    public void beginTask(String name, int totalWork) {}

    public void done() {}

    public void internalWorked(double work) {}

    public boolean isCanceled() {
        // Reads from the wrapped monitor when there is one, so a cancel set elsewhere on that
        // monitor shows here too.
        return mon == null ? cancelled : mon.isCanceled();
    }

    public void setCanceled(boolean value) {
        if (mon != null) {
            mon.setCanceled(value);
        } else {
            cancelled = value;
        }
    }

    public void setTaskName(String name) {}

    public void subTask(String name) {}

    public void worked(int work) {}

    public void clearBlocked() {
        // Blocking calls are passed on only when the wrapped monitor supports them; otherwise,
        // including when mon is null, they do nothing.
        if (mon instanceof IProgressMonitorWithBlocking)
        ((IProgressMonitorWithBlocking)mon).clearBlocked();
    }

    public void setBlocked(IStatus reason) {
        if (mon instanceof IProgressMonitorWithBlocking)
        ((IProgressMonitorWithBlocking)mon).setBlocked(reason);
    }
};
