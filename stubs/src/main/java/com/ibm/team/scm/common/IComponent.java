// Stand-in for the source-control common library: a component, with its root folder and first baseline.
package com.ibm.team.scm.common;

import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentHandle;

public interface IComponent extends IAuditable, IComponentHandle {
	IItemType ITEM_TYPE = new ItemType<>("Component", "com.ibm.team.scm", ItemType.AUDITABLE, ComponentHandle::new, Component::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getName();

	IFolderHandle getRootFolder();

	IBaselineHandle getInitialBaseline();

	Map<String, Object> getCustomAttributes();
}
