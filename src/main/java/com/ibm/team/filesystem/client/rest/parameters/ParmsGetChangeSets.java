/*
 * Parameters for fetching change sets by id from one repository, with resolve settings and a flag
 * for linked items. validate requires the URL, the id array and the settings, then checks the
 * settings' own fields.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetChangeSets implements IValidatingParameterWrapper {
    public String repositoryUrl;
    public String[] changeSetItemIds;
    public ParmsResolveChangeSet settings;
    /**
     * A primitive, so it is false when not supplied, and validate does not check it.
     */
    public boolean includeLinked;

    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(repositoryUrl, opName, path, "repositoryUrl"); //$NON-NLS-1$
        ParmValidation.requiredArray(changeSetItemIds, opName, path, "changeSetItemIds"); //$NON-NLS-1$
        ParmValidation.requiredValue(settings, opName, path, "settings"); //$NON-NLS-1$
        settings.validate(opName, path, "settings"); //$NON-NLS-1$
    }
}
