package com.ibm.team.filesystem.client.internal.utils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A runnable that reports its progress to a monitor.
 */
public interface IRunnableWithProgress {
    /**
     * Work that reports its progress to the monitor. Failures of the work itself are wrapped in
     * InvocationTargetException.
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
