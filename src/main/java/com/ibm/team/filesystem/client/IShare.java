package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A IShare describes the mapping of a remote location/component to a local sandbox location
 */
public interface IShare {
	/**
	 * @return the sharing descriptor relating to the remote repository 
	 */
	public ISharingDescriptor getSharingDescriptor();
	
	/**
	 * @return the sandbox mapped to remote repository in this sharing descriptor
	 */
	public ISandbox getSandbox();
	
	/**
	 * @return the location of the root of this sharing. This is the sandbox root plus the
	 * relative path in the sandbox.  This may be either the root of the sandbox or some 
	 * subset of the sandbox. 
	 */
	public ILocation getSandboxRoot();
	
	/**
	 * @return relative path in the sandbox. 
	 */
	public IRelativeLocation getPath();
	
	
	/**
	 * @return raw path in the repository
	 */
	public ILocation getFullPath();
	
	/**
	 * Returns the shareable that this sharing points to.
	 * @return Can return <code>null</code> if the shareable is not currently known. 
	 */
	public IShareable getShareable();


	/**
	 * Returns if the sharing has been loaded with another name
	 * 
	 * @param monitor
	 * @return true if loaded with another name, false otherwise.
	 */
	public boolean isLoadedWithAnotherName(IProgressMonitor monitor) throws FileSystemException;
}
