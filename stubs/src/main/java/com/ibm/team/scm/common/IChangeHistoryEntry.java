// Stand-in for the source-control common library: an entry of a component's change history.
package com.ibm.team.scm.common;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;

public interface IChangeHistoryEntry {
	IContributorHandle createdBy();

	Date creationDate();
}
