package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Parameters for an instruction on how to handle a merge
 */
public final class ParmsStorageMergerInstructions implements IParameterWrapper {

    /**
     * the full relative file path
     */
    public String filePath;

    /**
     * the file's content type identifier
     */
    public String contentType;

    /**
     * Only presence is checked; the content of either string is not checked.
     */
    public void validate(String type, Object... parameterName) {
        ParmValidation.requiredValue(filePath, type, parameterName, "filePath"); //$NON-NLS-1$
        ParmValidation.requiredValue(contentType, type, parameterName, "contentType"); //$NON-NLS-1$
    }
}
