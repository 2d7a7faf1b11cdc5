/*
 * Parameters for finding artifacts linked to versionables, either as versionable descriptors or as
 * full resource paths in one repository. validate requires a gc context, a non-empty list of link
 * options each INCOMING_LINKS or OUTGOING_LINKS, exactly one non-empty source list, and the
 * repository URI. It then checks each element of the chosen list, canonicalising paths in place.
 * getVersionableHandles turns the versionable descriptors into handles for the given repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;

public class ParmsGetRelatedArtifacts implements IValidatingParameterWrapper {

    public String gcContext; // gc context that is provided per request.

    /**
     * At most one of fullResourcePaths and versionables may be non-empty; validate enforces this.
     */
    public String[] fullResourcePaths = null;

    public ParmsVersionableWithState[] versionables = null;
    public String repositoryURI = null;
    public String[] options = null;
    
    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(gcContext, opName, path, "gcContext"); //$NON-NLS-1$

        // Validate 'options'
        if(options == null || options.length < 1) {
            throw new IllegalArgumentException("'options' can not be null or empty"); //$NON-NLS-1$
        }
        // Any value other than the two link names throws, so options of INCOMING_LINKS and
        // OUTGOING_LINKS passes while a single lowercase incoming_links fails.
        for(String option : options) {
            if(!option.equals("INCOMING_LINKS") && !option.equals("OUTGOING_LINKS")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new IllegalArgumentException("Provideds 'options' are not valied. See IFilesystemRestClient.Related_Artifacts_Incoming and IFilesystemRestClient.Related_Artifacts_Outgoing."); //$NON-NLS-1$
            }
        }

        // Validate 'versionables' or 'fullResourcePaths'
        if((versionables == null || versionables.length < 1) && (fullResourcePaths == null || fullResourcePaths.length < 1)) {
            throw new IllegalArgumentException("One of the parameters 'versionables' or 'fullResourcePaths' must not be null or empty."); //$NON-NLS-1$
        }
        // Together with the check above, exactly one list must be non-empty: two versionables with
        // null paths pass, while one versionable plus one path throws.
        if(versionables != null && versionables.length > 0 && fullResourcePaths != null && fullResourcePaths.length > 0) {
            throw new IllegalArgumentException("Out of 'versioanbles' and 'fullResourcePaths' only one parameter can be specified."); //$NON-NLS-1$
        }

        // Validate 'repositoryURI'
        ParmValidation.requiredValue(repositoryURI, opName, path, "repositoryURI"); //$NON-NLS-1$

        // The branch is chosen by whether versionables is non-empty; otherwise the earlier checks
        // guarantee fullResourcePaths holds at least one path.
        if(versionables != null && versionables.length >= 1) {
            ParmValidation.requiredValue(versionables, opName, path, "versionables"); //$NON-NLS-1$
            for(int i = 0; i < versionables.length; i++) {
                ParmsVersionableWithState versionable = versionables[i];
                versionable.validate(opName, path, "versionables", i); //$NON-NLS-1$
            }
        } else {
            ParmValidation.requiredArray(fullResourcePaths, opName, path, "fullResourcePaths"); //$NON-NLS-1$
            for(int i = 0; i < fullResourcePaths.length; i++) {
                // Each path is overwritten in place with its canonical form, so the caller's array
                // is changed by validate.
                fullResourcePaths[i] = ParmValidation.validCanonicalPath(fullResourcePaths[i], opName, path, "fullResourcePaths", i); //$NON-NLS-1$
            }
        }
    }

    /**
     * Convenient method: resolves the handles of the 'versionables' in the given repository.
     * @param repo the repository the versionables belong to
     * @return the versionable handles
     * @throws TeamRepositoryException if 'versionables' is not assigned
     */
    public IVersionableHandle[] getVersionableHandles(ITeamRepository repo) throws TeamRepositoryException {
        // Only a null versionables throws; an empty array gives a zero-length result, and handles
        // come out in the same order as the descriptors.
        if(versionables == null) {
            throw new TeamRepositoryException("The parameter 'versionables' is not assigned."); //$NON-NLS-1$
        }
        IVersionableHandle[] handles = new IVersionableHandle[versionables.length];
        for(int i = 0; i < versionables.length; i++) {
            handles[i] = versionables[i].getVersionableHandle(repo);
        }
        return handles;
    }
}
