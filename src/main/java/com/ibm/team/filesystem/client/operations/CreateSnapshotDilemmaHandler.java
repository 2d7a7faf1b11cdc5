/*
 * Lets snapshot creation proceed when change sets are active in the configuration or its
 * subcomponents, but fails when the whole hierarchy is not in the snapshot. One instance is
 * created lazily and shared, and getDefault_2 exposes it typed as CreateBaselineDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A dilemma handler for snapshotting.
 */
public class CreateSnapshotDilemmaHandler extends CreateBaselineDilemmaHandler {
	private static CreateSnapshotDilemmaHandler instance;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static CreateSnapshotDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new CreateSnapshotDilemmaHandler();
		}
		return instance;
	}
	
	public int activeChangeSetsInConfiguration(Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
		return IDilemmaHandler.CONTINUE;
	}
	
	@Override
	public int activeChangeSetsInSubcomponents(Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
		return IDilemmaHandler.CONTINUE;
	}
	
	/**
	 * The list is not inspected, so FAIL is returned for any input, including an empty list.
	 */
	public int entireHierarchyNotInSnapshot(List<ConfigurationFacade> missingConfigurations) {
		return IDilemmaHandler.FAIL;
	}

	/**
	 * Same object as getDefault, widened to the parent type.
	 */
	public static CreateBaselineDilemmaHandler getDefault_2() {
		return getDefault();
	}
}
