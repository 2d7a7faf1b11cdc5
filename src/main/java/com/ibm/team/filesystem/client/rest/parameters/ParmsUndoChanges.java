package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Parameters for a request to undo one or more changes on a given change set. If the versionable item id specified is not
 * in the change set, no change is performed
 */
public final class ParmsUndoChanges implements IParameterWrapper {

    /**
     * The item id of the change set to undo the changes in
     */
    public String changeSetItemId;

    /**
     * The versionable item ids of the changes to remove from the change set
     */
    public String[] versionableItemIds;

    public void validate(String type, Object... parameterName) {
        // Entries of versionableItemIds are not checked individually; only the array itself must
        // be present.
        ParmValidation.requiredValue(changeSetItemId, type, parameterName, "changeSetItemId"); //$NON-NLS-1$
        ParmValidation.requiredArray(versionableItemIds, type, parameterName, "versionableItemIds"); //$NON-NLS-1$
    }
}
