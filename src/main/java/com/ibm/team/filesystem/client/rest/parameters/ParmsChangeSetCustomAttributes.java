/*
 * Carries a change set's UUID, the URL of its repository, property values to set as custom
 * attributes and names of custom attributes to unset.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsChangeSetCustomAttributes implements IValidatingParameterWrapper {
    public String chnageSetUUID;

    public String repositoryUrl;

    public ParmsProperty[] setCustomAttrs;

    public String[] unsetCustomAttrs;


    /**
     * Only the UUID and the repository URL are required, and both are reported under the parameter
     * name changeset. The set and unset arrays are not examined, so either may be null.
     */
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(chnageSetUUID, requestName, path, "changeset");
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "changeset");
    }
}
