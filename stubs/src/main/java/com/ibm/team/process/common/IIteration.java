// Stand-in for the process library: the item type of iterations, with which snapshots are associated.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.repository.common.ItemType;

public interface IIteration {
	IItemType ITEM_TYPE = new ItemType<ItemHandle, Item>("Iteration", ProcessPackage.NS_URI, ItemType.AUDITABLE, ItemHandle::new, null); //$NON-NLS-1$
}
