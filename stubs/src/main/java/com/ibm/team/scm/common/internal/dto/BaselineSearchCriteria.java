// Stand-in for the source-control common library: what a baseline search looks for.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;

public class BaselineSearchCriteria implements IBaselineSearchCriteria {
	private IComponentHandle component;
	private String partialName;
	private boolean ignoreCase;
	private final List<IContributorHandle> creators = new ArrayList<>();
	private Date modifiedAfter;
	private Date modifiedBefore;

	public IBaselineSearchCriteria setComponentRequired(IComponentHandle component) {
		this.component = component;
		return this;
	}

	public IComponentHandle getComponentRequired() {
		return component;
	}

	public IBaselineSearchCriteria setPartialNameIgnoreCase(String partialName) {
		this.partialName = partialName;
		ignoreCase = true;
		return this;
	}

	public IBaselineSearchCriteria setPartialName(String partialName) {
		this.partialName = partialName;
		ignoreCase = false;
		return this;
	}

	public String getPartialName() {
		return partialName;
	}

	public boolean isPartialNameIgnoreCase() {
		return ignoreCase;
	}

	public List<IContributorHandle> getFilterByCreatorOptional() {
		return creators;
	}

	public IBaselineSearchCriteria setModifiedAfterOptional(Date date) {
		modifiedAfter = date;
		return this;
	}

	public Date getModifiedAfterOptional() {
		return modifiedAfter;
	}

	public IBaselineSearchCriteria setModifiedBeforeOptional(Date date) {
		modifiedBefore = date;
		return this;
	}

	public Date getModifiedBeforeOptional() {
		return modifiedBefore;
	}
}
