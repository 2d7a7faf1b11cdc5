/*
 * Runs one workspace update request against a single update operation and reports the outcome in a
 * WorkspaceUpdateResultDTO. A request can accept change sets, baselines and components, replace
 * from baselines, snapshots or other workspaces, and roll back to a history point. workspaceUpdate
 * first builds a dilemma handler. Its callbacks copy each situation they meet into lists owned by
 * the result and answer with instructions that getInstruction translates from the request's
 * direction strings. prepareWorkspaceUpdateOperation then queues every requested accept and
 * replace on one operation; hierarchical detailed accepts are grouped by target and source
 * workspace first. Hierarchy conflicts found during preparation stop the request before anything
 * runs; otherwise the operation runs, or only checks its preconditions, and
 * populateWorkspaceUpdateResult can turn its update report into structured per-workspace,
 * per-component data.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.componenthierarchy.ComponentHierarchyManager;
import com.ibm.team.filesystem.client.internal.operations.WorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IWorkspaceRollbackOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAcceptChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMissingStorageMergerDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOutOfSyncInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingChangesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceAccept;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceAcceptDetailed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceComponentReplaceWithBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceReplaceWithHistory;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceReplaceWithSnapshot;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceReplaceWithWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.GapChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.StaleDataDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.StructuredBaselineUpdateReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.StructuredComponentUpdateReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.StructuredUpdateReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.WorkspaceUpdateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds only static helpers; its single field is a constant, so calls share no mutable state
 * beyond the objects passed in.
 */
public class WorkspaceUpdateUtil {

    /**
     * Request label handed to parms.validate, which is called before the result, the handler or
     * any operation is created.
     */
    private static final String request = "WorkspaceUpdate";

