/*
 * Listener contract with init and dispose, adding and removing sandboxes by location, adding and
 * removing shares by a relative path inside a sandbox, and paired begin and end calls that mark
 * when notification is avoided for one component of a sandbox.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IComponentHandle;

import org.eclipse.core.runtime.CoreException;

public interface ISandboxListener {
    
    public void init() throws CoreException;
    
    public void dispose() throws CoreException;
    
    public void addSandbox(ILocation sandboxPath) throws CoreException;
    
    public void removeSandbox(ILocation sandboxPath) throws CoreException;
    
    public void addShare(ILocation sandboxPath, IRelativeLocation localPath) throws CoreException;
    
    public void removeShare(ILocation sandboxPath, IRelativeLocation localPath) throws CoreException;
    
    public void beginAvoidNotify(ILocation sandboxPath, IComponentHandle component);
    
    public void endAvoidNotify(ILocation sandboxPath, IComponentHandle component);
    
    /**
     * Redeclaring equals and hashCode adds no obligation beyond Object's own methods; it only
     * lists them in this contract.
     */
    public boolean equals(Object obj);
    
    public int hashCode();

}
