/*
 * Presents an era as a read-only context: most queries are passed straight to its EraDescriptor,
 * and no connection or history is offered. getStates is the only method with real logic. It finds
 * each item's state by walking back through the era's change sets, which it gets from the shared
 * EraCache singleton. The item-to-state UUID pairs it finds are kept in this context so later
 * calls skip the walk.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.AbstractContext;
import com.ibm.team.filesystem.client.internal.namespace.EraNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IConfigurationWrapper;
import com.ibm.team.filesystem.client.internal.namespace.IContextHistory;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class EraContext extends AbstractContext {

	/**
	 * Maps an item UUID to the state UUID found for it in this era; reads and writes synchronize
	 * on the map itself.
	 */
	private HashMap<UUID,UUID> cachedStates;
	
	private IConfigurationWrapper snapshot;
	
	private String name;
	
	private EraDescriptor era;
	
	public EraContext(EraDescriptor era, String name) {
		super(EraNamespace.create(era));
		cachedStates = NewCollection.hashMap();
		// The snapshot is given this context, so it is built before name and era are assigned.
		snapshot = new EraSnapshot(this, era);
		this.name = name;
		this.era = era;
	}

	public ItemId<IComponent> getComponent() {
		return era.getComponent();
	}

	public IConnection getConnection() {
		// An era context has no connection, so callers must cope with null.
		return null;
	}

	public EraDescriptor getChangeSets(IProgressMonitor monitor)
			throws TeamRepositoryException {
		return era;
	}

	private EraDescriptor getEra() {
		return era;
	}

	public IConfigurationWrapper getVersionableTree() {
		return snapshot;
	}

	public <T extends IItem> Map<ItemId<T>, StateId<T>> getStates(
			Collection<ItemId<T>> itemIds, boolean shouldRefresh,
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		EraDescriptor descriptor = getEra();
		
		HashSet<ItemId<T>> neededStates = NewCollection.hashSet();
		HashMap<ItemId<T>, StateId<T>> foundStates = NewCollection.hashMap();
		
		// Pick up the states we already have
		synchronized(cachedStates) {
			// Items already in cachedStates get a StateId rebuilt from their ItemId and the cached
			// state UUID; only the rest go on to the walk.
			for (Iterator<ItemId<T>> it = itemIds.iterator(); it.hasNext(); ) {
				ItemId<T> next = it.next();
				UUID cachedState = cachedStates.get(next.getItemUUID());
				if (cachedState == null) {
					neededStates.add(next);
				} else {
					foundStates.put(next, new StateId(next, cachedState));
				}
			}
		}

		// Find the states we do not, walking back through the era's change sets
		boolean allCached = neededStates.isEmpty();
		// Index 0 is the last entry in the era's delivery list; higher indexes move to earlier
		// entries, and EraCache moves into previous eras once an index passes an era's size.
		int changeSetCounter = 0;
		while (!neededStates.isEmpty()) {
			progress.setWorkRemaining(5);
			IChangeSet nextChangeSet = EraCache.getDefault().fetchChangeSet(descriptor, changeSetCounter, false, progress.newChild(1));
			// Null means no change set is left at this index, so any items still needed are simply
			// missing from the result.
			if (nextChangeSet == null) {
				break;
			}
			for (Iterator it = nextChangeSet.changes().iterator(); it.hasNext(); ) {
				IChange nextChange = (IChange)it.next();
				StateId afterState = ChangeSetUtil.getAfterState(nextChange);
				ItemId nextItem = afterState.getItemId();
				// An item is removed once it is found, so only the first after-state seen counts.
				// For example, if item X changes at index 0 and again at index 3, the state from
				// index 0 is kept.
				if (neededStates.contains(nextItem)) {
					neededStates.remove(nextItem);
					foundStates.put(nextItem, afterState);
				}
			}
			changeSetCounter += 1;
		}
		
		// Remember the states that were found
		if (!allCached) {
			synchronized(cachedStates) {
				for (Iterator<StateId<T>> itState = foundStates.values().iterator(); itState.hasNext(); ) {
					StateId<T> next = itState.next();
					cachedStates.put(next.getItemUUID(), next.getStateUUID());
				}
		
				return foundStates;
			}
		}
		return foundStates;
	}

	public void refresh(IProgressMonitor monitor)
			throws TeamRepositoryException {
		super.refresh(monitor);
	}

	public boolean isLive() {
		return false;
	}

	public String getName() {
		return name;
	}

	public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, boolean searchIntermediates, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		// searchIntermediates is not passed on to the era.
		return era.findChangeSetsAffecting(item, maxResults, monitor);
	}

	public IContextHistory getHistory() {
		return null;
	}

	public Collection<ItemId<IChangeSet>> changeSetsInHistory(Collection<ItemId<IChangeSet>> singleton, IProgressMonitor monitor) throws TeamRepositoryException {
		// Always throws, whatever the input.
		throw new TeamRepositoryException("Unsupported operation. Unable to compute whether change sets are contained in an IChangeHistory.");
	}
	
	public Map<ItemId<IVersionable>, VersionablePath> resolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		return era.resolve(versionables, monitor);
	}

}
