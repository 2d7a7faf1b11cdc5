/*
 * Works out what a non-hierarchical load will do for each sandbox. It records the trees to load,
 * the shares to remove, the invalid requests and the shares that are out of sync. doEvaluation
 * walks the inherited requestsByCFA map (sandbox → connection → configuration → requests). For
 * each connection, getElementsToLoad runs reviseRequests, fetchInfoForLoadEvaluation and
 * checkExistance in that order, then validates names and paths. The shares that checkExistance
 * flags are verified in one pass after every sandbox is done. The getters only hold results after
 * doEvaluation has run, and each run replaces the collections they return.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.load.RemovedShare;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Its result state lives in instance fields that doEvaluation reassigns, so results from one
 * evaluation are replaced, not merged, by the next.
 */
public class NonHierarchicalLoadEvaluator extends LoadEvaluator {

    //All the shares that need to be removed
    private HashMap<ISandbox, Set<IRemovedShare>> sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();

    //All the new trees to load
    private HashSet<LoadLocation> treesToLoad;

    //All the items that cannot be loaded
    private HashMap<ILocation, ICollision> collisions;

    //All the items that can be loaded
    private HashMap<ILocation, IShareableToLoad> newItems;

    //All the load overlaps
    private ArrayList<ILoadOverlap> loadOverLaps;

    //All shares that are out of sync
    private ArrayList<IShareOutOfSync> sharesOutOfSync;

    //All invalid load requests
    private ArrayList<IInvalidLoadRequest> invalidLoadRequests;

    //The validations the evaluator supports
    private static final ILoadEvaluator.LoadValidations[] SUPPORTED = {
        LoadValidations.SOME_SHARES_TO_REMOVE,
        LoadValidations.INVALID_REQUEST,
        LoadValidations.MULTIPLE_SANDBOX,
        LoadValidations.OUT_OF_SYNC_SHARES,
        LoadValidations.USES_LOAD_ROOT
    };

    @Override
    public final void doEvaluation(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        // Budgets 100 units per sandbox. Each sandbox takes 90 and the single verify pass takes
        // 10. With 3 sandboxes the total is 300: 270 go to evaluation, 10 to verification, and
        // done() completes the rest.
        SubMonitor monitor = SubMonitor.convert(progress, 100 * requestsByCFA.size());
        //Initialize/reset the data structures
        treesToLoad = new HashSet<LoadLocation>();
        // Fresh collections are made on every call so results from an earlier run do not leak into
        // this one. A caller still holding a collection from a previous getter call keeps the old
        // results.
        sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();
        collisions = new HashMap<ILocation, ICollision>();
        newItems = new HashMap<ILocation, IShareableToLoad>();
        loadOverLaps= new ArrayList<ILoadOverlap>();
        invalidLoadRequests = new ArrayList<IInvalidLoadRequest>();
        sharesOutOfSync = new ArrayList<IShareOutOfSync>();

        // Keyed by share, so a share reached through several requests is verified only once, under
        // the last connection put for it.
        final HashMap<IShare, IConnection> sharesToVerifyInSync = new HashMap<IShare, IConnection>();
        for(Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
            // Each sandbox fills sharesToVerifyInSync as an out parameter; nothing is verified
            // until every sandbox has been processed.
            getElementsToLoad(entry.getKey(), entry.getValue(), sharesToVerifyInSync, monitor.newChild(90));
        }

        // The verify operation is built and run only when at least one existing share still
        // matches an item that exists in the repository.
        if(!sharesToVerifyInSync.isEmpty()) {
            // The handler does not resolve anything; it only copies each reported out-of-sync
            // share into sharesOutOfSync so that getSharesOutOfSync can hand them back.
            OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = new OutOfSyncDilemmaHandler() {
                @Override
                public int outOfSync(Collection<IShareOutOfSync> shares) {
                    sharesOutOfSync.addAll(shares);
                    return 0;
                }

            };
            IVerifyInSyncOperation verifyInSyncOp = new VerifySharesOperation(outOfSyncDilemmaHandler);
            for(Entry<IShare, IConnection> entry : sharesToVerifyInSync.entrySet()) {
                // All shares are gathered into a single operation, each paired with the connection
                // it was found under, so that one run covers every sandbox.
                verifyInSyncOp.addToVerify(entry.getValue(), entry.getKey());
            }
            verifyInSyncOp.run(monitor.newChild(10));
        }

        monitor.done();
    }

