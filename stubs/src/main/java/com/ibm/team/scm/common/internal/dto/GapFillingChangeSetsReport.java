// Stand-in for the source-control common library: the change sets that fill a gap in one component's history.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;

public record GapFillingChangeSetsReport(IComponentHandle getComponent, List<IChangeSetHandle> getChangeSets) implements IGapFillingChangeSetsReport {
}
