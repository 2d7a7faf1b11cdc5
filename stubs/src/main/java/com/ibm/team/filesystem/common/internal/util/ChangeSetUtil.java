// Stand-in for the file system common library: the states and ids a change set's changes refer to.
package com.ibm.team.filesystem.common.internal.util;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.List;

public class ChangeSetUtil {
	/** @return the state after the change; the deleted state for a deletion */
	public static StateId<IVersionable> getAfterState(IChange change) {
		return state(change, change.afterState());
	}

	/**
	 * @return the states the change starts from: its before state (the deleted state for an
	 *         addition), then the states merged into it
	 */
	public static List<StateId<IVersionable>> getBeforeStates(IChange change) {
		List<StateId<IVersionable>> result = new ArrayList<>();
		result.add(state(change, change.beforeState()));
		for (IVersionableHandle merged : change.mergeStates()) {
			StateId<IVersionable> state = state(change, merged);
			if (!result.contains(state)) {
				result.add(state);
			}
		}
		return result;
	}

	/** @return the last of the before states: the one the change is taken to start from */
	public static StateId<IVersionable> getLastMergeState(IChange change) {
		List<StateId<IVersionable>> states = getBeforeStates(change);
		return states.get(states.size() - 1);
	}

	private static StateId<IVersionable> state(IChange change, IVersionableHandle state) {
		return state == null ? StateId.getDeletedState(ItemId.create(change.item())) : new StateId<>(state);
	}

	public static ItemId<IComponent> getComponent(IChangeSet changeSet) {
		return ItemId.create(changeSet.getComponent());
	}

	public static ItemId<IContributor> getAuthor(IChangeSet changeSet) {
		return ItemId.create(changeSet.getAuthor());
	}

	/** @return the id of the change set, or the null change set */
	public static ItemId<IChangeSet> getChangeSet(IChangeSetHandle changeSet) {
		return changeSet == null ? ItemId.getNullItem(IChangeSet.ITEM_TYPE) : ItemId.create(changeSet);
	}

	/** @return the change of the versionable in the change set, or null */
	public static IChange getChangeFor(IChangeSet changeSet, ItemId<?> item) {
		for (IChange change : changeSet.changes()) {
			if (change.item().getItemId().equals(item.getItemUUID())) {
				return change;
			}
		}
		return null;
	}
}
