// Stand-in for the repository common library: the base of all handle implementations; equal by item id.
package com.ibm.team.repository.common;

public class ItemHandle implements IItemHandle {
	private IItemType itemType;
	private UUID itemId;
	private UUID stateId;
	private Object origin;

	/** Sets what the handle refers to; called by the item type and the repository store. */
	public void init(IItemType type, Object origin, UUID itemId, UUID stateId) {
		this.itemType = type;
		this.origin = origin;
		this.itemId = itemId;
		this.stateId = stateId;
	}

	public UUID getItemId() {
		return itemId;
	}

	public UUID getStateId() {
		return stateId;
	}

	public boolean hasStateId() {
		return stateId != null;
	}

	public IItemType getItemType() {
		return itemType;
	}

	public Object getOrigin() {
		return origin;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	public boolean sameItemId(IItemHandle other) {
		return other != null && itemId.equals(other.getItemId());
	}

	public boolean sameStateId(IItemHandle other) {
		return sameItemId(other) && stateId != null && stateId.equals(other.getStateId());
	}

	public boolean hasFullState() {
		return false;
	}

	public IItemHandle getItemHandle() {
		return itemType.createItemHandle(origin, itemId, null);
	}

	public IItemHandle getStateHandle() {
		return itemType.createItemHandle(origin, itemId, stateId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IItemHandle && sameItemId((IItemHandle) obj);
	}

	@Override
	public int hashCode() {
		return itemId.hashCode();
	}

	@Override
	public String toString() {
		return itemType.getName() + "[" + itemId + (stateId == null ? "" : ", " + stateId) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
