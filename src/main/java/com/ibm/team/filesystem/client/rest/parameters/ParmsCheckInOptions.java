package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

/**
 * Commit mode and upload concurrency for a check-in.
 */
public class ParmsCheckInOptions implements IValidatingParameterWrapper {
	/**
	 * REQUIRED. Determines whether a commit should upload
	 * all necessary data before committing (false) or commit in several phases
	 * (true).
	 */
    public Boolean allowNonAtomicCommit;
    /**
     * Number of uploads we should do at a time.  This parameter must be
     * supplied when allowNonAtomicCommit is true.  It must be 1 or more.
     */
    public int numberOfUploads;
    
	@Override
	public void validate(String reqName, Object... pname) {
		ParmValidation.requiredValue(allowNonAtomicCommit, reqName, pname, "allowNonAtomicCommit"); //$NON-NLS-N$
		// Unboxing is safe only because requiredValue rejected null first.
		if (allowNonAtomicCommit.booleanValue()) {
			if (numberOfUploads < 1) {
				throw new IllegalArgumentException( NLS.bind(Messages.ParmsCheckInOptions_0, ParmValidation.getParameterName(pname, "numberOfUploads"), reqName, numberOfUploads));
			}
		} else {
			// When the commit is atomic, the count is overwritten so any supplied value is ignored
			// and uploads are not limited.
			numberOfUploads = Integer.MAX_VALUE;
		}
	}	
}
