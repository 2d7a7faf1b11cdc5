// Stand-in for the source-control common library: a component's basis in a workspace, and who delivered it when.
package com.ibm.team.scm.common;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;

public interface IComponentInfo {
	/** @return the baseline the component is based on, or null */
	IBaselineHandle basis();

	IContributorHandle deliveredBy();

	Date deliveryDate();
}