    /**
     * Progress is split 10, 9, 80 and 1 across building the handler, preparing the operation,
     * running it and building structured results, which adds up to the 100 units converted below.
     * The returned DTO is the main output: cancellation, hierarchy problems and every dilemma the
     * handler saw are recorded on it rather than thrown. A TeamRepositoryException can still
     * escape, and so can an IllegalArgumentException when a direction string is not recognised.
     */
    public static WorkspaceUpdateResultDTO workspaceUpdate(ParmsWorkspaceUpdate parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {

        SubMonitor monitor = SubMonitor.convert(progress, 100);

        parms.validate(request);

        // This a return parameter that communicates all of the interesting results from this operation
        WorkspaceUpdateResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createWorkspaceUpdateResultDTO();

        // The update operation encounters many scenarios where the caller must decide how to proceed.
        // The handler answers them from the instructions in the parameters and records each
        // encountered scenario as data on the result.
        WorkspaceUpdateDilemmaHandler dilemmaHandler = getWorkspaceUpdateDilemmaHandler(parms.workspaceUpdateDilemmaHandler,
                parms.pendingChangesDilemmaHandler, result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(),
                parms.outOfSyncInstructions, result.getOutOfSyncShares(), parms.sandboxUpdateDilemmaHandler,
                result.getSandboxUpdateDilemma(), parms.updateDilemmaHandler, result.getUpdateDilemma(),

                result.getComponentFlowAdditions(), result.getComponentFlowDeletions(), result.getComponentReplacementCandidates(),
                result.getDisconnectedComponents(), result.getActiveChangeSets(), result.getActiveChangeSetsOverlap(),
                result.getActiveChangeSetsInComponent(), result.getGap(), result.getComponentsWithNWayConflicts(), result.getStaleData(),
                result.getChangeSetsBlockedByPortInProgress(), parms.autoAcquireLocks, result.getLocksWereHeld(), result.getLocksToAcquire(),
                result.getSelectedComponentsInMultipleHierarchies(), result.getSubcomponentsInMultipleHierarchies(),
                result.getNoBackupBaselinesComponents(), result.getInaccessibleComponentsNotInSeed(), parms.autoResolve, result, monitor.newChild(10));

        // Filled by prepareWorkspaceUpdateOperation during hierarchical detailed accepts with
        // components whose hierarchy targets conflict. It starts empty, so it stays empty when no
        // such conflict is found.
        List<ComponentSyncDTO> conflictingComponents = new ArrayList<ComponentSyncDTO>();
        // Filled the same way with components that take part in more than one hierarchy; whether
        // they stop the request depends on multipleParticipantsDirection.
        List<ComponentSyncDTO> multipleParticipants = new ArrayList<ComponentSyncDTO>();
        // this assembles the accepts and replaces, and populates the conflictingComponents and multipleParticipants
        IWorkspaceUpdateOperation workspaceUpdateOperation = prepareWorkspaceUpdateOperation(parms, syncViewProxy, dilemmaHandler, conflictingComponents, multipleParticipants, monitor.newChild(9));

        // Conflicting targets stop the request whatever directions were given. Multiple
        // participants stop it unless the caller chose "continue" for
        // multipleParticipantsDirection, and a missing workspace-update handler counts as not
        // choosing it. In both cases the offending components are copied to the result, it is
        // marked cancelled, and the operation never runs.
        if (!conflictingComponents.isEmpty()) {
            result.getComponentsWithConflictingTargets().addAll(conflictingComponents);
            result.setCancelled(true);
            return result;
        } else if (!multipleParticipants.isEmpty() && (parms.workspaceUpdateDilemmaHandler == null || !"continue".equals(parms.workspaceUpdateDilemmaHandler.multipleParticipantsDirection))) {
            result.getComponentsWithMultipleParticipants().addAll(multipleParticipants);
            result.setCancelled(true);
            return result;
        }
        // prepareWorkspaceUpdateOperation returns null only after its own checks for these same
        // two conditions. When it does, the result is returned as recorded so far.
        if (workspaceUpdateOperation == null)
            // there is no reason to continue
        {
            return result;
        }
        // Only switches the flag on. When the request leaves it false, the operation keeps
        // whatever setting it already had.
        if (parms.reportDeleteDeleteConflicts) {
            workspaceUpdateOperation.setReportDeleteDeleteConflicts(true);
        }
        try {
            // the run modes/pre checks
            if (parms.evaluateRequestOnly != null && parms.evaluateRequestOnly) {
                workspaceUpdateOperation.runPreConditionsOnly(monitor.newChild(80));
            } else {
                workspaceUpdateOperation.run(monitor.newChild(80));
            }
            // just note any that are found as duplicate
            result.setChangeSetsAlreadyInHistory(workspaceUpdateOperation.changeSetsAlreadyInHistory());

            // just note any suspended change sets that were accepted
            result.setAcceptedSuspendedChanges(workspaceUpdateOperation.acceptedSuspendedChangeSets());
        } catch (OperationCanceledException e1) {
            // An OperationCanceledException from either run mode is turned into a cancelled result
            // instead of propagating. Change sets found already in history and accepted suspended
            // change sets are still copied, because part of the work may have been done before the
            // cancel.
            result.setChangeSetsAlreadyInHistory(workspaceUpdateOperation.changeSetsAlreadyInHistory());
            result.setAcceptedSuspendedChanges(workspaceUpdateOperation.acceptedSuspendedChangeSets());
            result.setCancelled(true);
        }
        // Runs after both the normal and the cancelled path, so components added by a partial run
        // are still reported.
        recordConfigurationDescriptors(workspaceUpdateOperation.getComponentsAdded(), result.getComponentsAdded());
        // A metadata read failure does not fail the update; its messages are only copied onto the
        // result.
        if (workspaceUpdateOperation.isEclipseMetadataReadFailure()) {
            result.getEclipseReadFailureMessage().addAll(workspaceUpdateOperation.getEclipseMetadataReadFailureMessage());
        }
        // Structured results are built only when structured result options are present.
        // prepareWorkspaceUpdateOperation used the same test to tell the operation to populate its
        // update report, so getUpdateReport has data to read. A null report simply leaves the
        // structured list unchanged.
        if (parms.structuredResultOptions != null) {
            populateWorkspaceUpdateResult(workspaceUpdateOperation.getUpdateReport(), result.getStructuredResult(), monitor.newChild(1));
        }
        return result;
    }

    /**
     * Appends one StructuredUpdateReportDTO per workspace connection in the report, and under each
     * one component entry per affected component. Component and baseline handles are fetched in
     * full so that names can be copied. Change sets and conflicted items are copied only as item
     * ids. Progress gives each workspace one unit, split between fetching its components and the
     * per-component work.
     */
    public static void populateWorkspaceUpdateResult(IWorkspaceUpdateReport report, List<StructuredUpdateReportDTO> result, IProgressMonitor monitor) throws TeamRepositoryException {
        if (report == null)
            return;
        // One unit per workspace connection listed in the report.
        SubMonitor mon = SubMonitor.convert(monitor, Messages.WorkspaceUpdateUtil_POPULATING_RESULT_OBJECT, report.getConnections().size());

        for (IWorkspaceConnection wsConn : report.getConnections()) {
            SubMonitor wsMon = mon.newChild(1);
            wsMon.beginTask(NLS.bind(Messages.WorkspaceUpdateUtil_POPULATING_RESULT_FOR_REMOTE_WORKSPACE, wsConn.getName()), 3);
            StructuredUpdateReportDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createStructuredUpdateReportDTO();
            result.add(dto);
            ITeamRepository teamRepository = wsConn.teamRepository();
            dto.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
            dto.setRepositoryUrl(teamRepository.getRepositoryURI());
            dto.setWorkspaceItemId(wsConn.getContextHandle().getItemId().getUuidValue());
            dto.setWorkspaceName(wsConn.getName());

            // Only components the report lists as affected get entries; other components of the
            // workspace do not appear in the DTO.
            List<IComponentHandle> compHandles = report.getAffectedComponents(wsConn);
            List<IComponent> comps = teamRepository.itemManager().fetchCompleteItems(compHandles, IItemManager.DEFAULT, wsMon.newChild(1));
            // After the component fetch has used one unit, the remaining work is reset to one unit
            // per fetched component.
            wsMon.setWorkRemaining(comps.size());
            // hasConflicts is per workspace. It turns true once any component of this workspace
            // lists a conflicted item: components A with no conflicts and B with two give true,
            // and A and B with none give false.
            boolean hasConflicts = false;
            for (IComponent comp : comps) {
                SubMonitor compMon = wsMon.newChild(1);
                compMon.beginTask(NLS.bind(Messages.WorkspaceUpdateUtil_POPULATING_RESULT_FOR_REMOTE_WORKSPACE_AND_COMPONENT, wsConn.getName(), comp.getName()),
                        report.getBaselines(wsConn, comp).size() + 1);
                StructuredComponentUpdateReportDTO compDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createStructuredComponentUpdateReportDTO();
                dto.getComponents().add(compDto);
                compDto.setComponentItemId(comp.getItemId().getUuidValue());
                compDto.setComponentName(comp.getName());
                // A removed component keeps only its id and name. Its accepted change sets,
                // baselines, conflicts and current patch are not looked up, and it cannot set
                // hasConflicts.
                if (report.isRemovedComponent(wsConn, comp)) {
                    // None of the rest apply if we are removed
                    continue;
                }

                // The list is taken from the DTO itself, so adding to it fills the component entry
                // directly.
                List<String> changeSets = compDto.getChangeSetItemIds();
                for (IChangeSetHandle changeSet : report.getAcceptedChanges(wsConn, comp)) {
                    changeSets.add(changeSet.getItemId().getUuidValue());
                }
                List<IBaselineHandle> baselineHandles = report.getBaselines(wsConn, comp);
                // Baselines are fetched in full so their id and name can be copied next to the
                // item id.
                List<IBaseline> baselines = teamRepository.itemManager().fetchCompleteItems(baselineHandles, IItemManager.DEFAULT, compMon.newChild(1));
                for (IBaseline baseline : baselines) {
                    StructuredBaselineUpdateReportDTO baselineDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createStructuredBaselineUpdateReportDTO();
                    compDto.getBaselines().add(baselineDto);
                    baselineDto.setBaselineItemId(baseline.getItemId().getUuidValue());
                    baselineDto.setBaselineId(baseline.getId());
                    baselineDto.setBaselineName(baseline.getName());
                }
                // Conflicts come from the connection's conflict report for the component as it
                // stands now. They therefore include any conflicts the workspace holds for that
                // component at this point.
                IUpdateReport update = wsConn.conflictReport(comp);
                for (IItemConflictReport conflict : update.getConflictsForComponent(comp)) {
                    compDto.getConflictedItemIds().add(conflict.item().getItemId().getUuidValue());
                    hasConflicts = true;
                }
                // A component with no port in progress has a null current patch and leaves
                // currentPatch unset on its DTO.
                ICurrentPatch currentPort = wsConn.getCurrentPatch(comp);
                if (currentPort != null) { // has a port defined
                    compDto.setCurrentPatch(PortsDTOUtil.asCurrentPortDTO(currentPort));
                }
            }
            dto.setHasConflicts(hasConflicts);
        }

    }

    /**
     * Adds each requested kind of accept and replace to the update operation.
     * 
     * @param parms
     * @param syncViewProxy
     * @param dilemmaHandler
     * @param conflictingTargets
     * @return the prepared operation, or <code>null</code> if a hierarchical accept must not continue
     * @throws TeamRepositoryException
     */
    private static IWorkspaceUpdateOperation prepareWorkspaceUpdateOperation(ParmsWorkspaceUpdate parms, ISyncViewProxy syncViewProxy, WorkspaceUpdateDilemmaHandler dilemmaHandler,
            List<ComponentSyncDTO> conflictingTargets, List<ComponentSyncDTO> multipleParticipantsList, IProgressMonitor progress) throws TeamRepositoryException {
        // 600 units in total. Each accept or replace kind that takes newChild(100) uses one sixth.
        // Detailed accepts and rollbacks convert this monitor directly instead of taking a child.
        SubMonitor monitor = SubMonitor.convert(progress, 600);

        WorkspaceUpdateOperation workspaceUpdateOperation = null;
        try {
            // A rollback operation is chosen whenever workspaceReplaceWithHistory is non-null,
            // even when the array is empty, because only null is tested here. All other kinds of
            // work are queued on the same operation either way. The factory result is cast to the
            // concrete WorkspaceUpdateOperation, and a type that does not fit becomes a
            // TeamRepositoryException.
            if (parms.workspaceReplaceWithHistory == null) {
                workspaceUpdateOperation = (WorkspaceUpdateOperation) IOperationFactory.instance.getWorkspaceUpdateOperation(dilemmaHandler);
            } else {
                workspaceUpdateOperation = (WorkspaceUpdateOperation) IOperationFactory.instance.getWorkspaceRollbackOperation(dilemmaHandler);
            }
        } catch (ClassCastException e) {
            throw new TeamRepositoryException(e);
        }
        // Commit and refresh behaviour are set on the operation before any work is queued. They
        // come from the pending-changes parameters and the preoperation refresh parameters.
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, workspaceUpdateOperation);

        RefreshUtil.configureRefresh(parms.preoperationRefresh, workspaceUpdateOperation);

        // Uses the same test on structuredResultOptions that workspaceUpdate uses to decide
        // whether to read the update report.
        workspaceUpdateOperation.setPopulateUpdateReport(parms.structuredResultOptions != null);
        if (parms.acceptChangeSets != null && parms.acceptChangeSets.length > 0) {
            // Ten units per accept entry, all spent on opening that entry's target workspace
            // connection.
            SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.acceptChangeSets.length * 10);

            for (ParmsAcceptChangeSets acceptChangeSetsParm : parms.acceptChangeSets) {
                IWorkspaceConnection workspace = acceptChangeSetsParm.workspace.getWorkspaceConnection(subMonitor.newChild(10));

                // group the change sets by repository
                Map<ITeamRepository, List<IChangeSetHandle>> requests = new HashMap<ITeamRepository, List<IChangeSetHandle>>();
                for (ParmsChangeSet changeSet : acceptChangeSetsParm.changeSets) {
                    ITeamRepository repo = CommonUtil.getTeamRepository(changeSet.repositoryUrl);
                    List<IChangeSetHandle> changeSets = requests.get(repo);
                    if (changeSets == null) {
                        changeSets = new ArrayList<IChangeSetHandle>();
                        requests.put(repo, changeSets);
                    }
                    // Each handle is created against the repository it was grouped under, so the
                    // handle and the repository passed to acceptChangeSets match.
                    changeSets.add(CommonUtil.createChangeSetHandle(repo, changeSet.changeSetItemId));
                }
                for (ITeamRepository repo : requests.keySet()) {
                    List<IChangeSetHandle> changeSets = requests.get(repo);
                    workspaceUpdateOperation.acceptChangeSets(workspace, repo, changeSets);
                }
            }
        }

