// Stand-in for the links library: a typed link from a source reference to a target reference.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;

public interface ILink extends ILinkHandle, IItem {
	IItemType ITEM_TYPE = new ItemType<>("Link", "com.ibm.team.links", 0, LinkHandle::new, Link::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getLinkTypeId();

	IReference getSourceRef();

	IReference getTargetRef();
}
