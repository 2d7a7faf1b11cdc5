/*
 * A value object that names an item by its namespace, its item type and its UUID; the fields are
 * set only in the constructor. The three-argument constructor checks for nulls and checks that the
 * namespace accepts the item's kind. The other constructors and the static create factories all
 * end there, and the repository-based ones use RepositoryNamespace.create. Equality uses all three
 * fields, and the hash is cached. Static helpers convert collections between ids, locators and
 * handles, and groupByNamespace is what ItemFetcher.fetchCurrents uses to batch locators.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Describes an item and its namespace.
 * 
 */
public final class ItemLocator<T extends IItem> {

    
    private ItemNamespace namespace;
    private UUID itemId;
    private IItemType itemType;
    /**
     * A value of 0 means the hash has not been computed yet. A real hash of 0 is simply recomputed
     * on each call, which gives the same value.
     */
    private int cachedHashcode = 0;

    public ItemLocator(ItemNamespace namespace, IItemType itemType, UUID itemId) {
        // The null check comes first, so the kind checks below never dereference null arguments.
        if (namespace == null || itemId == null || itemType == null) {
            throw new NullPointerException();
        }
        this.namespace = namespace;
        this.itemType = itemType;
        this.itemId = itemId;
        if (itemType.isUnmanaged() && ! namespace.handlesVersionables()) {
            throw new IllegalArgumentException("Versionables need more than just a repository to uniquely identify their state selection. You must specify the namespace for a baseline, workspace, or era."); //$NON-NLS-1$
        }
        if (itemType.isAuditable() && !namespace.handlesAuditables()) {
            throw new IllegalArgumentException("Auditables exist in a repository namespace. They can't be included in a workspace, baseline, etc."); //$NON-NLS-1$
        }
        if (itemType.isSimple() && !namespace.handlesSimpleItems()) {
            throw new IllegalArgumentException("Simple items exist in a repository namespace. They can't be included in a workspace, baseline, etc."); //$NON-NLS-1$
        }
    }

    public ItemLocator(ITeamRepository repo, IAuditableHandle handle) {
        // A repository together with a handle always means the repository namespace of that
        // repository.
        this(RepositoryNamespace.create(repo), handle.getItemType(), handle.getItemId());
    }
    
    public ItemLocator(ITeamRepository repo, ItemId<? extends IItem> handle) {
        this(RepositoryNamespace.create(repo), handle.getItemType(), handle.getItemUUID());
    }
    
    public ITeamRepository getRepository() {
        return namespace.getRepository();
    }

// Constructors done as static methods so they can infer the type of the
// locator.

    public static <K extends IItem> ItemLocator<K> create(ITeamRepository repo, ItemId<? extends K> handle) {
        return new ItemLocator<K>(RepositoryNamespace.create(repo), handle.getItemType(), handle.getItemUUID());
    }

    public ItemLocator(ItemNamespace namespace, ItemId<T> itemId) {
        this(namespace, itemId.getItemType(), itemId.getItemUUID());
    }

    public ItemLocator(T sharedItem) {
        // The namespace is the repository namespace of the repository that the item itself belongs
        // to.
        this(RepositoryNamespace.create(ClientRepositoryUtil.getRepository(sharedItem)), sharedItem.getItemType(), sharedItem.getItemId());
    }

    public static <T extends IItem> ItemLocator<T> forItem(T sharedItem) {
        return new ItemLocator<T>(RepositoryNamespace.create(ClientRepositoryUtil.getRepository(sharedItem)), ItemId.forItem(sharedItem));
    }
    
// Getters

    public ItemId<T> getItemId() {
        // Builds a new ItemId from the stored type and UUID on each call.
        return new ItemId<T>(itemType, itemId);
    }
    
    @SuppressWarnings("unchecked")
    public <K extends IItemHandle> K toHandle() {
        // The handle is created against the namespace's repository, with null as the third
        // argument. The unchecked cast to K fails only at the caller if K does not fit the
        // handle's type.
        return (K)itemType.createItemHandle(namespace.getRepository(), itemId, null);
    }

