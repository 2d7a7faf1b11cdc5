/*
 * Tells a create-baseline operation how to respond to five kinds of problem, each given as a
 * direction string. validate both fills in and checks: every field left null becomes "fail", then
 * each value is tested against its allowed set, so once validate returns no field is null. Code
 * that reads these fields should therefore run after validate.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsCreateBaselineDilemmaHandler implements IParameterWrapper
{

    public String conflictedConfigurationsDirection;

    public String conflictedConfigurationsInSubcomponentsDirection;

    public String activeChangeSetsInSubcomponentsDirection;

    public String inaccessibleConfigurationsInSubcomponentsDirection;

    public String notFoundConfigurationsInSubcomponentsDirection;

    public void validate(String requestName, Object... objects) {
        if (conflictedConfigurationsDirection == null) {
            conflictedConfigurationsDirection = "fail";
        }
        if (conflictedConfigurationsInSubcomponentsDirection == null) {
            conflictedConfigurationsInSubcomponentsDirection = "fail";
        }
        if (activeChangeSetsInSubcomponentsDirection == null) {
            activeChangeSetsInSubcomponentsDirection = "fail";
        }
        if (inaccessibleConfigurationsInSubcomponentsDirection == null) {
            inaccessibleConfigurationsInSubcomponentsDirection = "fail";
        }
        if (notFoundConfigurationsInSubcomponentsDirection == null) {
            notFoundConfigurationsInSubcomponentsDirection = "fail";
        }

        // Defaults are applied before these checks, which is why "fail" must stay in every allowed
        // set, or a request omitting a field would be rejected.
        ParmValidation.inEnum(conflictedConfigurationsDirection, requestName, new String[] { "cancel", "continue",
                "fail" }, objects, "conflictedConfigurationsDirection");

        // Subcomponent conflicts accept only cancel or fail; continue is rejected here although
        // the top-level conflict field above allows it.
        ParmValidation.inEnum(conflictedConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "fail" }, objects, "conflictedConfigurationsInSubcomponentsDirection");

        ParmValidation.inEnum(inaccessibleConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "inaccessibleConfigurationsInSubcomponentsDirection");

        ParmValidation.inEnum(notFoundConfigurationsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "notFoundConfigurationsInSubcomponentsDirection");

        ParmValidation.inEnum(activeChangeSetsInSubcomponentsDirection, requestName, new String[] { "cancel",
                "continue", "fail" }, objects, "activeChangeSetsInSubcomponentsDirection");

    }
}
