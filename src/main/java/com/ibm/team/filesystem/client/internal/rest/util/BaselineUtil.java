/*
 * Serves the REST layer's baseline and baseline-set requests by turning parameter objects into SCM
 * client calls and filling result DTOs. Creation runs a create operation whose dilemma handler is
 * built from the request's direction strings; the handler writes each problem it meets straight
 * into the result DTO's lists and answers with a numeric instruction. Updates, removals, custom
 * attributes and iteration or release associations go through baseline connections, workspace
 * connections or the workspace manager. Listing baselines takes one of three paths: explicit item
 * ids, a repository search or a workspace's component history, with optional client-side
 * filtering. Each public method converts its monitor to 100 units and hands weighted children to
 * its steps.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateBaselineDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateSnapshotDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateBaselineOperation;
import com.ibm.team.filesystem.client.operations.ICreateSnapshotOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetGetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetRelease;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineSetDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProperty;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineHistoryEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselineSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselinesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.BaselineCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineSetResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.FilesystemRestClientDTOworkspaceFactory;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentInfo;
import com.ibm.team.scm.common.IPastComponentInfo;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds only static methods and no static state, so each request resolves its own repository,
 * connections and items from its parameters.
 */
public class BaselineUtil {

	/**
	 * Tells addBaseline where a baseline that passed the filters goes. REPO appends it to the
	 * repository list. WORKSPACE sets it on the history entry already added for it.
	 */
	public enum SearchBaselinesInRepoOrWorkspace {
		REPO,
		WORKSPACE
	}
	
