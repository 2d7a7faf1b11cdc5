package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represent the copyfile metadata. This corresponds to the information for the
 * copy-file area controlled by an instance of the OS specific File{OS}Adapter.
 * The copy-file area is represented by both a physical area on disk plus the
 * metadata controlled by the File{OS}Adapter for a given platform.
 */
public interface ICopyFileAreaManager {
	
	/**
	 * The registered manager
	 */
	ICopyFileAreaManager instance = CopyFileAreaManager.instance;
	
	/**
	 * GiveKnownCFAsOptions: Don't give any
	 */
	int NONE = 0;
	
	/**
	 * GiveKnownCFAsOptions: Give only known CFAs that are not registered until after give
	 */
	int NON_REGISTERED = 1;
	
	/**
	 * GiveKnownCFAsOptions: Also give all supported CFAs that are not in the
	 * list of known CFAs.
	 */
	int ALL_SUPPORTED = 2;

	/**
	 * Builds the lock requests that are passed to lock(Collection, IProgressMonitor).
	 */
	public interface ICopyFileAreaLockRequestFactory {
		/**
		 * Creates a lock request for operations that may update the timestamps of a collection
		 * of share items (typically a sandbox sync)
		 * @param items
		 * @return
		 */
		public ICopyFileAreaLockRequest getLockRequest(Collection<IShareable> items);
		
		/**
		 * Creates a lock request for operations that read/write metadata related to particular
		 * configurations
		 * @param configurationsToLock The configurations that need locks
		 * @param expandToIncludeEntireCopyFileArea Whether to expand the configuration
		 * locks to include the entire copy file area
		 * @return The new request
		 */
		public ICopyFileAreaLockRequest getLockRequest(Set<? extends IConfigurationDescriptor> configurationsToLock, boolean expandToIncludeEntireCopyFileArea);
		
		/**
		 * Creates a lock request for operations that read/write metadata related to particular
		 * configurations and are happening in a particular CFA
		 * @param configurationsToLock The configurations that need locks
		 * @param expandToIncludeEntireCopyFileArea Whether to expand the configuration
		 * locks to include the entire copy file area
		 * @return The new request
		 */
		public ICopyFileAreaLockRequest getLockRequest(ILocation cfa, Set<? extends IConfigurationDescriptor> configurationsToLock, boolean expandToIncludeEntireCopyFileArea);
		
		/**
		 * Creates a lock request for operations that remove a collection of complete CFAs without being specific
		 * about individual configurations
		 * @param locations The locations of the CFAs to remove
		 * @return The new lock request
		 */
		public ICopyFileAreaLockRequest getLockRequestForRemoval(Set<ILocation> locations);
	}
	
	/**
	 * Add a new listener to all copy file areas
	 * 
	 * @param listener
	 */
	void addListener(ICopyFileAreaListener listener);
	
	/**
	 * Remove a listener from all copy file areas
	 * 
	 * @param listener
	 */
	void removeListener(ICopyFileAreaListener listener);
	
	/**
	 * Add a new listener for when copy file areas become corrupted
	 * 
	 * @param listener
	 */
	void addCorruptionListener(ICorruptCopyFileAreaListener listener);
	
	/**
	 * Remove a new listener for when copy file areas become corrupted
	 * 
	 * @param listener
	 */
	void removeCorruptionListener(ICorruptCopyFileAreaListener listener);
	
	/**
	 * Begin avoiding calls to notify for all copy file areas
	 * 
	 * @return A token that must be passed to {@link ICopyFileAreaManager#endAvoidNotify(Object, IProgressMonitor)}
	 */
	public Object beginAvoidNotify();
	
