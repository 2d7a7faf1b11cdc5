/*
 * Describes a baseline query in a repository, either by an explicit list of baseline ids or by
 * component. The component query can optionally run within a workspace, with paging. Name, case,
 * creation-time and author filters can be added. validate enforces which fields may be combined in
 * each mode and defaults refresh to FALSE.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public class ParmsGetBaselines implements IValidatingParameterWrapper {

    public String repositoryUrl;

    /** a specific set of baselines to restrict the query to. */
    public String[] baselineItemIds;

    public String componentItemId;

    /**
     * The workspace must be supplied when searching within it for baselines using component item id.
     */
    public String workspaceItemId;

    /**
     * may only be supplied when workspace is supplied.
     */
    public Long start;

    /**
     * must be supplied when workspace is supplied.
     */
    public Integer max;

    public Boolean refresh = Boolean.FALSE;
    public String baselineNameFilter;
    public boolean baselineNameIgnoreCase;
    public Long createdAfterTimestamp;
    public Long createdBeforeTimestamp;
    public String authorContributorItemId;

    /**
     * Validates this parameter wrapper.
     * 
     * @param requestName
     * @param parameterName
     */
    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");

        // A null or empty id list selects the component mode, where componentItemId is required. A
        // non-empty list selects the id mode, where component and workspace must be absent.
        if (baselineItemIds == null || baselineItemIds.length <= 0) {
            ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");

            // Inside a workspace, start may be null or must be at least 0, and max is required and
            // must be at least 1. For example, start 0 with max 50 passes, while max 0 or start -1
            // fails.
            if (workspaceItemId != null) {
                if (start != null) {
                    if (start < 0) {
                        throw new IllegalArgumentException(NLS.bind("{0} must be 0 or more for request {1}", "start",
                                new Object[] { requestName }));
                    }
                }
                // max is checked for presence before max.intValue() so that a missing value is
                // reported rather than unboxed.
                ParmValidation.requiredValue(max, requestName, parameterName, "max");

                if (max.intValue() < 1) {
                    throw new IllegalArgumentException(NLS.bind("{0} must be 1 or more for request {1}", "max",
                            new Object[] { requestName }));
                }
            } else {
                // since no workspaceItemItemId supplied then start and max should not be set
                if (start != null) {
                    throw new IllegalArgumentException(
                            NLS.bind("{0} may only be supplied when searching within a workspace context in request {1}",
                                    "start", new Object[] { requestName }));
                }
                if (max != null) {
                    throw new IllegalArgumentException(
                            NLS.bind("{0} may only be supplied when searching within a workspace context in request {1}",
                                    "max", new Object[] { requestName }));
                }
            }
        } else {
            // Combining ids with a component or workspace fails rather than one being ignored.
            // start and max are not checked in this branch.
            if (componentItemId != null) {
                throw new IllegalArgumentException("componentItemId cannot be set when baselineItemIds is set");
            }
            if (workspaceItemId != null) {
                throw new IllegalArgumentException("workspaceItemId cannot be set when baselineItemIds is set");
            }
        }

        // A timestamp, when given, must be positive, so 0 or any negative value fails. The two
        // bounds are not compared with each other.
        if (createdAfterTimestamp != null) {
            if (createdAfterTimestamp <= 0L) {
                throw new IllegalArgumentException("supplied createdAfterTimestamp is not valid");
            }
        }

        if (createdBeforeTimestamp != null) {
            if (createdBeforeTimestamp <= 0L) {
                throw new IllegalArgumentException("supplied createdBeforeTimestamp is not valid");
            }
        }

        // An explicit null overwrites the FALSE initializer, so it is reset here for later
        // unboxing.
        if (refresh == null) {
            refresh = Boolean.FALSE;
        }
    }
}
