package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Use to bring changes into a workspace from another workspace, a baseline, a baseline set
 * or a list of change sets, and to add or remove components.
 */

public interface IWorkspaceUpdateOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	
	/**
	 * Accepts from a source into a destination workspace, guided by the sync report and limited to
	 * the listed baselines, change sets and components.
	 */
	public void accept(IWorkspaceConnection srcHierarchicalConnection, IWorkspaceConnection dstWorkspaceConnection, IChangeHistorySyncReport report, 
			List<? extends IBaselineHandle> baselineHandles, 
			List<? extends IChangeSetHandle> globalChangeSets,
			List<? extends IComponentHandle> comps) throws TeamRepositoryException;

	public void accept(IWorkspaceConnection srcWorkspaceConnection, IWorkspaceConnection dstWorkspaceConnection, IChangeHistorySyncReport report) throws TeamRepositoryException;

	public void accept(IWorkspaceConnection srcWorkspaceConnection, IWorkspaceConnection dstWorkspaceConnection, IChangeHistorySyncReport report, List<? extends IComponentHandle> comps) throws TeamRepositoryException;
						
	/**
	 * The replace overloads differ by source: a resolver, another workspace, a baseline, or a
	 * baseline set, optionally limited to a component list.
	 */
	public void replace(IWorkspaceConnection destConnection, IRepositoryResolver treeResolver, IProgressMonitor monitor) throws TeamRepositoryException;
	
	public void replace(IWorkspaceConnection dstWorkspaceConnection, IWorkspaceConnection srcWorkspaceConnection) throws TeamRepositoryException;

	public void replace(IWorkspaceConnection dstWorkspaceConnection, IWorkspaceConnection srcWorkspaceConnection, List<? extends IComponentHandle> comps) throws TeamRepositoryException;

	/**
	 * The boolean says whether the components are to be taken from the source workspace.
	 */
	public void add(IWorkspaceConnection dstWorkspaceConnection, IWorkspaceConnection srcWorkspaceConnection, List<? extends IComponentHandle> comps, boolean componentsAreInSrcWorkspace) throws TeamRepositoryException;
	public void replace(IWorkspaceConnection dstWorkspaceConnection, IWorkspaceConnection srcWorkspaceConnection, List<? extends IComponentHandle> comps, boolean componentsAreInSrcWorkspace) throws TeamRepositoryException;
	
	/**
	 * The workspace handle, when given, names where the baseline's components are accepted from.
	 */
	public void replaceFromHierarchicalBaseline(IWorkspaceConnection dstWorkspaceConnection, IBaselineConnection baselineConnection);
	public void replaceFromHierarchicalBaseline(IWorkspaceConnection dstWorkspaceConnection, IBaselineConnection baselineConnection, IWorkspaceHandle acceptSrc);
	
	public void replace(IWorkspaceConnection dstWorkspaceConnection, IBaselineConnection baselineConnection);
	/**
	 * The workspace handle gives the context in which the baseline's components are looked up.
	 */
	public void replace(IWorkspaceConnection dstWorkspaceConnection, IBaselineConnection baselineConnection, IWorkspaceHandle componentContextHandle);
	
	public void replace(IWorkspaceConnection dstWorkspaceConnection, ITeamRepository sourceRepo, IBaselineSetHandle source, List<? extends IComponentHandle> comps) throws TeamRepositoryException;
	
	public void replace(IWorkspaceConnection dstWorkspaceConnection, ITeamRepository sourceRepo, IBaselineSetHandle baselineSetHandle, IWorkspaceHandle componentContextHandle, List<? extends IComponentHandle> comps) throws TeamRepositoryException;
	
	public void replace(IWorkspaceConnection dstConfig, ITeamRepository repo, IBaselineSetHandle baselineSet);
	public void replace(IWorkspaceConnection dstConfig, ITeamRepository repo, IBaselineSetHandle baselineSet, IWorkspaceHandle componentContextHandle);
	
	/** Accept the change sets into the dstWorkspaceConnection
	 *
	 * @param dstWorkspaceConnection
	 * @param repo
	 * @param changeSets
	 */
	public void acceptChangeSets(IWorkspaceConnection dstWorkspaceConnection, ITeamRepository repo, List<? extends IChangeSetHandle> changeSets);

	/**
	 * Adds a component named by its internal id string rather than by handle.
	 */
	public void addComponent(IWorkspaceConnection dstWorkspaceConnection, String compInternalId);
	
	public void addComponent(IWorkspaceConnection dstWorkspace, ITeamRepository repo, IComponentHandle comp);
	
	public void removeComponent(IWorkspaceConnection dstWorkspaceConnection, IComponentHandle compHandle);

	/**
	 * Checks the replace/add against the pre-conditions but does not perform the operation
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public void runPreConditionsOnly(IProgressMonitor monitor) throws TeamRepositoryException;

	/** Returns the components that were added. */
	public Collection<ConfigurationFacade> getComponentsAdded();

	/** The list of components created as a result of a workspace replace/load. */
	public List<IComponent> getComponentsCreated();
	
	/**
	 * Like getComponentsAdded, this reports results once the operation has run.
	 */
	public Collection<ConfigurationFacade> getComponentsRemoved();
	/**
	 * Reports whether the change sets asked for were already in the destination history.
	 */
	public boolean changeSetsAlreadyInHistory();
	public boolean acceptedSuspendedChangeSets();
	
	/**
	 * The listener is told about downloads made while the update runs.
	 */
	public void setDownloadListener(IDownloadListener listener);
	
	/**
	 * Gets the update report that is generated when populateUpdateReport is set to true
	 */
	public IWorkspaceUpdateReport getUpdateReport();
	
	/**
	 * Indicates whether to generate an update report. Setting this to true means that
	 * once the operation completes, {@link #getUpdateReport()} will provide a populated object.
	 * @param populate
	 */
	public void setPopulateUpdateReport(boolean populate);
	
	/**
	 * Determines if the most recent replace did encounter read failures on any eclipse metadata file
	 * @see #getEclipseMetadataReadFailureMessage()
	 */
	public boolean isEclipseMetadataReadFailure();
	
	/**
	 * Gets the read failure messages for any read failures on eclipse metadata files
	 * @see #isEclipseMetadataReadFailure()
	 */
	public List<String> getEclipseMetadataReadFailureMessage();

	/**
	 * Get the saved {@link EclipseReadException}
	 */
	public EclipseReadException getSavedEclipseReadException();
	
	/**
	 * When true, locks needed by the update are taken on the user's behalf.
	 */
	public void setAutoAcquireLocks(boolean autoAcquire);
	
	/**
	 * Sets whether or not the load operation should enable delete delete conflict detection.
	 * @param reportDeleteDeleteConflicts
	 */
	public void setReportDeleteDeleteConflicts(boolean reportDeleteDeleteConflicts);

}
