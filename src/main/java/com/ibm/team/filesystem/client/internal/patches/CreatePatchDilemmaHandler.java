package com.ibm.team.filesystem.client.internal.patches;

import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Mechanism for handling dilemmas when creating patch (CreatePatchOperation)
 * 
 */
public abstract class CreatePatchDilemmaHandler {
    
    /**
     * Called when one or more non-text changes are detected when attempting to create a patch
     * @param nonTextChanges list of non-text changes detected  
     * @return list of non-text changes to be included in the resulting patch, an empty list is expected when the request has been cancelled.  
     */
    @SuppressWarnings("unchecked")
    public Collection<FileChange> nonTextChangesDetected(Collection<FileChange> nonTextChanges) throws OperationCanceledException {
        // The default includes no non-text changes; an empty list is also what a cancelled request
        // is expected to return, so callers cannot tell the two apart.
        return Collections.EMPTY_LIST;
    }

    /**
     * Called when one or more conflicts or gaps are detected when attempting to create a patch
     * @param conflictsAndGaps mapping from component to collection of changes from that component that either conflict with changes
     * amongst the collection or have gaps between them.
     * 
     * @return an integer indicating the action to take:
     * <p>
     * 0 - no interaction was performed <br>
     * 1 - user requested overwriting pending changes in the workspace <br>
     * -1 - user cancelled the operation 
     */
	@SuppressWarnings("unused")
	public int handleConflictsAndGaps(Map<SiloedItemId, List<FileChange>> conflictsAndGaps) {
		// Returning 0 means no interaction took place; subclasses return 1 to overwrite pending
		// changes or -1 to cancel.
		return 0;
	}
	
	
    /**
     * Called when the change set contains a subcomponent change.
     */
	public void reportSubcomponentChange() {
	}

    /**
     * Called when the change set contains an external links change.
     */
	public void reportExternalLinksChange() {
	}

}
