/*
 * Parameters for reading a workspace, plus optional flags for which extra details to include.
 * validate requires the workspace and checks it, then sets every flag left null to FALSE. After a
 * successful validate all seven flags are non-null, so later code can unbox them directly.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsGetWorkspace implements IValidatingParameterWrapper {
	
	public ParmsWorkspace workspace;
	public Boolean refresh;
	public Boolean includeComponents;
	public Boolean includeFlowTargets;
	public Boolean includeComponentOwner;
	public Boolean includeComponentReadScope;
	public Boolean includeComponentHierarchy;
	public Boolean includeSandboxSubfolder;
	
	public ParmsGetWorkspace() {
	}
	
	/**
	 * Sets only two flags; the others stay null until validate makes them FALSE.
	 */
	public ParmsGetWorkspace(ParmsWorkspace ws, boolean includeComponents, boolean includeFlowTargets) {
		this.workspace = ws;
		this.includeComponents = includeComponents;
		this.includeFlowTargets = includeFlowTargets;
	}

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(this.workspace, opName, path, "workspace"); //$NON-NLS-1$
		this.workspace.validate(opName, path, "workspace"); //$NON-NLS-1$
		
		// validate changes the object: each flag left null is set to FALSE here, so callers do not
		// need their own defaults.
		if (this.refresh == null) {
			this.refresh = Boolean.FALSE;
		}
		
		if (this.includeComponents == null) {
			this.includeComponents = Boolean.FALSE;
		}
		
		if (this.includeFlowTargets == null) {
			this.includeFlowTargets = Boolean.FALSE;
		}
		
		if (this.includeComponentOwner == null) {
			this.includeComponentOwner = Boolean.FALSE;
		}
		
		if (this.includeComponentReadScope == null) {
			this.includeComponentReadScope = Boolean.FALSE;
		}
		
		if (this.includeComponentHierarchy == null) {
			this.includeComponentHierarchy = Boolean.FALSE;
		}
		
		if (this.includeSandboxSubfolder == null) {
			this.includeSandboxSubfolder = Boolean.FALSE;
		}
	}
}
