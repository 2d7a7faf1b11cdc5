/*
 * Evaluates a batch of load requests, grouped by sandbox, then connection, then configuration, and
 * sorts each request into an outcome: a new tree to load, a collision with something at the target
 * path, an overlap, an invalid request, or a share to remove. doEvaluation first rejects every
 * request for a sandbox whose root is not in canonical form. It then runs getElementsToLoad for
 * each remaining sandbox, which fetches components and versionables, asks the file system service
 * about overlaps, builds LoadLocations, checks them against each other, and passes the survivors
 * to checkForCollision. Results accumulate in instance fields that doEvaluation resets on each run
 * and that the getters return directly. Existing shares that a load would overwrite with the same
 * root are finally verified to be in sync, and out-of-sync ones are only recorded.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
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
import com.ibm.team.filesystem.client.internal.load.InvalidLoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.load.LoadOverlap;
import com.ibm.team.filesystem.client.internal.load.RemovedShare;
import com.ibm.team.filesystem.client.internal.load.ShareableToLoad;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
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
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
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
 * Reads the inherited requestsByCFA map and reports its results through the getters, so those
 * getters are only meaningful after doEvaluation has run.
 */
public class HierarchicalLoadEvaluator extends LoadEvaluator {

    /**
     * Removed shares, grouped by the sandbox that holds them. This field is initialised here, so
     * its getter returns an empty map before any evaluation; the other result fields stay null
     * until doEvaluation runs.
     */
    private HashMap<ISandbox, Set<IRemovedShare>> sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();
    /**
     * Kept in step with treesToLoad under the same full-path keys: checkForCollision adds to both
     * maps together and removes from both when a second request targets the same path.
     */
    private HashMap<ILocation, IShareableToLoad> newItems;
    private ArrayList<ILoadOverlap> loadOverLaps;
    private ArrayList<IShareOutOfSync> sharesOutOfSync;
    private ArrayList<IInvalidLoadRequest> invalidLoadRequests;
    /**
     * Collisions keyed by full load path; a single collision can gather several LoadLocations that
     * all target that path.
     */
    private HashMap<ILocation, ICollision> collisions;
    private HashMap<ILocation, LoadLocation> treesToLoad;

    /**
     * The validation kinds this evaluator can report; getSupportedValidations returns a fixed-size
     * list view over this array.
     */
    private static final ILoadEvaluator.LoadValidations[] SUPPORTED = new ILoadEvaluator.LoadValidations[] { ILoadEvaluator.LoadValidations.ALL_SHARES_TO_REMOVE, ILoadEvaluator.LoadValidations.OVERLAPS,
            ILoadEvaluator.LoadValidations.COLLISIONS, ILoadEvaluator.LoadValidations.SANDBOX, ILoadEvaluator.LoadValidations.INVALID_REQUEST, ILoadEvaluator.LoadValidations.ALL_NEW_SHARES,
            ILoadEvaluator.LoadValidations.MULTIPLE_SANDBOX, ILoadEvaluator.LoadValidations.OUT_OF_SYNC_SHARES };

    public HierarchicalLoadEvaluator() {
        super();
    }

    @Override
    public void doEvaluation(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {

        // Work is scaled at 100 units per sandbox, counted before invalid sandboxes are dropped.
        // For example, 2 sandboxes give 200 units: each evaluation takes a child of 90, and the
        // in-sync check takes 10 of what remains.
        SubMonitor monitor = SubMonitor.convert(progress, 100 * requestsByCFA.size());

        // Every result field is reset, so a second call does not mix its results with those of the
        // previous run.
        sharesToRemove = new HashMap<ISandbox, Set<IRemovedShare>>();
        collisions = new HashMap<ILocation, ICollision>();
        treesToLoad = new HashMap<ILocation, LoadLocation>();
        newItems = new HashMap<ILocation, IShareableToLoad>();
        loadOverLaps = new ArrayList<ILoadOverlap>();
        invalidLoadRequests = new ArrayList<IInvalidLoadRequest>();
        sharesOutOfSync = new ArrayList<IShareOutOfSync>();

        // Filled by checkForCollision with existing shares that a load would overwrite using the
        // same root versionable. Because shares are the keys, a share reached twice is verified
        // once, against the last connection stored.
        HashMap<IShare, IConnection> sharesToVerifyInSync = new HashMap<IShare, IConnection>();
        HashSet<ISandbox> allCopyFileAreas = new HashSet<ISandbox>();
        allCopyFileAreas.addAll(SharingManager.getInstance().getRegisteredSandboxes());

        // An explicit iterator lets sandboxes be removed while iterating. Removing through the key
        // set iterator also drops that sandbox's requests from requestsByCFA, so the evaluation
        // loop below never sees them.
        Iterator<ISandbox> iSandbox = requestsByCFA.keySet().iterator();
        while (iSandbox.hasNext()) {
            ISandbox sandbox = iSandbox.next();
            // A root that differs from its own canonical form makes the whole sandbox unusable for
            // this load.
            if (!sandbox.getRoot().equals(sandbox.getRoot().getCanonicalForm())) {
                /*
                 * The sandbox root is not at a canonical location, so every request for it is invalid.
                 */
                Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(sandbox);
                // One message naming the root is shared by all requests of this sandbox. Each
                // request is reported at ERROR severity with the reason InvalidSandbox.
                String msg = NLS.bind(Messages.HierarchicalLoadEvaluator_0, sandbox.getRoot().toString());
                for (Map<ConfigurationFacade, Set<LoadRequest>> requestsByConfiguration : requestsByConnection.values()) {
                    for (Set<LoadRequest> requests : requestsByConfiguration.values()) {
                        for (LoadRequest request : requests) {
                            InvalidLoadRequest invalid = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.InvalidSandbox,
                                    FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg));
                            invalidLoadRequests.add(invalid);
                        }
                    }
                }
                iSandbox.remove(); // nothing can be loaded into this sandbox, so skip evaluating it
            }
        }