        if ((parms.workspaceAcceptDetailed != null) && (parms.workspaceAcceptDetailed.length > 0)) {
            // Detailed accepts are split by whether a hierarchical accept was asked for and
            // hierarchical components are enabled on the target's repository. Hierarchical ones
            // are handled together because their components can be regrouped across sources.
            // Non-hierarchical ones are accepted one by one.
            List<ParmsWorkspaceAcceptDetailed> hierarchicalWorkspaceAcceptDetailedList = new ArrayList<ParmsWorkspaceAcceptDetailed>();
            List<ParmsWorkspaceAcceptDetailed> nonHierarchicalWorkspaceAcceptDetailedList = new ArrayList<ParmsWorkspaceAcceptDetailed>();
            groupAcceptDetailsByHierarchialAccept(parms, hierarchicalWorkspaceAcceptDetailedList, nonHierarchicalWorkspaceAcceptDetailedList);
            // Converts the whole monitor rather than taking a child, with one unit per detailed
            // accept.
            SubMonitor subMonitor = SubMonitor.convert(monitor, hierarchicalWorkspaceAcceptDetailedList.size() + nonHierarchicalWorkspaceAcceptDetailedList.size());
            hierarchicalAcceptDetails(workspaceUpdateOperation, hierarchicalWorkspaceAcceptDetailedList, syncViewProxy, conflictingTargets, multipleParticipantsList,
                    subMonitor.newChild(hierarchicalWorkspaceAcceptDetailedList.size()));
            // Hierarchy problems found while building the hierarchical accepts end preparation
            // here, before any non-hierarchical accept or replace is queued. The null return tells
            // workspaceUpdate to stop. The multiple-participants test matches the one in
            // workspaceUpdate, including the "continue" exception.
            if (!conflictingTargets.isEmpty()) {
                return null;
            }
            if (!multipleParticipantsList.isEmpty() && (parms.workspaceUpdateDilemmaHandler == null || !"continue".equals(parms.workspaceUpdateDilemmaHandler.multipleParticipantsDirection))) {
                return null;
            }
            // Runs only after both hierarchy checks pass, so an aborted hierarchical accept never
            // leaves plain accepts queued.
            nonHierarchicalAccept(workspaceUpdateOperation, nonHierarchicalWorkspaceAcceptDetailedList, syncViewProxy, subMonitor.newChild(nonHierarchicalWorkspaceAcceptDetailedList.size()));
        }

        if ((parms.workspaceAccept != null) && (parms.workspaceAccept.length > 0)) {
            // 30 units per entry: 10 each for the target connection, the source connection and the
            // compare report between them.
            SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.workspaceAccept.length * 30);

            for (ParmsWorkspaceAccept workspaceAccept : parms.workspaceAccept) {
                IWorkspaceConnection workspace = workspaceAccept.workspace.getWorkspaceConnection(subMonitor.newChild(10));
                IWorkspaceConnection sourceWorkspace = workspaceAccept.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(10));

