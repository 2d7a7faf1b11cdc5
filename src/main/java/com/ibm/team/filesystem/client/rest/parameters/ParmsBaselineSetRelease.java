package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Request parameters that pair a baseline set, called snapshot in messages, with a release item
 * handle. Each is checked for presence before its own validate runs, so neither nested call sees
 * null.
 */
public final class ParmsBaselineSetRelease implements IValidatingParameterWrapper {
	public ParmsBaselineSet baselineSet;
	public ParmsItemHandle release;
	
	public ParmsBaselineSetRelease() {
	}

	@Override
	public void validate(String reqName, Object... path) {
        ParmValidation.requiredValue(baselineSet, reqName, path, "snapshot");
        baselineSet.validate(reqName, path, "snapshot");
        
        ParmValidation.requiredValue(release, reqName, path, "release");
        release.validate(reqName, path, "release");
	}
}
