// Stand-in for the file system common library: a group of versionables of a component to check for nesting in each other.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.List;

public class OverlapRequest {
	private IContextHandle context;
	private IComponentHandle component;
	private final List<IVersionableHandle> group = new ArrayList<>();

	public IContextHandle getContext() {
		return context;
	}

	public void setContext(IContextHandle context) {
		this.context = context;
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public List<IVersionableHandle> getGroup() {
		return group;
	}
}
