/*
 * Holds what a load rule targets: the component (by name or handle), the item (by versionable
 * handle or repository path) and a relative load location. Child builders fill these in while
 * parsing: SandboxPathBuilder sets the load location, and VersionableBuilder sets either the path
 * or the handle. Subclasses turn the collected values into a LoadRequest and name their own type.
 * The error text uses that type name plus whichever identifiers are present.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRequest;
import com.ibm.team.filesystem.client.internal.load.loadRules.RelativeLoadLocation;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public abstract class RuleBuilder implements ILoadRuleBuilder {
    
    private RelativeLoadLocation relativeLoadLocation;
    private IVersionableHandle versionableHandle;
    private String[] repoPath;
    private String componentName;
    private IComponentHandle componentHandle;
    
    public void setVersionableHandle(IVersionableHandle versionable) throws FileSystemException {
        this.versionableHandle = versionable;
    }
    
    public IVersionableHandle getVersionableHandle() {
        return versionableHandle;
    }
    
    public void setRepositoryPath(String[] repoPath) {
        this.repoPath = repoPath;
    }
    
    public String[] getRepositoryPath() {
        return repoPath;
    }
    
    public void setRelativeLoadLocation(RelativeLoadLocation relativeLoadLocation) {
        this.relativeLoadLocation = relativeLoadLocation;
    }
    
    public RelativeLoadLocation getRelativeLoadLocation() {
        return relativeLoadLocation;
    }
    
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
    
    public String getComponentName() {
        return componentName;
    }
    
    public void setComponentHandle(IComponentHandle componentHandle) {
        this.componentHandle = componentHandle;
    }
    
    public IComponentHandle getComponentHandle() {
        return componentHandle;
    }
    
    public void characters(char[] buf, int offset, int len) throws FileSystemException {
        // nothing to parse
    }

    public void endElement(String eName) throws TeamRepositoryException {
        // nothing to do
    }
    
    /**
     * Called after parsing has filled the fields; the component and connection passed in are what
     * the request is resolved against.
     */
    public abstract LoadRequest getRequest(IConnection connection, IComponent component);
    
    public abstract String getRequestBuilderType();
    
    /**
     * A handle's UUID is preferred over the name or path when both are set. For example, with no
     * component handle, a component name "Comp" and a repository path ["a","b"] but no versionable
     * handle, the message gets "Comp" and the path string built by PathUtils.getString from those
     * segments.
     */
    public String getErrorInfo() {
        return NLS.bind(Messages.RuleBuilder_0, getRequestBuilderType(), 
                        new Object[] {getComponentHandle() == null? 
                            getComponentName(): getComponentHandle().getItemId().getUuidValue(), 
                          getVersionableHandle() == null?
                            PathUtils.getString(getRepositoryPath()):
                              getVersionableHandle().getItemId().getUuidValue()});
    }
}
