// Stand-in for the source-control common library: one versionable's change in a change set.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;

public class Change implements IChange {
	private int kind;
	private IVersionableHandle item;
	private IVersionableHandle beforeState;
	private IVersionableHandle afterState;
	private final List<IVersionableHandle> mergeStates = new ArrayList<>();

	public Change(int kind, IVersionableHandle item, IVersionableHandle beforeState, IVersionableHandle afterState) {
		this.kind = kind;
		this.item = item;
		this.beforeState = beforeState;
		this.afterState = afterState;
	}

	public int kind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public IVersionableHandle item() {
		return item;
	}

	public IVersionableHandle beforeState() {
		return beforeState;
	}

	public IVersionableHandle afterState() {
		return afterState;
	}

	public void setAfterState(IVersionableHandle afterState) {
		this.afterState = afterState;
	}

	public List<IVersionableHandle> mergeStates() {
		return mergeStates;
	}
}
