/*
 * Brings a sandbox's loaded components up to date with a repository workspace by applying only the
 * changes made since the workspace component state recorded in the sandbox metadata. execute
 * compares each loaded component's recorded state with the server's state. It reloads components
 * whose recorded state is unknown, asks the server for one update report per remaining component,
 * and merges those reports into one. Without a load rule the merged report goes straight to an
 * UpdateOperation. With a load rule, handleLoadRule also reconciles which shares are loaded where,
 * applies load filters, unshares or reloads shares, and drives a load operation for the shares the
 * update does not handle, including nested ones. The setters are read during execute, so they only
 * take effect if called before the operation runs, and a failed sandbox change leaves the recorded
 * states marked unknown.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.UnknownWorkspaceComponentStateException;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.IncrementalLoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LoadRuleSpecificLoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UnknownWorkspaceComponentStateDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.WorkspaceManager;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs through the inherited execute. The problem handler given to the superclass is also kept in
 * problemHandler so that its sub-handlers for unknown states, load rules and updates can be
 * reached later.
 */
public class IncrementalLoadOperation extends FileSystemOperation {

	// Inputs to the operation
	private final IWorkspaceConnection connection;
	/**
	 * Bit flags validated in the constructor. They are passed unchanged to the file-load stream
	 * request and to every UpdateOperation built here.
	 */
	private final int updatesToProcess;
	/**
	 * Keyed by component item id. execute skips these components when it looks for changes, and
	 * their handles go to every UpdateOperation as exclusions.
	 */
	private HashMap<UUID, IComponentHandle> excludedComponents;
	/**
	 * Null unless setSynchronizationInfo is called. It is forwarded to update operations and to
	 * the file-load stream request. It reaches the load-rule load operation only when that handler
	 * asks for a synchronized load.
	 */
	private ISynchronizationInfo synchronizationInfo;
	/**
	 * False unless setExpandKeywords is called. It is forwarded to every update and load operation
	 * that this class configures.
	 */
	private boolean expandKeywords;

	// Operation dilemma handler
	protected final IncrementalLoadDilemmaHandler problemHandler;

	// Maps of loadLocation, the versionable and their corresponding ignore item list.
	private Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> ignoreList = new HashMap<ILocation, Map<ConfigurationFacade, Set<UUID>>>();

	// Download monitor used to report content download progress
	private final IDownloadListener downloadMonitor;

	/**
	 * Sandbox root used for the metadata lookups, the share searches and the state resets. It is
	 * also the root handed to every UpdateOperation.
	 */
	private final ILocation cfaRoot;
    /**
     * Null when the short constructor is used. When it is set, execute sends the merged report
     * through handleLoadRule instead of a plain update.
     */
    private final ILoadRule2 loadRule;
    /**
     * When true, handleLoadRule rebuilds every load request so that it loads under a folder named
     * after its component.
     */
    private final boolean createFoldersForComponents;
    /**
     * Never null, because the constructor substitutes an empty list. Load locations under the
     * paths of folder shares in this collection are loaded again.
     */
    private final Collection<IShare> deletedShares;

    /**
     * Holds the log only if tracing was enabled at construction, otherwise null, so tracing costs
     * a single null check when it is off. It is also handed to the CopyFileAreaUtil helpers.
     */
    private final Log traceLog;

	/**
	 * Convenience form with no load rule, no component folders and no deleted shares; it delegates
	 * to the full constructor.
	 */
	public IncrementalLoadOperation(IWorkspaceConnection connection, Collection<IComponentHandle> componentsToExclude, int updatesToProcess,
		IncrementalLoadDilemmaHandler problemHandler, ILocation cfaRoot, IDownloadListener downloadMonitor) {
		this(connection, componentsToExclude, updatesToProcess, problemHandler, cfaRoot, null, false, null, downloadMonitor);
	}

