/*
 * Collects load requests keyed by sandbox, then connection, then configuration (a connection with
 * a component, or a baseline), and later turns them into load locations that load mutators
 * download into each sandbox. Callers add requests with requestLoad, requestLoadAs or
 * requestReLoad, may remove some, and then run the operation. execute takes a read lock on the
 * affected configurations, then the file system lock, then one copy file area lock per sandbox,
 * and only then evaluates and loads. Evaluation skips any unregistered sandbox whose root overlaps
 * another registered or requested sandbox and records its requests as invalid. After loading, or
 * after any failure, each requested sandbox with an existing copy file area has its metadata
 * synced before the locks are released.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.ILoadRule;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The following are not validated
 *    a) depth
 *    b) out of sync shares
 *    c) duplicates
 */
public class NonValidatingLoad extends FileSystemOperation {

	/*
	 * All the user input.
	 */
	private    HashMap<ISandbox, HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>>> requestsByCFA;
	/**
	 * Sandboxes whose copy file area metadata is synced at the end of execute; every requested
	 * sandbox is added there. It is only assigned in the constructor, so sandboxes from an earlier
	 * execute stay in it.
	 */
	private    HashSet<ISandbox> 												copyFileAreasAffected;
	/**
	 * Passed to getFileTreeByVersionable for every configuration that is loaded; it stays null
	 * unless setSychronizationInfo is called.
	 */
	private    ISynchronizationInfo 										 	synchronizationInfo;
	/**
	 * The same handler given to the superclass, and later handed to every load mutator so that
	 * load problems are reported through it.
	 */
	private final LoadDilemmaHandler								  dilemmaHandler;
	/**
	 * Replaced with an empty set by each evaluation and passed to every mutator through
	 * configureShareRemoval.
	 */
	private   HashSet<IRemovedShare>								  sharesToRemove = new HashSet<IRemovedShare>();
	/**
	 * Keyed by request, so a request found invalid appears at most once; it is rebuilt by each
	 * evaluation.
	 */
	private   HashMap<ILoadRequest, InvalidLoadLocation> 		invalidLoadLocations = new HashMap<ILoadRequest, InvalidLoadLocation>();
	/*
	 * All the outputs of the evaluation.
	 */
	private   HashSet<LoadLocation>                    treesToLoad;
	@SuppressWarnings("unused")
	private   HashMap<ILocation, ICollision> 				  collisions;
	@SuppressWarnings("unused")
	private   HashMap<ILocation, IShareableToLoad> 	  newItems;
	@SuppressWarnings("unused")
	private   ArrayList<ILoadOverlap> 						  loadOverLaps;
	@SuppressWarnings("unused")
	private   ArrayList<IShareOutOfSync>						  sharesOutOfSync;

	/**
	 * Load options handed unchanged to each mutator's configureLoad call.
	 */
	private int options;

	/**
	 * Listener passed to load and from there to every mutator; null unless setDownloadListener was
	 * called.
	 */
	private IDownloadListener downloadMonitor;
	
	/**
	 * A null handler is replaced by the default handler for both the superclass and
	 * dilemmaHandler, so both always refer to the same non-null handler.
	 */
	public NonValidatingLoad(LoadDilemmaHandler problemHandler) {
		super(problemHandler == null ? LoadDilemmaHandler.getDefault() : problemHandler);
		
		dilemmaHandler = problemHandler == null ? LoadDilemmaHandler.getDefault() : problemHandler;
		requestsByCFA = new HashMap<ISandbox, HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>>>();
		treesToLoad   = new HashSet<LoadLocation>();
		sharesToRemove = new HashSet<IRemovedShare>();
		copyFileAreasAffected = new HashSet<ISandbox>();
	}
	
	/**
	 * Requests that an item in a configuration be loaded.
	 * @param sandbox					 The sandbox where the load will occur.
	 * @param relativeLoadPath The parent location relative to the sandbox where the load will take place.
	 * @param workspaceConnection The stream to load from.
	 * @param component					 The component in the stream to load.
	 * @param itemsToLoad			 The root versionables of the items to load.
	 */
	public void requestLoad(ISandbox               sandbox, 
							IRelativeLocation 		   	 relativeLoadPath,
						    IWorkspaceConnection   		 workspaceConnection, 
						    IComponentHandle             component, 
			  Collection<? extends IVersionableHandle> itemsToLoad) {
		
		// Validation runs first, so a bad argument throws before anything is stored and no partial
		// request set is left behind.
		validateRequestToLoad(sandbox, relativeLoadPath, workspaceConnection, component, itemsToLoad);
		recordRequestToLoad(sandbox, relativeLoadPath, workspaceConnection, component, itemsToLoad);
	}
	
