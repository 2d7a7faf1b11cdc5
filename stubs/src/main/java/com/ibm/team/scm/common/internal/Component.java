// Stand-in for the source-control common library: a component, as the repository keeps it.
package com.ibm.team.scm.common.internal;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.Item;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;

public class Component extends Item implements IComponent {
	private String name;
	private IFolderHandle rootFolder;
	private IBaselineHandle initialBaseline;
	private HashMap<String, Object> customAttributes = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IFolderHandle getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(IFolderHandle rootFolder) {
		this.rootFolder = rootFolder;
	}

	public IBaselineHandle getInitialBaseline() {
		return initialBaseline;
	}

	public void setInitialBaseline(IBaselineHandle initialBaseline) {
		this.initialBaseline = initialBaseline;
	}

	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component copy() {
		Component copy = (Component) super.copy();
		copy.customAttributes = (HashMap<String, Object>) customAttributes.clone();
		return copy;
	}
}
