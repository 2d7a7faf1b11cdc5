package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea.PropertyUpdate;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.core.MetadataUpdateJob;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.osgi.util.NLS;

/**
 * FileStore subclass that intercepts file system changes an marks the corresponding copy-file-area metadata.
 */
public class ManagedFileStore extends FileStore {

	private static final SymLinkHelper symlinkHelper;
	
	static {
		final Log log = LoggingHelper.getLog(SymLinkHelper.class); 
		// The native Windows helper is tried first; when it cannot load, the pure Java helper is
		// used.
		SymLinkHelper slh = WindowsNativeSymLinkHelper.newInstance(log);
		if( slh == null ) {
			if( log != null ) {
				log.trace("Instantiating default symlink helper"); //$NON-NLS-1$
			}
			slh = JavaSymLinkHelper.newInstance();
		} else if( log != null ) {
			log.trace("Windows symlink natives instantiated"); //$NON-NLS-1$
		}
		
		symlinkHelper = slh;
		final boolean slhSupportsSymLinks = slh.supportsSymLinks();
		// EFS and the helper are each asked about symlink support; a mismatch is only logged, and
		// the helper's answer is the one used.
		final boolean efsSupportsSymLinks = (EFS.getLocalFileSystem().attributes() & EFS.ATTRIBUTE_SYMLINK) != 0;
		if( slhSupportsSymLinks != efsSupportsSymLinks ) {
			// Log a warning when EFS and the symlink helper disagree about symlink support.
			LoggingHelper.log( FileSystemStatusUtil.getStatusFor(
					IStatus.WARNING,
					 slhSupportsSymLinks 
					 	// EFS claims that symlinks are not supported while SymLinkHelper is reporting that they are
					 	? Messages.ManagedFileStore_10  
						// EFS claims that symlinks *are* supported while SymLinkHelper is reporting that they are not
						: Messages.ManagedFileStore_11
		        ));
		}
	}

	/**
	 * @return true if the current platform supports symlinks
	 */
	public static boolean supportsSymLinks() {
		return symlinkHelper.supportsSymLinks();
	}


	/**
	 * @return true if the current platform supports links with embedded target types
	 */
	public static boolean hasEmbeddedTargetType() {
		return symlinkHelper.hasEmbeddedTargetType();
	}


	/**
	 * Returns whether the local file of this store is a directory; false if the local file cannot be resolved.
	 */
	public boolean isDirectory(IProgressMonitor monitor) {
		File link = null;
		try {
			link = toLocalFile(EFS.NONE, monitor);
		} catch (CoreException e) {
			// ignore, treated as not a directory
		}
		if (link == null)
			return false;
		return link.isDirectory();
		
	}
	
	/**
	 * Try to use local file to determine target type.
	 */
	public LinkType getTargetType(IProgressMonitor monitor) {
		File link = null;
		try {
			link = toLocalFile(EFS.NONE, monitor);
		} catch (CoreException e) {
			// ignore, will return LinkType.NONE
		}
		if (link == null)
			return LinkType.NONE;
		return getTargetType(link);
	}

	private static LinkType getTargetType(File link) {
		if (!link.exists()) {
			return LinkType.NONE;
		}
		// Without embedded target types the link kind cannot be read from the entry, so NONE is
		// returned and callers keep their recorded value.
		if (!hasEmbeddedTargetType()) {
			return LinkType.NONE;
		}
		if (link.isDirectory()) {
			return LinkType.DIRECTORY;
		} else {
			return LinkType.FILE;
		}
	}



	/**
	 * @param targetPath a non null local path
	 */
	public static String getResolvedPath(String targetPath) throws CoreException {
		return symlinkHelper.getResolvedPath(targetPath);
	}

