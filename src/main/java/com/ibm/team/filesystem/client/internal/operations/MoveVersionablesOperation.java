/*
 * Queues move and rename requests from callers, then carries them out as one operation that keeps
 * local shares in step. execute first collects every configuration the queued requests may touch,
 * takes a workspace write lock on them, and runs processRequests inside the file system lock.
 * processRequests optionally verifies that shares are in sync, locks the copy file areas and
 * checks in pending changes. It then performs each move: within a component through working copies
 * and a change set chooser, or across components through the workspace connection. It updates
 * local shares from each report and finally applies renames grouped by workspace connection, while
 * refreshLocal later queues the old and new local locations for refresh.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.checkin.ChangeSetChooser;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IMoveVersionablesOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.MoveVersionablesDilemmaHandler;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of IMoveVersionablesOperation. Moves versionables within or across components,
 * keeping the same identity, and renames versionables. Pending changes are checked in at the
 * beginning of the operation and local shares are updated afterwards.
 */
public class MoveVersionablesOperation extends ChangeHistoryChangeSetsOperation implements IMoveVersionablesOperation {
    /**
     * Move requests in the order they were added; processRequests performs them in this order and
     * refreshLocal walks them again, so requests must be added before the operation runs.
     */
    private List<MoveRequest> moveRequests;
    /**
     * Rename requests bucketed by workspace connection, so each connection's renames share one
     * change set chooser, one commit and one update in processRenames.
     */
    private Map<IWorkspaceConnection, List<RenameRequest>> renameRequests;
    /**
     * Never null: the constructor substitutes MoveVersionablesDilemmaHandler.getDefault() when
     * null is passed. It supplies the out-of-sync handler for verification and is handed to
     * check-in and to every update operation.
     */
    private MoveVersionablesDilemmaHandler moveDilemmaHandler;

    /**
     * Information about a move operation to be performed on behalf of a client. The parameters
     * are verified by addMoveWithinComponentRequest and addMoveVersionablesAcrossComponentRequest.
     */
    private class MoveRequest {
        final IWorkspaceConnection workspaceConnection;
        final IComponentHandle     sourceComponent;
        /**
         * versionablesToMove[i] is moved into toDestinationFolders[i]; both add methods reject
         * arrays of different lengths, and every later loop relies on that pairing by index.
         */
        final IVersionableHandle[] versionablesToMove;
        /**
         * Holds the same handle as sourceComponent for a move within one component;
         * processRequests compares the two with sameItemId to choose how the move is performed.
         */
        final IComponentHandle     targetComponent;
        final IFolderHandle[]      toDestinationFolders;
        /**
         * Within-component moves store the same comment in both fields, and
         * moveFoldersWithinComponent reads only this one.
         */
        final String               sourceChangeSetComment;
        final String               targetChangeSetComment;

        public MoveRequest(IWorkspaceConnection workspaceConnection, IComponentHandle sourceComponent,
                           IVersionableHandle[] versionablesToMove, IComponentHandle targetComponent,
                           IFolderHandle[] newPaths, String sourceChangeSetComment, String targetChangeSetComment) {
            this.workspaceConnection = workspaceConnection;
            this.sourceComponent = sourceComponent;
            this.versionablesToMove = versionablesToMove;
            this.targetComponent = targetComponent;
            // The caller's array is kept by reference, not copied, so later changes to it by the
            // caller are visible here.
            this.toDestinationFolders = newPaths;
            this.sourceChangeSetComment = sourceChangeSetComment;
            this.targetChangeSetComment = targetChangeSetComment;
        }

    }

    /**
     * Rename of versionablesToRename[i] to newNames[i] inside one component; addRenameRequest
     * guarantees both arrays are non-null and of equal length.
     */
    private class RenameRequest {
        final IWorkspaceConnection workspaceConnection;
        final IComponentHandle     component;
        final IVersionableHandle[] versionablesToRename;
        final String[] newNames;
        final String changeSetComment;

