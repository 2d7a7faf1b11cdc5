// Stand-in for the repository common library: the root item of a repository.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryRoot;

public interface IRepositoryRoot extends IItem {
	IItemType ITEM_TYPE = new ItemType<>("RepositoryRoot", "com.ibm.team.repository", ItemType.SIMPLE, ItemHandle::new, RepositoryRoot::new); //$NON-NLS-1$ //$NON-NLS-2$
}
