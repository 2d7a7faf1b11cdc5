// Stand-in for the file system common library: a state in the graph of a configuration change, with the changes reaching it.
package com.ibm.team.filesystem.common.changemodel;

import java.util.ArrayList;
import java.util.List;

public class StateNode {
	private final FileState state;
	final List<FileChange> incoming = new ArrayList<>();
	final List<FileChange> outgoing = new ArrayList<>();
	final List<FileChange> merges = new ArrayList<>();

	StateNode(FileState state) {
		this.state = state;
	}

	public FileState getState() {
		return state;
	}

	/** @return the changes that end in this state */
	public List<FileChange> getActiveIncoming() {
		return incoming;
	}

	/** @return the changes whose initial state was merged into this state */
	public List<FileChange> getMerges() {
		return merges;
	}
}
