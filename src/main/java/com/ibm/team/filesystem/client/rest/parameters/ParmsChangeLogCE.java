/*
 * Holds the input id plus the flags and formats that decide what a change log entry tree contains
 * and how it is shown. The defaults include components, paths, change sets, work items, links,
 * baselines, contributors and direction, while version ids, item ids and CSV output are off.
 * validate requires inputID and limits flowDirection and workitemRerootDepth to fixed value sets.
 * It does not check the boolean flags or the format strings.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameter Wrapper class to hold flags for the filters of a change log entry.
 */

public class ParmsChangeLogCE implements IValidatingParameterWrapper {

	public String inputID;
	public String flowDirection = "incoming_outgoing";
	public boolean showDirectionNodes = true;
	public boolean includeComponents = true;
	public boolean includePaths = true;
	public boolean includeChangeSets = true;
	public boolean showChangeSetCreator = true;
	public boolean showChangeSetCreationDate = true;
	public boolean includeWorkItems = true;
	public boolean showChangeSetWorkItems = false;
	public boolean includeOslcLinks = true;
	public boolean showChangeSetOslcLinks = false;
	public boolean includeBaselines = true;
	public boolean showBaselineCreator = true;
	public boolean showBaselineCreationDate = true;
	public boolean includeContributors = true;
	public boolean includeDirection = true;
	public boolean includeVersionIdentifiers = false;
	public boolean showVersionables = true;
    public boolean showVersionIDs = false;
    public boolean showFullVersionIDs = false;
    public boolean showItemIDs = false;
	public boolean outputInCSV = false;
	/**
	 * The contributor template uses {name} and {email} placeholders.
	 */
	public String contribFormat = "{name} <{email}>";
	public String dateFormat = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Null means no rerooting. Any other value must be one of the clentry_ depths listed in
	 * validate.
	 */
	public String workitemRerootDepth = null;
	public boolean pruneUnchangedComponents = false;
	public boolean pruneEmptyDirections = false;
	public boolean useRepositoryPathsOnly = true;

	public ParmsContext context;	

    /**
     * Constructor for javabean compatibility
     */
	public ParmsChangeLogCE() {

	}

	/**
	 * The second argument replaces the incoming_outgoing default of flowDirection. It must
	 * therefore be one of the three directions that validate accepts.
	 */
	public ParmsChangeLogCE(String inputID, String incoming) {
		this.inputID = inputID;
		this.flowDirection = incoming;
		return;
	}

	@Override
    public void validate(String requestName, Object...path) {
		ParmValidation.requiredValue(inputID, requestName, path, "inputID");
	
		/* Enforce use of incoming or outgoing */
		String legalDirections[] = {"incoming",
									"outgoing",
									"incoming_outgoing"};
		// The accepted directions are incoming, outgoing, or both as incoming_outgoing. No other
		// spelling passes.
		ParmValidation.inEnum(flowDirection, requestName, legalDirections, path, "flowDirection");

		/* A null depth means no rerooting */
		String legalRerootDepth[] = {null,
									"clentry_root",
									"clentry_direction",
									"clentry_component",
									"clentry_baseline",
									"clentry_workitem",
									"clentry_changeset",
									"clentry_versionable"};
		// null is one of the legal entries, so leaving workitemRerootDepth unset passes this enum
		// check.
		ParmValidation.inEnum(workitemRerootDepth, requestName, legalRerootDepth, path, "workitemRerootDepth");
		return;
	}
}
