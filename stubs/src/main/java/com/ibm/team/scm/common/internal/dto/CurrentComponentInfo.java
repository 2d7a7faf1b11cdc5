// Stand-in for the source-control common library: the state of a component now in a workspace.
package com.ibm.team.scm.common.internal.dto;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.dto.ISyncTime;

public record CurrentComponentInfo(IComponentHandle getComponent, IBaselineHandle basis, IContributorHandle deliveredBy, Date deliveryDate, ISyncTime configurationTime, ISyncTime changeHistoryTime, long numBasisInHistory, boolean isHierarchyDivergedFromBasis) implements ICurrentComponentInfo {
}