	/**
	 * Create an {@link IncrementalLoadOperation}.
	 *
	 * @param connection workspace connection for the workspace to operate on
	 * @param componentsToExclude components to exclude from incremental load.
	 * @param updatesToProcess flags selecting the kinds of updates to process; only the two lowest bits may be set.
	 * @param problemHandler update dilemma handler
	 * @param downloadMonitor Asynchronous progress monitor allowing clients to monitor download progress
	 * @exception IllegalArgumentException if given arguments are not as per the specified prerequisites.
	 *
	 */
	public IncrementalLoadOperation(IWorkspaceConnection connection, Collection<IComponentHandle> componentsToExclude, int updatesToProcess,
			IncrementalLoadDilemmaHandler problemHandler, ILocation cfaRoot, ILoadRule2 loadRule, boolean createFoldersForComponents,
			Collection<IShare> deletedShares, IDownloadListener downloadMonitor) {
		// A null handler is replaced by the default one, both for the superclass and, on the next
		// line, for the field.
		super(problemHandler == null ? IncrementalLoadDilemmaHandler.getDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? IncrementalLoadDilemmaHandler.getDefault() : problemHandler;
		if (connection == null) { throw new IllegalArgumentException(); }
		// The constructor rejects a null exclusion collection; an empty collection is accepted and
		// excludes nothing. Worked values for the flag check below: 1 and 3 pass, 4 fails because
		// 4|3 is 7, and 0 fails explicitly.
		if (componentsToExclude == null) { throw new IllegalArgumentException(); }
		// Only the two lowest update flags are accepted, and at least one of them must be set.
		if ((updatesToProcess | 3) != 3 || updatesToProcess == 0) { throw new IllegalArgumentException(); }

		// Keying by item id lets execute test exclusion with a map lookup, and duplicate handles
		// of the same component collapse into a single entry.
		excludedComponents = new HashMap<UUID, IComponentHandle>();
		for (IComponentHandle component: componentsToExclude) {
			excludedComponents.put(component.getItemId(), component);
		}

		this.cfaRoot = cfaRoot;
		this.connection = connection;
		this.downloadMonitor = downloadMonitor;
		this.updatesToProcess = updatesToProcess;
		this.loadRule = loadRule;
		this.createFoldersForComponents = createFoldersForComponents;
		// A null collection becomes an empty list, so later code can iterate deletedShares without
		// a null check.
		if (deletedShares != null) {
			this.deletedShares = deletedShares;
		} else {
			this.deletedShares = Collections.emptyList();
		}

		// Tracing is decided once here. If trace is off now, traceLog stays null and later level
		// changes are not seen.
		Log log = LoggingHelper.getLog(IncrementalLoadOperation.class);
        if (log != null && log.isTraceEnabled()) {
            traceLog = log;
        } else {
            traceLog = null;
        }
	}

	/**
	 * Rechecks the level on every call, so a log whose trace level is lowered after construction
	 * stops emitting.
	 */
	private void traceIfEnabled(String message) {
		if (traceLog != null && traceLog.isTraceEnabled()) {
			traceLog.trace(message);
		}
	}

	/**
	 * Stores the caller's map itself, not a copy. Each UpdateOperation built by
	 * applyUpdateOperation receives this same map.
	 */
	public void setIgnoreList(Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> fullCancelPaths) {
		this.ignoreList = fullCancelPaths;
	}

	public void setSynchronizationInfo(ISynchronizationInfo synchronizationInfo) {
		this.synchronizationInfo = synchronizationInfo;
	}

	public void setExpandKeywords(boolean expandKeywords) {
		this.expandKeywords = expandKeywords;
	}

	/**
	 * Turns a cancel request into OperationCanceledException. execute calls it only between
	 * stages, so cancellation takes effect at those points and not in the middle of a stage.
	 */
	private void checkOperationCancelled(IProgressMonitor progress) {
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * Per-component snapshot used to compare the load rule with the sandbox. It records the load
	 * rule's share roots, the shares loaded in the sandbox for this workspace, and the current
	 * versions of the rule's roots. The constructor does all the work, including one fetch from
	 * the repository.
	 */
	private class ComponentDataForLoadRule {

		final IComponentHandle componentHandle;

		/**
		 * Keyed by the item id of each loaded share's root versionable. It holds only shares from
		 * this operation's workspace connection and this component.
		 */
		private final Map<UUID, IShare> loadedShares;
		/**
		 * Keyed by the root item id of each of this component's load locations. If two locations
		 * share a root, the later one wins.
		 */
		private final Map<UUID, LoadLocation> sharesToLoad;
		/**
		 * Complete current versions of the load rule's roots, keyed by item id. Roots for which
		 * the fetch returned null are absent.
		 */
		private final Map<UUID, IVersionable> shareVersionables;
		/**
		 * Union of the keys of loadedShares and sharesToLoad. It is used to test whether an update
		 * concerns a share root.
		 */
		private final Set<UUID> sharesToProcess;

		/**
		 * Building an instance filters the load locations, fetches the root versionables and
		 * matches the sandbox shares. Each construction therefore costs a call to the repository.
		 */
		public ComponentDataForLoadRule(IComponentHandle componentHandle, Collection<LoadLocation> loadLocations, IShare[] shares, IProgressMonitor monitor)
		throws TeamRepositoryException {
			this.componentHandle = componentHandle;
			this.loadedShares = new HashMap<UUID, IShare>();
			this.sharesToLoad = new HashMap<UUID, LoadLocation>();
			this.shareVersionables = new HashMap<UUID, IVersionable>();
			this.sharesToProcess = new HashSet<UUID>();
			populateData(loadLocations, shares, monitor);
		}

		/**
		 * Order matters. fetchVersionables reads sharesToLoad, so populateSharesToLoad must run
		 * before it, and populateLoadedShares only extends sharesToProcess.
		 */
		private void populateData(Collection<LoadLocation> sharesToLoad, IShare[] shares, IProgressMonitor monitor)
		throws TeamRepositoryException {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			populateSharesToLoad(sharesToLoad);
			fetchVersionables(progress.newChild(100));
			populateLoadedShares(shares);
		}

		private void populateSharesToLoad(Collection<LoadLocation> sharesToLoad) {
			for (LoadLocation shareToLoad : sharesToLoad) {
				// Load locations of other components are skipped, so one list of all locations can
				// be passed to every component.
				if (this.componentHandle.getItemId().equals(shareToLoad.getComponent().getItemId())) {
					addShareToLoad(shareToLoad);
				}
			}
		}

		private void addShareToLoad(LoadLocation shareToLoad) {
			UUID shareItemId = shareToLoad.getRootToLoad().getItemId();
			this.sharesToLoad.put(shareItemId, shareToLoad);
			this.sharesToProcess.add(shareItemId);
		}

		/**
		 * Fetches every root in a single call against this component's configuration in the
		 * workspace. The whole child monitor is given to that one call.
		 */
		private void fetchVersionables(IProgressMonitor monitor) throws TeamRepositoryException {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			List<IVersionableHandle> versionableHandlesToFetch = new ArrayList<IVersionableHandle>();
			Map<UUID, LoadLocation> sharesToLoad = getSharesToLoad();
			for (UUID itemIdOfShareToLoad : sharesToLoad.keySet()) {
				versionableHandlesToFetch.add(sharesToLoad.get(itemIdOfShareToLoad).getRootToLoad());
			}
			List<IVersionable> fullVerionables = connection.configuration(this.componentHandle).fetchCompleteItems(versionableHandlesToFetch, progress.newChild(100));
			for (IVersionable fullVerionable : fullVerionables) {
				// A null entry means that root could not be fetched. It is left out, and
				// isSandboxMatchingLoadRuleForShare then treats that share as not matching.
				if (fullVerionable != null) {
					this.shareVersionables.put(fullVerionable.getItemId(), fullVerionable);
				}
			}
		}

		private void populateLoadedShares(IShare[] shares) {
			for (IShare share : shares) {
				ISharingDescriptor shareDescriptor = share.getSharingDescriptor();
				// Only shares loaded from this operation's workspace count. The same component
				// loaded from another workspace is ignored.
				if (shareDescriptor.getConnectionHandle().sameItemId(connection.getContextHandle())) {
					UUID componentItemId = shareDescriptor.getComponent().getItemId();
					if (this.componentHandle.getItemId().equals(componentItemId)) {
						addLoadedShare(share);
					}
				}
			}
		}

		/**
		 * Keyed by the root versionable's item id, the same key sharesToLoad uses, so the two maps
		 * can be compared entry by entry.
		 */
		private void addLoadedShare(IShare share) {
			UUID shareItemId = share.getSharingDescriptor().getRootVersionable().getItemId();
			this.loadedShares.put(shareItemId, share);
			this.sharesToProcess.add(shareItemId);
		}

		public Map<UUID, IShare> getLoadedShares() {
			return this.loadedShares;
		}

		public Map<UUID, LoadLocation> getSharesToLoad() {
			return this.sharesToLoad;
		}

		public Set<UUID> getSharesToProcess() {
			return this.sharesToProcess;
		}

		/**
		 * Returns the loaded shares that the load rule either omits or places at another path.
		 * Example: root R is loaded at /a while the rule wants it at /b. R is returned here and
		 * also by getSharesToAdd, so it is unshared and then loaded at /b.
		 */
		public Map<UUID, IShare> getSharesToDelete() {
			Map<UUID, IShare> loadedShares = getLoadedShares();
			Map<UUID, LoadLocation> sharesToLoad = getSharesToLoad();
			Map<UUID, IShare> sharesToDelete = new HashMap<UUID, IShare>();
			for (UUID loadedShareItemId : loadedShares.keySet()) {
				if (!sharesToLoad.containsKey(loadedShareItemId)) {
					sharesToDelete.put(loadedShareItemId, loadedShares.get(loadedShareItemId));
					continue;
				}

				IShare loadedShare = loadedShares.get(loadedShareItemId);
				LoadLocation shareToLoad = sharesToLoad.get(loadedShareItemId);
				if (!loadedShare.getPath().equals(shareToLoad.getLoadPath())) {
					sharesToDelete.put(loadedShareItemId, loadedShares.get(loadedShareItemId));
				}
			}
			return sharesToDelete;
		}

		/**
		 * Mirror of getSharesToDelete: it returns the root ids the rule wants that are either not
		 * loaded or loaded at a different path.
		 */
		public Set<UUID> getSharesToAdd() {
			Map<UUID, LoadLocation> sharesToLoad = getSharesToLoad();
			Map<UUID, IShare> loadedShares = getLoadedShares();
			Set<UUID> sharesToAdd = new HashSet<UUID>();
			for (UUID itemIdOfShareToLoad : sharesToLoad.keySet()) {
				if (!loadedShares.containsKey(itemIdOfShareToLoad)) {
					sharesToAdd.add(itemIdOfShareToLoad);
					continue;
				}

				IShare loadedShare = loadedShares.get(itemIdOfShareToLoad);
				LoadLocation shareToLoad = sharesToLoad.get(itemIdOfShareToLoad);
				if (!loadedShare.getPath().equals(shareToLoad.getLoadPath())) {
					sharesToAdd.add(itemIdOfShareToLoad);
				}
			}
			return sharesToAdd;
		}

		/**
		 * A share matches only if it is loaded, named in the rule, fetchable, loaded at the rule's
		 * path, and loaded in the same state.
		 */
		private boolean isSandboxMatchingLoadRuleForShare(LoadLocation shareToLoad, IShare loadedShare, IVersionable shareVersionable) {
			if ((loadedShare == null) || (shareToLoad == null) || (shareVersionable == null)) {
				// Share not loaded locally or not in loadrule or not loadable, hence, does NOT satisfy loadrule.
				return false;
			}

			// At this point, we know that the share has been loaded and is also present in the loadrule, we need to verify if its path and state matches the loadrule.
			if (!shareToLoad.getLoadPath().equals(loadedShare.getPath())) {
				return false;
			}

			// A load location without a state follows the current version of the root, so the
			// fetched versionable's state is used instead. Example: the rule gives no state, the
			// workspace root is at S2, and the sandbox holds S1, so the share does not match.
			UUID stateIdOfShareToLoad = shareToLoad.getRootToLoad().getStateId();
			if (stateIdOfShareToLoad == null) {
				stateIdOfShareToLoad = shareVersionable.getStateId();
			}

			if (!stateIdOfShareToLoad.equals(loadedShare.getSharingDescriptor().getRootVersionable().getStateId())) {
				return false;
			}

			return true;
		}

		/**
		 * Returns false if any of the three maps is empty, so a component with nothing loaded
		 * never counts as matching. Otherwise every id in sharesToProcess must pass the per-share
		 * check; an id present in only one map fails.
		 */
		public boolean isSandboxMatchingLoadRuleForSharesInComponent() {

			if (getLoadedShares().isEmpty() || getSharesToLoad().isEmpty() || this.shareVersionables.isEmpty()) {
				return false;
			}

			for (UUID itemIdOfShare : getSharesToProcess()) {

				LoadLocation shareToLoad = getSharesToLoad().get(itemIdOfShare);
				IShare loadedShare = getLoadedShares().get(itemIdOfShare);
				IVersionable shareVersionable = this.shareVersionables.get(itemIdOfShare);

				if (!isSandboxMatchingLoadRuleForShare(shareToLoad, loadedShare, shareVersionable)) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Every component must match. An empty collection yields true, so handleLoadRule then takes
	 * the branch that applies the update directly.
	 */
	private boolean isSandboxMatchingLoadRuleForSharesInWorkspace(Collection<ComponentDataForLoadRule> allComponentDataForLoadRule)
	throws TeamRepositoryException {
		for (ComponentDataForLoadRule componentData : allComponentDataForLoadRule) {
			if (!componentData.isSandboxMatchingLoadRuleForSharesInComponent()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills loadRuleData with one entry per component, keyed by component item id. Half the
	 * progress goes to reading the sandbox shares once; the other half is split evenly across the
	 * components.
	 */
	private void populateLoadRuleData(Collection<LoadLocation> sharesToLoad, ISandbox sandbox, Map<UUID, IComponentHandle> componentsToUpdateAsPerLoadRule,
			Map<UUID, ComponentDataForLoadRule> loadRuleData, IProgressMonitor monitor)
	throws TeamRepositoryException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// Fetch all the shares in the sandbox ONCE and use it for all the components being processed.
		IShare[] loadedShares = sandbox.allShares(progress.newChild(50));

		SubMonitor subProgress = progress.newChild(50);
		// One unit per component, matching the newChild(1) given to each ComponentDataForLoadRule
		// below.
		subProgress.setWorkRemaining(componentsToUpdateAsPerLoadRule.values().size());
		for (IComponentHandle component : componentsToUpdateAsPerLoadRule.values()) {
			ComponentDataForLoadRule componentData = new ComponentDataForLoadRule(component, sharesToLoad, loadedShares, subProgress.newChild(1));
			loadRuleData.put(component.getItemId(), componentData);
		}
	}

	/**
	 * Returns null when there is no load rule. handleLoadRule runs only when loadRule is set, so
	 * it always receives an operation. The load options come from the load-rule-specific handler.
	 */
	private ILoadOperation getLoadOperationForLoadRule(ISandbox sandbox, IProgressMonitor monitor)
	throws TeamRepositoryException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ILoadOperation loadOp = null;

    	// Get a loadOperation corresponding to the loadrule
		if (this.loadRule != null) {
			LoadRuleSpecificLoadDilemmaHandler loadRuleSpecificLoadDilemmaHandler = this.problemHandler.getLoadRuleSpecificLoadDilemmaHandler();
			loadOp = this.loadRule.getLoadOp(sandbox, loadRuleSpecificLoadDilemmaHandler.getLoadDilemmaHandler(), progress.newChild(100));
			// Synchronization info is applied only when the handler asks for a synchronized load
			// and info has been set.
			if (loadRuleSpecificLoadDilemmaHandler.isSynchronizeLoad() && this.synchronizationInfo != null) {
				loadOp.setSychronizationInfo(this.synchronizationInfo);
			}
			loadOp.setEclipseSpecificLoadOptions(loadRuleSpecificLoadDilemmaHandler.getEclipseSpecificLoadOptions());
			loadOp.setPreserveFileTimestamps(loadRuleSpecificLoadDilemmaHandler.isPreserveFileTimestamps());
			loadOp.setExpandKeywords(this.expandKeywords);
		} else {
			progress.done();
		}

		return loadOp;
	}

	/**
	 * Removes every request and adds it back with its path prefixed by the component's name.
	 * Example: component "Core" with relative path "plugins" becomes "Core/plugins", and with no
	 * relative path it becomes just "Core". Requests with a non-empty alternative name are
	 * re-added through requestLoadAs.
	 */
	private void createFoldersForComponents(ILoadOperation loadOperation, ISandbox sandbox, IProgressMonitor monitor) {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		Collection<ILoadRequest> requests = loadOperation.getLoadRequests();

		// All requests are removed before any are re-added. A request whose component cannot be
		// fetched is therefore dropped rather than left at its old path.
		loadOperation.removeLoadRequests(requests);
		SubMonitor subProgress = progress.newChild(100);
		subProgress.setWorkRemaining(requests.size());

		// Caches components per call so a component shared by several requests is fetched once. A
		// cache hit still counts one unit, keeping the total equal to the number of requests.
		Map<UUID, IComponent> fullComponentCache = new HashMap<UUID, IComponent>();
		for (ILoadRequest request : requests) {
			try {
				IComponent component = fullComponentCache.get(request.getComponent().getItemId());
				if (component == null) {
					component = (IComponent) connection.teamRepository().itemManager().fetchCompleteItem(request.getComponent(), 1, subProgress.newChild(1));
					fullComponentCache.put(component.getItemId(), component);
				} else {
					subProgress.worked(1);
				}
				IRelativeLocation relativeLocation = new RelativeLocation(component.getName());
				if (request.getRelativeLoadPath() != null) {
					relativeLocation = relativeLocation.append(request.getRelativeLoadPath());
				}
				if (request.getAlternativeName() != null && !request.getAlternativeName().isEmpty()) {
					loadOperation.requestLoadAs(sandbox, relativeLocation, request.getAlternativeName(), (IWorkspaceConnection)request.getConnection(), request.getComponent(),
							request.getVersionableToLoad());
				} else {
					loadOperation.requestLoad(sandbox, relativeLocation, (IWorkspaceConnection)request.getConnection(), request.getComponent(), Collections.singleton(request.getVersionableToLoad()));
				}
			} catch (TeamRepositoryException e) {
				// Ignore load request for component we can't fetch.
			}
		}
	}

	/**
	 * Drops requests whose connection is another workspace, since this operation only updates its
	 * own connection. The requests are collected first and removed after the loop.
	 */
	private void removeUnwantedLoadRequests(ILoadOperation loadOperation) {

		Collection<ILoadRequest> requestsToRemove = new ArrayList<ILoadRequest>();

		for (ILoadRequest loadRequest : loadOperation.getLoadRequests()) {
			if (!loadRequest.getConnection().getContextHandle().sameItemId(this.connection.getContextHandle())) {
				requestsToRemove.add(loadRequest);
			}
		}

		if (!requestsToRemove.isEmpty()) {
			loadOperation.removeLoadRequests(requestsToRemove);
		}
	}

	/**
	 * Keeps the sorted order of allLoadLocation. Only locations whose component has updates and a
	 * known recorded state are kept.
	 */
	private Collection<LoadLocation> getLoadLocationsToProcess(List<LoadLocation> allLoadLocation, Map<UUID, IComponentHandle> componentsWithUpdatesAndValidWCState) {
		Collection<LoadLocation> loadLocationsToProcess = new ArrayList<LoadLocation>();
		for (LoadLocation loadLocation : allLoadLocation) {
			if (componentsWithUpdatesAndValidWCState.containsKey(loadLocation.getComponent().getItemId())) {
				loadLocationsToProcess.add(loadLocation);
			}
		}
		return loadLocationsToProcess;
	}

	/**
	 * Selects the updates whose item is a share root of its component; getNonShareUpdates returns
	 * the complement. Every update's component must have an entry in loadRuleData, which holds
	 * because getFileAreaUpdateReport excluded the other updated components.
	 */
	private Set<FileAreaUpdate> getShareUpdates(List<FileAreaUpdate> allUpdates, Map<UUID, ComponentDataForLoadRule> loadRuleData) {
		Set<FileAreaUpdate> shareUpdates = new HashSet<FileAreaUpdate>();
		for (FileAreaUpdate update : allUpdates) {
			ComponentDataForLoadRule componentData = loadRuleData.get(update.getComponent().getItemId());
			boolean isShareUpdate = componentData.getSharesToProcess().contains(update.getItem().getItemId());
			if (isShareUpdate) {
				shareUpdates.add(update);
			}
		}
		return shareUpdates;
	}

	private Set<FileAreaUpdate> getNonShareUpdates(List<FileAreaUpdate> allUpdates, Map<UUID, ComponentDataForLoadRule> loadRuleData) {
		Set<FileAreaUpdate> nonShareUpdates = new HashSet<FileAreaUpdate>();
		for (FileAreaUpdate update : allUpdates) {
			ComponentDataForLoadRule componentData = loadRuleData.get(update.getComponent().getItemId());
			boolean isShareUpdate = componentData.getSharesToProcess().contains(update.getItem().getItemId());
			if (!isShareUpdate) {
				nonShareUpdates.add(update);
			}
		}
		return nonShareUpdates;
	}

	/**
	 * One entry per component, the first load location's component object winning. Rule components
	 * that have no pending updates never appear here.
	 */
	private Map<UUID, IComponentHandle> getComponentsToUpdateAsPerLoadRule(Collection<LoadLocation> loadLocationsToProcess) {

		Map<UUID, IComponentHandle> componentsToUpdateAsPerLoadRule = new HashMap<UUID, IComponentHandle>();
		for (LoadLocation loadLocation : loadLocationsToProcess) {
			IComponent component = loadLocation.getComponent();
			if (!componentsToUpdateAsPerLoadRule.containsKey(component.getItemId())) {
				componentsToUpdateAsPerLoadRule.put(component.getItemId(), component);
			}
		}

		return componentsToUpdateAsPerLoadRule;
	}

	/**
	 * Carries out the actual operations.
	 */
	@Override
	protected void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {

		// Progress budget: 5 for descriptors, 5 for server states, 20 for reloads, 5 for update
		// reports and 65 for applying changes, totalling 100. Each branch below consumes its
		// share, either through a child monitor or through worked.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		traceIfEnabled("IncrementalLoadOperation#execute: Start.");//$NON-NLS-1$

		checkOperationCancelled(progress);

		// Fetch all the loaded configuration descriptors for the specified sandbox
		traceIfEnabled(NLS.bind("IncrementalLoadOperation#execute: Fetching all the loaded configuration descriptors for sandbox at location: \"{0}\".", this.cfaRoot));//$NON-NLS-1$
		Map<UUID, LoadedConfigurationDescriptor> configurationsOfLoadedComponents = new HashMap<UUID, LoadedConfigurationDescriptor>();
		// Returns descriptors for every workspace loaded under the sandbox root. The loop keeps
		// only those loaded from this connection.
		Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(this.cfaRoot, progress.newChild(5));
		// Filter all the loaded configuration descriptors corresponding to the specified workspace.
		for (LoadedConfigurationDescriptor compConfiguration : allLoadedComponentConfigurations) {
			if (compConfiguration.getConnectionHandle().getItemId().equals(this.connection.getContextHandle().getItemId())) {
				// At most one descriptor per component is kept; a later descriptor for the same
				// component replaces an earlier one.
				configurationsOfLoadedComponents.put(compConfiguration.getComponentHandle().getItemId(), compConfiguration);
			}
		}

		checkOperationCancelled(progress);

		// Fetch the current workspace component state of ALL components in the specified workspace.
		traceIfEnabled(NLS.bind("IncrementalLoadOperation#execute: Fetching the current workspace component state for all component in workspace: \"{0}\".", this.connection.getName()));//$NON-NLS-1$
	    Map<UUID, WorkspaceComponentState> allWCStateOfComponentsInWorkspace = new HashMap<UUID, WorkspaceComponentState>();
		IScmService scmService = ((WorkspaceManager)SCMPlatform.getWorkspaceManager(this.connection.teamRepository())).getServerConfigurationService();
		WorkspaceComponentState[] allWCStateList = scmService.getWorkspaceComponentStateForComponents(this.connection.getResolvedWorkspace(), new IComponentHandle[0], IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress.newChild(5)));
		for (WorkspaceComponentState wcs : allWCStateList) {
			// Keyed by component item id, so each loaded component's server state can be looked up
			// directly below.
			allWCStateOfComponentsInWorkspace.put(wcs.getComponent().getItemId(), wcs);
		}

	    // Filter all the components that is to be processed for incremental load.
		// A component is considered for incremental load if there is a LoadedConfigurationDescriptor corresponding to the component
		// and its workspace component state is not the same as that returned by the server.
		checkOperationCancelled(progress);
		traceIfEnabled("IncrementalLoadOperation#execute: Filtering out components that need not be processed.");//$NON-NLS-1$
		// Iterates the workspace's current component list, so components that are loaded but no
		// longer in the workspace are not considered.
		List<IComponentHandle> handlesOfComponentsInWorkspace = this.connection.getComponents();
		List<LoadedConfigurationDescriptor> configOfCompContainingDelta = new ArrayList<LoadedConfigurationDescriptor>();
		for (IComponentHandle handleOfComponentInWorkspace : handlesOfComponentsInWorkspace) {
			if (this.excludedComponents.keySet().contains(handleOfComponentInWorkspace.getItemId())) {
				continue;
			}

			LoadedConfigurationDescriptor componentConfiguration = configurationsOfLoadedComponents.get(handleOfComponentInWorkspace.getItemId());
			// A component is processed only when it is loaded here and its recorded state differs
			// from the server's state. The server map must hold a state for every component in the
			// workspace list.
			if (componentConfiguration != null && componentConfiguration.workspaceComponentState != allWCStateOfComponentsInWorkspace.get(handleOfComponentInWorkspace.getItemId()).getState()) {
				configOfCompContainingDelta.add(componentConfiguration);
			}
		}

		// Process the filtered list of components to determine:
		// 1. Components that have an associated workspace component state in the metadata
		// 2. Components that do NOT have an associated workspace component state in the metadata

		checkOperationCancelled(progress);
		traceIfEnabled("IncrementalLoadOperation#execute: Grouping components based on if they have a know workspace component state in the metadata or not.");//$NON-NLS-1$
		Map<UUID, IComponentHandle> componentsWithUpdatesAndValidWCState = new HashMap<UUID, IComponentHandle>(); // ID and handle of the components for which we have a valid workspace component state
		Map<UUID, IComponentHandle> componentsWithUnknownWCState = new HashMap<UUID, IComponentHandle>(); // ID and handle of the components for which we do NOT have a valid "present" workspace component state i.e., we have UNKNOWN workspace component state.
		for (LoadedConfigurationDescriptor componentConfiguration : configOfCompContainingDelta) {
			// -1 marks an unknown workspace component state in the metadata.
			if (componentConfiguration.workspaceComponentState == -1L) {
				// Component with unknown workspace component state
				// i.e. No existing record of workspace component state for this component.
				componentsWithUnknownWCState.put(componentConfiguration.getComponentHandle().getItemId(), componentConfiguration.getComponentHandle());
			} else {
				// Components with a recorded state go on to the update-report path further down.
				// The unknown ones are handled in the block that follows.
				componentsWithUpdatesAndValidWCState.put(componentConfiguration.getComponentHandle().getItemId(), componentConfiguration.getComponentHandle());
			}
		}

		checkOperationCancelled(progress);

		// Reload the shares belonging to components being updated with unknown workspace component state.
		if (!componentsWithUnknownWCState.isEmpty()) {
			traceIfEnabled("IncrementalLoadOperation#execute: Handling components with UNKNOWN workspace component state in the metadata.");//$NON-NLS-1$
			UnknownWorkspaceComponentStateDilemmaHandler unknownWCStateHandler = this.problemHandler.getUnknownWorkspaceComponentStateDilemmaHandler();
    		// The handler's answer decides between cancelling, failing and reloading.
    		int direction = unknownWCStateHandler.unknownWorkspaceComponentState();
    		// 1 cancels the operation, 100 asks for a reload; anything else fails.
    		if (direction == 1) {
    			traceIfEnabled("IncrementalLoadOperation#execute: Operation cancelled.");//$NON-NLS-1$
    			throw new OperationCanceledException();
    		}

    		if (direction != 100) {
    			traceIfEnabled("IncrementalLoadOperation#execute: The workspace component state for some of the components being updated are not set in the metadata. IncrementalLoadOperation Failed.");//$NON-NLS-1$
    			throw new UnknownWorkspaceComponentStateException(Messages.IncrementalLoadOperation_Unknown_WorkspaceComponentState_Error);
    		}
    		traceIfEnabled("IncrementalLoadOperation#execute: Reloading those components with unknown workspace component state in the metadata.");//$NON-NLS-1$
			SubMonitor reloadProgress = progress.newChild(20);
			// Three ticks per component: the share lookup, the reload request and the run.
			reloadProgress.setWorkRemaining(componentsWithUnknownWCState.values().size() * 3);
			// Ignores both arguments and always returns this connection's repository.
			IRepositoryResolver resolver = new IRepositoryResolver() {
				public ITeamRepository getRepoFor(String agentId, UUID repoId) throws TeamRepositoryException {
					return IncrementalLoadOperation.this.connection.teamRepository();
				}
			};
			for (IComponentHandle compHandle : componentsWithUnknownWCState.values()) {
    			traceIfEnabled(NLS.bind("IncrementalLoadOperation#execute: Reloading component with item id: \"{0}\".", compHandle.getItemId())); //$NON-NLS-1$
				// Finds every share of this component loaded from this connection under the
				// sandbox root.
				IShare[] loadedShares = SharingManager.getInstance().allShares(
						cfaRoot, connection.getContextHandle(), compHandle, reloadProgress.newChild(1));
    			ILoadOperation op = IOperationFactory.instance.getLoadOperation(unknownWCStateHandler.getLoadDilemmaHandler());
    			op.setEclipseSpecificLoadOptions(4);
    			// The reload is requested first; the preserve-local-changes choice from the
    			// handler is then set before run, so it applies to the run.
    			op.requestReLoad(Arrays.asList(loadedShares), resolver, true, reloadProgress.newChild(1));
    			op.setPreserveLocalChanges(unknownWCStateHandler.isPreserveLocalChangesOnReload());
    			op.run(reloadProgress.newChild(1));
			}
		} else {
			traceIfEnabled("IncrementalLoadOperation#execute: All the components that need to be processed have value set for the workspace component state, in the metadata.");//$NON-NLS-1$
			// Keeps the 20 units budgeted for reloads, so the later stages keep the same share of
			// the total.
			progress.worked(20);
		}

		checkOperationCancelled(progress);

		// Get the update reports.
		SubMonitor updateReportProgress = progress.newChild(5);
		// One tick per component, one for each server comparison.
		updateReportProgress.setWorkRemaining(componentsWithUpdatesAndValidWCState.keySet().size());
		traceIfEnabled("IncrementalLoadOperation#execute: Fetching the IUpdateReport for those components with a value set for the workspace component state in the metadata.");//$NON-NLS-1$
		List<IUpdateReport> updateReports = new ArrayList<IUpdateReport>();
		for (UUID compId : componentsWithUpdatesAndValidWCState.keySet()) {
			LoadedConfigurationDescriptor compConfig = configurationsOfLoadedComponents.get(compId);
			// Rebuilds the state recorded in the sandbox metadata as a WorkspaceComponentState.
			// Comparing it with the current workspace yields the changes made since the last load.
			WorkspaceComponentState wcs = ScmDto2Factory.eINSTANCE.createWorkspaceComponentState();
			wcs.setWorkspace((IWorkspaceHandle) compConfig.getConnectionHandle());
			wcs.setComponent(compConfig.getComponentHandle());
			wcs.setState(compConfig.workspaceComponentState);
			// One server call per component, restricted to that component. The report list is
			// built in the map's iteration order.
			IUpdateReport compareResult = scmService.compareHistoryConfigurations(
					wcs, this.connection.getResolvedWorkspace(), null, 128, new IComponentHandle[] {compConfig.getComponentHandle()}, null, IRepositoryProgressMonitor.ITEM_FACTORY.createItem(updateReportProgress.newChild(1)));
			updateReports.add(compareResult);
		}

		checkOperationCancelled(progress);

		if (!updateReports.isEmpty()) {
			traceIfEnabled("IncrementalLoadOperation#execute: Merging all the individual update reports for the components that were out-of-sync, into a single report.");//$NON-NLS-1$
			// Merging yields a single report, so one update covers all components, and a delete in
			// one component can be paired with an add of the same item in another.
			UpdateReport mergedUpdateReport = mergeUpdateReports(updateReports);
			if (this.loadRule != null) {
				handleLoadRule(mergedUpdateReport, componentsWithUpdatesAndValidWCState, progress.newChild(65));
			} else {
				applyUpdateOperation(mergedUpdateReport, progress.newChild(65));
			}
		} else {
			// Nothing was out of sync, so the 65 units are consumed directly and no update runs.
			progress.worked(65);
			traceIfEnabled("IncrementalLoadOperation#execute: There were no updates required for any of the components.");//$NON-NLS-1$
		}

		traceIfEnabled("IncrementalLoadOperation#execute: End.");//$NON-NLS-1$
	}

	/**
	 * Progress: 18 units for setup, 5 for load filters, 3 for nested shares, and 74 in whichever
	 * branch runs, totalling 100. Both branches mark the components' recorded states unknown if an
	 * exception escapes or new errors were recorded during sandbox changes.
	 */
	private void handleLoadRule(UpdateReport updateReport, Map<UUID, IComponentHandle> componentsWithUpdatesAndValidWCState, IProgressMonitor monitor)
	throws TeamRepositoryException {

		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: A loadrule has been provided.");//$NON-NLS-1$
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(this.cfaRoot, true);

		// Get a loadOperation corresponding to the loadrule
		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Generating a load operation corresponding to the loadrule.");//$NON-NLS-1$
		ILoadOperation loadOpForLoadRule = getLoadOperationForLoadRule(sandbox, progress.newChild(3));

		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Removing unwanted load requests from the loadOperation.");//$NON-NLS-1$
		// Runs before createFoldersForComponents, so only requests for this workspace are
		// rewritten.
		removeUnwantedLoadRequests(loadOpForLoadRule);
		if (this.createFoldersForComponents) {
			traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Creating folders for components.");//$NON-NLS-1$
			createFoldersForComponents(loadOpForLoadRule, sandbox, progress.newChild(3));
		} else {
			progress.worked(3);
		}

		// Evaluate the load requests so that the load locations (items to load) are populated.
		loadOpForLoadRule.evaluateLoadRequests(progress.newChild(3));
		// Evaluation must come before getLoadLocations, which reads the items to load that this
		// step fills in.
		loadOpForLoadRule.notifyDilemmaHandler(progress.newChild(3));

		// Only those load locations that belong to components being updated as per the loadrule, need to be processed.
		List<LoadLocation> allLoadLocations = getLoadLocations(loadOpForLoadRule);
		// allLoadLocations is sorted by path; populateNestedShareInfo relies on that order.
		Collection<LoadLocation> loadLocationsToProcess = getLoadLocationsToProcess(allLoadLocations, componentsWithUpdatesAndValidWCState);
		Map<UUID, IComponentHandle> componentsToUpdateAsPerLoadRule = getComponentsToUpdateAsPerLoadRule(loadLocationsToProcess);

		// Populate all loadrule specific pre-processing data for the components to be updated as per load rule.
		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Populating all the information required to perform loadrule specific pre-processing of updates, for the components to be updated as per the loadrule.");//$NON-NLS-1$
		Map<UUID, ComponentDataForLoadRule> loadRuleData = new HashMap<UUID, ComponentDataForLoadRule>();
		// The load locations passed in are already restricted to components with updates, so each
		// component's data only sees those locations.
		populateLoadRuleData(loadLocationsToProcess, sandbox, componentsToUpdateAsPerLoadRule, loadRuleData, progress.newChild(3));

		// Get the FileAreaUpdateReport2
		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: For those component that are to be updated as per loadrule, fetch the FileAreaUpdateReport2");//$NON-NLS-1$
		// Updated components missing from the load rule are passed as exclusions, so allUpdates
		// covers only components the rule loads.
		FileAreaUpdateReport2 allUpdates = getFileAreaUpdateReport(updateReport, componentsToUpdateAsPerLoadRule, componentsWithUpdatesAndValidWCState, progress.newChild(3));

		// If the loadrule contains loadFilters then:
		// 1. Get the corresponding non-share updates to be filtered out.
		// 2. Get the corresponding non-share move/rename updates to be deleted.
		// 3. Get the corresponding non-share move/rename updates to be reloaded.
		// 4. Filter the updateReport using 1
		// Update the FileAreaUpdateReport2 after the updateReport has been filtered.

		Set<FileAreaUpdate> nonShareUpdatesToLoad = new HashSet<FileAreaUpdate>();
		// Item ids to delete after the main update. Filled by applyLoadFilterOnUpdateReport and by
		// getNestedSharesToLoad.
		Set<UUID> nonSharesToDelete = new HashSet<UUID>();

		ILoadFilter loadFilter = loadOpForLoadRule.getLoadFilter();
		// Without load filters the filter-specific sets stay empty and their 5 progress units are
		// consumed directly.
		if (loadFilter != null) {
			traceIfEnabled("IncrementalLoadOperation#handleLoadRule: LoadRule contains load filters, we are required to perform some pre-processing on the updateReport and also determine if some shares are to be reloaded.");//$NON-NLS-1$

			// Note: "deletes" are not processed for LoadFilters.
			Set<FileAreaUpdate> addOrModifyOfNonShare = getNonShareUpdates(allUpdates.getAdds(), loadRuleData);
			// Adds and modifies are merged into one set because the filter treats them alike.
			addOrModifyOfNonShare.addAll(getNonShareUpdates(allUpdates.getModifies(), loadRuleData));
			Set<FileAreaUpdate> moveOrRenameOfNonShare = getNonShareUpdates(allUpdates.getMoves(), loadRuleData);

			// Changes updateReport in place, removing filtered adds and modifies. The filtered
			// moves come back as ids to delete.
			nonSharesToDelete.addAll(applyLoadFilterOnUpdateReport(updateReport, loadFilter, addOrModifyOfNonShare, moveOrRenameOfNonShare));

			// Moved folders the filter includes but that are not found locally. Their enclosing
			// shares are reloaded later.
			nonShareUpdatesToLoad.addAll(getNonShareUpdatesToLoad(loadFilter, moveOrRenameOfNonShare, progress.newChild(2)));

			// Recalculate FileAreaUpdateReport2 after the changes made to updateReport due to load filters.
			traceIfEnabled("IncrementalLoadOperation#handleLoadRule: The processing based on load filters is complete, recompute FileAreaUpdateReport2.");//$NON-NLS-1$
			// Needed because updateReport was changed above, and the nested-share check below
			// reads allUpdates.
			allUpdates = getFileAreaUpdateReport(updateReport, componentsToUpdateAsPerLoadRule, componentsWithUpdatesAndValidWCState, progress.newChild(3));
		} else {
			progress.worked(5);
		}

		// Shares located under deleted or moved/renamed folders, or under deleted shares, need to be loaded again.
		Map<UUID, Set<UUID>> sharesToLoad = getNestedSharesToLoad(allUpdates, nonSharesToDelete, nonShareUpdatesToLoad, allLoadLocations, progress.newChild(3));
		// Load locations under deleted folder shares given to the constructor are also loaded
		// again.
		addSharesIntoMap(sharesToLoad, getNestedSharesToLoad(this.deletedShares, allLoadLocations));

		// Check if the sandbox matches the loadrule in terms of the loaded shares.
		traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Verifying if sandbox matches the loadrule in terms of shares, for those components that are to be updated as per the loadrule.");//$NON-NLS-1$
		boolean sandboxMatchesTheLoadRule = isSandboxMatchingLoadRuleForSharesInWorkspace(loadRuleData.values());
		if (sandboxMatchesTheLoadRule) {
			traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Sandbox matches the loadrule in terms of shares, but, there is a need to reload some of the nested shares OR to filter some of the versionable items, based on the loadrule global excludeFilter.");//$NON-NLS-1$

			boolean unsetWorkspaceComponentState = false;
			// Errors recorded before any sandbox change. If getErrors grows afterwards, the
			// finally block treats that as failure even without an exception.
			int errorsBeforeSandboxChanges = this.getErrors().length;
			try {
				// 1. Apply the updates.
				applyUpdateOperation(updateReport, progress.newChild(20));

				// 2. Load nested share(s) and load shares for which there were load filters/exclude filters

				// 2.1 If there were load filters, then we need to get the corresponding non-share updates to be reloaded, merge it to "sharesToLoad", in case it does not exist already.
				if (!nonShareUpdatesToLoad.isEmpty()) {
					// Adds the shares that enclose the filtered moved folders, keyed by component.
					addSharesIntoMap(sharesToLoad, getSharesToReLoad(nonShareUpdatesToLoad, progress.newChild(3)));
				} else {
					progress.worked(3);
				}

				// 2.2 Process the nonSharesToDelete of type FileAreaUpdate, corresponding to load filters.
				if (!nonSharesToDelete.isEmpty()) {
					// Apply deletes for these items.
					UpdateReport additionalReport = getAdditionalUpdateReport(updateReport, nonSharesToDelete);
					// The filter-driven deletes run as a separate update after the main one.
					applyUpdateOperation(additionalReport, progress.newChild(10));
				} else {
					progress.worked(10);
				}

				// 2.3 Process the sharesToLoad.
				if (!sharesToLoad.isEmpty()) {
					// Only shares with a load request are loaded, plus their nested children and
					// parents.
					applyLoadOperation(loadOpForLoadRule, allLoadLocations, sharesToLoad, progress.newChild(38));
				} else {
					progress.worked(38);
				}
			} catch (Exception e) {
				// The exception is flagged so the finally block marks the states unknown, then
				// rethrown so the caller still sees it.
				unsetWorkspaceComponentState = true;
				throw e;
			} finally {
				// 3. On failure, set the workspace component state of the components to UNKNOWN in the metadata.
				if (!unsetWorkspaceComponentState && this.getErrors().length <= errorsBeforeSandboxChanges) {
					// Success path: the 3 units reserved for the state reset are consumed without
					// touching the metadata.
					progress.worked(3);
				} else {
					traceIfEnabled(NLS.bind("IncrementalLoadOperation#handleLoadRule: There were errors while performing incremental load operation. Set the workspace component state of all the components being updated, belonging to workspace: \"{0}\", to UNKNOWN, in the metadata.", this.connection.getName())); //$NON-NLS-1$
					updateWorkspaceComponentStateToUnknown(progress.newChild(3));
				}
			}
		} else {
			// This branch unshares misplaced shares, hands share-root adds and moves to the load
			// operation, updates the rest, then loads.
			traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Sandbox does not match the loadrule in terms of shares. Need to perform some pre-processing on the updates.");//$NON-NLS-1$

			boolean unsetWorkspaceComponentState = false;
			int errorsBeforeSandboxChanges = this.getErrors().length;
			try {
				// 1. Delete the shares that are loaded into the sandbox but are not mentioned in the loadrule.
				traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Delete the shares that are loaded into the sandbox but are not mentioned in the loadrule.");//$NON-NLS-1$

				// Union over all updated components of shares that are loaded but absent from the
				// rule or at another path, keyed by root item id.
				Map<UUID, IShare> toUnshareMap = new HashMap<UUID, IShare>();
				for (UUID compId : componentsToUpdateAsPerLoadRule.keySet()) {
					ComponentDataForLoadRule componentData = loadRuleData.get(compId);
					toUnshareMap.putAll(componentData.getSharesToDelete());
				}

				if (!toUnshareMap.isEmpty()) {

					// Nested locations are computed from the shares' local paths before those
					// shares are unshared below.
					addSharesIntoMap(sharesToLoad, getNestedSharesToLoad(toUnshareMap.values(), allLoadLocations));

					 // Unshares with the default handler. The resolver always answers with this
					 // connection's repository.
					 IUnshareOperation unshareOp = IOperationFactory.instance.getUnshareOperation(UnshareDilemmaHandler.getDefault(),
							 new IRepositoryResolver() {
								public ITeamRepository getRepoFor(String agentId, UUID repoId) throws TeamRepositoryException {
									return IncrementalLoadOperation.this.connection.teamRepository();
								}
					 });

					 unshareOp.requestUnshareShares(toUnshareMap.values());
					 // Content is deleted as well, so the unshared files leave the sandbox.
					 unshareOp.setDeleteContent(true);
					 unshareOp.run(progress.newChild(20));
				} else {
					progress.worked(20);
				}

				// 2. Filter out the updates from the IUpdateReport, corresponding to shares that are to be loaded as part of the loadOperation and not updated as part of the UpdateOperation.
				traceIfEnabled("IncrementalLoadOperation#handleLoadRule: Filter out the updates from the IUpdateReport, corresponding to shares that are to be loaded as part of the loadOperation and not updated as part of the UpdateOperation.");//$NON-NLS-1$
				Map<UUID, Set<UUID>> sharesToTransfer = new HashMap<UUID, Set<UUID>>();

				// Adds of share roots are not applied by the update; filterUpdateReport moves them
				// to the load operation instead.
				Set<FileAreaUpdate> addOfShare = getShareUpdates(allUpdates.getAdds(), loadRuleData);
				for (FileAreaUpdate add : addOfShare) {
					addShareIntoMap(sharesToTransfer, add.getComponent().getItemId(), add.getItem().getItemId());
				}

				// Moves or renames of share roots are transferred only if the condition below
				// holds.
				Set<FileAreaUpdate> moveOrRenameOfShare = getShareUpdates(allUpdates.getMoves(), loadRuleData);
				for (FileAreaUpdate moveOrRename : moveOrRenameOfShare) {
					UUID compId = moveOrRename.getComponent().getItemId();
					UUID shareToMoveOrRename = moveOrRename.getItem().getItemId();
					ComponentDataForLoadRule componentData = loadRuleData.get(compId);
					Map<UUID, IShare> loadedShares = componentData.getLoadedShares();
					Map<UUID, LoadLocation> loadLocations = componentData.getSharesToLoad();
					// Note: A share WILL be transferred ONLY IF it is loaded into sandbox and is also part of the loadrule.
					if (loadedShares.containsKey(shareToMoveOrRename) && loadLocations.containsKey(shareToMoveOrRename)) {
						addShareIntoMap(sharesToTransfer, compId, shareToMoveOrRename);
					}
				}

				if (!sharesToTransfer.isEmpty()) {
					// Removes the reports for these roots from updateReport and records the roots
					// in sharesToLoad.
					filterUpdateReport(updateReport, sharesToTransfer, sharesToLoad);
				}

				// 3. Now that the unwanted shares have been deleted, apply the remaining updates for the components belonging to the loadrule.
				applyUpdateOperation(updateReport, progress.newChild(16));

				// 4. Load nested share(s) and load shares for which there were load filters/exclude filters

				// 4.1 If there were load filters, then we need to get the corresponding non-share updates to be reloaded, merge it to "sharesToLoad", in case it does not exist already.
				if (!nonShareUpdatesToLoad.isEmpty()) {
					// Adds the shares that enclose the filtered moved folders, keyed by component.
					addSharesIntoMap(sharesToLoad, getSharesToReLoad(nonShareUpdatesToLoad, progress.newChild(5)));
				} else {
					progress.worked(5);
				}

				// 4.2 Process the nonSharesToDelete of type FileAreaUpdate, corresponding to load filters.
				if (!nonSharesToDelete.isEmpty()) {
					// Apply deletes for these items.
					UpdateReport additionalReport = getAdditionalUpdateReport(updateReport, nonSharesToDelete);
					// The filter-driven deletes run as a separate update after the main one.
					applyUpdateOperation(additionalReport, progress.newChild(10));
				} else {
					progress.worked(10);
				}

				// 4.3 Add the shares of the loadrule that are not loaded, or not loaded at their load path.
				for (UUID compId : componentsToUpdateAsPerLoadRule.keySet()) {
					// Both branches below add to sharesToLoad, so roots already queued for other
					// reasons are not duplicated.
					ComponentDataForLoadRule componentData = loadRuleData.get(compId);

					Set<UUID> sharesToAdd = componentData.getSharesToAdd();
					if (!sharesToAdd.isEmpty()) {
						if (sharesToLoad.containsKey(compId)) {
							sharesToLoad.get(compId).addAll(sharesToAdd);
						} else {
							// Stores the set returned by getSharesToAdd directly; later additions
							// for this component go into that same set.
							sharesToLoad.put(compId, sharesToAdd);
						}
					}
				}

				// 5. Apply the loadOperation
				if (!sharesToLoad.isEmpty()) {
					// Applies the load for everything collected above; an empty map skips it and
					// consumes the 20 units.
					applyLoadOperation(loadOpForLoadRule, allLoadLocations, sharesToLoad, progress.newChild(20));
				} else {
					progress.worked(20);
				}
			} catch (Exception e) {
				// The exception is flagged so the finally block marks the states unknown, then
				// rethrown so the caller still sees it.
				unsetWorkspaceComponentState = true;
				throw e;
			} finally {
				// 6. On failure, set the workspace component state of the components to UNKNOWN in the metadata.
				if (!unsetWorkspaceComponentState && this.getErrors().length <= errorsBeforeSandboxChanges) {
					// Success path: the 3 units reserved for the state reset are consumed without
					// touching the metadata.
					progress.worked(3);
				} else {
					traceIfEnabled(NLS.bind("IncrementalLoadOperation#handleLoadRule: There were errors while performing incremental load operation. Set the workspace component state of all the components being updated, belonging to workspace: \"{0}\", to UNKNOWN, in the metadata.", this.connection.getName())); //$NON-NLS-1$
					updateWorkspaceComponentStateToUnknown(progress.newChild(3));
				}
			}
		}
	}

	/**
	 * Builds the exclusion list from components that have updates but are missing from the load
	 * rule. It is called twice when load filters exist, once before and once after updateReport is
	 * filtered.
	 */
	private FileAreaUpdateReport2 getFileAreaUpdateReport(IUpdateReport updateReport, Map<UUID, IComponentHandle> componentsToUpdateAsPerLoadRule, Map<UUID, IComponentHandle> componentsWithUpdatesAndValidWCState, IProgressMonitor monitor)
	throws FileSystemException, TeamRepositoryException {
		List<IComponentHandle> excludeComponentsToBeUpdated = new ArrayList<IComponentHandle>();
		for (UUID compId : componentsWithUpdatesAndValidWCState.keySet()) {
			if (!componentsToUpdateAsPerLoadRule.containsKey(compId)) {
				excludeComponentsToBeUpdated.add(componentsWithUpdatesAndValidWCState.get(compId));
			}
		}
	    FileSystemServiceProxy fileSystemService = ((FileSystemManager)FileSystemCore.getFileSystemManager(this.connection.teamRepository())).getFileSystemService();
	    return fileSystemService.incrementalFileLoadStream(this.connection, updateReport, excludeComponentsToBeUpdated, true, this.updatesToProcess, this.synchronizationInfo, monitor);
	}

	/**
	 * Each call builds a fresh UpdateOperation for one report. It carries the same exclusions,
	 * flags, sandbox root, download monitor, sync info, ignore list and keyword setting. Its
	 * handler is the load-rule variant whenever a load rule is set.
	 */
	private void applyUpdateOperation(IUpdateReport updateReport, IProgressMonitor monitor)
	throws FileSystemException, TeamRepositoryException {

		traceIfEnabled("IncrementalLoadOperation#applyUpdateOperation: Applying the updates for the components that were out-of-sync, by invoking the UpdateOperation.");//$NON-NLS-1$

		UpdateOperation op = new UpdateOperation(this.connection, Collections.singletonList(updateReport), this.excludedComponents.values(), this.updatesToProcess, this.problemHandler.getUpdateDilemmaHandler(this.loadRule != null), this.cfaRoot, this.downloadMonitor);
		op.setSynchronizationInfo(this.synchronizationInfo);
		op.setIgnoreList(this.ignoreList);
		op.setExpandKeywords(this.expandKeywords);

		this.disableVerifyInSync(op);

		op.run(monitor);

		traceIfEnabled("IncrementalLoadOperation#applyUpdateOperation: Done applying the updates for those components that were out-of-sync.");//$NON-NLS-1$
	}

	/**
	 * Removes every request whose root is not listed under its component in sharesToLoad, then
	 * runs. The removal changes the operation's requests for good, so it is meant to run once per
	 * operation.
	 */
	private void load(ILoadOperation loadOpForLoadRule, Map<UUID, Set<UUID>> sharesToLoad, IProgressMonitor monitor)
	throws FileSystemException, TeamRepositoryException {

		Collection<ILoadRequest> requestsToRemove = new ArrayList<ILoadRequest>();

		for (ILoadRequest loadRequest : loadOpForLoadRule.getLoadRequests()) {
			Set<UUID> shares = sharesToLoad.get(loadRequest.getComponent().getItemId());
			if (shares == null || !shares.contains(loadRequest.getVersionableToLoad().getItemId())) {
				requestsToRemove.add(loadRequest);
			}
		}
		loadOpForLoadRule.removeLoadRequests(requestsToRemove);

		loadOpForLoadRule.run(monitor);
	}

    /**
     * Example: sharesToLoad holds root N, N has a request, and N is nested in folder share P.
     * filteredSharesToLoad then holds both N and P, and only their requests are kept for the run.
     */
    private void applyLoadOperation(ILoadOperation loadOpForLoadRule, List<LoadLocation> allLoadLocations, Map<UUID, Set<UUID>> sharesToLoad, IProgressMonitor monitor)
	throws FileSystemException, TeamRepositoryException {

    	traceIfEnabled("IncrementalLoadOperation#applyLoadOperation: If a share to be loaded is a nested share or consists of nested shares under it, then we would require additional processing.");//$NON-NLS-1$
		Map<UUID, Set<UUID>> filteredSharesToLoad = new HashMap<UUID, Set<UUID>>();
		// Roots without a load request are dropped first, since load can only run existing
		// requests.
		addSharesIntoMap(filteredSharesToLoad, getFilteredShares(loadOpForLoadRule, sharesToLoad));
	    // Adds the direct nested children of requested parents and the direct parents of requested
	    // children, one level in each direction.
	    addSharesIntoMap(filteredSharesToLoad, processNestedShares(allLoadLocations, filteredSharesToLoad));

		if (!filteredSharesToLoad.isEmpty()) {
			traceIfEnabled("IncrementalLoadOperation#applyLoadOperation: Load all the shares into the sandbox, that are required to be loaded as per the loadrule.");//$NON-NLS-1$
			load(loadOpForLoadRule, filteredSharesToLoad, monitor);
		} else {
			// Nothing to load, so the monitor is closed without running the operation.
			monitor.done();
		}
	}

	/**
	 * Returns the subset of sharesToLoad that has a matching request, keyed by component item id.
	 */
	private Map<UUID, Set<UUID>> getFilteredShares(ILoadOperation loadOpForLoadRule, Map<UUID, Set<UUID>> sharesToLoad) {
		Map<UUID, Set<UUID>> sharesWithLoadRequest = new HashMap<UUID, Set<UUID>>();
    	for (ILoadRequest loadRequest : loadOpForLoadRule.getLoadRequests()) {
			Set<UUID> shares = sharesToLoad.get(loadRequest.getComponent().getItemId());
			if (shares != null && shares.contains(loadRequest.getVersionableToLoad().getItemId())) {
				addShareIntoMap(sharesWithLoadRequest, loadRequest.getComponent().getItemId(), loadRequest.getVersionableToLoad().getItemId());
			}
		}
		return sharesWithLoadRequest;
	}

	/**
	 * Builds the parent and child relations from all load locations, not just the requested ones.
	 * It then returns the extra roots implied by the requested set.
	 */
	private Map<UUID, Set<UUID>> processNestedShares(List<LoadLocation> allLoadLocations, Map<UUID, Set<UUID>> sharesToLoad) {

		Map<LoadLocation, LoadLocation> nestedToParentShare = new HashMap<LoadLocation, LoadLocation>();
		Map<LoadLocation, Set<LoadLocation>> parentToNestedShares = new HashMap<LoadLocation, Set<LoadLocation>>();
        populateNestedShareInfo(allLoadLocations, nestedToParentShare, parentToNestedShares);

        Map<UUID, Set<UUID>> additionalSharesToLoad = new HashMap<UUID, Set<UUID>>();
        addSharesIntoMap(additionalSharesToLoad, getNestedSharesToLoad(parentToNestedShares, sharesToLoad));
        addSharesIntoMap(additionalSharesToLoad, getParentSharesToLoad(nestedToParentShare, sharesToLoad));

        return additionalSharesToLoad;
	}

    /**
     * Sorts by path text. A string that is a prefix of another sorts first, so "a" comes before
     * "a/b".
     */
    private List<LoadLocation> getLoadLocations(ILoadOperation loadOpForLoadRule) {
		List<LoadLocation> allLocations = new ArrayList<LoadLocation>();
		allLocations.addAll(loadOpForLoadRule.getItemsToLoad());

		Collections.sort(allLocations, new Comparator<LoadLocation>() {
			public int compare(LoadLocation loadLocation1, LoadLocation loadLocation2) {
				return loadLocation1.getLoadPath().toString().compareTo(loadLocation2.getLoadPath().toString());
			}
        });

		return allLocations;
	}

    /**
     * Only folder roots can be parents. Each child ends up under the last earlier location whose
     * path is a prefix of its own. Example, sorted a, a/b, a/b/c: a/b/c is first put under a, then
     * moved under a/b and removed from a's set. An empty or single-element list adds nothing.
     */
    private void populateNestedShareInfo(List<LoadLocation> allLoadLocations, Map<LoadLocation, LoadLocation> nestedToParentShare, Map<LoadLocation, Set<LoadLocation>> parentToNestedShares) {
		for (int parentIndex = 0; parentIndex < allLoadLocations.size() - 1; parentIndex++) {
			LoadLocation parent = allLoadLocations.get(parentIndex);
			if (!(parent.getRootToLoad() instanceof IFolderHandle)) {
				continue;
			}

			for (int childIndex = parentIndex + 1; childIndex < allLoadLocations.size(); childIndex++) {
				LoadLocation child = allLoadLocations.get(childIndex);
				if (parent.getLoadPath().isPrefixOf(child.getLoadPath())) {
					LoadLocation childsExistingParent = nestedToParentShare.get(child);
					if (childsExistingParent != null) {
						// Keeps the two maps consistent, so each child appears in exactly one
						// parent's set.
						parentToNestedShares.get(childsExistingParent).remove(child);
					}
					nestedToParentShare.put(child, parent);
					addLoadLocationIntoMap(parentToNestedShares, parent, child);
				}
			}
        }
}

    /**
     * Collects the direct children of every parent whose root is requested. Children reach the
     * result only if their own parent is in sharesToLoad.
     */
    private Map<UUID, Set<UUID>> getNestedSharesToLoad(Map<LoadLocation, Set<LoadLocation>> parentToNestedShares, Map<UUID, Set<UUID>> sharesToLoad) {

		// If parent share is being loaded, all its nested shares need to be loaded as well.
    	Set<LoadLocation> nestedSharesToLoad = new HashSet<LoadLocation>();
    	for (LoadLocation share : parentToNestedShares.keySet()) {
    		Set<UUID> shares = sharesToLoad.get(share.getComponent().getItemId());
    		if (shares != null && shares.contains(share.getRootToLoad().getItemId())) {
    			nestedSharesToLoad.addAll(parentToNestedShares.get(share));
    		}
    	}

    	Map<UUID, Set<UUID>> shareMap = new HashMap<UUID, Set<UUID>>();
    	for (LoadLocation share : nestedSharesToLoad) {
    		addShareIntoMap(shareMap, share.getComponent().getItemId(), share.getRootToLoad().getItemId());
    	}

		return shareMap;
	}

    /**
     * Example: if nested root N under parent P is requested, P's component and root are added, so
     * P is loaded as well.
     */
    private Map<UUID, Set<UUID>> getParentSharesToLoad(Map<LoadLocation, LoadLocation> nestedToParentShare, Map<UUID, Set<UUID>> sharesToLoad) {

		// The parent's for the specified set of nested shares needs to be loaded.
    	Map<UUID, Set<UUID>> parentSharesToLoad = new HashMap<UUID, Set<UUID>>();
    	for (LoadLocation share : nestedToParentShare.keySet()) {
    		Set<UUID> shares = sharesToLoad.get(share.getComponent().getItemId());
    		if (shares != null && shares.contains(share.getRootToLoad().getItemId())) {
    			LoadLocation parentShare = nestedToParentShare.get(share);
    			addShareIntoMap(parentSharesToLoad, parentShare.getComponent().getItemId(), parentShare.getRootToLoad().getItemId());
    		}
    	}

		return parentSharesToLoad;
	}

    /**
     * For each deleted or moved folder that is loaded locally, every load location under its local
     * path is loaded again. For a moved folder that encloses any location, the caller's
     * nonSharesToDelete and nonShareUpdatesToLoad are also extended. Example: moved folder f at
     * p/f with a location at p/f/n queues n, deletes f and reloads f's share.
     */
    private Map<UUID, Set<UUID>> getNestedSharesToLoad(FileAreaUpdateReport2 allUpdates, Set<UUID> nonSharesToDelete, Set<FileAreaUpdate> nonShareUpdatesToLoad, List<LoadLocation> allLoadLocations, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Map<IRelativeLocation, FileAreaUpdate> deletePathsToProcess = getPathsToProcess(allUpdates.getDeletes(), progress.newChild(50));
		Map<IRelativeLocation, FileAreaUpdate> moveRenamePathsToProcess = getPathsToProcess(allUpdates.getMoves(), progress.newChild(50));
		Set<IRelativeLocation> parentPathsToProcess = new HashSet<IRelativeLocation>();
		parentPathsToProcess.addAll(deletePathsToProcess.keySet());
		parentPathsToProcess.addAll(moveRenamePathsToProcess.keySet());

        Map<UUID, Set<UUID>> shareMap = new HashMap<UUID, Set<UUID>>();
        for (IRelativeLocation parentPath : parentPathsToProcess) {
        	for (LoadLocation loadLocation : allLoadLocations) {
        		if (parentPath.isPrefixOf(loadLocation.getLoadPath())) {
        			addShareIntoMap(shareMap, loadLocation.getComponent().getItemId(), loadLocation.getRootToLoad().getItemId());
        			// Only moves add to the caller's sets; deleted folders only queue the
        			// locations under them.
        			if (moveRenamePathsToProcess.containsKey(parentPath)) {
        				FileAreaUpdate update = moveRenamePathsToProcess.get(parentPath);
        				nonSharesToDelete.add(update.getItem().getItemId());
        				nonShareUpdatesToLoad.add(update);
        			}
        		}
        	}
		}

        return shareMap;
	}

    /**
     * Only folder roots can contain other load locations, so file shares are skipped.
     */
    private Map<UUID, Set<UUID>> getNestedSharesToLoad(Collection<IShare> sharesToProcess, List<LoadLocation> allLoadLocations) {

        Set<IRelativeLocation> parentPathsToProcess = new HashSet<IRelativeLocation>();
        for (IShare share : sharesToProcess) {
        	if (share.getSharingDescriptor().getRootVersionable() instanceof IFolderHandle) {
            	parentPathsToProcess.add(share.getShareable().getLocalPath());
            }
        }

        Map<UUID, Set<UUID>> shareMap = new HashMap<UUID, Set<UUID>>();
        for (IRelativeLocation parentPath : parentPathsToProcess) {
        	for (LoadLocation loadLocation : allLoadLocations) {
        		if (parentPath.isPrefixOf(loadLocation.getLoadPath())) {
        			addShareIntoMap(shareMap, loadLocation.getComponent().getItemId(), loadLocation.getRootToLoad().getItemId());
        		}
        	}
		}

        return shareMap;
	}

	/**
	 * Only folder items are kept. The previous component is used when set, so an item that moved
	 * between components is found where it is loaded. Keyed by local path, a later update replaces
	 * an earlier one with the same path. Two ticks per update.
	 */
	private Map<IRelativeLocation, FileAreaUpdate> getPathsToProcess(List<FileAreaUpdate> shareUpdatesToProcess, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		SubMonitor subProgress = progress.newChild(100);
		subProgress.setWorkRemaining(shareUpdatesToProcess.size() * 2);

		Map<IRelativeLocation, FileAreaUpdate> updatePathsToProcess = new HashMap<IRelativeLocation, FileAreaUpdate>();
		for (FileAreaUpdate update : shareUpdatesToProcess) {
			// Delete and Move/Rename of Folder items.
			if (update.getItem() instanceof IFolderHandle) {
				IComponentHandle component = update.getPreviousComponent() != null ? update.getPreviousComponent() : update.getComponent();
                IShareable shareable = SharingManager.getInstance().findShareable(this.cfaRoot, this.connection.getContextHandle(), component, update.getItem(), subProgress.newChild(1));
				if (shareable != null) {
					IShare share = shareable.getShare(subProgress.newChild(1));
	                if (share != null) {
	                	updatePathsToProcess.put(shareable.getLocalPath(), update);
	                }
				} else {
					subProgress.worked(1);
				}
			} else {
				subProgress.worked(2);
			}
		}
		return updatePathsToProcess;
	}

	/**
	 * Builds a new report holding delete entries for the listed items, from both the updates and
	 * the incidental lists. Conflicts and component state summaries are copied from the source
	 * report, which is left unchanged.
	 */
	private UpdateReport getAdditionalUpdateReport(UpdateReport updateReport, Set<UUID> nonSharesToDelete)
	throws FileSystemException {

		UpdateReport newUpdateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		List<IItemUpdateReport> itemReportsToAdd = new ArrayList<IItemUpdateReport>();
		for (IItemUpdateReport itemReport : updateReport.updates()) {
			if (nonSharesToDelete.contains(itemReport.item().getItemId())) {
				itemReportsToAdd.add(convertToDeleteReport(itemReport));
			}
		}
		newUpdateReport.updates().addAll(itemReportsToAdd);

		itemReportsToAdd.clear();
		for (IItemUpdateReport itemReport : updateReport.incidentalResolutionUpdates()) {
			if (nonSharesToDelete.contains(itemReport.item().getItemId())) {
				itemReportsToAdd.add(convertToDeleteReport(itemReport));
			}
		}
		newUpdateReport.incidentalResolutionUpdates().addAll(itemReportsToAdd);

		newUpdateReport.conflicts().addAll(updateReport.conflicts());
		newUpdateReport.getComponentStateSummariesBefore().addAll(updateReport.getComponentStatesBefore());
		newUpdateReport.getComponentStateSummaries().addAll(updateReport.getComponentStatesAfter());

		return newUpdateReport;
    }

	/**
	 * Maps each update's item to its enclosing share, as component id to root id. Items with no
	 * shareable or no share are skipped.
	 */
	private Map<UUID, Set<UUID>> getSharesToReLoad(Set<FileAreaUpdate> updatesToReload, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Map<UUID, Set<UUID>> sharesToReLoad = new HashMap<UUID, Set<UUID>>();
		SubMonitor subProgress = progress.newChild(100);
		subProgress.setWorkRemaining(updatesToReload.size() * 2);
		for (FileAreaUpdate update : updatesToReload) {
			IShareable shareable = SharingManager.getInstance().findShareable(this.cfaRoot, this.connection.getContextHandle(), update.getComponent(), update.getItem(), subProgress.newChild(1));
			if (shareable != null) {
				IShare share = shareable.getShare(subProgress.newChild(1));
                if (share != null) {
                	ISharingDescriptor descriptor = share.getSharingDescriptor();
                	addShareIntoMap(sharesToReLoad, descriptor.getComponent().getItemId(), descriptor.getRootVersionable().getItemId());
                }
				} else {
					subProgress.worked(1);
				}
			}

		return sharesToReLoad;
	}

    /**
     * Returns included moved folders that have no local item info. Files and moves the filter
     * excludes contribute nothing.
     */
    private Set<FileAreaUpdate> getNonShareUpdatesToLoad(ILoadFilter loadFilter, Set<FileAreaUpdate> moveOrRenameOfNonShare, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Set<FileAreaUpdate> updatesToLoad = new HashSet<FileAreaUpdate>();
		SubMonitor subProgress = progress.newChild(100);
		subProgress.setWorkRemaining(moveOrRenameOfNonShare.size());
		for (FileAreaUpdate update : moveOrRenameOfNonShare) {
			if (loadFilter.include(update.getName())) {
				if (update.getItem() instanceof IFolderHandle) {
				    InverseFileItemInfo itemInfo = CopyFileAreaUtil.getItemInfo(this.cfaRoot, update.getItem(), update.getComponent(), this.connection.getContextHandle(), this.traceLog, subProgress.newChild(1));
				    if (itemInfo == null) {
				    	updatesToLoad.add(update);
				    }
				} else {
					subProgress.worked(1);
				}
			} else {
				subProgress.worked(1);
			}
		}

		return updatesToLoad;
	}

	/**
	 * Adds and modifies the filter excludes are removed from the report. Moves it excludes are
	 * returned so handleLoadRule applies them as deletes.
	 */
	private Set<UUID> applyLoadFilterOnUpdateReport(UpdateReport updateReport, ILoadFilter loadFilter, Set<FileAreaUpdate> addOrModifyOfNonShare, Set<FileAreaUpdate> moveOrRenameOfNonShare)
	throws FileSystemException {

		// Process the updates.
		Set<UUID> nonSharesToExclude = new HashSet<UUID>();
	    for (FileAreaUpdate update : addOrModifyOfNonShare) {
	    	if (!loadFilter.include(update.getName())) {
	    		nonSharesToExclude.add(update.getItem().getItemId());
	    	}
	    }

		Set<UUID> nonSharesToDelete = new HashSet<UUID>();
	    for (FileAreaUpdate update : moveOrRenameOfNonShare) {
	    	if (!loadFilter.include(update.getName())) {
	    		nonSharesToDelete.add(update.getItem().getItemId());
	    	}
	    }

		if (!nonSharesToExclude.isEmpty()) {
			filterUpdateReport(updateReport, nonSharesToExclude);
		}

		return nonSharesToDelete;
	}

	/**
	 * Matching reports are collected and removed after each loop, because removing during a
	 * for-each over the list would throw ConcurrentModificationException.
	 */
	private void filterUpdateReport(UpdateReport updateReport, Set<UUID> nonSharesToExclude) {
		// Remove the item updates for the excluded items.

		List<IItemUpdateReport> itemReportsToRemove = new ArrayList<IItemUpdateReport>();
		for (IItemUpdateReport itemReport : updateReport.updates()) {
			if (nonSharesToExclude.contains(itemReport.item().getItemId())) {
				itemReportsToRemove.add(itemReport);
			}
		}
		updateReport.updates().removeAll(itemReportsToRemove);

		itemReportsToRemove.clear();
		for (IItemUpdateReport itemReport : updateReport.incidentalResolutionUpdates()) {
			if (nonSharesToExclude.contains(itemReport.item().getItemId())) {
				itemReportsToRemove.add(itemReport);
			}
		}
		updateReport.incidentalResolutionUpdates().removeAll(itemReportsToRemove);
	}

    /**
     * Turns any report into a delete of its item: the previous state is kept and the new state is
     * null. The previous component is set to the same component, so the delete does not describe a
     * move between components.
     */
    private ItemUpdateReport convertToDeleteReport(IItemUpdateReport existingItemReport) {

		UUID previousState = existingItemReport.getPreviousState() == null ? null : existingItemReport.getPreviousState().getStateId();

		ItemUpdateReport itemReportForDelete = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
		itemReportForDelete.setPreviousStateId(previousState);
		itemReportForDelete.setNewCurrentStateId(null);
		itemReportForDelete.setItem(existingItemReport.item());
		itemReportForDelete.setComponent(existingItemReport.getComponent());
		itemReportForDelete.setPreviousComponent(existingItemReport.getComponent());

		return itemReportForDelete;
    }

    /**
     * Multimap helper; it creates the set on the first value for a key.
     */
    private void addLoadLocationIntoMap(Map<LoadLocation, Set<LoadLocation>> loadLocationMap, LoadLocation keyLocation, LoadLocation valueLocation) {
		if (loadLocationMap.containsKey(keyLocation)) {
			loadLocationMap.get(keyLocation).add(valueLocation);
		} else {
			Set<LoadLocation> valueLocations = new HashSet<LoadLocation>();
			valueLocations.add(valueLocation);
			loadLocationMap.put(keyLocation, valueLocations);
		}
	}

	/**
	 * Multimap helper: component item id to the set of share root item ids.
	 */
	private void addShareIntoMap(Map<UUID, Set<UUID>> sharesByComponent, UUID componentItemId, UUID shareItemId) {
		if (sharesByComponent.containsKey(componentItemId)) {
			sharesByComponent.get(componentItemId).add(shareItemId);
		} else {
			Set<UUID> shareItemIds = new HashSet<UUID>();
			shareItemIds.add(shareItemId);
			sharesByComponent.put(componentItemId, shareItemIds);
		}
	}

	/**
	 * When a component is new here, the Set instance from sharesToInclude is stored itself. Later
	 * additions through either map are then seen by both.
	 */
	private void addSharesIntoMap(Map<UUID, Set<UUID>> sharesByComponent, Map<UUID, Set<UUID>> sharesToInclude) {
		for (UUID componentId : sharesToInclude.keySet()) {
			if (sharesByComponent.containsKey(componentId)) {
				sharesByComponent.get(componentId).addAll(sharesToInclude.get(componentId));
			} else {
				sharesByComponent.put(componentId, sharesToInclude.get(componentId));
			}
		}
	}

    /**
     * Removes reports for transferred roots from both lists and queues the same roots in
     * sharesToLoad, so the load operation handles them instead of the update.
     */
    private void filterUpdateReport(UpdateReport updateReport, Map<UUID, Set<UUID>> sharesToTransfer, Map<UUID, Set<UUID>> sharesToLoad) {

		List<IItemUpdateReport> itemReportsToRemove = new ArrayList<IItemUpdateReport>();
		for (IItemUpdateReport itemReport : updateReport.updates()) {
			if (isItemToBeTransferred(itemReport, sharesToTransfer)) {
				itemReportsToRemove.add(itemReport);
				addShareIntoMap(sharesToLoad, itemReport.getComponent().getItemId(), itemReport.item().getItemId());
			}
		}
		updateReport.updates().removeAll(itemReportsToRemove);

		itemReportsToRemove.clear();
		for (IItemUpdateReport itemReport : updateReport.incidentalResolutionUpdates()) {
			if (isItemToBeTransferred(itemReport, sharesToTransfer)) {
				itemReportsToRemove.add(itemReport);
				addShareIntoMap(sharesToLoad, itemReport.getComponent().getItemId(), itemReport.item().getItemId());
			}
		}
		updateReport.incidentalResolutionUpdates().removeAll(itemReportsToRemove);
	}

	/**
	 * True only when the report's item is listed under the report's own component.
	 */
	private boolean isItemToBeTransferred(IItemUpdateReport itemReport, Map<UUID, Set<UUID>> sharesToTransferByComponent) {
		Set<UUID> sharesToTransfer = sharesToTransferByComponent.get(itemReport.getComponent().getItemId());
		if (sharesToTransfer != null && sharesToTransfer.contains(itemReport.item().getItemId())) {
			return true;
		}
		return false;
	}

	/**
	 * Merges the reports in list order, so a later report's entry replaces or pairs with an
	 * earlier entry for the same item. The indexes are rebuilt for each report from the merged
	 * list so far. Conflicts and state summaries are simply concatenated.
	 */
	private UpdateReport mergeUpdateReports(List<IUpdateReport> updateReportsToBeMerged) {

		UpdateReport mergedUpdateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		for (IUpdateReport updateReport : updateReportsToBeMerged) {
			// Rebuilt per report because replaceOrAdd can move entries and change their indexes
			// while the previous report is merged.
			Map<UUID, Map<UUID, Integer>> updateMap = getUpdateMap(mergedUpdateReport.getUpdates());
			Map<UUID, List<Integer>> updatesByItemId = getItemMapping(mergedUpdateReport);
			for (IItemUpdateReport update : updateReport.updates()) {
				replaceOrAddIfRequired(update, mergedUpdateReport.getUpdates(), updateMap, updatesByItemId);
			}

			Map<UUID, Map<UUID, Integer>> incidentalUpdateMap = getUpdateMap(mergedUpdateReport.getIncidentalUpdates());
			Map<UUID, List<Integer>> incidentalUpdatesByItemId = getIncidentalItemMapping(mergedUpdateReport.getIncidentalUpdates());
			for (IItemUpdateReport incidentalUpdate : updateReport.incidentalResolutionUpdates()) {
				replaceOrAddIfRequired(incidentalUpdate, mergedUpdateReport.getIncidentalUpdates(), incidentalUpdateMap, incidentalUpdatesByItemId);
			}

			mergedUpdateReport.conflicts().addAll(updateReport.conflicts());
			mergedUpdateReport.getComponentStateSummariesBefore().addAll(updateReport.getComponentStatesBefore());
			mergedUpdateReport.getComponentStateSummaries().addAll(updateReport.getComponentStatesAfter());
		}

		return mergedUpdateReport;
	}

	/**
	 * Maps component id to a map from item id to list index. An entry that has a previous
	 * component is indexed under both components, so it can be found from either side.
	 */
	private Map<UUID, Map<UUID, Integer>> getUpdateMap(List<ItemUpdateReport> itemReportList) {

		// Sized so the default 0.75 load factor is not exceeded. Example: 30 reports give capacity
		// 40.
		Map<UUID, Map<UUID, Integer>> updateMap = new HashMap<UUID, Map<UUID, Integer>>((int) ( itemReportList.size() / 0.75));
		int idx = 0;
		for (ItemUpdateReport itemReport : itemReportList) {
			Map<UUID, Integer> perComponentReport = updateMap.get(itemReport.getComponent().getItemId());
			if (perComponentReport == null) {
				perComponentReport = new HashMap<UUID, Integer>();
				updateMap.put(itemReport.getComponent().getItemId(), perComponentReport);
			}
			perComponentReport.put(itemReport.getItem().getItemId(), idx);

			if (itemReport.getPreviousComponent() != null) {
				perComponentReport = updateMap.get(itemReport.getPreviousComponent().getItemId());
				if (perComponentReport == null) {
					perComponentReport = new HashMap<UUID, Integer>();
					updateMap.put(itemReport.getPreviousComponent().getItemId(), perComponentReport);
				}
				perComponentReport.put(itemReport.getItem().getItemId(), idx);
			}

			idx++;
		}

		return updateMap;
	}
    /**
     * Same mapping as getIncidentalItemMapping, taken over the report's updates list.
     */
    private Map<UUID, List<Integer>> getItemMapping(UpdateReport updateReport) {
    	Map<UUID, List<Integer>> updatesByItemId = new HashMap<UUID, List<Integer>>();
    	int idx = 0;
    	for (IItemUpdateReport iur : updateReport.updates()) {
    		UUID itemId = iur.item().getItemId();
			List<Integer> l = updatesByItemId.get(itemId);
			if (l == null) {
				l = new ArrayList<Integer>();
				updatesByItemId.put(itemId, l);
			}
			l.add(idx);
    		idx++;
    	}
    	return updatesByItemId;
    }

    /**
     * Maps each item id to every index where it appears in the given list, in list order.
     */
    private Map<UUID, List<Integer>> getIncidentalItemMapping(List<ItemUpdateReport> itemReportList) {
    	Map<UUID, List<Integer>> updatesByItemId = new HashMap<UUID, List<Integer>>();
    	int idx = 0;
    	for (ItemUpdateReport iur : itemReportList) {
    		UUID itemId = iur.getItem().getItemId();
    		List<Integer> l = updatesByItemId.get(itemId);
    		if (l == null) {
    			l = new ArrayList<Integer>();
    			updatesByItemId.put(itemId, l);
    		}
    		l.add(idx);
    		idx++;
    	}
    	return updatesByItemId;
    }

	/**
	 * Checks a new item update report to see if it has no net effect.
	 *
	 * @param itemReport
	 */
	private boolean itemUpdateReportRedundant(ItemUpdateReport itemReport) {
		// A report whose component differs from its prior component describes a move between
		// components and is always kept.
		if (!itemReport.getComponent().sameItemId(itemReport.getPriorComponent()))
			return false;

		UUID prevState = itemReport.getPreviousStateId();
		UUID newState = itemReport.getNewCurrentStateId();
		if (prevState == null && newState == null)
			return true; // doesn't exist both before and after.
		if (itemReport.getPreviousStateId() != null && itemReport.getPreviousStateId().equals(itemReport.getNewCurrentStateId())) {
			return true; // no net change
		}
		return false;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null is unequal.
	 */
	private boolean equal(UUID s1, UUID s2) {
		if (s1 == s2)
			return true;
		if (s1 == null)
			return false;
		return s1.equals(s2);
	}

	/**
	 * Copies the incoming report into an ItemUpdateReport of state ids. It is skipped when the
	 * before and after state ids are equal, including both null, or when itemUpdateReportRedundant
	 * rejects it.
	 */
	private void replaceOrAddIfRequired(IItemUpdateReport update, List<ItemUpdateReport> itemReportList, Map<UUID, Map<UUID, Integer>> updateMap, Map<UUID, List<Integer>> updatesByItemId) {
		UUID previousState = (update.getPreviousState() == null) ? null : update.getPreviousState().getStateId();
		UUID currentState = (update.getNewCurrentState() == null) ? null : update.getNewCurrentState().getStateId();

		if (!equal(currentState, previousState)) {
			ItemUpdateReport itemReport = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
			itemReport.setComponent(update.getComponent());
			itemReport.setNewCurrentStateId(currentState);
			itemReport.setPreviousStateId(previousState);
			itemReport.setItem(update.item());
			itemReport.setPreviousComponent(update.getPriorComponent());
			if (!itemUpdateReportRedundant(itemReport)) {
				replaceOrAdd(itemReportList, updateMap, updatesByItemId, itemReport);
			}
		}
	}

	/**
	 * Looks for an existing entry by the prior component and item. A hit replaces that entry but
	 * keeps its previous state. A miss looks for the same item in another component to pair into a
	 * move, or appends.
	 */
	private void replaceOrAdd(List<ItemUpdateReport> itemReportList, Map<UUID, Map<UUID, Integer>> updateMap, Map<UUID, List<Integer>> updatesByItemId, ItemUpdateReport itemReport) {
		Map<UUID, Integer> compUpdateMap = updateMap.get(itemReport.getPriorComponent().getItemId());
		Integer idx = compUpdateMap == null ? null : compUpdateMap.get(itemReport.getItem().getItemId());
		if (idx != null) {
			ItemUpdateReport oldItemReport = itemReportList.get(idx);
			if (itemReport.getPreviousComponent() != null) {
				if (oldItemReport.getPreviousComponent() != null) {
					// Keep the original previous component and re-index the report under the new component.
					itemReport.setPreviousComponent(oldItemReport.getPreviousComponent());
					// Re-indexes the entry under its new component, dropping the old component's
					// mapping and removing an empty map.
					compUpdateMap = updateMap.get(oldItemReport.getComponent().getItemId());
					compUpdateMap.remove(itemReport.getItem().getItemId());
					if (compUpdateMap.isEmpty()) {
						updateMap.remove(oldItemReport.getComponent().getItemId());
					}

					compUpdateMap = updateMap.get(itemReport.getComponent().getItemId());
					if (compUpdateMap == null) {
						compUpdateMap = new HashMap<UUID, Integer>();
						updateMap.put(itemReport.getComponent().getItemId(), compUpdateMap);
					}
					compUpdateMap.put(itemReport.getItem().getItemId(), idx);
				}
			} else { // check for possibility of merging items add into delete or delete into add
				// A report without a previous component whose old entry lies in another component
				// may pair with it as an add and delete.
				if (!oldItemReport.getComponent().sameItemId(itemReport.getComponent())) {
					// add and delete in different components.
					if (checkForMergeOpportunity(itemReport, oldItemReport)) {
						return;
					}
				}
			}
			// Keeping the earliest previous state makes the entry span both reports. Example:
			// report 1 changes X from A to B and report 2 from B to C, leaving one entry from A to
			// C at the same index.
			itemReport.setPreviousStateId(oldItemReport.getPreviousStateId());
			itemReportList.set(idx, itemReport);
		} else {
			/* No direct corresponding entry for the component/item combination, but, we might have a renamed
			 * version of this item in a different component.
			 */
			List<Integer> indices = updatesByItemId.get(itemReport.getItem().getItemId());
			// These indices come from the reports merged before the current one; entries appended
			// during the current report are not included.
			if (indices != null) {
				for (Integer i : indices) {
					ItemUpdateReport oldItemReport = itemReportList.get(i);
					if (!oldItemReport.getComponent().sameItemId(itemReport.getComponent())) {
						if (checkForMergeOpportunity(itemReport, oldItemReport)) {
							return;
						}
					}
				}
			}

			itemReportList.add(itemReport);

			// Index the new report under its component and, if any, its previous component.
			compUpdateMap = updateMap.get(itemReport.getComponent().getItemId());
			if (compUpdateMap == null) {
				compUpdateMap = new HashMap<UUID, Integer>();
				updateMap.put(itemReport.getComponent().getItemId(), compUpdateMap);
			}
			// The new entry sits at the last position of the list.
			compUpdateMap.put(itemReport.getItem().getItemId(), itemReportList.size() - 1);

			if (itemReport.getPreviousComponent() != null) {
				compUpdateMap = updateMap.get(itemReport.getPreviousComponent().getItemId());
				if (compUpdateMap == null) {
					compUpdateMap = new HashMap<UUID, Integer>();
					updateMap.put(itemReport.getPreviousComponent().getItemId(), compUpdateMap);
				}
				compUpdateMap.put(itemReport.getItem().getItemId(), itemReportList.size() - 1);
			}

		}
	}

	/**
	 * Pairs an add with a delete of the same item in different components. Only these two shapes
	 * merge; any other pair returns false and the caller continues.
	 */
	private boolean checkForMergeOpportunity(ItemUpdateReport itemReport, ItemUpdateReport oldItemReport) {
		if (oldItemReport.getPreviousStateId() == null && itemReport.getNewCurrentStateId() == null) {
			mergeDeleteIntoAdd(itemReport, oldItemReport);
			return true;
		} else if (itemReport.getPreviousStateId() == null && oldItemReport.getNewCurrentStateId() == null) {
			mergeAddIntoDelete(itemReport, oldItemReport);
			return true;
		}
		return false;
	}

	private void mergeDeleteIntoAdd(ItemUpdateReport itemReport, ItemUpdateReport oldItemReport) {
		// Merge the delete into the existing add, turning it into a move.
		oldItemReport.setPreviousStateId(itemReport.getPreviousStateId());
		// Example: the existing entry adds X to C2 (none to S2) and the new report deletes X from
		// C1 (S1 to none). The result is C2 from S1 to S2 with previous component C1.
		oldItemReport.setPreviousComponent(itemReport.getComponent());
	}

	private void mergeAddIntoDelete(ItemUpdateReport itemReport, ItemUpdateReport oldItemReport) {
		// Merge the add into the existing delete, turning it into a move.
		oldItemReport.setNewCurrentStateId(itemReport.getNewCurrentStateId());
		// Example: the existing entry deletes X from C1 (S1 to none) and the new report adds X to
		// C2 (none to S2). The result is C2 from S1 to S2 with previous component C1.
		oldItemReport.setPreviousComponent(oldItemReport.getComponent());
		oldItemReport.setComponent(itemReport.getComponent());
	}

	/**
	 * Marks the recorded state unknown for every component of the workspace that is loaded in this
	 * sandbox from this connection, not only the components this run updated.
	 */
	private void updateWorkspaceComponentStateToUnknown(IProgressMonitor monitor) throws TeamRepositoryException {

		traceIfEnabled("IncrementalLoadOperation#updateWorkspaceComponentStateToUnknown: Start.");//$NON-NLS-1$
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		Set<UUID> itemIdsOfComponents = new HashSet<UUID>();
		List<IComponentHandle> componentsInWorkspace = this.connection.getComponents();
		for (IComponentHandle component : componentsInWorkspace) {
			itemIdsOfComponents.add(component.getItemId());
		}

		traceIfEnabled(NLS.bind("IncrementalLoadOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox at location: \"{0}\".", this.cfaRoot));//$NON-NLS-1$
		Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(this.cfaRoot, progress.newChild(50));

		traceIfEnabled("IncrementalLoadOperation#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptors for the components.");//$NON-NLS-1$
		Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations =
			CopyFileAreaUtil.getFilteredLoadedConfigurationForComponents(this.connection.getContextHandle().getItemId(), itemIdsOfComponents, allLoadedComponentConfigurations);

		traceIfEnabled("IncrementalLoadOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown().");//$NON-NLS-1$
		CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(this.cfaRoot, loadedComponentConfigurations, this.traceLog, progress.newChild(50));

		traceIfEnabled("IncrementalLoadOperation#updateWorkspaceComponentStateToUnknown: End.");//$NON-NLS-1$
	}
}
