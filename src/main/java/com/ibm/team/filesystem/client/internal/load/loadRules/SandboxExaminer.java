/*
 * Reconstructs load rules that describe how existing sandboxes are currently loaded, working from
 * the shares found on disk. Callers first register sandbox, workspace and component triples
 * through the inspect overloads, which fill the nested requests map. They then run execute, which
 * takes a read lock on the affected workspaces, optionally verifies that the shares are in sync,
 * and takes a write lock on the copy file areas. Inside those locks, examineSandboxes and
 * determineLoad group each component's shares by parent folder and load attributes and emit item
 * or parent load requests into LoadRule2 objects. The results are read through getLoadRules once
 * execute has finished.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.ISandboxExaminerOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class SandboxExaminer extends FileSystemOperation implements ISandboxExaminerOperation {

    /**
     * Grouping key for shares that can be described by one load request: the share's parent
     * location in the sandbox, the name it is loaded under when that differs from the repository
     * name, and its load filter.
     */
    private class LoadAttributes {
        private IRelativeLocation relativePath;

        private String alternateName;

        private ILoadFilter loadFilter;

        public LoadAttributes(IRelativeLocation relativeLocation, String alternateName, ILoadFilter filter) {
            // A null location becomes the empty location, so the null branches of hashCode and
            // equals never see a null path from this constructor.
            this.relativePath = (relativeLocation == null) ? RelativeLocation.EMPTY_LOCATION : relativeLocation;
            this.alternateName = alternateName;
            this.loadFilter = filter;
        }

        /**
         * The filter is left out of the hash because filters are compared with sameFilter rather
         * than equals; two keys that are equal under equals still hash alike, because path,
         * alternate name and outer instance are all in both.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((alternateName == null) ? 0 : alternateName.hashCode());
            result = prime * result + ((relativePath == null) ? 0 : relativePath.hashCode());
            return result;
        }

        /**
         * Two keys match when they belong to the same examiner, have equal alternate names and
         * paths, and have filters that are both null or that sameFilter reports as the same.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LoadAttributes other = (LoadAttributes) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (alternateName == null) {
                if (other.alternateName != null)
                    return false;
            } else if (!alternateName.equals(other.alternateName))
                return false;
            if (loadFilter == null) {
                if (other.loadFilter != null)
                    return false;
            } else if (!loadFilter.sameFilter(other.loadFilter))
                return false;
            if (relativePath == null) {
                if (other.relativePath != null)
                    return false;
            } else if (!relativePath.equals(other.relativePath))
                return false;
            return true;
        }

        private SandboxExaminer getOuterType() {
            return SandboxExaminer.this;
        }
    }

    /**
     * Requested examinations, keyed by sandbox, then workspace connection, then component item id;
     * examineSandboxes reads an empty innermost map as all components of that workspace.
     */
    private Map<ISandbox, Map<IWorkspaceConnection, Map<UUID, IComponentHandle>>> requests;

    /**
     * Supplies the out-of-sync handler for verification and the nested-share setting given to
     * every new LoadRule2.
     */
    private SandboxExaminerDilemmaHandler problemHandler;

    /**
     * Output of execute: the rebuilt load rules for each examined sandbox, replaced per sandbox on
     * each run.
     */
    private Map<ISandbox, Collection<ILoadRule2>> loadRules;

    /**
     * A null handler falls back to the default handler, and the same instance is given to the
     * superclass and kept for later use.
     */
    public SandboxExaminer(SandboxExaminerDilemmaHandler handler) {
        super(handler == null ? SandboxExaminerDilemmaHandler.getDefault() : handler);
        this.problemHandler = (handler == null) ? SandboxExaminerDilemmaHandler.getDefault() : handler;
        this.requests = new HashMap<ISandbox, Map<IWorkspaceConnection, Map<UUID, IComponentHandle>>>();
        this.loadRules = new HashMap<ISandbox, Collection<ILoadRule2>>();
    }

    /**
     * Adds one component to the nested request map, creating the sandbox and workspace levels on
     * first use. Components are keyed by item id, so asking for the same component twice records
     * it once.
     */
    public void inspect(ISandbox sandbox, IWorkspaceConnection workspace, IComponentHandle component) {
        Map<IWorkspaceConnection, Map<UUID, IComponentHandle>> requestsBySandbox = requests.get(sandbox);
        if (requestsBySandbox == null) {
            requestsBySandbox = new HashMap<IWorkspaceConnection, Map<UUID, IComponentHandle>>();
            requests.put(sandbox, requestsBySandbox);
        }
        Map<UUID, IComponentHandle> requestsByWorkspace = requestsBySandbox.get(workspace);
        if (requestsByWorkspace == null) {
            requestsByWorkspace = new HashMap<UUID, IComponentHandle>();
            requestsBySandbox.put(workspace, requestsByWorkspace);
        } else if (requestsByWorkspace.isEmpty()) {
            // An existing but empty component map stands for all components, so adding a single
            // component to it is rejected.
            throw new IllegalStateException("Requesting to examine a single component after requesting all components"); //$NON-NLS-1$
        }

        requestsByWorkspace.put(component.getItemId(), component);
    }

    /**
     * Expands to every component currently in the workspace, so each one is recorded individually.
     */
    public void inspect(ISandbox sandbox, IWorkspaceConnection workspace) throws TeamRepositoryException {
        for (IComponentHandle component : workspace.getComponents())
            inspect(sandbox, workspace, component);
    }

    /**
     * Registers every configuration already loaded in the sandbox. Ten of the hundred progress
     * units go to listing the configurations, and the rest are split one unit per configuration.
     */
    public void inspect(ISandbox sandbox, IRepositoryResolver resolver, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        Collection<LoadedConfigurationDescriptor> allConfigurations = sandbox.allLoadedConfigurations(monitor.newChild(10));
        monitor.setWorkRemaining(allConfigurations.size());
        for (LoadedConfigurationDescriptor config : allConfigurations) {
            ITeamRepository repo = resolver.getRepoFor(null, config.id);
            IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
            // Configurations whose connection is not a workspace are skipped, so they contribute
            // no requests.
            if (config.connectionHandle instanceof IWorkspaceHandle) {
                IWorkspaceConnection connection = wm.getWorkspaceConnection((IWorkspaceHandle) config.connectionHandle, monitor.newChild(1));
                inspect(sandbox, connection, config.componentHandle);
            }
        }
    }

    /**
     * Must be called after the inspect calls. Progress of 100 goes as 4 units per sandbox for
     * gathering configurations, 1 unit for the workspace lock and 95 units for the work done under
     * the file system lock.
     */
    public void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Fails fast on threads where long operations are not allowed, because this method
        // contacts the repository and takes locks.
        ThreadCheck.checkLongOpsAllowed();
        final SubMonitor progress = SubMonitor.convert(monitor, Messages.SuspendOperation_ProgressMessage, 100);

        // Lock the affected workspaces for read
        final Set<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        // Each sandbox contributes one configuration facade per workspace and component pair; the
        // set merges duplicates when several sandboxes use the same pair.
        for (Map<IWorkspaceConnection, Map<UUID, IComponentHandle>> requestBySandbox : requests.values())
            affectedConfigurations.addAll(getAffectedConfigurations(requestBySandbox, progress.newChild(4)));
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireReadForConfigurations(affectedConfigurations, progress.newChild(1));
        try {

            // Verify in sync
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                // The runnable may only throw InvocationTargetException or InterruptedException,
                // so the repository and file system exceptions below are wrapped in
                // InvocationTargetException.
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);

                    final IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
                    try {
                        // Configurations are added for verification only when verification is
                        // enabled and the handler would not ignore every out-of-sync share;
                        // verifyOp.run is still called when none were added.
                        if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                            SubMonitor childProgress = progress.newChild(1);
                            childProgress.setWorkRemaining(affectedConfigurations.size());
                            for (ConfigurationFacade configurationDescriptor : affectedConfigurations)
                                verifyOp.addToVerify(configurationDescriptor.getConnection(childProgress.newChild(1)), configurationDescriptor.getComponentHandle());
                        }
                        verifyOp.run(progress.newChild(1));
                    } catch (FileSystemException e) {
                        throw new InvocationTargetException(e);
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }

                    // Lock the affected sandboxes for write
                    ICopyFileAreaLockRequest lockRequest;
                    try {
                        // The lock covers the copy file areas of every affected configuration, and
                        // the true argument requests write access, as the preceding comment
                        // states.
                        lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
                        try {
                            examineSandboxes(progress.newChild(95));
                        } finally {
                            // Released in a finally block so that a failure while examining does
                            // not leave the copy file areas locked.
                            copyFileAreaLock.release(progress);
                        }
                    } catch (FileSystemException e) {
                        throw new InvocationTargetException(e);
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            // The workspace read lock is already held here, so the read lock is always taken
            // before the file system and copy file area locks.
            runWithinFileSystemLock(runnableWithProgress, Messages.SuspendOperation_0, progress.newChild(95));

        } finally {
            // The workspace read lock is released even when verification or examination fails.
            WorkspaceLockUtil.release(workspaceLock);
        }
        progress.done();
    }

    /**
     * Walks sandbox, then workspace, then component. Each sandbox gets 100 progress units, split
     * 100 per workspace, and within a workspace 1 unit for fetching components and 99 spread at
     * 100 per component (1 for finding shares and 99 for determineLoad).
     */
    private void examineSandboxes(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100 * requests.size());
        for (Map.Entry<ISandbox, Map<IWorkspaceConnection, Map<UUID, IComponentHandle>>> entry : requests.entrySet()) {
            ISandbox sandbox = entry.getKey();
            Collection<ILoadRule2> loadRulesForSandbox = new ArrayList<ILoadRule2>();
            // A fresh collection replaces any rules left over for this sandbox, so running execute
            // again rebuilds them instead of adding to them.
            loadRules.put(sandbox, loadRulesForSandbox);
            Map<IWorkspaceConnection, Map<UUID, IComponentHandle>> workspaceRequests = entry.getValue();
            SubMonitor monitor2 = monitor.newChild(100);
            monitor2.setWorkRemaining(workspaceRequests.size() * 100);
            for (Map.Entry<IWorkspaceConnection, Map<UUID, IComponentHandle>> workspaceRequest : workspaceRequests.entrySet()) {
                IWorkspaceConnection workspace = workspaceRequest.getKey();
                List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(workspaceRequest.getValue().values());
                // An empty request map means all components, so the workspace's current component
                // list is used.
                if (componentHandles.isEmpty())
                    componentHandles.addAll(workspace.getComponents());
                List<IComponent> components = workspace.teamRepository().itemManager().fetchCompleteItems(componentHandles, 0, monitor2.newChild(1));
                SubMonitor monitor3 = monitor2.newChild(99);
                monitor3.setWorkRemaining(100 * components.size());
                for (IComponent component : components) {
                    // Finds the shares of this component and workspace under the sandbox root;
                    // determineLoad turns them into load requests.
                    IShare[] shares = SharingManager.getInstance().allShares(sandbox.getRoot(), workspace.getContextHandle(), component, monitor3.newChild(1));
                    determineLoad(sandbox, workspace, component, shares, loadRulesForSandbox, monitor3.newChild(99));
                }
            }
        }
    }

    /**
     * Turns one component's shares into load requests. It finds each share's load root, asks the
     * repository for the ancestor chain of every root, groups the shares by parent folder and then
     * by LoadAttributes, and finally chooses for each group between per-item requests and a single
     * request that loads the parent folder with its other children excluded.
     */
    private void determineLoad(ISandbox sandbox, IWorkspaceConnection workspace, IComponent component, IShare[] shares, Collection<ILoadRule2> loadRulesForSandbox,
            IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100 * shares.length);

        Map<UUID, IVersionableHandle> loadRoots = new HashMap<UUID, IVersionableHandle>();
        for (IShare share : shares) {
            IVersionableHandle loadRoot;
            // A reload root, when one is set, takes precedence over the share's root versionable;
            // the second loop repeats the same choice so that both loops agree on the root.
            if (share.getSharingDescriptor().getReloadRoot() == null)
                loadRoot = share.getSharingDescriptor().getRootVersionable();
            else
                loadRoot = share.getSharingDescriptor().getReloadRoot();
            // Keyed by item id, so shares with the same load root need only one ancestor lookup.
            loadRoots.put(loadRoot.getItemId(), loadRoot);
        }

        // Parent folder item id, or null for roots directly under the component root, mapped to
        // the shares grouped by LoadAttributes.
        Map<UUID, Map<LoadAttributes, List<IVersionableHandle>>> loadedByParent = new HashMap<UUID, Map<LoadAttributes, List<IVersionableHandle>>>();
        List<IVersionableHandle> shareHandles = new ArrayList<IVersionableHandle>(loadRoots.values());
        // The reports come back in the order of shareHandles, and the block below pairs them up by
        // walking both in step.
        List<IAncestorReport> ancestors = workspace.configuration(component).locateAncestors(shareHandles, monitor.newChild(10));
        Map<UUID, IAncestorReport> ancestorReports = new HashMap<UUID, IAncestorReport>();
        {
            Iterator<IVersionableHandle> shareIterator = shareHandles.iterator();
            for (IAncestorReport report : ancestors) {
                IVersionableHandle shareHandle = shareIterator.next();
                ancestorReports.put(shareHandle.getItemId(), report);
            }
        }
        Set<UUID> interestingParentUUIDs = new HashSet<UUID>();
        List<IFolderHandle> interestingParents = new ArrayList<IFolderHandle>();
        for (IShare share : shares) {
            IVersionableHandle loadRoot;
            if (share.getSharingDescriptor().getReloadRoot() == null)
                loadRoot = share.getSharingDescriptor().getRootVersionable();
            else
                loadRoot = share.getSharingDescriptor().getReloadRoot();
            // The first name and item pair is the component root (as getParentRepositoryPath
            // notes), and the last is the load root itself.
            IAncestorReport ancestorReport = ancestorReports.get(loadRoot.getItemId());
            List<INameItemPair> pairs = ancestorReport.getNameItemPairs();
            UUID parentUUID;
            IFolderHandle parentFolder = null;
            // With no ancestry the share is only reported at INFO level and is left out of every
            // group, so the path helpers never see an empty report.
            if (pairs.isEmpty()) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.SandboxExaminer_0, share.getPath().toString())));
            } else {
                // One pair means the load root is the component root, which is grouped under the
                // null parent. Otherwise the next-to-last pair is the folder that holds the load
                // root; for pairs [root, src, Foo] the parent is src.
                if (pairs.size() == 1)
                    parentUUID = null;
                else {
                    parentFolder = (IFolderHandle) pairs.get(pairs.size() - 2).getItem();
                    parentUUID = parentFolder.getItemId();
                }
                Map<LoadAttributes, List<IVersionableHandle>> sharesUnderParent = loadedByParent.get(parentUUID);
                if (sharesUnderParent == null) {
                    sharesUnderParent = new HashMap<LoadAttributes, List<IVersionableHandle>>();
                    loadedByParent.put(parentUUID, sharesUnderParent);
                }

                ISharingDescriptor descriptor = share.getSharingDescriptor();
                ILoadFilter filter = null;
                try {
                    // If the filter cannot be read, an INFO status is recorded and the share is
                    // grouped with a null filter.
                    filter = LoadFilter.getFilter(descriptor);
                } catch (IOException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.SandboxExaminer_1, share.getPath().toString()), e));
                }
                String alternateName = null;
                // The share's local name is kept only when it differs from the repository name,
                // and such shares are always given per-item requests later.
                if (share.isLoadedWithAnotherName(monitor.newChild(1)))
                    alternateName = share.getPath().getName();
                // The key uses the share's parent directory in the sandbox, so shares side by side
                // on disk with the same name handling and filter land in one group.
                LoadAttributes loadAttributes = new LoadAttributes(share.getPath().getParent(), alternateName, filter);
                List<IVersionableHandle> sharesWithSameAttr = sharesUnderParent.get(loadAttributes);
                if (sharesWithSameAttr == null) {
                    sharesWithSameAttr = new LinkedList<IVersionableHandle>();
                    sharesUnderParent.put(loadAttributes, sharesWithSameAttr);
                }
                sharesWithSameAttr.add(loadRoot);
                // Only parents that have at least one share under its own name are candidates for
                // a parent load. Each is recorded once, and the list order must line up with the
                // childEntries results.
                if (parentUUID != null && alternateName == null && !interestingParentUUIDs.contains(parentUUID)) {
                    interestingParents.add(parentFolder);
                    interestingParentUUIDs.add(parentUUID);
                }
            }
        }

        Map<UUID, Map<String, IVersionableHandle>> childrenOfParents = new HashMap<UUID, Map<String, IVersionableHandle>>();
        if (!interestingParents.isEmpty()) {
            // Fetches the child name-to-handle map of every candidate parent in one call; the
            // results are paired with interestingParents by position.
            List<Map<String, IVersionableHandle>> childEntries = workspace.configuration(component).childEntries(interestingParents, monitor.newChild(10));
            Iterator<IFolderHandle> iInterestingParents = interestingParents.iterator();
            for (Map<String, IVersionableHandle> children : childEntries) {
                IFolderHandle parentFolder = iInterestingParents.next();
                childrenOfParents.put(parentFolder.getItemId(), children);
            }
        }

        // Each parent group is turned into requests here. Groups directly under the component root
        // always get per-item requests, and so do parents whose children were not fetched.
        for (Map.Entry<UUID, Map<LoadAttributes, List<IVersionableHandle>>> entry : loadedByParent.entrySet()) {
            UUID parentUUID = entry.getKey();
            Map<LoadAttributes, List<IVersionableHandle>> sharesUnderParent = entry.getValue();
            if (parentUUID == null) {
                // An ERROR status is collected when shares at the component root fall into more
                // than one attribute group, for example two different sandbox locations; every
                // group still gets its item requests.
                if (sharesUnderParent.size() > 1)
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SandboxExaminer_2, sharesUnderParent.size())));
                for (Map.Entry<LoadAttributes, List<IVersionableHandle>> loadEntry : sharesUnderParent.entrySet()) {
                    LoadAttributes attributes = loadEntry.getKey();
                    List<IVersionableHandle> rootsToLoad = loadEntry.getValue();
                    addItemLoadRequests(loadRulesForSandbox, workspace, component, attributes, rootsToLoad, ancestorReports);
                }
            } else {
                if (!childrenOfParents.containsKey(parentUUID)) {
                    for (Map.Entry<LoadAttributes, List<IVersionableHandle>> loadEntry : sharesUnderParent.entrySet()) {
                        LoadAttributes attributes = loadEntry.getKey();
                        List<IVersionableHandle> rootsToLoad = loadEntry.getValue();
                        addItemLoadRequests(loadRulesForSandbox, workspace, component, attributes, rootsToLoad, ancestorReports);
                    }
                } else {
                    Map<String, IVersionableHandle> childEntries = childrenOfParents.get(parentUUID);
                    boolean parentLoaded = false;
                    for (Map.Entry<LoadAttributes, List<IVersionableHandle>> loadEntry : sharesUnderParent.entrySet()) {
                        LoadAttributes attributes = loadEntry.getKey();
                        List<IVersionableHandle> rootsToLoad = loadEntry.getValue();
                        // A parent load is chosen only when the loaded roots are more than half
                        // the children (integer division). With 5 children and 3 roots, 5/2 = 2 is
                        // less than 3, so the parent is loaded with 2 exclusions; with 4 children
                        // and 2 roots, 2 >= 2, so items are loaded one by one.
                        if (attributes.alternateName != null || parentLoaded || childEntries == null || childEntries.size() / 2 >= rootsToLoad.size()) {
                            addItemLoadRequests(loadRulesForSandbox, workspace, component, attributes, rootsToLoad, ancestorReports);
                        } else {
                            // Only one attribute group per parent gets the parent request; other
                            // groups under the same parent get item requests, and HashMap
                            // iteration order decides which group comes first.
                            parentLoaded = true;
                            addParentLoadRequests(loadRulesForSandbox, workspace, component, parentUUID, attributes, rootsToLoad, ancestorReports, childEntries);
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds one ItemLoadRequest per load root. The sandbox-relative location is shortened when its
     * trailing segments repeat the repository path above the root or the component name, and flags
     * record what was removed so the request can rebuild the full location.
     */
    private void addItemLoadRequests(Collection<ILoadRule2> loadRulesForSandbox, IWorkspaceConnection workspace, IComponent component, LoadAttributes loadAttributes,
            List<IVersionableHandle> loadRoots, Map<UUID, IAncestorReport> ancestorReports) {
        String[] relativePathSegments = loadAttributes.relativePath.segments();
        for (IVersionableHandle loadRoot : loadRoots) {
            boolean includeComponentName = false;
            boolean includeRepoPath = false;
            IRelativeLocation relativePathForRequest = loadAttributes.relativePath;
            // Names of the folders strictly between the component root and the load root.
            String[] parentRepositoryPath = getParentRepositoryPath(loadRoot.getItemId(), ancestorReports);
            if (!relativePathForRequest.isEmpty()) {
                // Suffix match: the repository folders must equal the last segments of the local
                // path. With a local path a/b/src/main and a repository parent path [src, main],
                // the match leaves a/b and sets includeRepoPath.
                if (parentRepositoryPath.length > 0 && relativePathSegments.length >= parentRepositoryPath.length) {
                    boolean isContained = true;
                    // iRelativePath starts at the first segment of the local path's tail, which
                    // has the same length as the repository path.
                    for (int iRepoPath = 0, iRelativePath = relativePathSegments.length - parentRepositoryPath.length; iRepoPath < parentRepositoryPath.length; ++iRepoPath, ++iRelativePath) {
                        if (!parentRepositoryPath[iRepoPath].equals(relativePathSegments[iRelativePath])) {
                            isContained = false;
                            break;
                        }
                    }
                    if (isContained) {
                        relativePathForRequest = relativePathForRequest.removeLastSegments(parentRepositoryPath.length);
                        includeRepoPath = true;
                    }
                }

                // After that strip, a trailing segment equal to the component name is removed too,
                // so a/Comp/src/main with component Comp ends as a.
                if (!relativePathForRequest.isEmpty() && relativePathForRequest.getName().equals(component.getName())) {
                    relativePathForRequest = relativePathForRequest.getParent();
                    includeComponentName = true;
                }
            }

            RelativeLoadLocation relativeLoadLocation = new RelativeLoadLocation(relativePathForRequest, includeComponentName, includeRepoPath);
            // Unlike the parent path, this includes the load root's own name; for pairs [root,
            // src, main, Foo] it is [src, main, Foo].
            String[] repositoryPath = getRepositoryPath(loadRoot.getItemId(), ancestorReports);
            ItemLoadRequest request = new ItemLoadRequest(workspace, component, relativeLoadLocation, repositoryPath, loadAttributes.alternateName);
            // Requests with the same workspace and filter share one rule.
            LoadRule2 rule = findLoadRuleFor(loadRulesForSandbox, workspace, loadAttributes.loadFilter);
            rule.addLoadRequest(request);
        }
    }

    /**
     * Drops the first pair (component root) and the last (load root): 4 pairs give 2 names, while
     * 1 or 2 pairs give an empty array, held at zero by Math.max.
     */
    private String[] getParentRepositoryPath(UUID loadRootUUID, Map<UUID, IAncestorReport> ancestorReports) {
        IAncestorReport ancestorReport = ancestorReports.get(loadRootUUID);
        String result[] = new String[Math.max(0, ancestorReport.getNameItemPairs().size() - 2)];
        Iterator<INameItemPair> iNamePairs = ancestorReport.getNameItemPairs().iterator();
        // The report is never empty here, because determineLoad groups only shares whose report
        // has pairs.
        iNamePairs.next(); // skip the component
        for (int i = 0; i < result.length; ++i) {
            INameItemPair pair = iNamePairs.next();
            result[i] = pair.getName();
        }
        return result;
    }

    /**
     * Drops only the component root pair: 4 pairs give 3 names, ending with the load root's name.
     */
    private String[] getRepositoryPath(UUID loadRootUUID, Map<UUID, IAncestorReport> ancestorReports) {
        IAncestorReport ancestorReport = ancestorReports.get(loadRootUUID);
        String result[] = new String[Math.max(0, ancestorReport.getNameItemPairs().size() - 1)];
        Iterator<INameItemPair> iNamePairs = ancestorReport.getNameItemPairs().iterator();
        iNamePairs.next(); // skip the component
        for (int i = 0; i < result.length; ++i) {
            INameItemPair pair = iNamePairs.next();
            result[i] = pair.getName();
        }
        return result;
    }

    /**
     * Builds one ParentLoadRequest that loads the whole parent folder and excludes every child
     * that is not one of the group's load roots. The location is shortened in the same way as in
     * addItemLoadRequests.
     */
    private void addParentLoadRequests(Collection<ILoadRule2> loadRulesForSandbox, IWorkspaceConnection workspace, IComponent component, UUID parentUUID,
            LoadAttributes loadAttributes, List<IVersionableHandle> loadRoots, Map<UUID, IAncestorReport> ancestorReports, Map<String, IVersionableHandle> childEntries) {
        String[] relativePathSegments = loadAttributes.relativePath.segments();
        boolean includeComponentName = false;
        boolean includeRepoPath = false;
        IRelativeLocation relativePathForRequest = loadAttributes.relativePath;
        // All roots in the group have the same parent folder, so the first root's parent
        // repository path stands for the whole group.
        String[] parentRepoPath = getParentRepositoryPath(loadRoots.get(0).getItemId(), ancestorReports);
        if (!relativePathForRequest.isEmpty()) {
            if (parentRepoPath.length > 0 && relativePathSegments.length >= parentRepoPath.length) {
                boolean isContained = true;
                for (int iRepoPath = 0, iRelativePath = relativePathSegments.length - parentRepoPath.length; iRepoPath < parentRepoPath.length; ++iRepoPath, ++iRelativePath) {
                    if (!parentRepoPath[iRepoPath].equals(relativePathSegments[iRelativePath])) {
                        isContained = false;
                        break;
                    }
                }
                if (isContained) {
                    relativePathForRequest = relativePathForRequest.removeLastSegments(parentRepoPath.length);
                    includeRepoPath = true;
                }
            }

            if (component.getName().equals(relativePathForRequest.getName())) {
                relativePathForRequest = relativePathForRequest.getParent();
                includeComponentName = true;
            }
        }

        RelativeLoadLocation relativeLoadLocation = null;
        // The location stays null only when nothing is left of the path and neither prefix was
        // stripped.
        if (!relativePathForRequest.isEmpty() || includeComponentName || includeRepoPath)
            relativeLoadLocation = new RelativeLoadLocation(relativePathForRequest, includeComponentName, includeRepoPath);
        // Children are keyed by item id, so removing the load roots by id leaves exactly the names
        // to exclude. With children a to e and roots a, b and c, d and e are excluded.
        Map<UUID, String> allChildren = new HashMap<UUID, String>();
        for (Map.Entry<String, IVersionableHandle> entry : childEntries.entrySet())
            allChildren.put(entry.getValue().getItemId(), entry.getKey());
        // Every child of the parent that is not one of the load roots gets excluded
        for (IVersionableHandle loadRoot : loadRoots)
            allChildren.remove(loadRoot.getItemId());

        // The false argument together with the exclude name marks the filter as listing the names
        // left out of the parent load.
        ChildLoadFilter exclude = new ChildLoadFilter("exclude", false); //$NON-NLS-1$
        exclude.addNames(allChildren.values());

        // The handle is built from the parent's item id alone, without a state id.
        IFolderHandle parent = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(parentUUID, null);
        ParentLoadRequest request = new ParentLoadRequest(workspace, component, relativeLoadLocation, null, exclude, parent, parentRepoPath);
        LoadRule2 rule = findLoadRuleFor(loadRulesForSandbox, workspace, loadAttributes.loadFilter);
        rule.addLoadRequest(request);
    }

    /**
     * Returns the rule for this workspace whose filter matches: both null, or sameFilter true. If
     * there is none, a new rule is created and added to the sandbox's collection. The casts hold
     * because this method is the only one that adds rules to that collection, and it adds only
     * LoadRule2 instances.
     */
    private LoadRule2 findLoadRuleFor(Collection<ILoadRule2> loadRulesForSandbox, IWorkspaceConnection workspace, ILoadFilter loadFilter) {
        LoadRule2 rule = null;
        for (ILoadRule2 loadRule : loadRulesForSandbox)
            if (loadRule.getConnection().equals(workspace))
                if (loadFilter == null && ((LoadRule2) loadRule).getLoadFilter() == null) {
                    rule = (LoadRule2) loadRule;
                    break;
                } else if (loadFilter != null && loadFilter.sameFilter(((LoadRule2) loadRule).getLoadFilter())) {
                    rule = (LoadRule2) loadRule;
                    break;
                }
        if (rule == null) {
            // New rules take the handler's nested-share setting, so every rule of one examiner
            // uses the same setting.
            rule = new LoadRule2(workspace, loadFilter, 0, problemHandler.allowsNestedShares());
            loadRulesForSandbox.add(rule);
        }
        return rule;
    }

    /**
     * Gives one configuration facade per workspace and requested component of a single sandbox;
     * execute uses these to decide which workspaces and copy file areas to lock.
     */
    private Collection<? extends ConfigurationFacade> getAffectedConfigurations(Map<IWorkspaceConnection, Map<UUID, IComponentHandle>> requestBySandbox, SubMonitor newChild) {
        List<ConfigurationFacade> result = new ArrayList<ConfigurationFacade>();
        for (Map.Entry<IWorkspaceConnection, Map<UUID, IComponentHandle>> workspaceRequest : requestBySandbox.entrySet()) {
            IWorkspaceConnection workspaceConnection = workspaceRequest.getKey();
            for (IComponentHandle componentHandle : workspaceRequest.getValue().values())
                result.add(new ConfigurationFacade(workspaceConnection, componentHandle));
        }
        return result;
    }

    /**
     * Returns the live map that execute fills; before execute it is empty, and each run replaces
     * the entry of every examined sandbox.
     */
    public Map<ISandbox, Collection<ILoadRule2>> getLoadRules() {
        return loadRules;
    }
}
