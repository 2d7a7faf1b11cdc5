// Stand-in for the source-control common library: what a change set search looks for.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;

public interface IChangeSetSearchCriteria {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IChangeSetSearchCriteria newInstance() {
			return new ChangeSetSearchCriteria();
		}
	}

	/** Looks for change sets changing the versionable. */
	void setItem(IVersionableHandle item);

	IVersionableHandle getItem();

	/** Looks only in the history of the workspace or baseline. */
	void setContext(IContextHandle context);

	IContextHandle getContext();

	/** Also looks for change sets whose changes pass the item's state through. */
	void setSearchIntermediatesForItem(boolean searchIntermediates);

	boolean isSearchIntermediatesForItem();
}
