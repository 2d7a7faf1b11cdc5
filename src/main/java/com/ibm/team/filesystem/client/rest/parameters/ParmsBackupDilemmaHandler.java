/*
 * Backup settings: an enabled flag that starts as true and two optional limits, which validate
 * requires to be positive when they are given.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;

public class ParmsBackupDilemmaHandler implements IParameterWrapper
{
    public boolean backupEnabled = true;
    public Integer preferredShedLifespan;
    public Integer maxFileSize;

    public void validate(String requestName, Object... parameterName)
    {
        // A null value leaves the limit unset. Zero or a negative value throws
        // IllegalArgumentException naming the request, the full parameter name and the value; for
        // example, a maxFileSize of 0 fails while 1 passes. The null test runs first, so unboxing
        // never sees null.
        if (preferredShedLifespan != null && preferredShedLifespan <= 0) {
            throw new IllegalArgumentException(NLS.bind("Request {0} has invalid {1}.  Value {2} must be greater than 0", requestName, new Object[] {ParmValidation.getParameterName(parameterName, "preferredShedLifespan"), preferredShedLifespan})); //$NON-NLS-1$
        }
        
        if (maxFileSize != null && maxFileSize <= 0) {
            throw new IllegalArgumentException(NLS.bind("Request {0} has invalid {1}.  Value {2} must be greater than 0", requestName, new Object[] {ParmValidation.getParameterName(parameterName, "maxFileSize"), maxFileSize})); //$NON-NLS-1$
        }
    }
}
