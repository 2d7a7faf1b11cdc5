/*
 * Describes property edits for one file inside a sandbox and checks them before use. validate
 * first requires both paths, then replaces sandboxPath with its canonical form and filePath with
 * one resolved against it. It then demands at least one change field, checks enumerated values,
 * and rejects mixing replacementProperties with propertyChanges or propertyRemovals. Finally it
 * checks each nested property and each OSLC link entry.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsResourcePropertyChange implements IParameterWrapper {

	public String sandboxPath;
	public String filePath;
	
	public String lineDelimiter;
	public String mimeType;

	public Boolean executable;
	
	public String linkType;
	public ParmsProperty[] propertyChanges;
	public String[] propertyRemovals;
	public ParmsProperty[] replacementProperties;
	
	public ParamsRemoveOSLCLink[] oslcLinksRemovals;
	public ParamsAddOSLCLink[] oslcLinksAdditions;
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
		ParmValidation.requiredValue(filePath, requestName, parameterName, "filePath");
		
		// Order matters: sandboxPath is canonicalized before filePath is resolved relative to it.
		// Both fields are overwritten, so validate changes the object it checks.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");
		filePath = ParmValidation.validRelativeCanonicalPath(sandboxPath, filePath, requestName, parameterName, "filePath");
		
		// A request with only the two paths set fails here; setting just executable=true, for
		// example, passes this check.
		if (lineDelimiter == null && mimeType == null && executable == null && linkType == null && propertyChanges == null && propertyRemovals == null && replacementProperties == null && oslcLinksRemovals == null && oslcLinksAdditions == null && oslcLinksRemovals == null && oslcLinksAdditions == null) {
			throw new IllegalArgumentException(NLS.bind("At least 1 of {0} or {1} or {2} or {3} or {4} or {5} or {6} or {7} or {8} must be specified in {9} request", ParmValidation.getParameterName(parameterName, "lineDelimiter"), new Object[] { ParmValidation.getParameterName(parameterName, "mimeType"), ParmValidation.getParameterName(parameterName, "linkType"), ParmValidation.getParameterName(parameterName, "propertyChanges"), ParmValidation.getParameterName(parameterName, "propertyRemovals"), ParmValidation.getParameterName(parameterName, "executable"), ParmValidation.getParameterName(parameterName, "replacementProperties"), ParmValidation.getParameterName(parameterName, "oslcLinksAdditions"), ParmValidation.getParameterName(parameterName, "oslcLinksRemovals"),  requestName }));
		}
		
		// lineDelimiter and linkType are optional, but when given each must be one of the listed
		// lowercase values, such as "crlf" or "directory".
		if (lineDelimiter != null) {
			ParmValidation.inEnum(lineDelimiter, requestName, new String[] { "platform", "lf", "crlf", "cr", "none" }, parameterName, "lineDelimiter");
		}
		
		if (linkType != null) {
			ParmValidation.inEnum(linkType, requestName, new String[] { "file", "directory" }, parameterName, "linkType");
		}

		// replacementProperties cannot be combined with propertyChanges or propertyRemovals; each
		// pairing is rejected with its own message naming both fields.
		if (propertyChanges != null && replacementProperties != null) {
			throw new IllegalArgumentException(NLS.bind("{0} and {1} can not be used together in request {2}", ParmValidation.getParameterName(parameterName, "propertyChanges"), new Object[] { ParmValidation.getParameterName(parameterName, "replacementProperties"),  requestName }));
		}
		
		if (propertyRemovals != null && replacementProperties != null) {
			throw new IllegalArgumentException(NLS.bind("{0} and {1} can not be used together in request {2}", ParmValidation.getParameterName(parameterName, "propertyRemovals"), new Object[] { ParmValidation.getParameterName(parameterName, "replacementProperties"),  requestName }));
		}
		
		// Each replacement entry validates itself under the replacementProperties name; a null
		// element would throw NullPointerException in this loop.
		if (replacementProperties != null) {
			ParmValidation.requiredArray(replacementProperties, requestName, "replacementProperties");
			for(ParmsProperty propertyChange : replacementProperties) {
				propertyChange.validate(requestName, parameterName, "replacementProperties");
			}
		}
		
		if (propertyChanges != null) {
			ParmValidation.requiredArray(propertyChanges, requestName, "propertyChanges");
			for(ParmsProperty propertyChange : propertyChanges) {
				propertyChange.validate(requestName, parameterName, "propertyChanges");
			}
		}
		
		if (propertyRemovals != null) {
			ParmValidation.requiredArray(propertyRemovals, requestName, "propertyRemovals");
		}
		
		// Each OSLC removal needs a relationship URI and an artifact URI, and each addition needs
		// a link type id and an artifact URI. These errors are reported under the fixed names
		// oslcLinksRemovals2 and oslcLinksAdditions2, without the caller's parameterName path.
		if (oslcLinksRemovals != null || oslcLinksAdditions != null) {
			if (oslcLinksRemovals != null) {
				for(ParamsRemoveOSLCLink oslcLink : oslcLinksRemovals) {
					ParmValidation.requiredValue(oslcLink.oslcRelationshipUri, requestName, "oslcLinksRemovals2");
					ParmValidation.requiredValue(oslcLink.relatedArtifactUri, requestName, "oslcLinksRemovals2");
				}
			}
			if (oslcLinksAdditions != null) {
				for(ParamsAddOSLCLink oslcLink : oslcLinksAdditions) {
					ParmValidation.requiredValue(oslcLink.linkTypeID, requestName, "oslcLinksAdditions2");
					ParmValidation.requiredValue(oslcLink.relatedArtifactUri, requestName, "oslcLinksAdditions2");
				}
			}
		}
	}
	
}
