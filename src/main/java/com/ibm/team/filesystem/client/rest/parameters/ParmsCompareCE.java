package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for comparing change sets to change sets or components
 */
public final class ParmsCompareCE implements IValidatingParameterWrapper
{    
    /**
     * The first, or only context
     */
    public ParmsContext context1;
    
    /**
     * The second context to compare with - may be null if context1 is a workspace or history reference
     */
    public ParmsContext context2;
    
    /**
     * @deprecated use <code>includedComponents</code> instead
     */
    @Deprecated
    public String component;
    
    /**
     * The set of components included in the compare
     */
    public String[] includedComponents;

    
    public ParmsCompareCE()
    {
    }


    /**
     * Stores both contexts as given. Nothing is checked until validate runs.
     */
    public ParmsCompareCE(ParmsContext ctx1, ParmsContext ctx2)
    {
        context1 = ctx1;
        context2 = ctx2;
    }
    
    @Override
    public void validate(String requestName, Object... path)
    {
        // This must come before the next line, which dereferences context1.
        ParmValidation.requiredValue(context1, requestName, path, "context1");
        context1.validate(requestName, path, "context1");
        if (context2 != null)
        {
            context2.validate(requestName, path, "context2");
        }
        else
        {
            // With no second context, a compare is only accepted when context1.type is "workspace"
            // or "historyreference", in any letter case.
            ParmValidation.inEnumIgnoreCase(context1.type, requestName, new String[]{"workspace", "historyreference"}, path, "context1.type");
        }
    }

}
