/*
 * Wraps a single workspace or baseline connection and sends each query to the shared service
 * proxy, passing that connection along. The constructor records the connection's kind once. The
 * conflict and comparison methods then refuse baseline views with a TeamRepositoryException before
 * doing any other work. Empty inputs are answered locally with a freshly built logical conflict
 * report, without calling the service. Each remote call converts the caller's monitor to 100 ticks
 * and gives 99 of them to the service call.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * "Snapshot" views, assumed coherent across computations.
 * Have a API that only concerns the stuff in the connection.
 * Writing lots of computations for a single connection.
 *
 * This is the actual implementation for the same view given by IFileSystemView
 *
 * @see IFileSystemView
 */
public class FileSystemView implements IFileSystemView {
    
    private final IConnection connection;
    private final boolean isWorkspaceConnection;
    private final FileSystemServiceProxy fileSystemService;

    /**
     * The fields are final and set only here, so a view can never change its connection or its
     * kind after construction.
     */
    public FileSystemView(FileSystemServiceProxy fileSystemServiceProxy, IConnection connection) {
        if (connection == null)
            throw new IllegalArgumentException();
        // Workspace connections are tested first; any connection that is not a workspace must be a
        // baseline connection, otherwise IllegalArgumentException.
        if (connection instanceof IWorkspaceConnection) {
            isWorkspaceConnection = true;
        } 
        else {
            isWorkspaceConnection = false;
            if (!(connection instanceof IBaselineConnection))
                throw new IllegalArgumentException();
        }
        this.connection = connection;
        this.fileSystemService = fileSystemServiceProxy;
    }
    
    
    public IConnection connection() {
        return connection;
    }

    public List<IChangeSetHandle> getBlame(IComponentHandle component, IFileItemHandle fileItemHandle, IChangeSetHandle changeSetHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        // Works for both kinds of connection; no workspace check is made.
        return fileSystemService.getBlame(connection, component, fileItemHandle, changeSetHandle, null, monitor);
    }
    
    public ILogicalConflictReport interpretConflicts(Collection itemUpdateReports, IProgressMonitor monitor) throws TeamRepositoryException {
        // The kind check comes first, so a baseline view fails even when the collection is empty.
        if (!isWorkspaceConnection)
            throw new TeamRepositoryException (connection().teamRepository(), Messages.FileSystemView_2);
        
        // With no update reports there is nothing to interpret, so a new empty report is returned
        // without contacting the service, and the monitor is never converted.
        if (itemUpdateReports.isEmpty()) {
            LogicalConflictReport result = FilesystemDTOFactory.eINSTANCE.createLogicalConflictReport();
            return result;
        }
        
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Only now is the connection cast, which is safe because the kind check above passed.
        return (fileSystemService.interpretConflicts((IWorkspaceConnection) connection, itemUpdateReports, null, progress.newChild(99)));
    }
    
    @Deprecated
    public List<IChangeSetSummary> interpretChanges(List<? extends IChangeSetHandle> changeSets, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        return fileSystemService.interpretChanges(connection, changeSets, null, monitor.newChild(99));
    }
    
    public ILogicalConflictReport conflictReport(IProgressMonitor progress) throws TeamRepositoryException {
        if (!isWorkspaceConnection)
            throw new TeamRepositoryException (connection().teamRepository(), Messages.FileSystemView_5);
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        // The raw report is read from the workspace connection before any service call, to decide
        // whether the service is needed at all.
        IUpdateReport rawConflictReport = ((IWorkspaceConnection)connection).conflictReport();
        // With zero conflicts, the raw report is wrapped in a new logical report and returned
        // directly, skipping the service round trip.
        if (rawConflictReport.conflicts().isEmpty()) {
            LogicalConflictReport result = FilesystemDTOFactory.eINSTANCE.createLogicalConflictReport();
            result.setConflictReport(rawConflictReport);
            return result;
        }
        
        // With conflicts present, the service builds the report from the connection; the raw
        // report read above is not passed along.
        return (fileSystemService.conflictReport((IWorkspaceConnection) connection, null, monitor.newChild(99)));

    }

    public IWorkspaceCompareReport compareAsWorkspaces(IWorkspaceConnection other, int compareFlags, List<? extends IComponentHandle> componentFilter, IProgressMonitor monitor) throws TeamRepositoryException {
        // The same message key as conflictReport is reused for the baseline rejection.
        if (!isWorkspaceConnection)
            throw new TeamRepositoryException (connection().teamRepository(), Messages.FileSystemView_5);
        if (other == null)
            throw new IllegalArgumentException();
        // Checks run in order: connection kind, then other, then flags, then the filter. A
        // baseline view therefore gets TeamRepositoryException even when the arguments are null.
        if (!WorkspaceComparisonFlags.isValid(compareFlags))
            throw new IllegalArgumentException();
        // Only null is rejected; an empty filter list passes validation and is forwarded as it is.
        if (componentFilter == null)
            throw new IllegalArgumentException();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        return fileSystemService.compareAsWorkspaces((IWorkspaceConnection) connection, other, compareFlags, componentFilter, progress.newChild(99));
    }

}
