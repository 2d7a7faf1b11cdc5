/*
 * Collects one check-in request made of versionable, path and component sub-requests, plus
 * optional out-of-sync, dilemma, refresh and option settings, and validates the whole tree. At
 * least one of the three sub-request arrays must hold an element. Every element is then validated
 * with the array name and its index added to the path, and each optional setting is validated only
 * when it is supplied.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsCheckInChanges implements IValidatingParameterWrapper {
	
	public ParmsCheckInVersionablesRequest[] versionables;
	public ParmsCheckInShareablesRequest[] paths;
	public ParmsCheckInComponentRequest[] components;
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	public ParmsUpdateDilemmaHandler updateDilemmaHandler;
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	public ParmsCommitDilemmaHandler commitDilemmaHandler;
	public ParmsPreOperationRefresh preoperationRefresh;
	public ParmsCheckInOptions checkInOptions;

	@Override
	public void validate(String reqName, Object... pname) {
		// Null and empty arrays count the same. For example, versionables of length 0 with paths
		// null and components null throws, while a single paths element alone passes this check.
		if (((versionables == null) || (versionables.length == 0)) && 
			((paths == null) || paths.length == 0) && 
			(components == null || components.length == 0)) {
			throw new IllegalArgumentException(
					NLS.bind("Atleast 1 of versionables, paths or components must be specified for {0} in requset{1}.", //$NON-NLS-N$
					ParmValidation.getParameterName(pname), reqName));
		}
		if (versionables != null) {
			for (int i2 = 0; i2 < versionables.length; i2++) {
				// The index joins the path, so an error in the third entry is reported under
				// versionables and 2.
				versionables[i2].validate(reqName, pname, "versionables", i2);
			}
		}

		if (paths != null) {
			for (int i2 = 0; i2 < paths.length; i2++) {
				paths[i2].validate(reqName, pname, "paths", i2);
			}
		}

		if (components != null) {
			for (int i2 = 0; i2 < components.length; i2++) {
				components[i2].validate(reqName, pname, "components", i2);
			}
		}
		
		if (outOfSyncInstructions != null) {
			outOfSyncInstructions.validate(reqName, pname, "outOfSyncInstructions");
		}

		if (commitDilemmaHandler != null) {
			commitDilemmaHandler.validate(reqName, pname, "commitDilemmaHandler");
		}

		if (sandboxUpdateDilemmaHandler != null) {
			sandboxUpdateDilemmaHandler.validate(reqName, pname, "sandboxUpdateDilemmaHandler");
		}
		
		if (updateDilemmaHandler != null) {
			updateDilemmaHandler.validate(reqName, pname, "updateDilemmaHandler");
		}

		if (preoperationRefresh != null) {
			preoperationRefresh.validate(reqName, pname, "preoperationRefresh");
		}
		
		if (checkInOptions != null) {
			checkInOptions.validate(reqName, pname, "checkInOptions");
		}
	}
}
