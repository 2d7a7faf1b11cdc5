/*
 * Holds the options for refreshing Eclipse workspace shareables: a flag for opening named projects
 * and a list of paths. Callers set it either through the varargs constructor or through the empty
 * constructor plus the public fields, then call validate, which checks each path entry.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Parameter bean for refreshing eclipse workspace shareables
 * 
 */
public final class ParmsRefreshEclipseWorkspace implements IParameterWrapper {

    /**
     * Open eclipse closed projects
     */
    public boolean openNamedEclipseProjects;

    /**
     * shareables
     */
    public String[] paths;

    /**
     * Creates the parms
     * 
     * @param openNamedEclipseProjects
     * @param paths
     */
    public ParmsRefreshEclipseWorkspace(boolean openNamedEclipseProjects, String... paths) {
        this.openNamedEclipseProjects = openNamedEclipseProjects;
        // The varargs array is stored as passed, so a call with no paths gives an empty array
        // rather than null.
        this.paths = paths;
    }

    /**
     * Leaves the flag false and paths null until the fields are assigned.
     */
    public ParmsRefreshEclipseWorkspace() {
    }

    public void validate(String commandName) {
        // A null array passes without any check; only its individual entries are validated.
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                // Each entry goes with its index, so entry 2 is checked as paths element 2.
                ParmValidation.requiredValue(paths[i], commandName, "paths", i); //$NON-NLS-1$
            }
        }
    }
}
