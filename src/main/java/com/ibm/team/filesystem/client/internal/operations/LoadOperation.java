/*
 * Collects load requests from items, load rules and shares to reload, keyed by sandbox, connection
 * and configuration, and turns them into loads on disk. evaluateLoadRequests hands each sandbox's
 * requests to the load evaluator for that sandbox's storage. The getters then merge what every
 * evaluator found, and notifyDilemmaHandler asks the handler about each kind of problem in a fixed
 * order. execute takes a read lock on the affected configurations, then the file system lock, then
 * locks on the sandboxes' copy file areas. Inside those locks it evaluates and asks again only if
 * the requests changed since the last time, runs share removals and then one load per sandbox and
 * configuration, and finally saves the sandboxes' metadata. Recording or removing a request drops
 * the last evaluation, so the next run starts fresh.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILoadRule;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Loads items of workspaces and baselines into sandboxes. The requests are kept by sandbox,
 * connection and configuration. Evaluating them (by the load evaluators of the sandboxes' storage)
 * finds the trees to load and the problems, which the dilemma handler then decides on: overlaps,
 * invalid requests and locations, loads into several sandboxes, collisions with content on disk,
 * shares to remove or out of sync, and new shares. Running the operation evaluates and asks (unless
 * already done for the same requests), removes the shares to remove and loads the trees, with the
 * sandboxes locked.
 */
public class LoadOperation extends FileSystemOperation implements ILoadOperation {

	/**
	 * Never null: a null handler given to the constructor is replaced by the default one, the same
	 * one passed to the superclass.
	 */
	private final LoadDilemmaHandler dilemmaHandler;
	/**
	 * Requests keyed by sandbox, then connection, then configuration. The linked maps keep the
	 * order in which sandboxes and connections were first requested, and the innermost HashSet
	 * drops a request equal to one already recorded.
	 */
	private final Map<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> requestsByCFA = new LinkedHashMap<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>>();

	/**
	 * Passed to every load mutator through configureLoad.
	 */
	private int options = NONE;
	private IDownloadListener downloadListener;
	private ISynchronizationInfo synchronizationInfo;
	private ILoadFilter loadFilter;
	private boolean preserveLocalChanges;
	private boolean preserveFileTimestamps;
	private boolean expandKeywords;
	private boolean skipLocalRefresh;
	private LoadedFileVisitor loadedFileVisitor;

	/**
	 * The evaluators of the last evaluation, null until the requests are evaluated (again).
	 */
	private Collection<ILoadEvaluator> evaluators;
	/**
	 * Set true once notifyDilemmaHandler has got through every question, and reset to false by
	 * each evaluation. execute skips asking when it is true, and because recording or removing a
	 * request forces a new evaluation, it is never left true for requests that were not asked
	 * about.
	 */
	private boolean dilemmasHandled;

	/**
	 * Set by runMutator when a mutator throws an EclipseReadException. It is never reset, so it
	 * stays true across later runs of the same operation.
	 */
	private boolean eclipseMetadataReadFailure;
	/**
	 * Messages of every such failure and of all its nested statuses, in the order they were met.
	 */
	private final List<String> eclipseReadMessages = new ArrayList<String>();
	/**
	 * Only the most recent such exception is kept.
	 */
	private EclipseReadException savedEclipseReadException;

	public LoadOperation(LoadDilemmaHandler dilemmaHandler) {
		// The superclass gets the same handler, or the default one when null is given.
		super(dilemmaHandler == null ? LoadDilemmaHandler.getDefault() : dilemmaHandler);
		this.dilemmaHandler = dilemmaHandler == null ? LoadDilemmaHandler.getDefault() : dilemmaHandler;
	}

