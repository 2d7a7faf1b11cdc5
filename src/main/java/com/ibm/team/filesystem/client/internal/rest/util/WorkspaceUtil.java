/*
 * Serves REST requests that read and change workspaces, streams, components and change sets, each
 * taking a Parms request object and a progress monitor. putWorkspace drives the main path: it sets
 * name, description, owner, visibility and lock patterns on the workspace connection. It then
 * queues component add, remove and replace commands into one workspace update operation, edits
 * subcomponent links, and edits a working copy of the flow table that is saved once and reported
 * to the sync view. Other methods create workspaces, batch detail reads per repository, and get or
 * set custom attributes. The class holds no mutable state.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.internal.componenthierarchy.ComponentHierarchyManager;
import com.ibm.team.filesystem.client.internal.operations.IUpdateSubcomponentOperation;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentChange;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentHierarchyChange;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentSeed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsConfigurationChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsFlowTargetChange;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetWorkspaceDetails;
import com.ibm.team.filesystem.client.rest.parameters.ParmsHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingChangesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspaceFromHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProperty;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutComponent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsReadScope;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceSandboxSubfolder;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ChangeSetCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ComponentCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ComponentHierarchyUpdateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.FilesystemRestClientDTOworkspaceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.GetWorkspaceDetailsErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.GetWorkspaceDetailsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.PutWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.WorkspaceCustomAttributesDTO;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IHierarchyNode;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.RestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Implements the entity side of the workspace resource.
 * 
 */
public class WorkspaceUtil {

    /**
     * Request name passed to validate() when applyComponentChanges builds default dilemma
     * handlers, so any validation error names the put-workspace request.
     */
    private static final String putWorkspaceRequest = "postPutWorkspace"; //$NON-NLS-1$

