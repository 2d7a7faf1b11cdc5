// Stand-in for the source-control common library: read access for the members of an access group.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IAccessGroupScope;

public class AccessGroupScope implements IAccessGroupScope {
	/** The type of access groups, kept by the process area service. */
	private static final IItemType ACCESS_GROUP = new ItemType<ItemHandle, Item>("AccessGroup", "com.ibm.team.process", ItemType.AUDITABLE, ItemHandle::new, null); //$NON-NLS-1$ //$NON-NLS-2$

	private UUID accessGroupId;

	public UUID getAccessGroupId() {
		return accessGroupId;
	}

	public void setAccessGroupId(UUID accessGroupId) {
		this.accessGroupId = accessGroupId;
	}

	/** @return a handle to the access group */
	public IItemHandle getAccessGroup() {
		return ACCESS_GROUP.createItemHandle(accessGroupId, null);
	}
}
