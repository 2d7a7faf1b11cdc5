// Stand-in for the source-control common library: what a baseline search looks for.
package com.ibm.team.scm.common.dto;

import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.BaselineSearchCriteria;

public interface IBaselineSearchCriteria {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IBaselineSearchCriteria newInstance() {
			return new BaselineSearchCriteria();
		}
	}

	IBaselineSearchCriteria setComponentRequired(IComponentHandle component);

	IComponentHandle getComponentRequired();

	/** Looks for names containing the text, in any case. */
	IBaselineSearchCriteria setPartialNameIgnoreCase(String partialName);

	/** Looks for names containing the text. */
	IBaselineSearchCriteria setPartialName(String partialName);

	String getPartialName();

	boolean isPartialNameIgnoreCase();

	/** @return the creators to look for, to be added to; empty for any */
	List<IContributorHandle> getFilterByCreatorOptional();

	IBaselineSearchCriteria setModifiedAfterOptional(Date date);

	Date getModifiedAfterOptional();

	IBaselineSearchCriteria setModifiedBeforeOptional(Date date);

	Date getModifiedBeforeOptional();
}
