// Stand-in for the source-control common library: an item's type and id, standing for the item in maps and sets.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public final class ItemId<T extends IItem> {
	private static final UUID NULL_ITEM = UUID.valueOf("_AAAAAAAAAAAAAAAAAAAAAA"); //$NON-NLS-1$

	private final IItemType itemType;
	private final UUID itemId;

	public ItemId(IItemType itemType, UUID itemId) {
		this.itemType = itemType;
		this.itemId = itemId;
	}

	public ItemId(IItemHandle handle) {
		this(handle.getItemType(), handle.getItemId());
	}

	public static <T extends IItem> ItemId<T> create(IItemHandle handle) {
		return new ItemId<>(handle);
	}

	public static <T extends IItem> ItemId<T> forItem(T item) {
		return new ItemId<>(item);
	}

	/** @return the id of that type standing for no item */
	public static <T extends IItem> ItemId<T> getNullItem(IItemType itemType) {
		return new ItemId<>(itemType, NULL_ITEM);
	}

	public static UUID getNullItemUUID() {
		return NULL_ITEM;
	}

	/** @return true for the id standing for no item */
	public boolean isNull() {
		return NULL_ITEM.equals(itemId);
	}

	public IItemType getItemType() {
		return itemType;
	}

	public UUID getItemUUID() {
		return itemId;
	}

	/** @return a handle to the item, with no state and no repository */
	public IItemHandle toHandle() {
		return itemType.createItemHandle(itemId, null);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemId && ((ItemId<?>) obj).itemId.equals(itemId);
	}

	@Override
	public int hashCode() {
		return itemId.hashCode();
	}

	@Override
	public String toString() {
		return itemType.getName() + '(' + itemId + ')';
	}
}