        public RenameRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component,
                            IVersionableHandle[] versionablesToRename, String[] newNames, String changeSetComment) {
            this.workspaceConnection = workspaceConnection;
            this.component = component;
            this.versionablesToRename = versionablesToRename;
            this.newNames = newNames;
            this.changeSetComment = changeSetComment;
        }

    }

    /**
     * Passing null selects the default dilemma handler for both the superclass and
     * moveDilemmaHandler.
     */
    public MoveVersionablesOperation(MoveVersionablesDilemmaHandler dilemmaHandler) {
        super((dilemmaHandler == null ? MoveVersionablesDilemmaHandler.getDefault() : dilemmaHandler));
        this.moveDilemmaHandler = dilemmaHandler == null ? MoveVersionablesDilemmaHandler.getDefault() : dilemmaHandler;
        moveRequests = new ArrayList<MoveRequest>();
        renameRequests = new HashMap<IWorkspaceConnection, List<RenameRequest>>();
    }

    /**
     * Runs in two nested locks: the workspace write lock over all affected configurations, then
     * the file system lock around processRequests. Progress gives 1 unit to acquiring the
     * workspace lock and 99 to the locked work.
     */
    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        monitor.setTaskName(Messages.MoveFoldersOperation_0);

        SubMonitor progress = SubMonitor.convert(monitor, Messages.MoveAcrossComponent_ProgressMessage, 100);
        // Computed before any lock is taken; it reads only the queued requests and the copy file
        // areas, and its result both selects what to lock and is passed on to processRequests.
        Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(monitor);

        // We need a write lock on all configurations that might be affected
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, progress.newChild(1));
        // The finally block releases the workspace lock even when processing or the file system
        // lock throws.
        try {
            // IRunnableWithProgress.run may only throw InvocationTargetException or
            // InterruptedException, so the checked FileSystemException and TeamRepositoryException
            // are wrapped as the cause of an InvocationTargetException.
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                         InterruptedException {
                    try {
                        processRequests(affectedConfigurations, monitor);
                    } catch (FileSystemException e) {
                        throw new InvocationTargetException(e);
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            // The workspace lock is already held at this point, so configurations are always
            // locked before the file system lock is entered.
            runWithinFileSystemLock(runnableWithProgress, Messages.MoveFoldersOperation_1, progress.newChild(99));
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
        progress.done();
    }

    /**
     * Return the configurations affected by this move operation
     */
    private Set<ConfigurationFacade> getAffectedConfigurations(IProgressMonitor progress) {

        // A HashSet, so a configuration reached by several requests, or as both a source and a
        // nested share, is added only once as far as ConfigurationFacade equality allows.
        HashSet<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
        SharingManager manager = SharingManager.getInstance();
        // Two units per move request: one for looking up the copy file areas of the source
        // configuration and one for scanning those areas.
        SubMonitor monitor = SubMonitor.convert(progress, moveRequests.size() * 2);
        for (MoveRequest request : moveRequests) {
            IWorkspaceConnection workspaceConnection = request.workspaceConnection;

            // Add the source configuration
            ConfigurationFacade facade = new ConfigurationFacade(workspaceConnection, request.sourceComponent);
            configurations.add(facade);
            try {
                // Now iterate through copy file areas to see if any could be affected
                Collection<ICopyFileArea> cfas = CopyFileAreaManager.instance.getCopyFileAreasForConfiguration(facade,
                                                                                                               monitor.newChild(1));
                // The scan unit is split evenly across the copy file areas found, and each area's
                // part is split again across the versionables being moved.
                SubMonitor cfaMon = monitor.newChild(1);
                cfaMon.setWorkRemaining(cfas.size());
                for (final ICopyFileArea area : cfas) {
                    // Find the shareables of the versionables being moved in this area
                    ILocation root = area.getRoot();
                    // Example: one request moving two folders from component A to component B,
                    // where a sandbox has a share of component C nested under one of the folders,
                    // yields the configurations A, C and B.
                    IVersionableHandle[] versionablesToMove = request.versionablesToMove;
                    SubMonitor handlesMon = cfaMon.newChild(1);
                    handlesMon.setWorkRemaining(versionablesToMove.length * 2);
                    for (IVersionableHandle handle : versionablesToMove) {
                        IShareable source = manager.findShareable(root, workspaceConnection.getContextHandle(), request.sourceComponent,
                                                          handle, handlesMon.newChild(1));
                        // A null result means the versionable is not loaded under this area's
                        // root, so that area contributes nothing for it.
                        if (source != null) {
                            // Add the configurations of all nested shares
                            for (IShare share : CopyFileAreaUtil.getNestedShares(source)) {
                                // Shares nested below a moved item may belong to other components
                                // whose local content moves with it, so their configurations must
                                // be locked and verified as well.
                                configurations.add(new ConfigurationFacade(workspaceConnection, share.getSharingDescriptor().getComponent()));
                            }
                        }
                    }
                }
            } catch (FileSystemException e) {
                // Failures while looking up shares are ignored
            }

            // Then add configuration facade for the finish state.
            configurations.add(new ConfigurationFacade(workspaceConnection, request.targetComponent));
        }

        // Renames add only their own component's configuration; unlike moves, nested shares are
        // not searched for them.
        for (List<RenameRequest> requests : renameRequests.values()) {
            for (RenameRequest request : requests) {
                configurations.add(new ConfigurationFacade(request.workspaceConnection, request.component));
            }
        }
        // Returned to execute, which locks these configurations and passes the same set on to
        // processRequests.
        return configurations;
    }

    /**
     * Rejects a null connection, component or array, any null element, and arrays of unequal
     * length. The one component becomes both source and target, which sends the request down the
     * within-component path, and the single comment serves as both change set comments.
     */
    @Override
    public void addMoveWithinComponentRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component,
                                              IVersionableHandle[] foldersToMove, IFolderHandle[] toDestinationFolders,
                                              String changeSetComment) {
        if (workspaceConnection == null) throw new IllegalArgumentException();
        if (component == null) throw new IllegalArgumentException();
        if (foldersToMove == null) throw new IllegalArgumentException();
        for (IVersionableHandle folder : foldersToMove)
            if (folder == null) throw new IllegalArgumentException();
        if (toDestinationFolders == null) throw new IllegalArgumentException();
        for (IFolderHandle folder : toDestinationFolders)
            if (folder == null) throw new IllegalArgumentException();
        if (foldersToMove.length != toDestinationFolders.length) throw new IllegalArgumentException();

        MoveRequest request = new MoveRequest(workspaceConnection, component, foldersToMove, component, toDestinationFolders, changeSetComment,
                                              changeSetComment);
        moveRequests.add(request);
    }

    /**
     * Add a rename versionable request
     * 
     * @param workspaceConnection to perform operation in
     * @param component containing versionables to be renamed
     * @param versionablesToRename to be renamed
     * @param newNames new names, one for each versionable
     * @param changeSetComment comment for the change set
     */
    @Override
    public void addRenameRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component,
                                 IVersionableHandle[] versionablesToRename, String[] newNames,
                                 String changeSetComment) {

        // guard clauses
        if (workspaceConnection == null) throw new IllegalArgumentException("WorkspaceConnection must be supplied for rename request"); //$NON-NLS-1$
        // Each rejection carries a message naming the missing argument; the change set comment is
        // not checked and may be null.
        if (component == null) throw new IllegalArgumentException("Component must be supplied for rename request"); //$NON-NLS-1$
        if (versionablesToRename == null) throw new IllegalArgumentException("Versionables to be renamed must be supplied for rename request"); //$NON-NLS-1$
        if (newNames == null) throw new IllegalArgumentException("New versionable names must be supplied"); //$NON-NLS-1$
        // Only the lengths are compared; the elements of the two arrays are not checked here.
        if (versionablesToRename.length != newNames.length) throw new IllegalArgumentException("There must be a new name for each and every versionable"); //$NON-NLS-1$

        // Requests are grouped by connection: the first request for a connection creates its list,
        // and later ones for an equal connection are appended to it.
        RenameRequest request = new RenameRequest(workspaceConnection, component, versionablesToRename, newNames, changeSetComment);
        // bucket it
        List<RenameRequest> requestsForWorkspace = renameRequests.get(workspaceConnection);
        if (requestsForWorkspace == null) {
            requestsForWorkspace = new ArrayList<RenameRequest>();
            renameRequests.put(workspaceConnection, requestsForWorkspace);
        }
        requestsForWorkspace.add(request);
    }

    /**
     * Delegates directly; an IFolderHandle array is accepted as an IVersionableHandle array
     * through Java array covariance, so folder moves follow the same rules as other versionable
     * moves.
     */
    @Override
    public void addMoveAcrossComponentRequest(IWorkspaceConnection workspaceConnection, IComponentHandle sourceComponent,
                                              IFolderHandle[] foldersToMove, IComponentHandle targetComponent,
                                              IFolderHandle[] toDestinationFolders, String sourceChangeSetComment, String targetChangeSetComment) {
        addMoveVersionablesAcrossComponentRequest(workspaceConnection, sourceComponent, foldersToMove, targetComponent, toDestinationFolders,
                                                  sourceChangeSetComment, targetChangeSetComment);
    }

    /**
     * Rejects a null connection, null components, a source and target with the same item id, a
     * null versionable array or element, a null destination array and unequal lengths. Moves
     * within one component must therefore use addMoveWithinComponentRequest.
     */
    @Override
    public void addMoveVersionablesAcrossComponentRequest(IWorkspaceConnection workspaceConnection,
                                                          IComponentHandle sourceComponent,
                                                          IVersionableHandle[] versionablesToMove,
                                                          IComponentHandle targetComponent,
                                                          IFolderHandle[] toDestinationFolders,
                                                          String sourceChangeSetComment,
                                                          String targetChangeSetComment) {
        if (workspaceConnection == null) throw new IllegalArgumentException();
        if (sourceComponent == null) throw new IllegalArgumentException();
        if (targetComponent == null) throw new IllegalArgumentException();
        if (sourceComponent.sameItemId(targetComponent)) throw new IllegalArgumentException();
        if (versionablesToMove == null) throw new IllegalArgumentException();
        for (IVersionableHandle versionable : versionablesToMove)
            if (versionable == null) throw new IllegalArgumentException();
        if (toDestinationFolders == null) throw new IllegalArgumentException();
        if (versionablesToMove.length != toDestinationFolders.length) throw new IllegalArgumentException();

        MoveRequest request = new MoveRequest(workspaceConnection, sourceComponent, versionablesToMove, targetComponent,
                                              toDestinationFolders, sourceChangeSetComment, targetChangeSetComment);
        moveRequests.add(request);
    }

    /**
     * Progress is 10 units for verification plus 100 per move request; for example, two move
     * requests give 210 units. Each move spends 50 (or 48) units on the move and 50 on its update,
     * and the two lock steps and each rename group take further children.
     */
    private void processRequests(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 10 + 100 * moveRequests.size());
        // Ensure all shares in affected configurations are in sync
        if (verifyInSyncEnabled() && !moveDilemmaHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
            IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(moveDilemmaHandler.getOutOfSyncDilemmaHandler());
            for (ConfigurationFacade configurationDescriptor : affectedConfigurations)
                verifyOp.addToVerify((IWorkspaceConnection) configurationDescriptor.getConnection(null), configurationDescriptor.getComponentHandle());
            verifyOp.run(progress.newChild(10));
        }
        // checkCancelled is called between the main steps so that cancelling stops before the next
        // change to the repository.
        checkCancelled(progress);

        // Lock the copy file areas as for an update operation.
        ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
        // The copy file area lock is taken after verification and held through the check-in, all
        // moves and all renames.
        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
        try {
            // check in pending changes
            checkinPendingChanges(affectedConfigurations, moveDilemmaHandler, true, progress.newChild(30));
            checkCancelled(progress);

            for (MoveRequest moveRequest : moveRequests) {
                IUpdateReport report;
                // A source and target with the same item id means a within-component move;
                // otherwise the workspace connection moves the versionables between components
                // using both change set comments.
                if (moveRequest.sourceComponent.sameItemId(moveRequest.targetComponent)) {
                    report = moveFoldersWithinComponent(moveRequest, progress.newChild(50));
                } else {
                    report = moveRequest.workspaceConnection.moveVersionablesBetweenComponents(moveRequest.sourceComponent,
                                                                                              moveRequest.targetComponent,
                                                                                              moveRequest.versionablesToMove,
                                                                                              moveRequest.toDestinationFolders,
                                                                                              moveRequest.sourceChangeSetComment,
                                                                                              moveRequest.targetChangeSetComment, progress.newChild(48));
                }
                checkCancelled(progress);

                // update source and target shares from report
                UpdateOperation op = new UpdateOperation(moveRequest.workspaceConnection, Collections.singletonList(report), 3,
                                                         moveDilemmaHandler, null);
                // The shares were already checked at the start of this method under the same
                // locks, so the update's own in-sync check is turned off.
                disableVerifyInSync(op);
                progress.subTask(Messages.MoveFoldersOperation_PROGRESS_UPDATES);
                op.run(progress.newChild(50));
            }

            // Now for renames.
            for (Map.Entry<IWorkspaceConnection, List<RenameRequest>> entry : renameRequests.entrySet()) {
                // Renames run only after all moves have been committed and applied, one group per
                // workspace connection, each with 100 units of progress.
                processRenames(entry.getKey(), entry.getValue(), progress.newChild(100));
            }
        } finally {
            // Released in finally so the copy file areas are unlocked even when a move, rename or
            // update throws.
            copyFileAreaLock.release(progress.newChild(1));
        }
    }

    /**
     * Fetches the full items in the source component and takes a working copy of each. Each copy
     * gets its parent set to the destination folder at the same index and is queued as a save in
     * the chooser with the source comment. One commit of the chooser yields the update report, so
     * the loop relies on fetchCompleteItems returning items in the order of the handles.
     */
    private IUpdateReport moveFoldersWithinComponent(MoveRequest moveRequest, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        List<IVersionableHandle> toMove = Arrays.asList(moveRequest.versionablesToMove);
        List<IVersionable> fullToMove = moveRequest.workspaceConnection.configuration(moveRequest.sourceComponent).fetchCompleteItems(toMove,
                                                                                                                                      monitor.newChild(10));

        // A single chooser collects every save of this request, so all of them are committed
        // together in one call.
        ChangeSetChooser changeSetChooser = new ChangeSetChooser(moveRequest.workspaceConnection, null);
        int i = 0;
        SubMonitor iterProgress = monitor.newChild(5);
        iterProgress.setWorkRemaining(fullToMove.size());
        for (IVersionable itemToMove : fullToMove) {
            // The parent is changed on the working copy rather than on the fetched item, and that
            // copy is what the save operation records.
            itemToMove = (IVersionable) itemToMove.getWorkingCopy();
            itemToMove.setParent(moveRequest.toDestinationFolders[i]);
            IWorkspaceConnection.IConfigurationOp op = moveRequest.workspaceConnection.configurationOpFactory().save(itemToMove);
            changeSetChooser.toCommit(moveRequest.sourceComponent, itemToMove, op, null, moveRequest.sourceChangeSetComment, iterProgress.newChild(1));
            i++;
        }

        // The commit takes 85 of the 100 units, after 10 for fetching and 5 for queuing the saves.
        return changeSetChooser.commit(monitor.newChild(85));
    }

    /**
     * All renames for one connection share one chooser, so they are committed in one call and
     * applied locally by a single update.
     */
    private void processRenames(IWorkspaceConnection workspaceConnection, List<RenameRequest> renames, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        // Each request takes 10 units to fetch and 5 to queue, and the commit and update take 50
        // each; for example, two rename requests give 130 units.
        SubMonitor progress = SubMonitor.convert(monitor, 100 + 15 * renames.size());
        ChangeSetChooser changeSetChooser = new ChangeSetChooser(workspaceConnection, null);
        for (RenameRequest request : renames) {
            List<IVersionableHandle> toRename = Arrays.asList(request.versionablesToRename);
            // Items are fetched per request because each request may name a different component.
            List<IVersionable> fullToRename = workspaceConnection.configuration(request.component).fetchCompleteItems(toRename, progress.newChild(10));

            int i = 0;
            SubMonitor iterProgress = progress.newChild(5);
            iterProgress.setWorkRemaining(fullToRename.size());
            for (IVersionable itemToRename : fullToRename) {
                itemToRename = (IVersionable) itemToRename.getWorkingCopy();
                // The new name comes from the same index as the handle, relying on the fetched
                // items keeping the order of the handles.
                itemToRename.setName(request.newNames[i]);
                i++;
                IWorkspaceConnection.IConfigurationOp op = workspaceConnection.configurationOpFactory().save(itemToRename);
                changeSetChooser.toCommit(request.component, itemToRename, op, null, request.changeSetComment, iterProgress.newChild(1));
            }
        }

        // The commit happens only once, after every request in the group has been queued.
        IUpdateReport report = changeSetChooser.commit(progress.newChild(50));
        checkCancelled(progress);
        UpdateOperation op = new UpdateOperation(workspaceConnection, Collections.singletonList(report), 3,
                                                 moveDilemmaHandler, null);
        // As with moves, verification already ran in processRequests, so this update does not
        // repeat it.
        disableVerifyInSync(op);
        progress.subTask(Messages.MoveFoldersOperation_PROGRESS_UPDATES);
        op.run(progress.newChild(50));
    }

    /**
     * For every moved or renamed item, in every affected sandbox, queues both the shareable at its
     * old location and the shareable at its new location for refresh. Lookups that return null are
     * skipped, so an item loaded in no sandbox adds nothing.
     */
    @Override
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
                                IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        SharingManager sm = SharingManager.getInstance();
        // One unit per move request plus one per connection group of renames.
        SubMonitor monitor = SubMonitor.convert(progress, moveRequests.size() + renameRequests.size());
        for (MoveRequest req : moveRequests) {
            // For each file, in each sandbox
            SubMonitor folderMon = monitor.newChild(1);
            folderMon.setWorkRemaining(req.versionablesToMove.length);
            // Bounded by the destination array, which the add methods keep the same length as
            // versionablesToMove.
            for (int i = 0; i < req.toDestinationFolders.length; i++) {
                SubMonitor sandboxMon = folderMon.newChild(1);
                // Two lookups per sandbox: the moved item in the source component and the
                // destination folder in the target component.
                sandboxMon.setWorkRemaining(affectedAreas.size() * 2);
                for (ISandbox sb : affectedAreas.keySet()) {
                    IShareable source = sm.findShareable(sb.getRoot(), req.workspaceConnection.getContextHandle(), req.sourceComponent, req.versionablesToMove[i],
                                                      sandboxMon.newChild(1));
                    // The item is not loaded in this sandbox, so there is nothing to refresh
                    // there.
                    if (source == null) continue;
                    refresher.addToRefresh(source);

                    IShareable parent = sm.findShareable(sb.getRoot(), req.workspaceConnection.getContextHandle(), req.targetComponent, req.toDestinationFolders[i],
                                                         sandboxMon.newChild(1));
                    // The destination folder is not loaded in this sandbox, so only the old
                    // location is refreshed.
                    if (parent == null) continue;

                    // The new location is the destination folder's path plus the item's own name;
                    // for example, x under folder a that is moved to folder b becomes b/x.
                    IShareable target = sm.findShareable(sb, parent.getLocalPath().append(source.getLocalPath().getName()), ResourceType.FOLDER);
                    if (target == null) continue;
                    refresher.addToRefresh(target);
                }
            }
        }
        // Rename groups are walked per connection, then per request, then per versionable, then
        // per sandbox, with progress split at each level.
        for (List<RenameRequest> requests : renameRequests.values()) {
            SubMonitor reqGroupMon = monitor.newChild(1);
            reqGroupMon.setWorkRemaining(requests.size());
            for (RenameRequest req : requests) {
                SubMonitor folderMon = reqGroupMon.newChild(1);
                folderMon.setWorkRemaining(req.versionablesToRename.length);
                for (int i = 0; i < req.versionablesToRename.length; i++) {
                    SubMonitor reqMon = folderMon.newChild(1);
                    reqMon.setWorkRemaining(affectedAreas.size());
                    for (ISandbox sb : affectedAreas.keySet()) {
                        // Finds the item as it is known in the renamed component under this
                        // sandbox's root.
                        IShareable source = sm.findShareable(sb.getRoot(), req.workspaceConnection.getContextHandle(), req.component, req.versionablesToRename[i],
                                                             reqMon.newChild(1));
                        if (source == null) continue;
                        refresher.addToRefresh(source);

                        // The new location keeps the old parent and swaps only the last segment;
                        // for example, a/x renamed to y becomes a/y.
                        IShareable target = sm.findShareable(sb, source.getLocalPath().removeLastSegments(1).append(req.newNames[i]), ResourceType.FOLDER);
                        if (target == null) continue;
                        refresher.addToRefresh(target);
                    }
                }
            }
        }
    }
}
