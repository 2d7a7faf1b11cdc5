// Stand-in for the source-control common library: a change history entry adding a change set.
package com.ibm.team.scm.common.internal.dto;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSetHandle;

public record ChangeHistoryEntryChange(IChangeSetHandle changeSet, IContributorHandle createdBy, Date creationDate) implements IChangeHistoryEntryChange {
}
