// Stand-in for the file system common library: the files, folders and links to load, and the state of the configuration they come from.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.internal.dto.SynchronizationTime;

import java.util.ArrayList;
import java.util.List;

public class LoadTree {
	private SynchronizationTime configurationState;
	private long workspaceComponentState;
	private Inaccessible inaccessible;
	private final List<FileAreaUpdate> fileAreaUpdates = new ArrayList<>();

	public SynchronizationTime getConfigurationState() {
		return configurationState;
	}

	public void setConfigurationState(SynchronizationTime configurationState) {
		this.configurationState = configurationState;
	}

	public long getWorkspaceComponentState() {
		return workspaceComponentState;
	}

	public void setWorkspaceComponentState(long workspaceComponentState) {
		this.workspaceComponentState = workspaceComponentState;
	}

	public Inaccessible getInaccessible() {
		return inaccessible;
	}

	public void setInaccessible(Inaccessible inaccessible) {
		this.inaccessible = inaccessible;
	}

	public List<FileAreaUpdate> getFileAreaUpdates() {
		return fileAreaUpdates;
	}
}