	/**
	 * Undoes the work abandoned with the more recent call to {@link ICopyFileAreaManager#beginAvoidNotify()}
	 * 
	 * @param token The token returned when beginAvoidNotify was called last time
	 * @param monitor A progress monitor
	 * @throws FileSystemException Data could not completely be cleared
	 */
	public void endAvoidNotify(Object token, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * The factory that builds requests for lock(Collection, IProgressMonitor).
	 */
	public ICopyFileAreaLockRequestFactory lockRequestFactory();

	/**
	 * Get a lock allowing work on the set of copy file areas scheduled by a lock request
	 * @param request The request for the lock
	 * @param monitor The progress monitor
	 * @return The new lock
	 * @throws FileSystemException
	 */
	public ICopyFileAreasLock lock(Collection<ICopyFileAreaLockRequest> request, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Get all of the copy file areas active the system
	 * 
	 * @return The set of copy file areas
	 */
	public Collection<ICopyFileArea> getAllCopyFileAreas();
	
	/**
	 * Get a copy file area for a location, IF it already exists. If the CFA does not already
	 * exist, no action is performed and null is returned.
	 * 
	 * @param path The path for which a CFA is desired.
	 * @return The existing CFA, or null if no CFA exists.
	 */
	public ICopyFileArea getExistingCopyFileArea(ILocation path);

	/**
	 * Create a copy file area
	 * 
	 * @param path The path for which the CFA is desired
	 * @param monitor The progress monitor
	 * @return The newly created CFA
	 * @throws FileSystemException
	 */
	public ICopyFileArea createCopyFileArea(ILocation path, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Create a collection of copy file areas
	 * 
	 * @param paths The paths to create
	 * @param monitor The progress monitor
	 * @throws FileSystemException
	 */
	public void createCopyFileAreas(Collection<ILocation> paths, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Checks to see if a copy file area already exists
	 * 
	 * @param path The path for which a CFA is desired
	 * @param kind 
	 * @return true if and only if the copy file area already exists on disk and has appropriate Metadata.
	 */
	public boolean copyFileAreaExists(ILocation path, int kind);
	
	/**
	 * Get all of the copy file areas that contain at least one configuration for a given connection
	 * @param connection The connection to check
	 * @param monitor The progress monitor
	 * @return The set of CFAs
	 * @throws FileSystemException
	 */
	public Collection<ICopyFileArea> getCopyFileAreasForConnection(IConnection connection, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Get all of the copy file areas that contain at least one loaded configuration
	 * @param config The configuration to check
	 * @param monitor The progress monitor
	 * @return The set of CFAs
	 * @throws FileSystemException
	 */
	public Collection<ICopyFileArea> getCopyFileAreasForConfiguration(IConfigurationDescriptor config, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Get the most specific copy file area containing a given path.
	 * 
	 * @param path
	 * @return The CFA containing the path or null if none is found. Note that the CFA may not really be registered
	 *         with the CopyFileAreaManager (it may be an interum CFA)
	 */
	public ICopyFileArea getCopyFileAreaForPath(ILocation path);
	
	/**
	 * Get the scheduling rule that covers the portion of the CFA that is necessary to make
	 * the operations apply to the sandbox cover. Note that unlike other parts of the CFA 
	 * the CFA must already be registered with the CopyFileAreaManager to be used for the 
	 * scheduling rule (the scheduling rule depends on the configurations).
	 * 
	 * @param share
	 * @param monitor
	 * @return The cover
	 * @throws FileSystemException
	 */
	public AbstractLock getSchedulingRule(IShareable share, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Get the number of shares that exactly match the sandbox specification (context, repository, workspace, and configuration).
	 * 
	 * @param context The context for which to count the number of shares.
	 * @param spec    The specification of the view context
	 * @param monitor The progress monitor.
	 * @return The number of matching shares.
	 * @throws FileSystemException
	 */
	public int getNumShares(IContextHandle context, IComponentHandle spec, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return true if the connection used by the given context is shared in this copy-file area.
	 * 
	 * @param context
	 * @return
	 * @throws FileSystemException
	 */
	public boolean isConnectionShared(IContextHandle context) throws FileSystemException;

	/**
	 * Shuts the manager down.
	 */
	public void shutdown(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Removes the area at the location from the manager; force controls whether removal goes ahead
	 * despite conditions that would otherwise stop it.
	 */
	public void deregister(ILocation location, boolean force, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Get a repair operation that can be made to repair any corruption to the metadata for the given
	 * location.  The returned operation may produce it's own non-corrupt metadata potentially
	 * impacting src/dst pairs or shares.
	 * 
	 * @param installLocation The location of the root of the sandbox being repaired
	 * @return The repair operation
	 */
	public IMetadataRepairOperation getMetadataRepairOperation(ILocation installLocation, MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver repositoryResolver);
	
	/**
	 * Sends an event indicating that the sandbox event listener is enabled/disabled
	 * @param enabled Whether to notify that listeners are enabled or disabled
	 */
	public void sendSandboxListeningEvent(boolean enabled);
}