    /**
     * Make the requested changes to a workspace.
     * 
     * @param parms The configuration information for which changes are to be made.
     * @param syncViewProxy The proxy to the sync view where required
     * @param progress an {@link IProgressMonitor}
     * @return The details of what the server did.
     * @throws TeamRepositoryException
     */
    public static PutWorkspaceResultDTO putWorkspace(ParmsPutWorkspace parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        // 100 ticks are split among the steps below; the component changes get the largest share
        // (50) because they run the workspace update operation.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.workspace.repositoryUrl);
        // The resolved workspace is read once and compared against, so a name or description equal
        // to the stored value makes no server call.
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        IWorkspace workspace = wc.getResolvedWorkspace();
        // A name is only applied when set and different from the current one.
        if (RestUtils.isSet(parms.name)) {
            if (!workspace.getName().equals(parms.name)) {
                wc.setName(parms.name, monitor.newChild(5));
            }
        }
        // Null means leave the description alone; any non-null value that differs from the stored
        // description is written.
        if (parms.description != null) {
            if (!parms.description.equals(workspace.getDescription())) {
                wc.setDescription(parms.description, monitor.newChild(5));
            }
        }
        // DEFAULT_VISIBILITY and NOOP_OWNER act as "no change" sentinels; the identity check
        // further down skips the server call when neither was replaced.
        IReadScope scope = IScmService.DEFAULT_VISIBILITY;
        if (parms.readScope != null) {
            scope = createVisibility(parms.readScope);
        }
        // The new owner's kind depends on the target: a stream is owned by a process area whose
        // item type must be named in the request, a workspace by a contributor.
        Object o = IScmService.NOOP_OWNER;
        if (RestUtils.isSet(parms.newOwnerItemId)) {
            if (wc.isStream()) {
                if (!RestUtils.isSet(parms.newOwnerItemType)) {
                    throw new IllegalArgumentException("require project area type to be set for streams"); //$NON-NLS-1$
                }
                // The type name is resolved inside the process model namespace; an unknown name
                // yields null and is rejected with a message that includes the given type.
                IItemType itemType = ItemUtil.itemTypeFor(parms.newOwnerItemType, ProcessPackage.eINSTANCE.getNsURI());
                if (itemType == null) {
                    throw new IllegalArgumentException("invalid newOwnerItemType : " + parms.newOwnerItemType); //$NON-NLS-1$
                }
                IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)itemType.createItemHandle(repo, UUID.valueOf(parms.newOwnerItemId), null); 
                o = processAreaHandle;
            } else {
                // For an ordinary workspace the owner id is always taken as a contributor, and
                // newOwnerItemType is not consulted.
                o = IContributor.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.newOwnerItemId), null);
            }
        }
        // Owner and visibility are sent together in one call, which happens only if at least one
        // of them left its sentinel value.
        if (scope != IScmService.DEFAULT_VISIBILITY || o != IScmService.NOOP_OWNER) {
            wc.setOwnerAndVisibility((IAuditableHandle)o, scope, monitor.newChild(5));
        }
        
        // Null leaves the lock patterns untouched; a non-null array, even an empty one, is
        // written.
        if (parms.exclusiveFileLockPatterns != null) {
            wc.setExclusiveFileLockPatterns(parms.exclusiveFileLockPatterns, monitor.newChild(5));
        }
        
        // The result collects dilemmas and added, removed and created components as the steps
        // below fill it in.
        PutWorkspaceResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createPutWorkspaceResultDTO();
        // Order matters: component changes run before hierarchy changes, which run before flow
        // table changes, and the workspace is translated last so the returned details show the
        // final state.
        try {
            applyComponentChanges(wc, parms.configurationChanges, result, monitor.newChild(50));

            if (parms.componentHierarchyChanges != null) {
                ComponentHierarchyUpdateResultDTO componentHierarchyUpdateResultDTO = applyComponentHierarchyChanges(wc, parms.componentHierarchyChanges, monitor.newChild(10));
                result.setComponentHierarchyUpdateResult(componentHierarchyUpdateResultDTO);
            }

            // Flow table changes are always attempted; applyFlowTableChanges saves only when
            // something in the working copy changed.
            applyFlowTableChanges(wc, parms, syncViewProxy, monitor.newChild(10));

            // The five true flags ask for components, hierarchy, flow targets, component owners
            // and read scopes in the returned details.
            result.setWorkspace(CoreUtil.translateWorkspace(wc, true, true, true, true, true, monitor.newChild(10)));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        return result;
    }

    /**
     * Edits a working copy of the flow table in a fixed order (removals, added or changed targets,
     * defaults, current targets), saves it once if anything changed, and then tells the sync view
     * about any change to the current incoming or outgoing target.
     */
    private static void applyFlowTableChanges(IWorkspaceConnection connection, ParmsPutWorkspace parms, ISyncViewProxy syncViewProxy, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // All edits go to this working copy; nothing reaches the server until setFlowTable near
        // the end.
        IFlowTable flowTable = connection.getFlowTable().getWorkingCopy();
        boolean changed = false;

        /*
         * record the old current collaborations in case we need to notify the SyncView of changes
         */
        ConnectionDescriptor oldCurrentIncomingDescriptor = FlowTableUtil.getCurrentIncomingCollaborationDescriptor(flowTable, connection.teamRepository());
        ConnectionDescriptor oldCurrentOutgoingDescriptor = FlowTableUtil.getCurrentOutgoingCollaborationDescriptor(flowTable, connection.teamRepository());

        // Each listed target loses its collaboration entries; changed is set whenever the array is
        // non-empty, even if none of the targets was in the table.
        if (parms.flowTargetsToRemove != null && parms.flowTargetsToRemove.length > 0) {
            for (ParmsWorkspace workspace : parms.flowTargetsToRemove) {
                IWorkspaceHandle workspaceHandle = workspace.getWorkspaceHandle();
                FlowTableUtil.removeCollaboration(flowTable, workspaceHandle);
            }
            changed = true;
        }

        // A target is treated as existing when it has either an accept (incoming) or a deliver
        // (outgoing) flow entry; otherwise a new collaboration is added.
        if (parms.flowTargets != null && parms.flowTargets.length > 0) {
            for (ParmsFlowTargetChange change : parms.flowTargets) {
                IWorkspaceHandle flowTarget = change.workspace.getWorkspaceHandle();
                if (flowTable.getAcceptFlow(flowTarget) != null || flowTable.getDeliverFlow(flowTarget) != null) {
                    // Component scopes are replaced only when the request supplies them; null
                    // keeps the current scopes of an existing target.
                    if (change.getComponentScopes() != null) {
                        flowTable.setComponentScopes(flowTarget, change.getComponentScopes());
                        changed = true;
                    }
                    boolean collaborationChanged = false;
                    // The direction rewrites an existing target: "incoming" ensures an incoming
                    // entry and drops the outgoing one, "outgoing" does the reverse, and
                    // "incoming_outgoing" ensures both. Any other value changes nothing.
                    if (change.flowDirection != null) {
                        // Flow type 1 selects incoming and 2 selects outgoing, because
                        // setFlowTarget tests bit 1: 1 & 1 = 1 (incoming), 2 & 1 = 0 (outgoing).
                        if (change.flowDirection.equals("incoming")) { //$NON-NLS-1$
                            boolean incomingCollaborationSet = setFlowTarget(connection, flowTable, change.workspace, 1, progress.newChild(20));
                            boolean outgoingCollaborationRemoved = FlowTableUtil.removeOutgoingCollaboration(flowTable, flowTarget, progress.newChild(20));
                            collaborationChanged = (incomingCollaborationSet || outgoingCollaborationRemoved);
                        } else if (change.flowDirection.equals("outgoing")) { //$NON-NLS-1$
                            boolean outgoingCollaborationSet = setFlowTarget(connection, flowTable, change.workspace, 2, progress.newChild(20));
                            boolean incomingCollaborationRemoved = FlowTableUtil.removeIncomingCollaboration(flowTable, flowTarget, progress.newChild(20));
                            collaborationChanged = (outgoingCollaborationSet || incomingCollaborationRemoved);
                        } else if (change.flowDirection.equals("incoming_outgoing")) { //$NON-NLS-1$
                            boolean incomingCollaborationSet = setFlowTarget(connection, flowTable, change.workspace, 1, progress.newChild(20));
                            boolean outgoingCollaborationSet = setFlowTarget(connection, flowTable, change.workspace, 2, progress.newChild(20));
                            collaborationChanged = (incomingCollaborationSet || outgoingCollaborationSet);
                        }
                        if (collaborationChanged) {
                            changed = true;
                        }
                    }
                } else {
                    // A new target needs a live connection to the remote workspace so the
                    // collaboration can be built from both ends.
                    IWorkspaceConnection remote = change.workspace.getWorkspaceConnection(progress.newChild(10));
                    // A null direction is handled like "incoming_outgoing", so a new target with
                    // no direction flows both ways.
                    if (change.flowDirection == null || change.flowDirection.equals("incoming_outgoing")) { //$NON-NLS-1$
                        FlowTableUtil.addCollaboration(flowTable, connection, remote);
                    } else if (change.flowDirection.equals("incoming")) { //$NON-NLS-1$
                        FlowTableUtil.addIncomingCollaboration(flowTable, connection, remote);
                    } else if (change.flowDirection.equals("outgoing")) { //$NON-NLS-1$
                        FlowTableUtil.addOutgoingCollaboration(flowTable, connection, remote);
                    }
                    // New targets always get an explicit scope list; without one in the request
                    // the empty list is stored.
                    flowTable.setComponentScopes(flowTarget, change.getComponentScopes() == null ? Collections.EMPTY_LIST : change.getComponentScopes());
                    changed = true;
                }
            }
        }

        // Default targets are applied after the targets are added, so a default may name a target
        // added in the same request.
        if(parms.defaultIncomingFlowTarget != null) {
            IWorkspaceHandle defaultWorkspaceHandle = parms.defaultIncomingFlowTarget.getWorkspaceHandle();
            if(setDefaultFlowTarget(connection, flowTable, defaultWorkspaceHandle, 1)){
                changed = true;
            }
        }

        if(parms.defaultOutgoingFlowTarget != null) {
            IWorkspaceHandle defaultWorkspaceHandle = parms.defaultOutgoingFlowTarget.getWorkspaceHandle();
            if(setDefaultFlowTarget(connection, flowTable, defaultWorkspaceHandle, 2)){
                changed = true;
            }
        }

        // currentIncomingChanged drives the sync view notification, which is separate from
        // changed, the flag that drives the save.
        boolean currentIncomingChanged = false;
        IWorkspaceConnection newCurrentIncomingConnection = null;

        // An explicit current incoming target from the request takes precedence over any indirect
        // change.
        if(parms.currentIncomingFlowTarget != null) {
            newCurrentIncomingConnection = parms.currentIncomingFlowTarget.getWorkspaceConnection(progress.newChild(10));
            if(setCurrentFlowTarget(connection, flowTable, newCurrentIncomingConnection, 1)){
                changed = true;
                currentIncomingChanged = true;
            }
        }

        // Without an explicit change, compare the current incoming target captured before the
        // edits with the one now in the table; removing the current target, for example, shifts
        // it, and the sync view must still be told.
        if (!currentIncomingChanged) {
            ConnectionDescriptor updatedCurrentIncomingDescriptor = FlowTableUtil.getCurrentIncomingCollaborationDescriptor(flowTable, connection.teamRepository());
            newCurrentIncomingConnection = isUpdatedCurrentFlowTarget(oldCurrentIncomingDescriptor, updatedCurrentIncomingDescriptor, connection, progress.newChild(10));
            if (newCurrentIncomingConnection != null) {
                currentIncomingChanged = true;
            }
        }

        boolean currentOutgoingChanged = false;
        IWorkspaceConnection newCurrentOutgoingConnection = null;

        // Same two-step handling for the current outgoing target as for incoming above.
        if(parms.currentOutgoingFlowTarget != null) {
            newCurrentOutgoingConnection = parms.currentOutgoingFlowTarget.getWorkspaceConnection(progress.newChild(10));
            if(setCurrentFlowTarget(connection, flowTable, newCurrentOutgoingConnection, 2)){
                changed = true;
                currentOutgoingChanged = true;
            }
        }

        if (!currentOutgoingChanged) {
            ConnectionDescriptor updatedCurrentOutgoingDescriptor = FlowTableUtil.getCurrentOutgoingCollaborationDescriptor(flowTable, connection.teamRepository());
            newCurrentOutgoingConnection = isUpdatedCurrentFlowTarget(oldCurrentOutgoingDescriptor, updatedCurrentOutgoingDescriptor, connection, progress.newChild(10));
            if (newCurrentOutgoingConnection != null) {
                currentOutgoingChanged = true;
            }
        }

        // One server round trip saves the working copy only if at least one step reported a
        // change.
        if (changed) {
            /*
             * Do set operation on the server
             */
            connection.setFlowTable(flowTable, progress.newChild(29));
        }

        // Notifications come after the save so the sync view sees the flow table already stored.
        if (currentIncomingChanged) {
            /*
             * Notify the SyncView of the current incoming change.
             */
            syncViewProxy.setWorkspaceIncomingCollaboration(connection.getResolvedWorkspace(), newCurrentIncomingConnection, false, progress.newChild(1));
        }
        if (currentOutgoingChanged) {
            /*
             * Notify the SyncView of the current outgoing change.
             */
            syncViewProxy.setWorkspaceOutgoingCollaboration(connection.getResolvedWorkspace(), newCurrentOutgoingConnection, false, progress.newChild(1));
        }
    }

    /**
     * Returns the workspace connection of the updated current flow target, if the current flow target has changed.
     * Returns null if the current flow target has not changed.
     */
    private static IWorkspaceConnection isUpdatedCurrentFlowTarget( //
            ConnectionDescriptor oldDescriptor, //
            ConnectionDescriptor updatedDescriptor, //
            IWorkspaceConnection sourceConnection, //
            SubMonitor monitor) throws TeamRepositoryException {
        // Compares two snapshots of a current flow target by item id and returns the connection
        // the sync view should now focus on, or null when the target is unchanged.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceConnection newConnection = null;
        // A missing descriptor is treated as a null handle, so the comparison below works when
        // either side has no current target.
        IWorkspaceHandle oldConnectionHandle = oldDescriptor != null ? (IWorkspaceHandle)oldDescriptor.connectionHandle : null; 
        IWorkspaceHandle updatedConnectionHandle = updatedDescriptor != null ? (IWorkspaceHandle)updatedDescriptor.connectionHandle : null;
        // With no old target, it counts as a change exactly when a new descriptor exists; with an
        // old target, it counts as a change unless the new handle has the same item id.
        boolean changed = oldConnectionHandle == null ? updatedDescriptor != null : !oldConnectionHandle.sameItemId(updatedConnectionHandle);
        // When the change leaves no current target, the source workspace's own connection is
        // returned so the sync view focuses on it instead.
        if (changed) {
            // current focus has changed; notify the sync view
            if (updatedConnectionHandle == null) {
                // there is no current focus; set focus to the baseline workspace
                newConnection = sourceConnection;
            } else {
                // The descriptor gives the repository URI and item id needed to open a connection
                // to the new current target.
                ParmsWorkspace workspace = new ParmsWorkspace(updatedDescriptor.uri, updatedConnectionHandle.getItemId().getUuidValue());
                newConnection = workspace.getWorkspaceConnection(progress.newChild(100));
            }
        }
        return newConnection;
    }

    /**
     * Adds the flow target as an incoming or outgoing collaboration
     * if it is not one already.
     * 
     * @param connection
     * @param flowTable
     * @param flowTargetWorkspace
     * @param flowType 1 for incoming, otherwise outgoing
     * @param monitor
     * @return true if a collaboration was added.  Else, false
     * @throws TeamRepositoryException
     */
    private static boolean setFlowTarget(IWorkspaceConnection connection, IFlowTable flowTable, ParmsWorkspace flowTargetWorkspace, int flowType, SubMonitor monitor) throws TeamRepositoryException {
        // Checks whether the target already has an entry in the chosen direction and adds a
        // collaboration only if it does not, so calling it twice adds the entry once.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        boolean changed = false;
        List<ConnectionDescriptor> flowTargets;
        // Bit test on flowType: 1 gives incoming, while 2 (or any even value) gives outgoing.
        if ((flowType & 1) != 0) {
            flowTargets = FlowTableUtil.getIncomingCollaborationDescriptors(flowTable, connection.teamRepository());
        } else {
            flowTargets = FlowTableUtil.getOutgoingCollaborationDescriptors(flowTable, connection.teamRepository());
        }
        boolean found = false;
        // Matching compares the request's workspace id string with each descriptor's UUID string
        // value.
        for (ConnectionDescriptor flowTarget : flowTargets) {
            if (flowTargetWorkspace.workspaceItemId.equals(flowTarget.connectionHandle.getItemId().getUuidValue())) {
                found = true;
                break;
            }
        }
        // A remote connection is opened only when a collaboration must really be added.
        if (!found) {
            IWorkspaceConnection remoteConnection = flowTargetWorkspace.getWorkspaceConnection(progress.newChild(100));
            if ((flowType & 1) != 0) {
                FlowTableUtil.addIncomingCollaboration(flowTable, connection, remoteConnection);
            } else {
                FlowTableUtil.addOutgoingCollaboration(flowTable, connection, remoteConnection);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Sets the default flow target in the flow table.
     * 
     * @param flowTable
     * @param defaultWorkspaceHandle
     * @param flowType 1 for incoming, otherwise outgoing
     * @return true if the default flow target was updated.  Else, false
     */
    private static boolean setDefaultFlowTarget(IWorkspaceConnection connection, IFlowTable flowTable, IWorkspaceHandle defaultWorkspaceHandle, int flowType) {
        // Replaces the default target for one direction when it differs by item id from the stored
        // default, and reports whether it did.
        boolean changed = false;
        ConnectionDescriptor oldDefaultFlowTargetDescriptor; 
        if ((flowType & 1) != 0) {
            oldDefaultFlowTargetDescriptor = FlowTableUtil.getDefaultIncomingCollaborationDescriptor(flowTable, connection.teamRepository());
        } else {
            oldDefaultFlowTargetDescriptor = FlowTableUtil.getDefaultOutgoingCollaborationDescriptor(flowTable, connection.teamRepository());
        }
        // A missing old default becomes a null handle for the item id comparison below.
        IWorkspaceHandle oldDefaultFlowTargetHandle = oldDefaultFlowTargetDescriptor != null ? (IWorkspaceHandle)oldDefaultFlowTargetDescriptor.connectionHandle : null; 
        if (!defaultWorkspaceHandle.sameItemId(oldDefaultFlowTargetHandle)) {
            // If the new default has no flow entry in this direction and is the workspace itself,
            // the handle is set to null, which clears the default instead of pointing it at the
            // workspace.
            IFlowEntry flowEntry =  (flowType & 1) != 0 ? flowTable.getAcceptFlow(defaultWorkspaceHandle) : flowTable.getDeliverFlow(defaultWorkspaceHandle);
            if (flowEntry == null) {
                if (connection.getResolvedWorkspace().getItemHandle().getItemId().equals(defaultWorkspaceHandle.getItemId())) {
                    defaultWorkspaceHandle = null; // NO OP
                }
            }
            // Flow type 1 sets the default incoming collaboration, 2 the default outgoing one.
            if((flowType & 1) != 0) {
                FlowTableUtil.setDefaultIncomingCollaboration(flowTable, defaultWorkspaceHandle);
            } else {
                FlowTableUtil.setDefaultOutgoingCollaboration(flowTable, defaultWorkspaceHandle);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Sets the current flow target in the flow table.
     * 
     * @param flowTable
     * @param newCurrentConnection
     * @param flowType 1 for incoming, otherwise outgoing
     * @return true if the current flow target was updated.  Else, false
     */
    private static boolean setCurrentFlowTarget( //
            IWorkspaceConnection connection, //
            IFlowTable flowTable, //
            IWorkspaceConnection newCurrentConnection, //
            int flowType) {
        // Works like setDefaultFlowTarget, but for the current target, starting from an open
        // connection instead of a handle.
        boolean changed = false;
        ConnectionDescriptor oldCurrentFlowTargetDescriptor; 
        if ((flowType & 1) != 0) {
            oldCurrentFlowTargetDescriptor = FlowTableUtil.getCurrentIncomingCollaborationDescriptor(flowTable, connection.teamRepository());
        } else {
            oldCurrentFlowTargetDescriptor = FlowTableUtil.getCurrentOutgoingCollaborationDescriptor(flowTable, connection.teamRepository());
        }
        IWorkspaceHandle oldCurrentFlowTargetHandle = oldCurrentFlowTargetDescriptor != null ? (IWorkspaceHandle)oldCurrentFlowTargetDescriptor.connectionHandle : null; 
        // The comparison uses the connection's context handle, while the value stored below is the
        // resolved workspace.
        if(!newCurrentConnection.getContextHandle().sameItemId(oldCurrentFlowTargetHandle)) {
            IWorkspaceHandle currentWorkspaceHandle = newCurrentConnection.getResolvedWorkspace();
            IFlowEntry flowEntry =  (flowType & 1) != 0 ? flowTable.getAcceptFlow(currentWorkspaceHandle) : flowTable.getDeliverFlow(currentWorkspaceHandle);
            // A target with no flow entry that is the same connection as the workspace being
            // edited clears the current target, so the workspace never becomes its own current
            // target.
            if (flowEntry == null) {
                if (connection.equals(newCurrentConnection)) {
                    currentWorkspaceHandle = null; // NO OP
                }
            }
            if((flowType & 1) != 0) {
                FlowTableUtil.setCurrentIncomingCollaboration(flowTable, currentWorkspaceHandle);
            } else {
                FlowTableUtil.setCurrentOutgoingCollaboration(flowTable, currentWorkspaceHandle);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Turns the request's UUID strings into handles and runs one subcomponent update operation
     * that adds and removes children under a single parent, then reports the change set it used
     * and the children it updated.
     */
    private static ComponentHierarchyUpdateResultDTO applyComponentHierarchyChanges(IWorkspaceConnection workspaceConnection, ParmsComponentHierarchyChange componentHierarchyChanges, IProgressMonitor progress)
            throws TeamRepositoryException {
        ITeamRepository teamRepository = workspaceConnection.teamRepository() ;
        UUID parentComponentUuid = UUID.valueOf(componentHierarchyChanges.parentComponentUuid) ;
        IComponentHandle parentComponentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(teamRepository, parentComponentUuid, null) ;
        
        // Null UUID arrays become empty lists, so only the requested side of the add/remove pair
        // does anything.
        List<IComponentHandle> subcomponentsToAdd = uuidStringsToComponentHandles(teamRepository, componentHierarchyChanges.subcomponentsToAddUuids); 
        List<IComponentHandle> subcomponentsToRemove = uuidStringsToComponentHandles(teamRepository, componentHierarchyChanges.subcomponentsToRemoveUuids); 
        
        // Without a change set id the handle stays null and is passed on as such to both add and
        // remove.
        IChangeSetHandle changesetHandle = null;
        if (componentHierarchyChanges.changeSetUuid != null) {
            UUID changesetUuid = UUID.valueOf(componentHierarchyChanges.changeSetUuid) ;
            changesetHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(teamRepository, changesetUuid, null) ;
        }
        // The default update dilemma handler decides any dilemmas the operation raises; the
        // request cannot supply its own here.
        IUpdateSubcomponentOperation updateSubcomponentOperation = OperationFactory.getInstance().getUpdateSubcomponentOperation(UpdateDilemmaHandler.getDefault());
        // Additions and removals are both queued first and then carried out by the single run()
        // below.
        updateSubcomponentOperation.addSubcomponents(workspaceConnection, parentComponentHandle, subcomponentsToAdd, changesetHandle);
        updateSubcomponentOperation.removeSubcomponents(workspaceConnection, parentComponentHandle, subcomponentsToRemove, changesetHandle);
        updateSubcomponentOperation.run(progress);
            
        // The result is read only after run() has returned.
        IComponentHierarchyUpdateResult updateSubcomponentData = updateSubcomponentOperation.getResult();
        ComponentHierarchyUpdateResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createComponentHierarchyUpdateResultDTO();
        IChangeSetHandle affectedChangeSets = updateSubcomponentData.getAffectedChangeSet();
        // The affected change set is optional; the DTO keeps no id when the operation reports
        // none.
        if (affectedChangeSets != null) {
            result.setAffectedChangeSetItemId(affectedChangeSets.getItemId().getUuidValue());
        }
    
        for (IComponentHandle componentHandle : updateSubcomponentData.getUpdatedChildren()) {
            result.getUpdatedChildrenItemIds().add(componentHandle.getItemId().getUuidValue());
        }
        
        return result;
    }

    /**
     * Builds component handles for the given repository from UUID strings; a null array gives an
     * empty list, and a malformed string fails in UUID.valueOf.
     */
    private static List<IComponentHandle> uuidStringsToComponentHandles(ITeamRepository teamRepository, String[] uuidStrings) {
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
        if (uuidStrings != null) {
            for (String uuidString : uuidStrings) {
                UUID uuid = UUID.valueOf(uuidString);
                IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(teamRepository, uuid, null);
                componentHandles.add(componentHandle);
            }
        }
        return componentHandles;
    }

    /**
     * Make the requested changes to a component.
     * 
     * @param parms The configuration information for which changes are to be made.
     * @param progress an {@link IProgressMonitor}
     * @throws TeamRepositoryException
     */
    public static void putComponent(ParmsPutComponent parms, IProgressMonitor progress) throws TeamRepositoryException {
        // Three ticks; rename and owner/visibility each take one when they run.
        SubMonitor monitor = SubMonitor.convert(progress, 3);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.componentItemId), null);
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        // The rename is sent whenever a name is set, without comparing it to the current name.
        if (RestUtils.isSet(parms.name)) {
            wm.renameComponent(componentHandle, parms.name, monitor.newChild(1));
        }
        // As in putWorkspace, sentinel values mark "no change" so the final call can be skipped.
        IReadScope newViz;
        if (parms.readScope != null) {
            newViz = createVisibility(parms.readScope);
        } else {
            newViz = IScmService.DEFAULT_VISIBILITY;
        }
        IAuditableHandle o;
        if (RestUtils.isSet(parms.newOwnerItemId)) {
            // An owner type equal to the contributor item type name selects a contributor; every
            // other type name is looked up as a process area type.
            if (parms.newOwnerItemType.equals(IContributor.ITEM_TYPE.getName())) {
                o = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.newOwnerItemId), null);
            } else {
                // load the item type of the new owner
                IItemType itemType = ItemUtil.itemTypeFor(parms.newOwnerItemType, ProcessPackage.eINSTANCE.getNsURI());
                o = (IProcessAreaHandle) itemType.createItemHandle(repo, UUID.valueOf(parms.newOwnerItemId), null);
            }
        } else {
            o = IScmService.NOOP_OWNER;
        }
        // Identity comparison with the sentinels: the server is called only if the request named a
        // scope or an owner.
        if (newViz != IScmService.DEFAULT_VISIBILITY || o != IScmService.NOOP_OWNER) {
            wm.setComponentOwnerAndVisibility(componentHandle, o, newViz, monitor.newChild(1));
        }
    }

    /**
     * Create an {@link IReadScope} object from the given {@link ParmsReadScope}.
     * 
     * @param readScope
     * @return A new scope object
     */
    public static IReadScope createVisibility(ParmsReadScope readScope) {
        // Maps the request's scope name to a read scope. The contributor-deferring and
        // access-group kinds also read defer_to as a UUID (a project area or an access group id),
        // and an unknown name throws IllegalArgumentException.
        if ("contributor_deferring_scope".equals(readScope.scope)) { //$NON-NLS-1$
            IContributorDeferringScope scope = IReadScope.FACTORY.createContributorDeferringScope();
            // This handle is created without a repository, unlike the handles elsewhere in this
            // class.
            scope.setScope((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(readScope.defer_to), null));
            return scope;
        }
        if ("private_scope".equals(readScope.scope)) { //$NON-NLS-1$
            return IReadScope.FACTORY.createPrivateScope();
        }
        if ("process_area_scope".equals(readScope.scope)) { //$NON-NLS-1$
            return IReadScope.FACTORY.createProcessAreaScope();
        }
        if ("public_scope".equals(readScope.scope)) { //$NON-NLS-1$
            return IReadScope.FACTORY.createPublicScope();
        }
        if ("team_area_private_scope".equals(readScope.scope)) { //$NON-NLS-1$
            return IReadScope.FACTORY.createTeamAreaPrivateScope();
        }
        // The factory result is cast to AccessGroupScope to reach setAccessGroupId.
        if ("access_group_scope".equals(readScope.scope)) { //$NON-NLS-1$
            AccessGroupScope scope = (AccessGroupScope) IReadScope.FACTORY.createAccessGroupScope();
            scope.setAccessGroupId(UUID.valueOf(readScope.defer_to));
            return scope;
        }
        if ("archived_scope".equals(readScope.scope)) { //$NON-NLS-1$
            return IReadScope.FACTORY.createArchivedScope();
        }
        // The message concatenates the whole request object, so its toString decides what is
        // shown.
        throw new IllegalArgumentException("Bad scope: " + readScope);
    }

    /**
     * Create a new workspace from a history reference.
     * 
     * @param parms Creation parameters are defined in {@link ParmsPostWorkspaceFromHistoryReference}
     * @param progress An {@link IProgressMonitor}
     * @return A new {@link WorkspaceDetailsDTO} result
     * @throws TeamRepositoryException
     */
    public static WorkspaceDetailsDTO postWorkspaceFromHistoryReference(ParmsPostWorkspaceFromHistoryReference parms, IProgressMonitor progress) throws TeamRepositoryException {
        // Creates a workspace owned by the logged-in user, seeded from a snapshot, a workspace or
        // a workspace component state, and returns its details.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        IContributorHandle owner = RepositoryUtils.getLoggedInContributor(repo);
        // A bad or incomplete reference fails here with IllegalArgumentException, before anything
        // is created.
        IHistoryReference seed = createHistoryReference(parms.seed);
        // 90 of the 100 ticks go to creation, which does the bulk of the seeding work.
        IWorkspaceConnection created = wm.createWorkspace(owner, parms.name, parms.description, //
                seed, monitor.newChild(90));
        // The false flag leaves the component hierarchy out of the returned details.
        return CoreUtil.translateWorkspace(created, true, false, true, true, true, monitor.newChild(10));
    }

    /**
     * Create an {@link IHistoryReference} from the given {@link ParmsHistoryReference}.
     * 
     * @param parms
     * @return a new {@link IHistoryReference} handle
     */
    public static IHistoryReference createHistoryReference(ParmsHistoryReference parms) {
        // Picks the first match: a snapshot id wins; then workspace plus component plus a state
        // other than -1; then a workspace alone. Anything else throws IllegalArgumentException.
        if (parms == null) {
            throw new IllegalArgumentException("History reference cannot be null");
        }

        // The checked repository lookup failure is rethrown unchecked so callers see it the same
        // way as a malformed reference.
        ITeamRepository repository = null;
        try {
            repository = CommonUtil.getTeamRepository(parms.repositoryUrl);
        } catch (TeamRepositoryException e) {
            throw new IllegalArgumentException(e);
        }

        if (parms.snapshotId != null) {
            return CommonUtil.createBaselineSetHandle(repository, parms.snapshotId);
        }

        // The state value -1 means "no state", so a workspace and component without a state fall
        // through to the plain workspace case.
        if (parms.workspaceId != null && parms.componentId != null && parms.state != -1) {
            WorkspaceComponentState wcs = ScmDto2Factory.eINSTANCE.createWorkspaceComponentState();
            wcs.setWorkspace(CommonUtil.createWorkspaceHandle(repository, parms.workspaceId));
            wcs.setComponent(CommonUtil.createComponentHandle(repository, parms.componentId));
            wcs.setState(parms.state);
            return wcs;
        }

        if (parms.workspaceId != null) {
            return CommonUtil.createWorkspaceHandle(repository, parms.workspaceId);
        }

        throw new IllegalArgumentException("Invalid ParmsHistoryReference object.");
    }    

    /**
     * Create a workspace
     * 
     * @param parms
     * @param progress
     * @return a {@link WorkspaceDetailsDTO} response object.
     * @throws TeamRepositoryException
     */
    public static WorkspaceDetailsDTO postWorkspace(ParmsPostWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
        // Creates a workspace, or a stream when isStream is set, optionally seeded with every
        // component visible in a seed workspace, and then applies visibility and lock patterns.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        
        IWorkspaceConnection seedConnection = null ;
        // Without a seed no components are added and the new workspace or stream starts empty.
        if (parms.seed != null) {
            seedConnection = parms.seed.getWorkspaceConnection(monitor.newChild(5));
        }
        List<IFlowNodeConnection.IComponentOp> ops = new ArrayList<IFlowNodeConnection.IComponentOp>();
        // The seed is refreshed so its component list and hierarchy are current before they are
        // copied.
        if (seedConnection != null) {
            seedConnection.refresh(monitor.newChild(5));
            List<IComponentHandle> visibleComponentsInSeed = seedConnection.getComponents();
            // Ids of the components the seed lists directly, used to spot hierarchy members that
            // it does not list.
            Set<UUID> componentsInWorkspace = new HashSet<>();
            for (IComponentHandle workspaceComponent : visibleComponentsInSeed) {
                componentsInWorkspace.add(workspaceComponent.getItemId());
            }
            // A null component list asks for the hierarchy over all of the seed's components.
            IComponentHierarchyResult incomingHierarchy = seedConnection.getComponentHierarchy(null);
            final List<IComponentHandle> componentsNotInSeedWorkspace = new ArrayList<>();
            // The visitor walks every hierarchy node and collects the components that appear as
            // nodes but are not in the seed's own component list.
            SubcomponentCommonUtils.visitHierarchy(incomingHierarchy, new SubcomponentCommonUtils.IHierarchyVisitor() {

                @Override
                public boolean visit(IHierarchyNode node) {
                    IComponentHandle componentHandle = node.getComponentHandle();
                    UUID id = componentHandle.getItemId();
                    // A subcomponent reachable only through the hierarchy is collected for the
                    // permission check below.
                    if (!componentsInWorkspace.contains(id)) {
                        componentsNotInSeedWorkspace.add(componentHandle);
                    }
                    return true; // continue visiting
                }
            });
            // The permission-aware fetch marks components the caller cannot read as missing
            // instead of failing outright.
            if (!componentsNotInSeedWorkspace.isEmpty()) {
                IFetchResult result = seedConnection.teamRepository().itemManager().fetchCompleteItemsPermissionAware(componentsNotInSeedWorkspace, 1, monitor.newChild(50));
                // A missing item only blocks creation when the seed also reports it as unreadable;
                // other missing items are passed over.
                if (result.hasMissingItems()) {
                    Set<UUID> unreadableComponents = new HashSet<>();
                    for (IComponentHandle handle : seedConnection.getUnreadableComponents()) {
                        unreadableComponents.add(handle.getItemId());
                    }
                    for (Object o : result.getMissingItems()) {
                        if (o instanceof IComponentHandle ) {
                            IComponentHandle componentHandle = (IComponentHandle)o;
                            // Example: the seed lists A, A has child B, and B is unreadable; B is
                            // collected, comes back missing, is in the unreadable set, and
                            // creation fails naming B's UUID.
                            if (unreadableComponents.contains(componentHandle.getItemId())) {
                                String uuid = componentHandle.getItemId().getUuidValue();
                                // The message differs for stream and workspace creation, and both
                                // carry the component's UUID.
                                if (parms.isStream) {
                                    throw new TeamRepositoryException(NLS.bind(Messages.InaccessibleSubcomponentForStream, uuid));
                                } else {
                                    throw new TeamRepositoryException(NLS.bind(Messages.InaccessibleSubcomponentForWorkspace, uuid));
                                }
                            }
                        }
                    }
                }
            }
            
            // Add operations are only built here; they are applied to the new workspace after it
            // exists.
            for (IComponentHandle component : visibleComponentsInSeed) {
                ops.add(seedConnection.componentOpFactory().addComponent(component, seedConnection, false));
            }
        }


        IWorkspaceConnection created;
        // Streams are owned by a process area whose type must be resolvable; the stream call takes
        // no seed, so seeding relies entirely on the component operations.
        if (parms.isStream) {
            // load the item type of the process area
            IItemType itemType = ItemUtil.itemTypeFor(parms.processAreaType, ProcessPackage.eINSTANCE.getNsURI());
            IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) itemType.createItemHandle(repo, UUID.valueOf(parms.processAreaId), null);
            created = wm.createStream(processAreaHandle, parms.name, parms.description, monitor.newChild(10));
        } else {
            IContributorHandle owner = RepositoryUtils.getLoggedInContributor(repo);
            // A workspace belongs to the logged-in contributor and is created with the seed
            // connection as well.
            created = wm.createWorkspace(owner, parms.name, parms.description, seedConnection, //
                    null, monitor.newChild(10));
        }
        
        // Adds the seed's visible components; with no seed the list is empty.
        created.applyComponentOperations(ops, monitor.newChild(29));

        // Only visibility changes here; NOOP_OWNER keeps the owner set at creation.
        if (parms.readScope != null) {
            IReadScope scope = createVisibility(parms.readScope);
            // setWorkRemaining reserves ticks for this optional step whatever was used before it.
            monitor.setWorkRemaining(10);
            created.setOwnerAndVisibility(IScmService.NOOP_OWNER, scope, monitor.newChild(10));
        }

        // The request field is autoFileLockPatterns, stored with the same call putWorkspace uses
        // for exclusive lock patterns.
        if (parms.autoFileLockPatterns != null) {
            monitor.setWorkRemaining(10);
            created.setExclusiveFileLockPatterns(parms.autoFileLockPatterns, monitor.newChild(10));
        }

        // Details are translated without the component hierarchy.
        return CoreUtil.translateWorkspace(created, true, false, true, true, true, monitor.newChild(1));
    }

    /**
     * The heavy lifter in putting a workspace, this applies the desired component changes to an existing
     * workspace connection
     * 
     * @param connection The connection to apply the changes to
     * @param parms The request parameters
     * @param result The result object to augment with details
     * @param monitor A progress monitor
     * @throws TeamRepositoryException
     */
    private static void applyComponentChanges(IWorkspaceConnection connection, ParmsConfigurationChanges parms, PutWorkspaceResultDTO result, IProgressMonitor monitor) throws TeamRepositoryException {
        // No configuration changes means nothing to apply and the result is left as it is.
        if (parms == null) {
            return;
        }
        // Ticks scale with the command count: 3 commands give 100 + 30 = 130, leaving 10 per
        // command for seed lookup and replacement.
        SubMonitor progress = SubMonitor.convert(monitor, 100 + 10 * parms.components.length);
        ParmsWorkspaceUpdateDilemmaHandler workspaceUpdateDilemmaHandler = null;
        // Without a handler in the request, every workspace update dilemma defaults to "continue"
        // and is validated under the put-workspace request name.
        if (parms.workspaceUpdateDilemmaHandler != null) {
            workspaceUpdateDilemmaHandler = parms.workspaceUpdateDilemmaHandler;
        } else {
            workspaceUpdateDilemmaHandler = new ParmsWorkspaceUpdateDilemmaHandler();
            workspaceUpdateDilemmaHandler.componentFlowDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.disconnectedComponentsDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.noBackupBaselineDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.multipleParticipantsDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.componentInMultipleHierarchiesDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.inaccessibleComponentsNotInSeedDirection = "continue"; //$NON-NLS-1$
            workspaceUpdateDilemmaHandler.validate(putWorkspaceRequest, "workspaceUpdateDilemmaHandler"); //$NON-NLS-1$
        }
        ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler = null;
        // Pending-change dilemmas also default to "continue" for both the component and the
        // subcomponent case.
        if (parms.pendingChangesDilemmaHandler != null) {
            pendingChangesDilemmaHandler = parms.pendingChangesDilemmaHandler;
        } else {
            pendingChangesDilemmaHandler = new ParmsPendingChangesDilemmaHandler();
            pendingChangesDilemmaHandler.pendingChangesInstruction = "continue"; //$NON-NLS-1$
            pendingChangesDilemmaHandler.pendingChangesInSubcomponentsInstruction = "continue"; //$NON-NLS-1$
            pendingChangesDilemmaHandler.validate(putWorkspaceRequest, "pendingChangesDilemmaHandler"); //$NON-NLS-1$
        }
        // The combined handler records each dilemma it meets into the matching result list, so the
        // caller gets them back in the PutWorkspaceResultDTO.
        WorkspaceUpdateDilemmaHandler dilemmaHandler = WorkspaceUpdateUtil.getWorkspaceUpdateDilemmaHandler(workspaceUpdateDilemmaHandler, pendingChangesDilemmaHandler, //
                result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), // 
                parms.outOfSyncInstructions, result.getOutOfSyncShares(), //
                parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), //
                parms.updateDilemmaHandler, result.getUpdateDilemma(), //
                null, null, null, null, null, null, null, null, null, null, null, false, null, null, result.getSelectedComponentsWithMultipleParticipants(),
                result.getSubcomponentsWithMultipleParticipants(), result.getNoBackupBaselinesComponents(), result.getInaccessibleComponentsNotInSeed(), false, 
                null, progress.newChild(5));
        IWorkspaceUpdateOperation workspaceUpdateOperation = IOperationFactory.instance.getWorkspaceUpdateOperation(dilemmaHandler);
        // Applies the request's pre-operation refresh choice to the update operation before any
        // command is queued.
        RefreshUtil.configureRefresh(parms.preoperationRefresh, workspaceUpdateOperation);
        
        // a set to collect up the components that are to be removed from the workspace; the removal
        // is refused if any of them is a subcomponent of a component that is not being removed
        ITeamRepository repo = connection.teamRepository();
        Set<UUID> componentsToRemove = new HashSet<>();

        // Tells if component hierarchy relations should be maintained
        boolean hierarchicalOperation = parms.hierarchicalOperation && ComponentHierarchyManager.getInstance().isHierarchicalComponentsEnabled(repo);
            
        // Each command only queues work on the operation; nothing changes on the server until
        // run() further down. A cmd other than the three handled values queues nothing.
        for (ParmsComponentChange command : parms.components) {
            if (command.cmd.equals("addComponent")) { //$NON-NLS-1$
                // No component id means a new component is created under the given name.
                if (command.componentItemId == null) {
                    workspaceUpdateOperation.addComponent(connection, command.name);
                } else if (command.seed != null) {
                    IConnection seedConnection = getSeedConnection(command.componentItemId, command.seed, progress.newChild(5));
                    IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(seedConnection.teamRepository(), UUID.valueOf(command.componentItemId), null);
                    replaceComponent(workspaceUpdateOperation, hierarchicalOperation, connection, seedConnection, component, true, progress.newChild(5));
                } else {
                    IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(command.componentItemId), null);
                    workspaceUpdateOperation.addComponent(connection, repo, component);
                }
            } else if (command.cmd.equals("removeComponent")) { //$NON-NLS-1$
                IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(command.componentItemId), null);
                // In a non-hierarchical operation a component that has children cannot be removed
                // on its own.
                if (!hierarchicalOperation) {
                    IComponentHierarchyResult componentHierarchy = connection.getComponentHierarchy(Collections.singletonList(component));
                    Collection<IComponentHandle> children = componentHierarchy.getParentToChildrenMap().get(component.getItemId());
                    if (children != null && !children.isEmpty()) {
                        throw new TeamRepositoryException(new IllegalStateException(Messages.RemoveComponentsInHierarchy));
                    }
                }
                // Each removed id is kept for the check below, which refuses removal while an
                // unremoved parent still holds it.
                componentsToRemove.add(component.getItemId());
                workspaceUpdateOperation.removeComponent(connection, component);
            } else if (command.cmd.equals("replaceComponent")) { //$NON-NLS-1$
                IConnection seedConnection = getSeedConnection(command.componentItemId, command.seed, progress.newChild(5));
                IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(seedConnection.teamRepository(), UUID.valueOf(command.componentItemId), null);
                replaceComponent(workspaceUpdateOperation, hierarchicalOperation, connection, seedConnection, component, false, progress.newChild(5));
            }
        }
        // The per-command ticks are spent; 80 remain for the check, the run and result collection.
        progress.setWorkRemaining(80);
        if (!componentsToRemove.isEmpty()) {
            // collect the parents of the components being removed that are not removed themselves
            IComponentHierarchyResult componentHierarchy = connection.getComponentHierarchy(null);
            // Child-to-parent map over the whole workspace hierarchy, from the null-argument call
            // above.
            Map<UUID, Collection<IComponentHandle>> parentStructure = componentHierarchy.getChildToParentsMap(); 
            Collection<UUID> allUnremovedParents = new HashSet<>();
            // Gathers the parent ids of every component being removed.
            for (UUID componentId : componentsToRemove) {
                Collection<IComponentHandle> parents = parentStructure.get(componentId);
                if(parents != null) {
                    Set<UUID> ids = parents.stream().map(IComponentHandle::getItemId).collect(Collectors.toSet());
                    allUnremovedParents.addAll(ids);
                }
            }
            // Parents that are removed in the same request do not block. Example: A has child B;
            // removing B alone leaves {A} and is refused, while removing A and B leaves an empty
            // set and proceeds.
            allUnremovedParents.removeAll(componentsToRemove);
            if(!allUnremovedParents.isEmpty()) {
                // take just one of these (converting its UUID into a handle)
                UUID exampleParentId = allUnremovedParents.iterator().next() ;
                // Only one blocking parent and one of its removed children are used, to build the
                // message.
                IComponentHandle exampleParent = findComponentHandle(exampleParentId, parentStructure);
                IComponentHandle exampleChild = null;
                // The parent-to-children map locates a child of that parent that is in the removal
                // set.
                Collection<IComponentHandle> children = componentHierarchy.getParentToChildrenMap().get(exampleParentId);
                if(children != null) {
                    for(IComponentHandle child : children) {
                        if(componentsToRemove.contains(child.getItemId())) {
                            exampleChild = child;
                            break;
                        }
                    }
                }
                
                // need to load the names so we can give the user something meaningful ...
                List<IComponentHandle> componentHandles = Arrays.asList(exampleChild, exampleParent); 
                // Component names are fetched so the message can name both components; the list
                // keeps the order child, parent.
                List<IComponent> components = connection.teamRepository().itemManager().fetchCompleteItems(componentHandles, 0, progress.newChild(10));
                // A null fetched item gives a null name rather than an exception.
                String name = components.get(0)==null?null:components.get(0).getName();
                String parentName = components.get(1)==null?null:components.get(1).getName();
                
                // reject the removal
                String message = NLS.bind(Messages.WorkspaceUtil_RemoveSubcomponentNotAllowed, name, parentName);
                // Thrown before run(), so a refused removal leaves the workspace unchanged.
                throw new TeamRepositoryException(new IOException(message)); 
            }
            componentsToRemove = null;
        }
        // 70 ticks remain: 60 for the update itself and 10 for fetching removed component names.
        progress.setWorkRemaining(70);
        // Carries out every queued add, remove and replace in one operation, using the dilemma
        // handler built above.
        workspaceUpdateOperation.run(progress.newChild(60));

        // Added components are translated straight from the facades the operation reports.
        for (ConfigurationFacade descriptor : workspaceUpdateOperation.getComponentsAdded()) {
            result.getComponentsAdded().add(CoreUtil.translateConfigurationDescriptor(descriptor));
        }

        // Removed components come back as facades, so their handles are collected and fetched in
        // one call to get their names.
        Collection<ConfigurationFacade> componentsRemoved = workspaceUpdateOperation.getComponentsRemoved();
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(componentsRemoved.size());
        for (ConfigurationFacade facade : componentsRemoved) {
            componentHandles.add(facade.getComponentHandle());
        }
        List<IComponent> components = connection.teamRepository().itemManager().fetchCompleteItems(componentHandles, 0, progress.newChild(10));
        for (IComponent comp : components) {
            ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
            compDto.setName(comp.getName());
            compDto.setItemId(comp.getItemId().getUuidValue());
            result.getComponentsRemoved().add(compDto);
        }

        // Components the operation created (for example by name through addComponent) are reported
        // with name and id.
        for (IComponent comp : workspaceUpdateOperation.getComponentsCreated()) {
            ComponentDTO compDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentDTO();
            compDto.setName(comp.getName());
            compDto.setItemId(comp.getItemId().getUuidValue());
            result.getComponentsCreated().add(compDto);
        }
    }

    /**
     * Find the {@link IComponentHandle} within a workspace.  The parentStructure is a
     * Map of child components to parent components.
     * 
     * @param id
     * @param parentStructure
     * @return The component handle with the given uuid
     */
    private static IComponentHandle findComponentHandle(UUID id, Map<UUID, Collection<IComponentHandle>> parentStructure) {
        // Searches the parent collections of the child-to-parent map, so only components that are
        // a parent of something are found; null means no match.
        for (Collection<IComponentHandle> handles : parentStructure.values()) {
            for (IComponentHandle h : handles) {
                if(h.getItemId().equals(id)) {
                    return h;
                }
            }
        }
        return null; // not found
    }

    /**
     * The low-level 'utility' for replacing a component in a given seed and a given connection
     * 
     * @param workspaceUpdateOperation
     * @param hierarchicalReplace
     * @param connection
     * @param seedConnection
     * @param component
     * @param fromAdd
     * @param monitor
     * @throws TeamRepositoryException
     */
    private static void replaceComponent(IWorkspaceUpdateOperation workspaceUpdateOperation, boolean hierarchicalReplace, IWorkspaceConnection connection, IConnection seedConnection, IComponentHandle component,
            boolean fromAdd, SubMonitor monitor) throws TeamRepositoryException {
        // Picks how the seed's state enters the workspace: hierarchical mode keeps subcomponent
        // links from the seed, and non-hierarchical mode brings only the single component.
        if (hierarchicalReplace) {
            // A baseline seed in hierarchical mode uses the hierarchical baseline replace, whether
            // called from add or replace.
            if (seedConnection instanceof IBaselineConnection) {
                workspaceUpdateOperation.replaceFromHierarchicalBaseline(connection, (IBaselineConnection) seedConnection);
            } else if (fromAdd) {
                workspaceUpdateOperation.add(connection, (IWorkspaceConnection) seedConnection, Collections.singletonList(component), true);
            } else {
                workspaceUpdateOperation.replace(connection, (IWorkspaceConnection) seedConnection, Collections.singletonList(component), true);
            }
        } else { // Do not maintain any component hierarchy relationship from the seed data to the workspace connection
            // Non-hierarchical mode brings the component alone, so an add whose seed has
            // subcomponents is refused instead of dropping the children.
            if (seedConnection instanceof IBaselineConnection) {
                IBaselineConnection baselineConnection = (IBaselineConnection) seedConnection;
                if (fromAdd) {
                    // The seed baseline's children are read from the baseline hierarchy, keyed by
                    // the baseline's item id.
                    IBaselineHierarchyResult baselineHierarchy = baselineConnection.getBaselineHierarchy(monitor);
                    Collection<IBaselineHandle> subComponents = baselineHierarchy.getParentToChildrenMap().get(baselineConnection.getBaseline().getItemId());
                    if (subComponents != null && !subComponents.isEmpty()) {
                        throw new TeamRepositoryException(new IllegalStateException(Messages.AddComponentsInHierarchy));
                    }
                }
                workspaceUpdateOperation.replace(connection, baselineConnection);
            } else {
                IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) seedConnection;
                // Same guard for a workspace seed: an added component that has children in the
                // seed is refused.
                if (fromAdd) {
                    IComponentHierarchyResult componentHierarchy = workspaceConnection.getComponentHierarchy(Collections.singletonList(component));
                    Collection<IComponentHandle> children = componentHierarchy.getParentToChildrenMap().get(component.getItemId());
                    if (children != null && !children.isEmpty()) {
                        throw new TeamRepositoryException(new IllegalStateException(Messages.AddComponentsInHierarchy));
                    }
                }
                // The replace passes false for the final flag, unlike the hierarchical branch.
                workspaceUpdateOperation.replace(connection, workspaceConnection, Collections.singletonList(component), false);
            }
        }
    }

    /**
     * Given a component UUID and a seed, create the seed connection.
     * 
     * @param componentItemId The component UUID
     * @param seed The seed definition
     * @param progress
     * @return a {@link IConnection} if seed != null
     * @throws TeamRepositoryException
     */
    private static IConnection getSeedConnection(String componentItemId, ParmsComponentSeed seed, IProgressMonitor progress) throws TeamRepositoryException {
        // Opens the seed named in the request and checks that it really contains the component.
        // itemTypeId "workspace" or "baseline" is matched case-insensitively, and any other value
        // is treated as a snapshot id.
        if (seed != null) {
            UUID componentId = UUID.valueOf(componentItemId);
            ITeamRepository repo = CommonUtil.getTeamRepository(seed.repositoryUrl);
            if (seed.itemTypeId.equalsIgnoreCase("workspace")) { //$NON-NLS-1$
                IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(seed.itemId), null);
                IWorkspaceConnection workspaceConnection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspaceHandle, progress);
                // A workspace seed counts only if the component is one of its components;
                // otherwise the error names the workspace.
                for (IComponentHandle component : workspaceConnection.getComponents()) {
                    if (component.getItemId().equals(componentId)) {
                        return workspaceConnection;
                    }
                }
                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_3, workspaceConnection.getName()));
            } else if (seed.itemTypeId.equalsIgnoreCase("baseline")) { //$NON-NLS-1$
                // A baseline seed must be a baseline of the requested component itself.
                IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(seed.itemId), null);
                IBaselineConnection baselineConnection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(bh, progress);
                if (baselineConnection.getComponent().getItemId().equals(componentId)) {
                    return baselineConnection;
                }
                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_2, baselineConnection.getName()));
            } else {
                // The snapshot path splits its ticks: 25 for the snapshot, 25 for its baselines,
                // 50 for opening the matching baseline.
                SubMonitor monitor = SubMonitor.convert(progress, 100);
                IBaselineSetHandle sh = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(seed.itemId), null);
                // Fetching the snapshot yields its baselines, whose components are checked one by
                // one.
                IBaselineSet snapShot = (IBaselineSet) repo.itemManager().fetchCompleteItem(sh, 0, monitor.newChild(25));
                List<IBaseline> baselines = repo.itemManager().fetchCompleteItems(snapShot.getBaselines(), 0, monitor.newChild(25));
                // The first baseline whose component matches becomes the seed; no match throws
                // with the snapshot's name.
                for (IBaseline baseline : baselines) {
                    if (baseline.getComponent().getItemId().equals(componentId)) {
                        return SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(baseline, monitor.newChild(50));
                    }
                }
                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_1, snapShot.getName()));
            }
        }
        // A null seed gives a null connection.
        return null;
    }

    /**
     * Fetch some details on a set of workspaces as specified
     * 
     * @param parms A {@link ParmsGetWorkspaceDetails} object
     * @param progress
     * @return the details of the fetched workspaces and the errors for those that could not be fetched
     */
    public static GetWorkspaceDetailsResultDTO getWorkspaceDetails(ParmsGetWorkspaceDetails parms, IProgressMonitor progress) {
        // 400 ticks per requested workspace; 3 workspaces give 1200. A fully loaded request uses 1
        // + 1 + 2, and a batched one 3 for the fetch plus 1 for translation.
        SubMonitor monitor = SubMonitor.convert(progress, 100 * parms.workspaces.length * 4);
        GetWorkspaceDetailsResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createGetWorkspaceDetailsResultDTO();
        // Workspaces needing only basic details are grouped by repository so each repository is
        // fetched once.
        Map<ITeamRepository, List<IWorkspaceHandle>> toFetch = new HashMap<ITeamRepository, List<IWorkspaceHandle>>();
        for (ParmsGetWorkspace request : parms.workspaces) {
            try {
                // Only these five flags take the per-workspace connection path;
                // includeComponentOwner or includeComponentReadScope alone still sends the
                // workspace to the batched fetch.
                if (request.includeComponents || request.includeComponentHierarchy || request.includeFlowTargets || request.refresh || request.includeSandboxSubfolder) {
                    IWorkspaceConnection connection = request.workspace.getWorkspaceConnection(monitor.newChild(1));
                    // Refresh runs before translation so the details reflect the server's current
                    // state.
                    if (request.refresh) {
                        connection.refresh(monitor.newChild(1));
                    }
                    WorkspaceDetailsDTO details = CoreUtil.translateWorkspace(connection, request.includeComponents, request.includeComponentHierarchy, request.includeFlowTargets, request.includeComponentOwner, request.includeComponentReadScope,
                            request.includeSandboxSubfolder, request.refresh, monitor.newChild(2));
                    result.getWorkspaceDetails().add(details);
                } else {
                    // Creates the repository's list on first use and adds the workspace handle to
                    // it.
                    ITeamRepository repo = CommonUtil.getTeamRepository(request.workspace.repositoryUrl);
                    List<IWorkspaceHandle> workspacesToFetch = toFetch.get(repo);
                    if (workspacesToFetch == null) {
                        workspacesToFetch = new ArrayList<IWorkspaceHandle>();
                        toFetch.put(repo, workspacesToFetch);
                    }
                    workspacesToFetch.add(request.workspace.getWorkspaceHandle());
                }
            } catch (TeamRepositoryException e) {
                // A failure for one request is recorded as an error entry and the loop moves on to
                // the next request.
                GetWorkspaceDetailsErrorDTO error = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createGetWorkspaceDetailsErrorDTO();
                error.setMessage(e.getMessage());
                ITeamRepository repo = null;
                // The repository id is added only if the repository can still be found; the URL
                // and workspace id are always recorded.
                try {
                    repo = CommonUtil.getTeamRepository(request.workspace.repositoryUrl);
                } catch (TeamRepositoryException e1) {
                    // couldn't locate the repo
                }
                if (repo != null) {
                    error.setRepositoryId(CoreUtil.translateRepositoryId(repo));
                }
                error.setRepositoryUrl(request.workspace.repositoryUrl);
                error.setWorkspaceId(request.workspace.workspaceItemId);
                result.getErrors().add(error);
            }
        }
        if (!toFetch.isEmpty()) {
            for (Map.Entry<ITeamRepository, List<IWorkspaceHandle>> workspacesToFetchEntry : toFetch.entrySet()) {
                ITeamRepository repository = workspacesToFetchEntry.getKey();
                String repoUrl = repository.getRepositoryURI();
                String repoId = CoreUtil.translateRepositoryId(repository);
                try {
                    // The permission-aware fetch splits the handles into retrieved, not found and
                    // permission-denied items instead of failing on the first bad one.
                    IFetchResult fetched = repository.itemManager().fetchCompleteItemsPermissionAware(workspacesToFetchEntry.getValue(), 0, monitor.newChild(3 * workspacesToFetchEntry.getValue().size()));
                    // Each retrieved item is cast to IWorkspace and translated from the fetched
                    // item, without opening a connection.
                    for (Object workspace : fetched.getRetrievedItems()) {
                        WorkspaceDetailsDTO details = CoreUtil.translateWorkspace(workspacesToFetchEntry.getKey(), (IWorkspace) workspace, monitor.newChild(1));
                        result.getWorkspaceDetails().add(details);
                    }
                    // Not found and permission-denied workspaces each get an error entry with
                    // their own message constant.
                    for (IItemHandle item : fetched.getNotFoundItems()) {
                        GetWorkspaceDetailsErrorDTO error = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createGetWorkspaceDetailsErrorDTO();
                        error.setMessage(Messages.WorkspaceUtil_0);
                        error.setRepositoryId(repoId);
                        error.setRepositoryUrl(repoUrl);
                        error.setWorkspaceId(item.getItemId().getUuidValue());
                        result.getErrors().add(error);
                    }
                    for (IItemHandle item : fetched.getPermissionDeniedItems()) {
                        GetWorkspaceDetailsErrorDTO error = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createGetWorkspaceDetailsErrorDTO();
                        error.setMessage(Messages.WorkspaceUtil_1);
                        error.setRepositoryId(repoId);
                        error.setRepositoryUrl(repoUrl);
                        error.setWorkspaceId(item.getItemId().getUuidValue());
                        result.getErrors().add(error);
                    }
                } catch (TeamRepositoryException e) {
                    // If the whole batch fetch fails, every workspace in that repository's batch
                    // gets an error entry with the exception message.
                    for (IWorkspaceHandle workspaceHandle : workspacesToFetchEntry.getValue()) {
                        GetWorkspaceDetailsErrorDTO error = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createGetWorkspaceDetailsErrorDTO();
                        error.setMessage(e.getMessage());
                        error.setRepositoryId(repoId);
                        error.setRepositoryUrl(repoUrl);
                        error.setWorkspaceId(workspaceHandle.getItemId().getUuidValue());
                        result.getErrors().add(error);
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Finds the component's seed connection with getSeedConnection, which also checks that the
     * seed holds the component, and sets versionable permissions through it.
     */
    public static void setVersionablePermissions(IVersionableHandle[] versionables, IComponentHandle componentHandle, ParmsComponentSeed seed, IPermissionContextProvider contextProvider, SubMonitor progress)
            throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IConnection connection = getSeedConnection(componentHandle.getItemId().getUuidValue(), seed, monitor.newChild(1));
        connection.setVersionablePermissions(versionables, componentHandle, contextProvider, monitor.newChild(99));
    }

    /**
     * Sets and unsets custom attributes on a workspace or stream
     * 
     * @param parms A {@link ParmsWorkspaceCustomAttributes} object
     * @param syncViewProxy A proxy to the Sync View
     * @param progress
     * @throws TeamRepositoryException
     */
    public static void putWorkspaceCustomAttributes(ParmsWorkspaceCustomAttributes parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        // Ten ticks open the connection and five go to the attribute update.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        // Properties are copied into a map; a repeated property name keeps the last value.
        Map<String, Object> setCustomAttrs = new HashMap<String, Object>(parms.setCustomAttrs.length);
        for (ParmsProperty key : parms.setCustomAttrs) {
            setCustomAttrs.put(key.propertyName, key.propertyValue);
        }
        // Names to unset are passed on as given in the same call as the values to set.
        String[] unsetCustomAttributes = parms.unsetCustomAttrs;
        wc.setCustomAttributes(setCustomAttrs, unsetCustomAttributes, monitor.newChild(5));
    }

    /**
     * Fetches all custom attributes for workspaces and streams
     * 
     * @param parms The parameters parsed into a {@link ParmsWorkspace} object
     * @param progress
     * @return A {@link WorkspaceCustomAttributesDTO} result object
     * @throws TeamRepositoryException
     */
    public static WorkspaceCustomAttributesDTO getWorkspaceCustomAttributes(ParmsWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
        // The connection is opened with 10 ticks and the translation gets the other 90.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        WorkspaceCustomAttributesDTO customAttrs = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createWorkspaceCustomAttributesDTO();
        IWorkspaceConnection connection = parms.getWorkspaceConnection(monitor.newChild(10));
        // All five detail flags are false, so only basic workspace details are returned with the
        // attributes.
        WorkspaceDetailsDTO wsDetails = CoreUtil.translateWorkspace(connection, false, false, false, false, false, monitor.newChild(90));
        customAttrs.setWorkspace(wsDetails);
        IWorkspace workspace = connection.getResolvedWorkspace();
        // Every custom attribute of the resolved workspace is copied into the DTO's map.
        customAttrs.getCustomAttributes().putAll(workspace.getCustomAttributes());
        return customAttrs;
    }

    /**
     * Sets and unsets custom attributes on a specific component
     * 
     * @param parms A {@link ParmsComponentCustomAttributes} object
     * @param syncViewProxy A proxy to the Sync View
     * @param progress
     * @throws TeamRepositoryException
     */
    public static void putComponentCustomAttributes(ParmsComponentCustomAttributes parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        // Three ticks; the setter below is given five, which SubMonitor handles by taking what
        // remains.
        SubMonitor monitor = SubMonitor.convert(progress, 3);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.componentUuid), null);
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

        // Same property-to-map conversion as for workspaces; a duplicate name keeps the last
        // value.
        Map<String, Object> setCustomAttrs = new HashMap<String, Object>(parms.setCustomAttrs.length);
        for (ParmsProperty key : parms.setCustomAttrs) {
            setCustomAttrs.put(key.propertyName, key.propertyValue);
        }
        String[] unsetCustomAttributes = parms.unsetCustomAttrs;
        wm.setComponentCustomAttributes(componentHandle, setCustomAttrs, unsetCustomAttributes, monitor.newChild(5));
    }

    /**
     * Fetches all custom attributes for a specific component
     * 
     * @param parms A {@link ParmsComponentCustomAttributes} object
     * @param progress
     * @return A {@link ComponentCustomAttributesDTO} result object
     * @throws TeamRepositoryException
     */
    public static ComponentCustomAttributesDTO getComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor progress) throws TeamRepositoryException {
        // The component handle is built from the request's repository and UUID.
        SubMonitor monitor = SubMonitor.convert(progress, 3);
        ComponentCustomAttributesDTO customAttrs = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createComponentCustomAttributesDTO();
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        UUID componentUuid = UUID.valueOf(parms.componentUuid);
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, componentUuid, null);

        // A full fetch of the component is needed because custom attributes are read from the
        // item, not the handle.
        IComponent component = (IComponent) repo.itemManager().fetchCompleteItem(componentHandle, 0, monitor.newChild(25));
        Map<String,Object> componentAttrs = component.getCustomAttributes();
        customAttrs.getCustomAttributes().putAll(componentAttrs);
        return customAttrs;
    }

    /**
     * Set the workspace sandbox subfolder
     * 
     * @param parms A {@link ParmsWorkspaceSandboxSubfolder} object
     * @param progress
     * @throws TeamRepositoryException
     */
    public static void putWorkspaceSandboxSubfolder(ParmsWorkspaceSandboxSubfolder parms, IProgressMonitor progress) throws TeamRepositoryException {
        // The 100 ticks are split evenly between opening the connection and setting the parent
        // folder.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection connection = parms.workspace.getWorkspaceConnection(monitor.newChild(50));
        // The subfolder string from the request is passed straight to setParentFolder.
        connection.setParentFolder(parms.subfolder, monitor.newChild(50));
    }

    /**
     * Set custom attributes on a change set
     *  
     * @param parms A {@link ParmsChangeSetCustomAttributes} object
     * @param progress
     * @throws TeamRepositoryException
     */
    public static void putChangeSetCustomAttributes(ParmsChangeSetCustomAttributes parms, IProgressMonitor progress) throws TeamRepositoryException {
        // The change set handle is built from the request's chnageSetUUID field.
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.chnageSetUUID), null);
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        // Properties become a name-to-value map; unset names go alongside it in the same call.
        Map<String, Object> setCustomAttrs = new HashMap<String, Object>(parms.setCustomAttrs.length);
        for (ParmsProperty key : parms.setCustomAttrs) {
            setCustomAttrs.put(key.propertyName, key.propertyValue);
        }
        String[] unsetCustomAttributes = parms.unsetCustomAttrs;
        wm.setChangeSetCustomAttributes(changeSetHandle, setCustomAttrs, unsetCustomAttributes, progress);
    }

    /**
     * Get all custom attributes on a change set
     * 
     * @param parms A {@link ParmsChangeSetCustomAttributes} object
     * @param progress
     * @return A {@link ChangeSetCustomAttributesDTO} result object
     * @throws TeamRepositoryException
     */
    public static ChangeSetCustomAttributesDTO getChangeSetCustomAttributes(ParmsChangeSetCustomAttributes parms, IProgressMonitor progress) throws TeamRepositoryException {
        // The caller's monitor goes straight to the fetch, with no SubMonitor split.
        ChangeSetCustomAttributesDTO customAttrs = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createChangeSetCustomAttributesDTO();
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.chnageSetUUID), null);
        
        // Fetches the complete change set so its custom attributes can be copied into the DTO.
        IChangeSet changeset = (IChangeSet) repo.itemManager().fetchCompleteItem(changeSetHandle, 0, progress);
        Map<String,Object> componentAttrs = changeset.getCustomAttributes();
        customAttrs.getCustomAttributes().putAll(componentAttrs);
        return customAttrs;
    }
}
