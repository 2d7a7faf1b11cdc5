// Stand-in for the file system common library: what to change on disk to undo local deletions, and the state of the configuration.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.internal.dto.SynchronizationTime;

public class LocalChangeUndoReport {
	private FileAreaUpdateReport2 updates;
	private SynchronizationTime configurationState;
	private Inaccessible inaccessible;

	public FileAreaUpdateReport2 getUpdates() {
		return updates;
	}

	public void setUpdates(FileAreaUpdateReport2 updates) {
		this.updates = updates;
	}

	public SynchronizationTime getConfigurationState() {
		return configurationState;
	}

	public void setConfigurationState(SynchronizationTime configurationState) {
		this.configurationState = configurationState;
	}

	public Inaccessible getInaccessible() {
		return inaccessible;
	}

	public void setInaccessible(Inaccessible inaccessible) {
		this.inaccessible = inaccessible;
	}
}
