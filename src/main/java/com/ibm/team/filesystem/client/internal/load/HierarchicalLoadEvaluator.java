package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.Collision;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.InvalidLoadRequest;
import com.ibm.team.filesystem.client.internal.operations.LoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.VerifySharesOperation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.OverlapDescription;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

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
import org.eclipse.osgi.util.NLS;

/**
 * Evaluates a load across sandboxes. It sorts the requests into new trees to load, collisions with
 * content already on disk, overlaps, invalid requests, shares to remove and out-of-sync shares.
 * The results are kept in fields that each call to doEvaluation rebuilds, and the getters read
 * them.
 */
public class HierarchicalLoadEvaluator extends LoadEvaluator {

    /**
     * Shares that need to be removed because the underlying item was deleted
     */
    private Map<ISandbox, Set<IRemovedShare>> sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();

    /**
     * Items that will be loaded
     */
    private Map<ILocation, IShareableToLoad> newItems;

    /**
     * Problems we've found
     */

    private List<ILoadOverlap> loadOverLaps;

    private List<IShareOutOfSync> sharesOutOfSync;

    private List<IInvalidLoadRequest> invalidLoadRequests;

    private Map<ILocation, ICollision> collisions;

    private Map<ILocation, LoadLocation> treesToLoad;

    /**
     * Kinds of validation this evaluator reports. getSupportedValidations returns these as a
     * fixed-size list.
     */
    private static final ILoadEvaluator.LoadValidations[] SUPPORTED = {
        // can fix the problem by removing the shares
        ILoadEvaluator.LoadValidations.ALL_SHARES_TO_REMOVE,
        // can fix the problem by modifying the load request
        ILoadEvaluator.LoadValidations.OVERLAPS, ILoadEvaluator.LoadValidations.COLLISIONS,
        ILoadEvaluator.LoadValidations.SANDBOX,
        ILoadEvaluator.LoadValidations.INVALID_REQUEST,
        ILoadEvaluator.LoadValidations.ALL_NEW_SHARES,
        ILoadEvaluator.LoadValidations.MULTIPLE_SANDBOX,
        ILoadEvaluator.LoadValidations.OUT_OF_SYNC_SHARES
    };

