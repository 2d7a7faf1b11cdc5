/*
 * Parameters for an automatic merge in a workspace. They list which conflicts or conflicted items
 * to resolve, and optional handlers for sandbox updates, out-of-sync state, updates, pending
 * changes, missing required changes and missing storage mergers. validate requires the workspace
 * and both resolution arrays to be non-null, then uses the two lengths to decide which array's
 * entries to check. It also rewrites a null missingRequiredChangesDilemmaHandler to "fail", so
 * validation changes the object and that field is set once validate completes.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

import org.eclipse.osgi.util.NLS;

public final class ParmsAutoMerge implements IValidatingParameterWrapper
{
    public ParmsWorkspace workspace;
    public ParmsConflictsToResolve[] conflictsToResolve;
    /**
     * An alternative to conflictsToResolve; the length rules in validate allow at most one of the
     * two arrays to have entries.
     */
    public ParmsConflictedItemToResolve[] itemsToResolve;

    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public String missingRequiredChangesDilemmaHandler;
    public ParmsMissingStorageMergerDilemmaHandler missingStorageMergerDilemmaHandler;
    public String externalAutoResolveTool;
    public ParmsExternalTool externalTool;

    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");//$NON-NLS-1$
        workspace.validate(requestName, "workspace");//$NON-NLS-1$
        ParmValidation.requiredValue(conflictsToResolve, requestName, path, "conflictsToResolve");//$NON-NLS-1$
        ParmValidation.requiredValue(itemsToResolve, requestName, path, "itemsToResolve");//$NON-NLS-1$
        // With conflicts only, each conflict is checked with its index. With items only, each item
        // is checked the same way. When both have entries, validate throws
        // IllegalArgumentException. When both are empty, it passes without checking any entries.
        // For example, 2 conflicts and 0 items take the first branch.
        if (conflictsToResolve.length > 0 && 0 == itemsToResolve.length) {

            ParmValidation.requiredValue(conflictsToResolve, requestName, path, "conflictsToResolve");//$NON-NLS-1$
            for (int i = 0 ; i < conflictsToResolve.length ; i++){
                ParmValidation.requiredValue(conflictsToResolve[i], requestName, path, "conflictsToResolve", i);//$NON-NLS-1$
                conflictsToResolve[i].validate(requestName, path, "conflictsToResolve", i);//$NON-NLS-1$
            }

        } else if (0 == conflictsToResolve.length && itemsToResolve.length > 0) {

            ParmValidation.requiredValue(itemsToResolve, requestName, path, "itemsToResolve");//$NON-NLS-1$
            for (int i = 0 ; i < itemsToResolve.length ; i++){
                ParmValidation.requiredValue(itemsToResolve[i], requestName, path, "itemsToResolve", i);//$NON-NLS-1$
                itemsToResolve[i].validate(requestName, path, "itemsToResolve", i);//$NON-NLS-1$
            }

        } else if (conflictsToResolve.length > 0 && itemsToResolve.length > 0) {

            throw new IllegalArgumentException(NLS.bind(Messages.ParmsAutoMerge_BAD_ARGUMENTS, "conflictsToResolve", "itemsToResolve")); //$NON-NLS-1$ //$NON-NLS-2$

        }

        // Each optional handler is validated only when present, under its own field name appended
        // to the path.
        if (pendingChangesDilemmaHandler != null)
        {
            pendingChangesDilemmaHandler.validate(requestName, path,
                "pendingChangesDilemmaHandler"); //$NON-NLS-1$
        }

        if (outOfSyncInstructions != null)
        {
            outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions"); //$NON-NLS-1$
        }

        if (updateDilemmaHandler != null)
        {
            updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler"); //$NON-NLS-1$
        }
        // A null value defaults to "fail" before the check, so only continue, cancel or fail reach
        // the rest of the merge code when validate completes.
        if (missingRequiredChangesDilemmaHandler == null)
        {
            missingRequiredChangesDilemmaHandler = "fail";
        }
        ParmValidation.inEnum(missingRequiredChangesDilemmaHandler, requestName, new String[]{"continue", "cancel", "fail"}, path, "missingRequiredChangesDilemmaHandler");
        if (missingStorageMergerDilemmaHandler != null)
        {
            missingStorageMergerDilemmaHandler.validate(requestName, path, "missingStorageDilemmaHandler"); //$NON-NLS-1$
        }
        if (sandboxUpdateDilemmaHandler != null)
        {
            sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
        }
    }
}
