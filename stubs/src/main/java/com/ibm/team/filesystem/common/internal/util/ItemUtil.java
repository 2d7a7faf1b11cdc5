// Stand-in for the file system common library: the ids of the components and folders items refer to.
package com.ibm.team.filesystem.common.internal.util;

import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

public class ItemUtil {
	public static ItemId<IComponent> getComponent(IComponentHandle component) {
		return ItemId.create(component);
	}

	public static ItemId<IComponent> getComponent(IBaseline baseline) {
		return ItemId.create(baseline.getComponent());
	}

	/** @return the folder holding the versionable; the null folder for a root folder */
	public static ItemId<IFolder> getParent(IVersionable versionable) {
		return versionable.getParent() == null ? ItemId.getNullItem(IFolder.ITEM_TYPE) : ItemId.create(versionable.getParent());
	}
}
