// Stand-in for the repository common library: item types creating their handles and items, and their registry.
package com.ibm.team.repository.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ItemType<H extends ItemHandle, I extends Item> implements IItemType, com.ibm.team.repository.common.model.Type {
	public static final int ABSTRACT = 1;
	public static final int UNMANAGED = 2;
	public static final int AUDITABLE = 4;
	public static final int SIMPLE = 8;

	/**
	 * The interfaces declaring an ITEM_TYPE, loaded on the first lookup by name so that every type
	 * is registered even before its interface is used.
	 */
	private static final String[] KNOWN_TYPES = {
			"com.ibm.team.scm.common.IComponent",
			"com.ibm.team.scm.common.IWorkspace",
			"com.ibm.team.scm.common.IBaseline",
			"com.ibm.team.scm.common.IBaselineSet",
			"com.ibm.team.scm.common.IChangeSet",
			"com.ibm.team.scm.common.IFolder",
			"com.ibm.team.filesystem.common.IFileItem",
			"com.ibm.team.filesystem.common.ISymbolicLink",
			"com.ibm.team.scm.common.internal.ChangeHistoryHandle",
			"com.ibm.team.process.common.IProjectArea",
			"com.ibm.team.process.common.IIteration" };

	private static final Map<String, IItemType> TYPES = new ConcurrentHashMap<>();

	static final IRegistry REGISTRY = (name, namespaceURI) -> {
		IItemType type = TYPES.get(key(name, namespaceURI));
		if (type == null) {
			for (String className : KNOWN_TYPES) {
				try {
					Class.forName(className, true, ItemType.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			type = TYPES.get(key(name, namespaceURI));
		}
		return type;
	};

	private final String name;
	private final String namespaceURI;
	private final int flags;
	private final Supplier<H> handles;
	private final Supplier<I> items;

	/**
	 * @param items
	 *            makes the items of this type; null for abstract types
	 */
	public ItemType(String name, String namespaceURI, int flags, Supplier<H> handles, Supplier<I> items) {
		this.name = name;
		this.namespaceURI = namespaceURI;
		this.flags = flags;
		this.handles = handles;
		this.items = items;
		TYPES.put(key(name, namespaceURI), this);
	}

	private static String key(String name, String namespaceURI) {
		return namespaceURI + '#' + name;
	}

	public String getName() {
		return name;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public H createItemHandle(UUID itemId, UUID stateId) {
		return createItemHandle(null, itemId, stateId);
	}

	public H createItemHandle(Object origin, UUID itemId, UUID stateId) {
		H handle = handles.get();
		handle.init(this, origin, itemId, stateId);
		return handle;
	}

	public I createItem() {
		I item = items.get();
		item.init(this, null, UUID.generate(), UUID.generate());
		item.setWorkingCopy(true);
		return item;
	}

	public boolean isAbstract() {
		return (flags & ABSTRACT) != 0;
	}

	public boolean isUnmanaged() {
		return (flags & UNMANAGED) != 0;
	}

	public boolean isAuditable() {
		return (flags & AUDITABLE) != 0;
	}

	public boolean isSimple() {
		return (flags & SIMPLE) != 0;
	}

	@Override
	public String toString() {
		return namespaceURI + '.' + name;
	}
}