	/**
	 * Request load for a snapshot
	 * @param sandbox
	 * @param relativeLoadPath
	 * @param baselineConnection
	 * @param itemsToLoad
	 */
	public void requestLoad(ISandbox               sandbox, 
							IRelativeLocation 		   	 relativeLoadPath,
							IBaselineConnection       	 baselineConnection, 
						    Collection<? extends IVersionableHandle> itemsToLoad) {
		// This null check must come before the getComponent calls below, which would otherwise
		// throw NullPointerException before validation runs.
		if (baselineConnection == null) {
			throw new IllegalArgumentException();
		}
		// The component comes from the baseline itself, and the baseline connection becomes the
		// connection key for the recorded requests.
		validateRequestToLoad(sandbox, relativeLoadPath, baselineConnection, baselineConnection.getComponent(), itemsToLoad);
		recordRequestToLoad(sandbox, relativeLoadPath, baselineConnection, baselineConnection.getComponent(), itemsToLoad);
	}
	
	/**
	 * Add the load operations described by the {@link ILoadRule}s
	 * @param sandbox The sandbox where the load will occur.
	 * @param relativeLoadPath The parent location relative to the sandbox where the load will take place.
	 * @param loadRules the load rules that specify the items to load
	 * @param progress
	 * @throws TeamRepositoryException
	 */
	public void requestLoad(ISandbox sandbox, IRelativeLocation relativeLoadPath, Collection<ILoadRule> loadRules, IProgressMonitor progress) throws TeamRepositoryException {
		// Unlike the other requestLoad overloads, each rule's values go straight to
		// recordRequestToLoad without passing through validateRequestToLoad.
		if (loadRules == null) {
			throw new IllegalArgumentException();
		}
		// One unit of work per rule; each rule resolves its items with a one-unit child monitor,
		// so for 4 rules each rule gets a quarter of the progress.
		SubMonitor monitor = SubMonitor.convert(progress, loadRules.size());
		for (ILoadRule loadRule : loadRules) {
			recordRequestToLoad(sandbox,relativeLoadPath, loadRule.getWorkspaceConnection(), loadRule.getComponent(), loadRule.getItemsToLoad(monitor.newChild(1)));
		}
	}
	
