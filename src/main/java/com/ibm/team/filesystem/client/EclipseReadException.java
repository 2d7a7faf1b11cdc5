package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IStatus;

/**
 * Exception thrown when errors occur when reading from the  eclipse workspace.
 */
public class EclipseReadException extends FileSystemStatusException {
    private static final long serialVersionUID = 1L;

    /**
     * The status is stored as the exception data and its message becomes this exception's message.
     */
    public EclipseReadException(IStatus status) {
        super(status);
    }
    
    public EclipseReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