	/**
	 * Creates a symbolic link at the specified location using the requested string contents.
	 * 
	 * @param link the location where the link should be created
	 * @param targetPath the path the link should point to
	 * @param isDirectory whether the link should be created as a link to the directory (if applicable to the platform),
	 * 	otherwise the target is interrogated to get the link target type
	 */
	public static void createSymlink(IFileStore link, String targetPath, boolean isDirectory, IProgressMonitor monitor) throws CoreException {
		if( !symlinkHelper.supportsSymLinks() )
			throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.ManagedFileStore_5));
		
		final SubMonitor progress = SubMonitor.convert(monitor, 4);
		final String filePath = link.toLocalFile(EFS.NONE, progress.newChild(1)).getPath();
		
		IFileInfo info = link.fetchInfo(EFS.NONE, progress.newChild(1));
		// A dangling link reports exists() as false, so the symlink attribute is checked too, so
		// that no link is created over an existing one.
		if( info.exists() || info.getAttribute(EFS.ATTRIBUTE_SYMLINK) )
			throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ManagedFileStore_6, filePath)));
	
		final IFileStore parent = link.getParent();
		final IFileInfo parentInfo = parent.fetchInfo(EFS.NONE, progress.newChild(1));
		
		if( !parentInfo.exists() ) {
			throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ManagedFileStore_7, filePath), null));
		} else if( !parentInfo.isDirectory() ) {
			throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ManagedFileStore_8, filePath), null));
		} else if( parentInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY) ) {
			// A read-only parent is made writable before the link is created inside it; the flag
			// is not restored.
			parentInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
			parent.putInfo(parentInfo, EFS.SET_ATTRIBUTES, progress.newChild(1));
		}

		symlinkHelper.createSymlink(filePath, targetPath, isDirectory);
	}


	/**
	 * Creates a symbolic link at the specified location using the requested string contents.
	 * 
	 * @param targetPath the path the link should point to
	 * @param isDirectory whether the link should be created as a link to the directory (if applicable to the platform),
	 * 	otherwise the target is interrogated to get the link target type
	 */
	public void symlink(String targetPath, boolean isDirectory, IProgressMonitor progress) throws CoreException {
		if( !symlinkHelper.supportsSymLinks() )
			throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.ManagedFileStore_5, null));

		if (trackingChanges()) {
			SubMonitor monitor = SubMonitor.convert(progress, 4);
			try {
				CFALockUtil.LockResult lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, shareableRelativeLocation, false, monitor.newChild(1));
				try {
					createSymlink(baseStore, targetPath, isDirectory, monitor.newChild(1));
					// Lock code 0 updates metadata inline, code 2 defers it to a background job,
					// and any other code skips metadata entirely.
					if (lock.code == 0) {
						final IFileInfo info = baseStore.fetchInfo(EFS.NONE, monitor.newChild(1));
						updateMetadata( this, info, monitor.newChild(1));
					} else if (lock.code == 2) {
						requestBackgroundMetadataUpdate(false);
					}
				} finally {
					if (lock != null)
						CFALockUtil.endBatching(lock, monitor.newChild(1));
				}
			} catch (FileSystemException e) {
				throw getCoreExceptionFor(e);
			}
		} else {
			createSymlink(baseStore, targetPath, isDirectory, progress);
		}
	}
	
	
	
	// Constants returned by updateMetadataForChildren

	/** Indicates that no changes were found */
	static int NO_CHANGE = 0;
	/** Indicates that changes were found */
	static int CHANGES_FOUND = 1;
	/** Indicates that an ignored file blocked the addition of children to this folder  */
	static int IS_IGNORED = 2;
	/** Indicates that this folder is actually a file */
	static int IS_FILE = 3;
	/** Indicates that this folder is actually a link */
	static int IS_LINK = 4;
	/** Indicates that this folder is under a link */
	static int IS_UNDER_LINK = 5;

	/** Platform specific segment separator */
	private static final char SEGMENT_SEPARATOR = java.io.File.separatorChar;

	/** Platform specific alternate segment separator */
	private static final char ALT_SEGMENT_SEPARATOR = SEGMENT_SEPARATOR == '/' ? '\\' : '/';
	
	/**
	 * Paths deeper than this many segments below the area root are refused by mkdir.
	 */
	private static final int MAX_DEPTH = 250;

	/**
	 * Registers the given dateless item with the local change tracker.
	 */
	protected void addDatelessItem(IVersionableHandle item, IComponentHandle component, IContextHandle connection, IProgressMonitor progress) {
		ISchedulingRule rule = SharingManager.getInstance().getTrackingRule(cfaLocation);
		LocalChangeTracker tracker = LocalChangeManager.getInstance().getTracker(
				connection, component, cfaLocation, rule, progress);
		if (tracker != null)
			tracker.registerDatelessVersionable(baseStore.fetchInfo().getLastModified(), item, component, connection);
	}

	private final IFileStore baseStore;
	private final ILocation cfaLocation;
	private final IRelativeLocation shareableRelativeLocation;

	public ManagedFileStore(ILocation cfaLocation, IRelativeLocation sharePath, IFileStore baseStore) {
		this.baseStore = baseStore;
		this.cfaLocation = cfaLocation;
		this.shareableRelativeLocation = sharePath;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#childInfos(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public IFileInfo[] childInfos(int options, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 100); 
        try {
	        return childInfosInternal(false, options, progress.newChild(100));
    	} finally {
    		done(monitor);
    	}
    }
	
	/**
	 * Calls progress.done(), providing null safety
	 * @param monitor may be null.
	 */
	private static void done(IProgressMonitor monitor) {
		if (monitor != null) {
			monitor.done();
		}
	}

	private boolean trackingChanges() {
		return ManagedFileSystem.trackingChanges();
	}
	
	private IFileInfo[] childInfosInternal(boolean isNested, int options, IProgressMonitor monitor) throws CoreException {
		return baseStore.childInfos(options, monitor); 
	}
	/**
	 * Requests that a metadata update be run in a background job.
	 * 
	 * @param updateChildren whether the metadata for the children of this location is to be updated as well.
	 */
	private void requestBackgroundMetadataUpdate(boolean updateChildren) {
		MetadataUpdateJob.queueUpdate(this, updateChildren);
	}

	/**
	 * Updates the metadata of the children of this store.
	 * @param infos is the array of new fileinfos representing the new state of the children.
	 * @return one of NO_CHANGE, CHANGES_FOUND, IS_IGNORED, IS_FILE, IS_LINK or IS_UNDER_LINK
	 * @throws FileSystemException
	 * @throws CoreException
	 */
	int updateMetadataForChildren(IFileInfo[] infos, SubMonitor progress) throws FileSystemException, CoreException {
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
		FileItemInfo baseInfo = cfa.getItemInfo(shareableRelativeLocation);
		// A folder listing for a location recorded as a link, or as a file with no children, is
		// not scanned; the caller is told the kind instead.
		if (baseInfo != null && (baseInfo.isSymbolicLink() || (baseInfo.isFile() && infos.length == 0))) {
			// The metadata records a link or a file at this location
			return baseInfo.isSymbolicLink() ? IS_LINK : IS_FILE;
		}
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = new Sandbox(cfa);
		Shareable shareable = sm.findShareable(sandbox, shareableRelativeLocation, ResourceType.FOLDER);
		Share share = cfa.getShare(shareable.getLocalPath());
		IFileStorage fileStorage = shareable.getFileStorage();
		if (share != null  && fileStorage.shouldBeIgnored(progress.newChild(5))) {
			return IS_IGNORED;
		}
		boolean isCaseSensitive = cfa.isCaseSensitive();
		// Create map of fileInfos, keyed by filename
		final Map<StringWrapper, IFileInfo> infoMap = new HashMap<StringWrapper, IFileInfo>(infos.length * 4 / 3);
		for (IFileInfo info : infos) {
			infoMap.put(new StringWrapper(info.getName(), isCaseSensitive), info);
		}
		boolean changeFound = false;
		if (share != null) {
			// This is a shared subtree location. Evaluate direct children.
			IVersionableHandle rootVersionable = share.getSharingDescriptor().getRootVersionable();
			// A share whose root is neither a folder nor a link cannot have children; any child
			// metadata found is dropped and the result counts as a change.
			if (!(rootVersionable instanceof IFolderHandle) && !(rootVersionable instanceof ISymbolicLinkHandle)) {
				// Share root is a file; there can't be any children
				if (infos.length != 0)
					cfa.deleteTreeInfo(share.getPath(), false, progress.newChild(53));
				return CHANGES_FOUND;
			}
			// Metadata did not record a folder here but children exist; the location is checked
			// again and reported as under a link if it is no longer a real directory.
			if (infos.length != 0 && (baseInfo == null || !baseInfo.isFolder())) {
				// we found a file system folder when we knew there wasn't one before.... were we replaced by something?
				// check if we really are a folder
				IFileInfo parentInfo = fetchInfoInternal(true, EFS.NONE, progress.newChild(5));
				if (parentInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK) || !parentInfo.isDirectory())
					return IS_UNDER_LINK;
				baseInfo = cfa.getItemInfo(shareableRelativeLocation);
				if (baseInfo == null) {
					// we weren't actually under a folder either. Interesting, bail out
					return IS_UNDER_LINK;
				}
			}
			progress.setWorkRemaining(52);
			// Get children of this path. 
			Map<StringWrapper, FileItemInfo> children = cfa.getChildInfos(shareableRelativeLocation, progress.newChild(35));
			Map<StringWrapper, IFileStorage> fileStorageChildrenMap = new HashMap<StringWrapper, IFileStorage>();
			Collection<IFileStorage> fileStorageChildren = fileStorage.getChildren(false, progress.newChild(1));
			for (IFileStorage iFileStorage : fileStorageChildren) {
				fileStorageChildrenMap.put(new StringWrapper(iFileStorage.getName(), isCaseSensitive), iFileStorage);
			}
			SubMonitor comparisonMonitor = progress.newChild(10);
			comparisonMonitor.beginTask(Messages.ManagedFileStore_0, children.size());
			for (final Map.Entry<StringWrapper, FileItemInfo> e : children.entrySet()) {
				SubMonitor iterationProgress = comparisonMonitor.newChild(1);
				iterationProgress.setWorkRemaining(3);
				StringWrapper name = e.getKey();
				FileItemInfo info = e.getValue();
				// Check if there is an existing path with this name in the file system. If so, it might be a file
				IFileInfo fInfo = infoMap.remove(name);
				// The on-disk spelling is preferred so a case-only rename is written with the new
				// name.
				IRelativeLocation childPath = shareableRelativeLocation.append(fInfo == null ? name.toString() : fInfo.getName());
				if (CopyFileAreaUtil.isShareRoot(childPath, cfa.getRoot(), iterationProgress.newChild(1))) {
					// Skip nested share roots.
					continue;
				}
				IFileStorage childFileStorage = fInfo == null ? null : fileStorageChildrenMap.get(name);
				if (childFileStorage == null ) {
					ResourceType hint;
					if (fInfo == null) {
						hint = ResourceType.getResourceType(info.getVersionableHandle());
					} else if (fInfo.isDirectory())
						hint = ResourceType.FOLDER;
					else
						hint = ResourceType.FILE;
					// No cached file storage, so look it up through the shareable
					Shareable childShareable = sm.findShareable(sandbox, childPath, hint);
					childFileStorage = childShareable.getFileStorage();
				}
				if (childFileStorage.shouldBeIgnored(iterationProgress.newChild(1))) {
					// Child is ignored so ignore it
					continue;
				}
				if (fInfo == null) {
					// Child has gone away. Stop tracking it.
					iterationProgress.setWorkRemaining(1);
					changeFound |= cfa.deleteTreeInfo(childPath, false, iterationProgress.newChild(1));
				} else if (!isSameType(fInfo, info)) {
					// mismatch on file vs directory. Just treat as an addition
					iterationProgress.setWorkRemaining(1);
					changeFound |= cfa.deleteTreeInfo(childPath, false, iterationProgress.newChild(1));
					// A type change is recorded as a deletion and then returned to infoMap, so the
					// loop below tracks it again as an addition.
					infoMap.put(name, fInfo);
				} else if (info.isFile()) {
					iterationProgress.setWorkRemaining(2);
					// File changes are content changes. Check the file state vs the recorded
					// state retrieved from the local arena and set the change bit.
					final ManagedFileStore child = getChild(fInfo.getName());
					boolean contentChanged = contentChanged(child, fInfo, info, share, childFileStorage, iterationProgress.newChild(1));
					final boolean executable;
					if(childFileStorage.supportsExecBit()){ 
						executable = fInfo.getAttribute(EFS.ATTRIBUTE_EXECUTABLE);
					} else {
						executable = info.isExecutable();					
					}
					
					long checkStamp;
					// Items without a state id store -1 as their check stamp, which forces a
					// rehash on every check.
					if (info.getVersionableHandle().hasStateId())
						checkStamp = childFileStorage.getModificationStamp();
					else
						checkStamp = -1L;
					if (!name.toString().equals(fInfo.getName()) || contentChanged != info.isContentChanged()
							|| executable != info.isExecutable() || checkStamp != info.getLastContentChangeCheckStamp()) {
						cfa.setItemMetaData(
								childPath,
								new FileItemInfo(
										info.getVersionableHandle(),
										contentChanged,//contentChanged
										checkStamp,
										info.getParent(), // parent
										info.getName(), // name
										info.isLoadedWithAnotherName(),
										info.getHash(), // hash
										info.getContentLength(), // contentLength
										info.getOriginalLineDelimiter(), // originalLineDelimiter
										info.getLineDelimiter(), // lineDelimiter
										info.getOriginalContentType(), // originalContentType
										info.getContentType(), // contentType
										info.getStoredPredecessorHintHash(),
										info.getStoredSize(),
										info.getStoredEncoding(),
										info.getStoredHash(),
										info.getStoredNumLineDelimiters(),
										executable,
										info.isOriginalExecutable(),
										false, // directoryLink
										false, // originalDirectoryLink
										info.getExternalLinks(), // externalLinks
										info.getOriginalExternalLinks()), // originalExternalLinks
								PropertyUpdate.PRESERVE, null, iterationProgress.newChild(1));
						changeFound = true;
					}
				} else if (info.isSymbolicLink()) {
					LinkInfo targetInfo = childFileStorage.getLinkInfo(iterationProgress.newChild(1));
					// When the platform gives no embedded target type, the recorded directory flag
					// is kept.
					boolean directory = 
						LinkType.NONE == targetInfo.getType()
						? info.isDirectoryLink()
						: LinkType.DIRECTORY == targetInfo.getType();
					boolean contentChanged = CopyFileArea.contentChanged(info, targetInfo);
					if (contentChanged != info.isContentChanged() || directory != info.isDirectoryLink()) {
						cfa.setItemMetaData(
								childPath,
								new FileItemInfo(
										(ISymbolicLinkHandle)info.getVersionableHandle(),
										contentChanged,
										info.getParent(), // parent
										info.getName(), // name
										info.isLoadedWithAnotherName(),
										info.getHash(),
										info.getStoredHash(),
										directory,
										info.isOriginalDirectoryLink()),
								PropertyUpdate.PRESERVE, null, iterationProgress.newChild(1));
						changeFound = true;
					}
				} else if (!name.toString().equals(fInfo.getName())) {
					// Folder name change, not already detected by a version mismatch
					iterationProgress.setWorkRemaining(1);
					cfa.setItemMetaData(childPath, info, PropertyUpdate.PRESERVE, null, iterationProgress.newChild(1));
					changeFound = true;
				}
			}
			comparisonMonitor.done();
			// Any remaining entries in the file system that don't have an entry in the metadata have been added.
			SubMonitor subProgress = progress.newChild(5);
			subProgress.setWorkRemaining(infoMap.size());
			for (IFileInfo info : infoMap.values()) {
				SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(3);
				IRelativeLocation childPath = shareableRelativeLocation.append(info.getName());
				IFileStorage childStorage = fileStorage.getChild(info.getName(), iterationProgress.newChild(1));
				Shareable childShareable;
				if (childStorage != null) {
					childShareable = childStorage.getShareable();
				} else {
					childShareable = sm.findShareable(sandbox, childPath, getResourceType(info));
				}
				if (childShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
					// Shouldn't add ignored child files to metadata
					continue;
				} else if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					// baseInfo is a folder here: the checks above return early when it is null or
					// a link, and re-read it when it is not a folder.
					cfa.trackSymbolicLinkAddition((IFolderHandle) baseInfo.getVersionableHandle(), childShareable, iterationProgress.newChild(1));
				} else if (info.isDirectory()) {
					cfa.trackFolderAddition((IFolderHandle) baseInfo.getVersionableHandle(), childShareable, iterationProgress.newChild(1));
				} else {
					cfa.trackFileAddition((IFolderHandle) baseInfo.getVersionableHandle(), childShareable, iterationProgress.newChild(1));
				}
				changeFound = true;
			}
		} else {
			// This is a folder located above one or more shallow shares. Evaluate all sharePaths under it
			progress.setWorkRemaining(51);
			Collection<IRelativeLocation> shareRoots = cfa.allSharePaths(shareableRelativeLocation);
			int segNum = shareableRelativeLocation.segmentCount();
			// check for deletions and name changes of the share paths under this location
			SubMonitor deletionMonitor = progress.newChild(25);
			deletionMonitor.setWorkRemaining(shareRoots.size());
			for (IRelativeLocation root : shareRoots) {
				SubMonitor iterationProgress = deletionMonitor.newChild(1);
				iterationProgress.setWorkRemaining(2);
				// Share roots are matched by their segment at this depth; for a root a/b/c under
				// a, segNum is 1 and the segment is b.
				IFileInfo info = infoMap.get(new StringWrapper(root.segment(segNum), isCaseSensitive));
				boolean exists = false;
				ISharingDescriptor desc = null;
				if (info != null) {
					// Found a file system entry with the same name.
					if (root.segmentCount() == segNum + 1) {
						// This is one of the direct children.  Check if the types match.
						desc = cfa.getSharingInfo(root);
						if (isSameType(desc.getRootVersionable(), info)) {
							// There is a match
							exists = true;
						}
					} else if (info.isDirectory()) {
						// This is a nested child under an existing folder.
						exists = true;
					}
				}
				if (!exists) {
					// Couldn't find the child path. Stop tracking it.
					if (desc == null) {
						// If we didn't already find direct children, get the needed info
						desc = cfa.getSharingInfo(root);
					}
					Shareable rootShareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(desc.getRootVersionable()));
					if (!rootShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
						changeFound |= cfa.deleteTreeInfo(root, false, iterationProgress.newChild(1));
					}
				} else if (!root.segment(segNum).equals(info.getName())) {
					// Found a path with the same name as an existing share path. If the name has changed, update the metadata.
					if (desc == null) {
						// If we didn't already find direct children, get the needed info
						desc = cfa.getSharingInfo(root);
					}
					Shareable rootShareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(desc.getRootVersionable()));
					if (!rootShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
						// Only the segment at this depth is renamed: for a/b/c with segNum 1 and a
						// new name B, the new path is a/B/c.
						IRelativeLocation newPath = root
								.removeLastSegments(root.segmentCount() - segNum)
								.append(info.getName())
								.append(root.removeFirstSegments(segNum + 1));
						cfa.moveSharingInfo(root, newPath, iterationProgress.newChild(1));
						changeFound = true;
					}
				}
			}
			deletionMonitor.done();
			// Update the direct children that are share roots.
			SubMonitor additionMonitor = progress.newChild(25);
			additionMonitor.setWorkRemaining(shareRoots.size());
			for (IRelativeLocation root : shareRoots) {
				SubMonitor iterationProgress = additionMonitor.newChild(1);
				iterationProgress.setWorkRemaining(2);
				if (root.segmentCount() == segNum + 1) {
					// Found an entry one segment longer than location.  This is a direct child.
					IFileInfo fInfo = infoMap.get(new StringWrapper(root.segment(segNum), isCaseSensitive));
					if (fInfo != null) {
						// Found this path in the file system. 
						Shareable rootShareable = sm.findShareable(sandbox, root.getParent().append(fInfo.getName()), fInfo.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE );
						if (rootShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
							continue;
						}
						// we check a few things so we can deal with the things that might have happened already.
						FileItemInfo info = cfa.getItemInfo(root);
						if (info == null) {
							// Doesn't know about the item being a share root yet.
							Share s = cfa.getShare(root);
							if (isSameType(s.getSharingDescriptor().getRootVersionable(), fInfo)) {
								// Items are same type. Update CFA accordingly
								iterationProgress.setWorkRemaining(1);
								if (fInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
									cfa.trackSymbolicLinkAddition(null, rootShareable, iterationProgress.newChild(1));
								} else if (fInfo.isDirectory()) {
									cfa.trackFolderAddition(null, rootShareable, iterationProgress.newChild(1));
								} else {
									cfa.trackFileAddition(null, rootShareable, iterationProgress.newChild(1));
								}
								// Update name if necessary
								if (!fInfo.getName().equals(root.segment(segNum))) {
									iterationProgress.setWorkRemaining(1);
									cfa.moveSharingInfo(root, root.getParent().append(fInfo.getName()), iterationProgress.newChild(1));
								}
								changeFound = true;
							}
						} else {
							// Mismatched types were already removed by the deletion loop above,
							// which relies on isSameType.
							Assert.isTrue(isSameType(fInfo, info));
							final ManagedFileStore child = getChild(fInfo.getName());
							if (info.isFile()) {
								Share childShare;
								if (share == null)
									childShare = cfa.getShare(rootShareable.getLocalPath());
								else
									childShare = share;
								iterationProgress.setWorkRemaining(4);
								boolean contentChanged = contentChanged(child, fInfo, info, childShare, rootShareable.getFileStorage(), iterationProgress.newChild(1));
								boolean executable;
								if(rootShareable.getFileStorage().supportsExecBit()){ 
									executable = fInfo.getAttribute(EFS.ATTRIBUTE_EXECUTABLE);
								}else {
									executable = info.isExecutable();
								}
								
								long checkStamp;
								if (info.getVersionableHandle().hasStateId())
									checkStamp = rootShareable.getFileStorage().getModificationStamp();
								else
									checkStamp = -1L;
								if (contentChanged != info.isContentChanged() 
										|| executable != info.isExecutable()
										|| checkStamp != info.getLastContentChangeCheckStamp()) {
									cfa.setItemMetaData(
											root,
											new FileItemInfo(
													info.getVersionableHandle(),
													contentChanged,//contentChanged
													checkStamp,
													info.getParent(), // parent
													info.getName(), // name
													info.isLoadedWithAnotherName(),
													info.getHash(), // hash
													info.getContentLength(), // contentLength
													info.getOriginalLineDelimiter(), // originalLineDelimiter
													info.getLineDelimiter(), // lineDelimiter
													info.getOriginalContentType(), // originalContentType
													info.getContentType(), // contentType
													info.getStoredPredecessorHintHash(),
													info.getStoredSize(),
													info.getStoredEncoding(),
													info.getStoredHash(),
													info.getStoredNumLineDelimiters(),
													executable,
													info.isOriginalExecutable(),
													false, // directoryLink
													false, // originalDirectoryLink
													info.getExternalLinks(), // externalLinks
													info.getOriginalExternalLinks()), // originalExternalLinks
											PropertyUpdate.PRESERVE, null, iterationProgress.newChild(1));
									changeFound = true;
								}
							} else if (info.isSymbolicLink()) {
								LinkType childLinkTargetType = child.getTargetType(iterationProgress.newChild(1));
								LinkInfo childStoreInfo = new LinkInfo(fInfo.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET), childLinkTargetType);
								boolean directoryLink = 
									LinkType.NONE == childLinkTargetType
									? info.isDirectoryLink()
									: LinkType.DIRECTORY == childLinkTargetType;
								boolean contentChanged = CopyFileArea.contentChanged(info, childStoreInfo);
								if (contentChanged != info.isContentChanged() || directoryLink != info.isDirectoryLink()) {
									cfa.setItemMetaData(
											root,
											new FileItemInfo(
													(ISymbolicLinkHandle)info.getVersionableHandle(),
													contentChanged,
													info.getParent(), // parent
													info.getName(), // name
													info.isLoadedWithAnotherName(),
													info.getHash(),
													info.getStoredHash(),
													directoryLink,
													info.isOriginalDirectoryLink()),
											PropertyUpdate.PRESERVE, null, iterationProgress.newChild(1));
									changeFound = true;
								}
							}
							if (!fInfo.getName().equals(root.segment(segNum))) {
								// Found a name change that wasn't already detected by a version mismatch
								iterationProgress.setWorkRemaining(1);
								cfa.moveSharingInfo(root, root.getParent().append(fInfo.getName()), iterationProgress.newChild(1));
								changeFound = true;
							}
						}	
					}
				}
			}
		}
		return changeFound ? CHANGES_FOUND : NO_CHANGE;
	}

	/**
	 * Same as updateMetadataForChildren except no state is changed.
	 * Used to determine what state updateMetadataForChildren will return prior to acquiring resources.
	 * Note this does not take into account parent folders may be under links or not folders, but that case will 
	 * return immediately with appropriate code when updateMetadataForChildren is called. 
	 */
	int getUpdateMetadataForChildrenStatus(IFileInfo[] infos, SubMonitor progress) throws FileSystemException, CoreException {
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
		FileItemInfo baseInfo = cfa.getItemInfo(shareableRelativeLocation);
		if (baseInfo != null && (baseInfo.isSymbolicLink() || (baseInfo.isFile() && infos.length == 0))) {
			// The metadata records a link or a file at this location
			return baseInfo.isSymbolicLink() ? IS_LINK : IS_FILE;
		}
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = new Sandbox(cfa);
		Shareable shareable = sm.findShareable(sandbox, shareableRelativeLocation, ResourceType.FOLDER);
		Share share = cfa.getShare(shareable.getLocalPath());
		IFileStorage fileStorage = shareable.getFileStorage();
		if (share != null  && fileStorage.shouldBeIgnored(progress.newChild(5))) {
			return IS_IGNORED;
		}
		return NO_CHANGE;
	}

	private ResourceType getResourceType(IFileInfo fInfo) {
		if (fInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
			return ResourceType.SYMBOLIC_LINK;
		}
		return fInfo.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE;
	}

	private boolean isSameType(IVersionableHandle handle, IFileInfo info) {
		if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
			return handle instanceof ISymbolicLinkHandle;
		}
		return info.isDirectory() ? handle instanceof IFolderHandle : handle instanceof IFileItemHandle;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#childNames(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public String[] childNames(int options, IProgressMonitor monitor)
    		throws CoreException {
		return childNamesInternal(false, options, monitor);
	}
	
	public String[] childNamesInternal(boolean isNested, int options, IProgressMonitor monitor)
			throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 100); 
        try {
			// Only update on childInfos, so delegate to that.
			if (!trackingChanges()) {
				return baseStore.childNames(options, progress.newChild(100));
			} else {
				// While tracking, names come from childInfosInternal and not from childNames on
				// the base store.
				IFileInfo[] childInfos = childInfosInternal(isNested, options, progress.newChild(100));
				String[] names = new String[childInfos.length];
				for (int i = childInfos.length - 1; i >= 0; i--) {
					names[i] = childInfos[i].getName();
				}
			    return names;
			}
        } finally {
        	done(monitor);
        }
	}

	@Override
    public IFileStore[] childStores(int options, IProgressMonitor monitor)
            throws CoreException {
		return childStoresInternal(false, options, monitor);
	}
	
	public ManagedFileStore[] childStoresInternal(boolean isNested, int options, IProgressMonitor monitor)
    		throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 100); 
        try {
			String[] childNames = childNamesInternal(isNested, options, progress.newChild(100));
			ManagedFileStore[] childStores = new ManagedFileStore[childNames.length];
			for (int i = childStores.length - 1; i >= 0; i--) {
				childStores[i] = new ManagedFileStore(cfaLocation, shareableRelativeLocation.append(childNames[i]), baseStore.getChild(childNames[i]));
			}
		    return childStores;
        } finally {
        	done(monitor);
        }
    }

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#copy(org.eclipse.core.filesystem.IFileStore, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	
	@Override
    public void copy(IFileStore destination, int options, IProgressMonitor monitor)
            throws CoreException {
		// No lock is taken here; the destination's metadata is updated through other operations.
		baseStore.copy(destination, options, monitor);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#delete(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public void delete(int options, IProgressMonitor progress) throws CoreException {
		if (trackingChanges()) {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			try {
				CFALockUtil.LockResult lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, shareableRelativeLocation, true, monitor.newChild(1));
				try {
					baseStore.delete(options, monitor.newChild(60));
					// Same lock code rules as for symlink: 0 updates inline, 2 queues a background
					// update, anything else leaves the metadata alone.
					if (lock.code == 0) {
						updateMetadataForDeletion(monitor);
					} else if (lock.code == 2) {
						requestBackgroundMetadataUpdate(false);
					}
				} finally {
					if (lock != null)
						CFALockUtil.endBatching(lock, monitor.newChild(1));
				}
			} catch (FileSystemException e) {
				throw getCoreExceptionFor(e);
			} finally {
				done(progress);
			}
		} else {
			baseStore.delete(options, progress);
		}
    }

	private void updateMetadataForDeletion(SubMonitor progress) throws FileSystemException {
		SharingManager sm = SharingManager.getInstance();
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
		ISandbox sandbox = new Sandbox(cfa);
		Share share = cfa.getShare(shareableRelativeLocation);
		if (share == null) {
			// This path is above any share roots. Forget all share paths under it that aren't ignored.
			Collection<IRelativeLocation> shareRoots = cfa.allSharePaths(shareableRelativeLocation);
			SubMonitor deletionMonitor = progress.newChild(38);
			deletionMonitor.setWorkRemaining(shareRoots.size());
			for (IRelativeLocation root : shareRoots) {
				SubMonitor iterationProgress = deletionMonitor.newChild(1).setWorkRemaining(2);
				FileItemInfo info = cfa.getItemInfo(root);
				IVersionableHandle versionableHandle = null;
				if (info != null) {
					versionableHandle = info.getVersionableHandle();
				} else {
					ISharingDescriptor desc = cfa.getSharingInfo(root);
					versionableHandle = desc.getRootVersionable();
				}
				Shareable shareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(versionableHandle));
				if (shareable.shouldBeIgnored(iterationProgress.newChild(1))) {
					continue;
				}
				cfa.forget(root, iterationProgress.newChild(1));
			}
			deletionMonitor.done();
		} else {
			FileItemInfo info = cfa.getItemInfo(shareableRelativeLocation);
			if (info != null) {
				Shareable shareable = sm.findShareable(sandbox, shareableRelativeLocation, ResourceType.getResourceType(info.getVersionableHandle()));
				if (shareable.shouldBeIgnored(progress.newChild(10))) {
					return;
				}
				// Matching segment counts mean this store is the share root itself, which is
				// forgotten instead of having its tree deleted.
				if (share.getPath().segmentCount() == shareableRelativeLocation.segmentCount()) {
					// this is a share root: forget it
					cfa.forget(shareableRelativeLocation, progress.newChild(28));
				} else {
					// this node is not a share root: drop its tracked metadata
					cfa.deleteTreeInfo(shareableRelativeLocation, false, progress.newChild(28));
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#fetchInfo(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor)
            throws CoreException {
		return fetchInfoInternal(false, options, monitor);
    }

	/**
	 * Creates the metadata for every step from the share root up to, but not including, the given path.
	 * Any nondirectory existing info at a given step will have its changes deleted.
	 * @return the IFolderHandle for the lowest folder that could be created, or null if no such folder could be created. 
	 */
	public static IFolderHandle createFolderHierarchyUpToParentOf(IRelativeLocation localPath, Share share, CopyFileArea cfa, boolean checkIgnore, IProgressMonitor progressMonitor) throws CoreException, FileSystemException {
		final SubMonitor progress = SubMonitor.convert(progressMonitor, 100);
		int numSegInShare = share.getPath().segmentCount();
		int numSegInSandbox = localPath.segmentCount();
		int max = numSegInSandbox - numSegInShare;
		// A path at or above the share root has no levels between it and the root to create.
		if (max <= 0) {
			progress.done();
			return null;
		}
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = new Sandbox(cfa);
		if (share.getSharingDescriptor().getRootVersionable() instanceof ISymbolicLinkHandle) {
			progress.done();
			return null;
		} else if (!(share.getSharingDescriptor().getRootVersionable() instanceof IFolderHandle)) {
			// Share root is a file; there can't be any children
			if (checkIgnore) {
				Shareable shareable = (Shareable)share.getShareable();
				if (shareable.shouldBeIgnored(progress.newChild(30))) {
					progress.done();
					return null;
				}
			}
			cfa.deleteTreeInfo(share.getPath(), false, progress.newChild(70));
			progress.done();
			return null;
		}
		IFolderHandle parent = null;
		SubMonitor subProgress = progress.newChild(50);
		subProgress.setWorkRemaining(max);
		int i;
		// First pass walks upward from the immediate parent (i = 1) toward the share root and
		// stops at the nearest ancestor with metadata; i ends one past the last level that needs
		// creating.
		for (i = 1; i <= max; i++) {
			SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(2);
			IRelativeLocation parentLocation = localPath.removeLastSegments(i);
			FileItemInfo parentInfo = cfa.getItemInfo(parentLocation);
			if (parentInfo == null) {
				continue;
			}
			if (parentInfo.isSymbolicLink()) {
				progress.done();
				return null;
			}
			if (!parentInfo.isFolder()) {
				// metadata has reported it as a file. Get rid of it so a folder can be put here
				if (checkIgnore) {
					Shareable shareable = (Shareable)share.getSandbox().findShareable(parentLocation, ResourceType.getResourceType(parentInfo.getVersionableHandle()));
					if (shareable.shouldBeIgnored(iterationProgress.newChild(1))) {
						progress.done();
						return null;
					}
				}
				cfa.deleteTreeInfo(parentLocation, false, iterationProgress.newChild(1));
				if (i != max)
					parent = (IFolderHandle)cfa.getItemInfo(parentLocation.getParent()).getVersionableHandle();
				// The deleted non-folder entry must itself be recreated as a folder, so i is
				// bumped past it before the second loop walks back down, recreating from this
				// level toward the path.
				i++;
				break;
			}
			// There is content to check for new children
			parent = (IFolderHandle)parentInfo.getVersionableHandle();
			break;
		}
		subProgress.done();
		subProgress = progress.newChild(50);
		subProgress.setWorkRemaining(i - 1);
		// Second pass walks back down, creating folder metadata for each missing level, nearest
		// the share root first, so every addition has its parent handle. For a path four segments
		// below the share root whose direct parent only is missing, i is 2 and the loop runs once.
		for (; i != 1; ) {
			SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(2);
			i--;
			IRelativeLocation parentRelativeLocation = localPath.removeLastSegments(i);
			Shareable parentShareable = sm.findShareable(sandbox, parentRelativeLocation, ResourceType.FOLDER);
			if (checkIgnore && parentShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
				progress.done();
				return null;
			}
			if (parentShareable.getFileStorage().getResourceType(iterationProgress.newChild(1)) == ResourceType.SYMBOLIC_LINK) {
				cfa.trackSymbolicLinkAddition(parent, parentShareable, iterationProgress.newChild(1));
				// parent has gone to a symbolic link. Stop changing parents
				parent = null;
				break;
			}
			cfa.trackFolderAddition(parent, parentShareable, iterationProgress.newChild(1));
			parent = (IFolderHandle)cfa.getItemInfo(parentRelativeLocation).getVersionableHandle();
		}
		subProgress.done();
		progress.done();
		return parent;
	}

	public IFileInfo fetchInfoInternal(boolean isNested, int options, IProgressMonitor monitor)
			throws CoreException {
		return baseStore.fetchInfo(options, monitor);
	}

	/**
	 * Ensures that metadata is up to date for this Managed FileStore
	 * @param includeElement specifies whether this item's metadata is to be ensured up to date
	 * @param includeChildren specifies whether this item's children's metadata is to be ensured up to date. 
	 * @return true if metadata changes were made, false if no activity
	 * @throws FileSystemException
	 */
	public boolean ensureMetadataUpToDate(boolean includeElement, boolean includeChildren, IProgressMonitor progressMonitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(progressMonitor, 100);
		CFALockUtil.LockResult lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, shareableRelativeLocation, true, progress.newChild(10));
		try {
			// Code 1 means no update is possible now, so false is returned; every other code than
			// 0 or 1 is treated as a cancellation.
			switch (lock.code) {
			case 0:
				boolean result = false;
				if (includeElement) {
					final IFileInfo info = baseStore.fetchInfo(EFS.NONE, progress.newChild(20));
					result |= updateMetadata(this, info, progress.newChild(20));
				}
				if (includeChildren) {
					IFileInfo[] infos = baseStore.childInfos(EFS.NONE, progress.newChild(20));
					result |= (updateMetadataForChildren(infos, progress.newChild(20)) == CHANGES_FOUND);
				}
				return result;
			case 1:
				return false;
			default :
				throw new OperationCanceledException();
			}
		} catch (CoreException e) {
			throw FileSystemStatusException.fromCoreException(null, e);
		} finally {
			if (lock != null) {
				CFALockUtil.endBatching(lock, progress.newChild(10));
			}
			progress.done();
		}
	}

	/**
	 * Assumes that info was retrieved within a write lock with store shareableRelativeLocation
	 * @return whether anything changed in the file system that was registered with the metadata. A return of false does 
	 * not mean there were no changes, only that whatever changes there were could not or were not tracked in metadata. 
	 * @throws FileSystemException 
	 */
	public static boolean updateMetadata(ManagedFileStore store, IFileInfo info, IProgressMonitor progressMonitor) throws CoreException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(progressMonitor, 100);
		ILocation cfaPath = store.getCfaPath();
		IRelativeLocation localPath = store.getLocalPath();
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaPath);
		if (cfa.isCorrupted()) {
			return false;
		}
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = new Sandbox(cfa);
		Shareable shareable = sm.findShareable(sandbox, localPath, info.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE);
		Share share = cfa.getShare(localPath);
		if (shareable.shouldBeIgnored(progress.newChild(30))) {
			if (share != null && info.exists()) {
				if (!info.isDirectory()) {
					createFolderHierarchyUpToParentOf(localPath, share, cfa, true, progress.newChild(28));
				} else {
					// Appending a dummy segment makes the hierarchy helper create metadata up to
					// and including this ignored folder itself, since it stops at the parent of
					// the path it is given.
					createFolderHierarchyUpToParentOf(localPath.append("a"), share, cfa, true, progress.newChild(28)); //$NON-NLS-1$
				}
			}
			return false;
		}
		
		if (share == null) {
			// The requested store is not within a share.
			Collection<IRelativeLocation> shareRoots = cfa.allSharePaths(localPath);
			if (info.exists() && info.isDirectory()) {
				// There is a folder in place of what could have been a shared folder. Check to see if it is the share root or a parent of the share root
				// If so, we need to track the change as a move.
				int segNum = localPath.segmentCount() - 1;
				boolean changed = false;
				if( segNum >= 0 ) {
					SubMonitor shareMoveMonitor = progress.newChild(28);
					shareMoveMonitor.setWorkRemaining(shareRoots.size());
					for (IRelativeLocation root : shareRoots) {
						SubMonitor iterationProgress = shareMoveMonitor.newChild(1).setWorkRemaining(2);
						// A differing segment means this folder was renamed (for example by a case
						// change), so the share roots beneath it are moved to the new name.
						if (!root.segment(segNum).equals(info.getName())) {
							ISharingDescriptor desc = cfa.getSharingInfo(root);
							Shareable rootShareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(desc.getRootVersionable()));
							if (!rootShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
								IRelativeLocation newPath = root.removeLastSegments(root.segmentCount() - segNum)
										.append(info.getName())
										.append(root.removeFirstSegments(segNum + 1));
								cfa.moveSharingInfo(root, newPath, iterationProgress.newChild(1));
								changed = true;
							}
						}
					}
				}
				return changed;
			} else {
				// The entry here is not a folder. Delete the first non-ignored shared content under it from metadata.
				SubMonitor deletionMonitor = progress.newChild(28);
				deletionMonitor.setWorkRemaining(shareRoots.size());
				for (IRelativeLocation root : shareRoots) {
					SubMonitor iterationProgress = deletionMonitor.newChild(1).setWorkRemaining(2);
					FileItemInfo fInfo = cfa.getItemInfo(root);
					if (fInfo != null) {
						Shareable rootShareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(fInfo.getVersionableHandle()));
						if (rootShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
							continue;
						}
						cfa.deleteTreeInfo(root, false, iterationProgress.newChild(1));
						// Only the first non-ignored share root under this path is dropped, and
						// the method returns at once.
						return true;
					}
				}
				deletionMonitor.done();
				return false;
			}
		} else {
			// The requested store has changed, and its location is within a share.
			if (!info.exists() && !info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
				// The entry no longer exists; drop its metadata.
				return cfa.deleteTreeInfo(localPath, false, progress.newChild(28));
			}
			FileItemInfo fInfo = cfa.getItemInfo(localPath);
			if (fInfo == null) {
				// no metadata has been added yet for this file
				IFolderHandle parent = null;
				int numSeg = share.getPath().segmentCount();
				if (localPath.segmentCount() != numSeg) {
					parent = createFolderHierarchyUpToParentOf(localPath, share, cfa, false, progress.newChild(20));
					if (parent == null) {
						return true;
					} else if (!(share.getSharingDescriptor().getRootVersionable() instanceof IFolderHandle)) {
						// Share root is a file; there can't be any children
						return true;
					}
				} else if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					if (!(share.getSharingDescriptor().getRootVersionable() instanceof ISymbolicLinkHandle))
						return false;
				} else if (info.isDirectory()) {
					if (!(share.getSharingDescriptor().getRootVersionable() instanceof IFolderHandle))
						return false;
				} else if (!(share.getSharingDescriptor().getRootVersionable() instanceof IFileItemHandle))
					return false;
				progress.setWorkRemaining(21);
				// The parent plus the on-disk name keeps case-only renames; the area root, with no
				// segments, is used as is.
				IRelativeLocation path = localPath.segmentCount() == 0 ? localPath : localPath.getParent().append(info.getName());
				if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					cfa.trackSymbolicLinkAddition(parent, sm.findShareable(sandbox, path, info.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE), progress.newChild(10));
				} else if (info.isDirectory()) {
					cfa.trackFolderAddition(parent, sm.findShareable(sandbox, path, ResourceType.FOLDER), progress.newChild(10));
				} else {
					cfa.trackFileAddition(parent, sm.findShareable(sandbox, path, ResourceType.FILE), progress.newChild(10));
				}
				// A rename of the share root itself moves its share data; a root at the area root
				// (zero segments) has no name to change.
				if (numSeg != 0 && numSeg == localPath.segmentCount() && !info.getName().equals(share.getPath().getName())) {
					// the share root has been renamed
					cfa.moveSharingInfo(share.getPath(), share.getPath().getParent().append(info.getName()), progress.newChild(10));
				}
				return true;
			} else {
				// A kind change is recorded as deletion plus re-addition; at the share root only
				// the deletion is recorded.
				if (!isSameType(info, fInfo)) {
					cfa.deleteTreeInfo(localPath, false, progress.newChild(18));
					if (localPath.segmentCount() != share.getPath().segmentCount()) {
						IFolderHandle parent = (IFolderHandle)cfa.getItemInfo(localPath.getParent()).getVersionableHandle();
						if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
							cfa.trackSymbolicLinkAddition(parent, sm.findShareable(sandbox, localPath.getParent().append(info.getName()), info.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE), progress.newChild(10));
						} else if (info.isDirectory()) {
							cfa.trackFolderAddition(parent, sm.findShareable(sandbox, localPath.getParent().append(info.getName()), ResourceType.FOLDER), progress.newChild(10));
						} else {
							cfa.trackFileAddition(parent, sm.findShareable(sandbox, localPath.getParent().append(info.getName()), ResourceType.FILE), progress.newChild(10));
						}
					}
					return true;
				} else if (fInfo.isSymbolicLink()) {
					ISharingDescriptor desc = share.getSharingDescriptor();
					InverseFileItemInfo inverseInfo = getItemInfo(store, cfa, fInfo, desc);
					LinkType targetType = store.getTargetType(progress.newChild(1));
					LinkInfo storeInfo = new LinkInfo(info.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET), targetType);
					boolean contentChanged = CopyFileArea.contentChanged(fInfo, storeInfo);
					boolean nonShareRootNameChange = false;
					boolean changed = false;
					boolean directoryLink = 
						LinkType.NONE == targetType
						? fInfo.isDirectoryLink()
						: LinkType.DIRECTORY == targetType;
					if (localPath.segmentCount() == share.getPath().segmentCount()) {
						if (localPath.segmentCount() != 0 && !share.getPath().getName().equals(info.getName())) {
							// item is share root. Change its name and update any sharepaths. Don't factor it into potential content changes.
							cfa.moveSharingInfo(share.getPath(), share.getPath().getParent().append(info.getName()), progress.newChild(1));
							changed = true;
						}
					} else {
						// item is not share root. Instead, see if it has a new name from its parent's item info. when an item is not the share root,
						// any change to its share relative local name is registered in the parent.
						nonShareRootNameChange = !inverseInfo.getLocalName().equals(info.getName());
					}
					if (nonShareRootNameChange || contentChanged != fInfo.isContentChanged() || directoryLink != fInfo.isDirectoryLink()) {
						progress.setWorkRemaining(11);
						cfa.setItemMetaData(
								localPath.getParent().append(info.getName()),
								new FileItemInfo(
										(ISymbolicLinkHandle)fInfo.getVersionableHandle(),
										contentChanged,
										fInfo.getParent(), // parent
										fInfo.getName(), // name
										fInfo.isLoadedWithAnotherName(),
										fInfo.getHash(),
										fInfo.getStoredHash(),
										directoryLink,
										fInfo.isOriginalDirectoryLink()),
								PropertyUpdate.PRESERVE, null, progress.newChild(10));
						changed = true;
					}
					return changed;
				} else if (fInfo.isFile()) {
					
					boolean contentChanged = contentChanged(store, info, fInfo, share, shareable.getFileStorage(), progress.newChild(15));
					boolean executable;
					if(shareable.getFileStorage().supportsExecBit()){ 
						executable = info.getAttribute(EFS.ATTRIBUTE_EXECUTABLE);
					} else {
						executable = fInfo.isExecutable();
					}
					
					long checkStamp;
					if (fInfo.getVersionableHandle().hasStateId()) {
						checkStamp = shareable.getFileStorage().getModificationStamp();
					} else
						checkStamp = -1L;
					boolean nonShareRootNameChange = false;
					boolean changed = false;
					if (localPath.segmentCount() == share.getPath().segmentCount()) {
						if (localPath.segmentCount() != 0 && !share.getPath().getName().equals(info.getName())) {
							// item is share root. Change its name and update any sharepaths. Don't factor it into potential content changes.
							cfa.moveSharingInfo(share.getPath(), share.getPath().getParent().append(info.getName()), progress.newChild(1));
							changed = true;
						}
					} else {
						// item is not share root. Instead, see if it has a new name from its parent's item info. when an item is not the share root,
						// any change to its share relative local name is registered in the parent.
						ISharingDescriptor desc = share.getSharingDescriptor();
						InverseFileItemInfo inverseInfo = getItemInfo(store, cfa, fInfo, desc);
						nonShareRootNameChange = !inverseInfo.getLocalName().equals(info.getName());
					}
					if (nonShareRootNameChange || contentChanged != fInfo.isContentChanged() || executable != fInfo.isExecutable() || checkStamp != fInfo.getLastContentChangeCheckStamp()) {
						progress.setWorkRemaining(11);
						cfa.setItemMetaData(
								localPath.getParent().append(info.getName()),
								new FileItemInfo(
										fInfo.getVersionableHandle(),
										contentChanged, // contentChanged
										checkStamp,
										fInfo.getParent(), // parent
										fInfo.getName(), // name
										fInfo.isLoadedWithAnotherName(),
										fInfo.getHash(), // hash
										fInfo.getContentLength(), // contentLength
										fInfo.getOriginalLineDelimiter(), // originalLineDelimiter
										fInfo.getLineDelimiter(), // lineDelimiter
										fInfo.getOriginalContentType(), // originalContentType
										fInfo.getContentType(), // contentType
										fInfo.getStoredPredecessorHintHash(),
										fInfo.getStoredSize(),
										fInfo.getStoredEncoding(),
										fInfo.getStoredHash(),
										fInfo.getStoredNumLineDelimiters(),
										executable,
										fInfo.isOriginalExecutable(),
										false, // directoryLink
										false, // originalDirectoryLink
										fInfo.getExternalLinks(), // externalLinks
										fInfo.getOriginalExternalLinks()), // originalExternalLinks
								PropertyUpdate.PRESERVE, null, progress.newChild(10));
						changed = true;
					}
					return changed;
				} else {
					if (localPath.segmentCount() == share.getPath().segmentCount()) {
						if (localPath.segmentCount() != 0 && !share.getPath().getName().equals(info.getName())) {
							// item is share root. Change its name and update any sharepaths. Don't factor it into potential content changes.
							cfa.moveSharingInfo(share.getPath(), share.getPath().getParent().append(info.getName()), progress.newChild(28));
							return true;
						}
					} else {
						// item is not share root. Instead, see if it has a new name from its parent's item info. when an item is not the share root,
						// any change to its share relative local name is registered in the parent.
						ISharingDescriptor desc = share.getSharingDescriptor();
						InverseFileItemInfo inverseInfo = getItemInfo(store, cfa, fInfo, desc);

						if (!inverseInfo.getLocalName().equals(info.getName())) {
							cfa.setItemMetaData(localPath.getParent().append(info.getName()), fInfo, PropertyUpdate.PRESERVE, null, progress.newChild(28));
							return true;
						}
					}
				}
				return false;
			}
		}
	}
	
	private static InverseFileItemInfo getItemInfo(ManagedFileStore store, CopyFileArea cfa, FileItemInfo fInfo, ISharingDescriptor desc) throws FileSystemException {
		try {
			return cfa.getItemInfo(fInfo.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(), true);
		} catch( IllegalStateException e ) {
			throw new FileSystemException(NLS.bind(Messages.ManagedFileStore_12, store.getCfaPath().append(store.getLocalPath())), e);
		}
	}

	/**
	 * Whether the file system entry and the metadata entry are of the same kind.
	 */
	private static boolean isSameType(IFileInfo info, FileItemInfo fInfo) {
		if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
			return fInfo.isSymbolicLink();
		}
		return info.isDirectory() ? fInfo.isFolder() : fInfo.isFile();
	}

	/**
	 * @param store the store whose content is hashed when needed
	 * @param fiInfo consists of information from copy-file-area
	 * @return true if the content differs from the recorded content
	 * @throws FileSystemException 
	 */
	private static boolean contentChanged(ManagedFileStore store, IFileInfo info, FileItemInfo fiInfo, Share share,  IFileStorage storage, SubMonitor progress) throws CoreException, FileSystemException {
		// Without a recorded hash there is nothing to compare against, so the item counts as
		// unchanged.
		if (fiInfo == null || fiInfo.getHash() == null)
			return false;
		else if (info.getLength() != fiInfo.getContentLength()) {
			return true; // Length has changed.
		}
		else if (fiInfo.getLastContentChangeCheckStamp() == -1 || (fiInfo.getLastContentChangeCheckStamp() != storage.getModificationStamp() || storage.getLocalTimeStamp() != info.getLastModified())) {
			IVersionableHandle item = fiInfo.getVersionableHandle();
			IComponentHandle component = share.getSharingDescriptor().getComponent();
			IContextHandle connection = share.getSharingDescriptor().getConnectionHandle();
			// The recorded check stamp is stale, so check the Content Hash
			progress.beginTask(Messages.ManagedFileStore_1, 100);
			LocalChangeTracker tracker = LocalChangeManager.getInstance().getTracker(share, progress.newChild(1));
			// A dateless item already registered with this timestamp keeps its last recorded
			// result and is not hashed again.
			if (tracker != null
			    && tracker.containsDatelessVersionable(info.getLastModified(), item, component, connection)) {
				// If there is local tracking data for this anonymous object then treat the information we had as up to date.
				return fiInfo.isContentChanged();
			}
			ContentHash newHash;
			try {
				InputStream in = store.openInputStream(EFS.NONE, progress.newChild(50));
				try {
					newHash = ContentHash.valueOf(in);
					in.close();
					in = null;
				} finally { 
					if (in != null) { 
						try {
							in.close();
						}
						catch (IOException unused) { 
						}
						catch (RuntimeException unused) {
						}
					}
				}
			} catch (ContentHashAlgorithmException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ManagedFileStore_2, e)); //$NON-NLS-1$
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ManagedFileStore_2, e)); //$NON-NLS-1$
			}
			boolean isSame = newHash.equals(fiInfo.getHash());
			// The item is registered after hashing, so a later call with the same timestamp skips
			// the hash.
			if (tracker != null)
				tracker.registerDatelessVersionable(info.getLastModified(), item, component, connection);
			return !isSame;
		}
		// The recorded check stamp is current
		return fiInfo.isContentChanged();
	}

	public ManagedFileStore getChild(IRelativeLocation path) {
		return new ManagedFileStore(cfaLocation, shareableRelativeLocation.append(path), baseStore.getChild(path.toPath()));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#getChild(java.lang.String)
	 */
	@Override
	public ManagedFileStore getChild(String name) {
		return new ManagedFileStore(cfaLocation, shareableRelativeLocation.append(name), baseStore.getChild(name));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#getFileSystem()
	 */
	@Override
	public ManagedFileSystem getFileSystem() {
		return ManagedFileSystem.getInstance();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#getName()
	 */
	@Override
	public String getName() {
		return baseStore.getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#getParent()
	 */
	@Override
	public ManagedFileStore getParent() {
		if (shareableRelativeLocation.segmentCount() == 0) {
			return null;
		}
		final IFileStore baseParent = baseStore.getParent();
		if (baseParent == null) {
			return null;
		}
		return new ManagedFileStore(cfaLocation, shareableRelativeLocation.getParent(), baseParent);
	}

	public boolean isParentOf(IFileStore other) {
		if (!(other instanceof ManagedFileStore)) {
			return false;
		}
		ManagedFileStore otherStore = (ManagedFileStore)other;
		// Prefix tests follow the file system's case rule, and the base stores are then compared
		// so two names for different files do not match.
		if (!cfaLocation.sameLocation(otherStore.cfaLocation, ManagedFileSystem.getInstance().isCaseSensitive())
				|| !shareableRelativeLocation.isPrefixOf(otherStore.shareableRelativeLocation, ManagedFileSystem.getInstance().isCaseSensitive())) {
			return false;
		}
		IFileStore s = baseStore;
		if (shareableRelativeLocation.segmentCount() != otherStore.shareableRelativeLocation.segmentCount()) {
			s = s.getChild(otherStore.shareableRelativeLocation.removeFirstSegments(shareableRelativeLocation.segmentCount()).toPath());
		}
		return otherStore.baseStore.equals(s);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#mkdir(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IFileStore mkdir(int options, IProgressMonitor progress) throws CoreException {
		if (shareableRelativeLocation != null && shareableRelativeLocation.segmentCount() > MAX_DEPTH)
			throw new CoreException(new Status( IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ManagedFileStore_13)); //$NON-NLS-1$
		if (trackingChanges()) {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			try {
				AbstractLock lock = CFALockUtil.createAndLockForUpdate(cfaLocation, shareableRelativeLocation, true, monitor.newChild(1));
				try {
					baseStore.mkdir(options, monitor.newChild(70));
					if (lock != null) {
						CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
						Share share = cfa.getShare(shareableRelativeLocation);
						if (share != null) {
							// The dummy segment "a" makes the helper create folder metadata for
							// this new directory itself, not only for its ancestors.
							createFolderHierarchyUpToParentOf(shareableRelativeLocation.append("a"), share, cfa, true, monitor.newChild(28)); //$NON-NLS-1$
						}
					}
				} finally {
					if (lock != null)
						CFALockUtil.endBatching(lock, monitor.newChild(1));
				}
			} catch (FileSystemException e) {
				throw getCoreExceptionFor(e);
			} finally {
				done(progress);
			}
		} else {
			baseStore.mkdir(options, progress);
		}
		return this;
	}

	private static void moveMetadata(IRelativeLocation sourcePath, Share sourceShare, final ManagedFileStore managedDestination,
			CopyFileArea cfa, IProgressMonitor progressMonitor)
					throws CoreException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(progressMonitor, 110);
		IRelativeLocation destinationPath = managedDestination.shareableRelativeLocation;
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = new Sandbox(cfa);
		FileItemInfo info = cfa.getItemInfo(sourcePath);
		ResourceType hint;
		if (info == null) {
			hint = ResourceType.FOLDER;
		} else {
			hint = ResourceType.getResourceType(info.getVersionableHandle());
		}
		Shareable sourceShareable = sm.findShareable(sandbox, sourcePath, hint);
		Shareable targetShareable = sm.findShareable(sandbox, destinationPath, hint);
		boolean sourceIgnored = sourceShareable.shouldBeIgnored(progress.newChild(10));
		Share targetShare = cfa.getShare(destinationPath);
		boolean moved = false;
		// Destination lies above any share: each share root under it is restored from the matching
		// source subtree when both have the same connection and component, and refreshed from disk
		// otherwise.
		if (!sourceIgnored && targetShare == null) {
			// The destination is above any share roots. Carry over the share roots under it.
			Collection<IRelativeLocation> roots = cfa.allSharePaths(destinationPath);
			if (!roots.isEmpty()) {
				SubMonitor subProgress = progress.newChild(90);
				subProgress.setWorkRemaining(roots.size());
				for (IRelativeLocation root : roots) {
					SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(2);
					ISharingDescriptor desc = cfa.getSharingInfo(root);
					IRelativeLocation srcPath = sourcePath.append(root.removeFirstSegments(destinationPath.segmentCount()));
					Shareable rootTargetShareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(desc.getRootVersionable()));
					if (rootTargetShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
						continue;
					}
					FileItemInfo srcInfo = cfa.getItemInfo(srcPath);
					if (srcInfo == null) {
						cfa.deleteTreeInfo(root, false, iterationProgress.newChild(1));
					} else if (desc.getConnectionHandle().sameItemId(sourceShare.getSharingDescriptor().getConnectionHandle())
							&& desc.getComponent().sameItemId(sourceShare.getSharingDescriptor().getComponent())) {
						if (srcInfo.isFolder() != (desc.getRootVersionable() instanceof IFolderHandle)) {
							cfa.deleteTreeInfo(root, false, iterationProgress.newChild(1));
						} else if (srcInfo.isFolder()) {
							SubMonitor subSubProgress = iterationProgress.newChild(1);
							subSubProgress.setWorkRemaining(100);
							cfa.trackFolderAddition(null, rootTargetShareable, subSubProgress.newChild(10));
							Map<StringWrapper, FileItemInfo> infoMap = cfa.getChildInfos(srcPath, subSubProgress.newChild(10));
							subSubProgress.setWorkRemaining(infoMap.size());
							for (final Map.Entry<StringWrapper, FileItemInfo> e : infoMap.entrySet()) {
								SubMonitor subIterationProgress = subSubProgress.newChild(1).setWorkRemaining(2);
								String name = e.getKey().toString();
								IRelativeLocation sourceChildPath = srcPath.append(name);
								IRelativeLocation targetChildPath = root.append(name);
								FileItemInfo childInfo = e.getValue();
								Shareable childTargetShareable = sm.findShareable(sandbox, targetChildPath, ResourceType.getResourceType(childInfo.getVersionableHandle()));
								if (!childTargetShareable.shouldBeIgnored(subIterationProgress.newChild(1))) {
									cfa.moveTreeInfo(sourceChildPath, targetChildPath, false, subIterationProgress.newChild(1));
								}
							}
						} else if (srcInfo.isFile()) {
							cfa.trackFileAddition(null, rootTargetShareable, iterationProgress.newChild(1));
						} else if (srcInfo.isSymbolicLink()) {
							cfa.trackSymbolicLinkAddition(null, rootTargetShareable, iterationProgress.newChild(1));
						}
					} else {
						refreshSubtree(managedDestination.getChild(root.removeFirstSegments(destinationPath.segmentCount())), iterationProgress.newChild(1));
					}
				}
				subProgress.done();
			} else if (sourceShare.getPath().segmentCount() == sourcePath.segmentCount()
					&& !targetShareable.shouldBeIgnored(progress.newChild(10))) {
				// The source is a share root. Move its share metadata along.
				cfa.moveSharingInfo(sourcePath, destinationPath, progress.newChild(90));
				moved = true;
			}
		} else if (!sourceIgnored && targetShare != null
				&& targetShare.getSharingDescriptor().getConnectionHandle().sameItemId(sourceShare.getSharingDescriptor().getConnectionHandle())
				&& targetShare.getSharingDescriptor().getComponent().sameItemId(sourceShare.getSharingDescriptor().getComponent())) {
			// A share root moved within the same connection and component keeps its root item, so
			// only the share path changes.
			if (sourcePath.segmentCount() == sourceShare.getPath().segmentCount()
					&& sourceShare.getSharingDescriptor().getRootVersionable().sameItemId(targetShare.getSharingDescriptor().getRootVersionable())) {
				// Move is preserving content ID.  Move share metadata along with share path.
				if (!targetShareable.shouldBeIgnored(progress.newChild(50))) {
					if (!sourcePath.equals(destinationPath))
						cfa.moveSharingInfo(sourcePath, destinationPath, progress.newChild(50));
					moved = true;
				}
			} else if (sourcePath.segmentCount() != sourceShare.getPath().segmentCount() 
					&& destinationPath.segmentCount() != targetShare.getPath().segmentCount()) {
				// Neither path is a share root; move the tree info and all corresponding share paths.
				if (!targetShareable.shouldBeIgnored(progress.newChild(50))) {
					Collection<IRelativeLocation> allSharePaths = cfa.allSharePaths(sourcePath);
					progress.setWorkRemaining(50 + allSharePaths.size());
					cfa.moveTreeInfo(sourcePath, destinationPath, false, progress.newChild(50));
					int sourcePathSegmentsCount = sourcePath.segmentCount();
					for (IRelativeLocation location : allSharePaths) {
						IRelativeLocation dest = destinationPath.append(location.removeFirstSegments(sourcePathSegmentsCount));
						cfa.moveSharingInfo(location, dest, progress.newChild(1));
					}
					moved = true;
				}
			} else if (!targetShareable.shouldBeIgnored(progress.newChild(10))) {
				if (info != null) {
					if (destinationPath.segmentCount() != targetShare.getPath().segmentCount()
							|| info.getVersionableHandle().getItemType() == targetShare.getSharingDescriptor().getRootVersionable().getItemType()
							)
					{
						if (sourceShare.getPath().equals(sourcePath)) {
							// This path is a share root. Change the share metadata.
							cfa.moveSharingInfo(sourcePath, destinationPath, progress.newChild(90));
							moved = true;
						} else if (info.isFolder()) {
							// This path is part of a shared structure but not a share root. Track the folder and move its children individually.
							cfa.trackFolderAddition(null, targetShareable, progress.newChild(10));
							Map<StringWrapper, FileItemInfo> infoMap = cfa.getChildInfos(sourcePath, progress.newChild(10));
							SubMonitor subProgress = progress.newChild(60);
							subProgress.setWorkRemaining(infoMap.size());
							for (final Map.Entry<StringWrapper, FileItemInfo> e : infoMap.entrySet()) {
								SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(2);
								String name = e.getKey().toString();
								IRelativeLocation sourceChildPath = sourcePath.append(name);
								IRelativeLocation targetChildPath = destinationPath.append(name);
								FileItemInfo childInfo = e.getValue();
								Shareable childTargetShareable = sm.findShareable(sandbox, targetChildPath, ResourceType.getResourceType(childInfo.getVersionableHandle()));
								if (!childTargetShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
									cfa.moveTreeInfo(sourceChildPath, targetChildPath, false, iterationProgress.newChild(1));
								}
							}
						} else {
							// Neither a share root nor a folder: track as a file addition.
							cfa.trackFileAddition(null, targetShareable, progress.newChild(90));
						}
					}
				}
			}
		} else if (targetShare == null) {
			// The source is ignored; refresh the share roots under the destination
			Collection<IRelativeLocation> roots = cfa.allSharePaths(destinationPath);
			SubMonitor subProgress = progress.newChild(90);
			subProgress.setWorkRemaining(roots.size());
			for (IRelativeLocation root : roots) {
				refreshSubtree(managedDestination.getChild(root.removeFirstSegments(destinationPath.segmentCount())), subProgress.newChild(1));
			}
			subProgress.done();
		} else {
			// Destination share differs in connection or component: share paths under the source
			// are carried along, and the destination is rescanned if the source itself was not
			// one.
			boolean handledSourcePath = false;
			if (!targetShareable.shouldBeIgnored(progress.newChild(10))) {
				// Move the share paths under the source along.
				Collection<IRelativeLocation> allSharePaths = cfa.allSharePaths(sourcePath);
				progress.setWorkRemaining(80 + allSharePaths.size());
				int sourcePathSegmentsCount = sourcePath.segmentCount();
				for (IRelativeLocation location : allSharePaths) {
					IRelativeLocation dest = destinationPath.append(location.removeFirstSegments(sourcePathSegmentsCount));
					if (location.equals(sourcePath)) {
						handledSourcePath = true;
					}
					cfa.moveSharingInfo(location, dest, progress.newChild(1));
					moved = true;
				}
			}
			if (!handledSourcePath) {
				// The source path itself wasn't a share path; refresh the destination to pick up the structural change.
				refreshSubtree(managedDestination, progress.newChild(80));
			}
		}
		// The source metadata is deleted only when it was not moved to the destination, is not
		// ignored, and exists.
		if (!moved && !sourceIgnored && info != null) {
			cfa.deleteTreeInfo(sourcePath, false, progress.newChild(10));
		}
		progress.done();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#move(org.eclipse.core.filesystem.IFileStore, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void move(IFileStore destination, int options, IProgressMonitor progressMonitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(progressMonitor,100);
		try {
			IFileStore source = getCanonicalFileStore(this, progress.newChild(1));
			// When this store is reached through a symlinked parent, the move is redone on the
			// canonical store so the metadata of the real location is updated; a store that is
			// itself a link is moved as is.
			if (!source.equals(this)) {
				IFileInfo baseInfo = baseStore.fetchInfo(EFS.NONE, progress.newChild(1));
				if (!baseInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					source.move(destination, options, progress.newChild(99));
					return;
				}
			}
			destination = getCanonicalFileStore(destination, progress.newChild(1));
			ManagedFileStore managedDestination = null;
			if (destination instanceof ManagedFileStore) {
				managedDestination = (ManagedFileStore)destination;
				destination = managedDestination.baseStore;
			}
			if (!trackingChanges()) {
				moveBaseStore(destination, options, progress.newChild(100));
				return;
			}
			CFALockUtil.LockResult lock;
			if (managedDestination == null) {
				lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, shareableRelativeLocation, true, progress.newChild(1));
			} else {
				lock = CFALockUtil.createAndLockForUpdateOfChildren(
						Arrays.asList(new ILocation[]{cfaLocation, managedDestination.cfaLocation}),
						Arrays.asList(new IRelativeLocation[]{shareableRelativeLocation, managedDestination.shareableRelativeLocation}),
						true,
						progress.newChild(1)
						);
			}
			try {
				moveBaseStore(destination, options, progress.newChild(50));
				// Only lock code 0 lets metadata be updated inline; for any other code the files
				// move but the metadata is left alone.
				if (lock.code != 0) {
					return;
				}
				progress.setWorkRemaining(49);
				SharingManager sm = SharingManager.getInstance();
				CopyFileArea sourceCFA = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
				ISandbox sourceSandbox = new Sandbox(sourceCFA);
				Share sourceShare = sourceCFA.getShare(shareableRelativeLocation);
				CopyFileArea targetCFA = null;
				Share targetShare = null;
				if (managedDestination != null) {
					targetCFA = CopyFileAreaManager.instance.getExistingCopyFileArea(managedDestination.cfaLocation);
					targetShare = targetCFA.getShare(managedDestination.shareableRelativeLocation);
				}
				if (sourceShare != null) {
					createFolderHierarchyUpToParentOf(shareableRelativeLocation, sourceShare, sourceCFA, true, progress.newChild(10));
				}
				progress.setWorkRemaining(39);
				if (targetShare != null) {
					createFolderHierarchyUpToParentOf(managedDestination.shareableRelativeLocation, targetShare, targetCFA, true, progress.newChild(10));
				}
				progress.setWorkRemaining(29);
				// Same copy file area on both ends: share data can be carried across with
				// moveMetadata instead of deleting at the source and rescanning at the target.
				if (managedDestination != null && sourceCFA == targetCFA) {
					// source and target are in the same support area. lean on information there for the move.
					if (sourceShare == null) {
						Collection<IRelativeLocation> roots = sourceCFA.allSharePaths(shareableRelativeLocation);
						SubMonitor subProgress = progress.newChild(28);
						subProgress.setWorkRemaining(roots.size());
						for (IRelativeLocation root : roots) {
							Share share = sourceCFA.getShare(root);
							moveMetadata(root, share, managedDestination.getChild(root.removeFirstSegments(shareableRelativeLocation.segmentCount())), sourceCFA, subProgress.newChild(1));
						}
						subProgress.done();
					} else {
						moveMetadata(shareableRelativeLocation, sourceShare, managedDestination, sourceCFA, progress.newChild(28));
					}
					// The remaining steps, which mark deletions at the source and refresh the
					// target, apply only when the two ends are in different areas or the
					// destination is unmanaged.
					return;
				}
				// create deletion metadata at source, then update the data for where this tree is going.
				if (sourceShare == null) {
					Collection<IRelativeLocation> roots = sourceCFA.allSharePaths(shareableRelativeLocation);
					SubMonitor subProgress = progress.newChild(28);
					subProgress.setWorkRemaining(roots.size());
					for (IRelativeLocation root : roots) {
						SubMonitor iterationProgress = subProgress.newChild(1).setWorkRemaining(2);
						ISharingDescriptor desc = sourceCFA.getSharingInfo(root);
						Shareable sourceShareable = sm.findShareable(sourceSandbox, shareableRelativeLocation, ResourceType.getResourceType(desc.getRootVersionable()));
						if (!sourceShareable.shouldBeIgnored(iterationProgress.newChild(1))) {
							sourceCFA.deleteTreeInfo(root, false, iterationProgress.newChild(1));
						}
					}
					subProgress.done();
				} else {
					FileItemInfo info = sourceCFA.getItemInfo(shareableRelativeLocation);
					if (info != null) {
						ResourceType resourceType = ResourceType.getResourceType(info.getVersionableHandle());
						Shareable sourceShareable = sm.findShareable(sourceSandbox, shareableRelativeLocation, resourceType);
						if (!sourceShareable.shouldBeIgnored(progress.newChild(8))) {
							// A share root is forgotten entirely; otherwise the nested share roots
							// are forgotten and this path is marked as a pending deletion.
							if (sourceShareable.isShare(progress)) {
								// this is a share root: forget it
								sourceCFA.forget(shareableRelativeLocation, progress.newChild(20));
							} else {
								// forget the share roots below, deepest first
								Collection<IRelativeLocation> allSharePaths = sourceCFA.allSharePaths(shareableRelativeLocation);
								int size = allSharePaths.size();
								if (size != 0) {
									progress.setWorkRemaining(size);
									List<IRelativeLocation> allShareRoots = new ArrayList<IRelativeLocation>();
									allShareRoots.addAll(allSharePaths);
									Collections.sort(allShareRoots, new Comparator<IRelativeLocation>() {
										@Override
										public int compare(IRelativeLocation location1, IRelativeLocation location2) {
											// Deepest share roots come first, so nested roots are
											// forgotten before the roots above them.
											return location2.segmentCount() - location1.segmentCount();
										}
									});
									for (IRelativeLocation location : allShareRoots) {
										sourceCFA.forget(location, progress.newChild(1));
									}
								}
								// make deletion pending
								sourceCFA.makePendingDeletion(shareableRelativeLocation, progress.newChild(20));
							}
						}
					}
				}

				// add addition metadata to target area
				if (managedDestination != null) {
					if (targetShare == null) {
						Collection<IRelativeLocation> roots = targetCFA.allSharePaths(managedDestination.shareableRelativeLocation);
						SubMonitor subProgress = progress.newChild(28);
						subProgress.setWorkRemaining(roots.size());
						for (IRelativeLocation root : roots) {
							refreshSubtree(managedDestination.getChild(root.removeFirstSegments(managedDestination.shareableRelativeLocation.segmentCount())), subProgress.newChild(1));
						}
						subProgress.done();
					} else {
						refreshSubtree(managedDestination, progress.newChild(28));
					}
				}
			} finally {
				if (lock != null)
					CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		} catch (FileSystemException e) {
			throw getCoreExceptionFor(e);
		} finally {
			done(progressMonitor);
		}
	}

	private void moveBaseStore(IFileStore destination, int options, SubMonitor progress) throws CoreException {
		if (!baseStore.toURI().equals(destination.toURI())) {
			progress.setWorkRemaining(100);
			IFileInfo targetInfo = destination.fetchInfo(EFS.NONE, progress.newChild(10));
			// A dangling symlink reports exists() as false, so the symlink attribute is checked
			// too; a destination that is the source under a different name (for example a case
			// change) is allowed.
			if ((targetInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK) || targetInfo.exists()) && !isSameFile(baseStore, destination, progress.newChild(2))) {
				throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ManagedFileStore_9, destination.toLocalFile(EFS.NONE, progress.newChild(10)).getAbsolutePath()), null));
			}
			try {
				IFileInfo info = fetchInfo(EFS.NONE, progress.newChild(1));
				if(!info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					// The overwrite flag is cleared because the existence check above already
					// rejected any destination other than the same file reached through another
					// name.
					baseStore.move(destination, options & ~EFS.OVERWRITE, progress.newChild(70));
				} else {
					String linkTarget = info.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET);
					boolean isDirectory = getTargetType(progress.newChild(1)) == LinkType.DIRECTORY;
					createSymlink(destination, linkTarget, isDirectory, progress.newChild(35));
					try {
						baseStore.delete(EFS.NONE, progress.newChild(35));
					} catch (CoreException e) {
						// The link was already created at the destination; remove it so a failed
						// source delete does not leave two copies.
						destination.delete(32, progress.newChild(1));
						throw e;
					}
				}
			} catch (CoreException e) {
				// Code 272 comes back from the base store's move here; if the source is gone and
				// only a dangling symlink exists at the destination, the move did happen and the
				// error is swallowed.
				if (e.getStatus().getCode() == 272) {
					// The failure is tolerated if the source is gone and the destination
					// holds only a symlink.
					IFileInfo sourceInfo = baseStore.fetchInfo(EFS.NONE, progress.newChild(10));
					if (!sourceInfo.exists() && !sourceInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
						IFileInfo destInfo = destination.fetchInfo(EFS.NONE, progress.newChild(10));
						if (!destInfo.exists() && destInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
							return;
						}
					}
				}
				throw e;
			}
		}
	}

	private boolean isSameFile(IFileStore s1, IFileStore s2, SubMonitor monitor) throws CoreException {
		monitor.setWorkRemaining(2);
		File file1 = s1.toLocalFile(EFS.NONE, monitor.newChild(1));
		if (file1 == null) {
			return false;
		}
		File file2 = s2.toLocalFile(EFS.NONE, monitor.newChild(1));
		if (file2 == null) {
			return false;
		}
		try {
			return file1.getCanonicalFile().equals(file2.getCanonicalFile());
		} catch (IOException e) {
			throw new CoreException(FileSystemStatusUtil.getStatusFor(e));
		}
	}


	/**
	 * Returns a file store for the canonical location of the given store. The result is a
	 * ManagedFileStore if that location lies within a copy file area.
	 * 
	 * @param destination
	 * @return
	 * @throws CoreException
	 */
	protected IFileStore getCanonicalFileStore(IFileStore destination, SubMonitor progress) throws CoreException {
		try {
			File localFile = destination.toLocalFile(EFS.NONE, progress);
			File cf = localFile.getCanonicalFile();
			if (cf.equals(localFile) || 
					(cf.exists() && localFile.exists() && Files.isSameFile(cf.toPath(), localFile.toPath()))) {
				IFileStore destinationParent = destination.getParent();
				if (destinationParent == null)
					return destination;
				final IFileInfo fetchInfo = destinationParent.fetchInfo();
				String parentLinkTarget = fetchInfo.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET);
				if (parentLinkTarget == null)
					return destination;
				// The canonical form was unchanged, but the parent may still be a link; rebuild
				// the path through the parent's link target so the real copy file area is found.
				cf = new File(parentLinkTarget + File.separatorChar + destination.getName());
			}
			ILocation path = new PathLocation(new Path(cf.getAbsolutePath()));
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(path);
			if (cfa != null) {
				final ILocation rootPath = cfa.getRoot();
				return new ManagedFileStore(
						rootPath,
						path.getLocationRelativeTo(rootPath), 
						EFS.getLocalFileSystem().fromLocalFile(cf));
			}
			return EFS.getLocalFileSystem().fromLocalFile(cf);
		} catch (IOException e) {
			throw new CoreException(FileSystemStatusUtil.getStatusFor(e));
		}
	}

	private static void refreshSubtree(ManagedFileStore root, IProgressMonitor mon) throws FileSystemException, CoreException {
		ManagedFileTree.refreshSubtree(root, mon);
	}

	@Override
    public InputStream openInputStream(int options, IProgressMonitor monitor)
            throws CoreException {
		// synchronizing on metadata is uneeded since it is not changed by this method. 
		return baseStore.openInputStream(options, monitor);
	}

	@Override
	public OutputStream openOutputStream(int options, IProgressMonitor progress) throws CoreException {
		if (!trackingChanges()) {
			return baseStore.openOutputStream(options, progress);
		}
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		try {
			CFALockUtil.LockResult lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, shareableRelativeLocation, true, monitor.newChild(1));
			try {
				// With lock code 2 the metadata cannot be touched now, so it is refreshed in the
				// background once the caller closes the stream.
				switch (lock.code) {
				case 0:
					return openOutputStreamInternal(options, monitor.newChild(99));
				case 2:
					// Closing the output stream triggers a background metadata update
					OutputStream out = baseStore.openOutputStream(options, monitor.newChild(99));
							return new FilterOutputStream(out){
								public void close() throws IOException {
								    super.close();
								    // The request is queued only after super.close() succeeds, so
								    // the update sees the final content.
								    requestBackgroundMetadataUpdate(true);
								}
						};
				default:
					return baseStore.openOutputStream(options, monitor.newChild(99));
				}

			} finally {
				if (lock != null)
					CFALockUtil.endBatching(lock, monitor.newChild(1));
			}
		} catch (FileSystemException e) {
			throw getCoreExceptionFor(e);
		} finally {
			done(progress);
		}
	}

	/**
	 * Opens the output stream of the base store and updates the metadata for this location,
	 * wrapping the stream in a ChangeTrackingOutputStream when the recorded content hash is known.
	 * The caller holds the lock on this location.
	 * @param options
	 * @param progress 
	 */
	private OutputStream openOutputStreamInternal(int options, SubMonitor progress) throws CoreException, FileSystemException {
		progress.setWorkRemaining(99);
		OutputStream stream = baseStore.openOutputStream(options, progress.newChild(70));
		try {
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaLocation);
			SharingManager sm = SharingManager.getInstance();
			ISandbox sandbox = new Sandbox(cfa);
			Share share = cfa.getShare(shareableRelativeLocation);
			if (share == null) {
				// Not within a share: drop the metadata of the share roots under this location
				Collection<IRelativeLocation> shareRoots = cfa.allSharePaths(shareableRelativeLocation);
				progress.setWorkRemaining(shareRoots.size() * 2);
				for (IRelativeLocation root : shareRoots) {
					ISharingDescriptor desc = cfa.getSharingInfo(root);
					Shareable shareable = sm.findShareable(sandbox, root, ResourceType.getResourceType(desc.getRootVersionable()));
					if (!shareable.shouldBeIgnored(progress.newChild(1))) {
						cfa.deleteTreeInfo(root, false, progress.newChild(1));
					}
				}
				return stream;
			}
			Shareable shareable = sm.findShareable(sandbox, shareableRelativeLocation, ResourceType.FILE);
			if (shareable.shouldBeIgnored(progress.newChild(10))) {
				createFolderHierarchyUpToParentOf(shareableRelativeLocation, share, cfa, true, progress.newChild(19));
				return stream;
			}
			// A file is being written where a folder share root was recorded, so the folder's tree
			// metadata is dropped.
			if (share.getPath().segmentCount() == shareableRelativeLocation.segmentCount()
					&& share.getSharingDescriptor().getRootVersionable() instanceof IFolderHandle) {
				cfa.deleteTreeInfo(shareableRelativeLocation, false, progress.newChild(29));
				return stream;
			}
			progress.setWorkRemaining(100);
			IFileInfo info = baseStore.fetchInfo(EFS.NONE, progress.newChild(5));
			FileItemInfo fInfo = cfa.getItemInfo(shareableRelativeLocation);
			IFolderHandle parent = createFolderHierarchyUpToParentOf(shareableRelativeLocation, share, cfa, false, progress.newChild(1));
			// A null parent below the share root means the hierarchy passes through a link or an
			// ignored or non-folder node, so the write is not tracked.
			if (parent == null && share.getPath().segmentCount() != shareableRelativeLocation.segmentCount()) {
				return stream;
			}
			if (fInfo != null && fInfo.isSymbolicLink()) {
				return stream;
			} else if (fInfo == null) {
				// This share location is not in metadata yet 
				if (share.getPath().segmentCount() == shareableRelativeLocation.segmentCount()) {
					// This is a share root. Get its original info and our new timestamp to recreate the deleted metadata
					ISharingDescriptor desc = share.getSharingDescriptor();
					InverseFileItemInfo inverse = cfa.getItemInfo(desc.getRootVersionable(), desc.getComponent(), desc.getConnectionHandle(), false);
					if (inverse != null && inverse.getHash() != null) {
						// The share root's metadata was deleted; it is rebuilt from the recorded
						// original state, marked changed, with check stamp -1 so the next check
						// rehashes.
						fInfo = new FileItemInfo(
								inverse.getVersionableHandle(),
								true,
								-1L,
								inverse.getParent(),
								inverse.getName(),
								inverse.isLoadedWithAnotherName(),
								inverse.getHash(),
								inverse.getContentLength(),
								inverse.getOriginalLineDelimiter(),
								inverse.getOriginalLineDelimiter(),
								inverse.getOriginalContentType(),
								inverse.getOriginalContentType(),
								inverse.getStoredPredecessorHintHash(),
								inverse.getStoredSize(),
								inverse.getStoredEncoding(),
								inverse.getStoredHash(),
								inverse.getStoredNumLineDelimiters(),
								info.getAttribute(EFS.ATTRIBUTE_EXECUTABLE),
								inverse.isOriginalExecutable(),
								inverse.isDirectoryLink(),
								inverse.isOriginalDirectoryLink(),
								inverse.getOriginalExternalLinks(),
								inverse.getOriginalExternalLinks());
						cfa.setItemMetaData(shareableRelativeLocation, fInfo, PropertyUpdate.PRESERVE, null, progress.newChild(5));
					}
				} else {
					FileItemInfo parentInfo = cfa.getItemInfo(shareableRelativeLocation.getParent());
					if (parentInfo != null && parentInfo.getVersionableHandle().hasStateId()) {
						fInfo = cfa.getDeletedItem((IFolderHandle)parentInfo.getVersionableHandle(), shareableRelativeLocation.getName(), 
								share.getSharingDescriptor().getComponent(),
								share.getSharingDescriptor().getConnectionHandle(),
								progress.newChild(5));
						if (fInfo != null) {
							if (fInfo.getVersionableHandle() instanceof IFileItemHandle) {
								// A file deleted earlier at this name is revived as changed, with
								// its line delimiter and content type reset to the originals.
								fInfo = new FileItemInfo(
										fInfo.getVersionableHandle(),
										true,
										-1L,
										fInfo.getParent(),
										fInfo.getName(),
										fInfo.isLoadedWithAnotherName(),
										fInfo.getHash(),
										fInfo.getContentLength(),
										fInfo.getOriginalLineDelimiter(),
										fInfo.getOriginalLineDelimiter(),
										fInfo.getOriginalContentType(),
										fInfo.getOriginalContentType(),
										fInfo.getStoredPredecessorHintHash(),
										fInfo.getStoredSize(),
										fInfo.getStoredEncoding(),
										fInfo.getStoredHash(),
										fInfo.getStoredNumLineDelimiters(),
										info.getAttribute(EFS.ATTRIBUTE_EXECUTABLE),
										fInfo.isOriginalExecutable(),
										false, // directoryLink
										false, // originalDirectoryLink
										fInfo.getOriginalExternalLinks(),
										fInfo.getOriginalExternalLinks());
								cfa.setItemMetaData(shareableRelativeLocation, fInfo, PropertyUpdate.PRESERVE, null, progress.newChild(5));
							} else {
								// There was an item considered deleted in the CFA, but it is of the wrong type to overwrite, so treat it as new
								fInfo = null;
							}
						}
					}
				}
			}
			MessageDigest cs;
			try {
				cs = ContentHash.getHashDigest();
			} catch (ContentHashAlgorithmException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ManagedFileStore_2, e)); //$NON-NLS-1$
			}
			// When appending to a shorter file, the existing bytes are hashed first so the digest
			// covers the whole resulting content.
			if (fInfo != null && fInfo.getHash() != null && (options & EFS.APPEND) != 0 && info.getLength() < fInfo.getContentLength()) {
				// Appending: hash the existing content first
				InputStream in = baseStore.openInputStream(EFS.NONE, progress.newChild(5));
				try {
					byte[] buf = new byte[8192];
					int len = in.read(buf);
					while (len != -1) {
						cs.update(buf, 0, len);
						len = in.read(buf);
					}
					in.close();
					in = null;
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ManagedFileStore_2, e)); //$NON-NLS-1$
				} finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException unused) {
						    LoggingHelper.error("com.ibm.team.filesystem.client", unused.getMessage(), unused); //$NON-NLS-1$
						}
					}
				}
				progress.setWorkRemaining(95);
			}
			if (fInfo != null) {
				ContentHash targetHash = fInfo.getHash();
				if (targetHash != null) {
					if ((options & EFS.APPEND) != 0) {
						// The last argument is the number of bytes still to come before the length
						// matches the recorded one; for example 100 recorded and 40 present gives
						// 60.
						if (info.getLength() <= fInfo.getContentLength()) {
							stream = new ChangeTrackingOutputStream(cs, stream, this, (IFileItemHandle)fInfo.getVersionableHandle(), share, targetHash, fInfo.getContentLength() - info.getLength());
						} else {
							// Assume this is changed now and hash accordingly.
							Assert.isTrue(fInfo.isContentChanged());
						}
					} else {
						stream = new ChangeTrackingOutputStream(cs, stream, this, (IFileItemHandle)fInfo.getVersionableHandle(), share, targetHash, fInfo.getContentLength());
					}
				}
			} else {
				// No prior metadata; track as an addition.
				cfa.trackFileAddition(parent, shareable, progress.newChild(25));
			}
			return stream;
		} catch (CoreException e) {
			// The stream was opened before metadata work; it is closed on failure so the handle is
			// not leaked, and the original exception is rethrown.
			try {
				stream.close();
			} catch (IOException unused) { }
			throw e;
		} catch(RuntimeException e) {
			try {
				stream.close();
			}
			catch (IOException unused) {
			}
			throw e;
		} finally {
			progress.done();
		}
	}

	@Override
	public void putInfo(IFileInfo info, int options, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// attribute changes require a metadata refresh when tracking changes
		boolean needRefresh = (options & EFS.SET_ATTRIBUTES) != 0 && trackingChanges();
		// With attributes changed while tracking, half the work goes to the base store and half to
		// the metadata refresh.
		baseStore.putInfo(info, options, progress.newChild(needRefresh ? 50 : 100));
		if (needRefresh) {
			try {
				ManagedFileTree.refreshMetadata(this, progress.newChild(50));
			} catch (FileSystemException e) {
				throw getCoreExceptionFor(e);
			}
		}
	}

	private static CoreException getCoreExceptionFor(FileSystemException e) {
		// A wrapped CoreException is unwrapped so callers see the original status.
		if (e.getCause() instanceof CoreException) {
			return (CoreException) e.getCause();
		}
		return new CoreException(FileSystemStatusUtil.getStatusFor(e));
	}

	/**
	 * Returns the canonical managed URI for this store.
	 */
	@Override
	public URI toURI() {
		return ManagedFileSystem.getCanonicalManagedURI(this.cfaLocation, this.shareableRelativeLocation, this.baseStore.toURI());
	}

	/**
	 * @return the file store that this store manages.
	 */
	public IFileStore getBaseStore() {
		return baseStore;
	}

	/**
	 * @return path of this store relative to its copy file area root.
	 */
	public IRelativeLocation getLocalPath() {
		return shareableRelativeLocation;
	}

	/**
	 * @return the canonical CopyFileArea path that this store belongs to.
	 */
	public ILocation getCfaPath() {
		return cfaLocation;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.filesystem.provider.FileStore#toLocalFile(int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public File toLocalFile(int options, IProgressMonitor monitor) throws CoreException {
		return baseStore.toLocalFile(options, monitor);
	}

	@Override
	public boolean equals(Object obj){
		if (obj == this){
			return true;
		}
		if (!(obj instanceof ManagedFileStore)){
			return false;
		}
		ManagedFileStore store = (ManagedFileStore)obj;
		if (!(cfaLocation.sameLocation(store.cfaLocation, ManagedFileSystem.getInstance().isCaseSensitive())
				&& store.shareableRelativeLocation
				.sameLocation(shareableRelativeLocation, ManagedFileSystem.getInstance().isCaseSensitive())
				&& store.baseStore.equals(baseStore))) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the string form of the base store.
	 */
	@Override
	public String toString(){
		return baseStore.toString();
	}

	@Override
	public int hashCode(){
		// Case-insensitive systems hash the canonical lowercase forms so stores that equals treats
		// as equal hash the same.
		if (!ManagedFileSystem.getInstance().isCaseSensitive()) {
			ILocation cfaCanonical = cfaLocation.getCanonicalForm(false, true);
			IRelativeLocation shareableCanonical = shareableRelativeLocation.getCanonicalForm(false, true);
			return cfaCanonical.hashCode() ^ shareableCanonical.hashCode() ^ baseStore.hashCode();
		}
		else {
			return (cfaLocation.hashCode() ^ shareableRelativeLocation.hashCode() ^ baseStore.hashCode());
		}
	}
	
	public boolean isBrokenLink(IProgressMonitor monitor) throws CoreException {
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final IFileInfo info = baseStore.fetchInfo(EFS.NONE, progress.newChild(50));
		
		if( !info.exists() )
			return true;
		
		if( !ManagedFileStore.hasEmbeddedTargetType() )
			return false;
			
		if( info.isDirectory() ) {
			try { 
				if( baseStore.childStores(EFS.NONE, progress.newChild(20)).length != 0 ) 
					return false;
			} catch (CoreException e) {
				return true; // directory listing isn't working
			}

			// An empty listing may hide a broken target; java.io.File returns null when the directory cannot be listed.
			final File link = baseStore.toLocalFile(EFS.NONE, progress.newChild(20));
			if( link == null )
				return false;
			
			// File.list() returns null when the directory cannot be read, which here means the
			// link target is gone.
			if( link.list() == null )
				return true; 
			return false;
		} else {
			InputStream fis = null;
			try {
				fis = baseStore.openInputStream(EFS.NONE, progress.newChild(20));
				// Reading one byte shows whether the link target can be opened; a failure means
				// the link is broken.
				fis.read();
				progress.worked(20);
			} catch (CoreException e) {
				return true;
			} catch (IOException e) {
				return true;
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						//ignore
					}
			}
		}
		progress.worked(10);
		
		return false;
	}


	/**
	 * Returns whether the entry is missing or whether its directory kind matches the given one.
	 * @param directory indicates whether this link is currently set to reference a directory
	 */
	public boolean verifyLinkTargetType(boolean directory, IProgressMonitor monitor) throws CoreException {
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final IFileInfo info = baseStore.fetchInfo(EFS.NONE, progress.newChild(100));
		
		// A missing entry counts as matching, since its kind cannot be checked.
		if( !info.exists() )
			return true;
		
		if( info.isDirectory() == directory )
			return true;
			
		return false;
	}
	

	/**
	 * @param target
	 * @return the path translated into platform specific form for createSymlink.
	 */
	public static String convertTargetToLocal( String target ) throws CoreException {
		if( target == null )
			return null;
		
		// Absolute targets, meaning those starting with a separator or having a drive letter as
		// the second character, are normalized without changing separators.
		final boolean shouldNormalize = target.startsWith("/") || target.startsWith("\\") || (target.length() > 1 && target.charAt(1) == ':'); //$NON-NLS-1$ //$NON-NLS-2$
		if( shouldNormalize )
			return symlinkHelper.normalizeSymlinkTarget( target );

		// Separators are switched to the platform one unless the target already mixes both kinds,
		// in which case it is normalized as written.
		if (target.indexOf(SEGMENT_SEPARATOR) == -1 || target.indexOf(ALT_SEGMENT_SEPARATOR) == -1) {
			// Relative target: translate the separators to platform specific form and normalize 
			target = symlinkHelper.normalizeSymlinkTarget(target.replace(ALT_SEGMENT_SEPARATOR, SEGMENT_SEPARATOR));
		} else {
			target = symlinkHelper.normalizeSymlinkTarget(target);
		}
		
		return target;
	}

	/**
	 * @param target
	 * @return the path translated into platform specific form for createSymlink.
	 */
	public String convertIntoLocalForm( String target ) throws CoreException {
		return convertTargetToLocal( target );
	}
}
