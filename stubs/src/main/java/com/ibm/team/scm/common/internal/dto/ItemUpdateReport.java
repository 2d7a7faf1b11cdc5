// Stand-in for the source-control common library: how one versionable changed in a workspace, by state ids.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

public class ItemUpdateReport implements IItemUpdateReport {
	private IVersionableHandle item;
	private IComponentHandle component;
	private IComponentHandle previousComponent;
	private UUID previousStateId;
	private UUID newCurrentStateId;

	public IVersionableHandle item() {
		return item;
	}

	public IVersionableHandle getItem() {
		return item;
	}

	/** @param item a handle to the versionable; its state id is not used */
	public void setItem(IVersionableHandle item) {
		this.item = item;
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	/** @return the component the versionable was in before, or null when it stayed in its component */
	public IComponentHandle getPreviousComponent() {
		return previousComponent;
	}

	public void setPreviousComponent(IComponentHandle previousComponent) {
		this.previousComponent = previousComponent;
	}

	public IComponentHandle getPriorComponent() {
		return previousComponent == null ? component : previousComponent;
	}

	public UUID getPreviousStateId() {
		return previousStateId;
	}

	public void setPreviousStateId(UUID previousStateId) {
		this.previousStateId = previousStateId;
	}

	public UUID getNewCurrentStateId() {
		return newCurrentStateId;
	}

	public void setNewCurrentStateId(UUID newCurrentStateId) {
		this.newCurrentStateId = newCurrentStateId;
	}

	public IVersionableHandle getPreviousState() {
		return state(previousStateId);
	}

	public IVersionableHandle getNewCurrentState() {
		return state(newCurrentStateId);
	}

	private IVersionableHandle state(UUID stateId) {
		return stateId == null ? null : (IVersionableHandle) item.getItemType().createItemHandle(item.getOrigin(), item.getItemId(), stateId);
	}
}
