// Stand-in for the source-control common library: one state of an item, or the mark that the item was deleted.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public final class StateId<T extends IItem> {
	/** The state of an item that was deleted. */
	public static final UUID STATE_DELETED = UUID.valueOf("_AAAAAAAAAAAAAAAAAAAAAQ"); //$NON-NLS-1$

	private final ItemId<T> itemId;
	private final UUID stateId;

	public StateId(ItemId<T> itemId, UUID stateId) {
		this.itemId = itemId;
		this.stateId = stateId;
	}

	/** @param handle a handle with a state id */
	public StateId(IItemHandle handle) {
		this(new ItemId<>(handle), handle.getStateId());
	}

	public static <T extends IItem> StateId<T> forItem(T item) {
		return new StateId<>(item);
	}

	public static <T extends IItem> StateId<T> getDeletedState(ItemId<T> itemId) {
		return new StateId<>(itemId, STATE_DELETED);
	}

	public ItemId<T> getItemId() {
		return itemId;
	}

	public UUID getItemUUID() {
		return itemId.getItemUUID();
	}

	public UUID getStateUUID() {
		return stateId;
	}

	public IItemType getItemType() {
		return itemId.getItemType();
	}

	/** @return a handle to the item and this state */
	public IItemHandle toHandle() {
		return itemId.getItemType().createItemHandle(itemId.getItemUUID(), stateId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StateId && ((StateId<?>) obj).itemId.equals(itemId) && ((StateId<?>) obj).stateId.equals(stateId);
	}

	@Override
	public int hashCode() {
		return itemId.hashCode() ^ stateId.hashCode();
	}

	@Override
	public String toString() {
		return itemId + "@" + stateId; //$NON-NLS-1$
	}
}
