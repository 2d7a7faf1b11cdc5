package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

import java.nio.charset.Charset;

public class ParmsEncodingErrorInstructions implements IValidatingParameterWrapper {
	public String sandboxPath;
	public String filePath;
	public Boolean ignoreEncoding;
	public String encoding;
	public Boolean skipFile;
	
	/**
	 * Called to validate the content of this object.
	 * @param requestName - The name of the request
	 * @param parentNames - An array of parent names
	 */
    public void validate(String requestName, Object... parentNames) {
        // check to see if the required parameters have been passed
		ParmValidation.requiredValue(sandboxPath, requestName, parentNames, "sandboxPath"); //$NON-NLS-1$
		// The sandbox is made canonical first because filePath is resolved relative to it.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parentNames, "sandboxPath"); //$NON-NLS-1$

		ParmValidation.requiredValue(filePath, requestName, parentNames, "filePath"); //$NON-NLS-1$
		filePath = ParmValidation.validRelativeCanonicalPath(sandboxPath, filePath, requestName, parentNames, "filePath"); //$NON-NLS-1$
    	
    	// make sure that exactly one of those 3 exists.
    	if((ignoreEncoding == null) && (encoding == null) && (skipFile == null)) {
    		throw new IllegalArgumentException("One of ignoreEncoding or encoding or skipFile must be specified");
    	}
    	else
    	{
    		// This rejects every pair of options, so, together with the check above, exactly one
    		// must be set.
    		if(((ignoreEncoding != null) && ((encoding != null) || (skipFile != null))) ||
    				((encoding != null) && (skipFile != null)))
    		{
    			throw new IllegalArgumentException("Only one of ignoreEncoding, encoding and skipFile can be specified");
    		}
    	}
		// The charset name is checked for support on this JVM; an illegal name makes isSupported
		// throw IllegalCharsetNameException instead.
		if (encoding != null && !Charset.isSupported(encoding)) {
			throw new IllegalArgumentException(NLS.bind("{0} is not a known encoding", encoding)); //$NON-NLS-1$
		}
    }
}