    public ItemNamespace getNamespace() {
        return namespace;
    }

// Standard methods
    @Override
    public int hashCode() {
        // The hash is computed lazily on the first call from the UUID, the type and the namespace,
        // the same fields that equals compares.
        if (cachedHashcode == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
            result = prime * result + ((itemType == null) ? 0 : itemType.hashCode());
            result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
            this.cachedHashcode = result;
        }
        return this.cachedHashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The raw type lets locators be compared regardless of T, because the generic parameter is
        // erased at runtime.
        ItemLocator other = (ItemLocator)obj;
        if (itemId == null) {
            if (other.itemId != null)
                return false;
        } else if (!itemId.equals(other.itemId))
            return false;
        if (itemType == null) {
            if (other.itemType != null)
                return false;
        } else if (!itemType.equals(other.itemType))
            return false;
        if (namespace == null) {
            if (other.namespace != null)
                return false;
        } else if (!namespace.equals(other.namespace))
            return false;
        return true;
    }

    public static <T extends IItem> List<ItemLocator<T>> idsToLocators(ItemNamespace namespace, Collection<ItemId<T>> ids) {
        List<ItemLocator<T>> result = NewCollection.arrayList();
        for (ItemId<T> next: ids) {
            // Every id gets the same namespace, so the constructor throws IllegalArgumentException
            // for any id whose kind that namespace rejects.
            result.add(create(namespace, next));
        }
        return result;
    }

    public static <T extends IItem> List<IItemHandle> locatorsToHandles(Collection<ItemLocator<T>> toClose) {
        List<IItemHandle> result = NewCollection.arrayList();
        for (ItemLocator<T> next: toClose) {
            // Each handle comes from toHandle, so it belongs to its locator's namespace
            // repository.
            result.add(next.toHandle());
        }
        return result;
    }

    public static <T extends IItem> List<ItemId<T>> locatorsToIds(List<ItemLocator<T>> componentChangeSets) {
        List<ItemId<T>> result = NewCollection.arrayList();
        for (ItemLocator<T> next: componentChangeSets) {
            result.add(next.getItemId());
        }
        return result;
    }

    public static <T extends IItem> Map<ItemNamespace, List<ItemId<T>>> groupByNamespace(Collection<ItemLocator<T>> toGroup) {
        Map<ItemNamespace, List<ItemId<T>>> result = NewCollection.hashMap();
        for (ItemLocator<T> next: toGroup) {
            // Locators whose namespaces are equal are collected under one key. This lets
            // ItemFetcher.fetchCurrents resolve each context once.
            CollectionUtil.addToMapOfLists(result, next.getNamespace(), next.getItemId());
        }
        return result;
    }
    
// create factories for locators to not deal with the type dance all the time

    public static <T extends IAuditable> ItemLocator<T> create(ITeamRepository namespace, IAuditableHandle item) {
        return new ItemLocator<T>(RepositoryNamespace.create(namespace), new ItemId<T>(item));
    }
    
    public static <T extends ISimpleItem> ItemLocator<T> create(ITeamRepository namespace, ISimpleItemHandle item) {
        return new ItemLocator<T>(RepositoryNamespace.create(namespace), new ItemId<T>(item));
    }
    
    public static <T extends IItem> ItemLocator<T> create(ItemNamespace namespace, ItemId<T> item) {
        return new ItemLocator<T>(namespace, item);
    }

    public static <T extends IItem> ItemLocator<T> create(ItemNamespace namespace, IItemHandle item) {
        // Only the handle's type and UUID are kept, and the namespace passed in takes the handle's
        // place in identifying the item.
        return new ItemLocator<T>(namespace, item.getItemType(), item.getItemId());
    }

// The null UUID
    
    public boolean isNull() {
        // Compares the stored UUID with the null UUID that ItemId provides.
        return itemId.equals(ItemId.getNullItemUUID());
    }

    public IItemType getItemType() {
        return itemType;
    }

// Upcast for convenience
    
    @SuppressWarnings("unchecked")
    public static <K extends IItem, T extends K> ItemLocator<K> upcast(ItemLocator<T> toConvert) {
        // The cast returns the same object and widens the type parameter from T to its supertype
        // K.
        return (ItemLocator<K>)toConvert;
    }

}
