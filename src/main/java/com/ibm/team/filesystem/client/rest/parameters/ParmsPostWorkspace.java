package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters to create a workspace/stream
 */
public final class ParmsPostWorkspace implements IValidatingParameterWrapper
{

    /**
     * The URL of the repository in which to create the workspace
     */
	public String repositoryUrl;
	/**
	 * The name of the workspace
	 */
	public String name;
	/**
	 * The description of the workspace
	 */
	public String description;
	/**
	 * Create a stream instead of a workspace
	 */
	public Boolean isStream;
	/**
	 * The project area or team area to contain the workspace or stream.
	 * If unspecified, the stream will reside outside of a project or team area.
	 */
	public String processAreaId;
	/**
	 * Whether or not the ID is for a project area or a team area.
	 * If processAreaId is set, this must be set.
	 */
	public String processAreaType;
	/**
	 * Determines who can see the stream.
	 * If none is specified the default is used (sharedToTeamArea if memberOfTeamArea is set)
	 */
	public ParmsReadScope readScope;
	/**
	 * Permissions to set up auto file locks for new stream.
	 * Has to be "+READ.ALL" for the time being.
	 */
	public String autoFileLockPatterns;
	/**
	 * Pick the set of components to share and the baselines to use
	 */
	public ParmsWorkspace seed;

	@Override
	public void validate(String requestName, Object... parameterName)
	{
 		// isStream must be non-null before it is unboxed in the checks below; otherwise those
 		// checks would throw NullPointerException.
 		ParmValidation.requiredValue(name, requestName, parameterName, "name");
        ParmValidation.requiredValue(isStream, requestName, parameterName, "isStream");
		
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");
        
        // A stream needs a process area. A workspace may have one, but whenever processAreaId is
        // set, processAreaType must be "ProjectArea" or "TeamArea".
        if (isStream && processAreaId == null)
        {
            throw new IllegalArgumentException("missing processAreaId for new stream");
        }
        if (processAreaId != null)
        {
            if (processAreaType == null)
            {
                throw new IllegalArgumentException("missing processAreaType for new stream");
            }
            ParmValidation.inEnum(processAreaType, requestName, 
                new String[] {"ProjectArea", "TeamArea"}, parameterName, "processAreaType");
        }
		if (seed != null)
		{
			seed.validate(requestName, parameterName, "seed");
		}
        if (readScope != null)
        {
            readScope.validate(requestName, parameterName, "readScope");
            // The read scope is first checked on its own and then checked against whether this is
            // a stream or a workspace.
            readScope.validateForType(isStream, requestName, parameterName, "readScope");
        }
        // File lock patterns are accepted only for streams.
        if (!isStream && autoFileLockPatterns != null)
        {
        	throw new IllegalArgumentException("loadReadOnlyFilePattern cannot be set for a workspace");
        }
	}
}
