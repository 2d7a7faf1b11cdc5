/*
 * Sorts a batch of file-area updates into the order in which they can be applied. Adds, deletes
 * and modifies are grouped per component, and any update of change type 32 is set aside in
 * inaccessibleUpdates instead. Deletes are ordered children before parents; adds use the same
 * ordering reversed, so parents come first; adds and moves are then split into folder, file and
 * link lists. While ordering, deleted, moved and inaccessible items are recorded per component for
 * isMovedOrDeleted, which processed clears item by item. Moves also fill interestingMoves for
 * isMoved and isMovedCrossComponent, and getCurrentComponent lazily maps folders moved across
 * components to their new component.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class UpdateOrder implements IUpdateInfo {

	private List<FileAreaUpdate> folderAdds;
	private List<FileAreaUpdate> linkAdds;
	private List<FileAreaUpdate> fileAdds;
	private List<FileAreaUpdate> orderedDeletes;
	/**
	 * Component item id to the ids of items deleted, moved away (recorded under the previous
	 * component) or inaccessible.
	 */
	private Map<UUID, Set<UUID>> movedOrDeletedItemIds = new HashMap<UUID, Set<UUID>>();
	private List<FileAreaUpdate> folderMoves;
	private List<FileAreaUpdate> linkMoves;
	private List<FileAreaUpdate> fileMoves;
	private List<FileAreaUpdate> groupedModifies;
	/**
	 * Gathers change-type 32 updates from all four inputs; these are left out of every ordered
	 * list.
	 */
	private List<FileAreaUpdate> inaccessibleUpdates = new ArrayList<FileAreaUpdate>();
	/**
	 * Set only by a folder move whose component differs from its previous one; gates the work in
	 * getCurrentComponent.
	 */
	private boolean hasCrossComponentFolderMoves;
	private Collection<IItemUpdateReport> rawUpdates;
	/**
	 * Built on first use by getCurrentComponent: prior component id to a map from folder or
	 * descendant item id to new component.
	 */
	private HashMap<UUID, Map<UUID, IComponentHandle>> alternateComponents;
	/**
	 * Per component id, item id to where it went: the new parent folder, or, under the previous
	 * component of a cross-component move, the new component handle.
	 */
	private HashMap<UUID, Map<UUID, IItemHandle>> interestingMoves;

	public UpdateOrder(Collection<FileAreaUpdate> adds, Collection<FileAreaUpdate> deletes, Collection<FileAreaUpdate> moves, Collection<FileAreaUpdate> modifies, Collection<IItemUpdateReport> rawUpdates) {
		// Every step appends to inaccessibleUpdates and movedOrDeletedItemIds, which are created
		// at declaration so they exist before these calls.
		orderAdds(adds);
		orderModifies(modifies);
		orderDeletes(deletes);
		orderMoves(moves);
		this.rawUpdates = rawUpdates;
		alternateComponents = null;
	}
	
	public List<FileAreaUpdate> getOrderedDeletes() { return orderedDeletes; }

	private void orderDeletes(Collection<FileAreaUpdate> deletes) {
		orderedDeletes = new ArrayList<FileAreaUpdate>(deletes.size());
		HashMap<UUID, List<FileAreaUpdate>> groupedDeletes = filterAndGroupByComponent(deletes);
		for (Map.Entry<UUID, List<FileAreaUpdate>> entry : groupedDeletes.entrySet()) {
			final UUID componentItemId = entry.getKey();
			final List<FileAreaUpdate> deleteGrouping = entry.getValue();
			// Source parent id to the deletes directly under it, within one component.
			final HashMap<UUID, List<FileAreaUpdate>> deleteParentage = new HashMap<UUID, List<FileAreaUpdate>>();
			List<FileAreaUpdate> children;
			FileAreaUpdate delete;
			UUID parentId;
			for (Iterator<FileAreaUpdate> i = deleteGrouping.iterator(); i.hasNext(); ) {
				delete = i.next();
				parentId = delete.getSourceParent().getItemId();
				children = (List)deleteParentage.get(parentId);
				if (children == null) {
					children = new ArrayList<FileAreaUpdate>();
					deleteParentage.put(parentId, children);
				}
				children.add(delete);
				
				markAsMovedOrDeleted(componentItemId, delete.getItem());
			}
			// Children come before their parents, so a folder is already empty when it is deleted;
			// components follow one another in hash map order.
			orderedDeletes.addAll(calculateOrdering(deleteParentage));
		}
	}

	private void markAsMovedOrDeleted(UUID componentItemId, IVersionableHandle versionable) {
		Set<UUID> movedOrDeletedItems = movedOrDeletedItemIds.get(componentItemId);
		if (movedOrDeletedItems == null) {
			movedOrDeletedItems = new HashSet<UUID>();
			movedOrDeletedItemIds.put(componentItemId, movedOrDeletedItems);
		}
		movedOrDeletedItems.add(versionable.getItemId());
	}

	public List<FileAreaUpdate> getFolderAdds() { return folderAdds; }

	public List<FileAreaUpdate> getLinkAdds() { return linkAdds; }

	public List<FileAreaUpdate> getFileAdds() { return fileAdds; }

	private void orderAdds(Collection<FileAreaUpdate> adds) {
		// Capacity is only a guess; the lists grow as needed.
		folderAdds = new ArrayList<FileAreaUpdate>(adds.size()/2 + 1); // approximate high water mark.
		fileAdds = new ArrayList<FileAreaUpdate>(adds.size()/2 + 1);
		linkAdds = new ArrayList<FileAreaUpdate>();
		HashMap<UUID, List<FileAreaUpdate>> orderedAdds = calculateOrderedAdds(adds);
		for (List<FileAreaUpdate> grouping : orderedAdds.values()) {
			for (FileAreaUpdate add : grouping) {
				// An add whose item is not a folder, file or link goes into none of the lists.
				if (add.getItem() instanceof IFolderHandle) { folderAdds.add(add); }
				else if (add.getItem() instanceof IFileItemHandle) { fileAdds.add(add); }
				else if (add.getItem() instanceof ISymbolicLinkHandle) { linkAdds.add(add); }
			}
		}
	}

	public List<FileAreaUpdate> getFolderMoves() {return folderMoves;}
	
	public boolean hasCrossComponentFolderMoves() {return hasCrossComponentFolderMoves;}
	
	public List<FileAreaUpdate> getLinkMoves() {return linkMoves;}
	
	public List<FileAreaUpdate> getFileMoves() {return fileMoves;}
	
	private void orderMoves(Collection<FileAreaUpdate> moves) {
		folderMoves = new ArrayList<FileAreaUpdate>();
		linkMoves = new ArrayList<FileAreaUpdate>();
		fileMoves = new ArrayList<FileAreaUpdate>();
		interestingMoves = new HashMap<UUID, Map<UUID, IItemHandle>>();
		Map<UUID, IItemHandle> childNewParent;
		FileAreaUpdate move;
		for (Iterator<FileAreaUpdate> i = moves.iterator(); i.hasNext(); ) {
			move = i.next();
			// An inaccessible move is set aside but is still marked at the end of the loop, under
			// its previous component.
			if (move.isChangeType(32)) {
				inaccessibleUpdates.add(move);
			} else {
				// Cross-component move: the old component records the new component, and the new
				// component records the destination folder. Folder F moved from C1 to C2 under P
				// gives C1:{F→C2} and C2:{F→P}.
				if (!move.getComponent().sameItemId(move.getPreviousComponent())) {
					childNewParent = interestingMoves.get(move.getPreviousComponent().getItemId());
					if (childNewParent == null) {
						childNewParent = new HashMap<UUID, IItemHandle>();
						interestingMoves.put(move.getPreviousComponent().getItemId(), childNewParent);
					}	
					childNewParent.put(move.getItem().getItemId(), move.getComponent());
					
					childNewParent = interestingMoves.get(move.getComponent().getItemId());
					if (childNewParent == null) {
						childNewParent = new HashMap<UUID, IItemHandle>();
						interestingMoves.put(move.getComponent().getItemId(), childNewParent);
					}	
					childNewParent.put(move.getItem().getItemId(), move.getDestinationParent());
				} else if (!move.getSourceParent().sameItemId(move.getDestinationParent())) {
					childNewParent = interestingMoves.get(move.getComponent().getItemId());
					if (childNewParent == null) {
						childNewParent = new HashMap<UUID, IItemHandle>();
						interestingMoves.put(move.getComponent().getItemId(), childNewParent);
					}	
					childNewParent.put(move.getItem().getItemId(), move.getDestinationParent());
				}
				if (move.getItem() instanceof IFolderHandle) { 				
					folderMoves.add(move); 
					// Only folder moves raise this flag; file and link moves across components do
					// not.
					if (!move.getComponent().sameItemId(move.getPreviousComponent())) {
						hasCrossComponentFolderMoves = true;
					}
				} else if (move.getItem() instanceof IFileItemHandle) { fileMoves.add(move); }
				else if (move.getItem() instanceof ISymbolicLinkHandle) { linkMoves.add(move); }
			}
			// Every move, accessible or not, counts as moved away from its previous component.
			markAsMovedOrDeleted(move.getPreviousComponent().getItemId(), move.getItem());
		}
	}
	
	public List<FileAreaUpdate> getGroupedModifies() { return groupedModifies; }

	private void orderModifies(Collection<FileAreaUpdate> modifies) {
		groupedModifies = new ArrayList<FileAreaUpdate>(modifies.size());
		HashMap<UUID, List<FileAreaUpdate>> modifiesByComponent = filterAndGroupByComponent(modifies);
		// Modifies need no parent ordering, only grouping, with components in hash map order.
		for (List<FileAreaUpdate> group : modifiesByComponent.values()) {
			groupedModifies.addAll(group);
		}
	}

	public Collection<FileAreaUpdate> getInaccessibleUpdates() { return inaccessibleUpdates; }

	public boolean isMovedOrDeleted(IComponentHandle componentHandle, IVersionableHandle versionableHandle) {
		// Null handles count as neither moved nor deleted.
		if (componentHandle == null || versionableHandle == null) {
			return false;
		}
		Set<UUID> movedOrDeleted = movedOrDeletedItemIds.get(componentHandle.getItemId());
		return movedOrDeleted != null && movedOrDeleted.contains(versionableHandle.getItemId());
	}
	
	private HashMap<UUID, List<FileAreaUpdate>> filterAndGroupByComponent(Collection<FileAreaUpdate> updates) {
		HashMap<UUID, List<FileAreaUpdate>> groupedUpdates = new HashMap<UUID, List<FileAreaUpdate>>();
		FileAreaUpdate update;
		for (Iterator<FileAreaUpdate> i = updates.iterator(); i.hasNext(); ) {
			update = i.next();
			// A change-type 32 update joins no group; it goes to inaccessibleUpdates and its item
			// is marked under its component.
			if (!update.isChangeType(32)) {
				List<FileAreaUpdate> grouping = groupedUpdates.get(update.component().getItemId());
				if (grouping == null) {
					grouping = new ArrayList<FileAreaUpdate>();
					groupedUpdates.put(update.component().getItemId(), grouping);
				}
				grouping.add(update);
			} else {
				inaccessibleUpdates.add(update);
				markAsMovedOrDeleted(update.getComponent().getItemId(), update.getItem());
			}
		}
		return groupedUpdates;
	}

	private HashMap<UUID, List<FileAreaUpdate>> calculateOrderedAdds(Collection<FileAreaUpdate> adds) {
		HashMap<UUID, List<FileAreaUpdate>> groupedAdds = filterAndGroupByComponent(adds);
		HashMap<UUID, List<FileAreaUpdate>> orderedAdds = new HashMap<UUID, List<FileAreaUpdate>>();
		for (Map.Entry<UUID, List<FileAreaUpdate>> entry : groupedAdds.entrySet()) {
			HashMap<UUID, List<FileAreaUpdate>> addParentage = new HashMap<UUID, List<FileAreaUpdate>>();
			List<FileAreaUpdate> children;
			for (FileAreaUpdate add : entry.getValue()) {
				// Adds are keyed by destination parent, the folder they will appear in.
				children = addParentage.get(add.getDestinationParent().getItemId());
				if (children == null) {
					children = new ArrayList<FileAreaUpdate>();
					addParentage.put(add.getDestinationParent().getItemId(), children);
				}
				children.add(add);
			}
			ArrayList<FileAreaUpdate> orderedGrouping = calculateOrdering(addParentage);
			// Reversing the children-first order puts each folder ahead of its contents: folder A
			// under R with file b under A gives [b, A], reversed to [A, b].
			Collections.reverse(orderedGrouping);
			orderedAdds.put(entry.getKey(), orderedGrouping);
		}
		return orderedAdds;
	}

	/**
	 * Empties the map passed in: each pass takes any remaining parent key, emits its children
	 * depth-first, then removes that key.
	 */
	private ArrayList<FileAreaUpdate> calculateOrdering(HashMap<UUID, List<FileAreaUpdate>> parentage) {
		ArrayList<FileAreaUpdate> orderedUpdates = new ArrayList<FileAreaUpdate>();
		while (!parentage.isEmpty()) {
			Object parent = parentage.keySet().iterator().next();
			List children = (List)parentage.get(parent);
			orderChildrenFirst(children, parentage, orderedUpdates);
			parentage.remove(parent);
		}
		return orderedUpdates;
	}

	/**
	 * A child that is itself a key has its own updates emitted first; its key is then removed so
	 * calculateOrdering does not emit that subtree again. {R:[A], A:[b]} gives [b, A] whichever
	 * key is taken first.
	 */
	private void orderChildrenFirst(List children, HashMap disjointParents, List orderedChanges) {
		FileAreaUpdate child;
		List grandChildren;
		for (Iterator iChildren = children.iterator(); iChildren.hasNext(); ) {
			child = (FileAreaUpdate)iChildren.next();
			grandChildren = (List)disjointParents.get(child.getItem().getItemId());
			if (grandChildren != null) { orderChildrenFirst(grandChildren, disjointParents, orderedChanges); }
			orderedChanges.add(child);
			disjointParents.remove(child.getItem().getItemId());
		}
	}

	/**
	 * Removes the item from the set for update.component(), so later isMovedOrDeleted calls for it
	 * return false; a component with no set is ignored.
	 */
	public void processed(FileAreaUpdate update) {
		Set<UUID> itemIds = movedOrDeletedItemIds.get(update.component().getItemId());
		if (itemIds != null) {
			itemIds.remove(update.getItem().getItemId());
		}
	}

	public IComponentHandle getCurrentComponent(IComponent component, IFolderHandle parent) {
		// With no cross-component folder move nothing is remapped and null is returned.
		if (hasCrossComponentFolderMoves) {
			if (alternateComponents == null) {
				// for folder moves across components we have to do this thing.
				// walk the raw updates, gather a mapping of [folder : current component]
				// walk the ordered deletes in reverse, remapping components based on the raw
				// update mapping
				alternateComponents = new HashMap<UUID, Map<UUID, IComponentHandle>>();
				if (!rawUpdates.isEmpty()) {
					for (IItemUpdateReport rawUpdate : rawUpdates) {
						if (rawUpdate.item() instanceof IFolderHandle &&
								!rawUpdate.getComponent().sameItemId(rawUpdate.getPriorComponent())) {
							Map<UUID, IComponentHandle> newComponent = alternateComponents.get(rawUpdate.getPriorComponent().getItemId());
							if (newComponent == null) {
								newComponent = new HashMap<UUID, IComponentHandle>();
								alternateComponents.put(rawUpdate.getPriorComponent().getItemId(), newComponent);
							}
							newComponent.put(rawUpdate.item().getItemId(), rawUpdate.getComponent());
						}
					}
					// Deletes are ordered children first, so walking backwards reaches each parent
					// before its children and lets a child copy its parent's new component. F
					// moved from C1 to C2 with deletes [x, G], x under G and G under F: G maps to
					// C2, then x does.
					ListIterator<FileAreaUpdate> reverse = orderedDeletes.listIterator(orderedDeletes.size());
					while (reverse.hasPrevious()) {
						FileAreaUpdate update = reverse.previous();
						if (update.getSourceParent() != null) {
							Map<UUID, IComponentHandle> newComponents = alternateComponents.get(update.getComponent().getItemId());
							if (newComponents != null) {
								IComponentHandle newComponent = newComponents.get(update.getSourceParent().getItemId());
								if (newComponent != null) {
									newComponents.put(update.getItem().getItemId(), newComponent);
								}
							}
						}
					}				
				}
			}
			// New component of the given parent folder, or null when that folder or its component
			// was not remapped.
			Map<UUID, IComponentHandle> newComponents = alternateComponents.get(component.getItemId());
			if (newComponents != null) {
				return newComponents.get(parent.getItemId());
			}
		}
		return null;
	}
	
	public IComponentHandle isMovedCrossComponent(IComponentHandle componentHandle, IVersionableHandle versionableHandle) {
		// A component handle is stored only under the previous component of a cross-component
		// move; every other case returns null.
		Map<UUID, IItemHandle> moves = componentHandle == null ? null : interestingMoves.get(componentHandle.getItemId());
		if (moves != null) {
			IItemHandle destination = moves.get(versionableHandle.getItemId());
			if (destination instanceof IComponentHandle) {
				return (IComponentHandle)destination;
			}			
		}
		return null;
	}
	
	// verify that destination is a folder
	public IFolderHandle isMoved(IComponentHandle componentHandle, IVersionableHandle versionableHandle) {
		// After a cross-component move the first lookup yields the new component and a second
		// lookup there yields the destination folder; within one component the folder comes back
		// directly.
		Map<UUID, IItemHandle> moves = componentHandle == null ? null : interestingMoves.get(componentHandle.getItemId());
		if (moves != null) {
			IItemHandle destination = moves.get(versionableHandle.getItemId());
			if (destination instanceof IComponentHandle) {
				moves = interestingMoves.get(destination.getItemId());
				return (IFolderHandle)moves.get(versionableHandle.getItemId());
			}
			if (destination instanceof IFolderHandle) {
				return (IFolderHandle) destination;
			}
		}
		return null;
	}
	
}