	@Override
	public void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle,
			Collection<? extends IVersionableHandle> items) {
		// Without an overwrite flag, the request does not overwrite.
		requestLoad(sandbox, relativeLocation, workspaceConnection, componentHandle, items, false);
	}

	@Override
	public void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IWorkspaceConnection workspaceConnection, IComponentHandle component,
			Collection<? extends IVersionableHandle> items, boolean overwrite) {
		// All arguments are checked before anything is recorded, so a null item rejects the whole
		// call and records none of the items.
		validate(sandbox, workspaceConnection, component, items);
		// One request per item, all under the same configuration of workspace and component.
		for (IVersionableHandle item : items)
			record(new ConfigurationFacade(workspaceConnection, component),
					new LoadRequest(sandbox, relativeLocation, null, workspaceConnection, component, item, false, false, overwrite));
	}

	@Override
	public void requestLoad(ISandbox sandbox, IRelativeLocation relativeLocation, IBaselineConnection baseline, Collection<? extends IVersionableHandle> items,
			boolean overwrite) {
		// Checked here because the next line calls baseline.getComponent().
		if (baseline == null)
			throw new IllegalArgumentException();
		validate(sandbox, baseline, baseline.getComponent(), items);
		for (IVersionableHandle item : items)
			record(new ConfigurationFacade(baseline), new LoadRequest(sandbox, relativeLocation, null, baseline, baseline.getComponent(), item, false, false, overwrite));
	}

	@Override
	public void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle,
			IVersionableHandle item) {
		requestLoadAs(sandbox, location, loadAs, workspaceConnection, componentHandle, item, false);
	}

	@Override
	public void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IWorkspaceConnection workspaceConnection, IComponentHandle component,
			IVersionableHandle item, boolean overwrite) {
		validate(sandbox, workspaceConnection, component, Collections.singletonList(item));
		// The single item goes through the same validation as a list of one.
		record(new ConfigurationFacade(workspaceConnection, component),
				new LoadRequest(sandbox, location, loadAs, workspaceConnection, component, item, false, false, overwrite));
	}

	@Override
	public void requestLoadAs(ISandbox sandbox, IRelativeLocation location, String loadAs, IBaselineConnection baseline, IVersionableHandle item, boolean overwrite) {
		if (baseline == null)
			throw new IllegalArgumentException();
		validate(sandbox, baseline, baseline.getComponent(), Collections.singletonList(item));
		record(new ConfigurationFacade(baseline), new LoadRequest(sandbox, location, loadAs, baseline, baseline.getComponent(), item, false, false, overwrite));
	}

	@Override
	public void requestLoad(ISandbox sandbox, IRelativeLocation location, Collection<ILoadRule> loadRules, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null collection is rejected; an empty one records nothing.
		if (loadRules == null)
			throw new IllegalArgumentException();
		// One unit of work per rule. If a rule fails to resolve its items, the exception leaves
		// the requests of the rules before it recorded.
		SubMonitor progress = SubMonitor.convert(monitor, loadRules.size());
		for (ILoadRule loadRule : loadRules)
			requestLoad(sandbox, location, loadRule.getWorkspaceConnection(), loadRule.getComponent(), loadRule.getItemsToLoad(progress.newChild(1)));
	}

	@Override
	public void requestReLoad(Collection<IShare> shares, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {
		requestReLoad(shares, resolver, false, monitor);
	}

	/**
	 * Each share is loaded again at its place, under its name, from the configuration it was loaded
	 * from.
	 */
	@Override
	public void requestReLoad(Collection<IShare> shares, IRepositoryResolver resolver, boolean forceOverwrite, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Rejects a null or empty collection and any collection holding a null share;
		// Collections.frequency counts the null elements.
		if (shares == null || shares.isEmpty() || Collections.frequency(shares, null) != 0)
			throw new IllegalArgumentException();
		SubMonitor progress = SubMonitor.convert(monitor, shares.size());
		for (IShare share : shares) {
			ISharingDescriptor descriptor = share.getSharingDescriptor();
			// The resolver gives the repository by the id in the share's descriptor, and the
			// descriptor names the configuration the share was loaded from.
			ConfigurationFacade configuration = new ConfigurationFacade(resolver.getRepoFor(null, descriptor.getRepositoryId()), descriptor);
			IConnection connection = configuration.getConnection(progress.newChild(1));
			// Placing the request at the parent of the share's path, under the share's own name,
			// puts the reload exactly where the share is now.
			record(configuration, new LoadRequest(share.getSandbox(), share.getPath().getParent(),
					share.getPath().getName(), connection, descriptor.getComponent(), descriptor.getRootVersionable(), true, false, forceOverwrite));
		}
	}

	private static void validate(ISandbox sandbox, IConnection connection, IComponentHandle component, Collection<? extends IVersionableHandle> items) {
		// Rejects null arguments and any null item; an empty item collection passes and records
		// nothing.
		if (sandbox == null || connection == null || component == null || items == null || Collections.frequency(items, null) != 0)
			throw new IllegalArgumentException();
	}

	private void record(ConfigurationFacade configuration, LoadRequest request) {
		// Creates each level of the nesting the first time it is needed.
		requestsByCFA.computeIfAbsent(request.getSandbox(), s -> new LinkedHashMap<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>())
				.computeIfAbsent(request.getConnection(), c -> new LinkedHashMap<ConfigurationFacade, Set<LoadRequest>>())
				.computeIfAbsent(configuration, c -> new HashSet<LoadRequest>()).add(request);
		// Drops the last evaluation, so its results no longer show through the getters and execute
		// evaluates again.
		evaluators = null;
	}

	@Override
	public Collection<ILoadRequest> getLoadRequests() {
		// Requests come in sandbox, connection and configuration order; within one configuration,
		// the order is that of a HashSet.
		List<ILoadRequest> result = new ArrayList<ILoadRequest>();
		for (Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> byConnection : requestsByCFA.values())
			for (Map<ConfigurationFacade, Set<LoadRequest>> byConfiguration : byConnection.values())
				for (Set<LoadRequest> requests : byConfiguration.values())
					result.addAll(requests);
		return result;
	}

	@Override
	public void removeLoadRequests(Collection<ILoadRequest> loadRequests) {
		// After the given requests are removed, any configuration, connection or sandbox left with
		// no requests is pruned. Otherwise lockRequests and evaluation would still see a sandbox
		// with nothing to load.
		for (Iterator<Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> i = requestsByCFA.values().iterator(); i.hasNext();) {
			Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> byConnection = i.next();
			for (Iterator<Map<ConfigurationFacade, Set<LoadRequest>>> j = byConnection.values().iterator(); j.hasNext();) {
				Map<ConfigurationFacade, Set<LoadRequest>> byConfiguration = j.next();
				for (Iterator<Set<LoadRequest>> k = byConfiguration.values().iterator(); k.hasNext();) {
					Set<LoadRequest> requests = k.next();
					requests.removeAll(loadRequests);
					if (requests.isEmpty())
						k.remove();
				}
				if (byConfiguration.isEmpty())
					j.remove();
			}
			if (byConnection.isEmpty())
				i.remove();
		}
		// Removing requests also drops the last evaluation.
		evaluators = null;
	}

	/**
	 * @return the configurations that have load requests
	 */
	protected final Set<ConfigurationFacade> getAffectedConfigurations() {
		// The configurations of all sandboxes and connections, with duplicates merged; execute
		// takes read locks on these.
		Set<ConfigurationFacade> result = new HashSet<ConfigurationFacade>();
		for (Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> byConnection : requestsByCFA.values())
			for (Map<ConfigurationFacade, Set<LoadRequest>> byConfiguration : byConnection.values())
				result.addAll(byConfiguration.keySet());
		return result;
	}

	/**
	 * Gives the requests of each sandbox to the evaluator of its kind of storage and evaluates them.
	 */
	@Override
	public void evaluateLoadRequests(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// One evaluator per storage id. Sandboxes that share a storage get the same evaluator,
		// which is given each of their request maps in turn before it evaluates once.
		Map<String, ILoadEvaluator> byStorage = SharingManager.getInstance().getLoadEvaluators(requestsByCFA.keySet());
		for (Map.Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet())
			byStorage.get(entry.getKey().getRoot().getStorageId()).setRequests(entry.getKey(), entry.getValue());
		// One unit of work per evaluator, not per sandbox.
		SubMonitor progress = SubMonitor.convert(monitor, byStorage.size());
		Collection<ILoadEvaluator> result = new ArrayList<ILoadEvaluator>(byStorage.values());
		for (ILoadEvaluator evaluator : result)
			evaluator.evaluateLoadRequests(progress.newChild(1));
		// Stored only after every evaluator has finished; if one throws, evaluators stays as it
		// was.
		evaluators = result;
		dilemmasHandled = false;
	}

	/**
	 * Before any evaluation, every getter that merges evaluator results returns an empty
	 * collection.
	 */
	private Collection<ILoadEvaluator> evaluators() {
		return evaluators == null ? Collections.<ILoadEvaluator> emptyList() : evaluators;
	}

	/**
	 * Each kind of problem found is put to the dilemma handler: CONTINUE goes on, CANCEL cancels and
	 * any other answer fails the load.
	 */
	@Override
	public void notifyDilemmaHandler(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Only the multiple-sandbox check takes part of the progress.
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		Collection<ILoadOverlap> overlaps = getLoadOverlaps();
		// The questions come in a fixed order: overlaps, invalid requests, invalid locations,
		// multiple sandboxes, collisions and shares, then new shares. Any answer other than
		// CONTINUE stops before the later questions are asked.
		if (!overlaps.isEmpty())
			decide(dilemmaHandler.overlappingLoadRequests(overlaps), Messages.LoadOperation_0);
		Collection<IInvalidLoadRequest> invalidRequests = getInvalidLoadRequests();
		if (!invalidRequests.isEmpty())
			decide(dilemmaHandler.invalidLoadRequest(invalidRequests), Messages.LoadOperation_1);
		Collection<IInvalidLoadLocation> invalidLocations = getInvalidLoadLocations();
		if (!invalidLocations.isEmpty())
			decide(dilemmaHandler.invalidLoadLocations(invalidLocations), Messages.LoadOperation_2);
		Collection<IMultipleSandboxLoad> multipleSandboxLoads = getMultipleSandboxLoads(progress.newChild(1));
		if (!multipleSandboxLoads.isEmpty())
			decide(dilemmaHandler.multipleSandboxLoad(multipleSandboxLoads), Messages.LoadOperation_3);
		Collection<ICollision> collisions = getCollisions();
		Collection<IRemovedShare> removedShares = getSharesToBeRemoved();
		Collection<IShareOutOfSync> sharesOutOfSync = getSharesOutOfSync();
		// A request that overwrites loads over what is on disk at its location, and over its share
		// there when out of sync, without asking.
		Set<IShare> overwritten = new HashSet<IShare>();
		// Example: a request with overwrite set for item X in sandbox S, and a collision with
		// content on disk whose only location has S as sandbox and X as root, is taken off the
		// list to ask about. Its share is remembered so the matching out-of-sync entry is dropped
		// too.
		for (Iterator<ICollision> i = collisions.iterator(); i.hasNext();) {
			ICollision collision = i.next();
			if (collision.collidedWithExistingContent() && collision.getLocations().size() == 1 && overwrites(collision.getLocations().iterator().next())) {
				overwritten.add(collision.getShare());
				// This removes the collision only from this local list; getCollisions builds a new
				// list each call, so doLoad still finds it and loads its single location.
				i.remove();
			}
		}
		sharesOutOfSync.removeIf(outOfSync -> overwritten.contains(outOfSync.getShare()));
		// Collisions, shares to remove and shares out of sync are put to the handler together in
		// one question.
		if (!collisions.isEmpty() || !removedShares.isEmpty() || !sharesOutOfSync.isEmpty())
			decide(dilemmaHandler.collision(collisions, removedShares, sharesOutOfSync), Messages.LoadOperation_4);
		Collection<IShareableToLoad> newShares = getNewSharesToLoad();
		if (!newShares.isEmpty())
			decide(dilemmaHandler.newItemsToLoad(newShares), Messages.LoadOperation_5);
		// Reached only when every question was answered CONTINUE.
		dilemmasHandled = true;
	}

	/**
	 * Matches by sandbox and by item id of the root to load, not by the path of the location. It
	 * scans every request, so the cost grows with the number of requests.
	 */
	private boolean overwrites(ILoadLocation location) {
		for (ILoadRequest request : getLoadRequests())
			if (((LoadRequest) request).isOverwrite() && request.getSandbox().equals(location.getSandbox()) && request.getVersionableToLoad().sameItemId(location.getRootToLoad()))
				return true;
		return false;
	}

	/**
	 * CANCEL becomes an OperationCanceledException, which execute's runnable turns into an
	 * InterruptedException. Any answer other than CONTINUE fails with the given message.
	 */
	private static void decide(int answer, String failure) throws FileSystemException {
		if (answer == LoadDilemmaHandler.CANCEL)
			throw new OperationCanceledException();
		if (answer != LoadDilemmaHandler.CONTINUE)
			throw new FileSystemException(failure);
	}

	@Override
	public Collection<IRemovedShare> getSharesToBeRemoved() {
		// The evaluators give shares to remove per sandbox; the sets are flattened into one list.
		List<IRemovedShare> result = new ArrayList<IRemovedShare>();
		for (ILoadEvaluator evaluator : evaluators())
			for (Set<IRemovedShare> shares : evaluator.getSharesToBeRemoved().values())
				result.addAll(shares);
		return result;
	}

	@Override
	public Collection<ILoadOverlap> getLoadOverlaps() {
		List<ILoadOverlap> result = new ArrayList<ILoadOverlap>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getLoadOverlaps());
		return result;
	}

	@Override
	public Collection<ICollision> getCollisions() {
		// Each evaluator gives its collisions as a map; only the values are kept.
		List<ICollision> result = new ArrayList<ICollision>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getCollisions().values());
		return result;
	}

	/**
	 * Parents come before their children, as the evaluators give them.
	 */
	@Override
	public Collection<LoadLocation> getItemsToLoad() {
		// Evaluators are taken in the order of the last evaluation, and each one's locations are
		// added in the order it gives them.
		List<LoadLocation> result = new ArrayList<LoadLocation>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getItemsToLoad());
		return result;
	}

	@Override
	public Collection<IShareOutOfSync> getSharesOutOfSync() {
		List<IShareOutOfSync> result = new ArrayList<IShareOutOfSync>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getSharesOutOfSync());
		return result;
	}

	@Override
	public Collection<IShareableToLoad> getNewSharesToLoad() {
		List<IShareableToLoad> result = new ArrayList<IShareableToLoad>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getNewSharesToLoad().values());
		return result;
	}

	@Override
	public Collection<IInvalidLoadRequest> getInvalidLoadRequests() {
		List<IInvalidLoadRequest> result = new ArrayList<IInvalidLoadRequest>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getInvalidLoadRequests());
		return result;
	}

	@Override
	public Collection<IInvalidLoadLocation> getInvalidLoadLocations() {
		List<IInvalidLoadLocation> result = new ArrayList<IInvalidLoadLocation>();
		for (ILoadEvaluator evaluator : evaluators())
			result.addAll(evaluator.getInvalidLoadLocations().values());
		return result;
	}

	@Override
	public Collection<IMultipleSandboxLoad> getMultipleSandboxLoads(IProgressMonitor monitor) throws FileSystemException {
		// One unit of work per evaluator.
		Collection<ILoadEvaluator> all = evaluators();
		SubMonitor progress = SubMonitor.convert(monitor, all.size());
		List<IMultipleSandboxLoad> result = new ArrayList<IMultipleSandboxLoad>();
		for (ILoadEvaluator evaluator : all)
			result.addAll(evaluator.getMultipleSandboxLoads(progress.newChild(1)));
		return result;
	}

	/**
	 * With the configurations read locked and the sandboxes locked, evaluates the requests and asks
	 * the dilemma handler (unless done since the requests last changed) and loads. The metadata of
	 * the sandboxes is saved afterwards, also when the load fails.
	 */
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// The work done under the file system lock. Locking the copy file areas first keeps other
		// operations off the sandboxes while the evaluation, the questions and the load run.
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor runMonitor) throws InvocationTargetException, InterruptedException {
				SubMonitor progress = SubMonitor.convert(runMonitor, 100);
				try {
					// One lock request per sandbox, built from the configurations it loads from.
					ICopyFileAreasLock lock = ICopyFileAreaManager.instance.lock(lockRequests(), progress.newChild(1));
					try {
						// Evaluates only when there is no current evaluation, that is, on the
						// first run or after the requests changed.
						if (evaluators == null)
							evaluateLoadRequests(progress.newChild(5));
						// A run after a failed or cancelled question asks again, because
						// dilemmasHandled stays false until every question is answered CONTINUE.
						if (!dilemmasHandled)
							notifyDilemmaHandler(progress.newChild(3));
						// Evaluation and asking take 0, 5 or 8 units depending on what was
						// skipped, on top of 1 for the lock. Setting the rest to 91 always leaves
						// 90 for the load and 1 for the release; for example, when both steps are
						// skipped, the 99 units left are cut to 91.
						progress.setWorkRemaining(91);
						doLoad(progress.newChild(90));
					} finally {
						try {
							// Runs in a finally block, so metadata is saved even when evaluation,
							// a question or the load throws; sandboxes without an existing copy
							// file area are skipped.
							for (ISandbox sandbox : requestsByCFA.keySet()) {
								ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
								if (cfa != null)
									cfa.syncMetaData();
							}
						} finally {
							// Nested in its own finally block, so the lock is released even if
							// saving metadata fails.
							lock.release(progress.newChild(1));
						}
					}
				} catch (TeamRepositoryException e) {
					// run may only throw these two checked types, so repository errors travel
					// wrapped in an InvocationTargetException.
					throw new InvocationTargetException(e);
				} catch (OperationCanceledException e) {
					// A cancel, including a CANCEL answer from the dilemma handler, leaves run as
					// an InterruptedException.
					throw new InterruptedException();
				}
			}
		};
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// The configurations are read-locked before the file system lock is taken, and the read
		// lock is released in the finally block whatever the outcome.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireReadForConfigurations(getAffectedConfigurations(), progress.newChild(1));
		try {
			runWithinFileSystemLock(runnable, Messages.LoadOperation_18, progress.newChild(99));
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
		}
	}

	private List<ICopyFileAreaLockRequest> lockRequests() {
		List<ICopyFileAreaLockRequest> result = new ArrayList<ICopyFileAreaLockRequest>();
		for (Map.Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
			// Configurations of all of the sandbox's connections, with duplicates merged, so each
			// sandbox gets a single lock request.
			Set<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
			for (Map<ConfigurationFacade, Set<LoadRequest>> byConfiguration : entry.getValue().values())
				configurations.addAll(byConfiguration.keySet());
			result.add(ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(entry.getKey().getRoot(), configurations, true));
		}
		return result;
	}

	/**
	 * Removes the shares to remove, then loads, per sandbox and configuration, the trees to load: the
	 * new trees the dilemma handler left to load and the locations of the collisions (the one chosen
	 * for a collision, or its only one).
	 */
	protected void doLoad(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Locations of new shares the dilemma handler chose not to load.
		Set<ILoadLocation> skipped = new HashSet<ILoadLocation>();
		for (IShareableToLoad newShare : getNewSharesToLoad()) {
			if (!newShare.willLoad())
				skipped.add(newShare.getLoadLocation());
		}
		List<ILoadLocation> locations = new ArrayList<ILoadLocation>();
		// Collision locations are added after the plain trees, so within a group they come last.
		for (LoadLocation location : getItemsToLoad()) {
			if (!skipped.contains(location))
				locations.add(location);
		}
		for (ICollision collision : getCollisions()) {
			ILoadLocation location = collision.getLoadLocation();
			// A collision with no chosen location and more than one location loads nothing; with
			// exactly one, that one is loaded.
			if (location == null && collision.getLocations().size() == 1)
				location = collision.getLocations().iterator().next();
			if (location != null)
				locations.add(location);
		}
		// Groups by sandbox, then by connection and component, keeping first-seen order. Locations
		// whose configuration keys are equal share one tree fetch and one mutator run.
		Map<ISandbox, Map<ConfigurationFacade, List<ILoadLocation>>> toLoad = new LinkedHashMap<ISandbox, Map<ConfigurationFacade, List<ILoadLocation>>>();
		for (ILoadLocation location : locations)
			toLoad.computeIfAbsent(location.getSandbox(), s -> new LinkedHashMap<ConfigurationFacade, List<ILoadLocation>>())
					.computeIfAbsent(new ConfigurationFacade(location.getConnection(), location.getComponent()), c -> new ArrayList<ILoadLocation>()).add(location);
		// The number of sandbox and configuration pairs, used to size the progress.
		int groups = 0;
		for (Map<ConfigurationFacade, List<ILoadLocation>> bySandbox : toLoad.values())
			groups += bySandbox.size();
		Map<ISandbox, Set<IRemovedShare>> removals = new HashMap<ISandbox, Set<IRemovedShare>>();
		for (ILoadEvaluator evaluator : evaluators()) {
			for (Map.Entry<ISandbox, Set<IRemovedShare>> entry : evaluator.getSharesToBeRemoved().entrySet()) {
				// Empty sets are skipped, so no removal mutator runs for a sandbox with nothing to
				// remove; sets for the same sandbox from several evaluators are merged.
				if (!entry.getValue().isEmpty())
					removals.computeIfAbsent(entry.getKey(), s -> new HashSet<IRemovedShare>()).addAll(entry.getValue());
			}
		}

		// One unit per sandbox with removals, and three per group: one for the tree fetch, two for
		// the mutator. Example: removals in 2 sandboxes and 3 groups give 2 + 9 = 11 units.
		SubMonitor progress = SubMonitor.convert(monitor, removals.size() + 3 * groups);
		// All removals run before any load, so their shares are gone from disk before new trees
		// are written.
		for (Map.Entry<ISandbox, Set<IRemovedShare>> entry : removals.entrySet()) {
			ILoadMutator mutator = SharingManager.getInstance().getLoadMutator(entry.getKey(), dilemmaHandler);
			mutator.configureShareRemoval(entry.getValue());
			runMutator(mutator, progress.newChild(1));
		}
		for (Map.Entry<ISandbox, Map<ConfigurationFacade, List<ILoadLocation>>> bySandbox : toLoad.entrySet()) {
			for (List<ILoadLocation> group : bySandbox.getValue().values()) {
				// Checked before each group, so a cancel stops between loads and not partway
				// through one.
				checkCancelled(progress);
				ILoadLocation first = group.get(0);
				IConnection connection = first.getConnection();
				// One root per location of the group, in the group's order, so one call fetches
				// the tree for all of them.
				IVersionableHandle[] roots = new IVersionableHandle[group.size()];
				for (int i = 0; i < roots.length; i++)
					roots[i] = group.get(i).getRootToLoad();
				FileSystemManager manager = (FileSystemManager) FileSystemCore.getFileSystemManager(connection.teamRepository());
				// The tree comes from the file system service of the connection's repository, with
				// the synchronization info set on this operation.
				LoadTree loadTree = manager.getFileSystemService().getFileTreeByVersionable(connection, first.getComponent(), roots, -1, true, synchronizationInfo,
						progress.newChild(1));
				// Each group gets a new mutator for its sandbox.
				ILoadMutator mutator = SharingManager.getInstance().getLoadMutator(bySandbox.getKey(), dilemmaHandler);
				mutator.configureLoad(options, connection, first.getComponent(), group, loadTree, downloadListener, loadFilter);
				runMutator(mutator, progress.newChild(2));
			}
		}
	}

	/**
	 * A failure to read the Eclipse metadata of what was loaded is kept, not thrown.
	 */
	private void runMutator(ILoadMutator mutator, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Only mutators of the ILoadMutator2 kind get the visitor and the preserve, keyword and
		// refresh settings; others run without them.
		if (mutator instanceof ILoadMutator2) {
			ILoadMutator2 mutator2 = (ILoadMutator2) mutator;
			mutator2.setLoadedFileVisitor(loadedFileVisitor);
			mutator2.setPreserveLocalChanges(preserveLocalChanges);
			mutator2.setPreserveFileTimestamps(preserveFileTimestamps);
			mutator2.setExpandKeywords(expandKeywords);
			mutator2.setSkipLocalRefresh(skipLocalRefresh);
		}
		try {
			// An EclipseReadException is recorded, not rethrown, so the remaining groups still
			// load; any other exception ends doLoad.
			mutator.run(monitor);
		} catch (EclipseReadException e) {
			// The flag and messages add up over failures, while only the last exception is kept.
			eclipseMetadataReadFailure = true;
			addMessages(e.getStatus());
			savedEclipseReadException = e;
		}
	}

	/**
	 * Depth first: a status's message comes before those of its children, and each child's before
	 * the next child's.
	 */
	private void addMessages(IStatus status) {
		eclipseReadMessages.add(status.getMessage());
		for (IStatus child : status.getChildren())
			addMessages(child);
	}

	@Override
	public void setEclipseSpecificLoadOptions(int options) {
		this.options = options;
	}

	@Override
	public int getEclipseSpecificLoadOptions() {
		return options;
	}

	@Override
	public void setDownloadListener(IDownloadListener listener) {
		this.downloadListener = listener;
	}

	@Override
	public void setSychronizationInfo(ISynchronizationInfo info) {
		this.synchronizationInfo = info;
	}

	@Override
	public void setLoadFilter(ILoadFilter loadFilter) {
		this.loadFilter = loadFilter;
	}

	@Override
	public ILoadFilter getLoadFilter() {
		return loadFilter;
	}

	@Override
	public boolean isEclipseMetadataReadFailure() {
		return eclipseMetadataReadFailure;
	}

	@Override
	public List<String> getEclipseMetadataReadFailureMessage() {
		// Returns the operation's own list, not a copy, so it shows messages added later as well.
		return eclipseReadMessages;
	}

	@Override
	public EclipseReadException getSavedEclipseReadException() {
		return savedEclipseReadException;
	}

	@Override
	public void setPreserveLocalChanges(boolean preserveLocalChanges) {
		this.preserveLocalChanges = preserveLocalChanges;
	}

	@Override
	public boolean isPreserveLocalChanges() {
		return preserveLocalChanges;
	}

	@Override
	public void setPreserveFileTimestamps(boolean preserveFileTimestamps) {
		this.preserveFileTimestamps = preserveFileTimestamps;
	}

	@Override
	public boolean isPreserveFileTimestamps() {
		return preserveFileTimestamps;
	}

	@Override
	public void setExpandKeywords(boolean expand) {
		this.expandKeywords = expand;
	}

	@Override
	public boolean isExpandKeywords() {
		return expandKeywords;
	}

	@Override
	public void setSkipLocalRefresh(boolean skip) {
		this.skipLocalRefresh = skip;
	}

	@Override
	public void setLoadedFileVisitor(LoadedFileVisitor visitor) {
		this.loadedFileVisitor = visitor;
	}
}
