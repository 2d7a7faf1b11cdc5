package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;

import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Base for storages outside EFS. Optional operations throw IllegalStateException unless a subclass
 * supports them.
 */
public abstract class FileStorage implements INonEFS {

	/**
	 * Used to determine if filestorage under insource/outsource supports exec
	 * bit.
	 */
	final public static boolean PLATFORM_SUPPORTS_EXEC_BIT = !System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows"); //$NON-NLS-1$ //$NON-NLS-2$

	final private IFileStorage storage;

	/**
	 * The storage must be a FileStorageWrapper, or the cast throws ClassCastException. The wrapper
	 * is linked back to this object before construction finishes, so the wrapper can see a
	 * subclass that is not fully built yet.
	 */
	public FileStorage(IFileStorage storage) {
		this.storage = storage;
		((FileStorageWrapper) storage).setUnderlyingStorage(this);
	}

	/**
	 * Goes through the wrapper's shareable on every call, so results follow any change to it.
	 */
	final protected ISandbox getSandbox() {
		return storage.getShareable().getSandbox();
	}

	final protected IRelativeLocation getLocalPath() {
		return getStorage().getShareable().getLocalPath();
	}

	final public IFileStorage getStorage() {
		return storage;
	}

	/*
	 * default implementation, does nothing.
	 */
	public void lock(IProgressMonitor mon) {
	}
	
	/*
	 * default implementation, does nothing.
	 */
	public void unlock() {
	}

	/**
	 * Used to generate the backup for the storage
	 * 
	 * @param backup
	 * @param dilemmaHandler
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void backup(IBackupHandler backup, BackupDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Used to create Folder or File storage.
	 * 
	 * @param force True to allow the file system implementation to force creation (e.g., delete destination)
	 * @param storage
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void create(boolean force, Object storage, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Used to delete the storage and its children if any.
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void delete(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Used to remove the repository provide from the storage
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void deregisterRepositoryProvider(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return the Name of the storage as known by the FileStorage
	 */
	public abstract String getActualName();
	
	/**
	 * @return the name of the storage on disk; by default the same as {@link #getActualName()}
	 */
	public String getActualNameOnDisk(IProgressMonitor monitor) {
		// Subclasses whose on-disk name can differ, for example by case, override this.
		return getActualName();
	}

	/**
	 * Resolves the path to find the associated child storage
	 * 
	 * @param path
	 * @param name
	 * @param resourceType
	 */
	public abstract void resolveChildStorage(FileStorageWrapper path, String name, ResourceType resourceType);
	
