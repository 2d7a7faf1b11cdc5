// Stand-in for the source-control client library: the entry point to the source-control data of one repository.
package com.ibm.team.scm.client;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.dto.ILockPageFetchDescriptor;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.ILockSearchResult2;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;

/**
 * Declares the repository-wide operations a caller reaches through one manager: opening workspace
 * and baseline connections, creating workspaces, streams and components, searching change sets,
 * baselines and locks, and editing attributes, links and permissions. Lock changes go in two
 * steps: build them with the factory from lockOperationFactory(), then apply them together with
 * applyLockOperations. This stub declares only some of the library interface's methods; for
 * instance, the library's findWorkspaces is not here, so code compiled against this stub cannot
 * call it.
 */
public interface IWorkspaceManager extends IEventSource {
	ITeamRepository teamRepository();

	IVersionableManager versionableManager();

	IWorkspaceConnection getWorkspaceConnection(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IWorkspaceConnection> getWorkspaceConnections(List<? extends IWorkspaceHandle> workspaces, IProgressMonitor monitor) throws TeamRepositoryException;

	IBaselineConnection getBaselineConnection(IBaselineHandle baseline, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IBaselineConnection> getBaselineConnections(List<? extends IBaselineHandle> baselines, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the workspace connections made so far */
	List<IWorkspaceConnection> knownWorkspaceConnections();

	/** @return the baseline connections made so far */
	List<IBaselineConnection> knownBaselineConnections();

	IWorkspaceConnection createWorkspace(IContributorHandle owner, String name, String description, IHistoryReference seed, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @param seed the workspace whose components and flow the new one starts with, or null */
	IWorkspaceConnection createWorkspace(IContributorHandle owner, String name, String description, IWorkspaceConnection seed, IWorkspaceConnection flowTarget, IProgressMonitor monitor) throws TeamRepositoryException;

	IWorkspaceConnection createStream(IProcessAreaHandle owner, String name, String description, IProgressMonitor monitor) throws TeamRepositoryException;

	IComponent createComponent(String name, IAuditableHandle owner, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the owner of each component, in order */
	List<IAuditableHandle> findOwnersForComponents(List<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return who may read each component, in order */
	List<IReadScope> findReadScopeForComponents(List<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException;

	void renameComponent(IComponentHandle component, String name, IProgressMonitor monitor) throws TeamRepositoryException;

	void setComponentOwnerAndVisibility(IComponentHandle component, IAuditableHandle owner, IReadScope scope, IProgressMonitor monitor) throws TeamRepositoryException;

	void setComponentCustomAttributes(IComponentHandle component, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException;

	void setChangeSetCustomAttributes(IChangeSetHandle changeSet, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IChangeSetHandle> findChangeSets(IChangeSetSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IBaselineHandle> findBaselines(IBaselineSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Takes the change sets out of the suspended lists of the workspaces. */
	void removeSuspended(List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	void setName(IBaselineSetHandle baselineSet, String name, IProgressMonitor monitor) throws TeamRepositoryException;

	void setComment(IBaselineSetHandle baselineSet, String comment, IProgressMonitor monitor) throws TeamRepositoryException;

	void setCustomAttributes(IBaselineSetHandle baselineSet, Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException;

	void addBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle item, ISynchronizationTimes[] times, IProgressMonitor monitor) throws TeamRepositoryException;

	void removeBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle item, ISynchronizationTimes[] times, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @param flags 1 makes changes count from the remote basis */
	IChangeHistorySyncReport compareHistories(IHistoryReference local, IHistoryReference remote, int flags, List<? extends IComponentHandle> excluded, IProgressMonitor monitor) throws TeamRepositoryException;

	IHistoryReferenceDescription getHistoryDescription(IHistoryReference reference, IComponentHandle[] components, IProgressMonitor monitor) throws TeamRepositoryException;

	IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states, IProgressMonitor monitor) throws TeamRepositoryException;

	IItemCustomAttributes[] getCustomAttributes(IVersionableHandle[] versionables, IProgressMonitor monitor) throws TeamRepositoryException;

	IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IChangeSetLinkSummary> getChangeSetLinkSummary(Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	ILinksResult createLinks(String linkType, IWorkspaceHandle workspace, IChangeSetHandle changeSet, List<URI> targets, List<String> comments, List<String> extraInfos, Object unused, boolean unique, boolean replace, IProgressMonitor monitor) throws TeamRepositoryException;

	void deleteLinks(List<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException;

	IVersionableLockOperationFactory lockOperationFactory();

	void applyLockOperations(List<? extends IVersionableLockOperation> ops, IProgressMonitor monitor) throws TeamRepositoryException;

	ILockSearchResult findLocks(ILockSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException;

	ILockSearchResult2 searchLocks(ILockSearchCriteria criteria, ILockPageFetchDescriptor page, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The links made by {@link IWorkspaceManager#createLinks}. */
	public interface ILinksResult {
		List<ILink> getLinksAdded();
	}

	/** A lock or unlock of a stream, a component in it or a versionable in it. */
	public interface IVersionableLockOperation {
	}

	public interface IVersionableLockOperationFactory {
		IVersionableLockOperation acquire(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component);

		IVersionableLockOperation release(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component, boolean force);

		IVersionableLockOperation transfer(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component, IContributorHandle newOwner);

		IVersionableLockOperation acquireComponent(IWorkspaceConnection stream, IComponentHandle component);

		IVersionableLockOperation releaseComponent(IWorkspaceConnection stream, IComponentHandle component);

		IVersionableLockOperation acquireStream(IWorkspaceConnection stream);

		IVersionableLockOperation releaseStream(IWorkspaceConnection stream);
	}
}
