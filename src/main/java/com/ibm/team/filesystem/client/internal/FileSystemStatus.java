/*
 * Turns exceptions and messages into Eclipse status objects that always carry the file system
 * client plugin id. The single-argument getStatusFor inspects the exception type and then, like
 * the shorter overloads, delegates to the five-argument getStatusFor, which decides the shape of
 * the result. If the exception is a CoreException, the result is a MultiStatus with that
 * exception's own status nested as a child. Anything else becomes a plain FileSystemStatus.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemClientException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class FileSystemStatus extends Status implements IFileSystemStatus {

    public static FileSystemStatus FS_STATUS_OK = new FileSystemStatus(IStatus.OK,
            "com.ibm.team.filesystem.client", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Private because callers outside this class use the public constructors or the getStatusFor
     * factories instead.
     */
    private FileSystemStatus(int severity, String pluginId, int code, String message, Throwable exception) {
        super(severity, pluginId, code, message, exception);
    }

    public FileSystemStatus(String message) {
        super(IStatus.ERROR, "com.ibm.team.filesystem.client", 0, message, null); //$NON-NLS-1$
    }

    public FileSystemStatus(int severity, String message) {
        super(severity, "com.ibm.team.filesystem.client", 0, message, null); //$NON-NLS-1$
    }

    public FileSystemStatus(int severity, int code, String message) {
        super(severity, "com.ibm.team.filesystem.client", code, message, null); //$NON-NLS-1$
    }

    public static IStatus getStatusFor(Throwable exception) {
        if (exception instanceof FileSystemClientException) {
            FileSystemClientException e1 = (FileSystemClientException) exception;
            IStatus fscStatus = e1.getStatus();
            // A status that already carries an exception is returned as is; otherwise it is
            // rebuilt with this exception attached.
            boolean hasNestedException = fscStatus.getException() != null;
            // Example: a FileSystemClientException whose status has code 372 and no exception is
            // rebuilt as a MultiStatus with code 372, the same message and severity, the exception
            // attached, and the original status as its child.
            return hasNestedException ? fscStatus : getStatusFor(fscStatus.getSeverity(),
                    "com.ibm.team.filesystem.client", fscStatus.getCode(), fscStatus.getMessage(), exception); //$NON-NLS-1$
        }
        if (exception instanceof CoreException) {
            CoreException e1 = (CoreException) exception;
            IStatus fscStatus = e1.getStatus();
            return getStatusFor(fscStatus.getSeverity(), "com.ibm.team.filesystem.client", //$NON-NLS-1$
                    fscStatus.getCode(), fscStatus.getMessage(), exception);
        }
        // Neither kind of CoreException: the status is ERROR with code 0, and its message is the
        // exception's localized message, which may be null.
        return new FileSystemStatus(IStatus.ERROR, "com.ibm.team.filesystem.client", 0, //$NON-NLS-1$
                exception.getLocalizedMessage(), exception);
    }

    public static IStatus getStatusFor(int severity, String message, Throwable exception) {
        return getStatusFor(severity, "com.ibm.team.filesystem.client", 0, message, exception); //$NON-NLS-1$
    }

    /**
     * The message comes from the exception, so a null exception fails here with a
     * NullPointerException.
     */
    public static IStatus getStatusFor(int severity, int code, Throwable exception) {
        return getStatusFor(severity, "com.ibm.team.filesystem.client", code, //$NON-NLS-1$
                exception.getLocalizedMessage(), exception);
    }

    public static IStatus getStatusFor(int severity, int code, String message,
            Throwable exception) {
        return getStatusFor(severity, "com.ibm.team.filesystem.client", code, message, exception); //$NON-NLS-1$
    }

    public static IStatus getStatusFor(final int severity, String pluginId, int code,
            String message, Throwable exception) {
        if (exception instanceof CoreException) {
            CoreException e1 = (CoreException) exception;
            // The anonymous subclass is needed because the MultiStatus constructor takes no
            // severity, and setSeverity is not called from outside. Example: WARNING requested
            // with an ERROR child gives an ERROR result.
            MultiStatus mstatus = new MultiStatus(pluginId, code, message, exception) {
                /*
                 * Start from the requested severity; adding the nested status may raise it.
                 */
                {
                    setSeverity(severity);
                }

            };
            mstatus.add(e1.getStatus());
            return mstatus;
        }
        return new FileSystemStatus(severity, pluginId, code, message, exception);
    }
}
