package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * The sharing manager provides access to all currently associated content
 * either by sandbox or share.
 *
 * @see IShareable
 * @see ILocalChangeManager
 */
public interface ISharingManager {
    /**
     * Add a listener for receiving updates to the sharing manager.
     * @param listener listener for events from the sharing manager
     * @see ICopyFileAreaListener
     */
    public void addListener(ICopyFileAreaListener listener);

    /**
     * Remove a listener to the sharing manager
     * @param listener the listener for events from the sharing manager
     * @see ICopyFileAreaListener
     */
    public void removeListener(ICopyFileAreaListener listener);

    /**
     * Get all shares
     *
     * @param monitor the progress monitor to report progress
     * @return all shares associated with this
     * @throws FileSystemException when there is a problem
     */
    public IShare[] allShares(IProgressMonitor monitor) throws FileSystemException;

    /**
     * See if given connection is shared
     *
     * @param connectionHandle connection to look for
     * @return true if shared
     * @throws FileSystemException
     */
    public boolean isConnectionShared(IContextHandle connectionHandle) throws FileSystemException;

    /**
     * Get the {@link IShareable}s for the given versionable across all
     * shares managed by this sharing manager.
     *
     * @param handle versionable to find
     * @param monitor to report progress
     * @return {@link IShareable}s for the given versionable across all
     * shares managed by this sharing manager.
     */
    Collection<IShareable> findShareables(IVersionableHandle handle, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Find shareables
     * @param component in which to find on, may be null
     * @param handle to find
     * @param monitor for progression
     * @return the shareable or null if it does not exist
     * @throws FileSystemException
     */
    Collection<IShareable> findShareables(IComponentHandle component, IVersionableHandle handle, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Find the shareables with the given versionable in the given context
     * @param context in which to find on, may be null
     * @param component in which to find on, may be null
     * @param handle to find
     * @param monitor for progression
     * @return the shareable or null if it does not exist
     * @throws FileSystemException
     */
    Collection<IShareable> findShareables(IContextHandle context, IComponentHandle component, IVersionableHandle handle, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Find the shareable with the given path and resource type
     * @param path
     * @param resourceType
     * @return the shareable or null if it does not exist
     */
    IShareable findShareable(ILocation path, ResourceType resourceType);

    /**
     * Get the local change manager
     * @return the local change manager
     */
    ILocalChangeManager getLocalChangeManager();

    /**
     * Get the local conflict manager
     * @return the local conflict manager
     */
    LocalConflictManager getLocalConflictManager();

    /**
     * Retore a file based on the given content and metadata.
     * @param shareable
     * @param contents
     * @param lineDelimiter
     * @param contentType
     * @param properties
     * @param item
     * @param monitor
     * @throws FileSystemException
     * @throws IOException
     */
    void restoreFile(IShareable shareable, InputStream contents, FileLineDelimiter lineDelimiter, String contentType, Map<String, String> properties, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException, IOException;

    /**
     * Retore a folder based on the given metadata.
     * @param shareable
     * @param properties
     * @param item
     * @param monitor
     * @throws FileSystemException
     */
    void restoreFolder(IShareable shareable, Map<String, String> properties, IFolderHandle item, IProgressMonitor monitor) throws FileSystemException;


    /**
     * Restores a symbolic link; isDir records whether the link is to be treated as a directory
     * link, since the target alone may not say so.
     */
    void restoreLink(IShareable shareable, String target, boolean isDir, Map<String, String> properties, ISymbolicLinkHandle item, IProgressMonitor monitor) throws FileSystemException;


    /**
     * return the list of registered sandboxes
     * @return the cached list of registered sandboxes.
     */
    Collection<ISandbox> getRegisteredSandboxes();

    /**
     * Get a sandbox based on the primary target root location.
     * @param root to find by
     * @return sandbox with the given root
     */
    ISandbox getSandbox(ILocation root, boolean createIfNecessary);

    /**
     * Get the sandboxes for the given configuration
     * @param projectContainer configuration to look in
     * @param monitor for progression
     * @return the sandboxes
     * @throws FileSystemException
     */
    Collection<ISandbox> getSandboxes(ConfigurationFacade projectContainer, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Register a sandbox, if the force flag is set to false and the sandbox cannot
     * be safely registered. No action will be taken.
     * @param force even if the sandbox cannot be listened or synchronized to.
     * @see {@link #canSupportSandboxListener(ISandbox)}
     * @see {@link #enableSandboxListening(IProgressMonitor)}
     * @see {@link #disableSandboxListening(IProgressMonitor)}
     * @param sandbox to register
     * @param monitor for progression
     */
    void register(ISandbox sandbox, boolean force, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Register a collection of sandboxes. This operation should always suceed.
     * @param sandboxes
     * @param monitor
     * @throws FileSystemException
     */
    void register(List<ISandbox> sandboxes, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Check if we have a PollingListener for the given sandbox
     * @param sandbox
     * @return
     */
    boolean hasSandboxListener(ISandbox sandbox);

    /**
     * Check if we can support a listener for the given sandbox
     * @param sandbox
     * @return
     */
    boolean canSupportSandboxListener(ISandbox sandbox);

    /**
     * disable all listeners related to sandbox registration
     * @param monitor for progression
     * @throws FileSystemException
     */
    void disableSandboxListening(IProgressMonitor monitor) throws FileSystemException;

    /**
     * enable all listeners related to sandbox registration
     * @param monitor for progression
     * @throws FileSystemException
     */
    void enableSandboxListening(IProgressMonitor monitor) throws FileSystemException;

    /**
     * resource listeners are registered differently now based on the type of roots
     *
     * @return if listeners should be enabled
     */
    boolean isSandboxListeningEnabled();

    /**
     * Given a sandbox deregister it from list of known sandboxes
     * @param sandbox the sandbox to deregister
     * @param monitor for progression
     * @throws FileSystemException
     */
    void deregister(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException;

    /**
	 * Erase sandbox metadata. Should not be called when the user intends to preserve this information as
	 * it will be difficult to set them back using public API.
	 * 
	 * @param sandbox
	 * @param monitor
	 */
	void eraseSandboxMetadata(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException;
	
    /**
     * Gets the number of shares configured for the given connection/workspace and component
     *
     * @param connection the connection to count on
     * @param component the component to count on
     * @return the number of shares
     * @throws FileSystemException
     */
    int getNumShares(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor)
            throws FileSystemException;


    /**
     * The kind of change a scheduling rule is built for, passed to makeSchedulingRuleForIDE so the
     * rule can match the operation.
     */
    public static enum RuleKind {CREATE, DELETE, MODIFY, REFRESH};

    /**
     * Make a scheduling rule of scheduling ops that have shareables loaded for the entire rooted bits of copy file areas
     * @return scheduling rule for loadable shareables
     */
    public ISchedulingRule makeSchedulingRuleForIDE();

    /**
     * Make a scheduling rule of scheduling ops that have shareables loaded
     * @return scheduling rule for loadable shareables
     */
    public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables);

    /**
     * Make a scheduling rule of scheduling ops that have shareables loaded
     * @return scheduling rule for loadable shareables
     */
    public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables, ISharingManager.RuleKind kind);

    /**
     * Get the configured content examiner for the platform.
     *
     * @return the configured content examiner for the platform.
     */
    IContentExaminer getContentExaminer(IShareable shareableContext);

    /**
     * Find the appropriate unmodified info
     * @param context
     * @param component
     * @param remote
     * @param monitor
     * @return
     * @throws FileSystemException
     */
    Collection<IUnmodifiedInfo> findUnmodifiedInfoFor(IContextHandle context, IComponentHandle component, IVersionableHandle remote, IProgressMonitor monitor) throws FileSystemException;
}
