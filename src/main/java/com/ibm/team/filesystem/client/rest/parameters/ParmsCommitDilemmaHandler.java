/*
 * Carries the caller's choices for commit dilemmas: optional nested handlers for line delimiter
 * and encoding problems, plus string instructions for other cases. validate checks each nested
 * handler that is present, then fills a missing predecessor-content-deleted or
 * non-patch-shareables instruction with "fail" and checks any supplied value against its allowed
 * words, so code reading those two fields after validation sees a non-null value.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * A dilemma handler which may be invoked if committing detects that the files being updated to have different line delimiters
 * or char encoding than the sandbox
 */
public final class ParmsCommitDilemmaHandler implements IValidatingParameterWrapper
{
    public ParmsLineDelimiterDilemmaHandler lineDelimiterDilemmaHandler;
    public ParmsEncodingDilemmaHandler encodingDilemmaHandler;
    
    public String predecessorContentDeletedInstruction;
    public String nonPatchShareablesInstruction;
    public String localConflictsInstruction;

    @Override
    public void validate(String requestName, Object... parameterName)
    {
        if (lineDelimiterDilemmaHandler != null)
        {
            // The field name is appended to the path, so an error from the nested handler names
            // this parameter.
            lineDelimiterDilemmaHandler.validate(requestName, parameterName, "lineDelimiterDilemmaHandler");
        }
        if (encodingDilemmaHandler != null)
        {
            encodingDilemmaHandler.validate(requestName, parameterName, "encodingDilemmaHandler");
        }
        
        // A null instruction is not an error here; an empty request ends validation with both
        // instructions set to "fail".
        if (predecessorContentDeletedInstruction == null)
        {
            predecessorContentDeletedInstruction = "fail";
        }
        else
        {
            ParmValidation.inEnum(predecessorContentDeletedInstruction, requestName, new String[]{"continue", "no", "cancel", "fail"},
                    parameterName, "predecessorContentDeletedInstruction");
        }
        
        // Unlike the predecessor instruction, "no" is not accepted here.
        if (nonPatchShareablesInstruction == null)
        {
            nonPatchShareablesInstruction = "fail";
        }
        else
        {
            // must be continue, cancel or fail
            ParmValidation.inEnum(nonPatchShareablesInstruction, requestName, new String[]{"continue", "cancel", "fail"}, parameterName, "nonPatchShareablesInstruction");
        }
    }
}
