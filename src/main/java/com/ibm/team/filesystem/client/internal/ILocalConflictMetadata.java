/*
 * Contract for getting and setting a collection of local conflict records for one component within
 * a context handle, with progress reported on a monitor.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictRecord;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILocalConflictMetadata {
    public Collection<LocalConflictRecord> getLocalConflicts(IContextHandle connectionClosure, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Takes the whole collection for the component at once, matching what getLocalConflicts
     * returns, and can fail with FileSystemException.
     */
    public void setLocalConflicts(IContextHandle connectionClosure, IComponentHandle component, Collection<LocalConflictRecord> conflicts, IProgressMonitor monitor) throws FileSystemException;
}
