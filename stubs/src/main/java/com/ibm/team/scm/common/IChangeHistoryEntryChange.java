// Stand-in for the source-control common library: a change history entry adding a change set.
package com.ibm.team.scm.common;

public interface IChangeHistoryEntryChange extends IChangeHistoryEntry {
	IChangeSetHandle changeSet();
}
