// Stand-in for the repository common library: an item whose states form a history.
package com.ibm.team.repository.common;

import java.util.Date;

public interface IAuditable extends IItem, IAuditableHandle {
	Date modified();

	IContributorHandle getModifiedBy();
}
