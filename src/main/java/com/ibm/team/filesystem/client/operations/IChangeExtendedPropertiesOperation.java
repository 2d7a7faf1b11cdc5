package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * An operation to change the extended properties
 * <p>These changes cannot be undone.
 * If you need to provide that functionality, then get the current values first.
 * 
 * @see ILoadExtendedPropertiesOperation
 */
public interface IChangeExtendedPropertiesOperation extends IFileSystemOperation, IRefreshingOperation {

    /**
     * Fully replaces the extended properties for the shareable with the properties given.
     * 
     * @param shareable 
     * 		  the shareable to set
     * @param extendedProperties 
     * 		  a Map of extended property keys mapped to extended property values 
     * @param inaccessibleExtendedProperties
     * 		  a Set of extended property keys that were passed to the
     *        load extended properties operation, but the values were not loaded
     *        because they are too large.  These properties will NOT be changed.
     * 
     * @throws IllegalArgumentException if any of the properties are invalid
     */
    public void setProperties(IShareable shareable, Map<String, Object> extendedProperties, Set<String> inaccessibleExtendedProperties);
    
    /**
     * Validates a property name
     * @param name the property name
     * @return an IStatus, which is ok() if the name is valid. 
     */
    public IStatus validatePropertyName(String name);
    

}
