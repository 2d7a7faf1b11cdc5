package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Parameters for a request to set the versionable permissions for an array of files
 */
public class ParmsSetVersionablePermissionsRequest implements IValidatingParameterWrapper {
    
    /**
     * The repository to execute the request on
     */
    public String repositoryUrl;
    
    /**
     * The uuid of the component to operate on
     */
    public String componentItemId;
    
    /**
     * The versionables to set the permissions of.
     */
    public ParmsVersionable[] versionables;
    
    /**
     * The item handle that provides the read context for this request
     */
    public ParmsItemHandle readContext;

    
    /**
     * The content seed to use (if there are any new files that need to be set as executable)
     */
    public ParmsComponentSeed seed;

    
    @Override
    public void validate(String requestName, Object... path) {
        // Only presence is checked for these two strings; componentItemId is parsed later by
        // getComponentHandle.
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl"); //$NON-NLS-1$
        ParmValidation.requiredValue(componentItemId, requestName, path, "componentItemId"); //$NON-NLS-1$
        // The array check runs before the loop, which iterates versionables and would fail on
        // null.
        ParmValidation.requiredArray(versionables, requestName, path, "versionable"); //$NON-NLS-1$
        for(ParmsVersionable versionable : versionables){
            // Each element is validated with the fixed path "versionables","versionable", with no
            // index, so an error does not say which entry failed.
            versionable.validate(requestName, path, "versionables","versionable"); //$NON-NLS-1$
        }
        // readContext and seed are optional; they are validated only when supplied.
        if (readContext != null) {
            readContext.validate(requestName, path, "readContext"); //$NON-NLS-1$
        }
        if (seed != null) {
            seed.validate(requestName, path, "seed"); //$NON-NLS-1$
        }
    }
    
    /**
     * Unlike the other handle getters here, no repository is passed to createItemHandle; the id
     * must parse as a UUID.
     */
    public IComponentHandle getComponentHandle(){
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentItemId), null);
    }

    /**
     * Result keeps the order and length of versionables, one handle per entry, with index i
     * mapping to index i.
     */
    public IVersionableHandle[] getVersionableHandles(ITeamRepository repository) throws TeamRepositoryException{
        IVersionableHandle[] result = new IVersionableHandle[versionables.length];
        for(int i=0; i<versionables.length; i++){
            result[i] = versionables[i].getVersionableHandle(repository);
        }
        return result;
    }
}
