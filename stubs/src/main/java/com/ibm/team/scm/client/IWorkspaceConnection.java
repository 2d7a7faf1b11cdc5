// Stand-in for the source-control client library: a connection to a workspace or stream, and the operations run on it.
package com.ibm.team.scm.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IComponentInfo;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IPastComponentInfo;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;

public interface IWorkspaceConnection extends IFlowNodeConnection {
	/** @return the workspace as last fetched */
	IWorkspace getResolvedWorkspace();

	boolean isStream();

	IAuditableHandle getOwner();

	void refresh(IProgressMonitor monitor) throws TeamRepositoryException;

	void setName(String name, IProgressMonitor monitor) throws TeamRepositoryException;

	void setDescription(String description, IProgressMonitor monitor) throws TeamRepositoryException;

	void setOwnerAndVisibility(IAuditableHandle owner, IReadScope scope, IProgressMonitor monitor) throws TeamRepositoryException;

	void setCustomAttributes(Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException;

	String getExclusiveFileLockPatterns();

	void setExclusiveFileLockPatterns(String patterns, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the folder sandboxes load the workspace into, or null */
	String getParentFolder();

	void setParentFolder(String folder, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return true when the workspace has no parent folder of its own and loads use the default */
	boolean getWorkspaceParentFolderConfigurationData(IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the host the workspace was last loaded on, or null */
	String getLastLoadHost();

	/** @return the path the workspace was last loaded to, or null */
	String getLastLoadPath();

	/** @return the name of this client's host */
	String getHostName();

	boolean isLocked();

	/** @return the item id text of who locked the stream, or null */
	String getLockOwnerItemID();

	/** @return true when the component is locked in the stream; false for a component not in it */
	boolean isLocked(IComponentHandle component);

	/** @return the item id text of who locked the component, or null */
	String getLockOwnerItemID(IComponentHandle component);

	boolean sameRepository(IWorkspaceConnection other);

	// ---- components

	IConfiguration configuration(IComponentHandle component) throws ComponentNotInWorkspaceException;

	/** @return the configuration of the only component */
	IConfiguration configuration() throws TeamRepositoryException;

	ICurrentComponentInfo getComponentInfo(IComponentHandle component) throws ComponentNotInWorkspaceException;

	List<ICurrentComponentInfo> getComponentsInfo();

	List<IPastComponentInfo> getPastComponentInfos(IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the bases the component had in the workspace, from index start on */
	List<IComponentInfo> getComponentAuditTrail(IComponentHandle component, long start, long max, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the components of the workspace the user may not read */
	List<IComponentHandle> getUnreadableComponents();

	/** @param components the components to start from; null or empty for all */
	IComponentHierarchyResult getComponentHierarchy(Collection<? extends IComponentHandle> components) throws TeamRepositoryException;

	IComponentHierarchyUpdateResult updateSubcomponentData(IComponentHandle parent, Collection<? extends IComponentHandle> add, Collection<? extends IComponentHandle> remove, IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException;

	IChangeHistory changeHistory(IComponentHandle component) throws ItemNotFoundException, ComponentNotInWorkspaceException;

	LineDelimiterHandlingEnum getLineDelimiterHandling(IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException;

	ExternalLinkEntry[] getLinkInfo(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException;

	// ---- change sets

	IChangeSetHandle createChangeSet(IComponentHandle component, String comment, boolean makeCurrent, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the current change set of the component, or null */
	IChangeSetHandle getCurrentChangeSet(IComponentHandle component);

	void setCurrentChangeSet(IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IChangeSetHandle> activeChangeSets();

	/** @return the active change sets of the component; none for a component not in the workspace */
	List<IChangeSetHandle> activeChangeSets(IComponentHandle component);

	List<IChangeSetHandle> suspendedChangeSets();

	boolean hasChangeSets(List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport commit(IChangeSetHandle changeSet, Collection<? extends IConfigurationOp> ops, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Commits each collection of ops into the change set at the same index. */
	IUpdateReport commit(List<? extends IChangeSetHandle> changeSets, List<? extends Collection<? extends IConfigurationOp>> ops, IProgressMonitor monitor) throws TeamRepositoryException;

	void closeChangeSets(List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Completes those of the change sets that are still active. */
	void ensureClosed(Collection<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport discardChangeSets(boolean force, List<? extends IItemHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport suspend(Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport resume(int flags, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Moves the changes of the versionables from the source change sets to the target change sets. */
	void relocateChanges(List<? extends IChangeSetHandle> targets, List<? extends IVersionableHandle> versionables, List<? extends IChangeSetHandle> sources, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport moveVersionablesBetweenComponents(IComponentHandle source, IComponentHandle target, IVersionableHandle[] versionables, IFolderHandle[] newParents, String sourceComment, String targetComment, IProgressMonitor monitor) throws TeamRepositoryException;

	// ---- flow

	/** @param flags 1 to only compute the report (preflight) */
	IUpdateReport accept(int flags, List<? extends IChangeSetHandle> changeSets, ITeamRepository source, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport accept(int flags, IWorkspaceConnection source, IChangeHistorySyncReport report, List<? extends IBaselineHandle> baselines, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Reorders the history of the component so that what it shares with the target comes first. */
	IUpdateReport harmonizeHistory(IWorkspaceConnection target, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @param excluded components not to compare */
	IChangeHistorySyncReport compareTo(IWorkspaceConnection other, int flags, List<? extends IComponentHandle> excluded, IProgressMonitor monitor) throws TeamRepositoryException;

	IAcceptCombinedUpdateReport fetchAcceptCombinedUpdateReport(IWorkspaceConnection source, int flags, List<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException;

	IGapFillingChangeSetsReportList findChangeSetsToAcceptToFillGap(IChangeSetHandle[] changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport conflictReport();

	IUpdateReport conflictReport(IComponentHandle component) throws TeamRepositoryException;

	// ---- baselines

	IBaselineConnection createBaseline(IComponentHandle component, String name, String comment, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IBaselineConnection> createMultipleBaselines(Collection<? extends IComponentHandle> components, String name, String comment, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @param excluded components left out of the snapshot */
	IBaselineSetHandle createBaselineSet(List<? extends IComponentHandle> excluded, String name, String comment, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IBaselineSetHandle> getBaselineSets(IProgressMonitor monitor) throws TeamRepositoryException;

	void addBaselineSet(IBaselineSetHandle baselineSet, IProgressMonitor monitor) throws TeamRepositoryException;

	void removeBaselineSet(IBaselineSetHandle baselineSet, IProgressMonitor monitor) throws TeamRepositoryException;

	// ---- patches

	ICurrentPatchOperationFactory getCurrentPatchOperationFactory();

	/** @return the patch being applied to the component, or null */
	ICurrentPatch getCurrentPatch(IComponentHandle component);

	IUpdateReport createCurrentPatch(IComponentHandle component, ICurrentPatchInput input, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport applyCurrentPatchOperations(IComponentHandle component, List<? extends ICurrentPatchOperation> ops, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport completeCurrentPatch(IComponentHandle component, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	IUpdateReport abortCurrentPatch(IComponentHandle[] components, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	int getAcceptQueueSize(IComponentHandle component) throws TeamRepositoryException;

	IChangeSetSourcesPage fetchFromAcceptQueue(IPageDescriptor page, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Starts a patch of the next change set in the component's accept queue. */
	IUpdateReport processAcceptQueue(IComponentHandle component, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	IConfigurationOpFactory configurationOpFactory();

	/** A change of a configuration committed into a change set. */
	public interface IConfigurationOp {
	}

	/** Saves a new state of a versionable. */
	public interface ISaveOp extends IConfigurationOp {
	}

	public interface IDeleteOp extends IConfigurationOp {
	}

	/** Saves a state merged with the proposed state of a conflict, resolving it. */
	public interface IMergeOp extends IConfigurationOp {
	}

	/** Resolves a conflict keeping the state in the workspace. */
	public interface IMarkAsMergedOp extends IConfigurationOp {
	}

	public interface IConfigurationOpFactory {
		ISaveOp save(IVersionable versionable);

		ISaveOp save(IVersionable versionable, Collection<ExternalLinkEntry> links);

		IDeleteOp delete(IVersionableHandle versionable);

		/** Deletes the folder and everything below it. */
		IDeleteOp deleteSubtree(IFolderHandle folder);

		IMergeOp merge(ISaveOp save, IVersionableHandle originalSelected, IVersionableHandle proposed);

		IMarkAsMergedOp markAsMerged(IVersionable versionable, IVersionableHandle originalSelected, IVersionableHandle proposed);

		/** Takes the versionable's change out of the change set, restoring its state before. */
		IConfigurationOp undo(IVersionableHandle versionable);

		/** Takes the merged states out of the versionable's change. */
		IConfigurationOp undoMerge(IVersionableHandle versionable);
	}

	/** An operation on a change of the current patch. */
	public interface ICurrentPatchOperation {
		IVersionableHandle getVersionable();

		/** @return the change detail it works on, or null for the whole change */
		UUID getChangeDetailId();
	}

	public interface IAutoResolveOp extends ICurrentPatchOperation {
		boolean isBestEffort();
	}

	public interface IMarkAsResolvedOp extends ICurrentPatchOperation {
	}

	public interface IResolveWithProposedOp extends ICurrentPatchOperation {
	}

	public interface ICurrentPatchOperationFactory {
		ICurrentPatchInput createCurrentPatchInput();

		IAutoResolveOp createAttemptAutoResolveOp(IVersionableHandle versionable, boolean bestEffort);

		IAutoResolveOp createAttemptAutoResolveOp(IVersionableHandle versionable, UUID changeDetail, boolean bestEffort);

		IMarkAsResolvedOp createMarkAsResolvedOp(IVersionableHandle versionable, boolean force);

		IMarkAsResolvedOp createMarkAsResolvedOp(IVersionableHandle versionable, UUID changeDetail, boolean force);

		ICurrentPatchOperation createMarkAsUnresolvedOp(IVersionableHandle versionable);

		ICurrentPatchOperation createMarkAsUnresolvedOp(IVersionableHandle versionable, UUID changeDetail);

		IResolveWithProposedOp createResolveWithProposedOp(IVersionableHandle versionable, boolean force);

		IResolveWithProposedOp createResolveWithProposedOp(IVersionableHandle versionable, UUID changeDetail, boolean force);

		ICurrentPatchOperation createUndoChangeOp(IVersionableHandle versionable, boolean force);

		ICurrentPatchOperation createUndoChangeOp(IVersionableHandle versionable, UUID changeDetail, boolean force);

		ICurrentPatchOperation createReparentVersionableOp(IVersionableHandle versionable, IFolderHandle newParent);
	}
}
