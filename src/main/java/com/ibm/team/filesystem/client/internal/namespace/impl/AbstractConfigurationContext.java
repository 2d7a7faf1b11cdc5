/*
 * Adapts a repository configuration, which subclasses supply through getConfiguration, into an
 * item context that answers queries about item states, current items, folder children, paths and
 * history. A map from item UUID to the last known state UUID is shared by getStates, fetchChildren
 * and the protected flush, discard and update helpers, and each of them locks on the map before
 * touching it. When getConfiguration returns null, most queries return empty or deleted results
 * and skip the repository. The root folder id is worked out on first use and then reused.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.AbstractContext;
import com.ibm.team.filesystem.client.internal.namespace.IConfigurationWrapper;
import com.ibm.team.filesystem.client.internal.namespace.IContextHistory;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.SoftValueMap;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractConfigurationContext extends AbstractContext implements IContextHistory, IConfigurationWrapper {

	/**
	 * Set by getRoot the first time it runs with a configuration; nothing in this class resets it
	 * afterwards.
	 */
	private ItemId<IFolder> rootFolder = null;
	/**
	 * Item UUID to last known state UUID; getStates treats a missing entry as a miss and fetches
	 * that item again.
	 */
	private SoftValueMap<UUID, UUID> uuidCache = new SoftValueMap<UUID, UUID>();
	
	public AbstractConfigurationContext(ItemNamespace namespace) {
		super(namespace);
	}
	
	public abstract IConfiguration getConfiguration();
	
	/**
	 * After this, the next getStates call fetches every item it is asked for.
	 */
	protected final void flushStateCache() {
		synchronized(uuidCache) {
			uuidCache.clear();
		}
	}
	
	/**
	 * Returns cached states unless shouldRefresh is set, fetches the rest through RepoFetcher,
	 * then writes every result back into the cache. For example, with A cached, B uncached and no
	 * refresh, A's state comes from the cache and only B is fetched.
	 */
	public <T extends IItem> Map<ItemId<T>, StateId<T>> getStates(Collection<ItemId<T>> itemIds, boolean shouldRefresh, IProgressMonitor rep)
		throws TeamRepositoryException {
		
		Map<ItemId<T>, StateId<T>> result = new HashMap<ItemId<T>, StateId<T>>();
		
		Set<ItemId<T>> toFetch = new HashSet<ItemId<T>>();
		synchronized(uuidCache) {
			for(ItemId<T> next : itemIds) {
				UUID state = uuidCache.get(next.getItemUUID());
				// shouldRefresh ignores any cached state, so every id is fetched.
				if(shouldRefresh || state == null) {
					toFetch.add(next);
					continue;
				}
				
				result.put(next, new StateId<T>(next, state));
			}
		}
		
		IConfiguration configuration = getConfiguration();
		// With no configuration, every requested id gets the deleted state, including ids just
		// answered from the cache, and those deleted states are then cached.
		if(configuration == null) {
			for(ItemId<T> next : itemIds) {
				result.put(next, StateId.getDeletedState(next));
			}
		} else {
			// Only the ids in toFetch go to the repository.
			result.putAll(RepoFetcher.fetchStateIds(configuration, toFetch, shouldRefresh, rep));
		}
		
		// Writes back all results, cache hits included, so fetched and deleted states are
		// available to later calls.
		synchronized(uuidCache) {
			for(StateId<T> next: result.values()) {
				uuidCache.put(next.getItemUUID(), next.getStateUUID());
			}
			
			return result;
		}
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public <T extends IItem> Map<ItemId<T>, T> fetchCurrents(Collection<ItemId<T>> itemIds, FetchProfile profile, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		IConfiguration configuration = getConfiguration();
		// With no configuration the result is an immutable empty map.
		if(configuration == null) return Collections.emptyMap();
		return RepoFetcher.fetchCurrents(configuration, itemIds, shouldRefresh, monitor);
	}
	
	public IConfigurationWrapper getVersionableTree() {
		return this;
	}	
	
	public ItemId<IFolder> getRoot(IProgressMonitor monitor) throws TeamRepositoryException {
		IConfiguration configuration = getConfiguration();
		// With no configuration this returns a null folder id and leaves rootFolder unset, so the
		// lookup is tried again on the next call.
		if(configuration == null) return ItemId.getNullItem(IFolder.ITEM_TYPE);
		if(rootFolder == null) {
			rootFolder = new ItemId<IFolder>(configuration.rootFolderHandle(monitor));
		}
		return rootFolder;
	}
	
	/**
	 * {@inheritDoc}
	 */		
	public String getNameOf(ItemId handle, IProgressMonitor mon) throws TeamRepositoryException {
		SubMonitor rep = SubMonitor.convert(mon, 100);
		
		// Fetches the current item through this context without a refresh and uses 25 of the 100
		// progress units; the cast requires the handle to name a versionable.
		IVersionable item = (IVersionable) ItemFetcher.fetchCurrent(getContext(), handle, FetchProfile.createFullProfile(), false, rep.newChild(25));
		return item.getName();
	}
	
	/**
	 * Besides mapping child names to ids, this fills the state cache with each child's state, so a
	 * later getStates call for those children can skip the repository.
	 */
	public Map<String, ItemId<IVersionable>> fetchChildren(ItemId<IFolder> folder, IProgressMonitor rep) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(rep, 100);
		IConfiguration configuration = getConfiguration();
		if(configuration == null) return Collections.<String, ItemId<IVersionable>>emptyMap();
		
		try {
			Map<String, IVersionableHandle> childEntries = configuration.childEntries((IFolderHandle) folder.toHandle(), progress.newChild(100));
			Map<String, ItemId<IVersionable>> result = NewCollection.hashMap();
			
			synchronized(uuidCache) {
				for(Map.Entry<String, IVersionableHandle> next : childEntries.entrySet()) {
					IVersionableHandle nextVersionable = next.getValue();
					result.put(next.getKey(), new ItemId<IVersionable>(nextVersionable));
					uuidCache.put(nextVersionable.getItemId(), nextVersionable.getStateId());
				}
			}
			
			return result;
		} catch(ItemNotFoundException ex) {
			return NewCollection.hashMap();
		}		
	}

	
	
	
	public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, boolean searchIntermediates, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
  	
		ClientRepositoryUtil.checkCanceled(monitor);
        
		// Loading the change-set history uses 10% of the progress; cancellation is checked before
		// and after it, and a null result gives an empty list.
		EraDescriptor context = getChangeSets(progress.newChild(10));
		if(context == null) return Collections.emptyList();
        ClientRepositoryUtil.checkCanceled(monitor);

        return context.findChangeSetsAffecting(item, maxResults, monitor);
	}
	
	/**
	 * This object serves as its own history, item context and versionable tree.
	 */
	public IContextHistory getHistory() {
		return this;
	}
	
	public IItemContext getContext() {
		return this;
	}		
	
	
	public Collection<ItemId<IChangeSet>> changeSetsInHistory(Collection<ItemId<IChangeSet>> singleton, IProgressMonitor monitor) throws TeamRepositoryException {
		IConnection connection = getConnection();
    	// Ids are turned into handles for the connection and the handles it returns are turned
    	// back into ids; any size of collection passes through.
    	List handles = connection.changeSetsInHistory(ItemLists.idsToHandles(singleton), monitor);
    	return ItemLists.handlesToIds(handles);
	}
	
	
	public Map<ItemId<IVersionable>, VersionablePath> resolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		IConfiguration config = getConfiguration();
		// With no configuration, each versionable maps to a path with no segments, siloed in this
		// context's component, with both flags false.
		if(config == null) {
			Map<ItemId<IVersionable>, VersionablePath> result = new HashMap<ItemId<IVersionable>, VersionablePath>();
			for(ItemId<IVersionable> next : versionables) {
				result.put(next, VersionablePath.create(Collections.<String>emptyList(), SiloedItemId.create(next, getComponent()), false, false));
			}
			return result;
		}
		return ConnectionUtil.resolvePaths(config, versionables, monitor);
	}
	
	
	/**
	 * True when no states are cached, for example right after flushStateCache.
	 */
	protected boolean stateCacheEmpty() {
		synchronized(uuidCache) {		
			return uuidCache.isEmpty();
		}
	}
	
	/**
	 * The next getStates call fetches the removed items again.
	 */
	protected void discardStates(Collection<ItemId<IVersionable>> toDiscard) {
		synchronized(uuidCache) {
			for(ItemId<IVersionable> next : toDiscard) {
				uuidCache.remove(next.getItemUUID());
			}			
		}
	}
	
	/**
	 * States recorded here are returned by getStates without a fetch until they are refreshed,
	 * discarded or flushed.
	 */
	protected void updateStates(Collection<StateId<IVersionable>> toAdd) {
		synchronized(uuidCache) {
			for(StateId<IVersionable> next : toAdd) {
				uuidCache.put(next.getItemUUID(), next.getStateUUID());
			}
		}
	}

}
