package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for a request to do anything repository-scoped
 */
public final class ParmsTeamRepository implements IValidatingParameterWrapper {

    /**
     * The repository to execute the request on
     */
    public String repositoryUrl;

    @Override
    public void validate(String type, Object... path) {
        // Only the presence of repositoryUrl is checked, not its format.
        ParmValidation.requiredValue(repositoryUrl, type, path, "repositoryUrl"); //$NON-NLS-1$
    }
}
