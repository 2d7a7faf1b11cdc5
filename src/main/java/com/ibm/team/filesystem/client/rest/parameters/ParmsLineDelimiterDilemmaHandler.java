/*
 * Tells a request how to handle line delimiter errors: one general instruction plus optional
 * per-file instructions, each validated with its index.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsLineDelimiterDilemmaHandler implements IValidatingParameterWrapper {

    public String generalLineDelimiterErrorInstruction;
    public ParmsLineDelimiterErrorInstructions[] lineDelimiterErrorInstructions;
    
    @Override
    public void validate(String requestName, Object ... parameterName) {
        // An absent general instruction defaults to "fail" before being limited to continue,
        // cancel or fail.
        if (generalLineDelimiterErrorInstruction == null) {
            generalLineDelimiterErrorInstruction = "fail";
        }
        ParmValidation.inEnum(generalLineDelimiterErrorInstruction, requestName, new String[] {"continue", "cancel", "fail"}, parameterName, "generalLineDelimiterErrorInstruction");
        // The per-file array may be null; when it is set, each entry validates itself with
        // "lineDelimiterErrorInstructions" and its index appended to the path.
        if (lineDelimiterErrorInstructions != null) {
            for (int i = 0; i < lineDelimiterErrorInstructions.length; i++) {
                lineDelimiterErrorInstructions[i].validate(requestName, parameterName, "lineDelimiterErrorInstructions", i);
            }
        }
    }

} // end of ParmsLineDelimiterDilemmaHandler class
