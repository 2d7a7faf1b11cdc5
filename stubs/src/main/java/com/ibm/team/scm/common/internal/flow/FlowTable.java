// Stand-in for the source-control common library: a workspace's flow table: entries by flow node, and the current and default ones.
package com.ibm.team.scm.common.internal.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class FlowTable implements IFlowTable {
	/** The description of an entry kept only so that the other direction's entry has its partner. */
	private static final String PLACE_HOLDER = "PlaceHolder"; //$NON-NLS-1$

	/** Accept and deliver entries by the item id of their flow node. */
	private final Map<UUID, FlowEntry> accept = new LinkedHashMap<>();
	private final Map<UUID, FlowEntry> deliver = new LinkedHashMap<>();
	/** The flow node ids of the current and default entries: accept first, deliver second. */
	private final UUID[] current = new UUID[2];
	private final UUID[] defaults = new UUID[2];
	/** The flow node ids of the current entries by component id: accept first, deliver second. */
	private final List<Map<UUID, UUID>> componentCurrent = List.of(new HashMap<>(), new HashMap<>());
	/** The ids of the components known to have flowed with each flow node, by the node's item id. */
	private final Map<UUID, Set<UUID>> componentSyncStates = new HashMap<>();

	public IFlowTable getWorkingCopy() {
		FlowTable copy = new FlowTable();
		accept.forEach((id, entry) -> copy.accept.put(id, entry.copy()));
		deliver.forEach((id, entry) -> copy.deliver.put(id, entry.copy()));
		System.arraycopy(current, 0, copy.current, 0, 2);
		System.arraycopy(defaults, 0, copy.defaults, 0, 2);
		for (int i = 0; i < 2; i++) {
			copy.componentCurrent.get(i).putAll(componentCurrent.get(i));
		}
		componentSyncStates.forEach((id, components) -> copy.componentSyncStates.put(id, new LinkedHashSet<>(components)));
		return copy;
	}

	/** @return the ids of the components known to have flowed with the node, to be changed in place */
	public Set<UUID> getComponentSyncStates(IFlowNodeHandle node) {
		return componentSyncStates.computeIfAbsent(node.getItemId(), k -> new LinkedHashSet<>());
	}

	public List<IFlowEntry> acceptSources() {
		return new ArrayList<>(accept.values());
	}

	public List<IFlowEntry> deliverTargets() {
		return new ArrayList<>(deliver.values());
	}

	public IFlowEntry getAcceptFlow(IFlowNodeHandle node) {
		return getAcceptFlow(node, true);
	}

	public IFlowEntry getDeliverFlow(IFlowNodeHandle node) {
		return getDeliverFlow(node, true);
	}

	/** @param includePlaceHolders false to answer null for an entry kept only as a place holder */
	public IFlowEntry getAcceptFlow(IFlowNodeHandle node, boolean includePlaceHolders) {
		return find(accept, node, includePlaceHolders);
	}

	/** @param includePlaceHolders false to answer null for an entry kept only as a place holder */
	public IFlowEntry getDeliverFlow(IFlowNodeHandle node, boolean includePlaceHolders) {
		return find(deliver, node, includePlaceHolders);
	}

	private static IFlowEntry find(Map<UUID, FlowEntry> entries, IFlowNodeHandle node, boolean includePlaceHolders) {
		FlowEntry entry = node == null ? null : entries.get(node.getItemId());
		return entry != null && (includePlaceHolders || !PLACE_HOLDER.equals(entry.getDescription())) ? entry : null;
	}

	public IFlowEntry addAcceptFlow(IFlowNodeHandle node, UUID remoteRepositoryId, String remoteRepositoryURI, List<IComponentHandle> componentScopes, String description) {
		FlowEntry entry = new FlowEntry(node, remoteRepositoryId, remoteRepositoryURI, componentScopes, description);
		accept.put(node.getItemId(), entry);
		return entry;
	}

	public IFlowEntry addDeliverFlow(IFlowNodeHandle node, UUID remoteRepositoryId, String remoteRepositoryURI, List<IComponentHandle> componentScopes, String description) {
		FlowEntry entry = new FlowEntry(node, remoteRepositoryId, remoteRepositoryURI, componentScopes, description);
		deliver.put(node.getItemId(), entry);
		return entry;
	}

	public void removeAcceptFlow(IFlowNodeHandle node) {
		remove(0, accept, node.getItemId());
	}

	public void removeDeliverFlow(IFlowNodeHandle node) {
		remove(1, deliver, node.getItemId());
	}

	private void remove(int direction, Map<UUID, FlowEntry> entries, UUID id) {
		entries.remove(id);
		if (id.equals(current[direction])) {
			current[direction] = null;
		}
		if (id.equals(defaults[direction])) {
			defaults[direction] = null;
		}
		componentCurrent.get(direction).values().removeIf(id::equals);
	}

	public void setFlowEntryDescription(IFlowEntry entry, String description) {
		((FlowEntry) entry).setDescription(description);
	}

	public List<IComponentHandle> getComponentScopes(IFlowNodeHandle node) {
		FlowEntry entry = accept.containsKey(node.getItemId()) ? accept.get(node.getItemId()) : deliver.get(node.getItemId());
		return entry == null ? Collections.emptyList() : entry.getComponentScopes();
	}

	public void setComponentScopes(IWorkspaceHandle node, List<IComponentHandle> componentScopes) {
		for (Map<UUID, FlowEntry> entries : List.of(accept, deliver)) {
			FlowEntry entry = entries.get(node.getItemId());
			if (entry != null) {
				entry.setComponentScopes(componentScopes);
			}
		}
	}

	public IFlowEntry getCurrentAcceptFlow() {
		return entry(0, current[0]);
	}

	public IFlowEntry getCurrentDeliverFlow() {
		return entry(1, current[1]);
	}

	public IFlowEntry getDefaultAcceptFlow() {
		return entry(0, defaults[0]);
	}

	public IFlowEntry getDefaultDeliverFlow() {
		return entry(1, defaults[1]);
	}

	public IFlowEntry getCurrentAcceptFlow(IComponentHandle component) {
		UUID id = componentCurrent.get(0).get(component.getItemId());
		return id == null ? getCurrentAcceptFlow() : entry(0, id);
	}

	public IFlowEntry getCurrentDeliverFlow(IComponentHandle component) {
		UUID id = componentCurrent.get(1).get(component.getItemId());
		return id == null ? getCurrentDeliverFlow() : entry(1, id);
	}

	private IFlowEntry entry(int direction, UUID id) {
		return id == null ? null : (direction == 0 ? accept : deliver).get(id);
	}

	/** @return 0 for an accept entry of this table, 1 for a deliver entry */
	private int direction(IFlowEntry entry) {
		return accept.get(entry.getFlowNode().getItemId()) == entry ? 0 : 1;
	}

	public void setCurrent(IFlowEntry entry) {
		current[direction(entry)] = entry.getFlowNode().getItemId();
	}

	public void setCurrent(IFlowEntry entry, IComponentHandle component) {
		componentCurrent.get(direction(entry)).put(component.getItemId(), entry.getFlowNode().getItemId());
	}

	public void setDefault(IFlowEntry entry) {
		defaults[direction(entry)] = entry.getFlowNode().getItemId();
	}

	public void unsetCurrentAcceptFlow() {
		current[0] = null;
	}

	public void unsetCurrentDeliverFlow() {
		current[1] = null;
	}

	public void unsetDefaultAcceptFlow() {
		defaults[0] = null;
	}

	public void unsetDefaultDeliverFlow() {
		defaults[1] = null;
	}

	public void unsetCurrentAcceptFlow(IComponentHandle component) {
		componentCurrent.get(0).remove(component.getItemId());
	}

	public void unsetCurrentDeliverFlow(IComponentHandle component) {
		componentCurrent.get(1).remove(component.getItemId());
	}
}
