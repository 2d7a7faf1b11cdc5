package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * <code>ISandbox</code> represents a local file system location which is
 * available to add new shares.
 * </p>
 * <p>
 * The intent of this class is to describe the local file system location and to
 * provide a simple way to query about the state of a location. A new sandbox
 * can be created with an empty (or to be empty) path without changing the file
 * system. By default, a sandbox is <code>!isExistingSandbox()</code> and
 * <code>!isRegistered()</code>. After invoking a {@link ISandboxManager}
 * register operation, {@link #isRegistered()}. Additional shares can be added
 * to the sandbox (those describing the same storage space). After a composite
 * share has been constructed, and is currently unshared the sandbox will be
 * {@link #isExistingSandbox()}.
 * </p>
 */
public interface ISandbox {
	
    /**
     * Returns the root location of sandbox. The root location is relative to the
     * location in the oberved file system. Deletion of the represented location
     * in the local file system will not change the sandbox but its behaviour is
     * undetermined.
     * <p>
     * Many operations will fail because no existing actual file is known at the
     * location provided. The sandbox must be an existing location for most
     * operations to succeed.
     * 
     * @return {@link ILocation} where this sandbox is rooted.
     */
	public ILocation getRoot();

    /**
     * Get all the shares which comprise this sandbox. Shares inside of any
     * child sandboxes are not included.
     */
    public IShare[] allShares(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Get the shareable which corresponds to the provided versionable.
	 * 
	 * @param handle of the shareable to find.
	 * @return local {@link IShareable} managed by a share.
	 */
	public IShareable findShareable(IContextHandle context, IComponentHandle componentHandle, IVersionableHandle handle, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Get the shareable which corresponds to the provided path.
	 *
	 * @see #findShareable(IRelativeLocation, ResourceType)
	 */
	public IShareable findShareableByPath(IPath localPath, ResourceType resourceType);
	
	/**
	 * Get the shareable which corresponds to the provided IRelativeLocation.
	 * If a {@link ResourceType} is provided then only <code>null</code> or the matching type will be
	 * returned. If the resourceType is null, then it will return either type. This means that
	 * If there are both directory and file matching the Filter then the latter one will be returns.
	 * @param relativePath {@link IRelativeLocation} to find 
	 * @param resourceType of the shareable to be returned or <code>null</code>
	 * @return {@link IShareable} managed by a share or <code>null</code>
	 * 
	 */
	public IShareable findShareable(IRelativeLocation relativePath, ResourceType resourceType);
	
	/**
	 * @param pathList represents the shareable of interest to find the paths of
	 * @return The path of the shareable relative to shared sandbox locations, the path may contain directories to which there is no share
	 */
	public List<IRelativeLocation> getPathRelativeToShares(IContextHandle context, IComponentHandle componentHandle, List<List<INameItemPair>> pathList, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return <code>true</code> when the location points to a case sensitive IFileSystem.
	 *  Only Unix and Linux based machines are capable of being case sensitive. This 
	 *  setting is a machine property for all sandboxes.
	 */
	public boolean isCaseSensitive();

	/**
	 * Checks to see if the sandbox base description has been registered. If there
	 * are no shares in this sandbox, the sandbox can not be unregistered during 
	 * {@link ISandboxManager#unregisterUnusedSandboxes(IProgressMonitor)}.
	 * 
	 * @return <code>true</code> if the sandbox has been registered.
	 */
	boolean isRegistered();
	
	/**
	 * Checks to see if the sandbox is a previously existing sandbox, i.e., it
	 * has (or once had) a share added. 
	 * 
	 * @return <code>true</code> is the sandbox represents the location of an
	 *         existing sandbox.
	 */
	boolean isExistingSandbox();
	
    /**
     * Checks to see if any share present on this sandbox is corrupted, meaning
     * that an error occurred that is invalidating the entire sandbox.
     * 
     * @return <code>true</code> if corruption exists
	 * @throws FileSystemException 
     */
    boolean isCorrupted(IProgressMonitor progress) throws FileSystemException;
    
    /**
     *  Returns all the loaded configurations in the sandbox.
     * @param monitor
     * @throws FileSystemException
     */
    public Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(IProgressMonitor monitor) throws FileSystemException;
}
