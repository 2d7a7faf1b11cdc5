// Stand-in for the repository common library: a user of the repository.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;

public interface IContributor extends IAuditable, IContributorHandle {
	IItemType ITEM_TYPE = new ItemType<>("Contributor", "com.ibm.team.repository", ItemType.AUDITABLE, ContributorHandle::new, Contributor::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getName();

	void setName(String name);

	String getUserId();

	void setUserId(String userId);
}
