package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when an operation is attempted that needs exclusive access to a copy file area from which
 * it can not currently get that access because another process is using it.
 */
public class CopyFileAreaLockedByOtherProcess extends FileSystemStatusException {

    /**
     * Both constructors only pass their arguments up, so the status built by
     * FileSystemStatusException is what callers inspect.
     */
    public CopyFileAreaLockedByOtherProcess(IStatus status) {
        super(status);
    }
    
    public CopyFileAreaLockedByOtherProcess(String message, Throwable cause) {
        super(message, cause);
    }
}
