// Stand-in for the source-control common library: an item id within one component.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;

public final class SiloedItemId<T extends IItem> {
	private final ItemId<T> itemId;
	private final ItemId<IComponent> component;

	private SiloedItemId(ItemId<T> itemId, ItemId<IComponent> component) {
		this.itemId = itemId;
		this.component = component;
	}

	public static <T extends IItem> SiloedItemId<T> create(ItemId<T> itemId, ItemId<IComponent> component) {
		return new SiloedItemId<>(itemId, component);
	}

	public ItemId<T> getItemId() {
		return itemId;
	}

	public ItemId<IComponent> getComponent() {
		return component;
	}

	public UUID getItemUUID() {
		return itemId.getItemUUID();
	}

	public UUID getComponentUUID() {
		return component.getItemUUID();
	}

	public IItemType getItemType() {
		return itemId.getItemType();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SiloedItemId && ((SiloedItemId<?>) obj).itemId.equals(itemId) && ((SiloedItemId<?>) obj).component.equals(component);
	}

	@Override
	public int hashCode() {
		return itemId.hashCode() * 31 + component.hashCode();
	}

	@Override
	public String toString() {
		return itemId + " in " + component; //$NON-NLS-1$
	}
}
