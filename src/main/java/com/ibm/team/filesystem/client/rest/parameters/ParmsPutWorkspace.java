/*
 * Holds the inputs for changing a workspace's properties (name, description, read scope, owner,
 * flow targets, configuration and component hierarchy changes) and checks them in validate. Only
 * workspace must be present. Each other nested parameter object is validated by its own validate
 * method only when it is set, with its field name passed along so problems can be attributed to
 * it. Plain string fields such as name, description, the new owner fields and
 * exclusiveFileLockPatterns are not examined here.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsPutWorkspace implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public String name;
	public String description;
	public ParmsReadScope readScope;
	public String newOwnerItemId;
	public String newOwnerItemType;
	public ParmsWorkspace[] flowTargetsToRemove;
	public ParmsFlowTargetChange[] flowTargets;
	public ParmsWorkspace defaultIncomingFlowTarget;
	public ParmsWorkspace defaultOutgoingFlowTarget;
	public ParmsWorkspace currentIncomingFlowTarget;
	public ParmsWorkspace currentOutgoingFlowTarget;
	public ParmsConfigurationChanges configurationChanges;
	public String exclusiveFileLockPatterns;
	public ParmsComponentHierarchyChange componentHierarchyChanges;


	@Override
	public void validate(String operation, Object... parameterNames) {
		// The presence check runs before the next line dereferences workspace.
		ParmValidation.requiredValue(workspace, operation, parameterNames, "workspace");
		workspace.validate(operation, parameterNames, "workspace");

		if (readScope != null) {
			readScope.validate(operation, parameterNames, "readScope");
		}

		if (flowTargetsToRemove != null) {
			for (int i = 0; i < flowTargetsToRemove.length; i++) {
				// Within a present array, every element must be non-null; the index i travels with
				// the field name so the failing element's position reaches error reporting.
				ParmValidation.requiredValue(flowTargetsToRemove[i], operation, parameterNames, "flowTargetsToRemove", i); 
				flowTargetsToRemove[i].validate(operation, parameterNames, "flowTargetsToRemove", i); 
			}
		}

		if (flowTargets != null) {
			for (int i = 0; i < flowTargets.length; i++) {
				ParmValidation.requiredValue(flowTargets[i], operation, parameterNames, "flowTargets", i); 
				flowTargets[i].validate(operation, parameterNames, "flowTargets", i); 
			}
		}

		// Flow target and change objects are optional, and a null field is simply skipped.
		if (defaultIncomingFlowTarget != null) {
			defaultIncomingFlowTarget.validate(operation, parameterNames, "defaultIncomingFlowTarget"); 
		}

		if (defaultOutgoingFlowTarget != null) {
			defaultOutgoingFlowTarget.validate(operation, parameterNames, "defaultOutgoingFlowTarget"); 
		}
		
		if (currentIncomingFlowTarget != null) {
			currentIncomingFlowTarget.validate(operation, parameterNames, "currentIncomingFlowTarget"); 
		}

		if (currentOutgoingFlowTarget != null) {
			currentOutgoingFlowTarget.validate(operation, parameterNames, "currentOutgoingFlowTarget"); 
		}

		if (configurationChanges != null) {
			configurationChanges.validate(operation, parameterNames, "configurationChanges"); 
		}
		
		if (componentHierarchyChanges != null) {
			componentHierarchyChanges.validate(operation, parameterNames, "componentHierarchyChanges"); 
		}
	}

}
