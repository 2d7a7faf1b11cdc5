package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameter Wrapper class to hold the repository, project area and OSLC link type used to pick a project.
 */
public class ParmsProjectPickerInfo implements IValidatingParameterWrapper {

    public String repositoryUrl;
    public String projectAreaItemId; // Project area in which to search
    public String linkTypeID; // OSLC LinkTypeID
    public String linkTypeInstance; // selected Link instance, if any

    public String linkTypeLabel;
    public String linkTypeIcon;

    /**
     * Constructor for javabean compatibility
     */
    public ParmsProjectPickerInfo() {

    }

    @Override
    public void validate(String requestName, Object... parameterName) {
        // repositoryUrl, projectAreaItemId and linkTypeID are required. linkTypeInstance,
        // linkTypeLabel and linkTypeIcon may be null.
        ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");

        ParmValidation.requiredValue(projectAreaItemId, requestName, "projectAreaItemId");
        ParmValidation.requiredValue(linkTypeID, requestName, "linkTypeID");

    }
}
