/*
 * Holds the direction chosen for each kind of workspace-update dilemma as a public string field,
 * and validate() makes the set usable. validate() first replaces every null field with a default,
 * then checks twelve of the fields against short lists of allowed words through
 * ParmValidation.inEnum. Because the defaults are written before any check runs, an omitted field
 * never reaches a check as null. After validate() returns, every field holds a value, so
 * validate() has to run before the fields are read.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsWorkspaceUpdateDilemmaHandler implements IParameterWrapper {
	/**
	 * Each field is a direction word such as "fail", "cancel", "continue" or, for some fields,
	 * "no"; null means the caller left it out.
	 */
	public String staleDataDirection;
	public String disconnectedComponentsDirection;
	public String componentFlowDirection;
	public String componentReplacementCandidatesDirection;
	public String activeChangeSetsDirection;
	public String activeChangeSetsComponentDirection;
	public String activeChangeSetsOverlapDirection;
	public String portInProgressDirection;
	public String gapDirection;
	public String nWayConflictDirection;
	public String noBackupBaselineDirection;
	public String multipleParticipantsDirection;
	public String componentInMultipleHierarchiesDirection;
	public String inaccessibleComponentsNotInSeedDirection;
	
	/**
	 * Mutates this object: the requestName and the parameterName varargs are passed unchanged to
	 * each inEnum call, together with a label for the field being checked.
	 */
	public void validate(String requestName, Object ... parameterName) {
		if(staleDataDirection == null) { //Omitted directions get a default value
			staleDataDirection = "fail";
		}
		if(disconnectedComponentsDirection == null) {
			disconnectedComponentsDirection = "fail";
		}
		if(componentFlowDirection == null) {
			componentFlowDirection = "fail";
		}
		if(componentReplacementCandidatesDirection == null) {
			componentReplacementCandidatesDirection = "fail";
		}
		if(activeChangeSetsDirection == null) {
			activeChangeSetsDirection = "fail";
		}
		if(activeChangeSetsComponentDirection == null) {
			// This is the only default that is not "fail"; an omitted
			// activeChangeSetsComponentDirection becomes "continue".
			activeChangeSetsComponentDirection = "continue";
		}
		if(activeChangeSetsOverlapDirection == null) {
			activeChangeSetsOverlapDirection = "fail";
		}
		if(gapDirection == null) {
			gapDirection = "fail";
		}
		if(nWayConflictDirection == null) {
			nWayConflictDirection = "fail";
		}
		if(portInProgressDirection == null) {
			portInProgressDirection = "fail";
		}
		if(noBackupBaselineDirection == null) {
			noBackupBaselineDirection = "fail";
		}
		if(multipleParticipantsDirection == null) {
			multipleParticipantsDirection = "fail";
		}
		
		if(componentInMultipleHierarchiesDirection == null) {
			componentInMultipleHierarchiesDirection = "fail";
		}
		
		if(inaccessibleComponentsNotInSeedDirection == null) {
			inaccessibleComponentsNotInSeedDirection = "fail";
		}
		
		// These three fields accept only "fail", "cancel" or "continue", so a value of "no" falls
		// outside their lists. Example: staleDataDirection = "no" is not in the list, while null
		// was already turned into "fail" above and passes.
		ParmValidation.inEnum(staleDataDirection, requestName, new String[]{"fail", "cancel", "continue"}, parameterName, "staleDateDirection");
		ParmValidation.inEnum(disconnectedComponentsDirection, requestName, new String[]{"fail", "cancel", "continue"}, parameterName, "disconnectedComponentsDirection");
		ParmValidation.inEnum(portInProgressDirection, requestName, new String[]{"fail", "cancel", "continue"}, parameterName, "portInProgressDirection");
		
		// From here through gapDirection the lists also include "no". Example: gapDirection = "no"
		// is in the list, and an omitted gapDirection became "fail", which is in it too.
		ParmValidation.inEnum(componentFlowDirection, requestName, new String[]{"fail", "cancel", "continue", "no"}, parameterName, "componentFlowDirection");
		ParmValidation.inEnum(componentReplacementCandidatesDirection, requestName, new String[]{"fail", "cancel", "continue", "no"}, parameterName, "componentReplacementCandidatesDirection");
		ParmValidation.inEnum(activeChangeSetsDirection, requestName, new String[]{"fail", "cancel", "continue", "no"}, parameterName, "activeChangeSetsDirection");
		ParmValidation.inEnum(activeChangeSetsOverlapDirection, requestName, new String[]{"fail", "cancel", "continue", "no"}, parameterName, "activeChangeSetsOverlapDirection");
		ParmValidation.inEnum(gapDirection, requestName, new String[]{"fail", "cancel", "continue", "no"}, parameterName, "gapDirection");
		// noBackupBaselineDirection goes back to the three-word list without "no".
		ParmValidation.inEnum(noBackupBaselineDirection, requestName, new String[]{"fail", "cancel", "continue"}, parameterName, "noBackupBaselineDirection");
		// This list also accepts "no"; it holds the same words as the lists above that include
		// "no", only in a different order.
		ParmValidation.inEnum(multipleParticipantsDirection, requestName, new String[]{"fail", "no", "cancel","continue"}, parameterName, "multipleParticipantsDirection");
		ParmValidation.inEnum(componentInMultipleHierarchiesDirection, requestName, new String[]{"fail", "cancel","continue"}, parameterName, "componentInMultipleHierarchiesDirection");
		ParmValidation.inEnum(inaccessibleComponentsNotInSeedDirection, requestName, new String[]{"fail", "cancel","continue"}, parameterName, "inaccessibleComponentsNotInSeedDirection");

	}
	
}
