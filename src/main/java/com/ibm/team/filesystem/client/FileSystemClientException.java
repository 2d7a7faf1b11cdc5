package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Exception Class for File System API. This FileSystemClientException extends CoreException, so
 * clients can handle it within try/catch blocks and get the details of the failure from its
 * status.
 */
public class FileSystemClientException extends CoreException {

    private static final long serialVersionUID = 1L;

    /**
     * The status carries severity, code, message and any nested exception; this class adds no
     * state of its own.
     */
    public FileSystemClientException(IStatus status) {
        super(status);
    }

    /**
     * Returns the cause of this exception, or the exception of its status if no cause was set.
     * 
     * @return the cause, which may be <code>null</code>
     */
    @Override
    public Throwable getCause() {
        // An explicitly set cause wins; otherwise the status exception is reported, so callers
        // walking cause chains still reach the underlying failure.
        return super.getCause() == null ? getStatus().getException() : super.getCause();
    }

    /**
     * Returns a string representation of this exception suitable for debugging, not for
     * presentation to end users. The string representation includes the class name of this
     * exception and the string representation of its status.
     * 
     * @return human-readable string representation
     */
    @Override
    public String toString() {
        // The first array fills the message placeholders in order: class name, then status text.
        // The empty array supplies no extra arguments.
        return NLS.bind(Messages.FileSystemClientException_0,
                new Object[] { this.getClass().getName(), getStatus().toString() }, new Object[0]);
    }

}
