// Stand-in for the process library: the item type of project areas.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.ItemType;

public interface IProjectArea {
	IItemType ITEM_TYPE = new ItemType<ProjectAreaHandle, Item>("ProjectArea", ProcessPackage.NS_URI, ItemType.AUDITABLE, ProjectAreaHandle::new, null); //$NON-NLS-1$
}
