/*
 * Reads and edits a workspace's flow table, which holds accept (incoming) and deliver (outgoing)
 * entries that point at other flow nodes. Methods taking a local IWorkspaceConnection copy the
 * table with getWorkingCopy, change the copy through the IFlowTable overloads, then store it with
 * setFlowTable. The IFlowTable overloads only change the table they are given and leave saving to
 * the caller. Adding a collaboration in one direction also adds a "PlaceHolder" entry in the other
 * direction when none exists, and may make the target the default and current flow. Query methods
 * turn flow entries into ConnectionDescriptor values, or group workspace handles by repository so
 * ConnectionUtil can open connections.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.flow.FlowTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collection of utility methods to make working with flow tables easier.
 */
public class FlowTableUtil {
	
	/**
	 * Changes only a working copy and stores it with setFlowTable at the end, so an exception in
	 * between leaves the stored table untouched.
	 */
	public static void addCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote, IProgressMonitor monitor) throws TeamRepositoryException {
		IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
		addCollaboration(flowTable, local, remote);
		local.setFlowTable(flowTable, monitor);
	}
	
	/**
	 * Same copy, edit and store sequence, but adds only the accept side plus a placeholder deliver
	 * entry.
	 */
	public static void addIncomingCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote, IProgressMonitor monitor) throws TeamRepositoryException {
		IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
		addIncomingCollaboration(flowTable, local, remote);
		local.setFlowTable(flowTable, monitor);
	}
	
	/**
	 * Same copy, edit and store sequence, but adds only the deliver side plus a placeholder accept
	 * entry.
	 */
	public static void addOutgoingCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote, IProgressMonitor monitor) throws TeamRepositoryException {
		IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
		addOutgoingCollaboration(flowTable, local, remote);
		local.setFlowTable(flowTable, monitor);
	}

	/**
	 * Order matters: the outgoing step then finds the deliver entry the incoming step may have
	 * created. Its description is "PlaceHolder", not "Scoped", so it re-adds that flow with a null
	 * description. It also finds the accept entry already present, so it adds no placeholder
	 * accept flow.
	 */
	public static void addCollaboration(IFlowTable flowTable, IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		addIncomingCollaboration(flowTable, local, remote);
		addOutgoingCollaboration(flowTable, local, remote);
	}
	
	/**
	 * A null remote leaves the table unchanged. The target is the handle of the remote's resolved
	 * workspace.
	 */
	public static void addIncomingCollaboration(IFlowTable flowTable, IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		if (remote == null) {
			return;
		}
		IWorkspaceHandle target = (IWorkspaceHandle) remote.getResolvedWorkspace().getItemHandle();
		// The components both workspaces contain are used only to scope a placeholder deliver
		// flow.
		List components = getCommonComponents(local, remote);
		
		// Repository id and URI stay null when both connections share a repository; they are
		// filled in only for cross-repository flows.
		UUID remoteRepoId = null;
		String remoteRepoURI = null;
		if (!local.sameRepository(remote)) {
			ITeamRepository remoteRepo = remote.teamRepository();
			remoteRepoId = remoteRepo.getId();
			remoteRepoURI = remoteRepo.getRepositoryURI();
		}
		
		// The two-argument lookup exists only on the FlowTable class, hence the cast. Any existing
		// accept entry's component scopes are passed to addAcceptFlow, so adding again keeps its
		// scoping; without an entry the scope list is empty.
		IFlowEntry acceptFlow = ((FlowTable)flowTable).getAcceptFlow(target,true);
		List<IComponentHandle> componentHandles = Collections.emptyList();
		if (acceptFlow != null) {
			componentHandles = acceptFlow.getComponentScopes();
		}
		// A null description marks this accept flow as a real one rather than a placeholder.
		flowTable.addAcceptFlow(target,remoteRepoId,remoteRepoURI,componentHandles, null);
		
		IFlowEntry deliverFlow = ((FlowTable)flowTable).getDeliverFlow(target,true);
		// An existing deliver entry is left as it is; otherwise a "PlaceHolder" entry keeps the
		// target present in both directions.
		if(deliverFlow == null) {
			flowTable.addDeliverFlow(target,remoteRepoId,remoteRepoURI,components,"PlaceHolder");
		}
		
		// Stops at the first accept source whose node is neither the target nor the local
		// workspace. For example, sources {target, local} keep the flag true, while {target, X}
		// clear it. An empty list leaves it true.
		List acceptSources = flowTable.acceptSources();
		boolean setNewDefaultCurrent = true;
		for (Iterator iter = acceptSources.iterator(); iter.hasNext();) {
			IFlowEntry entry = (IFlowEntry) iter.next();
			IFlowNodeHandle flowNode = entry.getFlowNode();			
			if ((target == null || !flowNode.sameItemId(target))
				&& !flowNode.sameItemId(local.getResolvedWorkspace().getItemHandle())) {
				setNewDefaultCurrent = false;
				break;
			}			
		}
		
		// The target becomes default and current only when no other incoming partner exists, so
		// existing choices among several sources are kept.
		if (setNewDefaultCurrent && target != null) {
			setDefaultIncomingCollaboration(flowTable, target);
			setCurrentIncomingCollaboration(flowTable, target);
		}
	}
	
	/**
	 * Mirrors the incoming case with accept and deliver swapped; the deliver flow is scoped to the
	 * common components.
	 */
	public static void addOutgoingCollaboration(IFlowTable flowTable, IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		if (remote == null) {
			return;
		}
		IWorkspaceHandle target = (IWorkspaceHandle) remote.getResolvedWorkspace().getItemHandle();
		List components = getCommonComponents(local, remote);
		
		UUID remoteRepoId = null;
		String remoteRepoURI = null;
		if (!local.sameRepository(remote)) {
			ITeamRepository remoteRepo = remote.teamRepository();
			remoteRepoId = remoteRepo.getId();
			remoteRepoURI = remoteRepo.getRepositoryURI();
		}
		// Only a "Scoped" description survives re-adding. Any other description, including
		// "PlaceHolder", becomes null, which turns a placeholder deliver entry into a real one.
		IFlowEntry deliverFlow = ((FlowTable)flowTable).getDeliverFlow(target,true);
		String description = null;
		if (deliverFlow!=null && "Scoped".equals(deliverFlow.getDescription())){
			description = deliverFlow.getDescription();
		}
		flowTable.addDeliverFlow(target,remoteRepoId,remoteRepoURI,components,description);
		IFlowEntry acceptFlow = ((FlowTable)flowTable).getAcceptFlow(target,true);
		// The placeholder accept flow has an empty component scope list, unlike the incoming case,
		// which scopes its placeholder to the common components.
		if(acceptFlow == null) {
			flowTable.addAcceptFlow(target,remoteRepoId,remoteRepoURI, Collections.EMPTY_LIST, "PlaceHolder");
		}
		// Same scan as for accept sources: any deliver target other than the target or the local
		// workspace keeps the current default and current deliver flow.
		List deliverTargets = flowTable.deliverTargets();
		boolean setNewDefaultCurrent = true;
		for (Iterator iter = deliverTargets.iterator(); iter.hasNext();) {
			IFlowEntry entry = (IFlowEntry) iter.next();
			IFlowNodeHandle flowNode = entry.getFlowNode();			
			if ((target == null || !flowNode.sameItemId(target))
				&& !flowNode.sameItemId(local.getResolvedWorkspace().getItemHandle())) {
				setNewDefaultCurrent = false;
				break;
			}			
		}
		
		if (setNewDefaultCurrent && target != null) {
			setDefaultOutgoingCollaboration(flowTable, target);
			setCurrentOutgoingCollaboration(flowTable, target);
		}
	}
	
	/**
	 * Intersects the two component sets by item id and keeps c1's handles, in c1's HashMap
	 * iteration order. For example, c1 {A, B} and c2 {B, C} give [B as held by c1].
	 */
	private static List<IComponentHandle> getCommonComponents(IConnection c1, IConnection c2) throws TeamRepositoryException {
		Map<UUID, IComponentHandle> components1 = getComponents(c1);
		Map<UUID, IComponentHandle> components2 = getComponents(c2);
		List<IComponentHandle> result = new ArrayList<IComponentHandle>();
		for (Map.Entry<UUID, IComponentHandle> entry : components1.entrySet()) {
			if (components2.containsKey(entry.getKey())) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * A workspace connection yields all of its components, and a baseline connection yields only
	 * its one component. Any other connection type throws IllegalArgumentException, which the
	 * catch below does not handle.
	 */
	private static Map<UUID, IComponentHandle> getComponents(IConnection connection) throws TeamRepositoryException {
		try {
			if (connection instanceof IWorkspaceConnection) {
				Map<UUID, IComponentHandle> result = new HashMap<UUID, IComponentHandle>();
				for (IComponentHandle component : ((IWorkspaceConnection)connection).getComponents()) {
					result.put(component.getItemId(), component);
				}
				return result;
			} else if (connection instanceof IBaselineConnection) {
				IComponentHandle component = ((IBaselineConnection)connection).getComponent();
				return Collections.singletonMap(component.getItemId(), component);
			} else {
				throw new IllegalArgumentException("Unsupported type " + connection);
			}
		} catch (ItemNotFoundException e) {
			// A missing item yields an empty map, so the common component list becomes empty
			// instead of failing.
			return Collections.emptyMap();
		}
	}

	/**
	 * Removes both directions for the remote's resolved workspace and stores the table.
	 */
	public static void removeCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote, IProgressMonitor monitor) throws TeamRepositoryException {
		IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
		removeCollaboration(flowTable, remote.getResolvedWorkspace());
		local.setFlowTable(flowTable, monitor);
	}
	
	/**
	 * Changes only the given table; the caller must store it.
	 */
	public static void removeCollaboration(IFlowTable flowTable, IWorkspaceHandle remote) {
		flowTable.removeAcceptFlow(remote);
		flowTable.removeDeliverFlow(remote);
	}
	
	/**
	 * Same as above, but for any flow node handle, and stores the table itself.
	 */
	public static void removeCollaboration(IWorkspaceConnection local, IFlowNodeHandle remote, IProgressMonitor monitor) throws TeamRepositoryException {
		IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
		flowTable.removeAcceptFlow(remote);
		flowTable.removeDeliverFlow(remote);
		local.setFlowTable(flowTable, monitor);
	}
	
	/**
	 * The accept entry is kept rather than removed: the current and default accept flows are
	 * cleared if they point at the same node, and the entry is marked "PlaceHolder". Returns true
	 * only when an entry existed. The table is not stored.
	 */
	public static boolean removeIncomingCollaboration(IFlowTable flowTable, IFlowNodeHandle remote, IProgressMonitor monitor) throws TeamRepositoryException {
		boolean changed = false;
		IFlowEntry acceptEntry = flowTable.getAcceptFlow(remote);
		if(acceptEntry != null) {
			// The comparison is by item id, so a current or default flow pointing at another node
			// is left untouched.
			if(flowTable.getCurrentAcceptFlow() != null && 
					flowTable.getCurrentAcceptFlow().getFlowNode().sameItemId(acceptEntry.getFlowNode()))
				flowTable.unsetCurrentAcceptFlow();
			if(flowTable.getDefaultAcceptFlow() != null && 
					flowTable.getDefaultAcceptFlow().getFlowNode().sameItemId(acceptEntry.getFlowNode()))
				flowTable.unsetDefaultAcceptFlow();
			flowTable.setFlowEntryDescription(acceptEntry, "PlaceHolder");
			changed = true;
		}
		
		return changed;
	}

	/**
	 * Mirrors removeIncomingCollaboration for the deliver side; the entry is kept and marked
	 * "PlaceHolder", and the table is not stored.
	 */
	public static boolean removeOutgoingCollaboration(IFlowTable flowTable, IFlowNodeHandle remote, IProgressMonitor monitor) throws TeamRepositoryException {
		boolean changed = false;
		IFlowEntry deliverEntry = flowTable.getDeliverFlow(remote);
		if(deliverEntry != null) {
			if(flowTable.getCurrentDeliverFlow() != null && 
					flowTable.getCurrentDeliverFlow().getFlowNode().sameItemId(deliverEntry.getFlowNode()))
				flowTable.unsetCurrentDeliverFlow();
			if(flowTable.getDefaultDeliverFlow() != null && 
					flowTable.getDefaultDeliverFlow().getFlowNode().sameItemId(deliverEntry.getFlowNode()))
				flowTable.unsetDefaultDeliverFlow();
			flowTable.setFlowEntryDescription(deliverEntry, "PlaceHolder");
			changed = true;
		}
		
		return changed;
	}

	/**
	 * True when the local table has either an accept or a deliver entry for the remote's resolved
	 * workspace.
	 */
	public static boolean hasCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		IWorkspace target = remote.getResolvedWorkspace();
		if(local.getFlowTable().getAcceptFlow(target) == null &&
		local.getFlowTable().getDeliverFlow(target) == null)
			return false;
		return true;
	}
	
	public static boolean hasIncomingCollaboration(IWorkspaceConnection local, IWorkspace remote) throws TeamRepositoryException {
		if(local.getFlowTable().getAcceptFlow(remote) != null)
			return true;
		return false;
	}
	
	public static boolean hasOutgoingCollaboration(IWorkspaceConnection local, IWorkspace remote) throws TeamRepositoryException {
		if(local.getFlowTable().getDeliverFlow(remote) != null)
			return true;
		return false;
	}
	
	/**
	 * Resolves the remote workspace and defers to the IWorkspace overload.
	 */
	public static boolean hasIncomingCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		IWorkspace target = remote.getResolvedWorkspace();
		return hasIncomingCollaboration(local, target);
	}
	
	public static boolean hasOutgoingCollaboration(IWorkspaceConnection local, IWorkspaceConnection remote) throws TeamRepositoryException {
		IWorkspace target = remote.getResolvedWorkspace();
		return hasOutgoingCollaboration(local, target);
	}
	
	/**
	 * True when the table has at least one accept source or deliver target of any kind.
	 */
	public static boolean hasCollaboration(IWorkspaceConnection local) {
		if (local.getFlowTable().acceptSources().isEmpty() && local.getFlowTable().deliverTargets().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * True when either direction has a current flow.
	 */
	public static boolean hasCurrentCollaboration(IWorkspaceConnection local) {
		if(local.getFlowTable().getCurrentAcceptFlow() == null && local.getFlowTable().getCurrentDeliverFlow() == null) {
			return false;
		}
		return true;
	}

	/**
	 * False when no current accept flow is set; otherwise the current flow's node is compared by
	 * item id.
	 */
	public static boolean isCurrentIncomingCollaboration(IWorkspaceConnection local, IWorkspace target) {
		IFlowEntry flowEntry = local.getFlowTable().getCurrentAcceptFlow();
		if (flowEntry != null && flowEntry.getFlowNode().sameItemId(target)) {
			return true;
		}
		return false;
	}

	public static boolean isCurrentOutgoingCollaboration(IWorkspaceConnection local, IWorkspace target) {
		IFlowEntry flowEntry = local.getFlowTable().getCurrentDeliverFlow();
		if (flowEntry != null && flowEntry.getFlowNode().sameItemId(target)) {
			return true;
		}
		return false;
	}

	/**
	 * Each direction changes only when the table has an entry for the target in that direction; a
	 * null target unsets both defaults.
	 */
	public static void setDefaultCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		setDefaultIncomingCollaboration(flowTable, target);
		setDefaultOutgoingCollaboration(flowTable, target);
	}

	/**
	 * A null target clears the default accept flow. A target with no accept entry leaves the
	 * existing default unchanged.
	 */
	public static void setDefaultIncomingCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetDefaultAcceptFlow();
		} else {
			IFlowEntry acceptEntry = flowTable.getAcceptFlow(target);				
			if (acceptEntry != null) {
				flowTable.setDefault(acceptEntry);
			}
		}
	}

	/**
	 * Same rules as the incoming variant, applied to deliver entries.
	 */
	public static void setDefaultOutgoingCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetDefaultDeliverFlow();
		} else {
			IFlowEntry deliverEntry = flowTable.getDeliverFlow(target);				
			if (deliverEntry != null) {
				flowTable.setDefault(deliverEntry);
			}
		}
	}	
	
	/**
	 * Groups workspaces from both directions by repository, then lets
	 * ConnectionUtil.getAccessibleConnections open them.
	 */
	public static IWorkspaceConnection[] getAllAccessibleCollaborations(IWorkspaceConnection connection, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {		
		List<IWorkspaceConnection> result = new ArrayList<IWorkspaceConnection>();
		IFlowTable flowTable = connection.getFlowTable();

		Map<ITeamRepository, List<IWorkspaceHandle>> requests = getAllCollaborationHandles(connection, resolver, flowTable);

		result.addAll(ConnectionUtil.getAccessibleConnections(requests, monitor));
		return result.toArray(new IWorkspaceConnection[result.size()]);
	}

	/**
	 * Same grouping as getAllAccessibleCollaborations, but opens connections with
	 * ConnectionUtil.getConnections.
	 */
	public static IWorkspaceConnection[] getAllCollaborations(IWorkspaceConnection connection, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {		
		List<IWorkspaceConnection> result = new ArrayList<IWorkspaceConnection>();
		IFlowTable flowTable = connection.getFlowTable();

		Map<ITeamRepository, List<IWorkspaceHandle>> requests = getAllCollaborationHandles(connection, resolver, flowTable);

		result.addAll(ConnectionUtil.getConnections(requests, monitor));
		return result.toArray(new IWorkspaceConnection[result.size()]);
	}

	/**
	 * Uses accept sources only, so no merging with deliver targets takes place.
	 */
	public static IWorkspaceConnection[] getAllIncomingCollaborations(IWorkspaceConnection connection, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IWorkspaceConnection> result = new ArrayList<IWorkspaceConnection>();
		IFlowTable flowTable = connection.getFlowTable();
		Map<ITeamRepository, List<IWorkspaceHandle>> requests = getAllCollaborationHandles(connection, resolver, flowTable.acceptSources());
		result.addAll(ConnectionUtil.getConnections(requests, monitor));		
		return result.toArray(new IWorkspaceConnection[result.size()]);
	}

	/**
	 * Uses deliver targets only.
	 */
	public static IWorkspaceConnection[] getAllOutgoingCollaborations(IWorkspaceConnection connection, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IWorkspaceConnection> result = new ArrayList<IWorkspaceConnection>();
		IFlowTable flowTable = connection.getFlowTable();
		Map<ITeamRepository, List<IWorkspaceHandle>> requests = getAllCollaborationHandles(connection, resolver, flowTable.deliverTargets());
		result.addAll(ConnectionUtil.getConnections(requests, monitor));		
		return result.toArray(new IWorkspaceConnection[result.size()]);
	}

	/**
	 * Skips entries whose node is not a workspace handle. Entries with neither a remote URI nor a
	 * remote id are grouped under the connection's own repository; the others go through the
	 * resolver.
	 */
	private static Map<ITeamRepository, List<IWorkspaceHandle>> getAllCollaborationHandles(IWorkspaceConnection connection, IRepositoryResolver resolver, List<IFlowEntry> flowEntries) {
		Map<ITeamRepository, List<IWorkspaceHandle>> workspacesByRepos = new HashMap<ITeamRepository, List<IWorkspaceHandle>>();
		for (Iterator i = flowEntries.iterator(); i.hasNext();) {
			IFlowEntry entry = (IFlowEntry) i.next();
			if (entry.getFlowNode() instanceof IWorkspaceHandle) {
				ITeamRepository repo = connection.teamRepository();
				if (entry.getRemoteRepositoryURI() != null || entry.getRemoteRepositoryIdentifier() != null) {
					try {
						// An entry whose repository cannot be resolved is left out rather than
						// failing the whole lookup.
						repo = resolver.getRepoFor(entry.getRemoteRepositoryURI(), entry.getRemoteRepositoryIdentifier());
					} catch (TeamRepositoryException e) {
						// skip entries whose repository cannot be resolved
						continue;
					}
				}
				// Keys are ITeamRepository objects, so grouping depends on the resolver returning
				// the same object for the same repository.
				List<IWorkspaceHandle> wsHandles = workspacesByRepos.get(repo);
				if (wsHandles == null) {
					wsHandles = new ArrayList<IWorkspaceHandle>();
					workspacesByRepos.put(repo, wsHandles);
				}
				wsHandles.add((IWorkspaceHandle) entry.getFlowNode());
			}

		}
		
		return workspacesByRepos;
	}
	
	/**
	 * Merges deliver targets into the accept-source map. For example, incoming {R:[W1]} and
	 * outgoing {R:[W1, W2]} give {R:[W1, W2]}.
	 */
	private static Map<ITeamRepository, List<IWorkspaceHandle>> getAllCollaborationHandles(IWorkspaceConnection connection, IRepositoryResolver resolver, IFlowTable flowTable) {
		Map<ITeamRepository, List<IWorkspaceHandle>> incomingRequests = getAllCollaborationHandles(connection, resolver, flowTable.acceptSources());
		Map<ITeamRepository, List<IWorkspaceHandle>> outgoingRequests = getAllCollaborationHandles(connection, resolver, flowTable.deliverTargets());
		Map<ITeamRepository, List<IWorkspaceHandle>> requests = incomingRequests;
		// The incoming map and its lists are changed in place and returned as the result.
		for (Map.Entry<ITeamRepository, List<IWorkspaceHandle>> entry: requests.entrySet()) {
			List<IWorkspaceHandle> outgoingWorkspaces = null;

			// Repositories are matched by id rather than object identity, since the two maps were
			// built separately. If several outgoing keys share an id, the last one scanned wins.
			for (Map.Entry<ITeamRepository, List<IWorkspaceHandle>> outgoingEntry: outgoingRequests.entrySet()) {
				if (outgoingEntry.getKey().getId().equals(entry.getKey().getId())) {
					outgoingWorkspaces = outgoingEntry.getValue();					
				}

			}
			boolean found;
			if (outgoingWorkspaces != null) {
				for (IWorkspaceHandle outgoingWorkspaceHandle : outgoingWorkspaces) {
					found = false;

					// Duplicates are detected with handle equals, so a workspace present in both
					// directions appears once.
					for (IWorkspaceHandle workspaceHandle : entry.getValue()) {
						// if we already have workspace in the list, skip it
						if (workspaceHandle.equals(outgoingWorkspaceHandle)) {
							found = true;
							break;
						}
					}

					if (!found) {
						entry.getValue().add(outgoingWorkspaceHandle);
					}
				}
			}
		}
		return requests;
	}

	/**
	 * Produces one descriptor per entry in the same order. Entries whose node is not a workspace
	 * give null elements.
	 */
	private static List<ConnectionDescriptor> getCollaborationDescriptors(List<IFlowEntry> flowEntries, ITeamRepository repo) {
		List<ConnectionDescriptor> collaborationHandles = new ArrayList<ConnectionDescriptor>();
		for (IFlowEntry flowEntry : flowEntries) {
			collaborationHandles.add(getConnectionDescriptor(flowEntry, repo));
		}
		return collaborationHandles;
	}

	/**
	 * Describes each accept source against the given repository.
	 */
	public static List<ConnectionDescriptor> getIncomingCollaborationDescriptors(IFlowTable flowTable, ITeamRepository repo) {
		return getCollaborationDescriptors(flowTable.acceptSources(), repo);
	}

	/**
	 * Describes each deliver target against the given repository.
	 */
	public static List<ConnectionDescriptor> getOutgoingCollaborationDescriptors(IFlowTable flowTable, ITeamRepository repo) {
		return getCollaborationDescriptors(flowTable.deliverTargets(), repo);
	}

	/**
	 * Sets current in both directions; each direction changes only if the table has an entry for
	 * the target.
	 */
	public static void setCurrentCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		setCurrentIncomingCollaboration(flowTable, target);
		setCurrentOutgoingCollaboration(flowTable, target);
	}
	
	/**
	 * A null target clears the current accept flow. A target without an accept entry leaves the
	 * current flow unchanged.
	 */
	public static void setCurrentIncomingCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetCurrentAcceptFlow();			
		} else {
			IFlowEntry acceptEntry = flowTable.getAcceptFlow(target);				
			if (acceptEntry != null) {
				flowTable.setCurrent(acceptEntry);
			}
		}		
	}

	/**
	 * Same rules as the incoming variant, applied to deliver entries.
	 */
	public static void setCurrentOutgoingCollaboration(IFlowTable flowTable, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetCurrentDeliverFlow();
		} else {
			IFlowEntry deliverEntry = flowTable.getDeliverFlow(target);				
			if (deliverEntry != null) {
				flowTable.setCurrent(deliverEntry);
			}
		}		
	}

	/**
	 * Returns incoming collaboration descriptor.
	 * @deprecated use {@link #getCurrentIncomingCollaborationDescriptor(IWorkspaceConnection)} for incoming, or {@link #getCurrentOutgoingCollaborationDescriptor(IWorkspaceConnection)} for outgoing.
	 */
	@Deprecated 
	public static ConnectionDescriptor getCurrentCollaborationDescriptor(IWorkspaceConnection connection) {
		// Always reports the incoming side.
		return getCurrentCollaborationDescriptor(connection, true);
	}

	/**
	 * With no current flow, the null entry leads getConnectionDescriptor to return null.
	 */
	private static ConnectionDescriptor getCurrentCollaborationDescriptor(IWorkspaceConnection connection, boolean incoming) {
		IFlowTable flowTable = connection.getFlowTable();
		ITeamRepository repository = connection.teamRepository();
		IFlowEntry entry;
		if (incoming) {
			entry = flowTable.getCurrentAcceptFlow();
		} else {
			entry = flowTable.getCurrentDeliverFlow();
		}
		return getConnectionDescriptor(entry, repository);
	}

	public static ConnectionDescriptor getCurrentIncomingCollaborationDescriptor(IWorkspaceConnection connection) {
		return getCurrentCollaborationDescriptor(connection, true);
	}

	public static ConnectionDescriptor getCurrentOutgoingCollaborationDescriptor(IWorkspaceConnection connection) {
		return getCurrentCollaborationDescriptor(connection, false);
	}
	
	/**
	 * Looks up the current accept flow for the given component only.
	 */
	public static ConnectionDescriptor getCurrentIncomingCollaborationDescriptor(IWorkspaceConnection connection, IComponentHandle component) {
		IFlowTable flowTable = connection.getFlowTable();
		IFlowEntry entry = flowTable.getCurrentAcceptFlow(component);
		return getConnectionDescriptor(entry, connection.teamRepository());
	}

	/**
	 * Looks up the current deliver flow for the given component only.
	 */
	public static ConnectionDescriptor getCurrentOutgoingCollaborationDescriptor(IWorkspaceConnection connection, IComponentHandle component) {
		IFlowTable flowTable = connection.getFlowTable();
		IFlowEntry entry = flowTable.getCurrentDeliverFlow(component);
		return getConnectionDescriptor(entry, connection.teamRepository());
	}

	/**
	 * Returns null when no current accept flow is set.
	 */
	public static ConnectionDescriptor getCurrentIncomingCollaborationDescriptor(IFlowTable flowTable, ITeamRepository repo) {
		IFlowEntry flowEntry = flowTable.getCurrentAcceptFlow();
		return flowEntry != null ? getConnectionDescriptor(flowEntry, repo) : null;
	}

	public static ConnectionDescriptor getCurrentOutgoingCollaborationDescriptor(IFlowTable flowTable, ITeamRepository repo) {
		IFlowEntry flowEntry = flowTable.getCurrentDeliverFlow();
		return flowEntry != null ? getConnectionDescriptor(flowEntry, repo) : null;
	}

	/**
	 * Same pattern as the current-flow lookup, using the default flows; the result is null when no
	 * default is set.
	 */
	private static ConnectionDescriptor getDefaultCollaborationDescriptor(IWorkspaceConnection connection, boolean incoming) {
		IFlowTable flowTable = connection.getFlowTable();
		ITeamRepository repository = connection.teamRepository();
		IFlowEntry entry;
		if (incoming) {
			entry = flowTable.getDefaultAcceptFlow();
		} else {
			entry = flowTable.getDefaultDeliverFlow();
		}
		return getConnectionDescriptor(entry, repository);
	}
	
	public static ConnectionDescriptor getDefaultIncomingCollaborationDescriptor(IWorkspaceConnection connection) {
		return getDefaultCollaborationDescriptor(connection, true);
	}

	public static ConnectionDescriptor getDefaultOutgoingCollaborationDescriptor(IWorkspaceConnection connection) {
		return getDefaultCollaborationDescriptor(connection, false);
	}
	
	/**
	 * Returns null when no default accept flow is set.
	 */
	public static ConnectionDescriptor getDefaultIncomingCollaborationDescriptor(IFlowTable flowTable, ITeamRepository repo) {
		IFlowEntry flowEntry = flowTable.getDefaultAcceptFlow();
		return flowEntry != null ? getConnectionDescriptor(flowEntry, repo) : null;
	}
	
	public static ConnectionDescriptor getDefaultOutgoingCollaborationDescriptor(IFlowTable flowTable, ITeamRepository repo) {
		IFlowEntry flowEntry = flowTable.getDefaultDeliverFlow();
		return flowEntry != null ? getConnectionDescriptor(flowEntry, repo) : null;
	}
	
	/**
	 * Starts from the given repository's id and URI and replaces each one separately with the
	 * entry's remote value when that value is non-null. For example, an entry with a remote URI
	 * but no remote id gets the given repository's id with the entry's URI. Returns null for a
	 * null entry or a node that is not a workspace.
	 */
	private static ConnectionDescriptor getConnectionDescriptor(IFlowEntry entry, ITeamRepository repository) {
		if (entry != null && entry.getFlowNode() instanceof IWorkspaceHandle) {
			IWorkspaceHandle handle = (IWorkspaceHandle) entry.getFlowNode();
			UUID repositoryId = repository.getId();
			String repositoryURI = repository.getRepositoryURI();
			if (entry.getRemoteRepositoryURI() != null) {
				repositoryURI = entry.getRemoteRepositoryURI();
			}
			if (entry.getRemoteRepositoryIdentifier() != null) {
				repositoryId = entry.getRemoteRepositoryIdentifier();
			}
			return new ConnectionDescriptor(repositoryId, repositoryURI, handle);
		}
		return null;
	}

	/**
	 * Per-component variant: a null target clears the current accept flow for that component only,
	 * and a target without an accept entry changes nothing.
	 */
	public static void setCurrentIncomingCollaboration(IFlowTable flowTable, final IComponentHandle component, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetCurrentAcceptFlow(component);			
		} else {
			IFlowEntry acceptEntry = flowTable.getAcceptFlow(target);				
			if (acceptEntry != null) {
				flowTable.setCurrent(acceptEntry, component);
			}
		}		
	}

	/**
	 * Per-component variant for deliver flows, with the same null and missing-entry rules.
	 */
	public static void setCurrentOutgoingCollaboration(IFlowTable flowTable, final IComponentHandle component, final IWorkspaceHandle target) {
		if (target == null) {
			flowTable.unsetCurrentDeliverFlow(component);
		} else {
			IFlowEntry deliverEntry = flowTable.getDeliverFlow(target);				
			if (deliverEntry != null) {
				flowTable.setCurrent(deliverEntry, component);
			}
		}		
	}

	/**
	 * Applies the per-component current setting to both directions for the same target.
	 */
	public static void setCurrentCollaboration(IFlowTable flowTable, final IComponentHandle component, final IWorkspaceHandle target) {
		setCurrentIncomingCollaboration(flowTable, component, target);
		setCurrentOutgoingCollaboration(flowTable, component, target);		
	}

}
