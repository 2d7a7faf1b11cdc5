// Stand-in for the repository common library: the type of an item, which creates its handles and items.
package com.ibm.team.repository.common;

public interface IItemType {
	String getName();

	String getNamespaceURI();

	IItemHandle createItemHandle(UUID itemId, UUID stateId);

	IItemHandle createItemHandle(Object origin, UUID itemId, UUID stateId);

	/** @return a new item, as a working copy with a fresh item id */
	IItem createItem();

	boolean isAbstract();

	/** @return true for versionables, whose states belong to no single history */
	boolean isUnmanaged();

	boolean isAuditable();

	boolean isSimple();

	public interface IRegistry {
		IRegistry INSTANCE = ItemType.REGISTRY;

		/** @return the type of that name and namespace, or null */
		IItemType getItemType(String name, String namespaceURI);
	}
}
