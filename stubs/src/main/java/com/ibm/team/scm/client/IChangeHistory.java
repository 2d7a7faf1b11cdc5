// Stand-in for the source-control client library: the change history of a component, one era (the part since a baseline) at a time.
package com.ibm.team.scm.client;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

public interface IChangeHistory {
	ITeamRepository teamRepository();

	IConnection getConnection();

	IComponentHandle getComponent();

	/** @return the id of the era; the live era of a workspace has the id of its last baseline's era successor */
	UUID getEraIdentifier();

	/** @return true for the era still growing in a workspace */
	boolean isLive();

	/** @return the configuration at the end of the era */
	IConfiguration configuration();

	/** @param includeChanges unused detail flag */
	IChangeHistoryDescriptor getHistoryDescriptor(boolean includeChanges, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the descriptors of this era and those before it, oldest first, until count entries are seen */
	List<IChangeHistoryDescriptor> getHistoryDescriptors(int count, boolean includeChanges, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the entries of the change sets changing the versionable, newest last, at most max */
	List<IChangeHistoryEntryChange> getHistoryFor(IVersionableHandle versionable, int max, IProgressMonitor monitor) throws TeamRepositoryException;

	IChangeHistorySyncReport compareChangeHistories(IChangeHistory other, IProgressMonitor monitor) throws TeamRepositoryException;
}
