package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * A request to change extended properties, that may have properties that cannot be set.
 * 
 * @see IChangeExtendedPropertiesOperation
 */
public interface IChangeExtendedPropertiesRequest {
    /** @return the shareable that is having properties changed */
    public IShareable getShareableToChange();
    
    /** @return true if there are properties */
    public boolean isChangePropertiesRequest();
    
    /**
     * @return a list of property names that are invalid.
     * This is most likely because they are invalid and cannot be changed,
     * or they are too big and cannot be loaded.
     */
    public Map<String, IStatus> getInvalidProperties();

}
