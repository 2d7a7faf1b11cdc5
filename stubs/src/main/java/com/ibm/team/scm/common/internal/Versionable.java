// Stand-in for the source-control common library: the base of file, folder and link states.
package com.ibm.team.scm.common.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;

public abstract class Versionable extends Item implements IVersionable {
	private String name;
	private IFolderHandle parent;
	private HashMap<String, String> properties = new HashMap<>();

	/** Gives a versionable made by a factory fresh item and state ids, as a working copy. */
	public void initNew() {
		init(getItemType(), getOrigin(), UUID.generate(), UUID.generate());
		setWorkingCopy(true);
	}

	public void setItemId(UUID itemId) {
		init(getItemType(), getOrigin(), itemId, getStateId());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IFolderHandle getParent() {
		return parent;
	}

	public void setParent(IFolderHandle parent) {
		this.parent = parent;
	}

	/** @return the properties, to be changed in place */
	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, String> getUserProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public void setUserProperty(String key, String value) {
		properties.put(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Versionable copy() {
		Versionable copy = (Versionable) super.copy();
		copy.properties = (HashMap<String, String>) properties.clone();
		return copy;
	}
}
