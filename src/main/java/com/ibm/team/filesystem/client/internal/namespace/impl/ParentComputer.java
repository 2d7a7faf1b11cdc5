/*
 * Answers tree questions about versionables from three maps given by the caller: item to parent
 * folder, folder to child list, and item to name. The constructor stores the references as passed,
 * so later changes to those maps show through every query.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParentComputer {

    private Map<ItemId<IVersionable>, ItemId<IFolder>> mapItemsOntoParents;
    private Map<ItemId<IFolder>, List<ItemId<IVersionable>>> mapParentsOntoChildren;
    private Map<ItemId<IVersionable>, String> mapItemsOntoNames;

    public ParentComputer(Map<ItemId<IVersionable>, ItemId<IFolder>> itemsToParents,
            Map<ItemId<IFolder>, List<ItemId<IVersionable>>> parentsToChildren,
            Map<ItemId<IVersionable>, String> mapItemsOntoNames) {

        this.mapItemsOntoParents = itemsToParents;
        this.mapParentsOntoChildren = parentsToChildren;
        this.mapItemsOntoNames = mapItemsOntoNames;

    }

    /**
     * A folder with entries gets the stored list itself; a folder with none gets an immutable
     * empty list rather than null.
     */
    public List<ItemId<IVersionable>> getChildren(ItemId<IFolder> handle) {
        if (mapParentsOntoChildren.containsKey(handle)) {
            return mapParentsOntoChildren.get(handle);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Null when the item has no recorded name.
     */
    public String getName(ItemId<IVersionable> nextChild) {
        return mapItemsOntoNames.get(nextChild);
    }

    /**
     * Null both for an item with no entry and for one mapped to null.
     */
    public ItemId<IFolder> getParent(ItemId<IVersionable> nextVersionable) {
        return mapItemsOntoParents.get(nextVersionable);
    }

    /**
     * An item counts as changed exactly when the item-to-parent map holds its key, even if its
     * value is null.
     */
    public boolean hasChanged(ItemId<IVersionable> versionable) {
        return mapItemsOntoParents.containsKey(versionable);
    }

}
