/*
 * Describes a load into a sandbox from component versionables, single versionables or a load rule,
 * plus Boolean options for removed shares, local changes, file timestamps and keyword expansion.
 * validate checks each array element and nested wrapper in turn. It replaces null options with
 * FALSE, so code that reads them after validate can unbox them.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsLoad implements IValidatingParameterWrapper {
    public ParmsLoadComponentVersionables[] componentVersionablesToLoad;
    public ParmsLoadVersionable[] versionablesToLoad;

    public ParmsLoadRule loadRule;
    public Boolean deleteRemovedShares;
    public Boolean preserveLocalChanges;
    public Boolean preserveFileTimestamps;
    public Boolean expandKeywords;

    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    public void validate(String requestName, Object... path) {
        // Both arrays are optional. Each element must be present before its own validate runs.
        if (componentVersionablesToLoad != null) {
            for (int i = 0; i < componentVersionablesToLoad.length; i++) {
                ParmValidation.requiredValue(componentVersionablesToLoad[i], requestName, path, "componentVersionables", i);
                // The nested call gets only the name componentVersionables without the index, so
                // its messages do not say which element failed.
                componentVersionablesToLoad[i].validate(requestName, path, "componentVersionables");
            }
        }

        if (versionablesToLoad != null) {
            for (int i = 0; i < versionablesToLoad.length; i++) {
                ParmValidation.requiredValue(versionablesToLoad[i], requestName, path, "versionablesToLoad", i);
                versionablesToLoad[i].validate(requestName, path, "versionablesToLoad");
            }
        }

        // The load rule is optional and is validated only when present. That check normalises its
        // sandboxPath.
        if (loadRule != null) {
            loadRule.validate(requestName, path, "loadRule");
        }

        // Null options become FALSE only here, so reading them before validate can still see null.
        if (deleteRemovedShares == null) {
            deleteRemovedShares = Boolean.FALSE;
        }

        if (preserveLocalChanges == null) {
            preserveLocalChanges = Boolean.FALSE;
        }

        if (preserveFileTimestamps == null) {
            preserveFileTimestamps = Boolean.FALSE;
        }

        if (sandboxUpdateDilemmaHandler != null) {
            sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler");
        }

        if (expandKeywords == null) {
            expandKeywords = Boolean.FALSE;
        }
    }
}
