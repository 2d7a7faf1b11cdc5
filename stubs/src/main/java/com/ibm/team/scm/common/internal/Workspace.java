// Stand-in for the source-control common library: a workspace or stream, as the repository keeps it.
package com.ibm.team.scm.common.internal;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.Item;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IReadScope;

public class Workspace extends Item implements IWorkspace {
	private String name;
	private String description;
	private boolean stream;
	private IAuditableHandle owner;
	private IReadScope readScope;
	private String lockOwnerItemID;
	private HashMap<String, String> properties = new HashMap<>();
	private HashMap<String, Object> customAttributes = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isStream() {
		return stream;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	public IAuditableHandle getOwner() {
		return owner;
	}

	public void setOwner(IAuditableHandle owner) {
		this.owner = owner;
	}

	public IReadScope getReadScope() {
		return readScope;
	}

	public void setReadScope(IReadScope readScope) {
		this.readScope = readScope;
	}

	public boolean isLocked() {
		return lockOwnerItemID != null;
	}

	public String getLockOwnerItemID() {
		return lockOwnerItemID;
	}

	/** @param lockOwnerItemID the item id text of the contributor locking it, null to unlock */
	public void setLockOwnerItemID(String lockOwnerItemID) {
		this.lockOwnerItemID = lockOwnerItemID;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Workspace copy() {
		Workspace copy = (Workspace) super.copy();
		copy.properties = (HashMap<String, String>) properties.clone();
		copy.customAttributes = (HashMap<String, Object>) customAttributes.clone();
		return copy;
	}
}
