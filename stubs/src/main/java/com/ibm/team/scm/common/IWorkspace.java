// Stand-in for the source-control common library: a workspace or stream.
package com.ibm.team.scm.common;

import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;

public interface IWorkspace extends IAuditable, IWorkspaceHandle {
	IItemType ITEM_TYPE = new ItemType<>("Workspace", "com.ibm.team.scm", ItemType.AUDITABLE, WorkspaceHandle::new, Workspace::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getName();

	String getDescription();

	boolean isStream();

	/** @return the contributor or process area owning it */
	IAuditableHandle getOwner();

	IReadScope getReadScope();

	Map<String, String> getProperties();

	boolean isLocked();

	/** @return the item id text of the contributor holding the lock, or null */
	String getLockOwnerItemID();

	Map<String, Object> getCustomAttributes();
}
