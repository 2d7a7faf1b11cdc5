package com.ibm.team.filesystem.client.internal.listen;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.StorageManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class is the JNI layer to the local filesystem
 * listener.
 *
 */
public class LocalFilesystemListener {

    /**
     * Initialize the local filesystem listener
     * @throws CoreException
     */
    public static native void init() throws CoreException;

    /**
     * Enter the event loop for the local filesystem listener.
     * @throws CoreException
     */
    public static native void enterEventLoop() throws CoreException;

    /**
     * Cleanup the local filesystem listener.
     * @throws CoreException
     */
    public static native void dispose() throws CoreException;

    /**
     * Add a directory to listen under
     * @param path
     * @throws CoreException
     */
    public static native void addDirectory(String path) throws CoreException;

    /**
     * Remove a directory to listen under
     * @param path
     * @throws CoreException
     */
    public static native void removeDirectory(String path) throws CoreException;

    /**
     * Add a specific path
     * @param path
     * @throws CoreException
     */
    public static native void addInterestingPath(String path) throws CoreException;

    /**
     * Remove a specific path
     * @param path
     * @throws CoreException
     */
    public static native void removeInterestingPath(String path) throws CoreException;

    // Anything below here is called by native code.

    /**
     * New file system events were found.
     * @param events The paths of the events.
     */
    public static final void newEvents(String[] events)
    {
        // Events are handed straight to the storage manager's listener; this method keeps no state
        // of its own, and the array is passed on as received.
        StorageManager.Listener.newEvents(events);
    }

    /**
     * An error occurred in the listener
     * @param errors The error message
     */
    public static final void addListenerError(String errors)
    {
        // Each native error report becomes one ERROR status under the client plug-in id and is
        // logged rather than thrown, so the listener keeps running after a failure.
        Status s = new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", errors); //$NON-NLS-1$
        LoggingHelper.log(s);
    }
}