	/**
	 *  create baseline(s)
	 */
	public static CreateBaselineResultDTO createBaselines(ParmsCreateBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException {
		// The 100 units split into 10 for building the handler, 10 for preparing the operation, 70
		// for running it and 10 for translating the created baselines.
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		CreateBaselineResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createCreateBaselineResultDTO();
		
		// The handler is given the lists returned by the result's getters and appends to them
		// while the operation runs; nothing else copies its findings into the result afterwards.
		CreateBaselineDilemmaHandler dilemmaHandler = getCreateBaselineDilemmaHandler(parms,
				result.getConfigurationsWithConflicts(), 
				result.getConfigurationsWithConflictsInSubcomponents(),
				result.getConfigurationsWithUncheckedInChanges(),
				result.getConfigurationsWithUncheckedInChangesInSubcomponents(),
				result.getActiveChangeSetsInSubcomponents(),
				result.getInaccessibleConfigurationsInSubcomponents(), 
				result.getNotFoundConfigurationsInSubcomponents(), 
				result.getOutOfSyncShares(),
				result.getCommitDilemma(),
				result.getSandboxUpdateDilemma(),
				result.getUpdateDilemma(),
				progress.newChild(10));
		
		ICreateBaselineOperation op = prepareOperation(parms, dilemmaHandler, progress.newChild(10));

		// A cancel seen before running throws, so no result is returned. A cancel during run is
		// instead recorded on the result, and the baselines created so far are still translated
		// below.
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		try {
			op.run(progress.newChild(70));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		
		// The result lists only the baselines the operation reports as created, not one entry per
		// request.
		Collection<IBaselineConnection> baselinesCreated = op.getBaselinesCreated();
		SubMonitor subMonitor = progress.newChild(10);
		subMonitor.setWorkRemaining(baselinesCreated.size());
		for (IBaselineConnection baselineConnection : baselinesCreated) {
			IBaseline resolvedBaseline = baselineConnection.getResolvedBaseline();
			// Contributors and components are fetched for each baseline alone, against the
			// repository of that baseline's own connection, so baselines from different
			// connections never share one fetch.
			Map<UUID, IContributor> contributors = CoreUtil.fetchCreatorAndGetModifiedByForBaselines(baselineConnection.teamRepository(), Collections.singletonList(resolvedBaseline), subMonitor.newChild(1));
			Map<UUID, IComponent> components = CoreUtil.fetchComponentsForBaselines(baselineConnection.teamRepository(), Collections.singletonList(resolvedBaseline), subMonitor.newChild(1));
			
			result.getBaselines().add(CoreUtil.translateBaseline(baselineConnection.teamRepository(), (IBaselineHandle) resolvedBaseline.getItemHandle(), resolvedBaseline, contributors, components, baselineConnection));
		}
			
		return result;
	}
	
	/**
	 * Builds one create-baseline operation holding a request per entry of parms.requests. Refresh
	 * and commit settings are configured on the operation before any request is added.
	 */
	private static ICreateBaselineOperation prepareOperation(ParmsCreateBaselines parms,
			CreateBaselineDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// One progress unit per request. A request for an already-connected workspace reports its
		// unit directly instead of connecting.
		SubMonitor progress =  SubMonitor.convert(monitor, parms.requests.length);
		ICreateBaselineOperation op = IOperationFactory.instance.getCreateBaselineOperation(dilemmaHandler);
		RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		
		// Caches workspace connections by workspace item id so several components in one workspace
		// share a single connection. For example, three requests where two name workspace A and
		// one names B open two connections, A once and B once.
		Map<UUID, IWorkspaceConnection> workspaceConnectionMap = new HashMap<UUID, IWorkspaceConnection>();
		for (ParmsCreateBaselineRequest request : parms.requests) {
			IWorkspaceConnection workspaceConnection = workspaceConnectionMap.get(request.workspace.getWorkspaceHandle().getItemId());
			if (workspaceConnection == null) {
				workspaceConnection = request.workspace.getWorkspaceConnection(progress.newChild(1));
				workspaceConnectionMap.put(request.workspace.getWorkspaceHandle().getItemId(), workspaceConnection);
			} else {
				monitor.worked(1);
			}
			IComponentHandle component = request.getComponentHandle();
			// Each request adds one component to the operation with its own name and comment;
			// nothing runs until the caller calls run.
			op.createBaselineRequest(workspaceConnection, component, request.name, request.comment);
		}

		return op;
	}

	/**
	 * create a baseline set
	 */
	private static ICreateSnapshotOperation prepareOperation(ParmsCreateBaselineSet parms, CreateSnapshotDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Baseline sets use a single snapshot request for one workspace, and opening that
		// workspace's connection takes all 10 units.
		SubMonitor progress =  SubMonitor.convert(monitor, 10);
		ICreateSnapshotOperation op = IOperationFactory.instance.getCreateSnapshotOperation(dilemmaHandler);
		RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		
		// setup the flags
		int flags = 0;
		// Options are packed as bits: 1 for createNewBaselines, 2 for forceBaselineCreation, 4 for
		// isComponentIncludesList. For example, createNewBaselines with a component include list
		// gives 1 | 4 = 5.
		if (parms.createNewBaselines) {
			flags |= 1;
		}
		if (parms.forceBaselineCreation) {
			flags |= 2;
		}
		if (parms.isComponentIncludesList) {
			flags |= 4;
		}

		// The workspace connection is opened here, so the snapshot covers exactly one workspace,
		// and the component handles, flags, name and comment travel with that single request.
		op.createSnapshotRequest(parms.workspace.getWorkspaceConnection(progress.newChild(10)), parms.getComponentHandles(), flags, parms.name, parms.comment);
		
		return op;
	}

	/**
	 * Resolves each direction string to an instruction once, up front, so an invalid value throws
	 * IllegalArgumentException before the operation is prepared or run. It then returns a handler
	 * whose callbacks append DTOs to the given lists and return those fixed instructions.
	 */
	private static CreateBaselineDilemmaHandler getCreateBaselineDilemmaHandler(ParmsCreateBaselines parms, 
			final List<ConfigurationDescriptorDTO> configurationsWithConflicts,
			final List<ConfigurationDescriptorDTO> configurationsWithConflictsInSubcomponents,
			final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
			final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChangesInSubcomponents,
			final List<ProblemChangeSetsDTO> activeChangeSetsInSubcomponents,
			final List<ConfigurationDescriptorDTO> inaccessibleConfigurationsInSubcomponents,
			final List<ConfigurationDescriptorDTO> notFoundConfigurationsInSubcomponents,
			final List<ShareDTO> outOfSyncShares, CommitDilemmaDTO commitDilemma, 
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, 
			IProgressMonitor monitor) {

		// Pending-change instructions are read by CommitUtil from the same
		// pendingChangesDilemmaHandler that also configures the commit in prepareOperation.
		final int pendingChangesInstruction = 
				CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		final int pendingChangesInSubcomponentsInstruction = 
				CommitUtil.getUncheckedInChangesSubcomponentsInstruction(parms.pendingChangesDilemmaHandler);
		
		// 0 = continue, 1 = cancel, 2 = fail
		final ParmsCreateBaselineDilemmaHandler baselineParms = parms.createBaselineDilemmaHandler;
		final int conflictedConfigurationsInstruction;
		// With no create-baseline handler parameters, each of these dilemmas defaults to 2, fail.
		if (baselineParms == null) {
			conflictedConfigurationsInstruction = 2;
		} else {
			conflictedConfigurationsInstruction = getInstruction(baselineParms.conflictedConfigurationsDirection, "conflictedConfigurationsDirection");  //$NON-NLS-1$
		}
		final int conflictedConfigurationsInSubcomponentsInstruction;
		if (baselineParms == null) {
			conflictedConfigurationsInSubcomponentsInstruction = 2;
		} else {
			// Conflicts in subcomponents use getInstructionNoContinue, so only cancel or fail are
			// accepted here, and a value of continue throws.
			conflictedConfigurationsInSubcomponentsInstruction = getInstructionNoContinue(
					baselineParms.conflictedConfigurationsInSubcomponentsDirection, "conflictedConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int activeChangeSetsInSubcomponentsInstruction;
		if (baselineParms == null) {
			activeChangeSetsInSubcomponentsInstruction = 2;
		} else {
			activeChangeSetsInSubcomponentsInstruction = getInstruction(
					baselineParms.activeChangeSetsInSubcomponentsDirection, "activeChangeSetsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int inaccessibleConfigurationsInSubcomponentsInstruction;
		if (baselineParms == null) {
			inaccessibleConfigurationsInSubcomponentsInstruction = 2;
		} else {
			inaccessibleConfigurationsInSubcomponentsInstruction = getInstruction(
					baselineParms.inaccessibleConfigurationsInSubcomponentsDirection, "inaccessibleConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int notFoundConfigurationsInSubcomponentsInstruction;
		if (baselineParms == null) {
			notFoundConfigurationsInSubcomponentsInstruction = 2;
		} else {
			notFoundConfigurationsInSubcomponentsInstruction = getInstruction(
					baselineParms.notFoundConfigurationsInSubcomponentsDirection, "notFoundConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}

		// The sandbox-update and update helpers carry the caller's directions and the result's
		// dilemma DTOs. The handler below forwards the backup, deleted-content, inaccessible and
		// sibling-share callbacks to them.
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(
				parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma); 
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(
				parms.updateDilemmaHandler, updateDilemma); 

		// The out-of-sync handler must exist before the commit handler, which receives it as its
		// last argument. The same instance is also returned by getOutOfSyncDilemmaHandler below.
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(
				parms.outOfSyncInstructions,
				outOfSyncShares, 
				parms.sandboxUpdateDilemmaHandler, 
				sandboxUpdateDilemma,
				monitor);

		// The commit handler gets the pending-changes, sandbox-update and update directions
		// together with the result's commit, sandbox-update and update dilemma DTOs.
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(
				parms.pendingChangesDilemmaHandler, 
				commitDilemma,
				parms.sandboxUpdateDilemmaHandler, 
				sandboxUpdateDilemma,
				parms.updateDilemmaHandler, 
				updateDilemma, 
				outOfSyncDilemmaHandler);
		
		// Each callback turns the configurations it is given into DTOs on the captured lists and
		// returns the instruction fixed above; no callback decides anything from the data it
		// receives.
		CreateBaselineDilemmaHandler dilemmaHandler = new CreateBaselineDilemmaHandler() {
			
			@Override
			public int conflictedConfigurations(Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
				// A null conflicts list skips the recording, but the fixed instruction is still
				// returned.
				if (configurationsWithConflicts != null) {
					for (ConfigurationFacade descriptor : conflictedConfigurations) {
						configurationsWithConflicts.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return conflictedConfigurationsInstruction;
			}
			
			@Override
			public int conflictedConfigurationsInSubcomponents(Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
				if (configurationsWithConflicts != null) {
					for (ConfigurationFacade descriptor : conflictedConfigurations) {
						configurationsWithConflictsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return conflictedConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				
				// Only the configuration and the number of its unchecked-in changes are recorded,
				// not the changes themselves; a configuration with three local changes yields one
				// DTO with count 3. Unlike the set callbacks, this map is not null-checked.
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChanges.add(uncheckedInChanges);
				}
				
				return pendingChangesInstruction;
			}
			
			@Override
			public int uncheckedInChangesInSubcomponents(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap, IProgressMonitor monitor) {
				
				// Same shape as uncheckedInChanges, but this fills the subcomponent list and
				// returns the subcomponent instruction.
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChangesInSubcomponents.add(uncheckedInChanges );
				}
				
				return pendingChangesInSubcomponentsInstruction;
			}
			
			@Override
			public int activeChangeSetsInSubcomponents(Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
				// Each configuration with active change sets becomes one DTO built from that
				// configuration and its collection of change-set handles. A null map records
				// nothing.
				if (activeChangeSets != null) {

					for (Map.Entry<ConfigurationFacade, Collection<IChangeSetHandle>> entry : activeChangeSets.entrySet()) {
						activeChangeSetsInSubcomponents.add(CoreUtil.translateProblemChangeSetsDTO(entry.getKey(), entry.getValue()));
					}
				}
				return activeChangeSetsInSubcomponentsInstruction;
			}
			
			@Override
			public int inaccessibleSubcomponents(Set<ConfigurationFacade> inaccessibleConfigurations, IProgressMonitor monitor) {
				if (inaccessibleConfigurations != null) {
					for (ConfigurationFacade descriptor : inaccessibleConfigurations) {
						inaccessibleConfigurationsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return inaccessibleConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public int subcomponentsNotInWorkspace(Set<ConfigurationFacade> configurationsNotInWorkspace, IProgressMonitor monitor) {
				if (configurationsNotInWorkspace != null) {
					for (ConfigurationFacade descriptor : configurationsNotInWorkspace) {
						notFoundConfigurationsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return notFoundConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}
			
			// Backup and deleted-content questions are delegated to the sandbox-update helper, so
			// their answers follow parms.sandboxUpdateDilemmaHandler rather than the
			// create-baseline directions.
			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}
			
			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}
			
			// Inaccessible-for-update and sibling-share questions follow
			// parms.updateDilemmaHandler through the update helper.
			@Override
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}
			
			@Override
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
		};
		
		return dilemmaHandler;
	}
	
	/**
	 * Built the same way as getCreateBaselineDilemmaHandler, but for snapshots. It adds two
	 * outcomes: active change sets in the selected configurations themselves, and configurations
	 * whose full hierarchy is not in the snapshot, each with its own list and instruction.
	 */
	private static CreateSnapshotDilemmaHandler getCreateBaselineSetDilemmaHandler(ParmsCreateBaselineSet parms, 
			final List<ConfigurationDescriptorDTO> configurationsWithConflicts,
			final List<ConfigurationDescriptorDTO> configurationsWithConflictsInSubcomponents,
			final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
			final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChangesInSubcomponents,
			final List<ProblemChangeSetsDTO> activeChangeSetsInSubcomponents,
			final List<ProblemChangeSetsDTO> activeChangeSetsInConfigurations,
			final List<ConfigurationDescriptorDTO> inaccessibleConfigurationsInSubcomponents,
			final List<ConfigurationDescriptorDTO> notFoundConfigurationsInSubcomponents,
			final List<ConfigurationDescriptorDTO> entireHierarchyNotInSnapshot, 
			final List<ShareDTO> outOfSyncShares, CommitDilemmaDTO commitDilemma, 
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, 
			IProgressMonitor monitor) {
		
		final int pendingChangesInstruction = 
				CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		final int pendingChangesInSubcomponentsInstruction = 
				CommitUtil.getUncheckedInChangesSubcomponentsInstruction(parms.pendingChangesDilemmaHandler);
		
		// 0 = continue, 1 = cancel, 2 = fail
		final ParmsCreateBaselineSetDilemmaHandler createSnapshotParms = parms.createBaselineSetDilemmaHandler;
		final int conflictedConfigurationsInstruction;
		if (createSnapshotParms == null) {
			conflictedConfigurationsInstruction = 2;
		} else {
			conflictedConfigurationsInstruction = getInstruction(createSnapshotParms.conflictedConfigurationsDirection, "conflictedConfigurationsDirection");  //$NON-NLS-1$
		}
		final int conflictedConfigurationsInSubcomponentsInstruction;
		if (createSnapshotParms == null) {
			conflictedConfigurationsInSubcomponentsInstruction = 2;
		} else {
			conflictedConfigurationsInSubcomponentsInstruction = getInstructionNoContinue(
					createSnapshotParms.conflictedConfigurationsInSubcomponentsDirection, "conflictedConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int activeChangeSetsInSubcomponentsInstruction;
		if (createSnapshotParms == null) {
			// Unlike baseline creation, missing snapshot parameters let active change sets in
			// subcomponents continue (0) rather than fail.
			activeChangeSetsInSubcomponentsInstruction = 0;
		} else {
			activeChangeSetsInSubcomponentsInstruction = getInstruction(
					createSnapshotParms.activeChangeSetsInSubcomponentsDirection, "activeChangeSetsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int activeChangeSetsInConfigurationsInstruction;
		if (createSnapshotParms == null) {
			// Active change sets in the selected configurations also default to continue when no
			// parameters are given.
			activeChangeSetsInConfigurationsInstruction = 0;
		} else {
			activeChangeSetsInConfigurationsInstruction = getInstruction(
					createSnapshotParms.activeChangeSetsInConfigurationsDirection, "activeChangeSetsInConfigurationsDirection");  //$NON-NLS-1$
		}
		final int inaccessibleConfigurationsInSubcomponentsInstruction;
		if (createSnapshotParms == null) {
			inaccessibleConfigurationsInSubcomponentsInstruction = 2;
		} else {
			inaccessibleConfigurationsInSubcomponentsInstruction = getInstruction(
					createSnapshotParms.inaccessibleConfigurationsInSubcomponentsDirection, "inaccessibleConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int notFoundConfigurationsInSubcomponentsInstruction;
		if (createSnapshotParms == null) {
			notFoundConfigurationsInSubcomponentsInstruction = 2;
		} else {
			notFoundConfigurationsInSubcomponentsInstruction = getInstruction(
					createSnapshotParms.notFoundConfigurationsInSubcomponentsDirection, "notFoundConfigurationsInSubcomponentsDirection");  //$NON-NLS-1$
		}
		final int entireHierarchyNotInSnapshotInstruction;
		if (createSnapshotParms == null) {
			// An incomplete hierarchy defaults to fail; a caller must send continue or cancel to
			// change that.
			entireHierarchyNotInSnapshotInstruction = 2;
		} else {
			entireHierarchyNotInSnapshotInstruction = getInstruction(
					createSnapshotParms.entireHierarchyNotInSnapshotDirection, "entireHierarchyNotInSnapshotDirection");  //$NON-NLS-1$
		}
		
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(
				parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma); 
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(
				parms.updateDilemmaHandler, updateDilemma); 

		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(
				parms.outOfSyncInstructions,
				outOfSyncShares, 
				parms.sandboxUpdateDilemmaHandler, 
				sandboxUpdateDilemma, 
				monitor);

		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(
				parms.pendingChangesDilemmaHandler, 
				commitDilemma,
				parms.sandboxUpdateDilemmaHandler, 
				sandboxUpdateDilemma,
				parms.updateDilemmaHandler, 
				updateDilemma, 
				outOfSyncDilemmaHandler);
		
		// Callbacks mirror the baseline handler's, with activeChangeSetsInConfiguration and
		// entireHierarchyNotInSnapshot added.
		CreateSnapshotDilemmaHandler dilemmaHandler = new CreateSnapshotDilemmaHandler() {
			
			@Override
			public int conflictedConfigurations(Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
				if (configurationsWithConflicts != null) {
					for (ConfigurationFacade descriptor : conflictedConfigurations) {
						configurationsWithConflicts.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return conflictedConfigurationsInstruction;
			}
			
			@Override
			public int conflictedConfigurationsInSubcomponents(Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
				if (configurationsWithConflicts != null) {
					for (ConfigurationFacade descriptor : conflictedConfigurations) {
						configurationsWithConflictsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				return conflictedConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChanges.add(uncheckedInChanges);
				}
				
				return pendingChangesInstruction;
			}
			
			@Override
			public int uncheckedInChangesInSubcomponents(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap, IProgressMonitor monitor) {
				
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChangesInSubcomponents.add(uncheckedInChanges);
				}
				
				return pendingChangesInSubcomponentsInstruction;
			}
			
			@Override
			public int activeChangeSetsInSubcomponents(Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
				if (activeChangeSets != null) {
					for (Map.Entry<ConfigurationFacade, Collection<IChangeSetHandle>> entry : activeChangeSets.entrySet()) {
						activeChangeSetsInSubcomponents.add(CoreUtil.translateProblemChangeSetsDTO(entry.getKey(), entry.getValue()));
					}
				}
				
				return activeChangeSetsInSubcomponentsInstruction;
			}
			
			@Override
			public int activeChangeSetsInConfiguration(Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
				if (activeChangeSets != null) {
					for (Map.Entry<ConfigurationFacade, Collection<IChangeSetHandle>> entry : activeChangeSets.entrySet()) {
						activeChangeSetsInConfigurations.add(CoreUtil.translateProblemChangeSetsDTO(entry.getKey(), entry.getValue()));
					}
				}
				
				return activeChangeSetsInConfigurationsInstruction;
			}
			
			@Override
			public int inaccessibleSubcomponents(Set<ConfigurationFacade> inaccessibleConfigurations, IProgressMonitor monitor) {
				if (inaccessibleConfigurations != null) {
					for (ConfigurationFacade descriptor : inaccessibleConfigurations) {
						inaccessibleConfigurationsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				
				return inaccessibleConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public int subcomponentsNotInWorkspace(Set<ConfigurationFacade> configurationsNotInWorkspace, IProgressMonitor monitor) {
				if (configurationsNotInWorkspace != null) {
					for (ConfigurationFacade descriptor : configurationsNotInWorkspace) {
						notFoundConfigurationsInSubcomponents.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				
				return notFoundConfigurationsInSubcomponentsInstruction;
			}
			
			@Override
			public int entireHierarchyNotInSnapshot(List<ConfigurationFacade> missingConfigurations) {
				if (missingConfigurations != null) {
					for (ConfigurationFacade descriptor : missingConfigurations) {
						entireHierarchyNotInSnapshot.add(CoreUtil.translateConfigurationDescriptor(descriptor));
					}
				}
				
				return entireHierarchyNotInSnapshotInstruction;
			}
			
			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}
			
			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}
			
			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}
			
			@Override
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}
			
			@Override
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
		};
		
		return dilemmaHandler;
	}
	
	/**
	 * Maps a direction string to 0 for continue, 1 for cancel or 2 for fail. Matching is exact and
	 * case-sensitive: null and fail give 2, cancel gives 1, and continue gives 0. Any other value,
	 * such as Continue, throws IllegalArgumentException naming the parameter passed as message.
	 */
	private static int getInstruction(String instruction, String message) {
	
		int instructionValue = 2;
		if ("continue".equals(instruction)) { //$NON-NLS-1$
			instructionValue = 0;
		} else if (instruction == null) {
			instructionValue = 2;
		} else if ("cancel".equals(instruction)) { //$NON-NLS-1$
			instructionValue = 1;
		} else if ("fail".equals(instruction)) { //$NON-NLS-1$
			instructionValue = 2;
		} else {
			throw new IllegalArgumentException("The value of " + message + " must be one of " + "cancel" + ", " +
					"continue" + " or " + "fail");  //$NON-NLS-1$
		}
		
		return instructionValue;
	}
	
	/**
	 * Like getInstruction but without the continue option: null or fail give 2 and cancel gives 1.
	 * Continue is not matched, so it falls through to the exception like any unknown value.
	 */
	private static int getInstructionNoContinue(String instruction, String message) {
		
		int instructionValue = 2;
		if (instruction == null) {
			instructionValue = 2;
		} else if ("cancel".equals(instruction)) { //$NON-NLS-1$
			instructionValue = 1;
		} else if ("fail".equals(instruction)) { //$NON-NLS-1$
			instructionValue = 2;
		} else {
			throw new IllegalArgumentException("The value of " + message + " must be one of " + "cancel" +
					" or " + "fail");  //$NON-NLS-1$
		}
		
		return instructionValue;
	}
	
	/**
	 * Applies only the fields that are non-null. An empty string is still applied, because only
	 * null means leave unchanged.
	 */
	public static void updateBaseline(ParmsUpdateBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		IBaselineConnection baselineConnection = parms.baseline.getBaselineConnection(progress.newChild(10));
		if (parms.name != null) {
			baselineConnection.setName(parms.name, progress.newChild(35));
		}
		// Resetting the remaining work after each optional step keeps the bar consistent whether
		// or not the step ran. With name null, the 35 units it would have used are dropped and the
		// comment step starts from a fresh 55.
		progress.setWorkRemaining(55);
		if (parms.comment != null) {
			baselineConnection.setComment(parms.comment, progress.newChild(35));
		}
		// After the comment step, 20 units remain for the tags whether or not the comment was
		// sent.
		progress.setWorkRemaining(20);
		if (parms.tags != null) {
			baselineConnection.setTags(parms.tags, progress.newChild(20));
		}
	}
	
	/**
	 * Same flow as createBaselines: build the handler over the result's lists, prepare, check for
	 * cancel, run with 70 units, then translate what was created, here a single baseline set
	 * instead of a list of baselines.
	 */
	public static CreateBaselineSetResultDTO createBaselineSet(ParmsCreateBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		CreateBaselineSetResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createCreateBaselineSetResultDTO();
		
		CreateSnapshotDilemmaHandler dilemmaHandler = getCreateBaselineSetDilemmaHandler(parms, 
				result.getConfigurationsWithConflicts(), 
				result.getConfigurationsWithConflictsInSubcomponents(),
				result.getConfigurationsWithUncheckedInChanges(),
				result.getConfigurationsWithUncheckedInChangesInSubcomponents(),
				result.getActiveChangeSetsInSubcomponents(),
				result.getActiveChangeSetsInConfigurations(),
				result.getInaccessibleConfigurationsInSubcomponents(),
				result.getNotFoundConfigurationsInSubcomponents(), 
				result.getEntireHierarchyNotIncludedInSnapshot(), 
				result.getOutOfSyncShares(),
				result.getCommitDilemma(),
				result.getSandboxUpdateDilemma(),
				result.getUpdateDilemma(),
				progress.newChild(10));
		
		ICreateSnapshotOperation op = prepareOperation(parms, dilemmaHandler, progress.newChild(10));
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		try {
			op.run(progress.newChild(70));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		// Whatever run consumed, the last 10 units are kept for fetching the snapshot.
		progress.setWorkRemaining(10);

		IBaselineSetHandle baselineSetHandle = op.getSnapshotCreated();
		// A null handle leaves the baseline set unset, so the result then carries only the
		// recorded dilemmas and, if set, the cancelled flag.
		if (baselineSetHandle != null) {
			// The snapshot is fetched through the repository of the workspace connection, which is
			// looked up again here for 5 units.
			IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(5));
			IBaselineSet baselineSet = (IBaselineSet) workspaceConnection.teamRepository().itemManager().fetchCompleteItem(baselineSetHandle, 0, progress.newChild(5));
			result.setBaselineSet(CoreUtil.translateBaselineSet(workspaceConnection.teamRepository(), baselineSet));
		}
		
		progress.done(); 
		return result;
	}
	
	/**
	 * Updates a snapshot's name and comment only when they differ from the fetched values. It also
	 * adds the snapshot to a promotion workspace that is not its owner, and makes the given
	 * iteration its only iteration association.
	 */
	public static void updateBaselineSet(ParmsUpdateBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.baselineSet.repositoryUrl);
		IBaselineSetHandle snapshotHandle = parms.baselineSet.getBaselineSetHandle();
		// Flag 1 is the same value getBaselines passes when parms.refresh is true, and the fetched
		// snapshot supplies the current name, comment, owner and associations compared below.
		IBaselineSet snapshot = (IBaselineSet) repo.itemManager().teamRepository().itemManager().fetchCompleteItem(snapshotHandle, 1, progress.newChild(20));
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
		
		String newName = parms.name;
		// Comparing first skips a server update when the name is unchanged; a null name leaves it
		// alone.
		if (newName != null && !newName.equals(snapshot.getName())) {
			workspaceManager.setName(snapshot, newName, progress.newChild(20));
		}
		progress.setWorkRemaining(60);

		String newComment = parms.comment;
		if (newComment != null && ! newComment.equals(snapshot.getComment())) {
			workspaceManager.setComment(snapshotHandle, newComment, progress.newChild(20));
		}
		progress.setWorkRemaining(40);

		// Promotion only adds the snapshot to the new workspace, and nothing is removed from the
		// old owner here. The step is skipped when that workspace already owns the snapshot.
		if (parms.promotionWorkspace != null) {
			IWorkspaceHandle newOwner = parms.promotionWorkspace.getWorkspaceHandle();
			IWorkspaceHandle oldOwner = snapshot.getOwner();
			if (! newOwner.sameItemId(oldOwner)) {
				IWorkspaceConnection workspaceConnection = parms.promotionWorkspace.getWorkspaceConnection(progress.newChild(10));
				workspaceConnection.addBaselineSet(snapshot, progress.newChild(10));
			}
		}
		progress.setWorkRemaining(20);

		if (parms.iteration != null) {
			IItemHandle iterationHandle = parms.iteration.getItemHandle();
			// Only associations of iteration type are read, so the removal loop below never
			// touches associations of any other type.
			List<? extends IItemHandle> itemHandles = snapshot.getAssociatedItems(IIteration.ITEM_TYPE);
			Iterator<? extends IItemHandle> iterator = itemHandles.iterator();
			IItemHandle next;
			boolean iterationFound = false;
			while (iterator.hasNext()) {
				next = iterator.next();
				if (iterationHandle.getItemId().equals(next.getItemId())) {
					iterationFound = true;
					break;
				}
			}
			// The iteration is added only when absent, so repeating the call with the same
			// iteration creates no new association.
			if (! iterationFound) {
				associateSnapshotToItem(snapshot, iterationHandle, null, progress.newChild(10));
			}
			// drop every other iteration association
			iterator = itemHandles.iterator();
			// The second pass walks the list read before any addition and removes every iteration
			// except the requested one. With associations A and B and B requested, only A is
			// removed. If the list held C alone, B is added and C removed.
			progress.setWorkRemaining(itemHandles.size());
			while (iterator.hasNext()) {
				next = iterator.next();
				if (! iterationHandle.getItemId().equals(next.getItemId())) {
					workspaceManager.removeBaselineSetAssociation(snapshot, next, null, progress.newChild(1));
				}
			}
		}

		progress.done();
	}
	
	/**
	 * Removes the snapshot from the given workspace. The removal itself takes 80 of the units.
	 */
	public static void removeBaselineSet(ParmsRemoveBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		IBaselineSetHandle baselineSet = parms.baselineSet.getBaselineSetHandle();
		IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(20));
		workspaceConnection.removeBaselineSet(baselineSet, progress.newChild(80));
		
	}
	
	/**
	 * get the list of baselines associated with a component in a workspace (the component history) or repository 
	 * if not workspace is specified
	 */
	public static GetBaselinesDTO getBaselines(ParmsGetBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException {
		// Paths are tried in order. Explicit baseline item ids win and return early. Otherwise,
		// without a workspace a repository search runs, and with one the component's history in
		// that workspace is read.
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
		
		GetBaselinesDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createGetBaselinesDTO();
		
		// An empty array counts as absent, so the component-based paths run instead.
		if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
			List<IBaselineHandle> handles = new ArrayList<IBaselineHandle>();
			for (String baselineItemId : parms.baselineItemIds) {
				// Each id string becomes a handle locally through the item type; the server is
				// contacted only by the fetch below.
				handles.add((IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(baselineItemId), null));
			}
			// Uses flag 1 when parms.refresh is set, else 0. Null entries in the fetched list are
			// dropped just below, before the contributor and component lookups.
			List<IBaseline> fetchedBaselines = repo.itemManager().fetchCompleteItems(handles, parms.refresh ? 1 : 0, progress.newChild(10));
			List<IBaseline> baselines = new ArrayList<IBaseline>(fetchedBaselines.size());
			for (IBaseline baseline : fetchedBaselines) {
				if (baseline != null) {
					baselines.add(baseline);
				}
			}
			Map<UUID, IContributor> contributors = CoreUtil.fetchCreatorAndGetModifiedByForBaselines(repo, baselines, progress.newChild(10));
			Map<UUID, IComponent> components = CoreUtil.fetchComponentsForBaselines(repo, baselines, progress.newChild(10));
			for (IBaseline baseline : baselines) {
				// A baseline connection is opened for each fetched baseline, even when filtering
				// later rejects it.
				IBaselineConnection baselineConnection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection((IBaselineHandle) baseline.getItemHandle(), progress.newChild(10));

				if (isFilteringApplied(parms)) {
					addBaselinesAfterFiltering(parms, repo, result, contributors, components, baseline, baselineConnection, 
							SearchBaselinesInRepoOrWorkspace.REPO, null);
					
				} else {
					result.getBaselinesInRepository().add(CoreUtil.translateBaseline(repo, (IBaselineHandle) baseline.getItemHandle(), baseline, contributors, components, baselineConnection));
				}
			}
			
			// On this path totalEntries counts the baselines actually returned after filtering.
			// The search and history paths count before null removal or filtering.
			result.setTotalEntries(result.getBaselinesInRepository().size());
			return result;
		}
		
		// The 20 units of the item-id path are dropped; the component paths share the remaining
		// 80.
		progress.setWorkRemaining(80);
		IComponentHandle component = CommonUtil.createComponentHandle(repo, parms.componentItemId);
		if (parms.workspaceItemId == null) {
			IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

			IBaselineSearchCriteria criteria = IBaselineSearchCriteria.FACTORY.newInstance();
			// In a repository search the filters are handed to the server criteria instead of
			// being applied client-side, so isFilteringApplied plays no part on this path.
			updateCriteriaFromParms(parms, criteria);
			// Integer.MAX_VALUE as the limit asks for every matching baseline of the component.
			List baselineHandles = wm.findBaselines(criteria.setComponentRequired(component), 
					Integer.MAX_VALUE, progress.newChild(40));

			// totalEntries is the number of handles found, set before unfetchable ones are
			// removed.
			result.setTotalEntries(baselineHandles.size());
			List<IBaseline> baselines = repo.itemManager().fetchCompleteItems(baselineHandles, parms.refresh ? 1 : 0, progress.newChild(20));
			// A handle found by the search may no longer be fetchable; its null entry is dropped
			// before the contributors and components are read and before sorting.
			baselines.removeAll(Collections.singleton(null));
			Map<UUID, IContributor> contributors = CoreUtil.fetchCreatorAndGetModifiedByForBaselines(repo, baselines, progress.newChild(20));
			Map<UUID, IComponent> components = CoreUtil.fetchComponentsForBaselines(repo, baselines, progress.newChild(10));
			// Sorted by creation date through NullUtil.compare before translation, so the
			// repository list comes out in date order.
			Collections.sort(baselines, new Comparator<IBaseline>() {
				
				@Override
				public int compare(IBaseline o1, IBaseline o2) {
					return NullUtil.compare(o1.getCreationDate(), o2.getCreationDate());
				}
			});
			for (IBaseline baseline : baselines) {
				if (baseline != null) {
					IBaselineConnection baselineConnection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection((IBaselineHandle) baseline.getItemHandle(), progress.newChild(10));
					result.getBaselinesInRepository().add(CoreUtil.translateBaseline(repo, (IBaselineHandle) baseline.getItemHandle(), baseline, contributors, components, baselineConnection));
				}
			}
			
		} else {
			// A ParmsWorkspace is built from the repository URL and workspace id so that the usual
			// connection lookup can be reused.
			ParmsWorkspace workspace = new ParmsWorkspace();
			workspace.repositoryUrl = parms.repositoryUrl;
			workspace.workspaceItemId = parms.workspaceItemId;
			IWorkspaceConnection connection = workspace.getWorkspaceConnection(progress.newChild(5));
			long numBasisInHistory = 0;
			try {
				// numBasisInHistory sizes the history; it drives the default window and becomes
				// the total count.
				numBasisInHistory = connection.getComponentInfo(component).numBasisInHistory();
			} catch (TeamRepositoryException e) {
				// Only ComponentNotInWorkspaceException is recovered from; any other repository
				// failure is rethrown. If the component is also absent from the past component
				// infos, the count stays 0 and the result holds no history entries.
				if (e instanceof ComponentNotInWorkspaceException) {
					// the component was removed from the workspace, look at its past history
					List<IPastComponentInfo> pastComponentInfos = connection.getPastComponentInfos(progress.newChild(5));
					for (IPastComponentInfo pastInfo : pastComponentInfos) {
						if (pastInfo.component().sameItemId(component)) {
							numBasisInHistory = pastInfo.numBasisInHistory();
							break;
						}
					}
				} else {
					throw e;
				}
			}
			progress.setWorkRemaining(70);
			result.setTotalEntries(numBasisInHistory);
			if (numBasisInHistory > 0) {
				// The window holds at most parms.max entries. Without a start it covers the newest
				// max entries: with 1000 entries and max 100, start is 900 and end is 1000. With
				// start 950 it runs from 950 to 1000, only 50 entries.
				long max = Math.min(parms.max, numBasisInHistory);
				List<IBaselineHandle> baselineHandles = new ArrayList<IBaselineHandle>((int) max);
				List<IComponentInfo> trail = new ArrayList<IComponentInfo>((int) max);
				long start;
				long end;
				if (parms.start == null) {
					start = Math.max(0, numBasisInHistory - max);
					end = start + max;
				} else {
					start = parms.start;
					end = Math.min(start + max, numBasisInHistory);
				}
				
				// fetch the audit trail in chunks of 512 entries
				if (end - start > 512) {
					// numberOfLoops sets the loop monitor's units as max divided by 512, rounded
					// up; max 1300 gives 2 plus 1 for the remainder, so 3.
					int numberOfLoops = (int) (max / 512);
					if (max % 512 != 0 ) {
						numberOfLoops += 1;
					}
					long fromIndex = start;
					SubMonitor loopProgress = SubMonitor.convert(progress, 30).setWorkRemaining(numberOfLoops);
					while (fromIndex + 512 <= end) {
						List<IComponentInfo> infos = connection.getComponentAuditTrail(component, fromIndex, 512, loopProgress.newChild(1));
						trail.addAll(infos);
						fromIndex += 512;
					}
					if (fromIndex <= end) {
						List<IComponentInfo> infos = connection.getComponentAuditTrail(component, fromIndex, end - fromIndex, progress.newChild(20));
						trail.addAll(infos);
					}
				} else {
					trail = connection.getComponentAuditTrail(component, start, max, progress.newChild(50));
				}
				
				progress.setWorkRemaining(20);
				// Trail entries without a basis contribute no handle, so baselineHandles can be
				// shorter than the trail.
				for (IComponentInfo info : trail) {
					IBaselineHandle basis = info.basis();
					if (basis != null) {
						baselineHandles.add(basis);
					}
				}
				List<IBaseline> baselines = repo.itemManager().fetchCompleteItems(baselineHandles, parms.refresh ? 1 : 0, progress.newChild(10));
				Map<UUID, IContributor> contributors = CoreUtil.fetchCreatorAndGetModifiedByForBaselines(repo, baselines, progress.newChild(10));
				Map<UUID, IComponent> components = CoreUtil.fetchComponentsForBaselines(repo, baselines, progress.newChild(10));
				// The iterator advances only for trail entries that have a basis, pairing the n-th
				// such entry with the n-th element of the fetched list.
				Iterator<IBaseline> iBaselines = baselines.iterator();
				for (IComponentInfo info : trail) {
					
					// Every trail entry gets a history entry recording who delivered it and when,
					// even without a baseline. The entry is added before filtering, so a rejected
					// one is removed again in addBaselinesAfterFiltering.
					BaselineHistoryEntryDTO baselineEntry = FilesystemRestClientDTOsyncFactory.eINSTANCE.createBaselineHistoryEntryDTO();
					result.getBaselineHistoryEntriesInWorkspace().add(baselineEntry);
					baselineEntry.setDeliveredByItemId(info.deliveredBy().getItemId().getUuidValue());
					// The delivery date is stored as epoch milliseconds.
					baselineEntry.setDeliveryDate(info.deliveryDate().getTime());
					if (info.basis() != null) {
						IBaseline baseline = iBaselines.next();
						IBaselineConnection baselineConnection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection((IBaselineHandle) baseline.getItemHandle(), progress.newChild(10));

						if (isFilteringApplied(parms)) {
							// With filters set, the history entry gets its baseline only if that
							// baseline passes. The connection opened above is not passed on this
							// path; null goes in its place.
							addBaselinesAfterFiltering(parms, repo, result, contributors, components, baseline, null, 
									SearchBaselinesInRepoOrWorkspace.WORKSPACE, baselineEntry);
							
						} else {
							baselineEntry.setBaseline(CoreUtil.translateBaseline(repo, (IBaselineHandle) baseline.getItemHandle(), baseline, contributors, components, baselineConnection));
						}
					}
				}
			}
		}
		progress.done();
		
		return result;
	}

	
	/**
	 * Turns the request's filters into server search criteria; unset fields add no condition. The
	 * ignore-case flag only picks between the two partial-name setters.
	 */
	private static void updateCriteriaFromParms(ParmsGetBaselines parms, IBaselineSearchCriteria criteria) {

		if (parms.baselineNameFilter != null) {
			if (parms.baselineNameIgnoreCase) {
				criteria.setPartialNameIgnoreCase(parms.baselineNameFilter);
			} else {
				criteria.setPartialName(parms.baselineNameFilter);
			}
		}
		
		if (parms.authorContributorItemId != null) {
			// The author id becomes a contributor handle added to the criteria's optional creator
			// filter.
			IContributorHandle creatorContrib = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.authorContributorItemId), null);
			criteria.getFilterByCreatorOptional().add(creatorContrib);
		}
		
		if (parms.createdAfterTimestamp != null) {
			// Timestamps are epoch milliseconds, and the created-after and created-before values
			// are set as the modified-after and modified-before criteria.
			Date date = new Date(parms.createdAfterTimestamp);
			criteria.setModifiedAfterOptional(date);
		}
		
		if (parms.createdBeforeTimestamp != null) {
			Date date = new Date(parms.createdBeforeTimestamp);
			criteria.setModifiedBeforeOptional(date);
		}
	}

	/**
	 * Applies the client-side filters to one baseline, and a match is added where repOrHist
	 * points. A non-match on the workspace path also removes its history entry; on the repository
	 * path it is simply not added.
	 */
	private static void addBaselinesAfterFiltering(ParmsGetBaselines parms, ITeamRepository repo, 
			GetBaselinesDTO result,	Map<UUID, IContributor> contributors, Map<UUID, IComponent> components,
			IBaseline baseline, IBaselineConnection baselineConnection, 
			SearchBaselinesInRepoOrWorkspace repOrHist, BaselineHistoryEntryDTO baselineEntry) {

		String name = baseline.getName();
		// Creator and creation date are read unconditionally, so every baseline filtered here must
		// have both.
		String authorContributorItemId = baseline.getCreator().getItemId().getUuidValue();
		Long blCreatedTime = baseline.getCreationDate().getTime();
		
		if (filterBaselines(parms, name, authorContributorItemId, blCreatedTime)) {
			addBaseline(repo, result, contributors, components, baseline, baselineConnection, repOrHist, baselineEntry);
		} else {
			if (repOrHist == SearchBaselinesInRepoOrWorkspace.WORKSPACE) {
				result.getBaselineHistoryEntriesInWorkspace().remove(baselineEntry); // remove this baseline and move on to the next baseline
			} 
		}
	}

	/**
	 * Every filter that is set must pass: name prefix, exact author id, then the two inclusive
	 * date bounds. The first failing check returns false.
	 */
	private static boolean filterBaselines(ParmsGetBaselines parms, String name, 
			String authorContributorItemId, Long blCreatedTime) {
		
		String namePreffix = parms.baselineNameFilter;
		String p_authorContributorItemId = parms.authorContributorItemId;
		Long createdAfterTime = parms.createdAfterTimestamp;
		Long createdBeforeTime = parms.createdBeforeTimestamp;
		
		// The name check is always a case-insensitive prefix match, whatever
		// baselineNameIgnoreCase says. A filter of Rel accepts release_1 but not preRelease.
		if (parms.baselineNameFilter != null && !checkName(name, namePreffix)) {
			return false;
		}
		if (parms.authorContributorItemId != null && !checkUser(authorContributorItemId, p_authorContributorItemId)) {
			return false;
		}
		// Both bounds are inclusive: a baseline created at exactly 1000 passes both createdAfter
		// 1000 and createdBefore 1000.
		if (parms.createdAfterTimestamp != null) {
			Timestamp t1 = new Timestamp(createdAfterTime);
			Timestamp t2 = new Timestamp(blCreatedTime);
			if (!checkCreatedAfterDate(t1, t2)) {
				return false;
			}
		}
		if (parms.createdBeforeTimestamp != null) {
			Timestamp t1 = new Timestamp(createdBeforeTime);
			Timestamp t2 = new Timestamp(blCreatedTime);
			if (!checkCreatedBeforeDate(t1, t2)) {
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * t1 is the before bound and t2 the creation time, and the check is true when the bound is not
	 * earlier than creation. With bound 2000, creation 1500 passes and creation 2500 does not.
	 */
	private static boolean checkCreatedBeforeDate(Timestamp t1, Timestamp t2 ) {
		if (t1.compareTo(t2) >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * t1 is the after bound and t2 the creation time, and the check is true when creation is at or
	 * after the bound. With bound 2000, creation 2000 and 2500 pass but 1500 does not.
	 */
	private static boolean checkCreatedAfterDate(Timestamp t1, Timestamp t2 ) {
		if (t1.compareTo(t2) <= 0) {
			return true;
		}
		return false;
	}
	
	private static boolean checkUser(String authorContributorItemId, String p_authorContributorItemId) {
		// Exact, case-sensitive comparison of the UUID strings.
		return authorContributorItemId.equals(p_authorContributorItemId);
	}
	
	private static boolean checkName(String name, String namePreffix) {
		// Both sides are lower-cased with the default locale before the prefix test.
		return name.toLowerCase().startsWith(namePreffix.toLowerCase());
		
	}

	/**
	 * REPO appends a new DTO to the repository list. WORKSPACE fills the baseline of the history
	 * entry already in the result, so baselineEntry must be non-null there.
	 */
	private static void addBaseline(ITeamRepository repo, GetBaselinesDTO result, Map<UUID, IContributor> contributors,
			Map<UUID, IComponent> components, IBaseline baseline, IBaselineConnection baselineConnection,
			SearchBaselinesInRepoOrWorkspace repOrHist, BaselineHistoryEntryDTO baselineEntry) {
		
		if (repOrHist == SearchBaselinesInRepoOrWorkspace.REPO ) {
			result.getBaselinesInRepository()
					.add(CoreUtil.translateBaseline(repo, 
							(IBaselineHandle) baseline.getItemHandle(), baseline, contributors, 
							components, baselineConnection));
		} else {
			baselineEntry.setBaseline(CoreUtil.translateBaseline(repo,
					(IBaselineHandle) baseline.getItemHandle(), baseline, contributors,
					components, baselineConnection));
		}
	}

	/**
	 * True when any of the four filters is set; baselineNameIgnoreCase alone does not count as a
	 * filter.
	 */
	private static boolean isFilteringApplied(ParmsGetBaselines parms) {

		if (parms.baselineNameFilter == null 
				&& parms.authorContributorItemId == null 
				&& parms.createdAfterTimestamp == null 
				&& parms.createdBeforeTimestamp == null) { 
			return false;
		}
		return true;
	}

	/**
	 * Lists the snapshots of one workspace. Reading the handles takes most of the budget, 75
	 * units; then all are fetched in one call with flag 0 and translated in the order returned.
	 */
	public static GetBaselineSetsDTO getBaselineSets(ParmsWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
		IWorkspaceConnection wc = parms.getWorkspaceConnection(progress.newChild(5));
		
		List<IBaselineSetHandle> handles = wc.getBaselineSets(progress.newChild(75));
		List<IBaselineSet> baselineSets = repo.itemManager().fetchCompleteItems(handles, 0, progress.newChild(20));
		
		GetBaselineSetsDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createGetBaselineSetsDTO();
		for (IBaselineSet baselineSet : baselineSets) {
			BaselineSetDTO dto = CoreUtil.translateBaselineSet(repo, baselineSet);
			result.getBaselineSets().add(dto);
		}
		return result;
	}
	
	/**
	 * Builds one map of attributes to set from the property array and passes it, with the names to
	 * unset, in a single call on the baseline connection. With duplicate property names the later
	 * value wins, since HashMap.put replaces. parms.setCustomAttrs must be non-null because its
	 * length sizes the map.
	 */
	public static void putBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, ISyncViewProxy syncViewProxy, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);

		IBaselineConnection bc = parms.baseline.getBaselineConnection(progress.newChild(50));
		Map<String, Object> setCustomAttrs = new HashMap<String, Object>(parms.setCustomAttrs.length);
		for (ParmsProperty key : parms.setCustomAttrs) {
			setCustomAttrs.put(key.propertyName, key.propertyValue);
		}
		String[] unsetCustomAttributes = parms.unsetCustomAttrs;
		bc.setCustomAttributes(setCustomAttrs, unsetCustomAttributes,
				progress.newChild(50));
	}
	
	public static BaselineCustomAttributesDTO getBaselineCustomAttributes(ParmsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		BaselineCustomAttributesDTO customAttrs = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createBaselineCustomAttributesDTO();
		IBaselineConnection connection = parms.getBaselineConnection(progress.newChild(100));
		// All attributes are copied into the DTO's map; an empty attribute map yields an empty DTO
		// map.
		Map<String, Object> baselineAttrs = connection.getCustomAttributes();
		customAttrs.getCustomAttributes().putAll(baselineAttrs);
		return customAttrs;
	}
	
	
	/**
	 * Same as putBaselineCustomAttributes but for a snapshot. It goes through the workspace
	 * manager of the snapshot's repository, with no item fetched first.
	 */
	public static void putBaselineSetCustomAttributes(ParmsBaselineSetCustomAttributes parms, ISyncViewProxy syncViewProxy,
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.baselineSet.repositoryUrl);
		IBaselineSetHandle baselineSet = parms.baselineSet.getBaselineSetHandle();
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
		
		Map<String, Object> setCustomAttrs = new HashMap<String, Object>(parms.setCustomAttrs.length);
		for (ParmsProperty key : parms.setCustomAttrs) {
			setCustomAttrs.put(key.propertyName, key.propertyValue);
		}
		String[] unsetCustomAttributes = parms.unsetCustomAttrs;
		workspaceManager.setCustomAttributes(baselineSet, setCustomAttrs, unsetCustomAttributes,
				progress.newChild(100));
		
	}

	public static BaselineCustomAttributesDTO getBaselineSetCustomAttributes(ParmsBaselineSetGetCustomAttributes parms,
			IProgressMonitor monitor) throws TeamRepositoryException {

		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		BaselineCustomAttributesDTO customAttrs = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createBaselineCustomAttributesDTO();
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.baselineSet.repositoryUrl);
		IBaselineSetHandle baselineSetHandle = parms.baselineSet.getBaselineSetHandle();
		// Fetched with flag 0, and only the custom attributes of the fetched snapshot are
		// returned.
		IBaselineSet baselineSet = (IBaselineSet) repo.itemManager().teamRepository().itemManager().fetchCompleteItem(baselineSetHandle, 0, progress.newChild(100));
		Map<String, Object> baselineAttrs = baselineSet.getCustomAttributes();
		customAttrs.getCustomAttributes().putAll(baselineAttrs);
		return customAttrs;
	}

	/**
	 * Half the budget opens the baseline connection; the other half goes to translating the
	 * baseline together with its hierarchy.
	 */
	public static BaselineDTO getBaselineHierarchy(ParmsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		IBaselineConnection connection = parms.getBaselineConnection(progress.newChild(50));
		return CoreUtil.translateBaselineHierarchy(connection, progress.newChild(50));
	}
	
	/**
	 * associate a baseline set with a iteration or with a release
	 */
	private static void associateSnapshotToItem(IBaselineSetHandle snapshotHandle, IItemHandle item, ISynchronizationTimes[] syncTimes, IProgressMonitor monitor) throws TeamRepositoryException {
		// Both handles are checked up front, so a null fails with a clear message before any
		// repository work.
		if (snapshotHandle == null)
			throw new IllegalArgumentException("'snapshot' cannot be null"); //$NON-NLS-1$
		if (item == null)
			throw new IllegalArgumentException("'item' cannot be null"); //$NON-NLS-1$
	
		// The association uses only one of the four units; the finally block completes the monitor
		// even when the call throws.
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		try
		{
			// The repository is taken from the snapshot handle's origin, so the handle must have
			// been created against an ITeamRepository.
			ITeamRepository repo = (ITeamRepository)snapshotHandle.getOrigin();
			IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
			workspaceManager.addBaselineSetAssociation(snapshotHandle, item, syncTimes, progress.newChild(1));
		} finally {
			progress.done();
		}
	}
	
	/**
	 * Associates the snapshot with a release when one is given. With no release nothing changes
	 * and the monitor is simply completed.
	 */
	public static void putAssociateBaselineSetWithRelease(ParmsBaselineSetRelease parms, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress =  SubMonitor.convert(monitor, 100);
		CommonUtil.getTeamRepository(parms.baselineSet.repositoryUrl);
		IBaselineSetHandle baselineSetHandle = parms.baselineSet.getBaselineSetHandle();
		if (parms.release != null) {
			IItemHandle releaseHandle = parms.release.getItemHandle();
			associateSnapshotToItem(baselineSetHandle, releaseHandle, null, progress.newChild(100));
		}
		progress.done();
	}
	
}
