// Stand-in for the source-control common library: what changing a component's subcomponents did.
package com.ibm.team.scm.common.internal.dto;

import java.util.Collection;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.dto.IUpdateReport;

public record ComponentHierarchyUpdateResult(IChangeSetHandle getAffectedChangeSet, Collection<IComponentHandle> getUpdatedChildren, IUpdateReport getReport) implements IComponentHierarchyUpdateResult {
}
