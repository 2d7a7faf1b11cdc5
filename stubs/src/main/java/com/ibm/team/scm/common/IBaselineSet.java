// Stand-in for the source-control common library: a snapshot: baselines of the components of a workspace.
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.BaselineSetHandle;

public interface IBaselineSet extends IAuditable, IBaselineSetHandle {
	IItemType ITEM_TYPE = new ItemType<>("BaselineSet", "com.ibm.team.scm", ItemType.AUDITABLE, BaselineSetHandle::new, BaselineSet::new); //$NON-NLS-1$ //$NON-NLS-2$

	List<IBaselineHandle> getBaselines();

	String getName();

	String getComment();

	IWorkspaceHandle getOwner();

	Date getCreationDate();

	IContributorHandle getCreator();

	Map<String, Object> getCustomAttributes();

	/** @return the items (iterations, releases) this snapshot is associated with, of the given type */
	List<IItemHandle> getAssociatedItems(IItemType type);
}
