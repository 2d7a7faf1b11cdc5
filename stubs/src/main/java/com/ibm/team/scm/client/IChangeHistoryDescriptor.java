// Stand-in for the source-control client library: the entries of one era of a change history and the era before it.
package com.ibm.team.scm.client;

import java.util.List;

import com.ibm.team.scm.common.IChangeHistoryEntryChange;

public interface IChangeHistoryDescriptor {
	/** @return the change sets added in the era, oldest first */
	List<IChangeHistoryEntryChange> recent();

	/** @return the era before, or null */
	IChangeHistory previousHistory();
}
