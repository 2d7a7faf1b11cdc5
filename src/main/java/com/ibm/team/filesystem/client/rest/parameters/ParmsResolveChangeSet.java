/*
 * Carries optional flags that shape how a change set is resolved, each a Boolean so null can stay
 * unset, and an optional context. validate checks only the context, and only when present.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsResolveChangeSet implements IParameterWrapper {

	public ParmsContext context;
	
	public Boolean includeFoldersInChangeLists;
	public Boolean includeChanges;
	public Boolean includeOslcLinks;
	public Boolean skipSubcomponentInfoFile;
	public Boolean includeSubComponentIds;
	public Boolean includeUnchangedFiles;
	
	
	public void validate(String requestName, Object... parameterName) {
		if (context != null)
			context.validate(requestName, parameterName, "context");
	}

}
