// Stand-in for the source-control common library: a point in history with its name, date and components.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.scm.common.IComponentReference;
import com.ibm.team.scm.common.IHistoryReference;

public interface IHistoryReferenceDescription {
	IHistoryReference getHistoryReference();

	String getName();

	/** @return the time, in milliseconds */
	long getDate();

	List<IComponentReference> getComponents();
}
