// Stand-in for the source-control common library: the state of a component now in a workspace.
package com.ibm.team.scm.common;

import com.ibm.team.scm.common.dto.ISyncTime;

public interface ICurrentComponentInfo extends IComponentInfo {
	IComponentHandle getComponent();

	ISyncTime configurationTime();

	ISyncTime changeHistoryTime();

	/** @return how many baselines the history holds up to the basis */
	long numBasisInHistory();

	/** @return true when the subcomponents differ from those of the basis */
	boolean isHierarchyDivergedFromBasis();
}
