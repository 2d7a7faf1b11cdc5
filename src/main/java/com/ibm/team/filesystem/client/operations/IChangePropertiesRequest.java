package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A single queued property change for one shareable. The is*Request methods report which kinds of
 * change it holds, and a request can hold more than one kind. The line delimiter and content type
 * getters return the declared value. For a file, a user selection can override it. For a
 * directory, it is the value applied to the files inside.
 */
public interface IChangePropertiesRequest {
    
    /**
     * The shareable whose properties this request changes.
     */
    IShareable getShareableToChange();
    
    /**
     * Retrieves the file line delimiter as declared by the requestor.  In 
     * the case of directories, the file line delimiter that will be applied to files
     * within the specified directory is returned.<br>
     * In the case of files, a user selection can override the declared
     * file line delimiter.  
     * 
     * @param monitor accept cancellation request.
     * @return the declared line delimiter
     * @throws FileSystemException if any operation fails.
     */
    FileLineDelimiter getLineDelimiter(IProgressMonitor monitor) throws FileSystemException ;
    
    /**
     * Retrieves the content type as declared by the requestor.  In 
     * the case of directories, the content type that will be applied to files
     * within the specified directory is returned. <br>
     * In the case of file shareables, a user selection can override the declared content type.
     *  
     * @param monitor the progress monitor to accept cancellation request.
     * 
     * @return the declared content type for the provided shareable.
     * @throws FileSystemException if something goes wrong.
     */
    String getContentType(IProgressMonitor monitor) throws FileSystemException ;
    
    /**
     * Is a request to change the line delimiter
     * @return true if a change line delimiter request
     */
    boolean isChangeLineDelimiterRequest();
    
    /**
     * Set the force flag
     * @param isForceChangeLineDelimiter
     */
    void setForceLineDelimiterConversion(boolean isForceChangeLineDelimiter);
    
    /**
     * Set the content type
     * @param contentType
     */
    void setContentType(String contentType);
    
    /**
     * Check if the line delimiter change is forced
     * @return true if forced
     */
    boolean isForceLineDelimiterChange();
    
    /**
     * Check if the request is to change the content type
     * @return true if the request is to change the content type
     */
    boolean isChangeContentTypeRequest();
    
    /**
     * Check if the request is a change properties request.
     * @return true if the request is a change properties request.
     */
    boolean isChangePropertiesRequest();
    
    /**
     * Returns the invalid properties of this request, each mapped to the status
     * describing why it is invalid.
     * NOTE: The requestor who sets the properties must use the validateProperty or validateContentType
     * in the operation in order to determine if something is valid or invalid.  
     * @return the invalid properties mapped to their statuses.
     */
    Map<String, IStatus> getInvalidProperties();
    
    /**
     * Check if the request is a external link change requests
     * @return true if the request is a external link change request.
     */
    boolean isChangeExternalLinksRequest();
}
