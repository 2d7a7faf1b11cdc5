package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for describing a sync
 */
public final class ParmsSyncDescription implements IValidatingParameterWrapper {
    
    /**
     * The configured sync id to describe
     */
    public Integer id;
    
    /**
     * The command line for an external compare tool.
     * If both this and externalTool are supplied, the command line is favored.
     */
    public String externalCompareTool;
    
    /**
     * The external tool description. Can be used to select an external tool based on the type of file.
     * If both this and externalCompareTool are supplied, the external compare tool is favored.
     */
    public ParmsExternalTool externalTool;
    
    @Override
    public void validate(String type, Object... path) {
        // Only id is mandatory; externalCompareTool is never checked here.
        ParmValidation.requiredValue(id, type, path, "id"); //$NON-NLS-1$
        if(externalTool != null){
            externalTool.validate(type, path, "externalTool"); //$NON-NLS-1$
        }
    }
    
    /**
     * @param fileName the file to match against the types allowed on the external tool parameter object
     * @return the command line of the external tool, if supplied and matches the supplied filename
     */
    public String getExternalToolCommandLine(String fileName){
        // A supplied command line always wins, even if externalTool would also match the file.
        if(externalCompareTool != null){
            return externalCompareTool;
        }
        
        if(externalTool != null){
            // Returns null if the tool does not match fileName, the same result as when no tool
            // was supplied at all.
            if(externalTool.matches(fileName)){
                return externalTool.externalTool;
            }
        }
        
        return null;
    }
}