	/**
	 * @return the Children if resource is a Folder
	 */
	public abstract Collection<IFileStorage> getChildren(boolean includeChildFolders, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * The file path is relative to the IDE Path
	 * 
	 * @return the path to the current resource from the IDE
	 */
	public abstract IRelativeLocation getIDEPath();

	/**
	 * Get the storage's local time stamp.
	 * @return Modification timestamp for the local system
	 * @throws FileSystemException
	 */
	public abstract long getLocalTimeStamp() throws FileSystemException;

	/**
	 * Get the storage's modification stamp
	 * @return The modification stamp
	 * @throws FileSystemException
	 */
	public abstract long getModificationStamp() throws FileSystemException;

	/**
	 * @return The parent storage
	 */
	public abstract IFileStorage getParent();

	/**
	 * Get the scheduling rule for IDE Manipulation
	 * 
	 * @return The scheduling rule
	 */
	public abstract ISchedulingRule getResourceRuleForIDE(ISharingManager.RuleKind ruleKind);


	/**
	 * @param monitor
	 * @return boolean value if the storage is considered executable or not.
	 * @throws FileSystemException
	 */
	public abstract boolean isExecutable(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return the status of the repository provider for the storage
	 * @throws FileSystemException
	 */
	public abstract boolean isRepositoryProviderRegistered(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Move a resource from the current location to the destination location
	 * 
	 * @param destination
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void move(FileStorage destination, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Used to perform any preserve history operations needed for file saving.
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void preserveHistory(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * For the given resource, refreshes the resource hierarchy for the given
	 * depth.
	 * 
	 * @param depth
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void refreshCachedSubTree(int depth, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Used to register the repository provider for the storage
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void registerRepositorProvider(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Does the file need to be backed up?
	 * 
	 * @param monitor
	 * @return false by default
	 * @throws FileSystemException
	 */
	public boolean requiresBackup(IProgressMonitor monitor) throws FileSystemException {
		// Storages that need a backup before overwrite must override this.
		return false;
	}

	/**
	 * Instructs the storage to set the executable based on the value passed if
	 * supports and resource exists.
	 * 
	 * @param executable
	 * @param monitor
	 * @return status of set executable bit.
	 */
	public abstract boolean setExecutable(boolean executable, IProgressMonitor monitor);

	/**
	 * @return the existance state of the resource
	 */
	public abstract boolean storageExists(IProgressMonitor monitor) throws FileSystemException;

	/**
	 * @return if the storage supports executable bits
	 */
	public abstract boolean supportsExecBit();

	/**
	 * @return if the storage supports symbolic links
	 */
	public boolean supportsSymbolicLinks() {
		// Link operations below throw unless this is overridden to true together with them.
		return false;
	}

	/**
	 * Checks to see if the Scheduling rule is owned by this storage
	 * 
	 * @param rule
	 * @return if scheduling rule is owned by mine
	 */
	public abstract boolean contains(ISchedulingRule rule);

	/**
	 * Checks to see if the Scheduling rule is in conflict with my leases
	 * 
	 * @param rule
	 * @return if scheduling rule is in conflict
	 */
	public abstract boolean isConflicting(ISchedulingRule rule);

	/**
	 * @param c
	 * @return this instance as a given adapter, or null if not possible.
	 */
	public abstract Object getAdapter(@SuppressWarnings("rawtypes") Class c);

	/**
	 * @return true if this storage should be ignored by the FSOM
	 */
	public abstract boolean shouldBeIgnored(IProgressMonitor monitor);

	/**
	 * @return file store equivalent for this file system object
	 */
	protected abstract IFileStore getFileStore();

	/**
	 * Reports whether the writable flag was actually applied.
	 */
	public abstract boolean setWritable(boolean writable, IProgressMonitor monitor);

	/**
	 * @throws IllegalStateException by default. Interesting cases override this method.
	 */
	public IFileStorage getChild(String targetChildName, IProgressMonitor monitor) throws FileSystemException {
		// Callers must only use these when the subclass implements them. The default throws
		// instead of giving a guessed answer.
		throw new IllegalStateException();
	}

	/**
	 * @throws IllegalStateException by default.
	 */
	public ResourceType getResourceType(IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException();
	}

	/**
	 * @throws IllegalStateException by default.
	 */
	public long getSize(IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException();
	}
	
	/**
	 * @throws IllegalStateException by default.
	 */
	public boolean isFile(IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException();
	}

	/**
	 * @throws IllegalStateException by default.
	 */
	public boolean isFolder(IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException();
	}

	/**
	 * Throws by default, like the other optional queries.
	 */
	public boolean isReadOnly(IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException();
	}

	/**
	 * Throws by default. FileStorageInputStreamProvider calls getResourceType on every storage it
	 * reads, so storages it serves must override that.
	 */
	public boolean isSymbolicLink(IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException();
	}

	/**
	 * @see IFileStorage#isBrokenSymbolicLink(IProgressMonitor)
	 */
	public boolean isBrokenSymbolicLink(IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException();
	}
	
	/**
	 * @see com.ibm.team.filesystem.client.internal.IFileStorage#verifySymbolicLinkTargetType(boolean, IProgressMonitor)
	 */
	public boolean verifySymbolicLinkTargetType(boolean directoryLink, IProgressMonitor monitor) throws FileSystemException {
		// by default always return true
		return true;
	}

	/**
	 * By default the target is returned unchanged.
	 */
	public String convertIntoLocalForm(String targetPath) {
		return targetPath;
	}
	

	/**
	 * Creates a symbolic link. Throws unless link support is overridden.
	 */
	public void create(String targetPath, IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException();
	}

	public void setSymLinkTarget(String linkContent, IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException();
	}

	public String getSymLinkTarget(IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException();
	}
	/**
	 * set a new local time stamp
	 * 
	 * @param newTimeStamp
	 * @param progress
	 * @throws FileSystemException
	 */
	public void setLocalTimeStamp(long newTimeStamp, IProgressMonitor progress) throws FileSystemException {
		// Not supported unless overridden.
		throw new IllegalStateException();
	}

	/**
	 * Provides a stream of the contents of the {@link FileStorage}
	 * 
	 * @param fileOptions
	 * @throws ContentRetrievalFailure
	 */
	public abstract InputStream getContents(IFileOptions fileOptions) throws ContentRetrievalFailure;

	/**
	 * Create the folder/file and copies the stream contents
	 * 
	 * @param fileOptions
	 * @param contents
	 * @param monitor
	 * @throws FileSystemException
	 */
	public abstract void create(IFileOptions fileOptions, InputStream contents, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Replaces the contents of the FileStorage.
	 */
	public abstract void setContents(IFileOptions fileOptions, InputStream targetStream, Shed backupShed, IProgressMonitor m) throws FileSystemException;
	
	/**
	 * Perform any special handling of a failed upload in order to allow the client to retry.  Returns non-null if 
	 * the caller should perform the retry operation that it passes in the return value.
	 */
	public IRetryRequest recoverFromUploadFailure(Exception e, IProgressMonitor progress) {
		// Null means the upload failure is final and the caller should not retry.
		return null;
	}
	
	/**
	 * Provides a stream of the contents of this FileStorage for the purpose of local change detection.
	 */
	public InputStream getLocalChangeDetectionStream(IFileOptions fileOptions) throws ContentRetrievalFailure {
		// By default change detection reads the same stream as normal content reads; override if
		// they must differ.
		return getContents(fileOptions);
	}

	
	/**
	 * Redefine if preprocessing of the content is required.
	 * 
	 * If there is no transform, return the given stream.
	 */
	public InputStream getContents(IFileOptions fileOptions, InputStream is) throws ContentRetrievalFailure {
		// Identity transform. The stream is returned as is and is not copied or closed.
		return is;
	}
	
	/**
	 * Perform a setContents while computing the hash and size
	 */
	public ContentMeta setContentsCalcMeta(IFileOptions optionsForWrite, InputStream in, Shed backupShed, IProgressMonitor progress)
			throws TeamRepositoryException {
		// The hash and size are read only after setContents has finished with the stream. If
		// setContents stops early, the metadata covers only the bytes it read.
		final DigestComputingInputStream hashedIn = ContentHash.getDigestComputingStream(in);
		setContents(optionsForWrite, hashedIn, backupShed, progress);
		return new ContentMeta(ContentHash.valueOf(hashedIn.getFinalDigest()), hashedIn.getContentSize());
	}
}
