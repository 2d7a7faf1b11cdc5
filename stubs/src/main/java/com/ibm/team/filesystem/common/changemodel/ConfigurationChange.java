// Stand-in for the file system common library: the changes of a set of change sets, chained into net changes.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationChange {
	private final Map<StateId<IVersionable>, StateNode> stateGraph = new LinkedHashMap<>();

	/** @return one change holding all changes and merges of the given ones */
	public static ConfigurationChange merge(Collection<ConfigurationChange> changes) {
		ConfigurationChange result = new ConfigurationChange();
		for (ConfigurationChange change : changes) {
			for (StateNode node : change.stateGraph.values()) {
				for (FileChange next : node.incoming) {
					result.addChange(next);
				}
				for (FileChange next : node.merges) {
					result.addMerge(next);
				}
			}
		}
		return result;
	}

	public void addChange(FileChange change) {
		node(change, change.getInitial()).outgoing.add(change);
		node(change, change.getFinal()).incoming.add(change);
	}

	/** Records that the initial state of the change was merged into its final state. */
	public void addMerge(FileChange merge) {
		node(merge, merge.getFinal()).merges.add(merge);
	}

	private StateNode node(FileChange change, FileState state) {
		StateId<IVersionable> key = key(change, state);
		return stateGraph.computeIfAbsent(key, k -> new StateNode(state.isValidStateId() ? state : state.deletedStateOf(k)));
	}

	/** @return the nodes of all states the changes start or end in, by state */
	public Map<StateId<IVersionable>, StateNode> getStateGraph() {
		return stateGraph;
	}

	/**
	 * @return the net changes: each chain of changes of a versionable as one change from the first
	 *         initial state to the last final state. A versionable whose changes branch, or leave a
	 *         gap, has several.
	 */
	public List<FileChange> getChanges() {
		List<FileChange> result = new ArrayList<>();
		for (StateNode end : stateGraph.values()) {
			if (!end.outgoing.isEmpty()) {
				continue;
			}
			for (FileChange last : end.incoming) {
				FileChange first = last;
				Set<StateNode> seen = new HashSet<>();
				seen.add(end);
				for (StateNode from = stateGraph.get(key(first, first.getInitial())); from != null && from.incoming.size() == 1 && seen.add(from); from = stateGraph.get(key(first, first.getInitial()))) {
					first = from.incoming.get(0);
				}
				result.add(first == last ? last : new FileChange(first.getInitial(), last.getFinal(), last.getSiloedItemId()));
			}
		}
		return result;
	}

	private static StateId<IVersionable> key(FileChange change, FileState state) {
		// the deleted states of all versionables are told apart by the versionable
		return state.isValidStateId() ? state.getStateId() : StateId.getDeletedState(change.getItemId());
	}

	/** @return the net changes of one versionable */
	public List<FileChange> getChanges(SiloedItemId<IVersionable> item) {
		List<FileChange> result = new ArrayList<>();
		for (FileChange change : getChanges()) {
			if (change.getSiloedItemId().equals(item)) {
				result.add(change);
			}
		}
		return result;
	}
}
