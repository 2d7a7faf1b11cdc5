/*
 * Runs one deliver request from start to finish and reports on it in a single DeliverResultDTO.
 * The request's parameters become a dilemma handler. An IDeliverOperation is then built around
 * that handler and given the change sets, baselines, components and workspaces the request names.
 * deliver is the entry point: it calls getDeliverDilemmaHandler, then prepareDeliverOperation,
 * which uses the grouping, hierarchy expansion and per-component helpers. The result object is
 * shared: the handler's callbacks write dilemma details into it while the operation runs, and
 * deliver marks it cancelled when conflicts or multiple participants stop the run. Three helpers
 * turn the request's direction words into the handler's numeric answers.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.componenthierarchy.ComponentHierarchyManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliver;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliverChangeSetsOrBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliverComponents;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliverDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliverWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliveryRequiresHistoryReorderingDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliverResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.WorkspaceComponentOperationsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds only static helpers and no state between calls. All state for one delivery lives in the
 * parameters and the DeliverResultDTO passed along.
 */
public class DeliverUtil {

	/**
	 * Progress is split into 100 units: 5 to build the handler, 8 to prepare the operation, 85 to
	 * run it and 2 for the structured result. When hierarchy checks find conflicting targets or
	 * multiple participants, or the operation is cancelled, the result comes back marked cancelled
	 * instead of an exception being thrown.
	 */
	public static DeliverResultDTO deliver(ParmsDeliver parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		DeliverResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createDeliverResultDTO();
		
		// The handler has to exist before the operation is prepared, because the operation is
		// created around it. It gets its own progress slice because building the out-of-sync
		// handler takes one.
		DeliverDilemmaHandler dilemmaHandler = getDeliverDilemmaHandler(parms, result, monitor.newChild(5));
		
		// Both lists start empty. Only the hierarchical component path of prepareDeliverOperation
		// fills them, through the sync view proxy.
		List<ComponentSyncDTO> conflictingComponents = new ArrayList<ComponentSyncDTO>();
        List<ComponentSyncDTO> multipleParticipants = new ArrayList<ComponentSyncDTO>();

		// When either list is non-empty under the same test used below, prepareDeliverOperation
		// returns null. The checks below must therefore come before deliverOperation is touched.
		IDeliverOperation deliverOperation = prepareDeliverOperation(parms, syncViewProxy, dilemmaHandler, conflictingComponents, multipleParticipants, monitor.newChild(8));
		
		// Conflicting targets always stop the delivery; no direction in the request overrides
		// this.
		if (!conflictingComponents.isEmpty()) {
			result.getComponentsWithConflictingTargets().addAll(conflictingComponents);
			result.setCancelled(true);
			return result;
		} else if (!multipleParticipants.isEmpty() && (parms.deliverDilemmaHandler == null || !"continue".equals(parms.deliverDilemmaHandler.multipleParticipantsDirection))) {
			// Multiple participants stop the delivery unless the request's deliver dilemma handler
			// says "continue" for multipleParticipantsDirection. A missing handler, or any other
			// value such as "cancel", stops it.
			result.getComponentsWithMultipleParticipants().addAll(multipleParticipants);
			result.setCancelled(true);
			return result;
		}
		
		// Cancellation inside the operation is reported through the result flag rather than passed
		// on. Other exceptions, such as TeamRepositoryException, still reach the caller.
		try {
			deliverOperation.run(monitor.newChild(85));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}

		// The update report exists only when structured result options were requested. This tests
		// the same field that setPopulateUpdateReport is given in prepareDeliverOperation.
		if (parms.structuredResultOptions != null)
			WorkspaceUpdateUtil.populateWorkspaceUpdateResult(deliverOperation.getUpdateReport(), result.getStructuredResult(), monitor.newChild(2));

		return result;
	}

