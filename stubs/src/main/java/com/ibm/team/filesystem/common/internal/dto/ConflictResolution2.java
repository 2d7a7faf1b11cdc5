// Stand-in for the file system common library: how to resolve a conflict: the folder and name the item of a component goes to.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ConflictResolution2 {
	private IComponentHandle component;
	private IVersionableHandle item;
	private IFolderHandle parent;
	private String name;

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public IVersionableHandle getItem() {
		return item;
	}

	public void setItem(IVersionableHandle item) {
		this.item = item;
	}

	public IFolderHandle getParent() {
		return parent;
	}

	public void setParent(IFolderHandle parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
