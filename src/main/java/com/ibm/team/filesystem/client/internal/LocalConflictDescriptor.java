/*
 * Holds the context, component, sandbox and item ID that identify a local conflict, and returns
 * them through the ILocalConflict getters.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ILocalConflict;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public class LocalConflictDescriptor implements ILocalConflict {
	private IContextHandle contextHandle;
	private IComponentHandle component;
	private UUID itemID;
	private ISandbox sandbox;
	
	public LocalConflictDescriptor(IContextHandle contextHandle, IComponentHandle component,
			ISandbox sandbox, UUID itemID) {
		this.contextHandle = contextHandle;
		this.component = component;
		this.sandbox = sandbox;
		this.itemID = itemID;
	}
	
	/**
	 * Leaves every field null. Of these, only the sandbox can be filled in later, through
	 * setSandbox.
	 */
	protected LocalConflictDescriptor() {
	}

	@Override
	public IContextHandle getContextHandle() {
		return contextHandle;
	}

	@Override
	public IComponentHandle getComponent() {
		return component;
	}

	@Override
	public UUID getItemID() {
		return itemID;
	}

	@Override
	public ISandbox getSandbox() {
		return sandbox;
	}

	/**
	 * This is the only setter, so the sandbox can be attached or replaced after construction,
	 * while the context, component and item ID cannot.
	 */
	public void setSandbox(ISandbox sandbox) {
		this.sandbox = sandbox;
	}
}
