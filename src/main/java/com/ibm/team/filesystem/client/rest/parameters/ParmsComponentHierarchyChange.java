package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

/**
 * A change to the content of a composite component, presenting a union of add and remove operations may be performed by this request
 */
public final class ParmsComponentHierarchyChange implements IValidatingParameterWrapper
{
    /**
     * The change set whose associated workspace contains both the parent and subcomponents - the target workspace 
     * of the operation is implied.
     */
    public String changeSetUuid;

    public String parentComponentUuid;
    
    public String[] subcomponentsToAddUuids;
    
    public String[] subcomponentsToRemoveUuids;

    /**
     * changeSetUuid is not checked here. At least one of the add or remove arrays must be
     * supplied.
     */
    @Override
    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(parentComponentUuid, requestName, parameterName, "parentComponentUuid");
        // A supplied array must still pass requiredArray. Leaving it null is the only way to omit
        // that side.
        if (subcomponentsToAddUuids != null)
        {
            ParmValidation.requiredArray(subcomponentsToAddUuids, requestName, parameterName, "subcomponentsToAddUuids");
        }
        if (subcomponentsToRemoveUuids != null)
        {
            ParmValidation.requiredArray(subcomponentsToRemoveUuids, requestName, parameterName, "subcomponentsToRemoveUuids");
        }
        // With both arrays null, the error names both parameters joined by ", " in one message,
        // bound with the request name.
        if (subcomponentsToAddUuids == null && subcomponentsToRemoveUuids == null)
        {
            String paramName1 = ParmValidation.getParameterName(parameterName, "subcomponentsToAddUuids");
            String paramName2 = ParmValidation.getParameterName(parameterName, "subcomponentsToRemoveUuids");
            StringBuilder params = new StringBuilder();
            params.append(paramName1);
            params.append(", ");
            params.append(paramName2);
            throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_REQUIRE_FROM_SET, params.toString(), new Object[]{requestName}));
        }
    }

}
