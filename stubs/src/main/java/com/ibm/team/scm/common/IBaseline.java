// Stand-in for the source-control common library: a baseline of one component.
package com.ibm.team.scm.common;

import java.util.Date;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;

public interface IBaseline extends IAuditable, IBaselineHandle {
	IItemType ITEM_TYPE = new ItemType<>("Baseline", "com.ibm.team.scm", ItemType.AUDITABLE, BaselineHandle::new, Baseline::new); //$NON-NLS-1$ //$NON-NLS-2$

	String COMPONENT_PROPERTY = "component"; //$NON-NLS-1$

	IComponentHandle getComponent();

	String getName();

	/** @return the number of the baseline within its component */
	int getId();

	String getComment();

	Date getCreationDate();

	IContributorHandle getCreator();
}
