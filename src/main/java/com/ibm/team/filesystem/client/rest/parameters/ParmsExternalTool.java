package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.operations.DelegatingFileContentMerger;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

import org.eclipse.osgi.util.NLS;

/**
 * An external merge tool and the policy that decides which files it applies to.
 */
public class ParmsExternalTool implements IValidatingParameterWrapper {

	private static final String ALWAYS = "always";
	private static final String NEVER = "never";
	private static final String INCLUSIVE = "inclusive";
	private static final String EXCLUSIVE = "exclusive";
	
	public String externalTool;
	public String policy;
	public String filePatterns;

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		// These checks are made without the prefixes, so their error messages do not include the
		// parent path.
		ParmValidation.requiredNonNull(externalTool, requestName, "externalTool" ); //$NON-NLS-1$
		ParmValidation.requiredNonNull(policy, requestName, "policy" ); //$NON-NLS-1$
		
		// The policy match ignores case, so "Always" is accepted; matches relies on the same
		// comparisons.
		if(!ALWAYS.equalsIgnoreCase(policy)
		   && !NEVER.equalsIgnoreCase(policy)
		   && !INCLUSIVE.equalsIgnoreCase(policy)
		   && !EXCLUSIVE.equalsIgnoreCase(policy) ) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_11, policy));
				
		}
	}

	/**
	 * Returns true if Change Conflict policy matches provided filename. 
	 * @param filename
	 * @return whether the policy applies to the file
	 */
	public boolean matches(String filename) {
		if(ALWAYS.equalsIgnoreCase(policy)) {
			return true;
		}

		if(NEVER.equalsIgnoreCase(policy)) {
			return false;
		}
		
		// Any policy other than always or never is treated as a pattern match: inclusive applies
		// the tool to matching files, and exclusive passes false for the other case.
		return DelegatingFileContentMerger.filenameMatches(filePatterns, filename, INCLUSIVE.equalsIgnoreCase(policy));
	}
}
