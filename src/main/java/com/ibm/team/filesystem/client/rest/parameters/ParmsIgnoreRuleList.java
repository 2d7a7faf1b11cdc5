/*
 * Bundles a workspace reference with a list of ignore rules; validation checks the workspace and
 * then each rule in order.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.client.IWorkspaceConnection;

public final class ParmsIgnoreRuleList implements IValidatingParameterWrapper {

    public ParmsWorkspace workspace;
    public ParmsJazzIgnoreRule[] rules;
    
    public ParmsIgnoreRuleList() {
        // default constructor
    }
    
    public ParmsIgnoreRuleList(IWorkspaceConnection workspaceConnection, ParmsJazzIgnoreRule ... rules) {
        workspace = new ParmsWorkspace(workspaceConnection);
        this.rules = rules;
    }
    
    @Override
    public void validate(String requestName, Object ... parameterName) {
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        // The workspace validates itself with "workspace" appended to the caller's path.
        workspace.validate(requestName, parameterName, "workspace");
        ParmValidation.requiredValue(rules, requestName, parameterName, "rules");
        // Each rule is checked for presence and then validated with the field name and its index
        // appended to the path passed on, so the element being checked is identified.
        for (int i = 0; i < rules.length; i++) {
            ParmValidation.requiredValue(rules[i], requestName, parameterName, "rules", i);
            rules[i].validate(requestName, parameterName, "rules", i);
        }
    }
}