    /**
     * Retrieves the elements to load. This is done by looking at which are loaded in the Sandbox currently.
     * @param sandbox The sandbox we're retrieving elements to load for.
     * @param requestsByConnection Are the shareable to load in the Sandbox, separated by repo, connection and config
     * @param sharesToVerifyInSync An out parameter to return any shares that need to be checked if they're out of sync.
     * @param progress The progress monitor to report progress to.
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    @SuppressWarnings("nls")
    private void getElementsToLoad(final ISandbox sandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection, HashMap<IShare, IConnection> sharesToVerifyInSync, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // The first unit goes to collecting the sandbox's shares; setWorkRemaining then spreads
        // the rest evenly, one child per connection.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        monitor.setTaskName(Messages.LoadOperation_14);

        // Existing shares are read once per sandbox and reused for every connection. components is
        // also shared across connections so that each component is fetched only once.
        Map<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>> relatedShares = getShares(sandbox, monitor.newChild(1));

        HashMap<UUID, IComponent> components = new HashMap<UUID, IComponent>();
        monitor.setWorkRemaining(requestsByConnection.size());
        for(final Entry<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> entryByConnection : requestsByConnection.entrySet()) {
            if(monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            SubMonitor iterProgress = monitor.newChild(1);
            // Each connection gets 100 units: 10 to revise requests, 40 to fetch items and 10 to
            // check that they exist.
            iterProgress.setWorkRemaining(100);
            IConnection connection = entryByConnection.getKey();
            Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection = entryByConnection.getValue();

            // Null when the sandbox root has no copy file area; reviseRequests then leaves the
            // requests unchanged.
            ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
            // Must run before fetching. It drops unsupported requests and swaps requests for items
            // shared under a reload root for requests of that root, so only the revised items are
            // fetched.
            reviseRequests(cfa, connection, requestsForConnection, iterProgress.newChild(10));

            // Also adds the load root of every existing share to the fetch, so checkExistance can
            // see deleted roots that no request names.
            Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables = fetchInfoForLoadEvaluation(connection, requestsForConnection, components, relatedShares, iterProgress.newChild(40));

            // Removes requests for items that no longer exist and records shares to remove or
            // verify. This guarantees that the loop below sees only requests whose items were
            // fetched.
            checkExistance(connection, requestsForConnection, sharesToVerifyInSync, relatedShares, fullVersionables, iterProgress.newChild(10));

            for(Entry<ConfigurationFacade, Set<LoadRequest>> toLoadByConfig : requestsForConnection.entrySet()) {
                ConfigurationFacade descriptor = toLoadByConfig.getKey();
                for(LoadRequest request : toLoadByConfig.getValue()) {
                    // The outer key is the component id and the inner key is the item id, as built
                    // by fetchCompleteItems. A null versionable means a request survived
                    // checkExistance without a fetched item, and that is treated as an internal
                    // error.
                    IVersionable versionable = fullVersionables.get(descriptor.getComponentHandle().getItemId()).get(request.getVersionableToLoad().getItemId());
                    if(versionable == null) {
                        throw new IllegalStateException();
                    }

                    /*
                     * Validation checks.
                     * 1) check for renames 
                     * 2) check that the load path is valid
                     * 3) check that the load name does not contain forbidden literals
                     */

                    boolean isLoadWithAnotherName = false;
                    boolean isValid;
                    String loadName = versionable.getName(); //start with the checked in name
                    // An empty alternative name means no rename was requested, so the checked-in
                    // name stays. A non-empty one overrides it and marks the location as loaded
                    // under another name.
                    if(request.getAlternativeName().length() > 0) {
                        loadName = request.getAlternativeName(); //if users used a load with a different name we use this name

                        isLoadWithAnotherName = true;
                    }

