// Stand-in for the source-control common library: a component's basis in a workspace at one time, and who delivered it when.
package com.ibm.team.scm.common.internal.dto;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentInfo;

public record ComponentInfo(IBaselineHandle basis, IContributorHandle deliveredBy, Date deliveryDate) implements IComponentInfo {
}
