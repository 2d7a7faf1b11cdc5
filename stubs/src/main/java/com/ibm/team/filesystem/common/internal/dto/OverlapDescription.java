// Stand-in for the file system common library: a versionable and those of its group that lie below it.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.List;

public class OverlapDescription {
	private IVersionableHandle element;
	private final List<IVersionableHandle> overlappedChildren = new ArrayList<>();

	public IVersionableHandle getElement() {
		return element;
	}

	public void setElement(IVersionableHandle element) {
		this.element = element;
	}

	public List<IVersionableHandle> getOverlappedChildren() {
		return overlappedChildren;
	}
}
