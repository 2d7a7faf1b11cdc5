package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * This interface deals with common file storage manipulation. A Shareable is able
 * to return an IFileStorage instance on any folder within the Shareable. From there,
 * the IFileStorage tree can be traversed. To traverse the tree, an IFileStorage tree 
 * assumes that the file system structure follows an IDE tree structure. If that is
 * not the case, the behavior of the IFileStorage tree is undefined 
 * 
 * Implementations of this interface must hold true to the following:
 * 
 *  - Never cause a folder to be deleted or created when calling a method.
 */
public interface IFileStorage extends ISchedulingRule, IAdaptable {
	
	/**
	 * Marks "no stamp". getLocalTimeStamp returns this when no stamp was ever set, a non-shared
	 * container reports it as its modification stamp, and FileItemInfoProxy starts its check stamp
	 * at this value. A real stamp must never equal -1, or it would read as unset.
	 */
	static final long NULL_STAMP = -1L;
	/**
	 * Marks a size that is not known. The -1 matches the other "not set" fields such as
	 * contentLength and sizeInRepo in FileItemInfoProxy.
	 */
	static final long NULL_SIZE = -1L;
	
	// Depth constants, for use when walking trees
	/**
	 * Indicates an infinite level of child traversal.
	 */
	public static final int DEPTH_INFINITE = Integer.MAX_VALUE;
	/**
	 * Indicates limiting child traversal to level zero (the starting element).
	 */
	public static final int DEPTH_ZERO = 0;
	/**
	 * Indicates limiting child traversal to one level above zero.
	 */
	public static final int DEPTH_ONE = 1;
	
	/**
	 * Return the modification stamp of this IFileStorage instance.
	 * If this IFileStorage represents a Shared File, then the following is true:
	 * 	- The modification stamp of a non-shared container is <code>IFileStorage.NULL_STAMP</code> 
	 *  - The modification stamp of a shared container is truly the modification stamp
	 *    of the file system folder on disk
	 * If this IFileStorage represents a Non-Shared File, it is simply the modification 
	 * stamp of the file on disk, as calculated by the OS
	 * @return the modification stamp of the file
	 * @throws FileSystemException
	 */
	long getModificationStamp() throws FileSystemException;
	
	/**
	 * Returns the modification stamp the client considered as current. 
	 * Returns <code>IFileStorage.NULL_STAMP</code> if no stamp was ever set.
	 * @return the modification stamp the client considered as current.
	 * @throws FileSystemException 
	 * @see #setLocalTimeStamp(long, IProgressMonitor)
	 */
	long getLocalTimeStamp() throws FileSystemException;
	