                // The compare report is computed now, during preparation, and handed to accept
                // together with the workspace pair.
                IChangeHistorySyncReport syncReport = syncViewProxy.getCompareReport(workspace, sourceWorkspace, subMonitor.newChild(10));
                workspaceUpdateOperation.accept(workspace, sourceWorkspace, syncReport);

            }
        }

        if ((parms.workspaceReplaceWithBaseline != null) && (parms.workspaceReplaceWithBaseline.length > 0)) {
            SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.workspaceReplaceWithBaseline.length * 30);

            for (ParmsWorkspaceComponentReplaceWithBaseline workspaceReplaceWithBaseline : parms.workspaceReplaceWithBaseline) {
                IWorkspaceConnection workspace = workspaceReplaceWithBaseline.workspace.getWorkspaceConnection(subMonitor.newChild(10));
                IBaselineConnection sourceBaseline = workspaceReplaceWithBaseline.baseline.getBaselineConnection(subMonitor.newChild(10));
                // The source workspace is optional. When it is present, the overloads that also
                // take the source workspace handle are used.
                IWorkspaceHandle operationSource = null;
                if (workspaceReplaceWithBaseline.sourceWorkspace != null) {
                    operationSource = workspaceReplaceWithBaseline.sourceWorkspace.getWorkspaceHandle();
                }
                // A hierarchical replace needs both the request-wide hierarchicalOperation flag
                // and hierarchical components enabled on the target workspace's repository; if
                // either is false, the plain replace is used. The choice is made per entry, so
                // entries on different repositories can take different paths.
                boolean hierarchicalReplace = parms.hierarchicalOperation && ComponentHierarchyManager.getInstance().isHierarchicalComponentsEnabled(workspace.teamRepository());
                if (hierarchicalReplace) {
                    if (operationSource != null) {
                        workspaceUpdateOperation.replaceFromHierarchicalBaseline(workspace, sourceBaseline, operationSource);
                    } else {
                        workspaceUpdateOperation.replaceFromHierarchicalBaseline(workspace, sourceBaseline);
                    }
                } else {
                    if (operationSource != null) {
                        workspaceUpdateOperation.replace(workspace, sourceBaseline, operationSource);
                    } else {
                        workspaceUpdateOperation.replace(workspace, sourceBaseline);
                    }
                }
            }
        }

        if ((parms.workspaceReplaceWithSnapshot != null) && (parms.workspaceReplaceWithSnapshot.length > 0)) {
            // Ten units per entry, spent on the target connection. The baseline set handle and its
            // repository come straight from the parameters without being fetched.
            SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.workspaceReplaceWithSnapshot.length * 10);

            for (ParmsWorkspaceReplaceWithSnapshot workspaceReplaceWithSnapshot : parms.workspaceReplaceWithSnapshot) {
                IWorkspaceConnection workspace = workspaceReplaceWithSnapshot.workspace.getWorkspaceConnection(subMonitor.newChild(10));

                ITeamRepository baselineRepository = CommonUtil.getTeamRepository(workspaceReplaceWithSnapshot.baselineSet.repositoryUrl);
                IBaselineSetHandle sourceBaselineSet = workspaceReplaceWithSnapshot.baselineSet.getBaselineSetHandle();

                IWorkspaceHandle operationSource = null;
                if (workspaceReplaceWithSnapshot.sourceWorkspace != null) {
                    operationSource = workspaceReplaceWithSnapshot.sourceWorkspace.getWorkspaceHandle();
                }
                // An empty component list replaces from the whole snapshot, while a non-empty one
                // limits the replace to those components. Together with the optional source
                // workspace, this picks one of four replace overloads.
                List<IComponentHandle> components = workspaceReplaceWithSnapshot.getComponentHandles();
                if (components.isEmpty()) {
                    if (operationSource != null) {
                        workspaceUpdateOperation.replace(workspace, baselineRepository, sourceBaselineSet, operationSource);
                    } else {
                        workspaceUpdateOperation.replace(workspace, baselineRepository, sourceBaselineSet);
                    }
                } else {
                    if (operationSource != null) {
                        workspaceUpdateOperation.replace(workspace, baselineRepository, sourceBaselineSet, operationSource, components);
                    } else {
                        workspaceUpdateOperation.replace(workspace, baselineRepository, sourceBaselineSet, components);
                    }
                }
            }
        }

        if ((parms.workspaceReplaceWithWorkspace != null) && (parms.workspaceReplaceWithWorkspace.length > 0)) {
            SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.workspaceReplaceWithWorkspace.length * 10);

            for (ParmsWorkspaceReplaceWithWorkspace workspaceReplaceWithWorkspace : parms.workspaceReplaceWithWorkspace) {
                IWorkspaceConnection workspace = workspaceReplaceWithWorkspace.workspace.getWorkspaceConnection(subMonitor.newChild(10));
                IWorkspaceConnection sourceWorkspace = workspaceReplaceWithWorkspace.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(10));

                // The same rule as for snapshots applies. No components means the whole workspace
                // is replaced, and only a component subset passes the hierarchicalOperation flag
                // along.
                List<IComponentHandle> components = workspaceReplaceWithWorkspace.getComponentHandles();

                if (components.isEmpty()) {
                    workspaceUpdateOperation.replace(workspace, sourceWorkspace);
                } else {
                    workspaceUpdateOperation.replace(workspace, sourceWorkspace, components, parms.hierarchicalOperation);
                }
            }
        }

        // Rollbacks are queued only when the operation created above is a rollback operation,
        // which holds exactly when workspaceReplaceWithHistory was non-null. The inner length test
        // then skips an empty array.
        if (workspaceUpdateOperation instanceof IWorkspaceRollbackOperation) {
            if ((parms.workspaceReplaceWithHistory != null) && (parms.workspaceReplaceWithHistory.length > 0)) {
                // Converts the whole monitor again, with ten units per history entry: one to open
                // the workspace and nine for the rollback call.
                SubMonitor subMonitor = SubMonitor.convert(monitor, parms.workspaceReplaceWithHistory.length * 10);

                for (ParmsWorkspaceReplaceWithHistory workspaceReplaceWithHistory : parms.workspaceReplaceWithHistory) {
                    IWorkspaceConnection workspace = workspaceReplaceWithHistory.workspace.getWorkspaceConnection(subMonitor.newChild(1));
                    ParmsHistoryReference historyParm = workspaceReplaceWithHistory.seed;
                    IHistoryReference history = WorkspaceUtil.createHistoryReference(historyParm);
                    // The source repository is resolved from the history reference's own URL,
                    // separately from the target workspace's repository.
                    ITeamRepository sourceRepository = TeamPlatform.getTeamRepositoryService().getTeamRepository(historyParm.repositoryUrl);
                    // A null filter means the rollback is not limited to some components. It stays
                    // null when no component ids were given, and null ids in the array are
                    // skipped. If every given id is null, the filter is an empty list rather than
                    // null.
                    List<IComponentHandle> filter = null;
                    if (workspaceReplaceWithHistory.componentItemIds != null && workspaceReplaceWithHistory.componentItemIds.length > 0) {
                        filter = new ArrayList<IComponentHandle>();
                        for (String itemId : workspaceReplaceWithHistory.componentItemIds) {
                            if (itemId != null)
                                filter.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null));
                        }
                    }
                    ((IWorkspaceRollbackOperation) workspaceUpdateOperation).rollback(workspace, sourceRepository, history, filter, subMonitor.newChild(9));
                }
            }
        }
        // Set after all work is queued. The dilemma handler's locksToAcquire answer reads the same
        // autoAcquireLocks request field.
        workspaceUpdateOperation.setAutoAcquireLocks(parms.autoAcquireLocks);

        return workspaceUpdateOperation;
    }

    /**
     * Sorts every detailed accept into one of the two lists, keeping input order within each list.
     * Nothing is accepted here.
     */
    private static void groupAcceptDetailsByHierarchialAccept(ParmsWorkspaceUpdate parms, List<ParmsWorkspaceAcceptDetailed> hierarchicalWorkspaceAcceptDetailedList,
            List<ParmsWorkspaceAcceptDetailed> nonHierarchicalWorkspaceAcceptDetailedList) throws TeamRepositoryException {
        for (ParmsWorkspaceAcceptDetailed workspaceAcceptDetaileds : parms.workspaceAcceptDetailed) {
            ITeamRepository repo = workspaceAcceptDetaileds.workspace.getTeamRepository();
            // Uses the non-short-circuit & on booleans, so isHierarchicalComponentsEnabled is
            // queried for every entry, even when hierarchicalAccept is false.
            boolean hierarchialAccept = workspaceAcceptDetaileds.hierarchicalAccept & ComponentHierarchyManager.getInstance().isHierarchicalComponentsEnabled(repo);
            if (hierarchialAccept) {

                hierarchicalWorkspaceAcceptDetailedList.add(workspaceAcceptDetaileds);
            } else {
                nonHierarchicalWorkspaceAcceptDetailedList.add(workspaceAcceptDetaileds);
            }
        }
    }

    /**
     * Three parallel maps, keyed first by target connection and then by source connection, collect
     * components, baselines and change sets. extractAcceptDetailsToMaps fills them and may record
     * hierarchy problems. hierarchicalAcceptMaps then turns each target and source pair into one
     * accept call. Problems found in the first step do not stop the second;
     * prepareWorkspaceUpdateOperation checks them afterwards. Each step takes one progress unit.
     */
    private static void hierarchicalAcceptDetails(IWorkspaceUpdateOperation workspaceUpdateOperation,
            List<ParmsWorkspaceAcceptDetailed> hierarchicalWorkspaceAcceptDetailedList, ISyncViewProxy syncViewProxy, List<ComponentSyncDTO> conflictingTargets,
            List<ComponentSyncDTO> multipleParticipants, IProgressMonitor monitor) throws TeamRepositoryException {

        Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> targetToSourceToComponentsMap =
                new HashMap<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>>();

        Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IBaselineHandle>>> targetToSourceToBaselinesMap =
                new HashMap<IWorkspaceConnection, Map<IWorkspaceConnection, List<IBaselineHandle>>>();

        Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IChangeSetHandle>>> targetToSourceToChangeSetsMap =
                new HashMap<IWorkspaceConnection, Map<IWorkspaceConnection, List<IChangeSetHandle>>>();

        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        extractAcceptDetailsToMaps(syncViewProxy, conflictingTargets, multipleParticipants, hierarchicalWorkspaceAcceptDetailedList, targetToSourceToComponentsMap,
                targetToSourceToBaselinesMap, targetToSourceToChangeSetsMap, subMonitor.newChild(1));

        hierarchicalAcceptMaps(workspaceUpdateOperation, syncViewProxy, targetToSourceToComponentsMap, targetToSourceToBaselinesMap, targetToSourceToChangeSetsMap, subMonitor.newChild(1));

    }

    /**
     * Groups detailed accepts by target and then by source workspace parameters, merging each
     * group's components, baselines and change sets into one list apiece. Explicit sources keep
     * the caller's grouping and add each group's subcomponents. Otherwise the sync view proxy
     * regroups the components by the sources it chooses and reports conflicting or multi-hierarchy
     * components into the two lists passed in.
     */
    private static void extractAcceptDetailsToMaps(ISyncViewProxy syncViewProxy, List<ComponentSyncDTO> conflictingComponents, List<ComponentSyncDTO> multipleParticipants,
            List<ParmsWorkspaceAcceptDetailed> hierarchicalWorkspaceAcceptDetailedList,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> targetToSourceToComponentsMap,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IBaselineHandle>>> targetToSourceToBaselinesMap,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IChangeSetHandle>>> targetToSourceToChangeSetsMap, IProgressMonitor monitor) throws TeamRepositoryException {

        // Only the first entry's sourceWorkspaceExplicit flag is read, and it decides the mode for
        // every entry. An empty list gives false, so the proxy path runs on empty maps.
        boolean isSourceWorkspaceExplicit = hierarchicalWorkspaceAcceptDetailedList.isEmpty() ? false : hierarchicalWorkspaceAcceptDetailedList.get(0).sourceWorkspaceExplicit;

        Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> targetToDetails = getTargetToDetails(hierarchicalWorkspaceAcceptDetailedList);
        // Two units per target: one to open its connection and one shared among its sources.
        SubMonitor progress = SubMonitor.convert(monitor, targetToDetails.size() * 2);

        for (Map.Entry<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> targetToDetailsEntry : targetToDetails.entrySet()) {
            ParmsWorkspace workspaceParms = targetToDetailsEntry.getKey();
            List<ParmsWorkspaceAcceptDetailed> workspaceAcceptDetaileds = targetToDetailsEntry.getValue();
            IWorkspaceConnection workspaceConnection = workspaceParms.getWorkspaceConnection(progress.newChild(1));
            Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> sourceToDetails = getSourceToDetails(workspaceAcceptDetaileds);

            SubMonitor loopProgress = progress.newChild(1).setWorkRemaining(sourceToDetails.size());

            for (Map.Entry<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> sourceToDetailsEntry : sourceToDetails.entrySet()) {
                IWorkspaceConnection sourceWorkspace = sourceToDetailsEntry.getKey().getWorkspaceConnection(loopProgress.newChild(1));
                List<IComponentHandle> components = new ArrayList<IComponentHandle>();
                List<IBaselineHandle> baselines = new ArrayList<IBaselineHandle>();
                List<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>();

                // Merging example: two details for target T and source S with components [A] and
                // [B] and change set X give one entry under T and S with components [A, B] and
                // change sets [X]. Duplicates across details are kept.
                for (ParmsWorkspaceAcceptDetailed workspaceAcceptDetailed : sourceToDetailsEntry.getValue()) {
                    components.addAll(workspaceAcceptDetailed.getComponentHandles());
                    baselines.addAll(workspaceAcceptDetailed.getBaselineHandles());
                    changeSets.addAll(workspaceAcceptDetailed.getChangeSetHandles());
                }

                // With an explicit source, the hierarchy is read from that source workspace and
                // all its flattened elements are appended. The accept then covers the selected
                // components and their subcomponents.
                if (isSourceWorkspaceExplicit) {
                    IComponentHierarchyResult hierarchy = sourceWorkspace.getComponentHierarchy(components);
                    Map<UUID, IComponentHandle> subComponents = hierarchy.getFlattenedElementsMap();
                    components.addAll(subComponents.values());
                }

                // Baselines and change sets are stored under the caller's target and source,
                // whether or not the component map is replaced afterwards.
                put(targetToSourceToComponentsMap, workspaceConnection, sourceWorkspace, components);
                put(targetToSourceToBaselinesMap, workspaceConnection, sourceWorkspace, baselines);
                put(targetToSourceToChangeSetsMap, workspaceConnection, sourceWorkspace, changeSets);
            }
        }

        // Without explicit sources, components from all sources of a target are pooled. For target
        // T with sources S1 [A] and S2 [B], the proxy receives T mapped to [A, B]. Its answer
        // replaces the component map entirely, keyed by the sources it picks. The baseline and
        // change-set maps keep the caller's sources, which is why hierarchicalAcceptMaps takes the
        // union of all three maps' sources.
        if (!isSourceWorkspaceExplicit) {
            Map<IWorkspaceConnection, List<IComponentHandle>> targetsToComponentsMap = new HashMap<IWorkspaceConnection, List<IComponentHandle>>();

            for (Map.Entry<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> targetToSourceToComponentsEntry : targetToSourceToComponentsMap.entrySet()) {
                IWorkspaceConnection target = targetToSourceToComponentsEntry.getKey();
                Map<IWorkspaceConnection, List<IComponentHandle>> sourceToComponentsMap = targetToSourceToComponentsEntry.getValue();

                List<IComponentHandle> allComponentHandles = new ArrayList<IComponentHandle>();

                for (List<IComponentHandle> componentHandles : sourceToComponentsMap.values()) {
                    allComponentHandles.addAll(componentHandles);
                }

                targetsToComponentsMap.put(target, allComponentHandles);
            }

            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> componentHierarchyChildren =
                    syncViewProxy.getComponentHierarchyChildren(targetsToComponentsMap, false, conflictingComponents, multipleParticipants);
            // Cleared and refilled rather than reassigned, because the caller holds this map and
            // reads it afterwards.
            targetToSourceToComponentsMap.clear();
            targetToSourceToComponentsMap.putAll(componentHierarchyChildren);

        }
    }

    /**
     * Groups details by their target ParmsWorkspace, keeping input order inside each group.
     * Grouping depends on the equals and hashCode of ParmsWorkspace as HashMap keys.
     */
    private static Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> getTargetToDetails(Collection<ParmsWorkspaceAcceptDetailed> workspaceAcceptDetaileds) {
        Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> targetToDetails = new HashMap<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>>();
        for (ParmsWorkspaceAcceptDetailed workspaceAcceptDetailed : workspaceAcceptDetaileds) {
            ParmsWorkspace workspace = workspaceAcceptDetailed.workspace;
            List<ParmsWorkspaceAcceptDetailed> details = targetToDetails.get(workspace);
            if (details == null) {
                details = new ArrayList<ParmsWorkspaceAcceptDetailed>();
                targetToDetails.put(workspace, details);
            }
            details.add(workspaceAcceptDetailed);
        }
        return targetToDetails;
    }

    /**
     * Groups details the same way as getTargetToDetails, but keyed by each detail's source
     * workspace parameters.
     */
    private static Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> getSourceToDetails(List<ParmsWorkspaceAcceptDetailed> workspaceAcceptDetaileds) {
        Map<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>> targetToDetails = new HashMap<ParmsWorkspace, List<ParmsWorkspaceAcceptDetailed>>();
        for (ParmsWorkspaceAcceptDetailed workspaceAcceptDetailed : workspaceAcceptDetaileds) {
            ParmsWorkspace workspace = workspaceAcceptDetailed.sourceWorkspace;
            List<ParmsWorkspaceAcceptDetailed> details = targetToDetails.get(workspace);
            if (details == null) {
                details = new ArrayList<ParmsWorkspaceAcceptDetailed>();
                targetToDetails.put(workspace, details);
            }
            details.add(workspaceAcceptDetailed);
        }
        return targetToDetails;
    }

    /**
     * Stores a list under target and then source, creating the inner map the first time a target
     * is seen. A second put for the same pair replaces the earlier list instead of merging it, so
     * two source parameters that yield equal connections keep only the later list.
     */
    private static <T> void put(Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<T>>> targetToSourceToListMap, IWorkspaceConnection workspaceConnection,
            IWorkspaceConnection sourceWorkspace, List<T> list) {
        Map<IWorkspaceConnection, List<T>> sourceToListMap = targetToSourceToListMap.get(workspaceConnection);
        if (sourceToListMap == null) {
            sourceToListMap = new HashMap<IWorkspaceConnection, List<T>>();
            targetToSourceToListMap.put(workspaceConnection, sourceToListMap);
        }
        sourceToListMap.put(sourceWorkspace, list);
    }

    /**
     * Calls accept once for every target and source pair that appears in any of the three maps,
     * with an empty list wherever a map has no entry. For example, if the proxy assigned component
     * A to T from S1 while change set X was requested from S2, the calls are (T, S1) with
     * components [A] and (T, S2) with change sets [X]. One progress unit per target, split evenly
     * over its sources.
     */
    private static void hierarchicalAcceptMaps(IWorkspaceUpdateOperation workspaceUpdateOperation, ISyncViewProxy syncViewProxy,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> targetToSourceToComponentsMap,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IBaselineHandle>>> targetToSourceToBaselinesMap,
            Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IChangeSetHandle>>> targetToSourceToChangeSetsMap, IProgressMonitor monitor) throws TeamRepositoryException {

        Set<IWorkspaceConnection> targets = new HashSet<IWorkspaceConnection>();
        targets.addAll(targetToSourceToComponentsMap.keySet());
        targets.addAll(targetToSourceToBaselinesMap.keySet());
        targets.addAll(targetToSourceToChangeSetsMap.keySet());

        SubMonitor submonitor = SubMonitor.convert(monitor, targets.size());

        for (IWorkspaceConnection workspaceConnection : targets) {

            // The raw Collections.EMPTY_MAP and EMPTY_LIST are used for missing entries, so the
            // unions below and accept always get non-null collections; the assignments are
            // unchecked.
            Map<IWorkspaceConnection, List<IComponentHandle>> sourceToComponents = targetToSourceToComponentsMap.containsKey(workspaceConnection) ? targetToSourceToComponentsMap
                    .get(workspaceConnection) : Collections.EMPTY_MAP;
            Map<IWorkspaceConnection, List<IBaselineHandle>> sourceToBaselinesMap = targetToSourceToBaselinesMap.containsKey(workspaceConnection) ? targetToSourceToBaselinesMap
                    .get(workspaceConnection) : Collections.EMPTY_MAP;
            Map<IWorkspaceConnection, List<IChangeSetHandle>> sourceToChangeSetsMap = targetToSourceToChangeSetsMap.containsKey(workspaceConnection) ? targetToSourceToChangeSetsMap
                    .get(workspaceConnection) : Collections.EMPTY_MAP;

            Set<IWorkspaceConnection> sources = new HashSet<IWorkspaceConnection>();
            sources.addAll(sourceToComponents.keySet());
            sources.addAll(sourceToBaselinesMap.keySet());
            sources.addAll(sourceToChangeSetsMap.keySet());

            SubMonitor submonitor2 = SubMonitor.convert(submonitor.newChild(1), sources.size());

            for (IWorkspaceConnection sourceWorkspace : sources) {
                List<IComponentHandle> components = sourceToComponents.containsKey(sourceWorkspace) ? sourceToComponents.get(sourceWorkspace) : Collections.EMPTY_LIST;
                List<IBaselineHandle> baselines = sourceToBaselinesMap.containsKey(sourceWorkspace) ? sourceToBaselinesMap.get(sourceWorkspace) : Collections.EMPTY_LIST;
                List<IChangeSetHandle> changeSets = sourceToChangeSetsMap.containsKey(sourceWorkspace) ? sourceToChangeSetsMap.get(sourceWorkspace) : Collections.EMPTY_LIST;

                // Each pair gets its own compare report, computed now, so two targets sharing a
                // source are compared separately.
                IChangeHistorySyncReport syncReport = syncViewProxy.getCompareReport(workspaceConnection, sourceWorkspace, submonitor2.newChild(1));

                workspaceUpdateOperation.accept(workspaceConnection, sourceWorkspace, syncReport, baselines, changeSets, components);
            }
        }
    }

    /**
     * Each non-hierarchical detail becomes its own accept with its own compare report, in input
     * order. Details that share a target and source are not merged. Three units per detail: target
     * connection, source connection and compare report.
     */
    private static void nonHierarchicalAccept(IWorkspaceUpdateOperation workspaceUpdateOperation, List<ParmsWorkspaceAcceptDetailed> nonHierarchicalWorkspaceAcceptDetailedList,
            ISyncViewProxy syncViewProxy, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor subMonitor = SubMonitor.convert(monitor, nonHierarchicalWorkspaceAcceptDetailedList.size() * 3);
        for (ParmsWorkspaceAcceptDetailed workspaceAcceptDetailed : nonHierarchicalWorkspaceAcceptDetailedList) {
            IWorkspaceConnection workspaceConnection = workspaceAcceptDetailed.workspace.getWorkspaceConnection(subMonitor.newChild(1));
            IWorkspaceConnection sourceWorkspace = workspaceAcceptDetailed.sourceWorkspace.getWorkspaceConnection(subMonitor.newChild(1));
            List<IBaselineHandle> baselines = workspaceAcceptDetailed.getBaselineHandles();
            List<IChangeSetHandle> changeSets = workspaceAcceptDetailed.getChangeSetHandles();
            List<IComponentHandle> components = workspaceAcceptDetailed.getComponentHandles();
            IChangeHistorySyncReport syncReport = syncViewProxy.getCompareReport(workspaceConnection, sourceWorkspace, subMonitor.newChild(1));

            workspaceUpdateOperation.accept(workspaceConnection, sourceWorkspace, syncReport, baselines, changeSets, components);
        }
    }

    /**
     * Builds the handler that answers the dilemmas raised by the update operation. Every
     * instruction is computed once, up front, from the request's direction strings, so an unknown
     * direction throws IllegalArgumentException before any work is queued. Each callback records
     * what it saw into the result list passed in for it, and most skip recording when that list is
     * null. It then returns its fixed instruction. result is used only to store the number of
     * auto-resolved conflicts.
     */
    public static WorkspaceUpdateDilemmaHandler getWorkspaceUpdateDilemmaHandler(
            ParmsWorkspaceUpdateDilemmaHandler workspaceUpdateDilemmaParms,// the input parms
            ParmsPendingChangesDilemmaHandler pendingChangesDilemmaParms,
            // the uncheckedInChanges result
            List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
            // the CommitDilemma result
            CommitDilemmaDTO commitDilemma,
            // the out of sync inputs
            ParmsOutOfSyncInstructions outOfSyncInstructions,
            // the output for out of sync
            List<ShareDTO> outOfSyncShares,
            //the Sandbox Update Dilemma
            ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler,
            // the Sandbox result
            SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
            // the updateDilemma parms
            ParmsUpdateDilemmaHandler updateDilemmaHandler,
            //  the updateDilemma result
            UpdateDilemmaDTO updateDilemma,
            List<ConfigurationDescriptorDTO> componentFlowAdditions, List<ConfigurationDescriptorDTO> componentFlowDeletions, List<ConfigurationDescriptorDTO> componentReplacementCandidates,
            List<ConfigurationDescriptorDTO> disconnectedComponents, List<ProblemChangeSetsDTO> activeChangeSetsEncountered, List<ProblemChangeSetsDTO> activeChangeSetsOverlapEncountered,
            List<ProblemChangeSetsDTO> activeChangeSetsInComponents, List<GapChangeSetsDTO> gapEncountered, List<ComponentDTO> componentsWithNWayConflicts, List<StaleDataDTO> staleDataEncountered,
            List<ProblemChangeSetsDTO> changeSetsBlockedByPortInProgress, boolean autoAcquireLocks, List locksWereHeld, List locksToAcquire,
            List<ComponentDTO> selectedComponentsInMultipleHierarchies, List<ComponentDTO> subcomponentsInMultipleHierarchies, List<ComponentDTO> noBackupBaselineComponents,
            List<ComponentDTO> inaccessibleComponentsNotInSeed, boolean autoResolve, WorkspaceUpdateResultDTO result, IProgressMonitor progress) throws TeamRepositoryException {

        WorkspaceUpdateDilemmaHandler workspaceUpdateDilemmaHandler;

        final int uncheckedInChangesInstruction;
        // the workspace update instructions
        final int replaceComponentsInstruction;
        final int componentFlowInstruction;
        final int disconnectedComponentsInstruction;
        final int staleDataInstruction;
        final int activeChangeSetsInstruction;
        final int activeChangeSetsComponentInstruction;
        final int activeChangeSetsOverlapInstruction;
        final int gapInstruction;
        final int portInProgressInstruction;
        final int nWayConflictInstruction;
        final int noBackupBaselineInstruction;
        final int componentInMultipleHierarchiesInstruction;
        final int inaccessibleComponentsNotInSeedInstruction;

        // With no workspace-update directions every dilemma fails, except active change sets
        // inside a component, which continue. getInstruction("fail", true, "") gives 2 and
        // getInstruction("continue", false, "") gives 0. The empty field name would only appear in
        // an error message, which these fixed directions never reach.
        if (workspaceUpdateDilemmaParms == null) {
            replaceComponentsInstruction = getInstruction("fail", true, "");
            componentFlowInstruction = getInstruction("fail", true, "");
            disconnectedComponentsInstruction = getInstruction("fail", true, "");
            staleDataInstruction = getInstruction("fail", true, "");
            activeChangeSetsInstruction = getInstruction("fail", true, "");
            activeChangeSetsComponentInstruction = getInstruction("continue", false, "");
            activeChangeSetsOverlapInstruction = getInstruction("fail", true, "");
            gapInstruction = getInstruction("fail", true, "");
            portInProgressInstruction = getInstruction("fail", true, "");
            nWayConflictInstruction = getInstruction("fail", true, "");
            noBackupBaselineInstruction = getInstruction("fail", true, "");
            componentInMultipleHierarchiesInstruction = getInstruction("fail", true, "");
            inaccessibleComponentsNotInSeedInstruction = getInstruction("fail", true, "");

        } else {
            // The boolean says whether "no" is accepted. It is true for replacement candidates,
            // component flow, active change sets, active change set overlap, gaps and ports in
            // progress. The last argument names the field in the error message. A direction left
            // null becomes fail.
            replaceComponentsInstruction =
                    getInstruction(workspaceUpdateDilemmaParms.componentReplacementCandidatesDirection, true, "workspaceUpdateDilemmaHandler.componentReplacementCandidatesDirection");
            componentFlowInstruction = getInstruction(workspaceUpdateDilemmaParms.componentFlowDirection, true, "workspaceUpdateDilemmaHandler.componentFlowDirection");
            disconnectedComponentsInstruction =
                    getInstruction(workspaceUpdateDilemmaParms.disconnectedComponentsDirection, false, "workspaceUpdateDilemmaHandler.disconnectedComponentsDirection");
            staleDataInstruction = getInstruction(workspaceUpdateDilemmaParms.staleDataDirection, false, "workspaceUpdateDilemmaHandler.staleDataDirection");
            activeChangeSetsInstruction = getInstruction(workspaceUpdateDilemmaParms.activeChangeSetsDirection, true, "activeChangeSetsDirection");
            activeChangeSetsComponentInstruction = getInstruction(workspaceUpdateDilemmaParms.activeChangeSetsComponentDirection, false, "activeChangeSetsComponentDirection");
            activeChangeSetsOverlapInstruction = getInstruction(workspaceUpdateDilemmaParms.activeChangeSetsOverlapDirection, true, "activeChangeSetsOverlapDirection");
            gapInstruction = getInstruction(workspaceUpdateDilemmaParms.gapDirection, true, "gapDirection");
            portInProgressInstruction = getInstruction(workspaceUpdateDilemmaParms.portInProgressDirection, true, "portInProgressDirection");
            nWayConflictInstruction = getInstruction(workspaceUpdateDilemmaParms.nWayConflictDirection, false, "nWayConflictDirection");
            noBackupBaselineInstruction = getInstruction(workspaceUpdateDilemmaParms.noBackupBaselineDirection, false, "noBackupBaselineDirection");
            componentInMultipleHierarchiesInstruction =
                    getInstruction(workspaceUpdateDilemmaParms.componentInMultipleHierarchiesDirection, false, "multipleParticipantsDirection");
            inaccessibleComponentsNotInSeedInstruction =
                    getInstruction(workspaceUpdateDilemmaParms.inaccessibleComponentsNotInSeedDirection, false, "inaccessibleComponentsNotInSeedDirection");

        }
        // Unchecked-in changes take their instruction from the pending-changes parameters, whether
        // or not workspace-update directions were given.
        uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(pendingChangesDilemmaParms);

        // Shared by the mark-as-merged, apply-accepted and auto-resolve handlers built below.
        // Nothing in this method copies their contents into the result.
        final List missingRequiredChanges = new ArrayList();
        final List missingStorageMergers = new ArrayList();
        // These pending-changes settings for the mark-as-merged handler always continue past
        // pending changes. When the request has pending-changes parameters, they also copy its
        // check-in options, commit handler and subcomponent instruction.
        final ParmsPendingChangesDilemmaHandler subHandler = new ParmsPendingChangesDilemmaHandler();
        subHandler.pendingChangesInstruction = "continue";
        if (pendingChangesDilemmaParms != null) {
            subHandler.checkInOptions = pendingChangesDilemmaParms.checkInOptions;
            subHandler.commitDilemmaHandler = pendingChangesDilemmaParms.commitDilemmaHandler;
            subHandler.pendingChangesInSubcomponentsInstruction = pendingChangesDilemmaParms.pendingChangesInSubcomponentsInstruction;
        }
        // The settings given to the auto-resolve handler always continue when a storage merger is
        // missing, and missingStorageMergers is passed alongside them.
        ParmsMissingStorageMergerDilemmaHandler missingStorageMergerHandler = new ParmsMissingStorageMergerDilemmaHandler();
        missingStorageMergerHandler.generalStorageMergerInstruction = "continue";

        // Anonymous handler that captures the instructions, the result lists and result from this
        // method as effectively final values.
        workspaceUpdateDilemmaHandler = new WorkspaceUpdateDilemmaHandler() {
            // Delegate handlers, all assigned once in the instance initializer below in dependency
            // order. The commit handler takes the out-of-sync handler, and the auto-resolve
            // handler takes the mark-as-merged and apply-accepted handlers, the sandbox backup
            // handler and the out-of-sync handler. Java's definite-assignment rules reject reading
            // one of these finals before its assignment.
            final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil;
            final UpdateDilemmaUtil updateDilemmaUtil;
            final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler;
            final CommitDilemmaHandler commitDilemmaHandler;
            final MarkAsMergedDilemmaHandler markAsMergeddilemmaHandler;
            final ApplyAcceptedDilemmaHandler applyAcceptedDilemmaHandler;
            final AutoResolveConflictsDilemmaHandler autoResolveDilemmaHandler;

            {
                // The SandboxUpdate handles the sandbox dilemmas:
                // Backup and deleted content
                sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
                // the Update takes care of :
                //  Inaccessible shares, sibling shares, file content merge
                updateDilemmaUtil = new UpdateDilemmaUtil(updateDilemmaHandler, updateDilemma);

                // the out of sync path
                outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(outOfSyncInstructions, outOfSyncShares, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
                commitDilemmaHandler =
                        CommitUtil.getCommitDilemmaHandler(pendingChangesDilemmaParms, commitDilemma, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, updateDilemmaHandler, updateDilemma,
                                outOfSyncDilemmaHandler);

                // the auto resolve handlers: mark as merged and apply accepted are combined into the auto resolve handler
                markAsMergeddilemmaHandler =
                        ConflictResolutionUtil.getMarkAsMergedDilemmaHandler(null, outOfSyncInstructions, outOfSyncShares, subHandler, null, commitDilemma, "no", missingRequiredChanges,
                                "continue", null, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, updateDilemmaHandler, updateDilemma, progress);

                // Applies accepted changes with the same out-of-sync, sandbox and update settings
                // as mark-as-merged, and with "no" where mark-as-merged also passes "no".
                applyAcceptedDilemmaHandler =
                        ConflictResolutionUtil.getApplyAcceptedDilemmaHandler(outOfSyncInstructions, outOfSyncShares, "no", missingRequiredChanges, sandboxUpdateDilemmaHandler,
                                sandboxUpdateDilemma, updateDilemmaHandler, updateDilemma, progress);

                // Combines the two conflict handlers with the sandbox backup handler, the
                // out-of-sync handler and the storage-merger settings. isAutoResolveEnabled below
                // reports the request's autoResolve flag separately.
                autoResolveDilemmaHandler =
                        ConflictResolutionUtil.getAutoResolveConflictDilemmaHandler(markAsMergeddilemmaHandler, applyAcceptedDilemmaHandler, sandboxUpdateDilemmaUtil.getBackupDilemmaHandler(),
                                outOfSyncDilemmaHandler, missingStorageMergerHandler, pendingChangesDilemmaParms, commitDilemma, missingStorageMergers);

            }

            // Candidates are recorded as configuration descriptors before answering; a null list
            // only skips the recording.
            @Override
            public int componentReplacementCandidates(Collection<ConfigurationFacade> replaceConfigurations) {
                recordConfigurationDescriptors(replaceConfigurations, componentReplacementCandidates);
                return replaceComponentsInstruction;
            }

            // Additions and removals go to separate lists but share one instruction, so both are
            // answered the same way.
            @Override
            public int componentsToBeAddedOrRemoved(Collection<ConfigurationFacade> added, Collection<ConfigurationFacade> removed) {
                recordConfigurationDescriptors(added, componentFlowAdditions);
                recordConfigurationDescriptors(removed, componentFlowDeletions);
                return componentFlowInstruction;
            }

            @Override
            public int disconnectedComponents(Collection<ConfigurationFacade> configurations) {
                recordConfigurationDescriptors(configurations, disconnectedComponents);
                return disconnectedComponentsInstruction;
            }

            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return commitDilemmaHandler;
            }

            // Records both sides of the stale comparison: repository id, URL and workspace item id
            // for the target and for the source.
            @Override
            public int staleData(IWorkspaceConnection workspaceConnection, IWorkspaceConnection sourceWorkspaceConnection) {
                if (staleDataEncountered != null) {
                    StaleDataDTO staleDataDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createStaleDataDTO();
                    ITeamRepository teamRepository = workspaceConnection.teamRepository();
                    staleDataDTO.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
                    staleDataDTO.setRepositoryURL(teamRepository.getRepositoryURI());
                    staleDataDTO.setWorkspaceItemId(workspaceConnection.getContextHandle().getItemId().getUuidValue());

                    ITeamRepository sourceTeamRepository = sourceWorkspaceConnection.teamRepository();
                    staleDataDTO.setSourceRepositoryId(CoreUtil.translateRepositoryId(sourceTeamRepository));
                    staleDataDTO.setSourceRepositoryURL(sourceTeamRepository.getRepositoryURI());
                    staleDataDTO.setSourceWorkspaceItemId(sourceWorkspaceConnection.getContextHandle().getItemId().getUuidValue());
                    staleDataEncountered.add(staleDataDTO);
                }
                return staleDataInstruction;
            }

            // Records the workspace and the change sets that a port in progress holds back, when
            // the caller supplied a list.
            @Override
            public int portInProgress(
                    IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSets) {
                if (changeSetsBlockedByPortInProgress != null) {
                    changeSetsBlockedByPortInProgress.add(CoreUtil.translateProblemChangeSetsDTO(workspaceConnection, changeSets));
                }
                return portInProgressInstruction;
            }

            // Adds one DTO per configuration with pending changes, holding its descriptor and its
            // count of local changes. For example, two changes in one component and one in another
            // give two entries with counts 2 and 1. The instruction comes from CommitUtil.
            @Override
            public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {

                if (configurationsWithUncheckedInChanges != null) {
                    for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedInChangesInstruction;
            }

            @Override
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return outOfSyncDilemmaHandler;
            }

            // Unlike the neighbouring callbacks, this null test is on the reported change sets,
            // not on the result list.
            @Override
            public int activeChangeSets(IWorkspaceConnection workspace, Collection<IChangeSetHandle> activeChangeSets) {
                if (activeChangeSets != null) {
                    activeChangeSetsEncountered.add(CoreUtil.translateProblemChangeSetsDTO(workspace, activeChangeSets));
                }
                return activeChangeSetsInstruction;
            }

            @Override
            public int activeChangeSetsComponent(IWorkspaceConnection workspace, IComponentHandle component, Collection<? extends IChangeSetHandle> activeChangeSets) {
                if (activeChangeSetsInComponents != null) {
                    activeChangeSetsInComponents.add(CoreUtil.translateProblemChangeSetsDTO(workspace, activeChangeSets));
                }
                return activeChangeSetsComponentInstruction;
            }

            @Override
            public int activeChangeSetsOverlap(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> activeChangeSets) {
                if (activeChangeSetsOverlapEncountered != null) {
                    activeChangeSetsOverlapEncountered.add(CoreUtil.translateProblemChangeSetsDTO(workspace, activeChangeSets));
                }
                return activeChangeSetsOverlapInstruction;
            }

            @Override
            public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap, boolean handlingSuspended) {
                if (gapEncountered != null) {
                    gapEncountered.add(CoreUtil.translateGapProblemChangeSetsDTO(workspace, changeSetsWithGap, handlingSuspended));
                }
                return gapInstruction;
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

            @Override
            public IFileContentMerger getFileContentMerger() {
                return updateDilemmaUtil.getFileContentMerger();
            }

            // Records every lock that got in the way as a stream lock report DTO built from the
            // report and its workspace connection.
            @Override
            public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> locks) {
                // Just report the locks that got in the way
                for (Map.Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
                    locksWereHeld.add(CoreUtil.getStreamLockReportDTO(entry.getValue(), entry.getKey()));
                }

            }

            // All requested locks are recorded either way. Returning the same map asks for all of
            // them to be acquired, and the empty map declines them when autoAcquireLocks is false.
            @Override
            public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> locks) {
                for (Map.Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
                    locksToAcquire.add(CoreUtil.getStreamLockReportDTO(entry.getValue(), entry.getKey()));
                }
                return autoAcquireLocks ? locks : Collections.EMPTY_MAP;
            }

            // Only the component's name and item id are recorded; the affected baselines and the
            // monitor are not used.
            @Override
            public int nWayConflict(IWorkspaceConnection workspaceConnection, IComponent component, List<IBaseline> affectedBaselines, IProgressMonitor monitor) {
                if (component != null) {
                    ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
                    compDto.setName(component.getName());
                    compDto.setItemId(component.getItemId().getUuidValue());
                    componentsWithNWayConflicts.add(compDto);
                }
                return nWayConflictInstruction;

            }

            // Fetches each selected component and subcomponent to record its name and id, using
            // one progress unit each. Null handles are skipped. A failed fetch drops only that
            // component, so the rest are still reported.
            @Override
            public int componentInMultipleHierarchies(IWorkspaceConnection workspaceConnection, Collection<IComponentHandle> selectedComponents, Collection<IComponentHandle> subComponents,
                    IProgressMonitor monitor) {
                SubMonitor progress = SubMonitor.convert(monitor, selectedComponents.size() + subComponents.size());
                IItemManager itemManager = workspaceConnection.teamRepository().itemManager();
                if (selectedComponentsInMultipleHierarchies != null) {
                    for (IComponentHandle componentHandle : selectedComponents) {
                        if (componentHandle != null) {
                            IComponent component = null;
                            try {
                                component = (IComponent) itemManager.fetchCompleteItem(componentHandle, IItemManager.DEFAULT, progress.newChild(1));
                            } catch (TeamRepositoryException e) {
                                // Ignore any failure, must not prevent returning result for the others.
                            }
                            if (component != null) {
                                ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
                                compDto.setName(component.getName());
                                compDto.setItemId(component.getItemId().getUuidValue());
                                selectedComponentsInMultipleHierarchies.add(compDto);
                            }
                        }
                    }
                }
                if (subcomponentsInMultipleHierarchies != null) {
                    for (IComponentHandle componentHandle : subComponents) {
                        if (componentHandle != null) {
                            IComponent component = null;
                            try {
                                component = (IComponent) itemManager.fetchCompleteItem(componentHandle, IItemManager.DEFAULT, progress.newChild(1));
                            } catch (TeamRepositoryException e) {
                                // Ignore any failure, must not prevent returning result for the others.
                            }
                            if (component != null) {
                                ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
                                compDto.setName(component.getName());
                                compDto.setItemId(component.getItemId().getUuidValue());
                                subcomponentsInMultipleHierarchies.add(compDto);
                            }
                        }
                    }
                }
                return componentInMultipleHierarchiesInstruction;
            }

            // Two units per configuration: one to open the facade's workspace connection and one
            // to fetch the component. A failure in either step leaves that component out and moves
            // on to the next.
            @Override
            public int noBackupBaselineForComponent(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {
                if (noBackupBaselineComponents != null) {
                    SubMonitor progress = SubMonitor.convert(monitor, configurations.size() * 2);
                    for (ConfigurationFacade facade : configurations) {
                        IComponentHandle componentHandle = facade.getComponentHandle();
                        if (componentHandle != null) {
                            ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
                            IComponent component = null;
                            try {
                                IWorkspaceConnection wc = facade.getWorkspaceConnection(progress.newChild(1));
                                component =
                                        (IComponent) wc.teamRepository().itemManager().fetchCompleteItem(componentHandle, IItemManager.DEFAULT, progress.newChild(1));
                            } catch (TeamRepositoryException e) {
                                // Ignore any failure, must not prevent returning result for the others.
                            }
                            if (component != null) {
                                compDto.setName(component.getName());
                                compDto.setItemId(component.getItemId().getUuidValue());
                                noBackupBaselineComponents.add(compDto);
                            }
                        }
                    }
                }
                return noBackupBaselineInstruction;
            }

            // Each configuration yields one ComponentDTO without a name. No fetch is made, so no
            // progress is reported.
            @Override
            public int inaccessibleComponentsNotInSeedWorkspace(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {
                if (inaccessibleComponentsNotInSeed != null) {
                    for (ConfigurationFacade facade : configurations) {
                        IComponentHandle componentHandle = facade.getComponentHandle();
                        ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
                        // only the item id is recorded
                        compDto.setItemId(componentHandle.getItemId().getUuidValue());
                        inaccessibleComponentsNotInSeed.add(compDto);
                    }
                }
                return inaccessibleComponentsNotInSeedInstruction;
            }

            @Override
            public boolean isAutoResolveEnabled() {
                return autoResolve;
            }

            @Override
            public AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler() {
                return autoResolveDilemmaHandler;
            }

            // The count is stored only when a result object was supplied.
            @Override
            public void setConflictsAutoResolved(int numberOfConflictsResolved) {
                if (result != null) {
                    result.setNumberConflictsResolved(numberOfConflictsResolved);
                }
            }

        };
        return workspaceUpdateDilemmaHandler;
    }

    /**
     * Translates each facade to a descriptor DTO and appends it. A null target list skips
     * everything, and the source collection is read only when the target is non-null.
     */
    private static void recordConfigurationDescriptors(Collection<ConfigurationFacade> configurationDescriptors, List<ConfigurationDescriptorDTO> configurationDescriptorDTOs) {
        if (configurationDescriptorDTOs != null) {
            for (ConfigurationFacade descriptor : configurationDescriptors) {
                configurationDescriptorDTOs.add(CoreUtil.translateConfigurationDescriptor(descriptor));
            }
        }
    }

    /**
     * Translates a direction parameter into a dilemma instruction:
     * 0 for continue, 1 for cancel, 2 for fail or no direction, 3 for no.
     */
    public static int getInstruction(String direction, boolean noIsValidDirection, String field) {
        // Starts at 2, which is fail and also the value for null. "continue" is tested first with
        // equals on the literal, which is null-safe. Examples: "cancel" gives 1, and "no" gives 3
        // only when noIsValidDirection is true. With false, "no" falls into the error branch like
        // any unknown string such as "abort".
        int instruction = 2;
        if ("continue".equals(direction)) {
            instruction = 0;
        } else if (direction == null) {
            instruction = 2;
        } else if ("cancel".equals(direction)) {
            instruction = 1;
        } else if ("fail".equals(direction)) {
            instruction = 2;
        } else if ("no".equals(direction) && noIsValidDirection) {
            instruction = 3;
        } else {
            // The message names the offending value and field, and lists "no" among the valid
            // directions only when this dilemma allows it.
            if (noIsValidDirection)
                throw new IllegalArgumentException(NLS.bind("Invalid value {0} of {1} must be one of {2}, {3}, {4} or {5}", new Object[] { direction, field, "cancel",
                    "continue", "no", "fail" }, new Object[0]));
            else
                throw new IllegalArgumentException(NLS.bind("Invalid value {0} of {1} must be one of {2}, {3}, or {4}", new Object[] { direction, field, "cancel",
                    "continue", "fail" }, new Object[0]));
        }
        return instruction;
    }
}
