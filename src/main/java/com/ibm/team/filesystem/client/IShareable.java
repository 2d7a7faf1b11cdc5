package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.RelatedArtifacts;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Information about something that may be shared.
 */
public interface IShareable extends IAdaptable {
    /**
     * Depth constants for operations that walk a shareable and its children; DEPTH_INFINITE uses
     * the largest int so that any finite tree depth falls within it.
     */
    public static final int DEPTH_INFINITE = Integer.MAX_VALUE;
    public static final int DEPTH_ONE = 1;
    public static final int DEPTH_ZERO = 0;

    /**
     * Check to see if the given resource should be ignored.
     * 
     * @param monitor
     *            progresss monitor
     * @return true if the given resource should be ignored by the file system.
     * @throws FileSystemException
     */
    boolean shouldBeIgnored(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Return the enclosing share if any.
     * 
     * @param monitor
     *            progress monitor
     * @return the enclosing share if any
     * @throws FileSystemException
     */
    IShare getShare(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Check to see if the given resource is a share. By may not be in a share
     * at the moment. It should only return one value over the course of the
     * resource's existence.
     * 
     * @param monitor
     *            progress monitor
     * @return True if this resource is a share.
     * @throws FileSystemException
     */
    boolean isShare(IProgressMonitor monitor) throws FileSystemException;

    /**
     * If the assocated {@link IVersionableHandle versionable} still exists it
     * will be return.
     * 
     * @param monitor
     * @return the associated {@link IVersionableHandle versionable} or null if
     *         there isn't one
     * @throws FileSystemException
     */
    IVersionableHandle getRemote(IProgressMonitor monitor) throws FileSystemException;

    /**
     * If the assocated {@link IVersionableHandle versionable} was deleted but
     * still exists in history this will return the handle.
     * 
     * @param monitor
     * @return the associated {@link IVersionableHandle versionable} or null if
     *         there isn't one
     * @throws FileSystemException
     */
    IVersionableHandle getVersionable(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Unlike exists, this asks whether the versionable is present in the repository, so a local
     * link can exist while this returns false.
     */
    boolean isPresentInRepository(IProgressMonitor monitor) throws FileSystemException;

    /**
     * State bits returned by getState; each is a distinct power of two so they can be combined
     * with bitwise OR and tested with AND.
     */
    public static final int SHARED = 1;
    public static final int REMOTE = 2;

    /**
     * Value 4 is skipped, so a test like (state & LOCAL) never overlaps SHARED or REMOTE.
     */
    public static final int LOCAL = 8;

    /**
     * Get the state bits of the given resource
     * 
     * @param monitor
     *            progress monitor
     * @return the state bits of the resource
     * @throws FileSystemException
     */
    int getState(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Return the path relative to the share
     * 
     * @return path relative to share
     */
    IRelativeLocation getLocalPath();

    /**
     * Return the full path
     * 
     * @return full path
     */
    ILocation getFullPath();

    /**
     * The sandbox holding this shareable; it takes no monitor, unlike most members here.
     */
    ISandbox getSandbox();

    /**
     * Get the changes for the given resource
     * 
     * @param monitor
     *            progress monitor
     * @return changes for the given resource
     * @throws FileSystemException
     */
    ILocalChange getChange(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the line delimiter this resource was loaded with.
     * 
     * @param monitor
     *            Progress monitor
     * @return The delimiter this file was loaded with
     * @throws FileSystemException
     */
    FileLineDelimiter getOriginalLineDelimiter(IProgressMonitor monitor)
            throws FileSystemException;

    /**
     * Get the line delimiter currently in use by this resource.
     * 
     * @return the current line delimiter
     */
    FileLineDelimiter getLineDelimiter(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the current external links of this resource
     * 
     * @param monitor
     * @return the current external links
     * @throws FileSystemException
     */
    ExternalLinks getExternalLinks(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the external links this resource was loaded with
     * 
     * @param monitor
     * @return the original external links
     * @throws FileSystemException
     */
    ExternalLinks getOriginalExternalLinks(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the related artifacts for the given type
     * 
     * @param monitor
     *            Progress monitor
     * @param relatedArtifactQuery
     *            the type of related artifact to get
     * @return The related artifacts that were either loaded or computed from
     *         the file contents if not loaded.
     * @throws FileSystemException
     */
    RelatedArtifacts getRelatedArtifacts(String relatedArtifactQuery, IProgressMonitor monitor)
            throws FileSystemException;

    /**
     * Get the original content type
     * 
     * @return content type
     */
    String getOriginalContentType(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the content type facet
     * 
     * @return the content type facet or null if there is none
     * @throws FileSystemException
     */
    String getContentType(IProgressMonitor monitor) throws FileSystemException;

    /**
     * The current LocalMetadataProperties for the resource.
     * 
     * @param monitor
     * @return
     * @throws FileSystemException
     */
    IMetadataProperties getMetadataProperties(IProgressMonitor monitor) throws FileSystemException;
    
    /**
     * See if this is executable
     * 
     * @return true if executable
     */
    boolean isExecutable(IProgressMonitor monitor) throws FileSystemException;

    /**
     * See if this link exists, note existence of the link destination is #isPresentInRepository.
     * 
     * @throws FileSystemException
     */
    boolean exists(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Get the kind of backing resource.  This method may perform IO
     * to reerse engineer the resource type.
     * 
     * @param monitor
     * @return
     * @throws FileSystemException
     */
    ResourceType getResourceType(IProgressMonitor monitor) throws FileSystemException;
}
