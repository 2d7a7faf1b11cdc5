/*
 * Describes one ignore rule: a pattern applied in a directory of a sandbox, with a scope. It
 * implements the plain IParameterWrapper but still offers validate, which ParmsIgnoreRuleList
 * calls for each rule with its index on the path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsJazzIgnoreRule implements IParameterWrapper {
    public String sandboxRoot; /*required*/
    public String directoryPath; /*required*/
    public String pattern; /*required*/
    public String scope;

    public ParmsJazzIgnoreRule() {
    }

    public ParmsJazzIgnoreRule(String sandboxRoot, String directoryPath, String pattern, String scope) {
        this.sandboxRoot = sandboxRoot;
        this.directoryPath = directoryPath;
        this.pattern = pattern;
        this.scope = scope;
    }

    public void validate(String requestName, Object ... parameterName) {
        ParmValidation.requiredValue(sandboxRoot, requestName, parameterName, "sandboxRoot");
        // The sandbox root is canonicalized first because the directory path is then resolved
        // relative to the rewritten root.
        sandboxRoot = ParmValidation.validCanonicalPath(sandboxRoot, requestName, parameterName, "sandboxRoot");
        ParmValidation.requiredValue(directoryPath, requestName, parameterName, "directoryPath");
        directoryPath = ParmValidation.validRelativeCanonicalPath(sandboxRoot, directoryPath, requestName, parameterName, "directoryPath");
        ParmValidation.requiredValue(pattern, requestName, parameterName, "pattern");
        // Scope is not checked for presence; inEnum limits it to the three listed names.
        ParmValidation.inEnum(scope, requestName, new String[] { "directory-local", "project-global", "directory-recursive" }, parameterName, "scope");
    }

} // end of ParmsJazzIgnoreRule class
