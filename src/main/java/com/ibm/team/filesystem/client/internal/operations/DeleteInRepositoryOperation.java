/*
 * Deletes shareables from their repository workspaces by committing delete operations and then
 * removes them from the local copy file areas, optionally also deleting their content on disk.
 * Callers queue work with addDeleteRequest, which groups shareables by connection and component
 * and records each affected configuration, and may call setDeleteContent; execute reads those
 * collections, so requests must be queued before it runs. execute takes the workspace write lock,
 * verifies the shares are in sync, then, under the file system lock and a copy file area lock,
 * runs delete once per connection and syncs copy file area metadata. Errors during one
 * connection's delete are collected as statuses, and that connection's component states in the
 * metadata are then set to unknown.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeleteFoldersOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class DeleteInRepositoryOperation extends FileSystemOperation implements IDeleteFoldersOperation {

    /**
     * Number of shareables queued across all addDeleteRequest calls; a shareable passed twice is
     * counted twice. deleteFromCFA shows it as the total in each task name.
     */
    private int totalToDelete;
    /**
     * Set of {@link ConfigurationFacade}s, that were affected by the deletion
     * of the shareables.
     */
    private Set<ConfigurationFacade> affectedConfigurations;
    /**
     * Map of {@link ConnectionFacade} -> Map of {@link UUID itemId of Component} -> Collection of {@link IShareable}.
     */
    private Map<ConnectionFacade, Map<UUID, Collection<IShareable>>> toDelete;
    /**
     * When true, deleteFromCFA also deletes the file storage of each shareable that still exists
     * after being forgotten; it stays false unless setDeleteContent is called.
     */
    private boolean deleteContent;
    /**
     * Backup handler built from the problem handler's backup dilemma handler and passed to every
     * file storage delete.
     */
    private final Shed shed;
    /**
     * Never null, because the constructor substitutes the typed default handler for a null
     * argument.
     */
    private final CommitDilemmaHandler problemHandler;
    /**
     * Non-null only when trace logging was enabled at construction; traceIfEnabled checks it
     * before every use.
     */
    private final Log traceLog;
    
    /**
     * A null handler is replaced by the typed default in both the superclass call and the field,
     * so the shed and later dilemma lookups always have a handler.
     */
    public DeleteInRepositoryOperation(CommitDilemmaHandler problemHandler) {
        super(problemHandler == null ? CommitDilemmaHandler.getTypedDefault() : problemHandler);
        this.problemHandler = problemHandler == null ? CommitDilemmaHandler.getTypedDefault() : problemHandler;
        shed = new Shed(this.problemHandler.getBackupDilemmaHandler());
        toDelete = new HashMap<ConnectionFacade, Map<UUID,Collection<IShareable>>>();
        affectedConfigurations = new HashSet<ConfigurationFacade>();
        totalToDelete = 0;
        // The log is kept only if tracing is on now; otherwise every trace call becomes a cheap
        // null check.
        Log log = LoggingHelper.getLog(DeleteInRepositoryOperation.class);
        if (log != null && log.isTraceEnabled()) {
            traceLog = log;
        } else {
            traceLog = null;
        }
    }

    /**
     * Dumps a given message to the trace log.
     * 
     * @param message
     *            Message to be dumped.
     */
    private void traceIfEnabled(String message) {
        // The trace level is checked again because it may have been turned off after construction.
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(message);
        }
    }
    
    /**
     * Shareables are validated one by one, so if a later one is null or unshared, earlier ones in
     * the same array have already been queued. Calling this again adds to the same maps rather
     * than replacing them.
     */
    @Override
    public void addDeleteRequest(IShareable[] shareables, IRepositoryResolver repositoryResolver, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        if (shareables == null) {
            throw new IllegalArgumentException("Shareables must be supplied");
        }
        // One unit of work per shareable, each consumed by the getShare call for that shareable.
        SubMonitor progress = SubMonitor.convert(monitor, shareables.length);
        for (IShareable shareable : shareables) {
            if (shareable == null) {
                throw new IllegalArgumentException("List of shareables must not contain null");
            }
            IShare share = shareable.getShare(progress.newChild(1));
            if (share == null) {
                throw new FileSystemException(NLS.bind(Messages.DeleteOperation_0, shareable.getLocalPath().toString()));
            }
            ISharingDescriptor descriptor = share.getSharingDescriptor();
            // Only shares whose connection is a workspace are accepted, which is what later lets
            // delete cast each connection to IWorkspaceConnection.
            if (!(descriptor.getConnectionHandle() instanceof IWorkspaceHandle)) {
                throw new FileSystemException(NLS.bind(Messages.DeleteOperation_1, shareable.getLocalPath().toString()));
            }
            UUID repositoryId = descriptor.getRepositoryId();
            // The repository is looked up by id alone, with null as the first argument.
            ITeamRepository repo = repositoryResolver.getRepoFor(null, repositoryId);
            ConfigurationFacade registryEntry = new ConfigurationFacade(repo, descriptor.getConnectionHandle(), descriptor.getComponent());
            // The set keeps one entry per equal configuration; execute later uses it to take locks
            // and to find copy file areas.
            affectedConfigurations.add(registryEntry);
            
            ConnectionFacade connectionFacade = new ConnectionFacade(repositoryId, repo.getRepositoryURI(), repositoryResolver, descriptor.getConnectionHandle());
            Map<UUID, Collection<IShareable>> shareablesForConnection = toDelete.get(connectionFacade);
            if (shareablesForConnection == null) {
                shareablesForConnection = new HashMap<UUID, Collection<IShareable>>();
                toDelete.put(connectionFacade, shareablesForConnection);
            }
            // Within a connection, shareables are bucketed by the component's item id, which is
            // the key prepareCommitArgs uses to build one set of configuration ops per component.
            Collection<IShareable> shareablesByComponent = shareablesForConnection.get(descriptor.getComponent().getItemId());
            if (shareablesByComponent == null) {
                shareablesByComponent = new ArrayList<IShareable>();
                shareablesForConnection.put(descriptor.getComponent().getItemId(), shareablesByComponent);
            }
            shareablesByComponent.add(shareable);
            totalToDelete++;
        }
    }
    
    @Override
    public void setDeleteContent(boolean deleteContents) {
        deleteContent = deleteContents;
    }
    
    /**
     * Progress is split into 1 unit for the workspace lock, 9 for the sync check and 90 for the
     * locked file system work. The workspace lock is taken first and released in the finally
     * block, so it covers the verification, the commits and the local deletes.
     */
    @Override
    protected void execute(final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor, Messages.DeleteOperation_MainProgressMessage, 100);
        FlowNodeLock flowLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, progress.newChild(1));
        try {
            // Verification runs before the runnable, so an out-of-sync share is raised through the
            // out-of-sync dilemma handler before any commit reaches the server.
            verifyInSync(progress.newChild(9));
            IRunnableWithProgress fileSystemRunnable = new IRunnableWithProgress() {
                
                // The runnable may only throw InvocationTargetException or InterruptedException,
                // so each checked exception from the lock, lookup and delete calls is wrapped in
                // InvocationTargetException.
                public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor innerProgress = SubMonitor.convert(progressMonitor, 100);
                    
                    try {
                        ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
                        ICopyFileAreaManager.ICopyFileAreaLockRequestFactory factory = copyFileAreaManager.lockRequestFactory();
                        // One lock request covers every affected configuration, so all of their
                        // copy file areas are locked together for the whole delete.
                        ICopyFileAreaLockRequest request = factory.getLockRequest(affectedConfigurations, true);
                        ICopyFileAreasLock fileSystemLock = copyFileAreaManager.lock(Collections.singleton(request), innerProgress.newChild(1));
                        try {
                            SubMonitor findCopyFileAreasProgress = innerProgress.newChild(3);
                            // One unit of work per configuration for its copy file area lookup.
                            findCopyFileAreasProgress.setWorkRemaining(affectedConfigurations.size());
                            Set<ICopyFileArea> toSync = new HashSet<ICopyFileArea>();
                            Map<ConfigurationFacade, Collection<ICopyFileArea>> affectedCopyFileAreasByConfiguration = new HashMap<ConfigurationFacade, Collection<ICopyFileArea>>();
                            for (ConfigurationFacade config : affectedConfigurations) {
                                Collection<ICopyFileArea> cfas = copyFileAreaManager.getCopyFileAreasForConfiguration(config, findCopyFileAreasProgress.newChild(1));
                                // store off all the copy file areas associated with this configuration
                                // so we can process them later
                                toSync.addAll(cfas);
                                // delete later fetches these lists by rebuilding a
                                // ConfigurationFacade from the workspace connection and component,
                                // so the key must match the one built in addDeleteRequest.
                                affectedCopyFileAreasByConfiguration.put(config, cfas);
                            }
                            try {
                                // delete gets 95 of the 100 units; the lock and release take 1
                                // each and the lookup 3.
                                delete(affectedCopyFileAreasByConfiguration, innerProgress.newChild(95));
                            } catch (TeamRepositoryException e) {
                                throw new InvocationTargetException(e);
                            } finally {
                                // Metadata is synced in the finally block, so changes already made
                                // to copy file areas are written out even when delete throws
                                // partway through.
                                for (ICopyFileArea cfa : toSync) {
                                    cfa.syncMetaData();
                                }
                            }
                        } finally {
                            // The copy file area lock is released even if delete or the metadata
                            // sync fails.
                            fileSystemLock.release(innerProgress.newChild(1));
                        }
                    } catch (FileSystemException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            // The runnable gets 90 units and runs inside the superclass's file system lock.
            runWithinFileSystemLock(fileSystemRunnable, Messages.DeleteInRepositoryOperation_0, progress.newChild(90));
        } finally {
            // Released in the finally block so a failed verification or delete never leaves the
            // workspace lock held.
            WorkspaceLockUtil.release(flowLock);
        }
    }

    /**
     * Verify that all of the shareables were in-sync with the server before the
     * operation has a chance to perform any type of commit.
     */
    private void verifyInSync(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        // 10 units per connection for gathering shares plus 10 for running the check. With two
        // connections that is 30 units.
        SubMonitor progress = SubMonitor.convert(monitor, toDelete.size() * 10 + 10);
        // The check is skipped entirely when verification is disabled or the handler has already
        // chosen to ignore all out-of-sync shares.
        if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
            IVerifyInSyncOperation inSync = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
            boolean needToRun = false;
            for (Map.Entry<ConnectionFacade, Map<UUID, Collection<IShareable>>> entry : toDelete.entrySet()) {
                SubMonitor iterProgress = progress.newChild(10);
                // Budget is one unit per component bucket plus one for opening the connection.
                iterProgress.setWorkRemaining(entry.getValue().size() + 1);
                // Shares are keyed by path string, so several shareables under the same share,
                // such as two files in one sandbox folder, add that share only once.
                Map<String, IShare> stringToShare = new HashMap<String, IShare>();
                for (Collection<IShareable> shareablesByComponent : entry.getValue().values()) {
                    for (IShareable shareable : shareablesByComponent) {
                        IShare share = shareable.getShare(iterProgress.newChild(1));
                        // A share that can no longer be resolved is left out of the check rather
                        // than failing it.
                        if (share != null) {
                            stringToShare.put(share.getPath().toString(), share);
                        }
                    }
                }
                // Connections with no resolved shares are not added, and the operation is only run
                // when at least one connection was added.
                if (!stringToShare.isEmpty()) {
                    inSync.addToVerify(entry.getKey().getConnection(iterProgress.newChild(1)), stringToShare.values());
                    needToRun = true;
                }
            }
            if (needToRun) {
                inSync.run(progress.newChild(10));
            }
        }
    }
    
    /**
     * Each connection is budgeted 14 units: 1 to open it, 1 to prepare the commit, 5 for the
     * commit, 1 for state updates, 5 for local deletion and 1 for the finally block. The budget
     * for 3 connections is 42.
     */
    private void delete(Map<ConfigurationFacade, Collection<ICopyFileArea>> affectedCopyFileAreasByConfiguration, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SubMonitor iterProgress = progress.newChild(100);
        iterProgress.setWorkRemaining(toDelete.size() * 14);
        for (Map.Entry<ConnectionFacade, Map<UUID, Collection<IShareable>>> entry : toDelete.entrySet()) {
            // The cast holds because addDeleteRequest rejected any share whose connection handle
            // was not a workspace.
            IWorkspaceConnection destination = (IWorkspaceConnection) entry.getKey().getConnection(iterProgress.newChild(1));
            ArrayList<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>();
            ArrayList<Collection<? extends IWorkspaceConnection.IConfigurationOp>> configurationOps = new ArrayList<Collection<? extends IWorkspaceConnection.IConfigurationOp>>();
            Map<UUID, Set<ILocation>> componentToCfaRootList = new HashMap<UUID, Set<ILocation>>();
            Map<UUID, Collection<IShareable>> shareablesForConnection = entry.getValue();
            prepareCommitArgs(destination, shareablesForConnection, changeSets, configurationOps, componentToCfaRootList, iterProgress.newChild(1));
            boolean unsetWorkspaceComponentState = false;
            // The error count is taken before this connection's work, so the finally block can
            // tell whether new errors were collected during it.
            int oldProcessingErrorCount = getErrors().length;
            try {
                // With no configuration ops, for example when no remote was a folder, file or
                // symbolic link, nothing is committed and the 6 units for the commit and state
                // updates are charged directly.
                if (!configurationOps.isEmpty()) {
                    IUpdateReport updateReport = destination.commit(changeSets, configurationOps, iterProgress.newChild(5));
                    
                    // Update the workspace component states in the metadata.
                    Map<UUID, ISyncTime> componentBeforeStates = new HashMap<UUID, ISyncTime>();
                    for (IComponentStateSummary summary : updateReport.getComponentStatesBefore()) {
                        componentBeforeStates.put(summary.getComponent().getItemId(), summary.getConfigurationTime());
                    }
                    
                    SubMonitor stateProgress = iterProgress.newChild(1);
                    stateProgress.setWorkRemaining(updateReport.getComponentStatesAfter().size() * 2);
                    Map<ILocation, Collection<LoadedConfigurationDescriptor>> allLoadedComponentConfigurationsMap = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
                    for (IComponentStateSummary summary : updateReport.getComponentStatesAfter()) {
                        // prepareCommitArgs records roots for every component it saw, so a
                        // component in the report with no recorded roots is treated as a metadata
                        // update error.
                        Set<ILocation> cfaRootList = componentToCfaRootList.get(summary.getComponent().getItemId());
                        if (cfaRootList == null) {
                            throw new FileSystemException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
                        }
                        SubMonitor cfaStateProgress = stateProgress.newChild(1);
                        cfaStateProgress.setWorkRemaining(cfaRootList.size());
                        for (ILocation cfaRoot : cfaRootList) {
                            // The shared map caches loaded configurations per sandbox root across
                            // components in this report, so each root's configurations are fetched
                            // once.
                            updateWorkspaceComponentState(allLoadedComponentConfigurationsMap, destination.getContextHandle().getItemId(), cfaRoot, summary, cfaStateProgress.newChild(1));
                        }
                        
                        ISyncTime configTimeObj = componentBeforeStates.get(summary.getComponent().getItemId());
                        // The key is rebuilt from the connection and component and must equal a
                        // key stored by execute for the lookup to find the copy file areas.
                        Collection<ICopyFileArea> cfas = affectedCopyFileAreasByConfiguration.get(new ConfigurationFacade(destination, summary.getComponent()));
                        SubMonitor configProgress = stateProgress.newChild(1);
                        configProgress.setWorkRemaining(cfas.size());
                        for (ICopyFileArea cfa : cfas) {
                            // Each copy file area receives the resolved workspace along with the
                            // component's configuration time from before and after the commit.
                            cfa.setConfigurationState(destination.getResolvedWorkspace(), summary.getComponent(), configTimeObj, summary.getConfigurationTime(), configProgress.newChild(1));
                        }
                    }
                } else {
                    // Charges the 5 commit units and 1 state-update unit that were skipped.
                    iterProgress.worked(6);
                }

                // Local forgetting and content deletion run after a successful commit, and also
                // when no commit was needed.
                deleteFromCFA(shareablesForConnection, iterProgress.newChild(5));
            } catch (TeamRepositoryException e) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.DeleteOperation_ErrorFromServer, e));
                continue;
            } catch (Exception e) {
                unsetWorkspaceComponentState = true;
                throw e;
            }
            finally {
                // Errors collected by deleteFromCFA also raise the count, so a failed local delete
                // resets the states just as a server error does.
                if (unsetWorkspaceComponentState || getErrors().length > oldProcessingErrorCount) {
                    // Error when performing the delete operation. Update workspace component states to
                    // Unknown for the components that are affected.
                    traceIfEnabled(NLS.bind("DeleteInRepositoryOperation#delete: There were errors while performing delete operation." //$NON-NLS-1$
                            + " Set the workspace component state of all the components being updated, belonging to workspace: \"{0}\"," //$NON-NLS-1$
                            + " to UNKNOWN, in the metadata.", //$NON-NLS-1$
                            destination.getName())); 
                    // Every component queued for this connection is reset, using the sandbox roots
                    // recorded by prepareCommitArgs.
                    updateWorkspaceComponentStateToUnknown(destination, shareablesForConnection.keySet(), 
                            componentToCfaRootList, iterProgress.newChild(1));
                } else {
                    iterProgress.worked(1);
                }
            }
        }
    }
    
    /**
     * Loads the sandbox's configuration descriptors, taking them from the shared map where
     * present, and picks out the one for this component in the workspace given by contextId. If a
     * descriptor is found, the state from the commit summary is written to the metadata. If the
     * component is not loaded in that sandbox, nothing is written. Work is split evenly between
     * loading and updating.
     */
    private void updateWorkspaceComponentState(Map<ILocation, Collection<LoadedConfigurationDescriptor>> allLoadedComponentConfigurationsMap, 
            UUID contextId, ILocation cfaRoot, IComponentStateSummary summary, IProgressMonitor monitor) throws FileSystemException {
        traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentState: Start."); //$NON-NLS-1$
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        traceIfEnabled(NLS.bind("DeleteInRepositoryOperation#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
        
        traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
        Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, allLoadedComponentConfigurationsMap, progress.newChild(50));
        
        UUID componentId = summary.getComponent().getItemId();
        traceIfEnabled(NLS.bind("DeleteInRepositoryOperation#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component with itemId \"{0}\".", componentId.getUuidValue())); //$NON-NLS-1$
        
        LoadedConfigurationDescriptor descriptorForComponent = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(contextId, 
                componentId, allLoadedComponentConfigurations);
        
        if (descriptorForComponent != null) {
            traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState()."); //$NON-NLS-1$
            CopyFileAreaUtil.updateWorkspaceComponentState(cfaRoot, summary.getWorkspaceComponentState(), false, descriptorForComponent, 
                    traceLog, progress.newChild(50));
        } else {
            // The component for which we want to configure, is not loaded.
            // Hence, we do not need to update the workspace component state in the metadata.
            traceIfEnabled(NLS.bind("DeleteInRepositoryOperation#updateWorkspaceComponentState: The component with itemId \"{0}\" is not loaded," //$NON-NLS-1$
                    + " hence we do not update it's workspace component state in the metadata.", summary.getComponent().getItemId().getUuidValue())); //$NON-NLS-1$
            // Charges the 50 units the skipped update would have used.
            progress.worked(50);
        }
        traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentState: End."); //$NON-NLS-1$
    }

    /**
     * Each component gets 100 units, split into 50 per shareable: 24 to forget, 1 for the exists
     * check and 25 for content deletion. Failures are collected as statuses instead of thrown, so
     * the other shareables are still processed.
     */
    private void deleteFromCFA(Map<UUID, Collection<IShareable>> shareablesForConnection, IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, shareablesForConnection.size() * 100);
        // The task name wording depends on whether content is being deleted or only forgotten.
        String name = deleteContent ? Messages.DeleteOperation_SubProgressActionName : Messages.DeleteOperation_SubProgressActionNameAlt;
        int stepCount = 0;
        for (Collection<IShareable> shareablesByComponent : shareablesForConnection.values()) {
            stepCount++;
            final SubMonitor subProgress = progress.newChild(100);
            subProgress.setWorkRemaining(shareablesByComponent.size() * 50);
            for (IShareable shareable : shareablesByComponent) {
                IRelativeLocation location = shareable.getLocalPath();
                // stepCount counts component buckets, while totalToDelete counts shareables.
                subProgress.setTaskName(NLS.bind(Messages.DeleteOperation_ActionNumbers, name, location, stepCount, totalToDelete));
                // Casts to the Shareable implementation to reach its file storage and its forget
                // method.
                final IFileStorage fileStorage = ((Shareable) shareable).getFileStorage();
                boolean exists = false;
                // When forget fails, the exists check and content deletion are skipped for that
                // shareable.
                try {
                    ((Shareable)shareable).forget(subProgress.newChild(24));
                } catch (FileSystemException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.DeleteOperation_ErrorFromClientDelete, location), e));
                    // delete may have been partially complete but don't continue processing it.
                    continue;
                }
                try {
                    // If the exists check fails, exists stays false, so the content is not
                    // deleted.
                    exists = shareable.exists(subProgress.newChild(1));
                } catch (FileSystemException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                }
                if (exists && deleteContent) {
                    try {
                        // The storage deletion runs through the sharing manager's silent change
                        // runner; subProgress and fileStorage are final so the anonymous runnable
                        // can use them.
                        SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemRunnable() {
                            public void run() throws TeamRepositoryException {
                                fileStorage.delete(shed, subProgress.newChild(25));
                            }
                        });
                    } catch (TeamRepositoryException e) {
                        collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.DeleteOperation_ErrorFromFileSystemDelete, location), e));
                    }
                }
            }
            // Marks this component's work complete, including units of shareables that were
            // skipped.
            subProgress.done();
        }
    }
    
    /**
     * Fills changeSets and configOps in step, so index i of each refers to the same component; a
     * component whose shareables produce no ops adds to neither list. Sandbox roots are recorded
     * for every shareable, including those without an op, so state updates cover each sandbox of
     * the component.
     */
    private void prepareCommitArgs(IWorkspaceConnection destination, Map<UUID, Collection<IShareable>> shareablesForConnection, ArrayList<IChangeSetHandle> changeSets, ArrayList<Collection<? extends IWorkspaceConnection.IConfigurationOp>> configOps, Map<UUID, Set<ILocation>> componentToCfaRootList, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, shareablesForConnection.size() * 100);
        for (Map.Entry<UUID, Collection<IShareable>> entry : shareablesForConnection.entrySet()) {
            Collection<IShareable> shareables = entry.getValue();
            // Prepare parm data for the next two arrays before filling them in.
            ArrayList<IWorkspaceConnection.IConfigurationOp> compOps = new ArrayList<IWorkspaceConnection.IConfigurationOp>(shareables.size());
            SubMonitor iterProgress = progress.newChild(100);
            // One unit per shareable's remote lookup plus one for a possible change set creation.
            iterProgress.setWorkRemaining(shareables.size() + 1);
            for (IShareable shareable : shareables) {
                IVersionableHandle remote = shareable.getRemote(iterProgress.newChild(1));
                // A folder is removed with its whole subtree, while a file or symbolic link is
                // deleted as a single item.
                if (remote instanceof IFolderHandle) {
                    compOps.add(destination.configurationOpFactory().deleteSubtree((IFolderHandle)remote));
                } else if(remote instanceof IFileItemHandle || remote instanceof ISymbolicLinkHandle) {
                    compOps.add(destination.configurationOpFactory().delete(remote));
                }
                // else for delete operation, we don't care about other non-versionable sharings.
                
                // Store off the copy file area root corresponding to the
                // workspace/component combination so that we can update the
                // workspace component state for all of the components in the metadata,
                // once the commit is done.
                ILocation cfaRoot = shareable.getSandbox().getRoot();
                // Roots are held in a set, so several shareables in the same sandbox record that
                // root once.
                if (componentToCfaRootList.containsKey(entry.getKey())) {
                    componentToCfaRootList.get(entry.getKey()).add(cfaRoot);
                } else {
                    Set<ILocation> cfaRootList = new HashSet<ILocation>();
                    cfaRootList.add(cfaRoot);
                    componentToCfaRootList.put(entry.getKey(), cfaRootList);
                }
            }
            // Cancellation is checked once per component, after all of its remotes have been
            // looked up.
            if (iterProgress.isCanceled()) {
                throw new OperationCanceledException();
            }
            if (!compOps.isEmpty()) {
                // Builds a component handle from the stored item id to ask the workspace for its
                // change set.
                IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(destination, entry.getKey(), null);
                // The component's current change set is reused when there is one; otherwise a new
                // one is created with the delete message.
                IChangeSetHandle changeSet = destination.getCurrentChangeSet(component);
                if (changeSet == null) {
                    changeSet = destination.createChangeSet(component, Messages.DeleteOperation_2, true, iterProgress.newChild(1));
                }
                changeSets.add(changeSet);
                configOps.add(compOps);
            }
        }
    }
    
    /**
     * Update the workspace/component's state to UNKNOWN in the metadata for all the In-Sandboxes
     * that belong to the workspace, passed as parameter to this method.
     * 
     * @param workspace
     *            {@link IWorkspaceConnection} for which this update needs to
     *            be done.
     * @param componentIds
     *            Collection of component ids for which the workspace component
     *            state in the metadata needs to be updated.
     * @param componentToCfaRootList
     *            Map that stores the component -> Set of In-Sandbox root
     *            locations. This map contains information about the cfa roots
     *            that must be updated for the workspace component state.
     * @param monitor
     *            Progress monitor.
     */
    private void updateWorkspaceComponentStateToUnknown(final IWorkspaceConnection workspace, 
            Collection<UUID> componentIds, final Map<UUID, Set<ILocation>> componentToCfaRootList, IProgressMonitor monitor) throws FileSystemException {
        // Inverts the component-to-roots map so each sandbox is updated once for all of its
        // components. For example, components A and B both in root R become R -> {A, B}, giving
        // one update call for R.
        traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: Start."); //$NON-NLS-1$
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // This map stores the In-Sandbox root loction -> Set of component ids mapping.
        Map<ILocation, Set<UUID>> cfaRootToComponentIds = new HashMap<ILocation, Set<UUID>>();
        for (UUID compId : componentIds) {
            Collection<ILocation> cfaRootsForComponent = componentToCfaRootList.get(compId);
            for (ILocation cfaRoot : cfaRootsForComponent) {
                if (cfaRootToComponentIds.containsKey(cfaRoot)) {
                    cfaRootToComponentIds.get(cfaRoot).add(compId);
                } else {
                    Set<UUID> compIds = new HashSet<UUID>();
                    compIds.add(compId);
                    cfaRootToComponentIds.put(cfaRoot, compIds);
                }
            }
        }
        
        SubMonitor internalProgress = progress.newChild(100);
        // Two units per sandbox root: one to load its configurations and one to update them.
        internalProgress.setWorkRemaining(cfaRootToComponentIds.size() * 2);
        for (ILocation cfaRoot : cfaRootToComponentIds.keySet()) {
            traceIfEnabled(NLS.bind("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
            
            traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
            // Unlike updateWorkspaceComponentState, no cache map is passed, so each root's
            // configurations are loaded afresh.
            Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, 
                    internalProgress.newChild(1));

            traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptors for the components."); //$NON-NLS-1$
            // Only the descriptors for this workspace and the components mapped to this root are
            // selected for the update.
            Collection<LoadedConfigurationDescriptor> componentDescriptors = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponents(workspace.getContextHandle().getItemId(), 
                    cfaRootToComponentIds.get(cfaRoot), allLoadedComponentConfigurations);
            
            traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()."); //$NON-NLS-1$
            CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfaRoot, componentDescriptors, traceLog, 
                    internalProgress.newChild(1));
        }
        traceIfEnabled("DeleteInRepositoryOperation#updateWorkspaceComponentStateToUnknown: End."); //$NON-NLS-1$
    }
    
}
