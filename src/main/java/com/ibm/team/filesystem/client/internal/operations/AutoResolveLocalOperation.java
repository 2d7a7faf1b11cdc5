/*
 * Collects local conflicts grouped by change context, then tries to resolve each content conflict
 * by merging the common ancestor and the proposed file state into the local file.
 * addConflictToResolve needs the sandbox set first, and execute needs the repository set. execute
 * takes the workspace write lock for the affected configurations, then the file-system lock, then
 * the copy file area lock, and runs performAutoMerge inside all three. Afterwards
 * numberOfConflictsResolved gives the count of merged files, and getStatus gives either the
 * recorded exceptions or the merged per-item statuses.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalConflict;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeContext;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictRecord;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.VersionableStateCache;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAutoResolveLocalConflictsOperation;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Local Operation to perform the 'auto-resolution' of local content
 */
public class AutoResolveLocalOperation extends FileSystemOperation implements IAutoResolveLocalConflictsOperation {

    /**
     * Incremented only after a merge returns OK and any needed line delimiter conversion succeeds.
     */
    private int conflictsResolvedCount;
    private Shed shed;
    /**
     * Keyed by LocalChangeContext, whose equality uses the normalized area root, so conflicts
     * reported through different paths in one area share a single request.
     */
    private Map<LocalChangeContext, AutoResolveRequest> requests;
    /**
     * Stays OK until performAutoMerge replaces it.
     */
    private IStatus status = Status.OK_STATUS;
    private ITeamRepository repository;
    private ISandbox sandbox;

    /**
     * A batch of item ids for one connection and component. Ids are kept in a list, so a conflict
     * added twice is processed twice.
     */
    private static final class AutoResolveRequest {

        private final IComponentHandle componentHandle;
        private final IContextHandle contextHandle;
        private final List<UUID> versionableIDs = new ArrayList<UUID>();

        public AutoResolveRequest(IContextHandle connection, IComponentHandle component) {
            this.contextHandle = connection;
            this.componentHandle = component;
        }

        public IContextHandle getContextHandle() {
            return contextHandle;
        }

        public IComponentHandle getComponentHandle() {
            return componentHandle;
        }

        public void addVersionableToResolve(UUID itemHandle) {
            this.versionableIDs.add(itemHandle);
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<UUID> getVersionables() {
            return this.versionableIDs;
        }
    }

    /**
     * A null handler is replaced by the default for both the operation and the shed.
     */
    public AutoResolveLocalOperation(BackupDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? BackupDilemmaHandler.getDefault() : dilemmaHandler);
        shed = new Shed(dilemmaHandler == null ? BackupDilemmaHandler.getDefault() : dilemmaHandler);
        conflictsResolvedCount = 0;
        requests = new HashMap<LocalChangeContext, AutoResolveRequest>();
    }

    @Override
    public void setTeamRepository(ITeamRepository repository) {
        this.repository = repository;
    }

