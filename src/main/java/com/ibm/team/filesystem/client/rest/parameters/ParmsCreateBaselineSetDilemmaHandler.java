/*
 * Tells a baseline-set creation how to respond to seven kinds of problem, each given as a
 * direction string. validate fills in defaults for six of them and then checks those six against
 * their allowed sets; entireHierarchyNotInSnapshotDirection is neither defaulted nor checked here
 * and may stay null. Code that reads the fields should run after validate.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsCreateBaselineSetDilemmaHandler implements IParameterWrapper
{

    public String conflictedConfigurationsDirection;

    public String conflictedConfigurationsInSubcomponentsDirection;

    public String activeChangeSetsInSubcomponentsDirection;

    public String activeChangeSetsInConfigurationsDirection;

    public String inaccessibleConfigurationsInSubcomponentsDirection;

    public String notFoundConfigurationsInSubcomponentsDirection;

    public String entireHierarchyNotInSnapshotDirection;

    public void validate(String requestName, Object... objects) {
        if (conflictedConfigurationsDirection == null) {
            conflictedConfigurationsDirection = "fail";
        }
        if (conflictedConfigurationsInSubcomponentsDirection == null) {
            conflictedConfigurationsInSubcomponentsDirection = "fail";
        }
        // Both active-change-set settings default to "continue", unlike the create-baseline
        // handler where every default is "fail", so a request that omits them gets "continue".
        if (activeChangeSetsInSubcomponentsDirection == null) {
            activeChangeSetsInSubcomponentsDirection = "continue";
        }
        if (activeChangeSetsInConfigurationsDirection == null) {
            activeChangeSetsInConfigurationsDirection = "continue";
        }
        if (inaccessibleConfigurationsInSubcomponentsDirection == null) {
            inaccessibleConfigurationsInSubcomponentsDirection = "fail";
        }
        if (notFoundConfigurationsInSubcomponentsDirection == null) {
            notFoundConfigurationsInSubcomponentsDirection = "fail";
        }

        // Top-level conflicts allow only cancel or fail here, while the create-baseline handler
        // also allows continue for the same field.
        ParmValidation.inEnum(conflictedConfigurationsDirection, requestName, new String[] { "cancel", "fail" },
                objects, "conflictedConfigurationsDirection");

        ParmValidation.inEnum(conflictedConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "fail" }, objects, "conflictedConfigurationsInSubcomponentsDirection");

        // Every default set above is in its field's allowed set, so omitted fields always pass
        // these checks.
        ParmValidation.inEnum(inaccessibleConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "inaccessibleConfigurationsInSubcomponentsDirection");

        ParmValidation.inEnum(notFoundConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "notFoundConfigurationsInSubcomponentsDirection");

        ParmValidation.inEnum(activeChangeSetsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "activeChangeSetsInSubcomponentsDirection");

        ParmValidation.inEnum(activeChangeSetsInConfigurationsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "activeChangeSetsInConfigurationsDirection");

    }
}