	/**
	 * Throws IllegalArgumentException, with no message, for a null sandbox, connection, component,
	 * item collection or item. relativeLoadPath is not checked, so a null path is accepted. An
	 * empty item collection passes and is then ignored by recordRequestToLoad.
	 */
	private void validateRequestToLoad(ISandbox              sandbox, 
									IRelativeLocation			relativeLoadPath,
		  							IConnection			   		connection, 
		  							IComponentHandle            component, 
		  Collection<? extends IVersionableHandle> itemsToLoad ) {

		if (sandbox == null) {
			throw new IllegalArgumentException();
		}
		if (connection == null) {
			throw new IllegalArgumentException();
		}
		if (component == null) {
			throw new IllegalArgumentException();
		}
		if (itemsToLoad == null) {
			throw new IllegalArgumentException();
		}
		for (IVersionableHandle handle : itemsToLoad) {
			if (handle == null) {
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Fills the three-level map lazily: sandbox, then connection, then a facade built from
	 * connection and component. An empty item collection creates no map entries, so
	 * getLoadRequests, cfaLockRequests and getAffectedConfigurations never see an empty
	 * configuration. Requests are kept in a HashSet, so whether repeated requests collapse depends
	 * on LoadRequest equality.
	 */
	private void recordRequestToLoad(ISandbox sandbox, IRelativeLocation relativeLoadPath, 
									IConnection stream, IComponentHandle component, Collection<? extends IVersionableHandle> itemsToLoad) {
		ConfigurationFacade descriptor = new ConfigurationFacade(stream, component);
		if (!itemsToLoad.isEmpty()) {
			HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(sandbox);
			if (requestsByConnection == null) {
				requestsByConnection = new HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>();
				requestsByCFA.put(sandbox, requestsByConnection);
			}	
			HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig = requestsByConnection.get(stream);
			if (requestsByConfig == null) {
				requestsByConfig = new HashMap<ConfigurationFacade, Set<LoadRequest>>();
				requestsByConnection.put(stream, requestsByConfig);
			}
			Set<LoadRequest> requests = requestsByConfig.get(descriptor);
			if (requests == null) {
				requests = new HashSet<LoadRequest>();
				requestsByConfig.put(descriptor, requests);
			}
			for (IVersionableHandle handle : itemsToLoad) {
				// The empty alternative name means the item loads under its own name;
				// getElementsToLoad treats only a non-empty name as a rename. The last argument is
				// false, while requestReLoad passes true.
				LoadRequest request = new LoadRequest(sandbox, relativeLoadPath,"", stream, component, handle, false);
				requests.add(request);
			}
		}
	}

	/**
	 * Specifies a collection of shares that should be reloaded.  The sharing descriptor for each of the shares must be a valid descriptor.
	 * 	@param sharesToReload The collection of shares to reload
	 *  @param resolver The repository resolver.
	 */
	public void requestReLoad(Collection<IShare> sharesToReload, IRepositoryResolver resolver, IProgressMonitor progress) throws TeamRepositoryException {
		// One unit of work per share, used when resolving each share's connection.
		SubMonitor monitor = SubMonitor.convert(progress, sharesToReload.size());
		// A null or empty collection is rejected. Every share is checked for null before any is
		// recorded, so one null share leaves the request maps unchanged.
		if (sharesToReload == null || sharesToReload.isEmpty()) {
			throw new IllegalArgumentException();
		}
		for (IShare share : sharesToReload) {
			if (share == null) {
				throw new IllegalArgumentException();
			}
		}
		for (IShare share : sharesToReload) {
			ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
			// The repository is resolved from the descriptor's repository id, and the facade is
			// built from that repository and the sharing descriptor. The connection used as the
			// map key is obtained from the facade.
			ConfigurationFacade configurationDescriptor = new ConfigurationFacade(resolver.getRepoFor(null, sharingDescriptor.getRepositoryId()), sharingDescriptor);
			IConnection connection = configurationDescriptor.getConnection(monitor.newChild(1));
			// Requests are filed under the share's own sandbox and the resolved connection, using
			// the same lazy creation of map levels as recordRequestToLoad.
			HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(share.getSandbox());
			if (requestsByConnection == null) {
				requestsByConnection = new HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>();
				requestsByCFA.put(share.getSandbox(), requestsByConnection);
			}
			HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig = requestsByConnection.get(connection);
			if (requestsByConfig == null) {
				requestsByConfig = new HashMap<ConfigurationFacade, Set<LoadRequest>>();
				requestsByConnection.put(connection, requestsByConfig);
			}
			Set<LoadRequest> requests = requestsByConfig.get(configurationDescriptor);
			if (requests == null) {
				requests = new HashSet<LoadRequest>();
				requestsByConfig.put(configurationDescriptor, requests);
			}
			// The share is reloaded into its parent folder under its current name. For example, a
			// share at path a/b/proj becomes a request with load path a/b and alternative name
			// proj, so the root lands where it already is even if the item's own name differs.
			IRelativeLocation localCopyFileAreaPath = share.getPath().getParent();
			String alternativeName = share.getPath().getName();
			// Load Relative parent path
			requests.add(new LoadRequest(share.getSandbox(), localCopyFileAreaPath,alternativeName, connection, sharingDescriptor.getComponent(), sharingDescriptor.getRootVersionable(), true));
		}
	}

	/**
	 * This is same as {@link #requestLoadAs(ISandbox, IRelativeLocation, String, IWorkspaceConnection, IComponentHandle, IVersionableHandle)} but with
	 * a BaselineConnection 
	 * 	@param sandbox The sandbox where the load will occur.
	 *  @param relativeLoadPath The parent location relative to the sandbox where the load will take place.
	 *  @param alternativeName The alternative name in the filesystem to load to.
	 *  @param baselineConnection The baseline to load the item from
	 *  @param itemToLoad The handle to the item to load as a different name.
	 */
	public void requestLoadAs(ISandbox                     sandbox, 
							  IRelativeLocation             relativeLoadPath, 
							  String 			            alternativeName, 
							  IBaselineConnection           baselineConnection, 
					          IVersionableHandle            itemToLoad) {
		// Checked before getComponent is called; validation then wraps the single item in a list,
		// so a null item is also rejected.
		if (baselineConnection == null) {
			throw new IllegalArgumentException();
		}
		validateRequestToLoad(sandbox, relativeLoadPath, baselineConnection, baselineConnection.getComponent(), Collections.singletonList(itemToLoad));
		// Same lazy map creation as recordRequestToLoad, except that the alternative name given by
		// the caller is kept in the request.
		HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(sandbox);
		if (requestsByConnection == null) {
			requestsByConnection = new HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>();
			requestsByCFA.put(sandbox, requestsByConnection);
		}
		
		HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig = requestsByConnection.get(baselineConnection);
		if (requestsByConfig == null) {
			requestsByConfig = new HashMap<ConfigurationFacade, Set<LoadRequest>>();
			requestsByConnection.put(baselineConnection, requestsByConfig);
		}
		
		// The configuration key here is built from the baseline alone, not from a connection and
		// component pair.
		ConfigurationFacade descriptor = new ConfigurationFacade(baselineConnection);
		Set<LoadRequest> requests = requestsByConfig.get(descriptor);
		if (requests == null) {
			requests = new HashSet<LoadRequest>();
			requestsByConfig.put(descriptor, requests);
		}
		// The baseline supplies the component, matching the component used in validation above.
		LoadRequest request = new LoadRequest(sandbox, relativeLoadPath, alternativeName, baselineConnection, baselineConnection.getComponent(), itemToLoad, false);
		requests.add(request);
	}
	
	/**
	 * Requests that an item in a configuration be loaded with a different name on disk.
	 * @param sandbox					 The sandbox where the load will occur.
	 * @param relativeLoadPath The parent location relative to the sandbox where the load will take place.
	 * @param alternativeName The alternative name in the filesystem to load to.
	 * @param workspaceConnection The stream to load from.
	 * @param component					 The component in the stream to load.
	 * @param itemToLoad The handle to the item to load as a different name.
	 */
	public void requestLoadAs(ISandbox                     sandbox, 
			  				  IRelativeLocation             relativeLoadPath, 
			  				  String 			            alternativeName, 
							  IWorkspaceConnection          workspaceConnection, 
							  IComponentHandle              component, 
							  IVersionableHandle            itemToLoad) {
		// Checked here so that a null connection fails with IllegalArgumentException before
		// anything is stored; validation also rejects a null component or item.
		if (workspaceConnection == null) {
			throw new IllegalArgumentException();
		}
		validateRequestToLoad(sandbox, relativeLoadPath, workspaceConnection, component, Collections.singletonList(itemToLoad));
		HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(sandbox);
		if (requestsByConnection == null) {
			requestsByConnection = new HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>();
			requestsByCFA.put(sandbox, requestsByConnection);
		}
		
		HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig = requestsByConnection.get(workspaceConnection);
		if (requestsByConfig == null) {
			requestsByConfig = new HashMap<ConfigurationFacade, Set<LoadRequest>>();
			requestsByConnection.put(workspaceConnection, requestsByConfig);
		}
		
		// The facade uses the same connection and component pair as requestLoad, so renamed and
		// plainly named items from one component share a request set.
		ConfigurationFacade descriptor = new ConfigurationFacade(workspaceConnection, component);
		Set<LoadRequest> requests = requestsByConfig.get(descriptor);
		if (requests == null) {
			requests = new HashSet<LoadRequest>();
			requestsByConfig.put(descriptor, requests);
		}
		// The alternative name is stored as given; only a non-empty name makes getElementsToLoad
		// load the item under another name.
		LoadRequest request = new LoadRequest(sandbox, relativeLoadPath, alternativeName, workspaceConnection, component, itemToLoad, false);
		requests.add(request);
	}
	

	/**
	 * Returns all the load requests that have been added to this operation 
	 * @see #evaluateLoadRequests(IProgressMonitor)
	 */
	public Collection<ILoadRequest> getLoadRequests() {
		// Builds a fresh list on every call and wraps it, so the caller cannot change it and later
		// changes to the requests are not reflected. Order follows HashMap iteration and is
		// unspecified.
		ArrayList<ILoadRequest> allRequests = new ArrayList<ILoadRequest>();
		for (HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection : requestsByCFA.values()) {
			for (HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig : requestsByConnection.values()) {
				for (Set<LoadRequest> requests : requestsByConfig.values()) {
					allRequests.addAll(requests);
				}
			}
		}
		return Collections.unmodifiableCollection(allRequests);
	}
	
	/**
	 * Evaluates the requests that are passed into this load. Calls to getInvalidLoadLocations()
	 * are valid after this method has been executed. 
	 * @throws TeamRepositoryException 
	 * @throws OperationCanceledException if the operation is canceled.
	 */
	public void evaluateLoadRequests(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException  {
		SubMonitor         monitor;
		HashMap<IShare, IConnection> sharesToVerifyInSync;
		
		// 100 units per sandbox, of which each evaluated sandbox uses 90; the rest is used up by
		// done. For example, 2 sandboxes give 200 units.
		monitor               = SubMonitor.convert(progress, 100 * requestsByCFA.size());
		// The results are reset on every call, so evaluating twice does not accumulate locations,
		// removed shares or invalid locations.
		treesToLoad           = new HashSet<LoadLocation>();
		sharesToRemove        = new HashSet<IRemovedShare>();
		invalidLoadLocations  = new HashMap<ILoadRequest, InvalidLoadLocation>();
		sharesToVerifyInSync  = new HashMap<IShare, IConnection>();
		// A snapshot of the registered sandboxes, used in the overlap check for every requested
		// sandbox.
		HashSet<ISandbox> allCopyFileAreas = new HashSet<ISandbox>();
		allCopyFileAreas.addAll(SharingManager.getInstance().getRegisteredSandboxes());
		for(Map.Entry<ISandbox, HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>>> entry : requestsByCFA.entrySet()) {
			// A sandbox that fails the overlap check contributes no locations; its requests appear
			// only in getInvalidLoadLocations.
			if (validateCopyFileAreas(entry.getKey(), entry.getValue(), allCopyFileAreas)) {
				getElementsToLoad(entry.getKey(), entry.getValue(), sharesToVerifyInSync, monitor.newChild(90));
			}
		}
		// Cancellation is checked only after every sandbox has been evaluated.
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		monitor.done();	
	}

	/**
	 * Records the requests of an unregistered sandbox as invalid if it overlaps another copy file area.
	 * @param sandbox
	 * @param requestsByConnection
	 * @param allCopyFileAreas 
	 * @return false if the sandbox overlaps another copy file area
	 */
	private boolean  validateCopyFileAreas(ISandbox sandbox,HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>> requestsByConnection, HashSet<ISandbox> allCopyFileAreas) {
 
		// A sandbox that is already registered passes without any overlap check.
		if (!allCopyFileAreas.contains(sandbox)) {
			Set<ISandbox> copyFileAreasOverlapped = new HashSet<ISandbox>();
			for(ISandbox otherSandbox : allCopyFileAreas) {
				// Roots overlap when either one is a prefix of the other, which includes equal
				// roots. For example, a new sandbox at /ws/sub overlaps a registered one at /ws.
				if (sandbox.getRoot().isPrefixOf(otherSandbox.getRoot()) || otherSandbox.getRoot().isPrefixOf(sandbox.getRoot())) {
					copyFileAreasOverlapped.add(otherSandbox);
				}
			}
			// Other sandboxes requested in this same operation also count, so two new nested
			// sandboxes each find the other and both are rejected.
			for (ISandbox otherSandbox : requestsByCFA.keySet()) { 
				if (!sandbox.equals(otherSandbox)) {
					if (sandbox.getRoot().isPrefixOf(otherSandbox.getRoot()) || otherSandbox.getRoot().isPrefixOf(sandbox.getRoot())) {
						copyFileAreasOverlapped.add(otherSandbox);
					}
				}
			}
			// Every request of the sandbox, across all connections and configurations, is marked
			// invalid, each listing all overlapped areas.
			if (!copyFileAreasOverlapped.isEmpty()) {
				for (HashMap<ConfigurationFacade, Set<LoadRequest>> requestByConfiguration : requestsByConnection.values()) {
					for (Set<LoadRequest> loadRequests :  requestByConfiguration.values()) {
						for (ILoadRequest loadRequest : loadRequests) {
							InvalidLoadLocation invalidLoadLocation = new InvalidLoadLocation(loadRequest);
							invalidLoadLocation.addCopyFileAreaPaths(copyFileAreasOverlapped);
							invalidLoadLocations.put(loadRequest,invalidLoadLocation);
						}
					}
				}
				return false;
			}
		} 
		return true;
	}
	

	/**
	 * Removes requests that were added with the load operation either by requestLoad or requestLoadAs
	 */
	public void removeLoadRequests(Collection<ILoadRequest> requestsToRemove) {
		// Only a null collection is rejected; requests that are not found are silently ignored.
		if (requestsToRemove == null) {
			throw new IllegalArgumentException();
		}
		for (ILoadRequest request : requestsToRemove) {
			HashMap<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>> requestsByConnection = requestsByCFA.get(request.getSandbox());
			if (requestsByConnection != null) {
				// The key is rebuilt from the request's connection and component, so a request is
				// found only if this facade equals the one it was stored under.
				ConfigurationFacade descriptor = new ConfigurationFacade(request.getConnection(), request.getComponent());
				HashMap<ConfigurationFacade, Set<LoadRequest>> requestsByConfig = requestsByConnection.get(request.getConnection());
				if (requestsByConfig != null) {
					Set<LoadRequest> requests = requestsByConfig.get(descriptor);
					if (requests != null) {
						requests.remove(request);
						// Emptied levels are pruned from the bottom up, so no sandbox or
						// connection remains without requests and cfaLockRequests does not lock a
						// sandbox that has nothing left to load.
						if (requests.isEmpty()) {
							requestsByConfig.remove(descriptor);
							if (requestsByConfig.isEmpty()) {
								requestsByConnection.remove(request.getConnection());
								if (requestsByConnection.isEmpty()) {
									requestsByCFA.remove(request.getSandbox());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/** 
	 * Returns a collection of load locations that are invalid. 
	 * Meaning the sandbox of the request overlaps another copy file area and
	 * the request will therefore not be carried out.
	 */
	public Collection<InvalidLoadLocation> getInvalidLoadLocations() {
		// The wrapper shows the values of the current map, and evaluation replaces that map, so a
		// collection obtained before an evaluation keeps showing the old results.
		return  Collections.unmodifiableCollection(invalidLoadLocations.values());
	}
	
	/**
	 * Sets the synchronization info for a load.
	 * @param synchronizationInfo The synchronization info for the load operation.
	 */
	public void setSychronizationInfo(ISynchronizationInfo synchronizationInfo) {
		// Stored for use in load; it should be set before execute runs.
		this.synchronizationInfo = synchronizationInfo;
	}

	/**
	 * Set the download listener
	 * @param downloadListener
	 */
	public void setDownloadListener(IDownloadListener downloadListener) {
		// Stored for use in load; it should be set before execute runs.
		this.downloadMonitor = downloadListener;
	}

	@Override
	protected final void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Computed before any lock is taken, from the requests present at that moment; these
		// configurations get the workspace read lock.
		final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations();
		IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				try {
					// Built inside the runnable, so the copy file area locks are requested only
					// while the file system lock is held.
					List<ICopyFileAreaLockRequest> lockRequests = cfaLockRequests();
					// Progress split of 100 units: 1 to lock, 2 to evaluate, 84 to load and 1 to
					// release; done consumes the rest.
					ICopyFileAreasLock copyFileAreaLock =  ICopyFileAreaManager.instance.lock(lockRequests, progress.newChild(1));
					try {	
						try {
							evaluateLoadRequests(progress.newChild(2));
							load(downloadMonitor, progress.newChild(84));
						} catch (Throwable e) {
							// All requested sandboxes are added before syncing, including those
							// marked invalid; getExistingCopyFileArea returns null for a root with
							// no existing area, and those are skipped.
							copyFileAreasAffected.addAll(requestsByCFA.keySet());
							for (ISandbox sandbox : copyFileAreasAffected) {
								ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
								if (cfa != null) {
									cfa.syncMetaData();
								}
							}
							throw e;
						} 
						// The success path repeats the same sync for every requested sandbox.
						copyFileAreasAffected.addAll(requestsByCFA.keySet());
						for (ISandbox sandbox : copyFileAreasAffected) {
							ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
							if (cfa != null) {
								cfa.syncMetaData();
							}
						}
					} finally {
						// Released in finally, so the copy file area lock is freed even if a
						// metadata sync throws.
						copyFileAreaLock.release(progress.newChild(1));
						progress.done();
					}
				} catch(FileSystemException e) {
					throw new InvocationTargetException(e);
				} catch (TeamRepositoryException e) {
					throw new InvocationTargetException(e);
				} catch (OperationCanceledException e) {
					throw new InterruptedException();
				}
			}
		};
		// Locks are taken in this order: workspace read lock on configurations (1 unit), then the
		// file system lock with the runnable (99 units). They are released in reverse order.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		FlowNodeLock jazzWorkspaceLock = WorkspaceLockUtil.acquireReadForConfigurations(affectedConfigurations, progress.newChild(1));
		try {
			runWithinFileSystemLock(runnableWithProgress, Messages.LoadOperation_18, progress.newChild(99));
		} finally {
			WorkspaceLockUtil.release(jazzWorkspaceLock);
		}
		progress.done();
	}

	/**
	 * @return one lock request per requested sandbox, covering all its configurations
	 */
	private List<ICopyFileAreaLockRequest> cfaLockRequests() {
		// One lock request per sandbox root, covering the configurations of all its connections;
		// the flag passed to getLockRequest is true for every request.
		ICopyFileAreaManager.ICopyFileAreaLockRequestFactory lockFactory = ICopyFileAreaManager.instance.lockRequestFactory();
		List<ICopyFileAreaLockRequest> requests = new ArrayList<ICopyFileAreaLockRequest>();					
		for(Map.Entry<ISandbox, HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>>> requestsByConnection : requestsByCFA.entrySet()) {
			Set<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
			ILocation copyFileAreaRoot = requestsByConnection.getKey().getRoot();
			for (HashMap<ConfigurationFacade,Set<LoadRequest>> requestsByConfigurations : requestsByConnection.getValue().values()) {
				configurations.addAll(requestsByConfigurations.keySet());
			}
			requests.add(lockFactory.getLockRequest(copyFileAreaRoot, configurations, true));
		}
		return requests;
	}

	/**
	 * @return all configurations that have load requests
	 */
	final protected Set<ConfigurationFacade> getAffectedConfigurations() {
		// A set, so a configuration requested in several sandboxes or through several connections
		// appears once.
		HashSet<ConfigurationFacade> configurationsAffected = new HashSet<ConfigurationFacade>();
		for (HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>> requestsByConnection : requestsByCFA.values()) {
			for (HashMap<ConfigurationFacade,Set<LoadRequest>> requestsByConfig : requestsByConnection.values()) { 
				configurationsAffected.addAll(requestsByConfig.keySet());   
			}
		}
		return configurationsAffected;			
	}
	
	/**
	 * Downloads the requested items into the sandbox.
	 * @param downloadMonitor
	 * @param reporter
	 */
	protected void load(IDownloadListener downloadMonitor, IProgressMonitor reporter) throws TeamRepositoryException, FileSystemException {	
		SubMonitor     subProgress;
		
		// Three units per tree: one for fetching its share of the file tree and two for its
		// mutator. For example, 4 trees give 12 units, and a configuration with 3 of them uses 3
		// for the fetch and 6 for the mutator.
		subProgress = SubMonitor.convert(reporter, treesToLoad.size() * 3);
		subProgress.setTaskName(Messages.LoadOperation_9);
		subProgress.beginTask(Messages.LoadOperation_10, treesToLoad.size() * 3);
		
		// iterate over all trees to load and group them by connection and component
		int configCount = 0;
		// Trees are regrouped by sandbox and by connection and component facade; configCount
		// counts distinct groups so progress can read as configuration i of configCount.
		HashMap<ISandbox, HashMap<ConfigurationFacade, ArrayList<ILoadLocation>>> toLoad = new HashMap<ISandbox, HashMap<ConfigurationFacade, ArrayList<ILoadLocation>>>();
		for (LoadLocation loadLocation : treesToLoad) {
			HashMap<ConfigurationFacade, ArrayList<ILoadLocation>> componentsToLoad = toLoad.get(loadLocation.getSandbox());
			if (componentsToLoad == null) {
				componentsToLoad = new HashMap<ConfigurationFacade, ArrayList<ILoadLocation>>();
				toLoad.put(loadLocation.getSandbox(), componentsToLoad);
			}
			ConfigurationFacade descriptor = new ConfigurationFacade(loadLocation.getConnection(), loadLocation.getComponent());
			ArrayList<ILoadLocation> itemsToLoad = componentsToLoad.get(descriptor);
			if (itemsToLoad == null) {
				configCount++;
				itemsToLoad = new ArrayList<ILoadLocation>();
				componentsToLoad.put(descriptor, itemsToLoad);
			}
			itemsToLoad.add(loadLocation);
		}
		
		// now load over all components required
		int i = 1;
		for (Map.Entry<ISandbox, HashMap<ConfigurationFacade, ArrayList<ILoadLocation>>> toLoadEntry : toLoad.entrySet()) {
			ISandbox sandbox = toLoadEntry.getKey();
			HashMap<ConfigurationFacade, ArrayList<ILoadLocation>> componentsToLoad = toLoadEntry.getValue();
			for (ArrayList<ILoadLocation> itemsToLoad : componentsToLoad.values()) {
				// The first location supplies the connection and component for its whole group,
				// since the group is keyed by a facade built from those two values.
				ILoadLocation location = itemsToLoad.get(0);
	
				IProgressMonitor dlMonitor = new SubProgressMonitor(subProgress, itemsToLoad.size() * 2);
				// The client library is cast to FileSystemManager to reach its file system
				// service; a different implementation would fail with ClassCastException.
				IFileSystemManager fsm = (IFileSystemManager) location.getConnection().teamRepository().getClientLibrary(IFileSystemManager.class);
				IConnection connection = location.getConnection();
				
				FileSystemServiceProxy fss = ((FileSystemManager)fsm).getFileSystemService();
				
				dlMonitor.setTaskName(NLS.bind(Messages.LoadOperation_11,
						   new Object[] { connection.getName(), location.getComponent().getName(), i, configCount }));
				subProgress.subTask(NLS.bind(Messages.LoadOperation_12, location.getComponent().getName()));
	
				//get a version of the fileTree
				IVersionableHandle[] versionableHandles = new IVersionableHandle[itemsToLoad.size()];
				int j = 0;
				for (ILoadLocation loadLocation : itemsToLoad) {
	        	   versionableHandles[j] = loadLocation.getRootToLoad();
	        	   j++;
				}
				// Fetches one LoadTree covering all roots of the group, passing the
				// synchronization info and a child of one unit per root.
				LoadTree loadTree = fss.getFileTreeByVersionable(connection, location.getComponent(), versionableHandles, -1, true, synchronizationInfo, subProgress.newChild(itemsToLoad.size()));
	       	    // A new mutator is created for each configuration group, each receiving the shared
	       	    // sharesToRemove set and the download listener.
	       	    IFileSystemOperation mutator = getLoadMutator(connection, location.getComponent(),sandbox,itemsToLoad,loadTree,sharesToRemove, dilemmaHandler, downloadMonitor);
	       	    // The download monitor is finished in finally, even if the mutator throws.
	       	    try {
	                  mutator.run(dlMonitor);
	       	    } finally {
		                  dlMonitor.done();
	       	    }
	       	    // Cancellation is checked between configurations, so a configuration already being
	       	    // loaded is finished before the cancel takes effect.
	       	    if (subProgress.isCanceled()) {
	       	    	throw new OperationCanceledException();
	       	    }
				i++;
			}
		}
		subProgress.setTaskName(Messages.LoadOperation_13);
        subProgress.done();
	}
		
	/**
	 * Collects all the elements that need to be loaded.
	 * @param requestsByConnection
	 * @param sharesToVerifyInSync
	 * @param progress
	 * @throws FileSystemException 
	 */
	private void getElementsToLoad(ISandbox sandbox, HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>> requestsByConnection, HashMap<IShare, IConnection> sharesToVerifyInSync, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
		// One unit goes to fetching components; the remainder is reset to one unit per connection.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		monitor.setTaskName(Messages.LoadOperation_14);
		HashMap<IShare, IConnection>  reassignedShareFlows = new HashMap<IShare, IConnection>();
		HashMap<UUID, IComponent>     components           = new HashMap<UUID, IComponent>();
		// Fills components with full component items for every request of this sandbox, keyed by
		// item id, before any location is built.
		fetchInfoForLoadEvaluation(requestsByConnection, components, monitor.newChild(1));
		HashMap<LoadRequest, LoadLocation> locationsInSandbox = new HashMap<LoadRequest, LoadLocation>();
		
		monitor.setWorkRemaining(requestsByConnection.size());
		for(Map.Entry<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>entryByConnection : requestsByConnection.entrySet()) {
			SubMonitor iterProgress = monitor.newChild(1);
			iterProgress.setWorkRemaining(100);
			IConnection key = entryByConnection.getKey();
			HashMap<ConfigurationFacade, Set<LoadRequest>> requestsForConnection = entryByConnection.getValue();
			HashMap<ConfigurationFacade, Set<LoadLocation>> toLoadForConnection = new HashMap<ConfigurationFacade, Set<LoadLocation>>();
			for(Map.Entry<ConfigurationFacade, Set<LoadRequest>>  toLoadByConfig : requestsForConnection.entrySet()) {
				ConfigurationFacade key1 = toLoadByConfig.getKey();
				for (LoadRequest request : toLoadByConfig.getValue()) {
					// An empty alternative name leaves loadName null and the rename flag false;
					// any non-empty name is used as the name on disk.
					boolean isLoadWithAnotherName = false;
					String loadName = null;
					if (request.getAlternativeName().length() > 0) {
						loadName = request.getAlternativeName();
						isLoadWithAnotherName = true;
					} 
					// The component handle is swapped for the full component fetched above, looked
					// up by item id.
					LoadLocation location =new LoadLocation(request.getSandbox(), request.getRelativeLoadPath(), loadName, request.getConnection(), components.get(request.getComponent().getItemId()), request.getVersionableToLoad(), isLoadWithAnotherName);
					locationsInSandbox.put(request, location);
				}
			}
			// locationsInSandbox holds the locations of every connection handled so far in this
			// sandbox, and all of them are added to treesToLoad on each pass.
			iterProgress.setWorkRemaining(locationsInSandbox.size());
			for(Map.Entry<LoadRequest, LoadLocation> entry : locationsInSandbox.entrySet()) {
				LoadLocation loadLocation = entry.getValue();
				treesToLoad.add(loadLocation);
			}
		}
	}
	
	/**
	 * The components map doubles as a cache: a component already in it is not requested again.
	 * componentsToRetrieve is filled per connection and fetched through that connection's
	 * repository.
	 */
	private void fetchInfoForLoadEvaluation(HashMap<IConnection, HashMap<ConfigurationFacade,Set<LoadRequest>>> requestsByConnection, HashMap<UUID, IComponent> components, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		ArrayList<IComponentHandle> componentsToRetrieve = new ArrayList<IComponentHandle>();
		for (Map.Entry<IConnection, HashMap<ConfigurationFacade, Set<LoadRequest>>>  entry : requestsByConnection.entrySet()) {
			IConnection connection = entry.getKey();
			Map<ConfigurationFacade, Set<LoadRequest>> requestsForConnection = entry.getValue();
			for(Map.Entry<ConfigurationFacade, Set<LoadRequest>>  entryByConfig : requestsForConnection.entrySet()) {
				HashMap<UUID, LoadRequest> uuidsToLoad = new HashMap<UUID, LoadRequest>(); 
				for (LoadRequest request : entryByConfig.getValue()) { 
					// Checked only against components fetched for earlier connections, not against
					// handles already queued for this connection.
					if (!components.containsKey(request.getComponent().getItemId())) {
						componentsToRetrieve.add(request.getComponent());
					}
					uuidsToLoad.put(request.getVersionableToLoad().getItemId(), request);
				}
			}
			// componentsToRetrieve is shared across connections and is cleared after each fetch,
			// so each connection's repository is asked only for the handles gathered for it.
			if (!componentsToRetrieve.isEmpty()) {
				// Fetches complete component items through the item manager of this connection's
				// repository, with a 20-unit child monitor per fetch.
				List<IComponent> fullComponents = connection.teamRepository().itemManager().fetchCompleteItems(componentsToRetrieve, 0, monitor.newChild(20));
				for (IComponent component : fullComponents) {
					components.put(component.getItemId(), component);
				}
				componentsToRetrieve.clear();
			}
		}
	}

	private ILoadMutator getLoadMutator(IConnection connection,IComponent component,ISandbox sandbox,ArrayList<ILoadLocation>itemsToLoad,LoadTree loadTree, Set<IRemovedShare> sharesToRemove,
								LoadDilemmaHandler loadProblemHandler, IDownloadListener downloadMonitor) throws TeamRepositoryException {
		// The mutator comes from SharingManager for this sandbox with the load problem handler; it
		// is configured with the options, the configuration's locations and tree and the listener,
		// then with the share removals.
		ILoadMutator mutator = SharingManager.getInstance().getLoadMutator(sandbox, loadProblemHandler);
		mutator.configureLoad(this.options, connection, component, itemsToLoad, loadTree, downloadMonitor, null);
		mutator.configureShareRemoval(sharesToRemove);
		return mutator;		
	}

}