    @Override
    public void setSandbox(ISandbox sandbox) {
        this.sandbox = sandbox;
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        // Collect the affected configurations before taking the locks.
        final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations();
        final FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, progress.newChild(1));
        try {
            IRunnableWithProgress op = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    try {
                        ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;
                        ICopyFileAreaLockRequest lockRequest = cfaManager.lockRequestFactory().getLockRequest(affectedConfigurations, true);
                        ICopyFileAreasLock lock = cfaManager.lock(Collections.singleton(lockRequest), progress.newChild(1));
                        try {
                            performAutoMerge(progress.newChild(90));
                        } finally {
                            lock.release(progress.newChild(1));
                        }
                    } catch (TeamRepositoryException e) {
                        // run can only throw InvocationTargetException or InterruptedException, so
                        // repository failures are wrapped.
                        throw new InvocationTargetException(e);
                    }
                }
            };
            runWithinFileSystemLock(op, Messages.AutoResolveOperation_2, progress.newChild(99));
        } finally {
            // Runs even if the locked run throws, so the workspace lock is not left held.
            WorkspaceLockUtil.release(workspaceLock);
        }
        progress.done();
    }

    /**
     *
     * @param monitor - progress monitor to track the resolution of the conflicts.
     */
    void performAutoMerge(IProgressMonitor monitor) {
        // The budget is three ticks per request. Per-conflict steps also call newChild(1) on this
        // same budget, so with many conflicts the later steps report little progress.
        SubMonitor progress = SubMonitor.convert(monitor, (requests.size() * 3));

        // Keyed by versionable id, or by component id when a whole request fails. A second failure
        // for the same id overwrites the first.
        Map<UUID, Throwable> exceptions = new HashMap<UUID, Throwable>();

        IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repository);
        VersionableStateCache stateCache = new VersionableStateCache(manager);
        ILocation root = sandbox.getRoot();
        // IStatus.OK is the status code here, not the severity. isOK changes once a child with a
        // worse severity is merged in.
        MultiStatus currentStatus = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, Messages.AutoResolveOperation_3, null); //$NON-NLS-1$

        for (AutoResolveRequest request : requests.values()) {
            IContextHandle contextHandle = request.getContextHandle();
            IComponentHandle componentHandle = request.getComponentHandle();

            // Each request is bracketed by begin and end update calls. The end call is in the
            // finally block below, so it runs even when this request fails.
            LocalConflictManager.getInstance().beginUpdateOperation(contextHandle, componentHandle, root, monitor);

            try {

                LocalConflictTracker tracker = LocalConflictManager.getInstance().getTracker(contextHandle, componentHandle, root, progress.newChild(1));

                List<LocalConflictRecord> conflicts = new ArrayList<LocalConflictRecord>(request.getVersionables().size());
                for (UUID versionableID : request.getVersionables()) {
                    // A missing tracker is handled like a missing record: the id gets an error
                    // status and is skipped.
                    LocalConflictRecord conflict = tracker != null ? tracker.getConflict(versionableID) : null;
                    if (conflict == null) {
                        currentStatus.merge(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.AutoResolveLocalOperation_1, versionableID)));
                    } else if (conflict.isModificationConflict() && conflict.getCommonAncestor() != null) {
                        stateCache.add(conflict.getVersionableHandle());
                        stateCache.add(conflict.getCommonAncestor());
                        conflicts.add(conflict);
                    } else {
                        currentStatus.merge(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.AutoResolveLocalOperation_2, conflict.getVersionableHandle()
                                .getItemId())));
                    }
                }

                // Fetches all queued states for this request in one call.
                stateCache.populate(progress.newChild(1));

                // Adds a general error whenever nothing in this request was mergeable, in addition
                // to any per-item errors already merged.
                if (conflicts.isEmpty()) {
                    currentStatus.merge(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.AutoResolveLocalOperation_0));
                } else {

                    for (LocalConflictRecord conflict : conflicts) {
                        try {
                            IFileItem proposedItem = (IFileItem)stateCache.getVersionable(conflict.getVersionableHandle());
                            IFileItem commonAncestorItem = (IFileItem)stateCache.getVersionable(conflict.getCommonAncestor());

                            // A null state means the cache could not supply it, and the conflict
                            // is recorded as a failure.
                            if (commonAncestorItem != null && proposedItem != null) {

                                IShareable shareable = sandbox.findShareable(contextHandle, componentHandle, conflict.getVersionableHandle(), progress.newChild(1));
                                if (shareable == null) {
                                    exceptions.put(conflict.getVersionableHandle().getItemId(), new FileSystemException("Could not retrieve shareable")); //$NON-NLS-1$
                                } else {
                                    IStatus autoMergeStatus = getFileContentMerger().performAutoMerge(repository, commonAncestorItem, proposedItem,
                                        shareable, "org.eclipse.core.runtime.text", shed, progress.newChild(1)); //$NON-NLS-1$

                                    currentStatus.merge(autoMergeStatus);
                                    // A non-OK merge status is already merged into currentStatus,
                                    // and that conflict is neither counted nor removed from the
                                    // tracker.
                                    if (autoMergeStatus.isOK()) {
                                        FileLineDelimiter lineDelimiter = shareable.getLineDelimiter(progress.newChild(1));
                                        // Convert if needed
                                        if (!lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_PLATFORM) &&
                                            !lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE) &&
                                            !lineDelimiter.equals(FileLineDelimiter.getPlatformDelimiter())) {
                                            try {
                                                getFileContentMerger().convertLineDelimiter(shareable, proposedItem,
                                                    lineDelimiter, shed, progress.newChild(1));
                                            } catch (Exception e) {
                                                exceptions.put(conflict.getVersionableHandle().getItemId(), e);
                                                // Skips counting and tracker removal, so a file
                                                // whose delimiter conversion failed stays recorded
                                                // as a conflict.
                                                continue;
                                            }
                                        }
                                        conflictsResolvedCount++;
                                        if (tracker != null) {
                                            // Removes the resolved conflict so it is no longer
                                            // reported for this context.
                                            tracker.remove(conflict.getVersionableHandle());
                                        }
                                    }
                                }
                            } else {
                                exceptions.put(conflict.getVersionableHandle().getItemId(), new FileSystemException("Could not retrieve item state from the repository"));//$NON-NLS-1$
                            }
                        } catch (TeamRepositoryException e) {
                            exceptions.put(conflict.getVersionableHandle().getItemId(), e);
                        } catch (IOException e) {
                            exceptions.put(conflict.getVersionableHandle().getItemId(), e);
                        }
                    }
                }
            } catch (TeamRepositoryException e) {
                // A failure in getTracker or populate abandons the rest of this request and is
                // recorded under the component id.
                exceptions.put(request.getComponentHandle().getItemId(), e);
            } finally {
                LocalConflictManager.getInstance().endUpdateOperation(contextHandle, componentHandle, root);
            }
        }
        // Exceptions take priority over currentStatus. For example, one IOException plus two merge
        // errors yields a status that reports only the IOException.
        if (!exceptions.isEmpty()) {
            status = asStatus(exceptions);
        } else if (!currentStatus.isOK()) {
            status = currentStatus;
        } else {
            status = Status.OK_STATUS;
        }
    }

    /**
     * Builds one facade per queued context. The Set collapses facades that compare equal.
     */
    private Set<ConfigurationFacade> getAffectedConfigurations() {
        Set<ConfigurationFacade> facades = new HashSet<ConfigurationFacade>();
        for (LocalChangeContext context : requests.keySet()) {
            facades.add(new ConfigurationFacade(repository, context.getConnection(), context.getComponent()));
        }
        return facades;
    }

    @Override
    public int numberOfConflictsResolved() {
        return conflictsResolvedCount;
    }

    @Override
    public void addConflictToResolve(ILocalConflict conflict) {
        // Uses sandbox.getRoot(), so setSandbox must be called before any conflict is added.
        LocalChangeContext localChangeContext = new LocalChangeContext(conflict.getComponent(), conflict.getContextHandle(), sandbox.getRoot());
        AutoResolveRequest autoResolveRequest = internalGetRequest(localChangeContext);
        autoResolveRequest.addVersionableToResolve(conflict.getItemID());
    }

    /**
     * Returns the existing request for an equal context, or creates and stores a new one, so each
     * context gets exactly one request.
     */
    private AutoResolveRequest internalGetRequest(LocalChangeContext localChangeContext) {
        AutoResolveRequest autoResolveRequest = requests.get(localChangeContext);
        if (autoResolveRequest == null) {
            autoResolveRequest = new AutoResolveRequest(localChangeContext.getConnection(), localChangeContext.getComponent());
            requests.put(localChangeContext, autoResolveRequest);
        }
        return autoResolveRequest;
    }

    private IStatus asStatus(Map<UUID, Throwable> exceptions) {
        // A single failure is returned unwrapped. With three failures, the result is a MultiStatus
        // with three children whose severity is taken from the worst child.
        if (exceptions.size() == 1) {
            return FileSystemStatusUtil.getStatusFor(exceptions.values().iterator().next());
        }
        IStatus[] children = new IStatus[exceptions.size()];
        int i = 0;
        for (Throwable t : exceptions.values()) {
            children[i++] = FileSystemStatusUtil.getStatusFor(t);
        }
        return new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, children, Messages.AutoResolveOperation_3, null); //$NON-NLS-1$
    }

    @Override
    public IStatus getStatus() {
        return this.status;
    }
}
