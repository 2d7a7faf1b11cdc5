/*
 * Holds how an update should react to dilemmas, and validate normalizes its two instruction
 * strings: a null or empty value becomes "continue", and any other value must be one of the listed
 * words. The external tool fields and preserveLocalChanges are carried without checks.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsUpdateDilemmaHandler implements IValidatingParameterWrapper {
    public String inaccessibleForUpdateInstruction;
    public String externalAutoResolveTool;
    public ParmsExternalTool externalTool;
    public String siblingSharesToAddInstruction;
    public Boolean preserveLocalChanges;

    @Override
    public void validate(String requestName, Object... parameterName) {
        if (inaccessibleForUpdateInstruction == null || inaccessibleForUpdateInstruction.length() == 0) { 
            inaccessibleForUpdateInstruction= "continue";
        } else {
	    ParmValidation.inEnum(inaccessibleForUpdateInstruction, requestName, new String[] { "continue", "cancel", "fail"}, parameterName,"inaccessibleForUpdateInstruction");
        }

        if (siblingSharesToAddInstruction == null || siblingSharesToAddInstruction.length() == 0) { 
            siblingSharesToAddInstruction= "continue";
        } else {
	    // siblingSharesToAddInstruction accepts "no" as a fourth choice, which
	    // inaccessibleForUpdateInstruction does not.
	    ParmValidation.inEnum(siblingSharesToAddInstruction, requestName, new String[] { "continue", "cancel", "fail", "no"}, parameterName,"siblingSharesToAddInstruction");
        }
    }
}
