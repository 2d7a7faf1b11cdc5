// Stand-in for the source-control client library: the versionables of one component in a workspace or baseline.
package com.ibm.team.scm.client;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;

public interface IConfiguration {
	ITeamRepository teamRepository();

	IComponentHandle component();

	IFolderHandle rootFolderHandle(IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the children of the folder by name, with their states; null if the folder is not there */
	Map<String, IVersionableHandle> childEntries(IFolderHandle folder, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the children of each folder, in order; null for a folder not there */
	List<Map<String, IVersionableHandle>> childEntries(List<? extends IFolderHandle> folders, IProgressMonitor monitor) throws TeamRepositoryException;

	Map<String, IVersionableHandle> childEntriesForRoot(IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the versionable at the path below the folder, or null */
	IVersionableHandle resolvePath(IFolderHandle folder, String[] path, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the state of the versionable in this configuration */
	IVersionable fetchCompleteItem(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the states of the versionables in this configuration, null for those not in it */
	@SuppressWarnings("rawtypes")
	List fetchCompleteItems(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * @param versionables for each component, the versionables to fetch
	 * @return for each component, the states of those of its versionables the workspace has, by item id
	 */
	Map<UUID, Map<UUID, ? extends IVersionable>> fetchCompleteItems(List<? extends IComponentHandle> components, List<? extends List<? extends IVersionableHandle>> versionables, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the path from the root to each versionable, in order */
	List<IAncestorReport> locateAncestors(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the path each versionable had when last in the configuration's history */
	List<IAncestorReport> determineAncestorsInHistory(List<? extends IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException;
}