        // Each remaining sandbox is evaluated independently, while the result fields and
        // sharesToVerifyInSync accumulate across all of them.
        for (Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
            getElementsToLoad(entry.getKey(), entry.getValue(), sharesToVerifyInSync, monitor.newChild(90));
        }

        // Cancellation is checked once, after all sandboxes have been evaluated and before the
        // in-sync verification starts.
        if (monitor.isCanceled())
            throw new OperationCanceledException();

        /*
         * Only the shares that may be reloaded are verified to be in sync.
         */
        if (!sharesToVerifyInSync.isEmpty()) {
            // The handler only records the out-of-sync shares and returns 0; deciding what to do
            // about them is left to whoever reads getSharesOutOfSync.
            OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = new OutOfSyncDilemmaHandler() {
                @Override
                public int outOfSync(Collection<IShareOutOfSync> shares) {
                    sharesOutOfSync.addAll(shares);
                    return 0;
                }
            };
            IVerifyInSyncOperation verifyInSyncOp = new VerifySharesOperation(outOfSyncDilemmaHandler);
            // Each share is verified through the connection of the load that would overwrite it.
            for (Entry<IShare, IConnection> entry : sharesToVerifyInSync.entrySet()) {
                verifyInSyncOp.addToVerify(entry.getValue(), entry.getKey());
            }
            verifyInSyncOp.run(monitor.newChild(10));
        }

