/*
 * Applies a set of accepted logical changes and conflicts to a connection's workspace through the
 * file system service. Callers add changes with addChangesToResolve, ask needParentForResolution
 * and needContentToRemoved which conflicts still block the request, and record a new parent folder
 * and name for a conflict with setParentForResolution before the operation executes. Execution may
 * extend the list with required changes, as the dilemma handler decides, and drops kind 3 changes.
 * It then takes write locks on every touched configuration, verifies that they are in sync, sends
 * the changes and resolutions to the server, and updates the copy file area from the returned
 * reports. All checks share the changes list and the resolution map keyed by conflict id.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ApplyAcceptedOperation extends ResolveConflictsOperation implements IApplyAcceptedOperation {

    /**
     * Resolutions keyed by LogicalConflict id, each giving a new parent folder and name for a
     * conflict's item; all values are sent with the request.
     */
    private HashMap<UUID, ConflictResolution2> parentForResolution;
    /**
     * Changes to apply. addChangesToResolve and execute append to it, execute prunes kind 3
     * entries, and it is cleared when the handler declines the missing required changes.
     */
    private Collection<ILogicalChange> changes;
    private final ApplyAcceptedDilemmaHandler problemHandler;

    public ApplyAcceptedOperation(ApplyAcceptedDilemmaHandler dilemmaHandler) {
        // A null handler is replaced by the default on both paths, so problemHandler is never null
        // and its typed callbacks can be called directly.
        super(dilemmaHandler == null ? ApplyAcceptedDilemmaHandler.getDefault() : dilemmaHandler);
        this.problemHandler = dilemmaHandler == null ? ApplyAcceptedDilemmaHandler.getTypedDefault() : dilemmaHandler;
        this.parentForResolution = new HashMap<UUID, ConflictResolution2>();
        this.changes = new ArrayList<ILogicalChange>();
    }

    @Override
    protected boolean shouldExcludeRequiredChange(ILogicalChange change, HashSet<ILogicalChange> requiredChanges) {
        // Only changes of change type 4 are ever excluded from the required set; every other type
        // is kept.
        if (change.isChangeType(4)) {
            return hasPendingDependentChange(change, requiredChanges);
        }
        return false;
    }

    /**
     * True when any pending change of the same component has a dependent change already in this
     * operation's list or in requiredChanges. For example, pending change P with dependent D,
     * where D was added by the caller, excludes the change.
     */
    protected boolean hasPendingDependentChange(ILogicalChange change, HashSet<ILogicalChange> requiredChanges) {
        Collection<ILogicalChange> pendingChanges = conflictReport.getPendingChanges(change.component(), change);
        for (ILogicalChange pendingChange : pendingChanges) {
            List<ILogicalChange> dependentChanges = conflictReport.getDependentChanges(pendingChange);
            for (ILogicalChange dependentChange : dependentChanges) {
                if (getChanges().contains(dependentChange) || requiredChanges.contains(dependentChange)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once a resolution for the conflict's id is stored, this returns false. Conflict type 10
     * always needs one. Type 2 needs one only if its parent is not being undone, and type 8 only
     * if one of its conflicting items is the parent itself and that parent is not being undone.
     * Every other type needs none. The conflict must be a LogicalConflict, or the cast to read its
     * id fails.
     */
    private boolean changeNeedsParentSpecification(ILogicalConflict conflict) {
        if (conflict.conflictType() == 2) {
            if (!isBeingUndone(conflict.parent())) {
                return !parentForResolution.containsKey(((LogicalConflict) conflict).getId());
            }
        } else if (conflict.conflictType() == 10) {
            return !parentForResolution.containsKey(((LogicalConflict) conflict).getId());
        } else if (conflict.conflictType() == 8) {
            for (Iterator i = conflict.conflictingItems().iterator(); i.hasNext();) {
                IVersionableHandle conflictingItem = (IVersionableHandle) i.next();
                if (conflictingItem.sameItemId(conflict.parent())) {
                    if (!isBeingUndone(conflict.parent())) {
                        return !parentForResolution.containsKey(((LogicalConflict) conflict).getId());
                    }
                }
            }
        }
        return false;
    }

    /**
     * A recorded resolution clears this check. For type 7 only the first conflicting item is
     * examined. For type 1 it applies when there is exactly one conflicting item and that item
     * differs from the conflict's own item; the destination then counts as in use if that item is
     * being undone.
     */
    private boolean destinationInUse(ILogicalConflict conflict) {
        if (parentForResolution.containsKey(((LogicalConflict) conflict).getId())) {
            return false;
        } else if (conflict.conflictType() == 7) {
            IVersionableHandle itemInTheWay = (IVersionableHandle)conflict.conflictingItems().iterator().next();
            return isBeingUndone(itemInTheWay);
        } else if (conflict.conflictType() == 1 && conflict.conflictingItems().size() == 1) {
            IVersionableHandle item = (IVersionableHandle)conflict.conflictingItems().iterator().next();
            if (!item.sameItemId(conflict.item())) {
                return isBeingUndone(item);
            }
        }

        return false;
    }

    private boolean changeBlockedByContent(ILogicalConflict conflict) {
        // Only type 3 conflicts can be blocked; one conflicting item that is not being undone is
        // enough, and an empty item list is not blocked.
        if (conflict.conflictType() == 3) {
            for (Iterator i = conflict.conflictingItems().iterator(); i.hasNext();) {
                IVersionableHandle itemInTheWay = (IVersionableHandle) i.next();
                if (!isBeingUndone(itemInTheWay)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Items are matched by item id alone, so any change to the same item with change type 11
     * counts, whatever version it refers to.
     */
    private boolean isBeingUndone(IVersionableHandle itemInTheWay) {
        for (ILogicalChange changeBeingOverridden : changes) {
            if (changeBeingOverridden.item().sameItemId(itemInTheWay)) {
                if (changeBeingOverridden.isChangeType(11)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setParentForResolution(ILogicalConflict conflict, IFolderHandle parentFolder, String name) {
        // Once a resolution is stored, changeNeedsParentSpecification returns false, so a second
        // call for the same conflict is rejected here.
        if (conflict != null && changeNeedsParentSpecification(conflict)) {
            if (parentFolder == null) {
                throw new IllegalArgumentException();
            }
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException();
            }
            // The resolution takes its component and item from the conflict and its parent and
            // name from the caller.
            ConflictResolution2 resolution = FilesystemDTOFactory.eINSTANCE.createConflictResolution2();
            resolution.setComponent(conflict.component());
            resolution.setItem(conflict.item());
            resolution.setParent(parentFolder);
            resolution.setName(name);
            if (parentForResolution.put(((LogicalConflict) conflict).getId(), resolution) != null) {
                throw new IllegalArgumentException(Messages.ApplyAcceptedOperation_0);
            }

        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // With nothing to apply, the method returns before the context check, so no connection is
        // required.
        if (changes.isEmpty()) {
            return;
        }
        if (!isContextSet()) {
            throw new IllegalStateException("Caller must configure the connection that has the conflicts"); //$NON-NLS-1$
        }

        // Progress: taking locks, verifying in sync, applying on the server, and updating the copy file area
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        // The verify operation only collects components in the loop below; it runs later, once the
        // locks are held.
        IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());

        // Verify required changes before submitting the accepted request to the server.
        Collection<ILogicalChange> missingChanges = getRequiredChanges();
        if (missingChanges.size() > 0) {
            // A handler answer of 0 adds the missing changes; 1 clears the list and cancels; any
            // other value clears it and fails with the missing count. After clearing, a later run
            // does nothing until changes are added again.
            switch (problemHandler.missingRequiredChanges(missingChanges)) {
                case 0:
                    changes.addAll(missingChanges);
                    break;
                case 1:
                    changes.clear();
                    throw new OperationCanceledException();
                default:
                    changes.clear();
                    throw new FileSystemException(NLS.bind(Messages.ApplyAcceptedOperation_1, Integer.valueOf(missingChanges.size())));
            }
        }

        // Changes of kind 3 are not sent to the server
        for (Iterator<ILogicalChange> i = changes.iterator(); i.hasNext();) {
            ILogicalChange change = i.next();
            // Filtering runs after the required changes are merged, so required changes of kind 3
            // are dropped as well.
            if (change.kind() == 3) {
                i.remove();
            }
        }

        // Determine which configurations need to be locked
        HashSet<ConfigurationFacade> configurationsToLock = new HashSet<ConfigurationFacade>();
        // One lock target and one verify entry is collected per change's component. Any conflict
        // still lacking a parent aborts here, before any lock is taken.
        for (Iterator<ILogicalChange> i = changes.iterator(); i.hasNext();) {
            ILogicalChange change = i.next();
            verifyOp.addToVerify(connection, change.component());
            configurationsToLock.add(new ConfigurationFacade(connection, change.component()));
            if (change instanceof ILogicalConflict) {
                ILogicalConflict conflict = (ILogicalConflict) change;
                if (changeNeedsParentSpecification(conflict)) {
                    throw new FileSystemException(NLS.bind(Messages.ApplyAcceptedOperation_2, PathUtils.getString(change.getPathHint())));
                }
            }
        }

        // Checking cancellation before locking means a cancelled run never acquires locks.
        if (progress.isCanceled()) {
            throw new OperationCanceledException();
        }

        // Take locks
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(configurationsToLock, progress.newChild(1));
        try {
            // Verify in-sync
            if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                verifyOp.run(progress.newChild(4));
            }
            if (progress.isCanceled()) {
                throw new OperationCanceledException();
            }

            IFileSystemManager fsm = FileSystemCore.getFileSystemManager(connection.teamRepository());
            FileSystemServiceProxy fss = ((FileSystemManager) fsm).getFileSystemService();
            List<IUpdateReport> updateReports;
            try {
                updateReports = fss.applyAccepted(connection, changes, parentForResolution.values(), progress.newChild(45));
            } catch (TeamRepositoryException e) {
                // A failure carrying a ConflictResolutionReport records an error status and
                // updates the copy file area from that report, and is then rethrown; any other
                // failure is rethrown unchanged.
                if (e.getData() instanceof ConflictResolutionReport) {
                   collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, e.getMessage(), new FileSystemException(e)));
                    // Update the copy file area from the report carried by the failure before rethrowing
                    updateCopyFileArea((ConflictResolutionReport)e.getData(), problemHandler, progress.newChild(50));
                }
                throw e;
            }
            // With an empty report list the last 50 progress units are never consumed.
            if (!updateReports.isEmpty()) {
                updateCopyFileArea(updateReports, problemHandler, progress.newChild(50));
            }
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
    }

    @Override
    public Collection<ILogicalConflict> needParentForResolution() {
        ArrayList<ILogicalConflict> missingResolutions = new ArrayList<ILogicalConflict>();

        for (Iterator i = changes.iterator(); i.hasNext();) {
            ILogicalChange change = (ILogicalChange)i.next();
            if (change instanceof ILogicalConflict) {
                ILogicalConflict conflict = (ILogicalConflict)change;
                if (changeNeedsParentSpecification(conflict)) {
                    missingResolutions.add(conflict);
                } else if (destinationInUse(conflict)) {
                    missingResolutions.add(conflict);
                }
            }
       }

        return missingResolutions;
    }

    @Override
    public Collection needContentToRemoved() {
        ArrayList blockedByContent = new ArrayList();

        for (Iterator i = changes.iterator(); i.hasNext();) {
            ILogicalChange change = (ILogicalChange)i.next();
            if (change instanceof ILogicalConflict) {
                ILogicalConflict conflict = (ILogicalConflict)change;
                if (destinationInUse(conflict) || changeBlockedByContent(conflict)) {
                    blockedByContent.add(change);
                }
            }
       }

        return blockedByContent;

    }

    @Override
    public void addChangesToResolve(Collection<? extends ILogicalChange> moreChanges) throws FileSystemException {
        // All changes are checked before any is added, so one rejected change leaves the list
        // unchanged. A kind 1 change is cast to ILogicalConflict to read its conflict type.
        for (ILogicalChange toResolve : moreChanges) {
            if (toResolve.isChangeType(32) || (toResolve.kind() == 1 && ((ILogicalConflict)toResolve).conflictType() == 11)) {
                // These changes cannot be resolved by this operation
                throw new FileSystemException(NLS.bind(Messages.ApplyAcceptedOperation_3, PathUtils.getPath(toResolve.getPathHint())));
            }
         }
        changes.addAll(moreChanges);
    }

    @Override
    protected Collection<ILogicalChange> getChanges() {
        // The live list is returned, so hasPendingDependentChange sees every change added so far.
        return changes;
    }

    @Override
    public int numChangesResolved() {
        // After execute the count includes required changes that were added and excludes the
        // dropped kind 3 changes.
        return changes.size();
    }

}
