// Stand-in for the source-control common library: the locked versionables of one component.
package com.ibm.team.scm.common.internal.dto.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

public class ComponentReport implements IComponentLockReport {
	private final IComponentHandle component;
	private final List<IVersionableLock> locks;

	public ComponentReport(IComponentHandle component, Collection<? extends IVersionableLock> locks) {
		this.component = component;
		this.locks = new ArrayList<>(locks);
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public List<IVersionableLock> getLocks() {
		return locks;
	}
}
