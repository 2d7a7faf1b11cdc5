package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/**
 * This interface represents a conflict between file versions
 */
public interface ILocalConflict {
    /**
     * @return the context of conflict or <code>null</code> if external
     */
    public IContextHandle getContextHandle();
    
    /**
     * @return the component whose shareable is in conflict
     */
    public IComponentHandle getComponent();
    
    /**
     * @return the sandbox whose shareable is in conflict
     */
    public ISandbox getSandbox();
    
    /**
     * @return the UUID of the item in conflict
     */
    public UUID getItemID();
}
