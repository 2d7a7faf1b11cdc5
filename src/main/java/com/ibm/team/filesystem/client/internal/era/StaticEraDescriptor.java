/*
 * Describes one past, non-live era of a component's change history by wrapping an IChangeHistory
 * and answering questions about its root folder, folder children, versionable paths, deliveries
 * and earlier eras from that history's configuration and descriptors. History descriptors and era
 * roots go through the default FunctionCache, keyed by HistoryDescriptorFunction and
 * EraRootComputer, so other descriptors can reuse them. Stepping back through eras yields further
 * static descriptors until a history reports no previous history, and then an empty era is
 * returned. Equality depends only on the era identifier and the workspace identifier.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.FunctionCache;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IChangeHistoryDescriptor;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public final class StaticEraDescriptor extends EraDescriptor {
	private IChangeHistory changeHistory;
	private UUID eraIdentifier;
	private UUID workspaceIdentifier;

	public StaticEraDescriptor(IChangeHistory changeHistory) {
		// Live histories are rejected with an IllegalArgumentException that carries no message.
		if (changeHistory.isLive()) {
			throw new IllegalArgumentException();
		}
		this.changeHistory = changeHistory;
		this.eraIdentifier = this.changeHistory.getEraIdentifier();
		IConnection connection = this.changeHistory.getConnection();
		// The workspace identifier is set only for workspace connections and is null otherwise, so
		// equals and hashCode treat two descriptors of the same era from non-workspace connections
		// as equal.
		this.workspaceIdentifier = (connection instanceof IWorkspaceConnection) ? connection.getContextHandle().getItemId() : null;
	}

	/**
	 * Returns remote function that computes the root folder of this era
	 *
	 * @return the era root computer
	 */
	@Override
	protected IRemoteFunction<ItemId<IFolder>> getRootComputer() {
		return new EraRootComputer(changeHistory);
	}

	/**
	 * Retrieve the team repository
	 * 
	 * @return the repository for retrieving data
	 */
	@Override
	public ITeamRepository getRepository() {
		return changeHistory.teamRepository();
	}

	/**
	 * Retrieve the change history for the era
	 * 
	 * @return the change history for the era
	 */
	@Override
	public IChangeHistory getChangeHistory() {
		return changeHistory;
	}

	@Override
	protected List<EraDescriptor> doGetPreviousEras(int entryCount,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// size entryCount will be returned with high certainty so first create
		// the list and don't bother caching
		// then get descriptors for the previous eras in batches and cache them
		// so they can be reused later
		LinkedList<EraDescriptor> result = new LinkedList<EraDescriptor>();

		// The first pass uses only cached descriptors and prepends each era, so the result ends up
		// oldest-first. found adds each era's recent() count. For example, with entryCount 10 and
		// cached eras holding 4 and then 7 entries, found goes to 4 and then 11, and the loop
		// stops after two eras.
		EraDescriptor current = this;
		int found = 0;
		while (!current.isEmpty() && found < entryCount) {
			IChangeHistoryDescriptor descriptor = FunctionCache.getDefault()
					.getCachedValue(
							new HistoryDescriptorFunction(current
									.getChangeHistory()));
			if (descriptor == null)
				break;
			result.addFirst(current);
			found += descriptor.recent().size();
			current = getPreviousEraFromHistoryDescriptor(descriptor);
		}
		// This step runs only when the cache walk stopped early on a miss or a shortfall. A walk
		// that reached the empty era has nothing older to fetch.
		if (!current.isEmpty()) {
			int remain = entryCount - found;
			if (remain > 0) {
				IChangeHistory changeHistory = current.getChangeHistory();
				List<IChangeHistoryDescriptor> descriptors = changeHistory
						.getHistoryDescriptors(entryCount, true, monitor);
				EraDescriptor currentEra = current;
				// The loop walks backwards from the end of the list. The last descriptor is cached
				// for the current era, and each earlier one is cached for the era before it, so
				// later calls to getPreviousEra hit the cache.
				ListIterator<IChangeHistoryDescriptor> iter = descriptors
						.listIterator(descriptors.size());
				while (iter.hasPrevious()) {
					IChangeHistoryDescriptor previous = iter.previous();
					FunctionCache
							.getDefault()
							.addToCache(
									new HistoryDescriptorFunction(currentEra
											.getChangeHistory()), previous);
					result.addFirst(currentEra);
					currentEra = getPreviousEraFromHistoryDescriptor(previous);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		// A static era is never empty. Loops over previous eras end at the empty era built from a
		// history that has no previous history.
		return false;
	}

	@Override
	public List<DeliveryInfo> getDeliveries(IProgressMonitor monitor)
			throws TeamRepositoryException {
		ClientRepositoryUtil.checkCanceled(monitor);
		// The descriptor is computed through the shared cache, and its recent() entries become the
		// delivery list.
		IChangeHistoryDescriptor descriptor = FunctionCache.getDefault()
				.compute(new HistoryDescriptorFunction(changeHistory), false,
						monitor);
		return DeliveryInfo.createFromChangeHistory(descriptor.recent());
	}

	@Override
	public EraDescriptor getPreviousEra(IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The progress monitor is created before the cancel check so that a cache miss can report
		// work on it.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ClientRepositoryUtil.checkCanceled(monitor);
		// Dip into the base cache and get the previous history
		IChangeHistoryDescriptor descriptor = FunctionCache.getDefault()
				.compute(new HistoryDescriptorFunction(changeHistory), false,
						progress);
		return getPreviousEraFromHistoryDescriptor(descriptor);
	}

	private EraDescriptor getPreviousEraFromHistoryDescriptor(
			IChangeHistoryDescriptor descriptor)
			throws TeamRepositoryException {
		IChangeHistory previous = descriptor.previousHistory();
		// When there is no earlier history, the chain ends with an empty era for the same
		// repository and component.
		if (previous == null)
			return EraDescriptor.createEmptyEra(getRepository(),
					getComponent());
		return EraDescriptor.createStaticDescriptor(previous);
	}

	@Override
	public ItemId<IComponent> getComponent() {
		return ItemUtil.getComponent(changeHistory.getComponent());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the identifiers take part in the hash, matching equals. The wrapped changeHistory
		// is ignored.
		result = prime * result
				+ ((eraIdentifier == null) ? 0 : eraIdentifier.hashCode());
		result = prime
				* result
				+ ((workspaceIdentifier == null) ? 0 : workspaceIdentifier
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StaticEraDescriptor other = (StaticEraDescriptor) obj;
		if (eraIdentifier == null) {
			if (other.eraIdentifier != null)
				return false;
		} else if (!eraIdentifier.equals(other.eraIdentifier))
			return false;
		if (workspaceIdentifier == null) {
			if (other.workspaceIdentifier != null)
				return false;
		} else if (!workspaceIdentifier.equals(other.workspaceIdentifier))
			return false;
		return true;
	}

	@Override
	public Map<ItemId<IChangeSet>, StateId<IChangeSet>> getActiveChangeSetStates() {
		// A static era has no active change sets.
		return Collections.emptyMap();
	}

	@Override
	protected Map<String, ItemId<IVersionable>> doFetchChildren(ItemId<IFolder> handle, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// Children are read from the era's configuration and returned keyed by name, with
			// handles turned into ids.
			return ItemLists.mapOfHandlesToMapOfIds(changeHistory.configuration().childEntries((IFolderHandle) handle.toHandle(), monitor));
		} catch (ItemNotFoundException e) {
			// the era has a different member set
			return Collections.emptyMap();
		}
	}

	@Override
	public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item,
			int maxResults, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IChangeHistory changeHistory = this.changeHistory;
		return EraDescriptor.getDeliveryInfo(changeHistory, item, maxResults,
				monitor);
	}

	@Override
	public ItemId<IFolder> getRoot(IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The root is computed through the shared cache, using the same function type that
		// getRootComputer returns.
		return FunctionCache.getDefault().compute(
				new EraRootComputer(changeHistory), false, monitor);
	}

	@Override
	public String toString() {
		// The label shows the era UUID read from the history, not the identity pair.
		return new StringBuilder("StaticEraDescriptor(").append(changeHistory.getEraIdentifier().getUuidValue()).append(")").toString();
	}

	@Override
	protected Map<ItemId<IVersionable>, VersionablePath> doResolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// Paths are resolved against the era's own configuration. A missing item gives an
			// empty map instead of an error.
			IConfiguration config = changeHistory.configuration();
			return ConnectionUtil.resolvePaths(config, versionables, monitor);
		} catch (ItemNotFoundException e) {
			// the era had a different member set
			return Collections.emptyMap();
		}
	}
}