    /**
     * Runs the whole evaluation. Sandboxes whose root is not canonical are rejected first. The
     * remaining sandboxes are evaluated one by one, and the shares found to be overwritten are
     * then checked for sync in a single batch.
     */
    @Override
    public void doEvaluation(IProgressMonitor progress) throws FileSystemException,
            TeamRepositoryException {

        // Each sandbox gets 100 units of work. Each getElementsToLoad call takes 90, and the
        // single sync check takes 10.
        final SubMonitor monitor = SubMonitor.convert(progress, 100 * requestsByCFA.size());
        // Every result collection is recreated here, so a second evaluation never reports what the
        // previous one found.
        sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();
        collisions = new HashMap<ILocation, ICollision>();
        treesToLoad = new HashMap<ILocation, LoadLocation>();
        newItems = new HashMap<ILocation, IShareableToLoad>();
        loadOverLaps = new ArrayList<ILoadOverlap>();
        invalidLoadRequests = new ArrayList<IInvalidLoadRequest>();
        sharesOutOfSync = new ArrayList<IShareOutOfSync>();

        // Filled by checkForCollision with the existing shares that a load would overwrite in
        // place. It is keyed by share, so the same share is verified only once.
        Map<IShare, IConnection> sharesToVerifyInSync = new HashMap<IShare, IConnection>();

        // Reject the requests of sandboxes whose roots aren't in canonical form
        Set<ISandbox> allCopyFileAreas = new HashSet<ISandbox>();
        allCopyFileAreas.addAll(SharingManager.getInstance().getRegisteredSandboxes());

        // An explicit iterator is used so rejected sandboxes can be removed while iterating.
        // Otherwise the map would throw a concurrent modification error, and the rejected
        // sandboxes would still reach the evaluation loop below.
        for (final Iterator<ISandbox> iSandbox = requestsByCFA.keySet().iterator(); iSandbox.hasNext();) {
            ISandbox sandbox = iSandbox.next();

            // A root that differs from its canonical form, for example by case or by a symbolic
            // link, cannot be compared reliably with share paths. Every request of that sandbox is
            // reported as InvalidSandbox instead.
            if (!sandbox.getRoot().equals(sandbox.getRoot().getCanonicalForm())) {
                final Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(sandbox);

                final String msg = NLS.bind(Messages.HierarchicalLoadEvaluator_0, sandbox.getRoot().toString());
                for (Map<ConfigurationFacade, Set<LoadRequest>> requestsByConfiguration : requestsByConnection.values()) {
                    for (Set<LoadRequest> requests : requestsByConfiguration.values()) {
                        for (LoadRequest request : requests) {
                            final InvalidLoadRequest invalid = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.InvalidSandbox, FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg));
                            invalidLoadRequests.add(invalid);
                        }
                    }
                }
                // Requests of this sandbox are already reported as invalid, so it is dropped from
                // requestsByCFA.
                iSandbox.remove();
            }
        }

        // Only sandboxes with a canonical root remain here.
        for (final Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
            // Separate the items into lists based on what their status is.
            // In parallel, verify they exist in the repository
            // Also in parallel, verify if the load names are valid
            getElementsToLoad(entry.getKey(), entry.getValue(), sharesToVerifyInSync, monitor.newChild(90));
        }

        // Cancellation is checked before the sync check, which goes back to the repository.
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // detect Out of sync shares
        if (!sharesToVerifyInSync.isEmpty()) {
            // The handler never prompts. It only collects the out-of-sync shares into
            // sharesOutOfSync, and returning 0 lets the operation carry on so they can be reported
            // with the other problems.
            final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = new OutOfSyncDilemmaHandler() {

                @Override
                public int outOfSync(Collection<IShareOutOfSync> shares) {
                    sharesOutOfSync.addAll(shares);
                    return 0;
                }
            };

            IVerifyInSyncOperation verifyInSyncOp = new VerifySharesOperation(outOfSyncDilemmaHandler);
            for (final Map.Entry<IShare, IConnection> entry : sharesToVerifyInSync.entrySet()) {
                verifyInSyncOp.addToVerify(entry.getValue(), entry.getKey());
            }

            // Runs only when at least one share is being overwritten. With an empty map the 10
            // units are never consumed, and monitor.done() settles them.
            verifyInSyncOp.run(monitor.newChild(10));
        }

        monitor.done();
    }

    /**
     * Evaluates one sandbox. It fetches repository data per connection, drops deleted items,
     * invalid names and repository-side overlaps, and builds the disk locations of what remains.
     * It then checks those locations against each other and against the shares already in the
     * sandbox.
     */
    private void getElementsToLoad(
            ISandbox sandbox,
            Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection,
            Map<IShare, IConnection> sharesToVerifyInSync,
            IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {

        // 1 unit goes to organizeShares and 1 to each connection. The rest is re-sized later to
        // one unit per location.
        SubMonitor monitor = SubMonitor.convert(progress, 50 + requestsByConnection.size());
        monitor.setTaskName(Messages.LoadOperation_14);

        Map<ILocation, IShare> allShares = new HashMap<ILocation, IShare>();
        Map<RepoIdConnectionComponentTriple, Map<UUID, IShare>> existingShares = new HashMap<RepoIdConnectionComponentTriple, Map<UUID, IShare>>();
        organizeShares(sandbox, allShares, existingShares, monitor.newChild(1));

        /**
         * This will contain the different items to load for this sandbox, across all connections and configurations
         */
        Map<UUID, IComponent> components = new HashMap<UUID, IComponent>();
        // Collects locations across every connection and configuration, so the nesting check below
        // can compare loads that come from different repositories.
        final Map<LoadRequest, LoadLocation> locationsInSandbox = new HashMap<LoadRequest, LoadLocation>();

        /*
         * Fill the lists of items to load, checking for overlaps
         */
        for (final Entry<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> entryByConnection : requestsByConnection.entrySet()) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            // Each connection's unit is split into 100: 50 for fetching, 10 for building requests
            // and 30 for overlap detection.
            final SubMonitor iterProgress = monitor.newChild(1);
            iterProgress.setWorkRemaining(100);
            final IConnection connection = entryByConnection.getKey();
            final Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection = entryByConnection.getValue();
            final List<OverlapRequest> overlapRequests = new ArrayList<OverlapRequest>(entryByConnection.getValue().size());
            final Map<ConfigurationFacade, Map<UUID, LoadRequest>> toLoad = new HashMap<ConfigurationFacade, Map<UUID, LoadRequest>>();
            final Map<ConfigurationFacade, Map<UUID, IVersionable>> configurationVersionables = new HashMap<ConfigurationFacade, Map<UUID, IVersionable>>();

            /**
             * Load information from the repository
             */
            Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables = fetchInfoForLoadEvaluation(connection, requestsForConnection, toLoad, components, existingShares, iterProgress.newChild(50));

            /**
             * Build the overlap request. Rule out non existant items (i.e. deleted)
             */
            buildOverlapRequestCheckExistance(connection, requestsForConnection, overlapRequests, toLoad, existingShares, configurationVersionables, fullVersionables, iterProgress.newChild(10));

            /**
             * Now call the SCM API to detect overlaps
             */
            if (!overlapRequests.isEmpty()) {
                // Deal with load overlap
                // This will also reduce the number of requests to consider
                checkItemOverlaps(connection, overlapRequests, toLoad, existingShares, iterProgress.newChild(30));
            }

            /**
             * Build the locations on disk for the requests that remain
             */
            for (Entry<ConfigurationFacade, Map<UUID, LoadRequest>> toLoadByConfig : toLoad.entrySet()) {
                if (iterProgress.isCanceled()) {
                    throw new OperationCanceledException();
                }

                final ConfigurationFacade descriptor = toLoadByConfig.getKey();
                for (final LoadRequest request : toLoadByConfig.getValue().values()) {
                    // Every request still in toLoad must have its item among the versionables
                    // retrieved for its configuration. A missing item means the earlier steps did
                    // not agree, and it is raised as IllegalStateException rather than loaded
                    // under a null name.
                    final IVersionable versionable = configurationVersionables.get(descriptor).get(request.getVersionableToLoad().getItemId());
                    if (versionable == null) {
                        throw new IllegalStateException();
                    }

                    boolean isLoadWithAnotherName = false;
                    String loadName = versionable.getName();

                    // alternative name
                    if (request.getAlternativeName().length() > 0) {
                        loadName = request.getAlternativeName();
                        isLoadWithAnotherName = true;
                    }

                    // **********
                    // * Check * the root to load.
                    // **********

                    IRelativeLocation relativeLoadPath = request.getRelativeLoadPath();

                    // An invalid relative path stops the whole evaluation with an exception. It is
                    // not reported as a single invalid request.
                    String pathString = relativeLoadPath.toString();
                    boolean isValid = PathUtils.isValidPath(pathString);
                    if (!isValid) {
                        throw new FileSystemException(NLS.bind(Messages.LoadOperation_24, relativeLoadPath.toString()));
                    } else if (loadName != null) {
                        // The name is prefixed with '/' so it is validated as exactly one path
                        // segment. The message differs depending on whether the name came from the
                        // request or from the item.
                        isValid = PathUtils.isValidPath(new StringBuilder().append('/').append(loadName).toString());
                        if (!isValid) {
                            if (isLoadWithAnotherName) {
                                throw new FileSystemException(NLS.bind(Messages.LoadOperation_23, loadName));
                            } else {
                                throw new FileSystemException(NLS.bind(Messages.LoadOperation_25, loadName));
                            }
                        }
                    }

                    // Locations excluded by LoadFilter are never created, so they take no part in
                    // the overlap or collision checks.
                    if (LoadFilter.include(relativeLoadPath, loadName)) {
                        // Create it anyway, because we can still have collisions
                        final LoadLocation location = new LoadLocation(sandbox, relativeLoadPath, loadName, request.getConnection(),
                                components.get(request.getComponent().getItemId()), request.getVersionableToLoad(), isLoadWithAnotherName);
                        locationsInSandbox.put(request, location);
                    }
                }
            }
        }

        // One unit per location for the collision checks that follow.
        monitor.setWorkRemaining(locationsInSandbox.size());

        // Find location overlap in the sandbox and
        // load items collisions in the sandbox (checks done below, then in checkForCollision)
        for (final Entry<LoadRequest, LoadLocation> entry : locationsInSandbox.entrySet()) {

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            final LoadRequest key = entry.getKey();
            final LoadLocation loadLocation = entry.getValue();

            InvalidLoadLocation invalidLoadLocation = null;

            // Requests that allow nested shares skip this check and go straight to the collision
            // check.
            if (!key.allowsNestedShares()) {
                // Flag every other request whose load path contains this one or is contained by it,
                // unless both paths are the same
                IRelativeLocation relativeLoadLocation = loadLocation.getLoadPath();

                // Every location is compared with every other one, itself included. The comparison
                // with itself yields equal paths and is ignored.
                for (final Entry<LoadRequest, LoadLocation> otherEntry : locationsInSandbox.entrySet()) {

                    LoadLocation otherLocation = otherEntry.getValue();
                    IRelativeLocation otherRelativeLocation = otherLocation.getLoadPath();
                    // The comparison is case sensitive only when both sandboxes are. If either is
                    // case insensitive, "A/b" and "a/B" count as the same place.
                    boolean isCaseSensitive = loadLocation.getSandbox().isCaseSensitive()
                            && otherLocation.getSandbox().isCaseSensitive();

                    if (relativeLoadLocation.isPrefixOf(otherRelativeLocation, isCaseSensitive) || otherRelativeLocation.isPrefixOf(relativeLoadLocation, isCaseSensitive)) {
                        // could be the same folder

                        // relative locations can be the same since we can have two request for the same component pointing to two different elements in the component
                        // they would show that situation as self loading items if we don't look for the same path first
                        boolean pathIsEqual = relativeLoadLocation.sameLocation(otherRelativeLocation, isCaseSensitive);

                        // Only strict nesting is an overlap. For example "p" and "p/q" overlap,
                        // while "p" and "p" do not.
                        if (!pathIsEqual) { // not the same path
                            if (invalidLoadLocation == null) {
                                invalidLoadLocation = new InvalidLoadLocation(entry.getKey());
                            }
                            invalidLoadLocation.addOverlappingLoadRequests(otherEntry.getKey());
                        }
                    }
                }
            }

            // A location reaches the collision check only when it nests with no other requested
            // location.
            if (invalidLoadLocation == null) { // no overlapping location found or allowNestedShares is set

                checkForCollision(entry.getKey(), loadLocation, sharesToVerifyInSync, allShares, monitor.newChild(1));
            } else {
                // if we have already an overlap we don't check for collision because it can lead to confusing results
                // (we check for collisions when the location overlaps)
                addInvalidLoadLocation(entry.getKey(), invalidLoadLocation);
                continue;
            }

        }
    }

    /**
     * Fills toLoad with the requests per configuration, keyed by item id, and fetches any
     * components not yet in components. It then fetches the complete versionables for each
     * configuration: the requested roots plus the roots of existing shares that are not being
     * requested.
     */
    private Map<UUID, Map<UUID, ? extends IVersionable>> fetchInfoForLoadEvaluation(IConnection connection,
            Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection,
            Map<ConfigurationFacade, Map<UUID, LoadRequest>> toLoad,
            Map<UUID, IComponent> components,
            Map<RepoIdConnectionComponentTriple, Map<UUID, IShare>> existingShares,
            IProgressMonitor progress) throws TeamRepositoryException {
        final SubMonitor monitor = SubMonitor.convert(progress, 100);
        /*
         * This step will fill the two collections:
         * _ toLoad, fill the structure from the requests
         * _ components, fill the components from the components
         * 
         * It will also fill the interestingVersionables to retrieve all
         * descendants id / names
         */

        List<IComponentHandle> componentsToRetrieve = new ArrayList<IComponentHandle>();
        // interestingComponents and interestingVersionables are parallel lists with one entry per
        // configuration, in the same order. fetchCompleteItems relies on that order.
        List<IComponentHandle> interestingComponents = new ArrayList<IComponentHandle>();
        List<List<? extends IVersionableHandle>> interestingVersionables = new ArrayList<List<? extends IVersionableHandle>>();

        for (final Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            final ConfigurationFacade descriptor = entryByConfig.getKey();

            interestingComponents.add(descriptor.getComponentHandle());
            final List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
            interestingVersionables.add(versionables);

            final Map<UUID, LoadRequest> uuidsToLoad = new HashMap<UUID, LoadRequest>();
            toLoad.put(descriptor, uuidsToLoad);

            for (LoadRequest request : entryByConfig.getValue()) {
                // Check that we don't have multiple requests on the same item for the same configuration
                // if that's the case then it's an error
                if (!components.containsKey(request.getComponent().getItemId())) {
                    componentsToRetrieve.add(request.getComponent());
                }

                versionables.add(request.getVersionableToLoad());

                // Within one configuration only the first request for an item is kept. Each later
                // request for the same item is reported as an invalid location that overlaps the
                // kept one.
                LoadRequest requestForVersionable = uuidsToLoad.get(request.getVersionableToLoad().getItemId());
                if (requestForVersionable == null) {
                    uuidsToLoad.put(request.getVersionableToLoad().getItemId(), request);
                } else {
                    // Same item appears in two different requests --> Can't load
                    InvalidLoadLocation invalidLoadLocation = new InvalidLoadLocation(request);
                    invalidLoadLocation.addOverlappingLoadRequests(requestForVersionable);
                    addInvalidLoadLocation(request, invalidLoadLocation);
                }
            }

            // Get existing shares
            Map<UUID, IShare> shares = existingShares.get(new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), descriptor.getConnectionHandle(), descriptor.getComponentHandle()));
            // Existing shares of this component are matched against the requests. A requested
            // share root becomes a reload. An unrequested root is fetched as well, so a deletion
            // of it can be noticed and it can take part in overlap detection.
            if (shares != null) {
                for (IShare share : shares.values()) {
                    final ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                    LoadRequest request = uuidsToLoad.get(sharingDescriptor.getRootVersionable().getItemId());
                    if (request != null) {
                        // Set the request for reloading
                        request.setReloadRequest(true);
                    } else {
                        // if an item in a share is not in the load request, then we need
                        // to get its data from the repository
                        versionables.add(sharingDescriptor.getRootVersionable());
                    }
                }
            }
        }

        if (!componentsToRetrieve.isEmpty()) {
            // Fetched only when some component is not yet known. The fetched components are cached
            // in components for later connections.
            List<IComponent> fullComponents = connection.teamRepository().itemManager().fetchCompleteItems(componentsToRetrieve, 0, monitor.newChild(20));

            for (IComponent component : fullComponents) {
                components.put(component.getItemId(), component);
            }
        }

        /**
         * This contains the data to the find overlaps. It will also be used afterwards to find if the
         * location where we load items are available on disk or not
         * first key is componentHandle UUID, second key is UUID of the item
         */
        return fetchCompleteItems(connection, interestingComponents, interestingVersionables, monitor.newChild(80));
    }

    /**
     * For each configuration, records the versionables that still exist and removes requests for
     * deleted items. Requests for deleted items that are reloads become share removals, and the
     * others become NonExistantItem warnings. Shares whose root was deleted are queued for
     * removal. Requests whose names contain a separator or are empty are removed. The surviving
     * items form one OverlapRequest per component.
     */
    private void buildOverlapRequestCheckExistance(IConnection connection,
            Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection,
            List<OverlapRequest> overlapRequests,
            Map<ConfigurationFacade, Map<UUID, LoadRequest>> toLoad,
            Map<RepoIdConnectionComponentTriple, Map<UUID, IShare>> existingShares,
            Map<ConfigurationFacade, Map<UUID, IVersionable>> configurationVersionables,
            Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables,
            IProgressMonitor progress) throws FileSystemException {
        final SubMonitor monitor = SubMonitor.convert(progress, requestsForConnection.size());
        for (final Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            final SubMonitor iterMonitor = monitor.newChild(1);
            final ConfigurationFacade descriptor = entryByConfig.getKey();

            final Map<UUID, LoadRequest> uuidsToLoad = toLoad.get(descriptor);
            final Map<UUID, IShare> shares = existingShares.get(new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), descriptor.getConnectionHandle(), descriptor.getComponentHandle()));

            final Map<UUID, ? extends IVersionable> fullVersionablesForComponent = fullVersionables.get(descriptor.getComponentHandle().getItemId());
            // No fetched data for this component means no locations are built for it.
            if (fullVersionablesForComponent == null) {
                continue;
            }

            // Use those to compute the locations
            final Map<UUID, IVersionable> versionablesRetrieved = new HashMap<UUID, IVersionable>();
            // Null entries are deleted items. They are left out here but handled in the loop
            // below.
            for (final IVersionable versionable : fullVersionablesForComponent.values()) {
                if (versionable != null) {
                    versionablesRetrieved.put(versionable.getItemId(), versionable);
                }
            }
            // buildOverlapRequestCheckExistance and getElementsToLoad read this map later to find
            // the versionable of each surviving request.
            configurationVersionables.put(descriptor, versionablesRetrieved);

            // Build the OverlapRequest
            final OverlapRequest overlapRequest = FilesystemDTOFactory.eINSTANCE.createOverlapRequest();
            overlapRequest.setContext(connection.getContextHandle());
            overlapRequest.setComponent(descriptor.getComponentHandle());
            // One unit per item, used only when a share removal is created.
            iterMonitor.setWorkRemaining(fullVersionablesForComponent.size());
            // Use the list of versionables to get rid of subfolders that aren't interesting
            for (final Entry<UUID, ? extends IVersionable> entry : fullVersionablesForComponent.entrySet()) {
                final UUID itemId = entry.getKey();
                // A null value means the item was deleted in the repository.
                if (entry.getValue() == null) {
                    final LoadRequest request = uuidsToLoad.get(itemId);
                    if (request != null) {
                        uuidsToLoad.remove(itemId);
                        // A reload of a deleted item removes its share. A plain load of a deleted
                        // item is only a warning.
                        if (request.isReloadRequest()) {
                            // It was a reload of an item that no longer exists, so the existing share gets removed
                            final IShare share = shares.get(itemId);
                            Set<IRemovedShare> sharesForRemoval = sharesToRemove.get(share.getSandbox());
                            if (sharesForRemoval == null) {
                                sharesForRemoval = new HashSet<IRemovedShare>();
                                sharesToRemove.put(share.getSandbox(), sharesForRemoval);
                            }
                            sharesForRemoval.add(new RemovedShare(share, iterMonitor.newChild(1)));
                        } else {
                            // Was referenced by a load request
                            final IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.LoadOperation_16);
                            final InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.NonExistantItem, msg);
                            invalidLoadRequests.add(invalidLoadRequest);
                        }
                    } else {
                        // The item was an existing share whose item no longer exists, so the share gets removed
                        final IShare share = shares.get(itemId);
                        Set<IRemovedShare> sharesForRemoval = sharesToRemove.get(share.getSandbox());
                        if (sharesForRemoval == null) {
                            sharesForRemoval = new HashSet<IRemovedShare>();
                            sharesToRemove.put(share.getSandbox(), sharesForRemoval);
                        }
                        sharesForRemoval.add(new RemovedShare(share, iterMonitor.newChild(1)));
                    }

                } else {
                    final IVersionable versionable = entry.getValue();
                    final LoadRequest request = uuidsToLoad.get(itemId);
                    // Need to build an OverlapRequest for that one
                    if (request == null) {
                        // Share roots that are not being requested still join the group, so a new
                        // load that nests with an existing share is detected as an overlap.
                        overlapRequest.getGroup().add(versionable);
                    } else {
                        // We found an IVersionable in the tree for a load request. Let's make sure the name is something that makes sense
                        String loadName;
                        // The same naming rule as in getElementsToLoad: a non-empty alternative
                        // name wins.
                        if (request.getAlternativeName().length() == 0) {
                            loadName = versionable.getName();
                        } else {
                            loadName = request.getAlternativeName();
                        }

                        // A load name must be one non-empty segment without '/' or '\'. Otherwise
                        // the request is removed and reported as InvalidProjectName.
                        if (loadName.indexOf("/") == -1 //$NON-NLS-1$
                                && loadName.indexOf("\\") == -1 //$NON-NLS-1$
                                && loadName.length() != 0) {
                            overlapRequest.getGroup().add(versionable);
                        } else {
                            uuidsToLoad.remove(itemId);
                            final IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.LoadOperation_17, loadName));
                            final InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.InvalidProjectName, msg);
                            invalidLoadRequests.add(invalidLoadRequest);
                        }
                    }
                }
            }
            // Only ask for overlaps when the group holds more than one item
            if (overlapRequest.getGroup().size() > 1) {
                overlapRequests.add(overlapRequest);
            }
        }
    }

    /*
     * Use the repository to find the overlaps in the requests (for one connection)
     */

    @SuppressWarnings("restriction")
    private void checkItemOverlaps(IConnection connection, List<OverlapRequest> overlapRequests, Map<ConfigurationFacade, Map<UUID, LoadRequest>> toLoad,
            Map<RepoIdConnectionComponentTriple, Map<UUID, IShare>> existingShares, IProgressMonitor progress)
            throws TeamRepositoryException {
        // Load Overlap
        FileSystemManager fsm = (FileSystemManager) FileSystemCore.getFileSystemManager(connection.teamRepository());
        FileSystemServiceProxy fileSystemService = fsm.getFileSystemService();
        List<OverlapResponse> overlapResult = fileSystemService.detectOverlap(overlapRequests, null, progress);

        // Now process the overlaps we found.
        for (final OverlapResponse response : overlapResult) {

            // Need to find the requests that we were looking at, using the component only information that
            // we have right now
            final ConfigurationFacade descriptor = new ConfigurationFacade(connection, response.getComponent());
            RepoIdConnectionComponentTriple descriptorForExistingShares = new RepoIdConnectionComponentTriple(connection.teamRepository().getId(), connection.getContextHandle(),
                    response.getComponent());

            final Map<UUID, LoadRequest> uuidsToLoad = toLoad.get(descriptor);
            // If it is null, it means we shouldn't be checking for overlaps there
            if (uuidsToLoad != null) {
                Map<UUID, IAncestorReport> ancestorReports = new HashMap<UUID, IAncestorReport>();

                for (IAncestorReport ancestorReport : response.getAncestorReports()) {
                    final List<INameItemPair> pairs = ancestorReport.getNameItemPairs();
                    // The last name/item pair of an ancestor report is the item itself. Keying by
                    // it gives each item's path for the report.
                    ancestorReports.put(pairs.get(pairs.size() - 1).getItem().getItemId(), ancestorReport);
                }

                Map<UUID, Collection<IVersionableHandle>> overlapSituations = new HashMap<UUID, Collection<IVersionableHandle>>();

                for (OverlapDescription overlapDescription : response.getOverlapDescriptions()) {
                    final IVersionableHandle element = overlapDescription.getElement();
                    for (IVersionableHandle itemOverlapped : overlapDescription.getOverlappedChildren()) {
                        // Overlaps are recorded in both directions, so a request is caught whether
                        // it is the containing element or the contained child.
                        recordOverlap(overlapSituations, element, itemOverlapped);
                        recordOverlap(overlapSituations, itemOverlapped, element);
                    }
                }

                for (Entry<UUID, Collection<IVersionableHandle>> entry : overlapSituations.entrySet()) {
                    // Items with no request are share roots or other non-requested items. They are
                    // only listed as the other side of an overlap.
                    final LoadRequest request = uuidsToLoad.get(entry.getKey());
                    if (request != null) {
                        // Report an overlap, remove the request from the list
                        uuidsToLoad.remove(entry.getKey());

                        LoadOverlap loadOverlap = new LoadOverlap(request.getSandbox(), connection, response.getComponent(), ancestorReports.get(entry.getKey()));
                        loadOverLaps.add(loadOverlap);

                        for (final IVersionableHandle versionable : entry.getValue()) {
                            Map<UUID, IShare> shares = existingShares.get(descriptorForExistingShares);
                            if (shares != null && shares.get(versionable.getItemId()) != null) {
                                loadOverlap.addOverlappingShare(shares.get(versionable.getItemId()));
                            }
                            loadOverlap.addOverlappingItem(ancestorReports.get(versionable.getItemId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds itemOverlapped to the list kept under element's item id, and creates the list on first
     * use.
     */
    private void recordOverlap(Map<UUID, Collection<IVersionableHandle>> overlapSituations, final IVersionableHandle element, final IVersionableHandle itemOverlapped) {
        Collection<IVersionableHandle> overlap = overlapSituations.get(element.getItemId());
        if (overlap == null) {
            overlap = new ArrayList<IVersionableHandle>();
            overlapSituations.put(element.getItemId(), overlap);
        }
        overlap.add(itemOverlapped);
    }

    /**
     * Checks if the sandbox on disk is ok for loading the file system elements represented by the request at the location
     * represented by location
     */
    private void checkForCollision(final LoadRequest request, final LoadLocation location, Map<IShare, IConnection> sharesToVerifyInSync,
            Map<ILocation, IShare> sharesInCopyFileArea, final IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // Checks one location that passed the nesting test. If anything is wrong it is reported as
        // an invalid location. Otherwise it is added to exactly one of collisions or treesToLoad,
        // and to newItems for a fresh tree.
        final SubMonitor monitor = SubMonitor.convert(progress, 100);
        ICollision overWriteCollision = null;

        InvalidLoadLocation invalidLoadLocation = null;

        final ISandbox sandbox = location.getSandbox();
        // loading a component into multiple locations is allowed
        // but only one location at a time
        IShareable existingShareableInCFA = sandbox.findShareable(request.getConnection().getContextHandle(), request.getComponent(),
                request.getVersionableToLoad(), monitor.newChild(10));

        // The same item is already loaded in this sandbox under a different path.
        if (existingShareableInCFA != null
                && !PathUtils.sameRelativePath(
                        existingShareableInCFA.getLocalPath(), existingShareableInCFA.getSandbox().isCaseSensitive(),
                        location.getLoadPath(), location.getSandbox().isCaseSensitive())) {
            final IShare existingShareableShare = existingShareableInCFA.getShare(monitor.newChild(1));
            // && binds tighter than ||. The location is rejected when the existing shareable is a
            // share loaded under another name, or when the new load itself uses an alternative
            // name.
            if (existingShareableInCFA.isShare(monitor.newChild(1)) && existingShareableShare.isLoadedWithAnotherName(monitor.newChild(1)) || location.isLoadWithAnotherName()) {
                // existing shareable exists. It is a share and we try to load it at a new location representing a new project
                // or we rename it
                if (invalidLoadLocation == null) {
                    invalidLoadLocation = new InvalidLoadLocation(request);
                }

                invalidLoadLocation.setPresentLoadLocation(existingShareableInCFA);
            }
        }

        // Check for overlap with shares
        if (!request.allowsNestedShares()) {
            ILocation fullLoadPath = location.getFullPath();
            // This holds every share in the sandbox, so existing shares that nest with the new
            // location are caught. Shares that sit at exactly the same path are left to the
            // overwrite handling below.
            for (Entry<ILocation, IShare> entry : sharesInCopyFileArea.entrySet()) {
                ILocation sharePath = entry.getKey();
                // sharesInCopyFileArea contains ALL shares from the copy file area so the shares that are found might not have the same root
                boolean isCaseSensitive = entry.getValue().getSandbox().isCaseSensitive()
                        && location.getSandbox().isCaseSensitive();
                if (sharePath.isPrefixOf(fullLoadPath, isCaseSensitive) || fullLoadPath.isPrefixOf(sharePath, isCaseSensitive)) {
                    // could be the same folder
                    // share paths can be the same since we can create requests for the same component pointing to two different elements in the component
                    // they would show that situation as self loading items if we don't look for the same path first
                    boolean pathIsEqual = sharePath.sameLocation(fullLoadPath, isCaseSensitive);

                    if (!pathIsEqual) {
                        if (invalidLoadLocation == null) {
                            invalidLoadLocation = new InvalidLoadLocation(request);
                        }
                        invalidLoadLocation.addOverlappingShare(entry.getValue());
                    }
                }
            }
        }

        if (invalidLoadLocation == null) {
            // No overlap. Then we check with shares (handled above), regular folders and projects
            IShareable shareable = location.getSandbox().findShareable(location.getLoadPath(),
                    ResourceType.getResourceType(location.getRootToLoad()));

            // Content already on disk at the load path means the load overwrites it, so an
            // overwrite collision is created.
            if (shareable.exists(monitor.newChild(1))) {
                IShare share = shareable.getShare(monitor.newChild(1));

                overWriteCollision = new Collision(shareable, share, location, true, request.allowsNestedShares());

                if (share != null) {
                    final ISharingDescriptor descriptor = share.getSharingDescriptor();
                    // The content on disk is the same share: same connection, same component and
                    // same root item. Only then is it verified for sync before being replaced.
                    if (descriptor.getConnectionHandle().sameItemId(location.getConnection().getContextHandle()) &&
                            descriptor.getComponent().sameItemId(location.getComponent()) &&
                            descriptor.getRootVersionable().sameItemId(overWriteCollision.getShareable().getVersionable(monitor.newChild(1)))) {
                        // Will complain about out of sync only if this is the overwriting of an existing share
                        sharesToVerifyInSync.put(share, location.getConnection());
                    }
                }
            }

            // Keep objects in sync
            // If the parent is a collision, too
            if (collisions.containsKey(location.getFullPath())) {
                ICollision collision = collisions.get(location.getFullPath());
                collision.getLocations().add(location);
            }
            // Otherwise, we are the parent and the other child loads will create collisions (meaning, we need to remove ourselves from creating a tree)
            else if (treesToLoad.containsKey(location.getFullPath())) {
                // Another request already claimed this path as a new tree. Both become one
                // collision at that path, and the earlier tree and its new item are withdrawn.
                IShare share = shareable.getShare(monitor.newChild(1));

                Collision collision = new Collision(shareable, share, location, false, request.allowsNestedShares());
                ILoadLocation otherLocation = treesToLoad.remove(location.getFullPath());
                newItems.remove(location.getFullPath());

                collision.getLocations().add(otherLocation);
                collisions.put(location.getFullPath(), collision);
            } else if (overWriteCollision != null) {
                collisions.put(location.getFullPath(), overWriteCollision);
            } else {
                // A new tree is recorded only when nothing exists on disk at this path and no
                // other request has used it. A later request for the same path turns it into a
                // collision.
                treesToLoad.put(location.getFullPath(), location); // Indicate that we are the top root of the loaded trees for now
                newItems.put(location.getFullPath(), new ShareableToLoad(shareable, location));
            }
        } else { // handle invalid load locations
            addInvalidLoadLocation(request, invalidLoadLocation);
            return;
        }
    }

    @Override
    public Map<ISandbox, Set<IRemovedShare>> getSharesToBeRemoved() {
        // The getters return the live collections built by the last evaluation. The next
        // evaluation replaces them and does not clear them.
        return sharesToRemove;
    }

    @Override
    public Map<ILocation, IShareableToLoad> getNewSharesToLoad() {
        return newItems;
    }

    @Override
    public Collection<IShareOutOfSync> getSharesOutOfSync() {
        return sharesOutOfSync;
    }

    /**
     * @return the collisions
     */
    @Override
    public final Map<ILocation, ICollision> getCollisions() {
        return collisions;
    }

    /**
     * @return the treesToLoad
     */
    @Override
    public final Collection<LoadLocation> getItemsToLoad() {
        // A view backed by treesToLoad.
        return treesToLoad.values();
    }

    @Override
    public Collection<LoadValidations> getSupportedValidations() {
        return Arrays.asList(SUPPORTED);
    }

    @Override
    public Collection<ILoadOverlap> getLoadOverlaps() {
        return loadOverLaps;
    }

    @Override
    public Collection<IInvalidLoadRequest> getInvalidLoadRequests() {
        return invalidLoadRequests;
    }
}
