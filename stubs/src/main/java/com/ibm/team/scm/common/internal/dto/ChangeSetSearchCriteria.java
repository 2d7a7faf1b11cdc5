// Stand-in for the source-control common library: what a change set search looks for.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;

public class ChangeSetSearchCriteria implements IChangeSetSearchCriteria {
	private IVersionableHandle item;
	private IContextHandle context;
	private boolean searchIntermediates;

	public void setItem(IVersionableHandle item) {
		this.item = item;
	}

	public IVersionableHandle getItem() {
		return item;
	}

	public void setContext(IContextHandle context) {
		this.context = context;
	}

	public IContextHandle getContext() {
		return context;
	}

	public void setSearchIntermediatesForItem(boolean searchIntermediates) {
		this.searchIntermediates = searchIntermediates;
	}

	public boolean isSearchIntermediatesForItem() {
		return searchIntermediates;
	}
}