	/**
	 * Sets the given modification stamp.
	 * @param modificationStamp the modification stamp to set.
	 * @param monitor
	 * @throws FileSystemException
	 */
	void setLocalTimeStamp(long modificationStamp, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return the size on disk (in bytes) of the content of this IFileStorage.
	 * This method doesn't impact the actual amount of disk space used by this
	 * element on disk, but is rather just the size of the elements content, represented
	 * as a long.
	 * @param progressMonitor
	 * @throws FileSystemException
	 */
	long getSize(IProgressMonitor progressMonitor) throws FileSystemException;
	
	/**
	 * Return an IFileStorage instance of the child of this IFileStorage instance,
	 * given a name. If no child with the name specified exists, NULL is returned.
	 * @param name
	 */
	IFileStorage getChild(String name, IProgressMonitor monitor) throws FileSystemException;
	
	
	/**
	 * Returns the child at the specified relative location from this storage. If no child
	 * exists at that location then <code>null</code> is returned.
	 * @param relative
	 */
	IFileStorage getChild(IRelativeLocation relative, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return an IFileStorage instance of the parent of this IFileStorage instance.
	 * In the case where this method is called for an IFileStorage instance that
	 * represents the root of the Shareable, NULL is returned.
	 */
	IFileStorage getParent();
	
	/**
	 * Returns true if this IFileStorage represents a directory on disk.
	 */
	boolean isDirectory(IProgressMonitor monitor);
	
	/**
	 * Returns the collection of children for this IFileStorage instance. If it
	 * is not a container, the empty set is returned.
	 * @param needsDefensiveCopies
	 */
	Collection<IFileStorage> getChildren(boolean needsDefensiveCopies, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return an InputStream containing the contents of this IFileStorage instance.
	 * The InputStream will be open and is the responsibility of the caller to close
	 * once the InputStream has been drained.
	 * @param options
	 * @throws ContentRetrievalFailure
	 */
	InputStream getContents(IFileOptions options) throws ContentRetrievalFailure;
	
	/**
	 * Return an InputStream containing the contents of this IFileStorage instance,
	 * given an additional input stream.
	 * @param options
	 * @param contentStream
	 * @throws ContentRetrievalFailure
	 */
	InputStream getContents(IFileOptions options, InputStream contentStream) throws ContentRetrievalFailure;
	
	/**
	 * Sets this IFileStorage's contents to that of the specified content stream.
	 * This method does not redirect contents: i.e. if this IFileStorage represents
	 * a shared file, then the contents that are set in the file is the contents of
	 * this IFileStorage instance that are set.
	 * @param options
	 * @param contentStream
	 * @param shed
	 * @param monitor
	 * @throws FileSystemException
	 */
	void setContents(IFileOptions options, InputStream contentStream, Shed shed, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Sets the contents from the specified stream and also returns the metadata
	 * related to the contents.
	 * 
	 * @param options
	 * @param contentStream
	 * @param shed
	 * @param monitor
	 * @throws TeamRepositoryException 
	 */
	ContentMeta setContentsCalcMeta(IFileOptions options, InputStream contentStream, Shed shed, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns an {@link InputStream} over the contents of this storage, used to
	 * detect local changes.
	 */
	InputStream getLocalChangeDetectionStream(IFileOptions options) throws ContentRetrievalFailure;
	
	/**
	 * Create this IFileStorage instance on disk with the specified contents.
	 * @param options
	 * @param contentStream
	 * @param monitor
	 * @throws FileSystemException
	 */
	void create(IFileOptions options, InputStream contentStream, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Create this IFileStorage instance on disk with the specified data and directory flag.
	 * @param isDirectory
	 * @param data
	 * @param monitor
	 * @throws FileSystemException
	 */
	void create(boolean isDirectory, Object data, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Create a child of this IFileStorage instance with the specified name. If no
	 * such child already exists, one is created of the specified type specified.
	 * Otherwise, a FileSystemException is thrown.
	 * @param name
	 * @param isDirectory
	 * @param monitor
	 * @throws FileSystemException
	 */
	void create(String name, boolean isDirectory, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Creates a link to the specified target
	 * @param shed 
	 * @param target
	 * @param isDirectory
	 * @param monitor
	 * @throws FileSystemException
	 */
	void setTarget(Shed shed, String target, boolean isDirectory, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return the link information of this storage
	 * @param monitor
	 * @throws FileSystemException
	 */
	LinkInfo getLinkInfo(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * If the link is valid, converts the symbolic link target to the local OS format
	 * @param target
	 * @throws FileSystemException
	 */
	String convertTargetIntoLocalForm(String target) throws FileSystemException;
	
	/**
	 * Get the IDE path of this IFileStorage relative to the sharing root.
	 */
	IRelativeLocation getIDEPath();
	
	/**
	 * Return the name of this IFileStorage, which is the last segment of
	 * {@link IFileStorage#getIDEPath()}.
	 */
	String getName();
	
	/**
	 * Return the actual name of this file system object, if the file system is case-sensitive.
	 * If the file system is case-sensitive, then the actual name may differ from the name
	 * returned by the getName method. The actual name is determined by looking at the name 
	 * of this file system object by the file system. 
	 * 
	 * If the file system is not case-sensitive, this method is equivalent to calling getName()
	 * method and then getIDEPath().append( actual name ) == getIDEPath().
	 * 
	 * The file system must exist or this method will throw an exception.
	 * 
	 * @see #getName()
	 * @return the name of this file system object as known by the file system, on a
	 *         case-sensitive file system
	 */
	String getActualName();
	
	/**
	 * Returns the name of this storage as found on disk.
	 */
	String getActualNameOnDisk(IProgressMonitor monitor);
	
	/**
	 * Indicates whether this file system object is read-only.
	 * @return <code>true</code> if this file system object is read-only, otherwise 
	 *         <code>false</code>.
	 */
	public boolean isReadOnly(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Indicates whether this file system object is executable.
	 * @return <code>true</code> if this file system object is executable, otherwise 
	 *         <code>false</code>.
	 */
	boolean isExecutable(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Sets whether the file system object is executable.
	 * @param isExecutable if true, then the file system object is considered executable.
	 * @return the result of the execution bit being set.
	 */
	boolean setExecutable(boolean isExecutable, IProgressMonitor monitor);
	
	/**
	 * Returns true if this storage supports the execution bit in any way, false
	 * otherwise.
	 */
	boolean supportsExecBit();
	
	/**
	 * Returns true if this storage supports symbolic links.
	 * When <code>false</code> then symbolic links are treated as regular files (if the content is available) 
	 * or as regular folders.
	 */
	boolean supportSymbolicLinks();
	
	/**
	 * Sets this IFileStorage to be writable on disk.
	 * @param writable
	 */
	boolean setWritable(boolean writable, IProgressMonitor monitor);
	
	/**
	 * Move this IFileStorage and all recursive children to the new location, 
	 * relative to the new Shareable's root. In the case where the location of the
	 * shareable does not change and only intra-shareable movement occurs, that movement
	 * does not take place on disk. However, even then, this IFileStorage must be made
	 * aware that it no longer corresponds with the same tree location in the old
	 * Shareable instance, and must appropiately adjust the tree locations of itself
	 * and all of its recursive children such that they are in agreement to the 
	 * new Shareable instance it corresponds to.
	 * @param destinationShareable
	 * @param destinationLocation
	 */
	void move(ISandbox destinationShareable, IRelativeLocation destinationLocation, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Delete this IFileStorage from disk. If this IFileStorage represents a directory
	 * that is the root of a shareable, then NO deletion takes place on disk.
	 * @param monitor 
	 */
	void delete(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Deletes the contents of this storage given a particular delete strategy.
	 * @throws FileSystemException
	 */
	void delete(Shed shed, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns the Shareable instance that contains this IFileStorage instance.
	 * Every IFileStorage is associated to a Shareable.
	 */
	Shareable getShareable();
	
	/**
	 * Registers this IFileStorage as a shared resource. Only valid to call on
	 * containers (i.e. isDirectory() returns true).
	 * @param monitor 
	 * @throws FileSystemException
	 */
	void registerRepositorProvider(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns <code>true</code> if this IFileStorage instance is a shared resource.
	 * @param monitor 
	 * @throws FileSystemException
	 */
	boolean isRepositoryProviderRegistered(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Deregisters this IFileStorage as a shared resource. Only valid to call on
	 * containers that are registered with RepositoryProviders.
	 * @param monitor 
	 */
	void deregisterRepositoryProvider(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Return true if the contents of this file that are on disk differ in
	 * the contents contained in the specified FileItemInfo instance, as
	 * determined by looking at the contents hash, line delimiters, content encoding,
	 * line delimiters count, and content size of both sets of properties.
	 * @param info
	 * @param parentPrefs
	 * @param monitor
	 * @throws FileSystemException
	 */
	boolean isContentChangedFrom(FileItemInfo info, Map<String, String> parentPrefs, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Updates all cached information from disk the contained tree of this storage item. It is
	 * the responsibility of the caller to ensure that this method is called on a valid
	 * sharing entry underneath a valid shareable instance
	 */
	void refreshCachedSubTree(int depth, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Drops the stamp of the last content check of every file the copy file area knows at or below
	 * this storage, so that the next check of its local change hashes the content again.
	 */
	void recomputeHashes(ICopyFileArea cfa, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns true if this shared resource should not appear in the outgoing change set.
	 * @throws FileSystemException
	 */
	boolean shouldBeIgnored(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Preserves the history of the contents of this storage.
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	void preserveHistory(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Visit the members of this file storage object with the specified visitor.  Children
	 * of folders are only visited if the depth is equal to DEPTH_INFINITE.
	 * 
	 * @param visitor
	 * @param monitor
	 * @throws FileSystemException
	 */
	void accept(IFileStorageVisitor visitor, int depth, IProgressMonitor monitor) throws FileSystemException;
	
	
	/**
	 * Returns a scheduling rule needed to modify this element in the IDE.
	 * 
	 * @param ruleKind
	 */
	ISchedulingRule getResourceRuleForIDE(ISharingManager.RuleKind ruleKind);
	
	/**
	 * Perform a backup of this file on disk.  Files always backup their contents,
	 * whereas folders only backup their children.
	 * 
	 * @param handler
	 * @param dilemmaHandler
	 * @param monitor
	 * @throws FileSystemException
	 */
	void backup(IBackupHandler handler, BackupDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns true if files on disk under this storage require a backup.
	 * 
	 * @param monitor
	 * @return true if there are files on disk that require a backup
	 * 
	 * @throws FileSystemException there was trouble looking at files on disk
	 */
	boolean requiresBackup(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns true if the file exists on disk.
	 */
	boolean storageExists(IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Returns true if the file exists.
	 */
	boolean exists(IProgressMonitor monitor) throws FileSystemException;	
	
	/**
	 * Return the type of resource that exists on disk for this storage.
	 * @param monitor
	 */
	ResourceType getResourceType(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * When an add to the repository fails, this method can be called to let the content type try to recover
	 */
	IRetryRequest recoverFromUploadFailure(Exception ex, IProgressMonitor monitor);
	
	/**
	 * Returns true if this file storage represents a broken link in the file system
	 */
	boolean isBrokenLink(IProgressMonitor monitor)  throws FileSystemException;
	
	/**
	 * Returns true if link is interoperable with FILE
	 * @param info this file storage's link info
	 * @param isDirectory whether the link expected in the repository is a directory link
	 */
	boolean
	isInteroperableLink(LinkInfo info, boolean isDirectory, IProgressMonitor monitor) throws FileSystemException;
}
