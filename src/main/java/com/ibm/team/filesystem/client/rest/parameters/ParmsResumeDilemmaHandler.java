/*
 * Holds how a resume reacts to three situations, each given as a direction string. validate first
 * replaces any null with fail and then checks every value against its allowed set. As a result, an
 * omitted field always passes.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsResumeDilemmaHandler implements IParameterWrapper {
    public String activeChangeSetsOverlapDirection;
    public String portInProgressDirection;
    public String gapDirection;

    public void validate(String path, Object... parms) {
        if (gapDirection == null) { gapDirection = "fail"; }
        if (portInProgressDirection == null) { portInProgressDirection = "fail"; }
        if (activeChangeSetsOverlapDirection == null) {activeChangeSetsOverlapDirection = "fail"; }

        ParmValidation.inEnum(activeChangeSetsOverlapDirection, path, new String[]{"fail", "cancel", "continue"}, parms, "activeChangeSetsOverlapDirection");
        ParmValidation.inEnum(portInProgressDirection, path, new String[]{"fail", "cancel", "continue"}, parms, "portInProgressDirection");
        // Only gapDirection also accepts no. For example, no is valid here but is rejected for the
        // other two fields.
        ParmValidation.inEnum(gapDirection, path, new String[]{"fail", "cancel", "continue", "no"}, parms, "gapDirection");
    }
}
