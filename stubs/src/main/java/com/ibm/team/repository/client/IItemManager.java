// Stand-in for the repository client library: fetches items and keeps the shared (last known) state of each.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("rawtypes")
public interface IItemManager {
	/** Fetch flag: a known shared state will do. */
	int DEFAULT = 0;
	/** Fetch flag: fetch again from the repository. */
	int REFRESH = 1;

	ITeamRepository teamRepository();

	/**
	 * @return the state the handle names, or the current state if it names none
	 * @throws com.ibm.team.repository.common.ItemNotFoundException
	 *             if the repository does not hold it
	 */
	IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the items in the order of the handles, null for those the repository does not hold */
	List fetchCompleteItems(List handles, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the items found and the handles of those missing */
	IFetchResult fetchCompleteItemsPermissionAware(List handles, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Fetches at least the given properties; here the complete items. */
	List fetchPartialItems(List handles, int flags, Collection properties, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the shared current state of the item, or null if none was fetched yet */
	IItem getSharedItemIfKnown(IItemHandle handle);

	/** @return the shared copy of the state the handle names, or null if that state is unknown */
	IItem getImmutableState(IItemHandle handle);

	/** Listens to the changes of the shared state of one item. */
	void addItemChangeListener(IItemHandle item, ISharedItemChangeListener listener);

	void removeItemChangeListener(IItemHandle item, ISharedItemChangeListener listener);

	/** Listens to the changes of the shared states of all items of a type. */
	void addItemChangeListener(IItemType itemType, ISharedItemChangeListener listener);

	void removeItemChangeListener(IItemType itemType, ISharedItemChangeListener listener);
}
