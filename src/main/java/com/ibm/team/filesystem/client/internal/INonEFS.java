package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ResourceType;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * File storage operations for resources that are not handled by EFS.
 */
public interface INonEFS {

	/**
	 * @return the size in bytes of the resource.
	 */
	long getSize(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return whether the resource is a file.
	 */
	boolean isFile(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return whether the resource is a folder.
	 */
	boolean isFolder(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return whether the resource is a symbolic link.
	 */
	boolean isSymbolicLink(IProgressMonitor  monitor) throws FileSystemException;

	/**
	 * @return the resource type of this resource, or null if it doesn't exist
	 */
	ResourceType getResourceType(IProgressMonitor  monitor) throws FileSystemException;

	/**
	 * @return whether the resource is marked read-only.
	 */
	boolean isReadOnly(IProgressMonitor  monitor) throws FileSystemException;

    /**
     * Unlike isSymbolicLink, this is true only when the resource is a link whose target is broken.
     */
    boolean isBrokenSymbolicLink(IProgressMonitor monitor) throws FileSystemException;

    /**
     * Checks the kind of the link target against targetisFolder.
     */
    boolean verifySymbolicLinkTargetType(boolean targetisFolder, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Converts a relative path string into the local form of the platform.
     */
    String convertIntoLocalForm(String relativePath);
    
    /**
     * The type string names the kind of resource to create.
     */
    void create(String type, IProgressMonitor monitor) throws FileSystemException;
	
    void setSymLinkTarget(String target, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Reads back the target that setSymLinkTarget writes.
     */
    String getSymLinkTarget(IProgressMonitor monitor) throws FileSystemException;
    
    /**
     * Looks up a child resource of this resource by name.
     */
    IFileStorage getChild(String name,IProgressMonitor  monitor) throws FileSystemException;

}
