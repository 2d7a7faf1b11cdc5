// Stand-in for the source-control common library: a reference to the change history of a component in a workspace.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.repository.common.UUID;

public class ChangeHistoryHandle extends ItemHandle {
	public static final IItemType ITEM_TYPE = new ItemType<ChangeHistoryHandle, Item>("ChangeHistory", "com.ibm.team.scm", ItemType.AUDITABLE, ChangeHistoryHandle::new, null); //$NON-NLS-1$ //$NON-NLS-2$

	public void setItemId(UUID itemId) {
		init(getItemType(), getOrigin(), itemId, getStateId());
	}
}
