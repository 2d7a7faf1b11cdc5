package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * An exception containing a filesystem operation status.
 * 
 */
public class FileSystemStatusException extends FileSystemException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates an exception with an IStatus of severity <code>IStatus.ERROR</code> with the given message and throwable.
     * @param message - the exception message
     * @param e - the throwable
     */
    public FileSystemStatusException(String message, Throwable e) {
        super(message, e);
        // The status carries the same message and cause, so getStatus is never null for this
        // constructor.
        IStatus status = new Status(IStatus.ERROR, FileSystemCore.ID, message, e);
        setExtraData("exceptionData", status); //$NON-NLS-1$
    }
    
    /**
     * Creates an exception with the status of a CoreException and the supplied message.  If no message is supplied,
     * the message from the CoreException is used.
     * @param message
     * @param cause
     * @return the new exception
     */
    public static FileSystemStatusException fromCoreException(String message, CoreException cause) {
        if (message == null)
            message = cause.getMessage();
        // The core status becomes the single child of a MultiStatus, so printing shows it under
        // "Contains : 0".
        return new FileSystemStatusException(new MultiStatus(FileSystemCore.ID, 0, new IStatus[]{cause.getStatus()}, message, cause));
    }
    
    /**
     * Creates an exception with an IStatus with the given severity. The status refers to this exception.
     * @param severity - an IStatus severity.
     * @param message - the exception message
     * @param e - the throwable
     */
    public FileSystemStatusException(int severity, String pluginID, String message, Throwable e) {
        super(message, e);
        // The status points at this exception; e is kept as the cause.
        IStatus status = new Status(severity, pluginID, message, this);
        setExtraData("exceptionData", status); //$NON-NLS-1$
    }

    /**
     * Creates an exception wrapping the given status with an origin
     * indicating where the error occured
     *
     * @param origin - the origin of exception 
     * @param status - the status of the exception
     */
    public FileSystemStatusException(Object origin, IStatus status) {
        super(origin, status.getMessage());
        setExtraData("exceptionData", status); //$NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     * This is overridden to fall back to the exception of the status
     */
    @Override
    public Throwable getCause() {
        // Without a direct cause, the status exception is reported as the cause; this may be this
        // exception itself.
        if (super.getCause() == null)
            return getStatus().getException();
        return super.getCause();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return NLS.bind(Messages.FileSystemClientException_0, new Object[] {getClass().getName(), getStatus().toString()});
    }

    /**
     * Returns the status associated with this exception
     * @return - the status associated with this exception
     */
    public final IStatus getStatus() {
        // The status lives in the extra data under "exceptionData"; anything else stored there
        // yields null.
        Object extraData = getExtraData("exceptionData"); //$NON-NLS-1$
        if (extraData instanceof IStatus)
            return (IStatus) extraData;
        
        return null;
    }

    /** 
     * {@inheritDoc}
     * @see java.lang.Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);

    }

    /** 
     * {@inheritDoc}
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    @Override
    public void printStackTrace(PrintStream output) {
        // Locking the stream keeps the trace, status details and children together when several
        // threads print.
        synchronized (output) {
            super.printStackTrace(output);
            IStatus status = getStatus();
            if (status.getException() != null) {
                // Skips the status exception when it is already the cause, so it is not printed
                // twice.
                if (status.getException() != getCause() && status.getException() != this) {
                    output.print(getClass().getName() + " : " + status.getMessage() + " [" + status.getCode() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    status.getException().printStackTrace(output);
                }
            }
            printChildrenStatus("Contains : ", status, output); //$NON-NLS-1$
        }
    }

    /**
     * Prints the children stack of the status
     * @param level - the nesting level
     * @param status - the status containing the children
     * @param output - the print stream
     */
    private void printChildrenStatus(String level, IStatus status, PrintStream output) {
        IStatus[] children = status.getChildren();
        if (children == null || children.length == 0)
            return;

        for (int i = 0; i < children.length; i++) {
            // Child labels nest by index: the second child of the first child prints as "Contains
            // : 0.1".
            String currentLevel = level + i;
            output.println(currentLevel + " " + children[i].getMessage()); //$NON-NLS-1$
            Throwable throwable = children[i].getException();
            if (throwable != null)
                throwable.printStackTrace(output);
            output.flush();
            printChildrenStatus(currentLevel + ".", children[i], output); //$NON-NLS-1$
        }
    }
    
    /** 
     * {@inheritDoc}
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(PrintWriter output) {
        synchronized (output) {
            super.printStackTrace(output);
            IStatus status = getStatus();
            if (status.getException() != null && status.getException() != this) {
                // Unlike the PrintStream version, this prints the status exception even when it
                // equals the cause.
                output.print(getClass().getName() + "[" + status.getCode() + "]" + ": "); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                status.getException().printStackTrace(output);
            }
            printChildrenStatus("Contains : ", status, output); //$NON-NLS-1$
        }
    }
    
    /**
     * Prints the children stack of the status
     * @param level - the nesting level
     * @param status - the status containing the children
     * @param output - the print writer
     */
    private void printChildrenStatus(String level, IStatus status, PrintWriter output) {
        IStatus[] children = status.getChildren();
        if (children == null || children.length == 0)
            return;

        for (int i = 0; i < children.length; i++) {
            String currentLevel = level + i;
            output.println(currentLevel + " " + children[i].getMessage()); //$NON-NLS-1$
            Throwable throwable = children[i].getException();
            if (throwable != null)
                throwable.printStackTrace(output);
            output.flush();
            printChildrenStatus(currentLevel + ".", children[i], output); //$NON-NLS-1$
        }
    }

    /**
     * Sets the status associated with this exception.
     * 
     * @param status
     */
    public void setStatus(IStatus status) {
        setExtraData("exceptionData", status); //$NON-NLS-1$
    }

    /**
     * A null status throws NullPointerException here, before anything is stored.
     */
    public FileSystemStatusException(IStatus status) {
        super(status.getMessage());
        setExtraData("exceptionData", status); //$NON-NLS-1$
    }
    
}
