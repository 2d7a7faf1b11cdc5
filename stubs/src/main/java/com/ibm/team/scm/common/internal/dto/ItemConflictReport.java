// Stand-in for the source-control common library: a versionable in conflict and the states involved.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public record ItemConflictReport(IVersionableHandle item, IComponentHandle getComponent, IVersionableHandle getSelectedContributorState, IVersionableHandle getOriginalSelectedContributorState, IVersionableHandle getProposedContributorState, IVersionableHandle getCommonAncestorState) implements IItemConflictReport {
}