                    IRelativeLocation relativeLoadPath = request.getRelativeLoadPath();
                    String pathString = relativeLoadPath.toString();
                    // An invalid relative path aborts the whole evaluation with an exception
                    // rather than being recorded as an invalid request.
                    isValid = PathUtils.isValidPath(pathString);
                    if (!isValid) {
                        throw new FileSystemException(NLS.bind(Messages.LoadOperation_24, relativeLoadPath.toString()));
                    }

                    if (loadName != null) {
                        // The name is checked as a single path segment by prefixing a slash. For
                        // example, the name "src" is validated as "/src", so a name containing a
                        // separator or a forbidden literal fails.
                        isValid = PathUtils.isValidPath("/" + loadName);
                        if (!isValid) {
                            // Different messages tell a bad user-chosen name apart from a bad
                            // checked-in name.
                            if (isLoadWithAnotherName) {
                                // rename case
                                throw new FileSystemException(NLS.bind(Messages.LoadOperation_23, loadName));
                            } else {
                                throw new FileSystemException(NLS.bind(Messages.LoadOperation_25, loadName));
                            }

                        }
                    }
                    // Items that LoadFilter excludes are skipped silently; they are neither loaded
                    // nor reported as invalid.
                    if(LoadFilter.include(relativeLoadPath, loadName)) {
                        // Uses the full component fetched by fetchInfoForLoadEvaluation, looked up
                        // by the request's component id.
                        LoadLocation location= new LoadLocation(sandbox, relativeLoadPath, loadName, request.getConnection(), components.get(request.getComponent().getItemId()), request.getVersionableToLoad(), isLoadWithAnotherName);
                        treesToLoad.add(location);
                    }
                }
            }
        }
    }

    /**
     * Replaces requests for items shared under a reload root with requests for that reload root, unless only
     * some of the file shares under a folder root are requested. Requests with a load path or an alternative
     * name are rejected as invalid.
     * @param cfa the current cfa
     * @param connection the given connection
     * @param requestsForConnection the load requests grouped by configuration
     * @param progress a progress monitor to report progress to
     * @throws TeamRepositoryException
     */
    private void reviseRequests(ICopyFileArea cfa, IConnection connection, Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection, IProgressMonitor progress) throws TeamRepositoryException {
        // Without a copy file area there are no existing shares to map requests onto, so the
        // requests stay as given.
        if(cfa == null)
            return;
        SubMonitor monitor = SubMonitor.convert(progress, requestsForConnection.size());
        for(Entry<ConfigurationFacade, Set<LoadRequest>> entry : requestsForConnection.entrySet()) {
            ConfigurationFacade configuration = entry.getKey();
            Set<LoadRequest> requests = entry.getValue();

            // organizedShares finds the share rooted at a requested item. numberOfSharesByFolder
            // counts how many shares name each reload root. For example, folder F as the reload
            // root of shares a.txt and b.txt gives F a count of 2.
            Map<UUID, IShare> organizedShares = new HashMap<UUID, IShare>();
            Map<UUID, Integer> numberOfSharesByFolder = new HashMap<UUID, Integer>();
            // Only the shares for this configuration's connection and component are considered.
            Collection<IShare> shares = cfa.allShares(configuration.getConnectionHandle(), configuration.getComponentHandle(), monitor.newChild(1));
            for(IShare share: shares) {
                organizedShares.put(share.getSharingDescriptor().getRootVersionable().getItemId(), share);
                IVersionableHandle root = share.getSharingDescriptor().getReloadRoot();
                if(root != null) {
                    Integer count = numberOfSharesByFolder.get(root.getItemId());
                    if(count == null)
                        count = 0;
                    numberOfSharesByFolder.put(root.getItemId(), ++count);
                }
            }

            Map<UUID, Set<IFileItemHandle>> requestedFileItemsByFolder = new HashMap<UUID, Set<IFileItemHandle>>();
            for(Iterator<LoadRequest> iterator = requests.iterator(); iterator.hasNext();) {
                LoadRequest request= iterator.next();
                // Reload requests are exempt. Any other request with a non-empty load path is
                // removed through the iterator and recorded as an unsupported invalid request, so
                // it is never fetched.
                if (!request.isReloadRequest() && request.getRelativeLoadPath() != null && !request.getRelativeLoadPath().isEmpty()) {
                    // client requested to load by path i.e. intermediate folder - not supported
                    iterator.remove();
                    org.eclipse.core.runtime.IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.NonHierarchicalLoadEvaluator_0, request.getRelativeLoadPath().toString()));
                    InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.UnsupportedRequest, msg);
                    this.invalidLoadRequests.add(invalidLoadRequest);
                } else if (!request.isReloadRequest() && request.getAlternativeName() != null && !request.getAlternativeName().equals("")) {
                    // client requested to load with an alternative name - not supported
                    iterator.remove();
                    // Same handling for a non-reload request that asks for an alternative name.
                    org.eclipse.core.runtime.IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.NonHierarchicalLoadEvaluator_1, request.getAlternativeName()));
                    InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.UnsupportedRequest, msg);
                    this.invalidLoadRequests.add(invalidLoadRequest);
                } else {
                    // For the remaining requests, a file requested whose share hangs under a
                    // folder reload root is remembered per folder. This lets the next step compare
                    // how many of that folder's shares were asked for.
                    IShare share = organizedShares.get(request.getVersionableToLoad().getItemId());
                    if (share != null && share.getSharingDescriptor().getReloadRoot() != null) {
                        //share is a path share
                        if(request.getVersionableToLoad() instanceof IFileItemHandle && share.getSharingDescriptor().getReloadRoot() instanceof IFolderHandle) {
                            IFolderHandle folder = (IFolderHandle) share.getSharingDescriptor().getReloadRoot();
                            Set<IFileItemHandle> children = requestedFileItemsByFolder.get(folder.getItemId());
                            if(children == null) {
                                children = new HashSet<IFileItemHandle>();
                                requestedFileItemsByFolder.put(folder.getItemId(), children);
                            }
                            children.add((IFileItemHandle) request.getVersionableToLoad());
                        }
                    }
                }
            }

            // A folder is kept when the number of requested files differs from the number of
            // shares under it. For example, if F roots 3 file shares and only 2 are requested,
            // then 2 ≠ 3, so F is kept and those 2 files are loaded one by one. If all 3 are
            // requested, they become one request for F.
            Set<UUID> keptRequests = new HashSet<UUID>();
            for(Entry<UUID, Set<IFileItemHandle>> folderEntry : requestedFileItemsByFolder.entrySet()) {
                UUID folderUUID = folderEntry.getKey();
                if(numberOfSharesByFolder.containsKey(folderUUID)) {
                    if(requestedFileItemsByFolder.get(folderUUID).size() != numberOfSharesByFolder.get(folderUUID).intValue()) {
                        keptRequests.add(folderUUID);
                    }
                }
            }

            Set<LoadRequest> newRequests = new HashSet<LoadRequest>();
            for(Iterator<LoadRequest> requestIterator = requests.iterator(); requestIterator.hasNext();) {
                LoadRequest request= requestIterator.next();
                IShare share = organizedShares.get(request.getVersionableToLoad().getItemId());
                if(share != null && share.getSharingDescriptor().getReloadRoot() != null) {
                    // Any request whose share has a reload root is converted by default. Only file
                    // requests under a kept folder root stay as they are.
                    Boolean convert = true;
                    if(request.getVersionableToLoad() instanceof IFileItemHandle && share.getSharingDescriptor().getReloadRoot() instanceof IFolderHandle) {
                        convert = !keptRequests.contains(share.getSharingDescriptor().getReloadRoot().getItemId());
                    }
                    if(convert) {
                        requestIterator.remove();
                        // The replacement request targets the reload root, with no load path and
                        // no alternative name, and keeps the original reload flag.
                        LoadRequest newRequest = new LoadRequest(request.getSandbox(), null, null, connection, request.getComponent(), share.getSharingDescriptor().getReloadRoot(), request.isReloadRequest());
                        newRequests.add(newRequest);
                    }
                }

            }
            // New requests are added after the loop rather than during it, because while the set
            // is being traversed it is changed only through the iterator's own remove.
            requests.addAll(newRequests);
        }
    }

    /**
     * Returns the shares in the given sandbox, organized by which intermediate load root.
     * @param sandbox the sandbox to retrieve shares from
     * @param progress progress monitor
     * @return the shares grouped by repository, connection and component, then by load root id
     * @throws FileSystemException 
     */
    private Map<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>> getShares(final ISandbox sandbox, IProgressMonitor progress) throws FileSystemException {
        // Stays empty when the sandbox root has no copy file area, so callers always get a map,
        // never null.
        Map<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>> existingShares = new HashMap<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>>();
        ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;
        if (cfaManager.copyFileAreaExists(sandbox.getRoot(), 1)) {
            for(IShare share: sandbox.allShares(progress)) {
                ISharingDescriptor shareDesc = share.getSharingDescriptor();
                // Shares without a sharing descriptor cannot be grouped and are ignored.
                if (shareDesc == null)
                    continue;
                // Grouped first by repository, connection and component, then by reload root id. A
                // share with no reload root is filed under its own root versionable. For example,
                // two files shared under folder F both sit under F's id, while a folder G shared
                // directly sits under G's id.
                RepoIdConnectionComponentTriple descriptor = new RepoIdConnectionComponentTriple(shareDesc.getRepositoryId(), shareDesc.getConnectionHandle(), shareDesc.getComponent());
                Map<UUID, Set<IShare>> relatedShares =  existingShares.get(descriptor);
                if(relatedShares == null) {
                    relatedShares = new HashMap<UUID, Set<IShare>>();
                    existingShares.put(descriptor, relatedShares);
                }
                IVersionableHandle reloadRoot = shareDesc.getReloadRoot();
                if(reloadRoot == null) {
                    reloadRoot = shareDesc.getRootVersionable();
                }
                Set<IShare> sharesForRoot = relatedShares.get(reloadRoot.getItemId());
                if(sharesForRoot == null) {
                    sharesForRoot = new HashSet<IShare>();
                    relatedShares.put(reloadRoot.getItemId(), sharesForRoot);
                }
                sharesForRoot.add(share);
            }
            return existingShares;
        }
        return existingShares;
    }

    /**
     * Retrieves the information we need in order to do collision and validation checks.
     * @param connection a connection to the server
     * @param requestsForConnection are the load requests split up by configuration.
     * @param components an in/out parameter for components retrieved
     * @param existingShares an in parameter for shares contained in the sandbox
     * @param progress a progress monitor to report progress to
     * @return a map from component id to a map from item id to the fetched item
     * @throws TeamRepositoryException
     */
    private Map<UUID, Map<UUID, ? extends IVersionable>> fetchInfoForLoadEvaluation(final IConnection connection, Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection, Map<UUID, IComponent> components, Map<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>> existingShares, IProgressMonitor progress) throws TeamRepositoryException {
        // Component fetching takes 20 units and versionable fetching takes 80.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ArrayList<IComponentHandle> componentsToRetrieve = new ArrayList<IComponentHandle>();
        ArrayList<IComponentHandle> interestingComponents = new ArrayList<IComponentHandle>();
        ArrayList<List<? extends IVersionableHandle>> interestingVersionables = new ArrayList<List<? extends IVersionableHandle>>();
        for(Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            final ConfigurationFacade descriptor = entryByConfig.getKey();
            HashSet<UUID> uuids = new HashSet<UUID>();

            // Only components not already in the shared map are fetched. The map persists across
            // the connections of one sandbox, so each component is retrieved once.
            if(!components.containsKey(descriptor.getComponentHandle().getItemId())) {
                componentsToRetrieve.add(descriptor.getComponentHandle());
            }
            // interestingComponents and interestingVersionables are parallel lists: index i of
            // each belongs to the same configuration, and fetchCompleteItems relies on that
            // pairing.
            interestingComponents.add(descriptor.getComponentHandle());
            ArrayList<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
            interestingVersionables.add(versionables);

            for(LoadRequest request : entryByConfig.getValue()) {
                versionables.add(request.getVersionableToLoad());
                uuids.add(request.getVersionableToLoad().getItemId());
            }

            // Looks up the sandbox's existing shares for the same repository, connection and
            // component as this configuration.
            Map<UUID, Set<IShare>> shares = existingShares.get(new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), descriptor.getConnectionHandle(), descriptor.getComponentHandle()));

            if(shares != null) { //skip this step if there are no shares
                // All shares in a group share the same load root id, so the first share's
                // descriptor is enough to find the root. The uuids set keeps a root that is
                // already requested from being fetched twice.
                for(Set<IShare> relatedShares : shares.values()) {
                    Iterator iterator= relatedShares.iterator();
                    if(iterator.hasNext()) {
                        IShare share = (IShare) iterator.next();
                        ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                        IVersionableHandle reloadRoot = sharingDescriptor.getReloadRoot();
                        if(reloadRoot == null) {
                            reloadRoot = sharingDescriptor.getRootVersionable();
                        }
                        if(uuids.add(reloadRoot.getItemId())) {
                            versionables.add(reloadRoot);
                        }
                    }
                }
            }
        }

        if(!componentsToRetrieve.isEmpty()) {
            // Fetched components are cached in the caller's map, which getElementsToLoad later
            // reads to build each LoadLocation.
            List<IComponent> fullComponents = connection.teamRepository().itemManager().fetchCompleteItems(componentsToRetrieve, 0, monitor.newChild(20));
            for(IComponent component : fullComponents) {
                components.put(component.getItemId(), component);
            }
        }

        // The result is keyed by component id, then by item id. checkExistance reads a null item
        // as one that no longer exists.
        return fetchCompleteItems(connection, interestingComponents, interestingVersionables, monitor.newChild(80));
    }

    //Checks to see that all of the requests exist.
    private void checkExistance(IConnection connection, Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection, HashMap<IShare, IConnection> sharesToVerifyInSync, Map<RepoIdConnectionComponentTriple, Map<UUID, Set<IShare>>> existingShares, Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables, IProgressMonitor progress) throws FileSystemException {
        // One unit per configuration; inside each unit, work is split by the number of fetched
        // items.
        SubMonitor monitor = SubMonitor.convert(progress, requestsForConnection.size());
        for(Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            SubMonitor iterMonitor = monitor.newChild(1);
            ConfigurationFacade descriptor = entryByConfig.getKey();
            Set<LoadRequest> toLoad = entryByConfig.getValue();

            Map<UUID, Set<IShare>> shares = existingShares.get(new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), descriptor.getConnectionHandle(), descriptor.getComponentHandle()));

            Map<UUID, ? extends IVersionable> fullVersionablesForComponent = fullVersionables.get(descriptor.getComponentHandle().getItemId());
            // A configuration with no fetched items has nothing to check.
            if(fullVersionablesForComponent == null) {
                continue;
            }
            iterMonitor.setWorkRemaining(fullVersionablesForComponent.size());
            //loop through all of the fetched items to see if they exist in the repo
            for(Entry<UUID, ? extends IVersionable> entry : fullVersionablesForComponent.entrySet()) {
                UUID itemId = entry.getKey();
                // For a missing item, only the first request for that id is removed. If the
                // sandbox has shares under that id, they are queued for removal; otherwise the
                // request is reported as a warning-level invalid request for a nonexistent item.
                if(entry.getValue() == null) {
                    // case where requested item, or part of a shared load root has been deleted.

                    //item was deleted, remove this request from the load elements
                    LoadRequest request = null;
                    for(Iterator<LoadRequest> iLoadRequest = toLoad.iterator(); iLoadRequest.hasNext();) {
                        LoadRequest loadRequest =iLoadRequest.next();
                        if(loadRequest.getVersionableToLoad().getItemId().equals(itemId)) {
                            iLoadRequest.remove();
                            request = loadRequest;
                            break;
                        }
                    }
                    if(request != null) {
                        Set<IShare> relatedShares = null;
                        if(shares != null) {
                            relatedShares = shares.get(itemId);
                        }

                        if(relatedShares != null) {
                            addSharesForRemoval(itemId, relatedShares, iterMonitor.newChild(1));
                        } else {
                            org.eclipse.core.runtime.IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.LoadOperation_16);
                            InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.NonExistantItem, msg);
                            this.invalidLoadRequests.add(invalidLoadRequest);
                        }
                    } else if (shares != null) {
                        Set<IShare> relatedShares = shares.get(itemId);
                        addSharesForRemoval(itemId, relatedShares, iterMonitor.newChild(1));
                    }
                } else {
                    // case where item is not deleted, is it out of sync?
                    if(shares != null) {
                        Set<IShare> relatedShares = shares.get(itemId);
                        if(relatedShares != null) {
                            for(IShare share: relatedShares) {
                                sharesToVerifyInSync.put(share, connection);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds shares to the set of removed shares
     * @param itemId the id of the item that was deleted
     * @param shares the shares that need to be removed
     * @param progress a progress monitor passed to each removed share
     * @throws FileSystemException
     */
    private void addSharesForRemoval(UUID itemId, Set<IShare> shares, IProgressMonitor progress) throws FileSystemException {
        // A null set adds nothing, so callers may pass a lookup result without checking it first.
        if(shares != null) {
            for(IShare share: shares) {
                // Removed shares are grouped by each share's own sandbox. Every RemovedShare is
                // built with the same progress monitor.
                Set<IRemovedShare> sharesForRemoval = sharesToRemove.get(share.getSandbox());
                if(sharesForRemoval == null) {
                    sharesForRemoval = new HashSet<IRemovedShare>();
                    sharesToRemove.put(share.getSandbox(), sharesForRemoval);
                }
                sharesForRemoval.add(new RemovedShare(share, progress));
            }
        }
    }

    /**
     * Returns the live map. Unlike the other result fields it is created at construction, so it is
     * empty, not null, before the first evaluation.
     */
    @Override
    public Map<ISandbox, Set<IRemovedShare>> getSharesToBeRemoved() {
        return sharesToRemove;
    }

    /**
     * This and the other result getters return null until doEvaluation has run, and then the same
     * collections the evaluation filled.
     */
    @Override
    public Map<ILocation, ICollision> getCollisions() {
        return this.collisions;
    }

    @Override
    public Map<ILocation, IShareableToLoad> getNewSharesToLoad() {
        return this.newItems;
    }

    @Override
    public Collection<IShareOutOfSync> getSharesOutOfSync() {
        return this.sharesOutOfSync;
    }
    
    /**
     * A fixed-size list over the static array; adding or removing elements is unsupported.
     */
    @Override
    public Collection<LoadValidations> getSupportedValidations() {
        return Arrays.asList(SUPPORTED);
    }

    @Override
    public Collection<LoadLocation> getItemsToLoad() {
        // A set, so a location that equals one already present is not stored again.
        return this.treesToLoad;
    }

    @Override
    public Collection<ILoadOverlap> getLoadOverlaps() {
        return this.loadOverLaps;
    }

    @Override
    public Collection<IInvalidLoadRequest> getInvalidLoadRequests() {
        // Holds both the requests that reviseRequests rejected for an unsupported path or name and
        // those that checkExistance found pointing at nonexistent items.
        return this.invalidLoadRequests;
    }
}
