/*
 * Gathers a deliver request: workspace, component or change-set/baseline deliveries plus optional
 * dilemma handlers and options. validate first requires at least one of the three delivery arrays
 * to be non-empty. It then has each delivery entry and each supplied handler validate itself,
 * adding its own field name to the prefixes so that nested checks are labeled by where they sit.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public final class ParmsDeliver implements IValidatingParameterWrapper {
	/**
	 * Requires at least one of deliverWorkspaces, deliverComponents or deliverChangeSetsOrBaselines.
	 */
	public ParmsDeliverWorkspace[] deliverWorkspaces;

	/**
	 * Requires at least one of deliverWorkspaces, deliverComponents or deliverChangeSetsOrBaselines.
	 */
	public ParmsDeliverComponents[] deliverComponents;

	/**
	 * Requires at least one of deliverWorkspaces, deliverComponents or deliverChangeSetsOrBaselines.
	 */
	public ParmsDeliverChangeSetsOrBaselines[] deliverChangeSetsOrBaselines;
	
	/**
	 * This handler is optional; when it is present it is validated with the name
	 * deliverDilemmaHandler added to the prefixes.
	 */
	public ParmsDeliverDilemmaHandler deliverDilemmaHandler;
	
	public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
	
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	
	public ParmsUpdateDilemmaHandler updateDilemmaHandler;
	
	public ParmsStructuredResultOptions structuredResultOptions;
	
	public ParmsPreOperationRefresh preoperationRefresh;
	
	/**
	 * Optional 
	 */
	public ParmsDeliveryRequiresHistoryReorderingDilemmaHandler deliveryRequiresHistoryReorderingDilemmaHandler;

    /**
	 * Optional Defaults to false
	 * <p>
     * Indicates whether or not to automatically handle required 'release' operations
	 */
	public Boolean autoReleaseLocks = false;

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		// For example, an empty deliverWorkspaces, a null deliverComponents and one
		// deliverChangeSetsOrBaselines entry passes. If all three arrays are null or have length
		// 0, an IllegalArgumentException is thrown before any nested validation runs.
		if ((deliverWorkspaces == null || deliverWorkspaces.length < 1) && (deliverComponents == null || deliverComponents.length < 1)
				&& (deliverChangeSetsOrBaselines == null || deliverChangeSetsOrBaselines.length < 1)) {
			throw new IllegalArgumentException("At least one of deliverWorkspaces, deliverComponents, or deliverChangeSetsOrBaselines parameters need to be set"); //$NON-NLS-1$
		}
		if (deliverWorkspaces != null) {
			for (int i=0; i<deliverWorkspaces.length; ++i) {
				// Elements get the array name but not their index i as a prefix, so a failing
				// entry is labeled only by its array.
				deliverWorkspaces[i].validate(requestName, prefixes, "deliverWorkspaces");
			}	
		}
		if (deliverComponents != null) {
			for (int i=0; i<deliverComponents.length; ++i) {
				deliverComponents[i].validate(requestName, prefixes, "deliverComponents");
			}	
		}
		if (deliverChangeSetsOrBaselines != null) {
			for (int i=0; i<deliverChangeSetsOrBaselines.length; ++i) {
				deliverChangeSetsOrBaselines[i].validate(requestName, prefixes, "deliverChangeSetsOrBaselines");
			}	
		}
		// Each optional handler from here on is validated only when it is set; a null one is
		// skipped.
		if (deliverDilemmaHandler != null) {
			deliverDilemmaHandler.validate(requestName, prefixes, "deliverDilemmaHandler"); //$NON-NLS-1$
		}
		if (pendingChangesDilemmaHandler != null) {
			pendingChangesDilemmaHandler.validate(requestName, prefixes, "pendingChangesDilemmaHandler"); //$NON-NLS-1$
		}
		if (outOfSyncInstructions != null) {
			outOfSyncInstructions.validate(requestName, prefixes, "outOfSyncInstructions"); //$NON-NLS-1$
		}
		if (sandboxUpdateDilemmaHandler != null) {
			sandboxUpdateDilemmaHandler.validate(requestName, prefixes, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
		}
		if (updateDilemmaHandler != null) {
			updateDilemmaHandler.validate(requestName, prefixes, "updateDilemmaHandler"); //$NON-NLS-1$
		}
		if (preoperationRefresh != null) {
			preoperationRefresh.validate(requestName, prefixes, "preoperationRefresh");
		}
	}

}
