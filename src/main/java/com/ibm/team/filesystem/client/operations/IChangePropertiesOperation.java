package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Collects property changes for shareables. The set, add and remove methods record a request for
 * the given shareable, and the work is done when the operation runs. The validate methods report
 * problems as an IStatus instead of throwing. Requestors are expected to call them before setting
 * values, because the request's invalid-property map is built from those results.
 * removeExternalLink has two forms. Only the one that takes an OslcFileLink and a monitor declares
 * TeamRepositoryException.
 */
public interface IChangePropertiesOperation extends IFileSystemOperation, IRefreshingOperation {
    
    /**
     * Add a "set line delimiter" request for the specified shareable
     * @param target The shareable
     * @param delimiter The new delimiter 
     */
    void setLineDelimiter(IShareable target, FileLineDelimiter delimiter);
    
    /**
     * Add a "set content type" request for the specified shareable
     * @param target The shareable
     * @param entryValue The new content type.
     */
    void setContentType(IShareable target, String entryValue);
    
    /**
     * Add a "set executable bit" request for the specified shareable
     * @param target The shareable
     * @param val If true the executable bit will be set.  False unsets.
     */
    void setExecutable(IShareable target, boolean val);
    
    /**
     * Set additional properties
     * @param target The shareable
     * @param props The properties
     */
    void setProperties(IShareable target, Map<String, String> props);
    
    /**
     * Set whether a directory is a directory link
     * @param target
     * @param isDirectoryLink 
     */
    public void setIsDirectoryLink(IShareable target, boolean isDirectoryLink);
    
    /**
     * Add an external link in the change set for the specified share
     * @param target : the shareable
     * @param linkType : the link type
     * @param link : the link URI
     */
    public void addExternalLink(IShareable target, LinkTypeIdentifier linkType, URI link);

    /**
     * Remove the external link in the change set for the specified share
     * @param target : the shareable
     * @param link      external link
     * @param monitor   progress monitoring
     */
    public void removeExternalLink(IShareable target, OslcFileLink link, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Remove the external link in the change set for the specified share
     * @param target : the shareable
     * @param linkType : the link type
     * @param link : the link URI
     */
    public void removeExternalLink(IShareable target, LinkTypeIdentifier linkType, URI link);
    
    
    /**
     * Set the external links in the change set for the specified share
     * @param target : the shareable
     * @param links internal type
     */
    public void setExternalLink(IShareable target, ExternalLinks links);
    
    /**
     * Call this to validate the contentType from the user.
     * @param proposedContentType
     */
    IStatus validateContentType(String proposedContentType);
    
    /**
     * Call this to validate the property key specified by the name.
     * @param name
     * @param data
     */
    IStatus validateProperty(String name, String data);
    
    /**
     * Call this to validate the property name when the name and value will be specified separately.
     * @param name
     */
    IStatus validatePropertyName(String name);

}