	/**
	 * Builds the handler that the deliver operation consults whenever it meets a problem. The
	 * sandbox update, update, out-of-sync and commit handlers are built from the request, each
	 * with its own part of the result. Direction words are turned into ints once, up front, so an
	 * unknown word throws IllegalArgumentException here, before any delivery work starts.
	 */
	public static DeliverDilemmaHandler getDeliverDilemmaHandler(final ParmsDeliver parms, final DeliverResultDTO result, IProgressMonitor progress) {
	
		SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma());
		UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, result.getUpdateDilemma());
		// The out-of-sync handler is built before the commit handler because the commit handler
		// takes it as an argument. The deliver handler later hands out both.
		OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, result.getOutOfSyncShares(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), progress);
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, result.getCommitDilemma(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), parms.updateDilemmaHandler, result.getUpdateDilemma(), outOfSyncDilemmaHandler);
		
		// These final values are captured by the anonymous handler below and returned unchanged on
		// every matching callback.
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		final int flowComponentsInstruction = getFlowComponentsDilemaValue(parms.deliverDilemmaHandler);
		final int flowToNonDefaultTarget = getFlowToNonDefaultTarget(parms.deliverDilemmaHandler);
		final int flowWithIncomingReplace = getFlowWithIncomingRepalceDilemaValue(parms.deliverDilemmaHandler);
		
		DeliverDilemmaHandler handler = new DeliverDilemmaHandler(){

			// Adds one DTO per configuration with its count of local changes, then answers with
			// the instruction from the pending changes handler. For example, two configurations
			// holding 3 and 1 changes add two DTOs with counts 3 and 1.
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				for (Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE
							.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					result.getConfigurationsWithUncheckedInChanges().add(uncheckedInChanges);
				}
				return uncheckedInChangesInstruction;
			}

			// Sets a flag on the result so the caller can see that a non-default target was
			// involved. The targets themselves are not recorded.
			@Override
			public int notDefaultTarget(Collection<IWorkspaceConnection> targets) {
				result.setFlowToNonDefaultTarget(true);
				return flowToNonDefaultTarget;
			}

			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}

			// Passes straight to the inherited behaviour and writes nothing into the result.
			@Override
			public int deliverCombinedProblem(IWorkspaceConnection workspaceConnection, IChangeHistorySyncReport report, List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, TeamRepositoryException e) {
				return super.deliverCombinedProblem(workspaceConnection, report, baselines, changeSets, e);
			}

			// Throws for every call.
			@Override
			public int componentsToBeAddedOrRemoved(List<IComponentHandle> componentsToBeAdded, List<IComponentHandle> componentsToBeRemoved) {
				throw new UnsupportedOperationException();
			}

			// Sets the components-to-flow flag, then records, for each source and target pair, the
			// components to be added, removed and replaced, with their names and ids. All
			// components of one operation are fetched in a single call, using one progress unit
			// per operation, and then looked up by item id.
			@Override
			public int componentsToBeAddedRemovedOrReplaced(List<IWorkspaceComponentOperations> componentOperations, IProgressMonitor monitor) throws TeamRepositoryException {
				result.setComponentsToFlow(true);
				SubMonitor progress = SubMonitor.convert(monitor, componentOperations.size());
				for (IWorkspaceComponentOperations wco : componentOperations) {
					WorkspaceComponentOperationsDTO wcoDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE
							.createWorkspaceComponentOperationsDTO();
					IWorkspaceConnection sourceWorkspace = wco.getSourceWorkspace();
					wcoDTO.setSourceWorkspace(asWorkspaceDTO(sourceWorkspace));
					wcoDTO.setTargetWorkspace(asWorkspaceDTO(wco.getTargetWorkspace()));

					List<IComponentHandle> componentsToFetch = new ArrayList<IComponentHandle>();
					componentsToFetch.addAll(wco.getAddedComponents());
					componentsToFetch.addAll(wco.getRemovedComponents());
					componentsToFetch.addAll(wco.getReplacedComponents());

					// Keyed by item id because the fetched items and the handles in the three
					// lists are separate objects. The item id is what ties each handle back to its
					// full component.
					Map<UUID, IComponent> componentsMap = new HashMap<UUID, IComponent>();
					List<IComponent> componentsList = sourceWorkspace.teamRepository().itemManager()
							.fetchCompleteItems(componentsToFetch, 0, progress.newChild(1));
					for (IComponent component : componentsList) {
						componentsMap.put(component.getItemId(), component);
					}

					// Names come from the fetched component, not from the handle. Each lookup
					// relies on the fetch above having returned an item for that handle's id.
					for (IComponentHandle componentHandle : wco.getAddedComponents()) {
						ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
						IComponent component = componentsMap.get(componentHandle.getItemId());
						compDto.setName(component.getName());
						compDto.setItemId(component.getItemId().getUuidValue());
						wcoDTO.getAddedComponents().add(compDto);
					}

					for (IComponentHandle componentHandle : wco.getRemovedComponents()) {
						ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
						IComponent component = componentsMap.get(componentHandle.getItemId());
						compDto.setName(component.getName());
						compDto.setItemId(component.getItemId().getUuidValue());
						wcoDTO.getRemovedComponents().add(compDto);
					}

					for (IComponentHandle componentHandle : wco.getReplacedComponents()) {
						ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
						IComponent component = componentsMap.get(componentHandle.getItemId());
						compDto.setName(component.getName());
						compDto.setItemId(component.getItemId().getUuidValue());
						wcoDTO.getReplacedComponents().add(compDto);
					}

					result.getComponentOperations().add(wcoDTO);
				}

				// Every call gets the same preset answer, whatever components are involved.
				return flowComponentsInstruction;
			}

			// Records only the item ids of components with incoming replacements, then answers
			// with the preset direction. That direction defaults to fail (2) when the request
			// gives none.
			@Override
			public int deliveryWithIncomingReplace(List<IComponentHandle> components, IProgressMonitor monitor) {
				for (IComponentHandle handle : components) {
					result.getComponentsWithIncomingReplace().add(handle.getItemId().getUuidValue());
				}
				return flowWithIncomingReplace;
			}

			// Uses the resolved workspace's item id together with the connection's repository id
			// and URI, so the DTO names both the workspace and the repository it belongs to.
			private WorkspaceDTO asWorkspaceDTO(IWorkspaceConnection workspace) {
				WorkspaceDTO workspaceDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createWorkspaceDTO();
				workspaceDTO.setItemId(workspace.getResolvedWorkspace().getItemId().getUuidValue());
				workspaceDTO.setName(workspace.getName());
				workspaceDTO.setStream(workspace.isStream());
				workspaceDTO.setRepositoryId(workspace.teamRepository().getId().getUuidValue());
				workspaceDTO.setRepositoryURL(workspace.teamRepository().getRepositoryURI());
				return workspaceDTO;
			}

			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}

			// Answers 0 for every held lock and records nothing in the result.
			@Override
			public int lockBeingHeld(IStreamLockReport streamLockReport, IWorkspaceConnection targetStream, int threadNumber) {
				return 0;
			}

			// Every lock is reported in the result. Whether any lock is released depends on
			// autoReleaseLocks: when true the whole map is returned, and when false an empty map
			// is returned, so nothing is released.
			@Override
			public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
					result.getLocksToRelease().add(CoreUtil.getStreamLockReportDTO(entry.getValue(), entry.getKey()));
				}
				return parms.autoReleaseLocks ? locks : Collections.<IStreamLockReport, IWorkspaceConnection> emptyMap();
			}

			// Only copies the held locks into the result; it gives no answer back to the
			// operation.
			@Override
			public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
					result.getLocksWereHeld().add(CoreUtil.getStreamLockReportDTO(entry.getValue(), entry.getKey()));
				}
			}

			// Backup decisions come from the sandbox update helper built at the start of
			// getDeliverDilemmaHandler.
			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			// Records the source, target and component before deciding, so the caller sees the
			// reordering case even when the answer is continue. The request's value is read on
			// each call rather than captured in advance.
			@Override
			public int deliveryRequiresHistoryReordering(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace, IComponent component) {
				ParmsDeliveryRequiresHistoryReorderingDilemmaHandler handler = parms.deliveryRequiresHistoryReorderingDilemmaHandler;
				result.getDeliveryRequiresHistoryReordering().add(CoreUtil.getDeliveryRequiresHistoryReorderingDTO(sourceWorkspace, targetWorkspace, component));
				// 0 = continue, 1 = cancel, 2 = fail (the default)
				if (handler == null || (handler != null && handler.deliveryRequiresHistoryReordering == null))
					return 2;
				// Matching is exact. An unknown word falls through to fail (2) without throwing,
				// unlike the flow helpers at the end of the class.
				if (handler.deliveryRequiresHistoryReordering.equals("continue")) {
					return 0;
				} else if (handler.deliveryRequiresHistoryReordering.equals("cancel")) {
					return 1;
				} else if (handler.deliveryRequiresHistoryReordering.equals("fail")) {
					return 2;
				}
				return 2;
			}
			
			// Answered by the sandbox update helper, which was built with the result's sandbox
			// update dilemma part.
			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			// This callback and the sibling shares one below both go to the helper built from the
			// request's update handler and the result's update dilemma part.
			@Override
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}
			
			@Override
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
			
		};

		return handler;
	}
	
	/**
	 * Creates one deliver operation around the handler and queues every delivery the request
	 * names, in this order: explicit change sets or baselines, then components, then whole
	 * workspaces. Refresh, commit and lock release settings are applied last. Returns null when
	 * hierarchical expansion finds conflicting targets, or multiple participants without a
	 * "continue" direction; the caller checks the same lists.
	 */
	private static IDeliverOperation prepareDeliverOperation(ParmsDeliver parms, ISyncViewProxy syncViewProxy, DeliverDilemmaHandler dilemmaHandler, List<ComponentSyncDTO> conflictingComponents, List<ComponentSyncDTO> multipleParticipants, IProgressMonitor progress) throws TeamRepositoryException {
		// 200 units: 100 for change set and baseline entries and 100 for workspace entries.
		SubMonitor monitor = SubMonitor.convert(progress, 200);
		IDeliverOperation deliverOperation = IOperationFactory.instance.getDeliverOperation(dilemmaHandler);
		deliverOperation.setPopulateUpdateReport(parms.structuredResultOptions != null);
		
		// Each entry opens its own source and target connection and gets a compare report. Change
		// set and baseline ids become handles in the source workspace's repository. A missing id
		// array simply leaves that list empty.
		if (parms.deliverChangeSetsOrBaselines != null) {
			SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.deliverChangeSetsOrBaselines.length * 10);
			for (ParmsDeliverChangeSetsOrBaselines deliverChangeSets : parms.deliverChangeSetsOrBaselines) {
				ITeamRepository repo = CommonUtil.getTeamRepository(deliverChangeSets.sourceWorkspace.repositoryUrl);
				IWorkspaceConnection sourceWorkspace = deliverChangeSets.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(10));
				IWorkspaceConnection targetWorkspace = deliverChangeSets.targetWorkspace.getWorkspaceConnection(subMonitor.newChild(10));

				List<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>();
				if (deliverChangeSets.changeSetItemIds != null) {
					for (String changeSetItemId : deliverChangeSets.changeSetItemIds) {
						changeSets.add(CommonUtil.createChangeSetHandle(repo, changeSetItemId));
					}
				}
				
				List<IBaselineHandle> baselines = new ArrayList<IBaselineHandle>();
				if (deliverChangeSets.baselineItemIds != null) {
					for (String baselineId : deliverChangeSets.baselineItemIds) {
						baselines.add((IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(baselineId), null));
					}
				}
				
				IChangeHistorySyncReport report = syncViewProxy.getCompareReport(sourceWorkspace, targetWorkspace, monitor);
				// An empty component list is passed, so only the listed change sets and baselines
				// are queued for this pair.
				deliverOperation.deliver(sourceWorkspace, targetWorkspace, report, baselines, changeSets, Collections.<IComponentHandle> emptyList());
			}
				
		}

		// Component entries are split into two lists. Entries that qualify as hierarchical are
		// expanded to include sub-components; the rest are delivered as given.
		if (parms.deliverComponents != null) {
			List<ParmsDeliverComponents> hierarchicalDeliverList = new ArrayList<ParmsDeliverComponents>();
			List<ParmsDeliverComponents> flatDeliverList = new ArrayList<ParmsDeliverComponents>();
			groupDeliverByHierarchialAccept(parms, hierarchicalDeliverList, flatDeliverList);
			
			SubMonitor subMonitor = SubMonitor.convert(monitor, hierarchicalDeliverList.size() + flatDeliverList.size());
			List<ParmsDeliverComponents> hierarchicalDeliverParmsDeliverComponents = getHierarchicalDeliverParmsDeliverComponents(syncViewProxy, conflictingComponents, multipleParticipants, hierarchicalDeliverList, subMonitor);
			// Stops before any component delivery is queued. The two lists were filled during
			// expansion, and deliver reads them again to build the cancelled result.
			if (!conflictingComponents.isEmpty()) {
				return null;
			} else if (!multipleParticipants.isEmpty() && (parms.deliverDilemmaHandler == null || !"continue".equals(parms.deliverDilemmaHandler.multipleParticipantsDirection))) {
				return null;
			}
			// Expanded entries go after the flat ones, so the flat requests are queued first.
			flatDeliverList.addAll(hierarchicalDeliverParmsDeliverComponents);
			deliver(deliverOperation, flatDeliverList, syncViewProxy, subMonitor.newChild(1));
		}

		// Each workspace pair is queued with only its compare report; no change sets, baselines or
		// components are named.
		if (parms.deliverWorkspaces != null) {
			SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.deliverWorkspaces.length * 10);
			for (ParmsDeliverWorkspace deliverWorkspace : parms.deliverWorkspaces) {
				IWorkspaceConnection sourceWorkspace = deliverWorkspace.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(10));
				IWorkspaceConnection targetWorkspace = deliverWorkspace.targetWorkspace.getWorkspaceConnection(subMonitor.newChild(10));
				IChangeHistorySyncReport report = syncViewProxy.getCompareReport(sourceWorkspace, targetWorkspace, monitor);
				deliverOperation.deliver(sourceWorkspace, targetWorkspace, report);
			}
		}

		// Applied after all deliveries are queued and before the operation is handed back to run.
		RefreshUtil.configureRefresh(parms.preoperationRefresh, deliverOperation);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, deliverOperation);
		deliverOperation.setAutoReleaseLocks(parms.autoReleaseLocks);

		return deliverOperation;
	}
	


	/**
	 * Puts each component entry in exactly one list. An entry counts as hierarchical only when it
	 * asks for it and its target repository has hierarchical components enabled. The
	 * non-short-circuit & still runs the repository check when the flag is false.
	 */
	private static void groupDeliverByHierarchialAccept(ParmsDeliver parms,
			List<ParmsDeliverComponents> hierarchicalDeliverList,
			List<ParmsDeliverComponents> nonhierarchicalDeliverList) throws TeamRepositoryException {
		for (ParmsDeliverComponents parmsDeliverComponent : parms.deliverComponents) {
			ITeamRepository repo = parmsDeliverComponent.targetWorkspace.getTeamRepository();
			boolean hierarchialAccept = parmsDeliverComponent.hierarchicalDeliver
					  & ComponentHierarchyManager.getInstance().isHierarchicalComponentsEnabled(repo);
			if (hierarchialAccept) {
				hierarchicalDeliverList.add(parmsDeliverComponent);
			} else {
				nonhierarchicalDeliverList.add(parmsDeliverComponent);
			}
		}
	}
	
	/**
	 * Turns hierarchical entries into entries that also list their sub-components. The
	 * explicit-source flag is read from the first entry only and decides the path for the whole
	 * list. An empty list takes the non-explicit path.
	 */
	private static List<ParmsDeliverComponents> getHierarchicalDeliverParmsDeliverComponents(ISyncViewProxy syncViewProxy, List<ComponentSyncDTO> conflictingComponents, List<ComponentSyncDTO> multipleParticipants, List<ParmsDeliverComponents> hierarchicalDeliverList, IProgressMonitor monitor) throws TeamRepositoryException {
		List<ParmsDeliverComponents> result = new ArrayList<ParmsDeliverComponents>();
		boolean isSourceWorkspaceExplicit =  hierarchicalDeliverList.isEmpty() ? false : hierarchicalDeliverList.get(0).sourceWorkspaceExplicit;
		// With an explicit source, each entry keeps its own source and target. Its components are
		// extended with the flattened hierarchy fetched from the source workspace. For example,
		// one requested component whose flattened map holds two elements yields three ids.
		if (isSourceWorkspaceExplicit) {
			SubMonitor progress = SubMonitor.convert(monitor, hierarchicalDeliverList.size() * 2);
			for (ParmsDeliverComponents hierarchicalDeliver : hierarchicalDeliverList) {
				ParmsDeliverComponents parmsDeliverComponents = new ParmsDeliverComponents();
				parmsDeliverComponents.hierarchicalDeliver = true;
				parmsDeliverComponents.sourceWorkspaceExplicit = true;
				parmsDeliverComponents.sourceWorkspace = hierarchicalDeliver.sourceWorkspace;
				parmsDeliverComponents.targetWorkspace = hierarchicalDeliver.targetWorkspace;
				List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
				componentHandles.addAll(hierarchicalDeliver.getComponentHandles());
				IWorkspaceConnection sourceConnection = hierarchicalDeliver.sourceWorkspace.getWorkspaceConnection(progress.newChild(1));
				IComponentHierarchyResult hierarchy =  sourceConnection.getComponentHierarchy(componentHandles);
				Map<UUID, IComponentHandle> subComponents = hierarchy.getFlattenedElementsMap();
				componentHandles.addAll(subComponents.values());
				parmsDeliverComponents.componentItemIds = new String[componentHandles.size()];
				for (int i = 0; i <  componentHandles.size(); i++) {
					IComponentHandle componentHandle = componentHandles.get(i);
					parmsDeliverComponents.componentItemIds[i] = componentHandle.getItemId().getUuidValue();
				}
				result.add(parmsDeliverComponents);
			}
			return result;
		}
		
		// Without an explicit source, components are first grouped by source connection; targets
		// are dropped at this step. For example, two entries from the same source with components
		// a and b give one key holding [a, b].
		Map<IWorkspaceConnection, List<IComponentHandle>> sourceToComponentsMap = new HashMap<IWorkspaceConnection, List<IComponentHandle>>();
		SubMonitor progress = SubMonitor.convert(monitor, hierarchicalDeliverList.size() * 2);
		for (ParmsDeliverComponents hierarchicalDeliver : hierarchicalDeliverList) {
			IWorkspaceConnection sourceConnection = hierarchicalDeliver.sourceWorkspace.getWorkspaceConnection(progress.newChild(1));
			List<IComponentHandle> components = sourceToComponentsMap.get(sourceConnection);
			if (components == null) {
				components = new ArrayList<IComponentHandle>();
				sourceToComponentsMap.put(sourceConnection, components);
			}
			components.addAll(hierarchicalDeliver.getComponentHandles());
		}
		
		// The proxy returns components grouped by source and then by destination. It may also add
		// entries to the two lists passed in, which the callers check afterwards.
		Map<IWorkspaceConnection, Map<IWorkspaceConnection,List<IComponentHandle>>> componentHierarchyChildren = 
				syncViewProxy.getComponentHierarchyChildren(sourceToComponentsMap, true, conflictingComponents, multipleParticipants);
				
		for (Entry<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> sourceToDestinationToComponentsEntry : componentHierarchyChildren.entrySet()) {
			IWorkspaceConnection sourceConnection = sourceToDestinationToComponentsEntry.getKey();
			for (Entry<IWorkspaceConnection, List<IComponentHandle>> destinationToComponentsEntry : sourceToDestinationToComponentsEntry.getValue().entrySet()) {
				IWorkspaceConnection destConnection = destinationToComponentsEntry.getKey();
				List<IComponentHandle> componentHandles = destinationToComponentsEntry.getValue();
				// One new entry per source and destination pair. It is built from each
				// connection's repository URI and resolved workspace id, so that deliver can
				// reopen the connections later.
				ParmsDeliverComponents parmsDeliverComponents = new ParmsDeliverComponents();
				parmsDeliverComponents.hierarchicalDeliver = true;
				parmsDeliverComponents.sourceWorkspaceExplicit = false;
				parmsDeliverComponents.sourceWorkspace = new ParmsWorkspace();
				parmsDeliverComponents.sourceWorkspace.repositoryUrl = sourceConnection.teamRepository().getRepositoryURI();
				parmsDeliverComponents.sourceWorkspace.workspaceItemId = sourceConnection.getResolvedWorkspace().getItemId().getUuidValue();
				parmsDeliverComponents.targetWorkspace = new ParmsWorkspace();
				parmsDeliverComponents.targetWorkspace.repositoryUrl = destConnection.teamRepository().getRepositoryURI();
				parmsDeliverComponents.targetWorkspace.workspaceItemId = destConnection.getResolvedWorkspace().getItemId().getUuidValue();

				parmsDeliverComponents.componentItemIds = new String[componentHandles.size()];
				for (int i = 0; i <  componentHandles.size(); i++) {
					IComponentHandle componentHandle = componentHandles.get(i);
					parmsDeliverComponents.componentItemIds[i] = componentHandle.getItemId().getUuidValue();
				}
				result.add(parmsDeliverComponents);
			}
		}
			
		return result;
	}

	/**
	 * Queues one component delivery for each component id of each entry. Each entry takes three
	 * progress units: one to open the source, one to open the target, and one shared across its
	 * components.
	 */
	private static void deliver(IDeliverOperation deliverOperation, List<ParmsDeliverComponents> flatDeliverList, ISyncViewProxy syncViewProxy, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, flatDeliverList.size() * 3);
		for (ParmsDeliverComponents deliverComponents : flatDeliverList) {
			ITeamRepository repo = CommonUtil.getTeamRepository(deliverComponents.sourceWorkspace.repositoryUrl);
			IWorkspaceConnection sourceWorkspace = deliverComponents.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(1));
			IWorkspaceConnection targetWorkspace = deliverComponents.targetWorkspace.getWorkspaceConnection(subMonitor.newChild(1));
			SubMonitor subMonitor2 = SubMonitor.convert(subMonitor.newChild(1), deliverComponents.componentItemIds.length);
			for (String componentItemId : deliverComponents.componentItemIds) {
				IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
				// A compare report is fetched for each component rather than once per entry. An
				// entry with four components therefore asks the proxy four times.
				IChangeHistorySyncReport report = syncViewProxy.getCompareReport(sourceWorkspace, targetWorkspace, subMonitor2.newChild(1));
				// reportComponentOps comes from the entry. Entries built by hierarchy expansion
				// leave it at its default.
				deliverOperation.deliver(sourceWorkspace, targetWorkspace, report, component, deliverComponents.reportComponentOps);
			}
		}
	}
	
	// 0 = continue, 1 = cancel, 2 = fail, 3 = no
	public static int getFlowComponentsDilemaValue(ParmsDeliverDilemmaHandler deliverParms) {
		// A null handler, a null value and "continue" all give 0; "cancel", "fail" and "no" give
		// 1, 2 and 3. Any other word throws IllegalArgumentException. Matching is case-sensitive,
		// so "Cancel" throws.
		int flowComponents;
		if (deliverParms == null) {
			flowComponents = 0;
		} else if ("continue".equals(deliverParms.flowComponents)) {
			flowComponents = 0;
		} else if (deliverParms.flowComponents == null) {
			flowComponents = 0;
		} else if ("cancel".equals(deliverParms.flowComponents)) {
			flowComponents = 1;
		} else if ("fail".equals(deliverParms.flowComponents)) {
			flowComponents = 2;
		} else if ("no".equals(deliverParms.flowComponents)) {
			flowComponents = 3;
		} else {
			throw new IllegalArgumentException("The value of flowComponents must be one of cancel, continue, no or fail");
		}
		return flowComponents;
	}

	/**
	 * Uses the same mapping as the flow-components helper but without "no": null and "continue"
	 * give 0, "cancel" gives 1 and "fail" gives 2. Any other word, "no" included, throws
	 * IllegalArgumentException.
	 */
	public static int getFlowToNonDefaultTarget(ParmsDeliverDilemmaHandler deliverParms) {
		int flowToNonDefaultTarget;
		if (deliverParms == null) {
			flowToNonDefaultTarget = 0;
		} else if ("continue".equals(deliverParms.flowToNonDefault)) {
			flowToNonDefaultTarget = 0;
		} else if (deliverParms.flowToNonDefault == null) {
			flowToNonDefaultTarget = 0;
		} else if ("cancel".equals(deliverParms.flowToNonDefault)) {
			flowToNonDefaultTarget = 1;
		} else if ("fail".equals(deliverParms.flowToNonDefault)) {
			flowToNonDefaultTarget = 2;
		} else {
			throw new IllegalArgumentException("The value of flowToNonDefault must be one of cancel, continue, no or fail");
		}
		return flowToNonDefaultTarget;
	}
	
	/**
	 * Unlike the other two helpers, a missing handler or value gives 2 (fail) rather than 0.
	 * "continue", "cancel", "fail" and "no" give 0 to 3, and any other word throws
	 * IllegalArgumentException.
	 */
	public static int getFlowWithIncomingRepalceDilemaValue(ParmsDeliverDilemmaHandler deliverParms) {
		int flowWithIncomingReplace;
		if (deliverParms == null) {
			flowWithIncomingReplace = 2; 
		} else if (deliverParms.flowWithIncomingReplace == null) {
			flowWithIncomingReplace = 2; 
		} else if ("continue".equals(deliverParms.flowWithIncomingReplace)) {
			flowWithIncomingReplace = 0;
		} else if ("cancel".equals(deliverParms.flowWithIncomingReplace)) {
			flowWithIncomingReplace = 1;
		} else if ("fail".equals(deliverParms.flowWithIncomingReplace)) {
			flowWithIncomingReplace = 2;
		} else if ("no".equals(deliverParms.flowWithIncomingReplace)) {
			flowWithIncomingReplace = 3;
		} else {
			throw new IllegalArgumentException("The value of flowWithIncomingReplace must be one of cancel, continue, no or fail");
		}
		return flowWithIncomingReplace;
	}
	
}