        monitor.done();
    }

    /**
     * Evaluates one sandbox. For each connection, it fetches data, checks existence and names, and
     * queries overlaps; the requests left in toLoad then become LoadLocations. All locations are
     * compared pairwise, and those that nest with no other go to checkForCollision. Existing
     * shares are looked up by location in allShares and by configuration and versionable id in
     * existingShares.
     */
    private void getElementsToLoad(ISandbox sandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection,
            HashMap<IShare, IConnection> sharesToVerifyInSync, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {

        // The budget is 50 units plus one per connection. One unit goes to organizeShares and one
        // to each connection; the remainder is reset below to one unit per location.
        SubMonitor monitor = SubMonitor.convert(progress, 50 + requestsByConnection.size());
        monitor.setTaskName(Messages.LoadOperation_14);

        HashMap<ILocation, IShare> allShares = new HashMap<ILocation, IShare>();
        HashMap<ConfigurationDescriptor, HashMap<UUID, IShare>> existingShares = new HashMap<ConfigurationDescriptor, HashMap<UUID, IShare>>();

        organizeShares(sandbox, allShares, existingShares, monitor.newChild(1));
        HashMap<UUID, IComponent> components = new HashMap<UUID, IComponent>();

        // Locations for every connection of this sandbox share one map, so the pairwise nesting
        // check below also catches clashes between requests from different connections.
        HashMap<LoadRequest, LoadLocation> locationsInSandbox = new HashMap<LoadRequest, LoadLocation>();

        for (Entry<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> entryByConnection : requestsByConnection.entrySet()) {

            SubMonitor iterProgress = monitor.newChild(1);
            iterProgress.setWorkRemaining(100);

            IConnection connection = entryByConnection.getKey();
            Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection = entryByConnection.getValue();
            // This list receives at most one OverlapRequest per configuration, and only groups of
            // two or more items are added.
            ArrayList<OverlapRequest> overlapRequests = new ArrayList<OverlapRequest>(entryByConnection.getValue().size());

            // For each configuration, requests keyed by the item id of the versionable they load.
            // Later steps remove invalid, missing and overlapping requests, so whatever remains
            // here gets a LoadLocation.
            HashMap<ConfigurationFacade, HashMap<UUID, LoadRequest>> toLoad = new HashMap<ConfigurationFacade, HashMap<UUID, LoadRequest>>();
            HashMap<ConfigurationFacade, HashMap<UUID, IVersionable>> configurationVersionables = new HashMap<ConfigurationFacade, HashMap<UUID, IVersionable>>();

            // The result is keyed by component id and then by versionable id; a null value means
            // that versionable is not present in the configuration.
            Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables = fetchInfoForLoadEvaluation(connection, requestsForConnection, toLoad,
                    components, existingShares, iterProgress.newChild(50));

            buildOverlapRequestCheckExistance(connection, requestsForConnection, overlapRequests, toLoad, existingShares, configurationVersionables,
                    fullVersionables, iterProgress.newChild(10));

            // The service call is skipped when no configuration has at least two items to compare.
            if (!overlapRequests.isEmpty()) {
                checkItemOverlaps(connection, overlapRequests, toLoad, existingShares, iterProgress.newChild(30));
            }

            /*
             * Create the LoadLocations
             */
            for (Entry<ConfigurationFacade, HashMap<UUID, LoadRequest>> toLoadByConfig : toLoad.entrySet()) {
                ConfigurationFacade descriptor = toLoadByConfig.getKey();
                for (LoadRequest request : toLoadByConfig.getValue().values()) {
                    // A request still in toLoad is expected to have its fetched versionable
                    // recorded; a null is raised as IllegalStateException rather than building a
                    // location with no name.
                    IVersionable versionable = configurationVersionables.get(descriptor).get(request.getVersionableToLoad().getItemId());
                    if (versionable == null)
                        throw new IllegalStateException();
                    // A non-empty alternative name replaces the versionable's own name, and the
                    // location is flagged as renamed. checkForCollision later uses this flag.
                    boolean isLoadWithAnotherName = false;
                    String loadName = versionable.getName();
                    if (request.getAlternativeName().length() > 0) {
                        loadName = request.getAlternativeName();
                        isLoadWithAnotherName = true;
                    }

                    LoadLocation location = new LoadLocation(request.getSandbox(), request.getRelativeLoadPath(), loadName, request.getConnection(),
                            components.get(request.getComponent().getItemId()), request.getVersionableToLoad(), isLoadWithAnotherName);
                    locationsInSandbox.put(request, location);
                }
            }
        }

        // The remaining work is one unit per location, consumed by the collision checks.
        monitor.setWorkRemaining(locationsInSandbox.size());
        /*
         * Now check overlaps and collisions
         */
        for (Entry<LoadRequest, LoadLocation> entry : locationsInSandbox.entrySet()) {

            InvalidLoadLocation invalidLoadLocation = null;

            LoadLocation loadLocation = entry.getValue();

            // Every location is compared with every other one, including itself. The sameLocation
            // test excludes the location itself and identical paths, so only strict nesting
            // counts. For example, "a" and "a/b" make each other invalid, whereas two locations
            // both at "a" pass here and become a collision later.
            for (Entry<LoadRequest, LoadLocation> otherEntry : locationsInSandbox.entrySet()) {

                LoadLocation otherLocation = otherEntry.getValue();
                // The comparison is case-sensitive only when both sandboxes are, so "Proj" and
                // "proj/x" count as nested if either sandbox ignores case.
                boolean isCaseSensitive = loadLocation.getSandbox().isCaseSensitive() && otherLocation.getSandbox().isCaseSensitive();
                if ((loadLocation.getLoadPath().isPrefixOf(otherLocation.getLoadPath(), isCaseSensitive) || otherLocation.getLoadPath().isPrefixOf(
                        loadLocation.getLoadPath(), isCaseSensitive))
                        && !loadLocation.getLoadPath().sameLocation(otherLocation.getLoadPath(), isCaseSensitive)) {

                    // One InvalidLoadLocation per request collects every other request that nests
                    // with it.
                    if (invalidLoadLocation == null) {
                        invalidLoadLocation = new InvalidLoadLocation(entry.getKey());
                    }

                    invalidLoadLocation.addOverlappingLoadRequests(otherEntry.getKey());
                }
            }

            // Only locations that nest with no other request go on to the collision check. The
            // rest are reported invalid and never enter treesToLoad.
            if (invalidLoadLocation == null) {
                checkForCollision(entry.getKey(), loadLocation, sharesToVerifyInSync, allShares, monitor.newChild(1));
            } else {
                addInvalidLoadLocation(entry.getKey(), invalidLoadLocation);
            }
        }
    }

    /**
     * Builds toLoad and the parallel component and versionable lists for one connection, flags
     * duplicate requests, and marks reloads of existing shares. It fetches missing components into
     * the components cache, which is shared across connections. It then fetches full versionables
     * for all configurations in one call. Each list also holds the roots of existing shares that
     * were not requested, so that deleted roots can be detected.
     */
    private Map<UUID, Map<UUID, ? extends IVersionable>> fetchInfoForLoadEvaluation(IConnection connection,
            Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection, HashMap<ConfigurationFacade, HashMap<UUID, LoadRequest>> toLoad,
            HashMap<UUID, IComponent> components, HashMap<ConfigurationDescriptor, HashMap<UUID, IShare>> existingShares, IProgressMonitor progress) throws TeamRepositoryException {

        // 20 units go to the component fetch and 80 to the versionable fetch.
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        ArrayList<IComponentHandle> componentsToRetrieve = new ArrayList<IComponentHandle>();

        /*
         * One component and one list of versionables per configuration, in the same order.
         */
        ArrayList<IComponentHandle> interestingComponents = new ArrayList<IComponentHandle>();
        // Index n of this list belongs to index n of interestingComponents.
        ArrayList<List<? extends IVersionableHandle>> interestingVersionables = new ArrayList<List<? extends IVersionableHandle>>();

        /*
         * Organize the load requests by configuration
         */
        for (Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            ConfigurationFacade descriptor = entryByConfig.getKey();
            interestingComponents.add(descriptor.componentHandle);
            ArrayList<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
            interestingVersionables.add(versionables);

            // The map is registered in toLoad before scanning, so every configuration has an entry
            // even when all of its requests are rejected.
            HashMap<UUID, LoadRequest> uuidsToLoad = new HashMap<UUID, LoadRequest>();
            toLoad.put(descriptor, uuidsToLoad);

            for (LoadRequest request : entryByConfig.getValue()) {
                // Only components not already in the cache are queued for fetching.
                if (!components.containsKey(request.getComponent().getItemId())) {
                    componentsToRetrieve.add(request.getComponent());
                }
                // The versionable is added to the fetch list even when this request turns out to
                // be a duplicate.
                versionables.add(request.getVersionableToLoad());

                // The first request for a versionable wins. A later one is reported invalid, with
                // the first as its overlapping request; for example, two requests loading the same
                // folder into different paths leave only the first in toLoad.
                LoadRequest requestForVersionable = uuidsToLoad.get(request.getVersionableToLoad().getItemId());
                if (requestForVersionable == null) {
                    uuidsToLoad.put(request.getVersionableToLoad().getItemId(), request);
                } else {
                    /*
                     * The same versionable is requested more than once in this configuration
                     */
                    InvalidLoadLocation invalidLoadLocation = new InvalidLoadLocation(request);
                    invalidLoadLocation.addOverlappingLoadRequests(requestForVersionable);
                    addInvalidLoadLocation(request, invalidLoadLocation);
                }
            }

            // existingShares is keyed by ConfigurationDescriptor, so the key is built from the
            // facade's id, uri, connection handle and component handle.
            HashMap<UUID, IShare> shares = existingShares.get(new ConfigurationDescriptor(descriptor.id, descriptor.uri,
                    descriptor.connectionHandle, descriptor.componentHandle));
            if (shares != null) {
                for (IShare share : shares.values()) {

                    ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                    // A share whose root is being requested turns that request into a reload.
                    // Roots of shares that were not requested are still fetched below.
                    LoadRequest request = uuidsToLoad.get(sharingDescriptor.getRootVersionable().getItemId());
                    if (request != null) {
                        /*
                         * This item is already loaded so if it is removed in the update we should remove it.
                         */
                        request.setReloadRequest(true);
                        continue;
                    }

                    versionables.add(sharingDescriptor.getRootVersionable());
                }
            }
        }

        if (!componentsToRetrieve.isEmpty()) {
            // Fetched components are cached by item id, so later connections and configurations
            // reuse them.
            List<IComponent> fullComponents = connection.teamRepository().itemManager()
                    .fetchCompleteItems(componentsToRetrieve, 0, monitor.newChild(20));
            for (IComponent component : fullComponents) {
                components.put(component.getItemId(), component);
            }
        }

        /*
         * Fetch the full versionables of every configuration
         */
        return fetchCompleteItems(connection, interestingComponents, interestingVersionables, monitor.newChild(80));
    }

    /**
     * For each configuration, sorts the fetched versionables. A missing one either invalidates its
     * request or schedules its share for removal. A present one with a valid name, or one that is
     * only an existing share's root, joins the configuration's overlap group. Non-null
     * versionables are also stored per configuration for getElementsToLoad.
     */
    private void buildOverlapRequestCheckExistance(IConnection connection, Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection,
            ArrayList<OverlapRequest> overlapRequests, HashMap<ConfigurationFacade, HashMap<UUID, LoadRequest>> toLoad,
            HashMap<ConfigurationDescriptor, HashMap<UUID, IShare>> existingShares, HashMap<ConfigurationFacade, HashMap<UUID, IVersionable>> configurationVersionables,
            Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables, IProgressMonitor progress) throws FileSystemException {

        SubMonitor monitor = SubMonitor.convert(progress, requestsForConnection.size());

        for (Entry<ConfigurationFacade, Set<LoadRequest>> entryByConfig : requestsForConnection.entrySet()) {
            SubMonitor iterMonitor = monitor.newChild(1);
            ConfigurationFacade descriptor = entryByConfig.getKey();
            HashMap<UUID, LoadRequest> uuidsToLoad = toLoad.get(descriptor);
            HashMap<UUID, IShare> shares = existingShares.get(new ConfigurationDescriptor(descriptor.id, descriptor.uri, descriptor.connectionHandle,
                    descriptor.componentHandle));
            // A configuration with no fetched entry for its component is skipped, and nothing is
            // recorded for it.
            Map<UUID, ? extends IVersionable> fullVersionablesForComponent = fullVersionables.get(descriptor.componentHandle.getItemId());
            if (fullVersionablesForComponent == null)
                continue;

            // This copy keeps only the versionables that exist, keyed by their own item id.
            HashMap<UUID, IVersionable> versionablesRetrieved = new HashMap<UUID, IVersionable>();
            for (IVersionable versionable : fullVersionablesForComponent.values()) {
                if (versionable != null)
                    versionablesRetrieved.put(versionable.getItemId(), versionable);
            }

            configurationVersionables.put(descriptor, versionablesRetrieved);

            // One overlap request is built per configuration, scoped to the connection's context
            // and the configuration's component.
            OverlapRequest overlapRequest = FilesystemDTOFactory.eINSTANCE.createOverlapRequest();
            overlapRequest.setContext(connection.getContextHandle());
            overlapRequest.setComponent(descriptor.componentHandle);

            int i = 0;
            // One unit per fetched entry is budgeted, but only RemovedShare creation consumes it.
            iterMonitor.setWorkRemaining(fullVersionablesForComponent.size());
            for (Entry<UUID, ? extends IVersionable> entry : fullVersionablesForComponent.entrySet()) {
                UUID itemId = entry.getKey();
                if (entry.getValue() == null) {
                    // Requested version no longer there for this UUID.

                    LoadRequest request = uuidsToLoad.get(itemId);
                    if (request != null) {
                        // Removing the request means it never gets a LoadLocation.
                        uuidsToLoad.remove(itemId);

                        // A missing item that is already loaded has its share removed. A missing
                        // item requested for the first time is reported as a WARNING with the
                        // reason NonExistantItem.
                        if (request.isReloadRequest()) {
                            /*
                             * This item is loaded but no longer exists, so its share is removed.
                             */
                            IShare share = shares.get(itemId);
                            // Removal sets are created lazily, one per sandbox of the share.
                            Set<IRemovedShare> sharesForRemoval = sharesToRemove.get(share.getSandbox());
                            if (sharesForRemoval == null) {
                                sharesForRemoval = new HashSet<IRemovedShare>();
                                sharesToRemove.put(share.getSandbox(), sharesForRemoval);
                            }

                            sharesForRemoval.add(new RemovedShare(share, iterMonitor.newChild(1)));
                        } else {
                            IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.LoadOperation_16);
                            InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.NonExistantItem, msg);
                            invalidLoadRequests.add(invalidLoadRequest);
                        }
                    } else {
                        /*
                         * Item is loaded but does not exist in the component. Stick the shareable on deck for removal.
                         */
                        IShare share = shares.get(itemId);
                        Set<IRemovedShare> sharesForRemoval = sharesToRemove.get(share.getSandbox());
                        if (sharesForRemoval == null) {
                            sharesForRemoval = new HashSet<IRemovedShare>();
                            sharesToRemove.put(share.getSandbox(), sharesForRemoval);
                        }
                        sharesForRemoval.add(new RemovedShare(share, iterMonitor.newChild(1)));
                    }
                } else {
                    IVersionable versionable = entry.getValue();
                    LoadRequest request = uuidsToLoad.get(itemId);
                    // An entry without a request is an existing share's root. It joins the group
                    // so the server can report a requested item that overlaps something already
                    // loaded.
                    if (request == null) {
                        overlapRequest.getGroup().add(versionable);
                    } else {
                        String loadName;
                        // This uses the same naming rule as getElementsToLoad: a non-empty
                        // alternative name overrides the versionable's name.
                        if (request.getAlternativeName().length() == 0) {
                            loadName = versionable.getName();
                        } else {
                            loadName = request.getAlternativeName();
                        }

                        // A name that contains "/" or "\" or is empty is rejected as an ERROR with
                        // the reason InvalidProjectName; for example, an alternative name "a/b"
                        // drops the request before the overlap check.
                        if (loadName.indexOf("/") != -1 || loadName.indexOf("\\") != -1 || loadName.length() == 0) { //$NON-NLS-1$//$NON-NLS-2$
                            // not a valid name
                            uuidsToLoad.remove(itemId);
                            IStatus msg = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.LoadOperation_17, loadName));
                            InvalidLoadRequest invalidLoadRequest = new InvalidLoadRequest(request, IInvalidLoadRequest.InvalidLoadRequestReason.InvalidProjectName, msg);
                            invalidLoadRequests.add(invalidLoadRequest);
                        } else {
                            // valid name, so check the item for overlaps
                            overlapRequest.getGroup().add(versionable);
                        }
                    }
                }
                i++;
            }

            // A group of a single item has nothing to overlap with, so it is not sent to the
            // service.
            if (overlapRequest.getGroup().size() > 1) {
                overlapRequests.add(overlapRequest);
            }
        }
    }

    /**
     * Sends every overlap group of one connection to the file system service in a single call. For
     * each response, it records overlaps in both directions and reports each requested item
     * involved as a LoadOverlap, removing that item from toLoad. Overlapped items that are roots
     * of existing shares are attached to the overlap as shares.
     */
    private void checkItemOverlaps(IConnection connection, ArrayList<OverlapRequest> overlapRequests, HashMap<ConfigurationFacade, HashMap<UUID, LoadRequest>> toLoad,
            HashMap<ConfigurationDescriptor, HashMap<UUID, IShare>> existingShares, IProgressMonitor progress) throws TeamRepositoryException {
        /*
         * Run checks on all the items to load to find the overlaps
         */
        FileSystemManager fsm = (FileSystemManager) FileSystemCore.getFileSystemManager(connection.teamRepository());

        FileSystemServiceProxy fileSystemService = fsm.getFileSystemService();

        List<OverlapResponse> overlapResult = fileSystemService.detectOverlap(overlapRequests, null, progress);

        for (OverlapResponse response : overlapResult) {
            // A response carries only its component, so both the toLoad key and the existingShares
            // key are rebuilt from the connection and that component.
            ConfigurationFacade descriptor = new ConfigurationFacade(connection, response.getComponent());
            ConfigurationDescriptor descriptorForExistingShares = new ConfigurationDescriptor(connection.teamRepository().getId(), connection
                    .teamRepository().getRepositoryURI(), connection.getContextHandle(), response.getComponent());
            HashMap<UUID, LoadRequest> uuidsToLoad = toLoad.get(descriptor);
            // A component with no requests for this connection is skipped.
            if (uuidsToLoad == null)
                continue;

            HashMap<UUID, IAncestorReport> ancestorReports = new HashMap<UUID, IAncestorReport>();
            // Each ancestor report's path ends at the item itself, so its last name/item pair
            // supplies the key; for example, a path root, src, pkg is stored under the id of pkg.
            for (IAncestorReport ancestorReport : response.getAncestorReports()) {
                List<INameItemPair> pairs = ancestorReport.getNameItemPairs();
                ancestorReports.put(pairs.get(pairs.size() - 1).getItem().getItemId(), ancestorReport);
            }

            /*
             * Maps each item id to the items it overlaps: From: [overlappedThing] To: List ([things that overlap])
             */
            HashMap<UUID, Collection<IVersionableHandle>> overlapSituations = new HashMap<UUID, Collection<IVersionableHandle>>();

            /*
             * every time we find a key, we find something it overlaps - it might overlap many things, so make an arraylist
             */
            for (OverlapDescription overlapDescription : response.getOverlapDescriptions()) {
                IVersionableHandle element = overlapDescription.getElement();
                for (IVersionableHandle itemOverlapped : overlapDescription.getOverlappedChildren()) {
                    /*
                     * Record the overlap both ways: Overlap(A, B) --> [A overlaps B] Overlap(B, A) --> [B overlaps A].
                     */
                    recordOverlap(overlapSituations, element, itemOverlapped);
                    recordOverlap(overlapSituations, itemOverlapped, element);
                }
            }

            /*
             * For each requested item that overlaps, report it together with the items and shares it overlaps.
             */
            for (Entry<UUID, Collection<IVersionableHandle>> entry : overlapSituations.entrySet()) {
                // Only requested items are reported. An overlapped item that is just an existing
                // share appears only inside other items' lists.
                LoadRequest request = uuidsToLoad.get(entry.getKey());

                if (request == null) {
                    continue;
                }

                // Removal keeps the request from getting a LoadLocation. Because overlaps are
                // recorded both ways, two requested items that overlap each other each produce
                // their own LoadOverlap.
                uuidsToLoad.remove(entry.getKey());

                LoadOverlap loadOverlap = new LoadOverlap(request.getSandbox(), connection, response.getComponent(), ancestorReports.get(entry.getKey()));
                loadOverLaps.add(loadOverlap);

                for (IVersionableHandle versionable : entry.getValue()) {
                    HashMap<UUID, IShare> shares = existingShares.get(descriptorForExistingShares);
                    if (shares != null && shares.get(versionable.getItemId()) != null) {
                        loadOverlap.addOverlappingShare(shares.get(versionable.getItemId()));

                    }
                    // Each overlapped item adds its ancestor report, which is null when the
                    // response carried no report for that item.
                    loadOverlap.addOverlappingItem(ancestorReports.get(versionable.getItemId()));
                }
            }
        }
    }

    /**
     * This method will do the following:
     * <ul>
     * <li>put into the overlapSituations map a mapping from [element] to [itemOverlapped].</li>
     * <li>if [element] is already in the map as a Key, the [itemOverlapped] will be added to the list of Values.</li>
     * <li>if [element] is not yet in the map as a Key, then a new list will be added to the map as a Value associated with
     * [element].</li>
     * </ul>
     * 
     * @param overlapSituations
     *            The Map <[Key], {List Of [Values]}
     * @param element
     *            the element to put into the map as a key
     * @param itemOverlapped
     *            the item overlapped
     */
    private void recordOverlap(HashMap<UUID, Collection<IVersionableHandle>> overlapSituations, IVersionableHandle element,
            IVersionableHandle itemOverlapped) {
        Collection<IVersionableHandle> overlap = overlapSituations.get(element.getItemId());
        // A list is created the first time a key is seen. Repeated pairs are appended again, so an
        // overlap reported twice is listed twice.
        if (overlap == null) {
            overlap = new ArrayList<IVersionableHandle>();
            overlapSituations.put(element.getItemId(), overlap);
        }
        overlap.add(itemOverlapped);
    }

    /**
     * Decides for one location whether it is invalid, a collision, or a new tree. It is invalid
     * when the item is already loaded elsewhere in a way that cannot move, or when it nests with
     * an existing share. It is a collision when something is at the path or another request
     * targets it; otherwise it is new. Earlier entries in treesToLoad are turned into collisions
     * when a later request targets the same full path, so the result depends on the order of
     * calls.
     */
    private void checkForCollision(LoadRequest request, LoadLocation location, HashMap<IShare, IConnection> sharesToVerifyInSync,
            HashMap<ILocation, IShare> sharesInCopyFileArea, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {

        SubMonitor monitor = SubMonitor.convert(progress, 100);

        ICollision overWriteCollision = null;
        InvalidLoadLocation invalidLoadLocation = null;

        ISandbox sandbox = location.getSandbox();
        // Looks for the same context, component and versionable anywhere in the sandbox.
        IShareable existingShareableInCFA = sandbox.findShareable(request.getConnection().getContextHandle(), request.getComponent(),
                request.getVersionableToLoad(), monitor.newChild(10));

        if (existingShareableInCFA != null) {
            // The same item at the same relative path is a reload in place and passes this check.
            if (!PathUtils.sameRelativePath(existingShareableInCFA.getLocalPath(), existingShareableInCFA.getSandbox().isCaseSensitive(),
                    location.getLoadPath(), location.getSandbox().isCaseSensitive())) {
                /*
                 * This item was loaded to a different place in the filesystem - we can't reload it here
                 */
                IShare existingShareableShare = existingShareableInCFA.getShare(monitor.newChild(1));
                // An item found elsewhere is accepted only when it is a share root and neither the
                // existing share nor the new load uses an alternative name. Otherwise the request
                // is invalid and records where the item currently is; for example, a renamed load
                // of an already loaded folder is rejected.
                if (!existingShareableInCFA.isShare(monitor.newChild(1))
                        || (existingShareableShare.isLoadedWithAnotherName(monitor.newChild(1)) || location.isLoadWithAnotherName())) {
                    if (invalidLoadLocation == null) {
                        invalidLoadLocation = new InvalidLoadLocation(request);
                    }
                    invalidLoadLocation.setPresentLoadLocation(existingShareableInCFA);
                }
            }
        }

        // Existing shares that strictly nest with the full load path make the request invalid. A
        // share at exactly the same path is not counted here; it becomes an overwrite collision
        // below.
        ILocation fullLoadPath = location.getFullPath();
        for (Entry<ILocation, IShare> entry : sharesInCopyFileArea.entrySet()) {
            ILocation sharePath = entry.getKey();
            boolean isCaseSensitive = entry.getValue().getSandbox().isCaseSensitive() && location.getSandbox().isCaseSensitive();
            if ((sharePath.isPrefixOf(fullLoadPath, isCaseSensitive) || fullLoadPath.isPrefixOf(sharePath, isCaseSensitive))
                    && !sharePath.sameLocation(fullLoadPath, isCaseSensitive)) {

                if (invalidLoadLocation == null) {
                    invalidLoadLocation = new InvalidLoadLocation(request);
                }

                invalidLoadLocation.addOverlappingShare(entry.getValue());
            }
        }

        if (invalidLoadLocation == null) {
            // The resource type of the versionable to load decides what kind of shareable is
            // looked up at the load path.
            IShareable shareable = location.getSandbox().findShareable(location.getLoadPath(), ResourceType.getResourceType(location.getRootToLoad()));
            // Anything already existing at the path makes an overwrite collision, marked by the
            // true flag.
            if (shareable.exists(monitor.newChild(1))) {
                IShare share = shareable.getShare(monitor.newChild(1));
                overWriteCollision = new Collision(shareable, share, location, true);
                if (share != null) {
                    ISharingDescriptor descriptor = share.getSharingDescriptor();
                    // When the existing share has the same connection context, component and root
                    // versionable, the load is a reload of it, so the share is queued for in-sync
                    // verification.
                    if (descriptor.getConnectionHandle().sameItemId(location.getConnection().getContextHandle())
                            && descriptor.getComponent().sameItemId(location.getComponent())
                            && descriptor.getRootVersionable().sameItemId(overWriteCollision.getShareable().getVersionable(monitor.newChild(1)))) {
                        sharesToVerifyInSync.put(share, location.getConnection());
                    }
                }
            }

            // Precedence is fixed. An existing collision at this path absorbs the location.
            // Otherwise, an earlier tree queued at the same path becomes a non-overwrite collision
            // holding both locations. Otherwise, the overwrite collision is stored; failing all of
            // these, the location is a new tree.
            if (collisions.containsKey(location.getFullPath())) {
                ICollision collision = collisions.get(location.getFullPath());
                collision.getLocations().add(location);
            } else if (treesToLoad.containsKey(location.getFullPath())) {

                IShare share = shareable.getShare(monitor.newChild(1));
                Collision collision = new Collision(shareable, share, location, false);
                // The earlier location is taken out of treesToLoad and newItems, so neither
                // request is loaded as a new item.
                ILoadLocation otherLocation = treesToLoad.remove(location.getFullPath());
                newItems.remove(location.getFullPath());
                collision.getLocations().add(otherLocation);
                collisions.put(location.getFullPath(), collision);

            } else if (overWriteCollision != null) {
                collisions.put(location.getFullPath(), overWriteCollision);
            } else {
                treesToLoad.put(location.getFullPath(), location);
                newItems.put(location.getFullPath(), new ShareableToLoad(shareable, location));
            }
        } else {
            addInvalidLoadLocation(request, invalidLoadLocation);
        }
    }

    /**
     * This and the other getters return the live internal collections. All of them except this one
     * are null before the first doEvaluation.
     */
    public Map<ISandbox, Set<IRemovedShare>> getSharesToBeRemoved() {
        return sharesToRemove;
    }

    public Map<ILocation, IShareableToLoad> getNewSharesToLoad() {
        return newItems;
    }

    public Collection<IShareOutOfSync> getSharesOutOfSync() {
        return sharesOutOfSync;
    }

    public final Map<ILocation, ICollision> getCollisions() {
        return collisions;
    }

    /**
     * A live view of the values of treesToLoad.
     */
    public final Collection<LoadLocation> getItemsToLoad() {
        return treesToLoad.values();
    }

    public Collection<ILoadEvaluator.LoadValidations> getSupportedValidations() {
        return Arrays.asList(SUPPORTED);
    }

    public Collection<ILoadOverlap> getLoadOverlaps() {
        return loadOverLaps;
    }

    public Collection<IInvalidLoadRequest> getInvalidLoadRequests() {
        return invalidLoadRequests;
    }
}
