package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Add, remove or replace a component
 */
public final class ParmsComponentChange implements IParameterWrapper
{
    public String cmd;
    
    /**
     * One of componentItemId or name must be provided for add, componentItemId must be provided for remove 
     */
    public String componentItemId;

    /**
     * Only relevant for an add operation for which it is used to name a component to be created.  Must not be supplied for remove
     */
    public String name;
    
    /**
     * Needed to seed a component - must be supplied for replace, disallowed if remove operation or if name is specified.
     */
    public ParmsComponentSeed seed;
    
    /**
     * cmd is checked against the three commands before branching, so the final else handles
     * "replaceComponent".
     */
    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.inEnum(cmd, requestName, new String[]{"addComponent","removeComponent","replaceComponent"}, parameterName, "cmd");
        
        // Adding needs exactly one of componentItemId (an existing component) or name (a new
        // component). A seed is only allowed together with componentItemId.
        if (cmd.equals("addComponent"))
        {
            if (componentItemId == null && name == null)
            {
                throw new IllegalArgumentException("The component to be added must be identified by its id or given a name for a new component");
            }
            if (componentItemId != null && name != null)
            {
                throw new IllegalArgumentException("Only 1 of componentItemId and name may be supplied");
            }
            if (name != null && seed != null)
            {
                throw new IllegalArgumentException("A seed can not be supplied for a component being created");
            }
        }
        else if (cmd.equals("removeComponent"))
        {
            // Removal takes the id alone: a seed or a name is rejected.
            ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
            if (seed != null)
            {
                throw new IllegalArgumentException("A seed can not be supplied for component removal");
            }
            if (name != null)
            {
                throw new IllegalArgumentException("A name can not be supplied for component removal");
            }
        }
        else
        {
            // Replacement needs both the id and a seed, and no name.
            ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
            ParmValidation.requiredValue(seed, requestName, parameterName, "seed");
            if (name != null)
            {
                throw new IllegalArgumentException("A name can not be supplied for component replacement");
            }
        }
        // The seed's own fields are checked after the command rules, so an error in those rules is
        // reported first.
        if (seed != null)
        {
            seed.validate(requestName, parameterName, "seed");
        }
    }
}
