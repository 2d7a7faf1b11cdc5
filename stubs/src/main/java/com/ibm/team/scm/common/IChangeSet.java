// Stand-in for the source-control common library: a change set: the changes to versionables of one component.
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;

public interface IChangeSet extends IAuditable, IChangeSetHandle {
	IItemType ITEM_TYPE = new ItemType<>("ChangeSet", "com.ibm.team.scm", ItemType.AUDITABLE, ChangeSetHandle::new, ChangeSet::new); //$NON-NLS-1$ //$NON-NLS-2$

	String COMPONENT_PROPERTY = "component"; //$NON-NLS-1$

	IComponentHandle getComponent();

	List<IChange> changes();

	boolean isActive();

	Date getLastChangeDate();

	String getComment();

	IContributorHandle getAuthor();

	Map<String, Object> getCustomAttributes();
}
