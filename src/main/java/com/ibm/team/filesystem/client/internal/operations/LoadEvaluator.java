/*
 * Checks a pending set of load requests, grouped by sandbox, then by connection, then by
 * configuration, before anything is loaded. A caller stores the grouping with setRequests once per
 * sandbox and then calls evaluateLoadRequests, which hands off to the subclass's doEvaluation;
 * subclasses record rejected requests through addInvalidLoadLocation and can use organizeShares
 * and fetchCompleteItems as helpers. getMultipleSandboxLoads then reports configurations whose
 * planned loads and collisions would land in more than one sandbox. It also reports workspace
 * connections that were last loaded from another host or path. validateCopyFileAreas is a static
 * check that rejects every request for a new sandbox whose root nests with an existing or planned
 * sandbox root.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.load.InvalidLoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public abstract class LoadEvaluator implements ILoadEvaluator {
	
	/**
	 * Map:
	 * <ul>
	 * <li>Key: a sandbox to load
	 * <li>Value: Map:
	 * <ul>
	 * <li>Key: a connection to the source for a load operation
	 * <li>Value: a map of load requests by configuration
	 * </ul>
	 * </ul>
	 */
	protected Map<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> requestsByCFA;
	
	/**
	 * Map of load requests to the reason the load request was rejected.
	 */
	private Map<ILoadRequest, IInvalidLoadLocation> invalidLoadLocations = new HashMap<ILoadRequest, IInvalidLoadLocation>();
	
	/**
	 * Creates the new LoadEvaluator.
	 * Finish by calling {@link #setRequests(ISandbox, Map)}
	 */
	protected LoadEvaluator() {
	}
	
	/**
	 * Stores a fresh copy of the grouping for this sandbox, replacing any earlier entry for the
	 * same sandbox. The outer map, each inner map and each request set are new, so later edits to
	 * the caller's map do not change stored state, but the LoadRequest objects themselves are
	 * shared.
	 */
	@Override
	public void setRequests(ISandbox sandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requests) {
		// requestsByCFA starts null, so getAffectedConfigurations and getMultipleClientLoads throw
		// NullPointerException unless this method has run at least once.
		if (requestsByCFA == null) {
			requestsByCFA = new HashMap<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>>();
		}
		if (invalidLoadLocations == null) {
			invalidLoadLocations = new HashMap<ILoadRequest, IInvalidLoadLocation>();
		}
		Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> bySandbox =
				new HashMap<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>();
		requestsByCFA.put(sandbox, bySandbox);
		for (Map.Entry<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> entry : requests.entrySet()) {
			Map<ConfigurationFacade, Set<LoadRequest>> byConnection =
					new HashMap<ConfigurationFacade, Set<LoadRequest>>();
			bySandbox.put(entry.getKey(), byConnection);
			for (Map.Entry<ConfigurationFacade, Set<LoadRequest>> configEntry : entry.getValue().entrySet()) {
				byConnection.put(configEntry.getKey(), new HashSet<LoadRequest>(configEntry.getValue()));
			}
		}
	}
	
	/**
	 * The monitor must be non-null because it is queried directly, and a cancelled monitor stops
	 * the work before doEvaluation starts.
	 */
	@Override
	public final void evaluateLoadRequests(IProgressMonitor progress)
			throws FileSystemException, TeamRepositoryException {
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		doEvaluation(progress);
	}
	
	protected abstract void doEvaluation(IProgressMonitor progress)
			throws FileSystemException, TeamRepositoryException;

	/**
	 * Progress is split 10/90 between looking up registered sandboxes and checking shares. The
	 * client-load warnings are appended last because getMultipleClientLoads skips any connection
	 * that already has a warning in the result.
	 */
	@Override
	public final Collection<IMultipleSandboxLoad> getMultipleSandboxLoads(IProgressMonitor progress)
			throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations();
		Map<ConfigurationFacade, Set<ISandbox>> configurationSandboxes =
				getConfigurationSandboxes(affectedConfigurations, monitor.newChild(10));
		Collection<IMultipleSandboxLoad> result = validateMultipleCopyFileAreas(configurationSandboxes, monitor.newChild(90));
		result.addAll(getMultipleClientLoads(result));
		return result;
	}
	
	/**
	 * Verify that the loads, some of which may be deferred, would not result in two or more sandboxes being loaded
	 * with data from the same configuration.
	 */
	private Collection<IMultipleSandboxLoad> validateMultipleCopyFileAreas(Map<ConfigurationFacade, Set<ISandbox>> configurationSandboxes, IProgressMonitor monitor)
			throws FileSystemException {
		// multipleCFA collects, per configuration, every sandbox that a planned load or a
		// collision targets, and loadLocations keeps the locations themselves for the duplicate
		// check and the report.
		Map<ConfigurationFacade, Set<ISandbox>> multipleCFA = new HashMap<ConfigurationFacade, Set<ISandbox>>();
		Map<ConfigurationFacade, Set<ILoadLocation>> loadLocations = new HashMap<ConfigurationFacade, Set<ILoadLocation>>();
		recordSandbox(getItemsToLoad(), multipleCFA, loadLocations);
		for (ICollision collision : getCollisions().values()) {
			recordSandbox(collision.getLocations(), multipleCFA, loadLocations);
		}
		Collection<IMultipleSandboxLoad> result = new ArrayList<IMultipleSandboxLoad>();
		for (Map.Entry<ConfigurationFacade, Set<ISandbox>> entry : multipleCFA.entrySet()) {
			ConfigurationFacade configuration = entry.getKey();
			// This is null when the configuration was not among those in the requests, because
			// configurationSandboxes only holds those keys.
			Set<ISandbox> loadedSandboxes = configurationSandboxes.get(configuration);
			Set<ISandbox> sandboxes = entry.getValue();
			/* 
			 * Size of sandboxes will be >0 because every place with a configuration in multipleCFA also adds a sandbox
			 * If sandboxes from this configuration were already loaded, add them to the set.
			 */
			if (loadedSandboxes != null) {
				sandboxes.addAll(loadedSandboxes);
			}
			// Only a configuration spread over two or more sandboxes matters: for example, a file
			// planned into sandbox A while the same configuration is already registered in sandbox
			// B gives a size of 2.
			if (sandboxes.size() > 1) {
				/*
				 * We want to allow multiple sandboxes to be loaded from the same configuration if it is a wholesale load
				 * of 1 file from one source. If there is a 1:1 mapping, this load is allowed (basically a copy "folder2/file.txt" "folder1/file.txt".
				 */
				boolean multipleSandboxesAllowed = true;
				// The flag stays true only if every item to load, across all configurations, is
				// rooted at a file handle; any other root reports a warning without looking at
				// shares. With no items to load it stays true.
				for (LoadLocation loadLoc : getItemsToLoad()) {
					if (!(loadLoc.getRootToLoad() instanceof IFileItemHandle)) {
						multipleSandboxesAllowed = false;
						break;
					}
				}
				// Breaking to this label leaves the whole if block, so the remaining sandboxes and
				// shares are not inspected once a collision is found.
				CHECK_ALL_SANDBOXES: 
				if (multipleSandboxesAllowed) {
					// Each sandbox takes two units: one for listing its shares and one split
					// evenly across those shares.
					SubMonitor progress = SubMonitor.convert(monitor, 2 * sandboxes.size());
					for (ISandbox sandbox : sandboxes) {
						IShare[] shares = sandbox.allShares(progress.newChild(1));
						SubMonitor subProgress = SubMonitor.convert(progress.newChild(1), shares.length);
						for (IShare share : shares) {
							// A share counts as coming from this configuration only when the
							// repository id, component item id and connection item id all match.
							ISharingDescriptor dtor = share.getSharingDescriptor();
							// If the share is from the same source AND it is not the 1:1 relationship then the load is illegal
							if (configuration.id.equals(dtor.getRepositoryId()) &&
									configuration.getComponentHandle().getItemId().equals(dtor.getComponent().getItemId()) &&
									configuration.getConnectionHandle().getItemId().equals(dtor.getConnectionHandle().getItemId())) {
								// A share from the same source that is not a file is a collision
								if (share.getShareable().getResourceType(subProgress.newChild(1)) != ResourceType.FILE) {
									// A matching share that is not a single file always makes the
									// load a collision.
									multipleSandboxesAllowed = false;
									break CHECK_ALL_SANDBOXES; // it is a collision!
								}
								// It is a file link. Check that it is not a duplicated load.
								IVersionableHandle rootVersionable = share.getSharingDescriptor().getRootVersionable();
								// A matching file share is a duplicate when its root versionable
								// has the same item id as the root of any planned location for
								// this configuration.
								Set<ILoadLocation> locations = loadLocations.get(configuration);
								if (locations != null) {
									for (ILoadLocation loadLocation : locations) {
										if (rootVersionable.getItemId().equals(loadLocation.getRootToLoad().getItemId())) {
											multipleSandboxesAllowed = false;
											break CHECK_ALL_SANDBOXES; // it is a collision!
										}								
									}
								}
							} else {
								// Shares from other sources use up their unit here; matching
								// shares used theirs through the getResourceType call.
								subProgress.worked(1);
							}
						}
					}
				}
				// The warning lists all sandboxes, already registered ones included, together with
				// the planned locations for this configuration.
				if (!multipleSandboxesAllowed) {
					// It already has a collision
					MultipleSandboxLoad multipleSandboxLoad = new MultipleSandboxLoad(configuration, sandboxes, loadLocations.get(configuration));
					result.add(multipleSandboxLoad);
				}
			}
		}
		return result;
	}
	
	/**
	 * Groups each location under a ConfigurationFacade built from its connection and component,
	 * adding its sandbox and the location itself to sets, so repeats are stored once.
	 */
	private void recordSandbox(Collection<? extends ILoadLocation> toLoad,
			Map<ConfigurationFacade, Set<ISandbox>> multipleCFA, Map<ConfigurationFacade, Set<ILoadLocation>> loadLocations) {
		for (ILoadLocation loadLocation : toLoad) {
			ConfigurationFacade configuration =
					new ConfigurationFacade(loadLocation.getConnection(), loadLocation.getComponent());
			
			Set<ISandbox> sandboxes = multipleCFA.get(configuration);
			if (sandboxes == null) {
				sandboxes = new HashSet<ISandbox>();
				multipleCFA.put(configuration, sandboxes);
			}
			sandboxes.add(loadLocation.getSandbox());
			
			Set<ILoadLocation> locations = loadLocations.get(configuration);
			if (locations == null) {
				locations = new HashSet<ILoadLocation>();
				loadLocations.put(configuration, locations);
			}
			locations.add(loadLocation);
		}
	}
	
	/**
	 * Validate the load locations to ensure that a new sandbox isn't located underneath an existing or planned sandbox.
	 * 
	 * @param sandbox the current sandbox being loaded
	 * @param requestsByConnectionForSandbox the current load locations mapped to load requests
	 * @param sandboxesToBeLoaded the sandboxes which will need to be loaded
	 * @param allCopyFileAreas the complete set of current sandboxes on this machine
	 * @return a map of invalid load locations and the reason for rejection
	 */
	public static final Map<ILoadRequest, IInvalidLoadLocation> validateCopyFileAreas(
			ISandbox sandbox,
			Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnectionForSandbox,
			Collection<ISandbox> sandboxesToBeLoaded, Set<ISandbox> allCopyFileAreas) {
		// The returned map is empty when the sandbox is already registered or overlaps nothing.
		Map<ILoadRequest, IInvalidLoadLocation> invalidSandboxes = new HashMap<ILoadRequest, IInvalidLoadLocation>();
		// Only a sandbox that is not yet registered is checked
		if (!allCopyFileAreas.contains(sandbox)) {
			Set<ISandbox> copyFileAreasOverlapped = null;
			// Nesting in either direction counts: a new root /ws/proj overlaps an existing root
			// /ws, and so does a new root /ws under an existing /ws/proj.
			for (ISandbox otherSandbox : allCopyFileAreas) {
				// Is the copy file area being registered a prefix of an existing or is it a sub copy file area?
				if (sandbox.getRoot().isPrefixOf(otherSandbox.getRoot()) || otherSandbox.getRoot().isPrefixOf(sandbox.getRoot())) {
					if (copyFileAreasOverlapped == null) {
						copyFileAreasOverlapped = new HashSet<ISandbox>();
					}
					copyFileAreasOverlapped.add(otherSandbox);
				}
			}
			// Planned sandboxes are checked the same way, but the sandbox is not compared with
			// itself.
			for (ISandbox otherSandbox : sandboxesToBeLoaded) {
				if (!sandbox.equals(otherSandbox)) {
					// Is the copy file area being registered a prefix of an existing or is it a sub copy file area?
					if (sandbox.getRoot().isPrefixOf(otherSandbox.getRoot()) || otherSandbox.getRoot().isPrefixOf(sandbox.getRoot())) {
						if (copyFileAreasOverlapped == null) {
							copyFileAreasOverlapped = new HashSet<ISandbox>();
						}
						copyFileAreasOverlapped.add(otherSandbox);
					}
				}
			}
			// Once any overlap exists, every request for this sandbox, across all its connections
			// and configurations, is rejected with the same set of overlapping sandboxes.
			if (copyFileAreasOverlapped != null) {
				for (Map<ConfigurationFacade, Set<LoadRequest>> requestByConfiguration : requestsByConnectionForSandbox.values()) {
					for (Set<LoadRequest> loadRequests : requestByConfiguration.values()) {
						for (ILoadRequest loadRequest : loadRequests) {
							InvalidLoadLocation invalidLoadLocation = new InvalidLoadLocation(loadRequest);
							invalidLoadLocation.addCopyFileAreaPaths(copyFileAreasOverlapped);
							invalidSandboxes.put(loadRequest, invalidLoadLocation);
						}
					}
				}
				return invalidSandboxes;
			}
		}
		return invalidSandboxes;
	}
	
	/**
	 * A later call for the same request replaces the earlier reason.
	 */
	protected final void addInvalidLoadLocation(ILoadRequest request, IInvalidLoadLocation invalidLoadLocation) {
		invalidLoadLocations.put(request, invalidLoadLocation);
	}
	
	/**
	 * Takes the connection of the first load location of each existing warning as that warning's
	 * connection, so warnings with no locations exclude nothing. Only workspace connections are
	 * checked, and because results are keyed by connection there is at most one warning per
	 * connection, with the last one found winning.
	 */
	protected final Collection<IMultipleSandboxLoad> getMultipleClientLoads(Collection<IMultipleSandboxLoad> existingLoadWarnings) {
		Set<IConnection> existingConnectionsWithWarnings = new HashSet<IConnection>();
		for (IMultipleSandboxLoad warning : existingLoadWarnings) {
			Collection<ILoadLocation> loadLocations = warning.getLoadLocations();
			if (!loadLocations.isEmpty()) {
				existingConnectionsWithWarnings.add(loadLocations.iterator().next().getConnection());
			}
		}
		
		Map<IConnection, IMultipleSandboxLoad> results = new HashMap<IConnection, IMultipleSandboxLoad>();
		for (Map.Entry<ISandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
			ISandbox sandbox = entry.getKey();
			for (Map<ConfigurationFacade, Set<LoadRequest>> loadRequestsByConfigurationMap : entry.getValue().values()) {
				for (Map.Entry<ConfigurationFacade, Set<LoadRequest>> loadRequestsByConfigurationEntry : loadRequestsByConfigurationMap.entrySet()) {
					ConfigurationFacade configuration = loadRequestsByConfigurationEntry.getKey();
					Set<LoadRequest> loadRequestsByConfiguration = loadRequestsByConfigurationEntry.getValue();
					for (LoadRequest loadRequest : loadRequestsByConfiguration) {
						IConnection connection = loadRequest.getConnection();
						if (!existingConnectionsWithWarnings.contains(connection) &&
								(connection instanceof IWorkspaceConnection)) {
							IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) connection;
							// No warning is raised when the last load is unknown or matches this
							// host and sandbox root.
							if (!sameLoadLocation(workspaceConnection, sandbox)) {
								MultipleSandboxLoad aResult = new MultipleSandboxLoad(configuration, workspaceConnection);
								results.put(connection, aResult);
							}
						}
					}
				}
			}
		}
		
		return results.values();
	}
	
	/**
	 * Returns true when either the last load host or the last load path is null, so a connection
	 * with no recorded load never warns. Otherwise host and root path must both match as strings;
	 * for example, a last load path of /ws with a sandbox root of /ws on the same host counts as
	 * the same location, while a root of /ws2 does not.
	 */
	private boolean sameLoadLocation(IWorkspaceConnection connection, ISandbox sandbox) {
		String lastLoadHost = connection.getLastLoadHost();
		String lastLoadPath = connection.getLastLoadPath();
		if (lastLoadHost == null || lastLoadPath == null) {
			return true;
		}
		String hostName = connection.getHostName();
		String loadPath = sandbox.getRoot().toString();
		return lastLoadHost.equals(hostName) && lastLoadPath.equals(loadPath);
	}

	/**
	 * Returns the union of configuration keys over every sandbox and connection stored by
	 * setRequests.
	 */
	protected final Set<ConfigurationFacade> getAffectedConfigurations() {
		Set<ConfigurationFacade> configurationsAffected = new HashSet<ConfigurationFacade>();
		for (Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection : requestsByCFA.values()) {
			for (Map<ConfigurationFacade, Set<LoadRequest>> requestsByConfig : requestsByConnection.values()) {
				configurationsAffected.addAll(requestsByConfig.keySet());
			}
		}
		return configurationsAffected;
	}

	protected final Map<ConfigurationFacade, Set<ISandbox>> getConfigurationSandboxes(
			Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress)
			throws FileSystemException {
		// Each configuration takes one unit of progress, and its sandboxes are copied into a new
		// set so the caller can add to it.
		SubMonitor monitor = SubMonitor.convert(progress, affectedConfigurations.size());
		Map<ConfigurationFacade, Set<ISandbox>> result = new HashMap<ConfigurationFacade, Set<ISandbox>>();
		for (ConfigurationFacade configuration : affectedConfigurations) {
			Collection<ISandbox> sandboxes = SharingManager.getInstance().getSandboxes(configuration, monitor.newChild(1));
			result.put(configuration, new HashSet<ISandbox>(sandboxes));
		}
		return result;
	}

	/**
	 * Fills two maps owned by the caller, and only when a copy file area exists at the sandbox
	 * root. Shares with a sharing descriptor go into existingShares, grouped by repository id,
	 * connection and component, then keyed by root versionable item id, so a later share with the
	 * same root replaces an earlier one. Every share, with or without a descriptor, goes into
	 * allShares under the sandbox root joined with the share's path.
	 */
	protected final void organizeShares(ISandbox sandbox, Map<ILocation, IShare> allShares,
			Map<RepoIdConnectionComponentTriple, Map<UUID, IShare>> existingShares, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;
		if (cfaManager.copyFileAreaExists(sandbox.getRoot(), 1)) {
			IShare[] shares = sandbox.allShares(monitor);
			for (IShare share : shares) {
				if (share.getSharingDescriptor() != null) {
					ISharingDescriptor shareDesc = share.getSharingDescriptor();
					RepoIdConnectionComponentTriple descriptor =
							new RepoIdConnectionComponentTriple(
									shareDesc.getRepositoryId(), shareDesc.getConnectionHandle(), shareDesc.getComponent());
					Map<UUID, IShare> sharesForDescriptor = existingShares.get(descriptor);
					if (sharesForDescriptor == null) {
						sharesForDescriptor = new HashMap<UUID, IShare>();
						existingShares.put(descriptor, sharesForDescriptor);
					}
					sharesForDescriptor.put(shareDesc.getRootVersionable().getItemId(), share);
				}
				// Fill out allShares
				ILocation path = sandbox.getRoot().append(share.getPath());
				allShares.put(path, share);
			}
		}
	}

	/**
	 * Returns full items keyed by component item id and then by versionable item id. Any
	 * connection that is not a workspace connection is treated as a baseline connection, and in
	 * both branches the fetch uses 10 units of the given monitor.
	 */
	protected final Map<UUID, Map<UUID, ? extends IVersionable>> fetchCompleteItems(
			IConnection connection, List<IComponentHandle> interestingComponents,
			List<List<? extends IVersionableHandle>> interestingVersionables, SubMonitor progress)
			throws TeamRepositoryException {
		Map<UUID, Map<UUID, ? extends IVersionable>> fullVersionables;
		if (!(connection instanceof IWorkspaceConnection)) {
			IConfiguration configuration = ((IBaselineConnection)connection).configuration();
			// A baseline connection must have exactly one component, and only the first list of
			// versionables is fetched.
			if (interestingComponents.size() != 1) {
				throw new IllegalStateException("There should be just 1 component in a baseline connection"); //$NON-NLS-1$
			}
			List<? extends IVersionableHandle> versionablesToGet = interestingVersionables.get(0);
			List<IFolder> fullFoldersRetrieved = configuration.fetchCompleteItems(versionablesToGet, progress.newChild(10));
			Iterator<IFolder> iFullFoldersRetrieved = fullFoldersRetrieved.iterator();
			
			Map<UUID, IFolder> fullFoldersForComponent = new HashMap<UUID, IFolder>();
			fullVersionables = new HashMap<UUID, Map<UUID, ? extends IVersionable>>(1);
			// The key is the baseline configuration's own component item id, not the handle passed
			// in interestingComponents.
			fullVersionables.put(configuration.component().getItemId(), fullFoldersForComponent);
			// Fetched folders are paired with the requested handles by position: handles [h1, h2]
			// with folders [f1, f2] give h1's item id mapped to f1 and h2's item id mapped to f2.
			for (IVersionableHandle versionableHandle : versionablesToGet) {
				IFolder folder = iFullFoldersRetrieved.next();
				fullFoldersForComponent.put(versionableHandle.getItemId(), folder);
			}
		} else {
			fullVersionables =
					((IWorkspaceConnection)connection).configuration().
						fetchCompleteItems(interestingComponents, interestingVersionables, progress.newChild(10));
		}
		return fullVersionables;
	}

	/**
	 * Returns the live field, so reasons added later through addInvalidLoadLocation show up in a
	 * map the caller already holds.
	 */
	@Override
	public final Map<ILoadRequest, IInvalidLoadLocation> getInvalidLoadLocations() {
		return invalidLoadLocations;
	}
}
