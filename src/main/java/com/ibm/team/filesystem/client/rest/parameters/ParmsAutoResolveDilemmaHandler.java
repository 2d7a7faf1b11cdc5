/*
 * Holds handler settings for missing required changes and missing storage mergers, plus an
 * external tool name that validate leaves unchecked.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsAutoResolveDilemmaHandler implements IValidatingParameterWrapper
{

    public String missingRequiredChangesDilemmaHandler;
    public ParmsMissingStorageMergerDilemmaHandler missingStorageMergerDilemmaHandler;
    public String externalAutoResolveTool;

    @Override
    public void validate(String requestName, Object... path)
    {
        // A null handler defaults to "fail" and is then checked against continue, cancel and fail,
        // so validate mutates the object. The storage-merger handler is validated only when it is
        // set.
        if (missingRequiredChangesDilemmaHandler == null)
        {
            missingRequiredChangesDilemmaHandler = "fail";
        }
        ParmValidation.inEnum(missingRequiredChangesDilemmaHandler, requestName, new String[]{"continue", "cancel", "fail"}, path, "missingRequiredChangesDilemmaHandler");
        if (missingStorageMergerDilemmaHandler != null)
        {
            missingStorageMergerDilemmaHandler.validate(requestName, path, "missingStorageDilemmaHandler"); //$NON-NLS-1$
        }
    }

}
