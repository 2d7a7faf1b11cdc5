/*
 * Represents the file storage of one shareable and binds lazily to a FileStorage, resolved through
 * the parent wrapper's bound storage when there is one and otherwise through the SharingManager
 * singleton. The resolver is expected to call setUnderlyingStorage back. Most operations forward
 * to that bound storage. When the sandbox root has EFS support, queries on existence, size, type,
 * read-only state, links, timestamps and children go through a ManagedFileStore instead, and each
 * fetchInfo call is bracketed by disableChangeMonitoring and enableChangeMonitoring. Each
 * constructor registers the wrapper with its shareable, so the two point at each other.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Simple wrapper to resolving file storage for a share.
 * 
 */
public final class FileStorageWrapper implements IFileStorage {

	/**
	 * The constructors cast to the concrete Shareable and call setFileStorage, so the shareable
	 * refers back to this wrapper.
	 */
	private final Shareable shareable;
    /**
     * Passed as the type hint to whichever resolver binds the underlying storage.
     */
    private final ResourceType resourceTypeHint;
    /**
     * Stays null until a resolver calls setUnderlyingStorage. getUnderlyingStorage never assigns
     * this field itself.
     */
    private FileStorage underlyingStorage = null;
	/**
	 * Null for top-level wrappers and filled lazily by getParent. getUnderlyingStorage casts it to
	 * FileStorageWrapper, so any parent passed in must be a wrapper.
	 */
	protected IFileStorage parent;
    
	/**
	 * Top-level wrapper with no known parent. getParent derives one on demand from the path.
	 */
	public FileStorageWrapper(IShareableInternal shareable, ResourceType resourceTypeHint) {
		this.shareable = (Shareable)shareable;
        this.resourceTypeHint = resourceTypeHint;
        this.shareable.setFileStorage(this);
		this.parent = null;
	}

    /**
     * Child wrapper, as built by getChild. Once the parent is bound, this wrapper resolves through
     * the parent's resolveChildStorage using its own path name.
     */
    public FileStorageWrapper(IShareableInternal shareable, IFileStorage parent, ResourceType resourceTypeHint) {
        this.shareable = (Shareable)shareable;
        this.resourceTypeHint = resourceTypeHint;
        this.parent = parent;
        this.shareable.setFileStorage(this);
    }

	/**
	 * Builds a fresh Shareable from the sandbox and relative path with the same hint and registers
	 * this wrapper as its storage. The parent stays null.
	 */
	public FileStorageWrapper(ISandbox sandbox,  IRelativeLocation localPath, ResourceType resourceTypeHint) {
		this.shareable = new Shareable(sandbox, localPath, resourceTypeHint);
        this.shareable.setFileStorage(this);
        this.resourceTypeHint = resourceTypeHint;
	}

	/**
	 * Binds on first use. The resolver receives this wrapper and must store the result through
	 * setUnderlyingStorage. The method only reads the field afterwards.
	 */
	private FileStorage getUnderlyingStorage() {
	    // Lazy early binding of underlying storage
		if (underlyingStorage == null) {
			// A parent that is not yet bound is not resolved here. Only an already bound parent is
			// used, and otherwise the full path is resolved by the sharing manager.
			if (parent != null && ((FileStorageWrapper)parent).underlyingStorage != null)
				((FileStorageWrapper)parent).underlyingStorage.resolveChildStorage(this, shareable.getLocalPath().getName(), resourceTypeHint);
			else
				SharingManager.getInstance().resolveFileStorage(this, resourceTypeHint);
		}
		// Null if neither resolver called setUnderlyingStorage.
		return underlyingStorage;
	}

	/**
	 * Checks from cheapest to most costly: size, then a cached result keyed by modification stamp,
	 * then a full content hash compared with the recorded hash.
	 */
	@Override
	public final boolean isContentChangedFrom(FileItemInfo info,
			Map<String, String> fsConfigurationProperties, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		progress.beginTask(Messages.FileStorage_0, 100);
		// Half of the progress goes to the size probe. Example: a recorded length of 120 against a
		// size of 130 returns true without hashing. A size of -1 means unknown (missing, a folder
		// or a link under EFS) and falls through to the later checks.
		long size=getSize(progress.newChild(50));
		if (info.getContentLength() != size && size  != -1) {
			progress.done();
			return true;
		}
        // If the stamp recorded at the last check equals the current modification stamp, the
        // earlier isContentChanged answer still holds. A stamp of -1 means none was recorded.
        if (info.getLastContentChangeCheckStamp() != -1
                && info.getLastContentChangeCheckStamp() == getModificationStamp()) {
            progress.done();
			return info.isContentChanged();
		}
        
        // Hashes the underlying storage's change-detection stream rather than getContents.
        InputStream in = getUnderlyingStorage().getLocalChangeDetectionStream(new FileOptions(true, info, fsConfigurationProperties));
        try {
            ContentHash newHash = ContentHash.valueOf(in);
            // Nulling after a successful close stops the finally block from closing the stream a
            // second time. On an exception the finally block closes it instead.
            in.close();
            in = null;
            // The content counts as changed exactly when the new hash differs from the recorded
            // one.
            boolean isSame = newHash.equals(info.getHash());
            
            progress.done();
            return !isSame;
        } catch (ContentHashAlgorithmException e) {
            // Both hashing and I/O errors are wrapped in a FileSystemException that names the
            // local path.
            throw new FileSystemException(NLS.bind(Messages.FileStorage_1, shareable.getLocalPath(), new Object[0]), e);
        } catch (IOException e) {
            throw new FileSystemException(NLS.bind(Messages.FileStorage_1, shareable.getLocalPath(), new Object[0]), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Close failures are only logged, so they never replace the returned result or
                    // the exception already in flight.
                    LoggingHelper.error("com.ibm.team.filesystem.client", Messages.FileStorage_2, e); //$NON-NLS-1$
                } catch (RuntimeException e) {
                    LoggingHelper.error("com.ibm.team.filesystem.client", Messages.FileStorage_2, e); //$NON-NLS-1$
                }
            }
        }
	}

	/**
	 * Caches the result in parent. For a share it returns null without caching, so the isShare
	 * check runs again on every call. A failing isShare check is also treated as having no parent.
	 */
	@Override
	public final IFileStorage getParent() {
		if (parent == null) {
	        // Do early binding based on full path
			try {
				if (shareable.isShare(null))
					return null; // Shares have no parent storage
			} catch (FileSystemException e) {
				return null;
			}
			// A bound storage supplies its own parent. Otherwise a FOLDER shareable is made for
			// the parent path, and its file storage becomes the parent.
			if (underlyingStorage != null)
				parent = underlyingStorage.getParent();
			else {
    	        IRelativeLocation parentPath = shareable.getLocalPath().getParent();
    			Shareable parentShareable = new Shareable(shareable.getSandbox(), parentPath, ResourceType.FOLDER);
    			parent = parentShareable.getFileStorage();
			}
		}
		return parent;
	}

	@Override
	public boolean supportsExecBit() {
		// Decides whether exec state is native to the storage or kept in copy file area metadata,
		// as setExecutable and isExecutable do.
		return getUnderlyingStorage().supportsExecBit();
	}

	@Override
	public boolean supportSymbolicLinks() {
		// Under EFS the answer comes from the static ManagedFileStore capability, not from the
		// bound storage.
		if (getFileStore() != null) {
			return ManagedFileStore.supportsSymLinks();
		}
		return getUnderlyingStorage().supportsSymbolicLinks();
	}

	@Override
	public String convertTargetIntoLocalForm(String target) throws FileSystemException {
		// getFileStore is called twice here, and each call may build a new ManagedFileStore. A
		// CoreException is rewrapped with its message.
		if (getFileStore() != null) {
			try {
				return getFileStore().convertIntoLocalForm(target);
			} catch (CoreException e) {
				throw new FileSystemException(e.getMessage(), e);
			}
		}
		return getUnderlyingStorage().convertIntoLocalForm(target);
	}

	/**
	 * Without native exec bits, the flag is recorded in the copy file area item metadata under a
	 * copy file area lock. Progress is split as 15 for the lock, 10 for the share lookup, 50 for
	 * the write and 25 for the release.
	 */
	@Override
	public boolean setExecutable(boolean exec, IProgressMonitor monitor) {
		if (getUnderlyingStorage().supportsExecBit())
			return getUnderlyingStorage().setExecutable(exec, monitor);
		// Shadows the field, but holds the same object because getShareable returns the field.
		IShareable shareable = getShareable();
		ICopyFileAreaLockRequest request = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(Collections.singleton(shareable));
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			ICopyFileAreasLock lock = ICopyFileAreaManager.instance.lock(Collections.singleton(request), progress.newChild(15));
			try {
				// Outside a share this returns false, and the finally block still releases the
				// lock.
				if (shareable.getShare(progress.newChild(10)) == null)
					return false;
				// Can only set the exec bit if there is a share
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(shareable.getSandbox()
						.getRoot());
				FileItemInfo info = cfa.getItemInfo(shareable.getLocalPath());
				// No item info means the path is not tracked, so nothing can be recorded.
				if (info == null) {
					return false;
				} else if (exec != info.isExecutable()) {
					FileItemInfoProxy proxy = new FileItemInfoProxy(info);
					// Keeps the original executable value and changes only the current one.
					proxy.setExecutable(info.isOriginalExecutable(), exec);
					info = proxy.getFileItemInfo();
					cfa.setItemMetaData(shareable.getLocalPath(), info, ICopyFileArea.PropertyUpdate.PRESERVE, null, progress
							.newChild(50));
				}
			} finally {
				lock.release(progress.newChild(25));
			}
			return true;
		} catch (Exception e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
		}
		return false;
	}

	@Override
	public boolean isExecutable(IProgressMonitor monitor) throws FileSystemException {
		if (getUnderlyingStorage().supportsExecBit())
			return getUnderlyingStorage().isExecutable(monitor);
		// Falls back to the recorded metadata. An untracked item reads as not executable.
		FileItemInfo info = getShareable().getFileItemInfo(monitor);
		return info == null ? false : info.isExecutable();
	}

	@Override
	public boolean shouldBeIgnored(IProgressMonitor monitor) throws FileSystemException {
		return getUnderlyingStorage().shouldBeIgnored(monitor);
	}

	@Override
	public final Shareable getShareable() {
		return shareable;
	}

	/**
	 * The underlying storage stays locked for the whole walk and is unlocked in the finally block,
	 * even if the visitor throws. Depth 0 visits only this node. Depth 1 visits this node and then
	 * its direct children. Any other depth value walks breadth-first until the visitor stops
	 * descending.
	 */
	@Override
	public void accept(IFileStorageVisitor visitor, int depth, IProgressMonitor progress) throws FileSystemException {
		SubMonitor mon = SubMonitor.convert(progress, 20);
		getUnderlyingStorage().lock(mon.newChild(1));
		try {
			// At depth 0 the visitor gets the whole monitor rather than a child of it.
			if (depth == 0) {
				visitor.visit(this, mon);
			} else if (depth == 1) {
				if (visitor.visit(this, mon.newChild(1))) {
					Collection<IFileStorage> children = getChildren(true, mon.newChild(1));
					// Rescales the remaining work to one tick per child. For example, 4 children
					// each get a quarter of what is left.
					mon.setWorkRemaining(children.size());
					for (IFileStorage child : children) {
						// Children are visited at depth 0, so nothing below them is reached,
						// whatever the visitor returns.
						child.accept(visitor, 0, mon.newChild(1));
					}
				}
			} else {
				// Polling from the head and appending children at the tail makes the walk
				// breadth-first. Nodes whose visit returns false are not expanded.
				LinkedList<IFileStorage> toVisit = new LinkedList<IFileStorage>();
				toVisit.add(this);
				IFileStorage storage;
				while ((storage = toVisit.poll()) != null) {
					boolean descend = visitor.visit(storage, mon);
					if (descend) {
						Collection<IFileStorage> children = storage.getChildren(true, mon.newChild(1));
						toVisit.addAll(children);
					}
				}
			}
		} finally {
			getUnderlyingStorage().unlock();
		}
	}

	@Override
	public void recomputeHashes(final ICopyFileArea cfa, IProgressMonitor monitor) throws FileSystemException {
		// The visit method declares no checked exception, so the first failure is stored here and
		// rethrown after the walk ends.
		final FileSystemException[] failure = new FileSystemException[1];
		accept(new IFileStorageVisitor() {
			public boolean visit(IFileStorage storage, IProgressMonitor progress) {
				// Once a failure is stored, every later visit returns false, so the remaining
				// queued nodes are drained without further writes.
				if (failure[0] != null)
					return false;
				IRelativeLocation path = storage.getShareable().getLocalPath();
				FileItemInfo info = cfa.getItemInfo(path);
				// Only files whose check stamp is not already NULL_STAMP are rewritten. Folders
				// and entries that were already cleared are skipped.
				if (info != null && info.isFile() && info.getLastContentChangeCheckStamp() != NULL_STAMP) {
					FileItemInfoProxy proxy = new FileItemInfoProxy(info);
					// Keeps the changed flag but resets the stamp to NULL_STAMP.
					proxy.setContentChanged(info.isContentChanged(), NULL_STAMP);
					try {
						cfa.setItemMetaData(path, proxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.PRESERVE, null, progress);
					} catch (FileSystemException e) {
						failure[0] = e;
						return false;
					}
				}
				return true;
			}
		}, DEPTH_INFINITE, monitor);
		if (failure[0] != null)
			throw failure[0];
	}

	@Override
	public boolean requiresBackup(IProgressMonitor monitor) throws FileSystemException {
		return getUnderlyingStorage().requiresBackup(monitor);
	}

	@Override
	public final String getName() {
        // Taken from the shareable's path, so it needs no binding, unlike getActualName.
        return shareable.getLocalPath().getName();
	}

	/**
	 * Returns null without EFS support on the sandbox root. When the full path adapts to IPath, a
	 * new ManagedFileStore over the local EFS store is built on every call. Otherwise the
	 * underlying storage is bound, and its store is reused if it is a ManagedFileStore.
	 */
	private final ManagedFileStore getFileStore() {
		if (SharingManager.getInstance().hasEFSSupport(shareable.getSandbox().getRoot())) {
			IPath fullPath = shareable.getFullPath().getAdapter(IPath.class);
			if (fullPath != null) {
				return new ManagedFileStore(shareable.getSandbox().getRoot(), shareable.getLocalPath(), EFS.getLocalFileSystem().getStore(fullPath));				
			} else {
				FileStorage underlyingStorage = getUnderlyingStorage();
				if (underlyingStorage != null) {
					IFileStore fileStore = underlyingStorage.getFileStore();
					if (fileStore instanceof ManagedFileStore) {
						return (ManagedFileStore) fileStore;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void create(String target, boolean isDirectory, IProgressMonitor progress) throws FileSystemException {
		// Creates a symbolic link to target. If symlinks are unsupported on the chosen path, the
		// call does nothing and reports no error.
		ManagedFileStore fileStore = getFileStore();
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		if (fileStore != null) {
			if (ManagedFileStore.supportsSymLinks() && SharingManager.getInstance().hasEFSSupport(shareable.getSandbox().getRoot())) {
				try {
					getFileStore().symlink(target, isDirectory, monitor.newChild(80));
					// The cached subtree is refreshed at maximum depth after the link is created,
					// so cached state reflects the new link.
					refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(20));
				} catch (CoreException e) {
					throw new FileSystemException(
							NLS
									.bind(
											Messages.FileStorageWrapper_7,
											shareable.getLocalPath().toString(),
											new Object[] { target.toString(),
													e.getMessage() }), e);
				}
			}
		} else {
			// Without EFS, creation happens only if the bound storage supports symbolic links.
			if (getUnderlyingStorage().supportsSymbolicLinks())
				getUnderlyingStorage().create(target, monitor.newChild(80));
		}
	}

	/**
	 * Without an EFS store the target type is always reported as NONE.
	 */
	private LinkType getTargetType(IProgressMonitor monitor) {
		ManagedFileStore fileStore = getFileStore();
		if (fileStore != null)
			return fileStore.getTargetType(monitor);
		return LinkType.NONE;
	}

    @Override
    public boolean isBrokenLink(IProgressMonitor monitor) throws FileSystemException {
        ManagedFileStore fileStore = getFileStore();
        if (fileStore != null)
            try {
                // A CoreException while checking is treated as not broken.
                return fileStore.isBrokenLink(monitor);
            } catch (CoreException e) {
                return false;
            }
        return getUnderlyingStorage().isBrokenSymbolicLink(monitor);
    }    
    
    @Override
    public boolean isInteroperableLink(LinkInfo targetInfo, boolean directory, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 10);
        // A link with an absolute target is never interoperable.
        if (targetInfo.isAbsoluteTarget()) {
            return false;
        }
        // Only links whose target type is still NONE are verified against the expected directory
        // flag. Links with any known type pass.
        if (targetInfo.getType() == LinkType.NONE) {
            ManagedFileStore fileStore = getFileStore();
            if (fileStore != null) {
                try {
                    return fileStore.verifyLinkTargetType(directory, progress.newChild(10));
                } catch (CoreException e) {
                    // A verification error under EFS counts as interoperable.
                    return true;
                }
            }

            return getUnderlyingStorage().verifySymbolicLinkTargetType(directory, progress.newChild(10));
        }
        return true;
    }
    
	@Override
	public boolean exists(IProgressMonitor progress) throws FileSystemException {        
	    IFileStore fileStore = getFileStore();
	    if (fileStore != null) {
	        SubMonitor monitor = SubMonitor.convert(progress, 2);
	        try {
	        	// java.io.File.exists follows links and is false for a dangling one, so a false
	        	// result here falls through to the EFS info check.
	        	File localFile = fileStore.toLocalFile(EFS.NONE, monitor.newChild(1));
	        	if (localFile != null && localFile.exists()) {
	        		return true;
	        	}
	        } catch (CoreException e) {
	            // EFS file systems do not necessarily support java.io.File, so pass
	        }

	        SharingManager sm = SharingManager.getInstance();
	        sm.disableChangeMonitoring();
	        try {
	            IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, monitor.newChild(1));
	            // A dangling symbolic link has the symlink attribute but does not exist, and it
	            // still counts as existing.
	            return fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK) || fileInfo.exists();
	        } catch (CoreException e) {
	            throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_0, shareable.getLocalPath().toString(), new Object[] { e.getMessage() }), e);
	        } finally {
	            sm.enableChangeMonitoring();
	        }
	    }
		// Without EFS, the existence check passes straight to storageExists on the bound storage.
		return getUnderlyingStorage().storageExists(progress);
	}

	@Override
	public long getSize(IProgressMonitor progress) throws FileSystemException {
		SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		try {
			IFileStore fileStore = getFileStore();
			if (fileStore != null) {
				IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress);
				// Missing items, folders and symbolic links all report -1, which
				// isContentChangedFrom treats as an unknown size.
				if (!fileInfo.exists() || fileInfo.isDirectory() || fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					return -1;
				}
				return fileInfo.getLength();
			}
			return getUnderlyingStorage().getSize(progress);
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_1, shareable.getLocalPath().toString(), new Object[] { e.getMessage() }), e);
		} finally {
			sm.enableChangeMonitoring();
		}
	}

	@Override
	public final ResourceType getResourceType(IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		SharingManager sm = SharingManager.getInstance();
	    sm.disableChangeMonitoring();
        try {
    	    IFileStore fileStore = getFileStore();
    	    if (fileStore != null) {
    			IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, monitor.newChild(100));
    			// The link attribute is checked first, so a link to a folder reports SYMBOLIC_LINK
    			// rather than FOLDER.
    			if (fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
                    return ResourceType.SYMBOLIC_LINK;	
    			}
    			if (fileInfo.isDirectory()) {
    				return  ResourceType.FOLDER;
    			}
    			if (fileInfo.exists()) {
    				return ResourceType.FILE;
    			}
    			// Null means nothing exists at this path. move relies on that to reject a missing
    			// source.
    			return null;
    		}
    		return getUnderlyingStorage().getResourceType(progress);
        } catch (CoreException e) {
            throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_13, shareable.getLocalPath().toString(), new Object[] { e.getMessage() }), e);
        } finally {
            sm.enableChangeMonitoring();
        }
	}

	@Override
	public boolean isReadOnly(IProgressMonitor progress) throws FileSystemException {
		SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		try {
			IFileStore fileStore = getFileStore();
			if (fileStore != null) {
				IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress);
				// Under EFS the read-only flag is read straight from the fetched attribute, and
				// the bound storage is not consulted.
				return fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY);
			}
			return getUnderlyingStorage().isReadOnly(progress);		
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_5, shareable.getLocalPath().toString(), new Object[] { e.getMessage() }), e);
		} finally {
			sm.enableChangeMonitoring();
		}
	}

	/**
	 * Retargets an existing symbolic link. Change monitoring is off only while the link check
	 * runs, not during the rewrite. Progress is 1 for the check and 9 for the backup, then 35 for
	 * delete, 35 for symlink and 20 for refresh under EFS, or 90 for the bound storage.
	 */
	@Override
	public void setTarget(Shed backupShed, String targetPath, boolean isDirectory, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ManagedFileStore fileStore = getFileStore();
		SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		boolean isSymbolicLink;
		try {
			if(fileStore != null) {
				IFileInfo info = fileStore.fetchInfo(EFS.NONE, monitor.newChild(1));
				isSymbolicLink = info.getAttribute(EFS.ATTRIBUTE_SYMLINK);
			} else {
				isSymbolicLink = getUnderlyingStorage().isSymbolicLink(monitor.newChild(1));
			}
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_8, shareable.getLocalPath().toString(), new Object[]{targetPath.toString(), e.getMessage()}), e);
		}
		finally {
			sm.enableChangeMonitoring();
		}
		// A non-link is rejected before any backup or change is made.
		if(!isSymbolicLink) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_11, shareable.getLocalPath().toString(), new Object[]{targetPath.toString()}));
		}
		// Dirty content is backed up before the old link is removed.
		backupShed.backupIfDirty(shareable, monitor.newChild(9));
		if (fileStore != null) {
			try {
				// Under EFS the old link is deleted and recreated rather than edited, so a failure
				// between the two steps leaves no link.
				fileStore.delete(EFS.NONE, monitor.newChild(35));
				fileStore.symlink(targetPath, isDirectory, monitor.newChild(35));
			} catch (CoreException e) {
				throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_8, shareable.getLocalPath().toString(), new Object[]{targetPath.toString(), e.getMessage()}), e);
			}
			refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(20));
		} else {
			getUnderlyingStorage().setSymLinkTarget(targetPath, monitor.newChild(90));
		}
	}

	@Override
	public boolean isDirectory(IProgressMonitor monitor) {
		SharingManager sharingManager = SharingManager.getInstance();
		sharingManager.disableChangeMonitoring();
		try {
			ManagedFileStore fileStore = getFileStore();
			// Without EFS support on the sandbox root, the underlying storage's resource type
			// decides.
			if (fileStore == null) {
				try {
					// getResourceType disables and re-enables change monitoring itself, inside
					// this method's bracket. Its errors read as not a directory.
					return getResourceType(monitor) == ResourceType.FOLDER;
				} catch (FileSystemException e) {
					return false;
				}
			}
			return fileStore.isDirectory(monitor);
		} finally {
			sharingManager.enableChangeMonitoring();
		}
	}

	@Override
	public LinkInfo getLinkInfo(IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		String target = null;
		SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		try {
			ManagedFileStore fileStore = getFileStore();
			if (fileStore != null) {
				IFileInfo info = fileStore.fetchInfo(EFS.NONE, monitor.newChild(10));
				// A non-link leaves target null, so the method returns null.
				if (!info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
					target = null;
				} else {
					target = info.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET);
				}
			} else {
				if (getUnderlyingStorage().isSymbolicLink(monitor.newChild(10))) {
					target = getUnderlyingStorage().getSymLinkTarget(monitor.newChild(90));					
				} else {
					target = null;
				}
			}
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_12, shareable.getLocalPath().toString(), new Object[] { e.getMessage()}), e);
		} finally {
			sm.enableChangeMonitoring();
		}
		if (target == null)
			return null;
		// Computed after monitoring is re-enabled. Without EFS the type is always NONE.
		LinkType type = getTargetType(monitor.newChild(1));
		LinkInfo info = new LinkInfo(target, type);
		return info;
	}

	/**
	 * A link info should be retrieved instead 
	 */
	@Deprecated
	public String getTarget(IProgressMonitor monitor) throws FileSystemException { 
	    // Null when the item is not a symbolic link.
	    LinkInfo info = getLinkInfo(monitor);
	    if (info == null)
	        return null;
	    return info.getTarget();
	}

	@Override
	public void backup(IBackupHandler shed, BackupDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws FileSystemException {
		// Backup is delegated entirely to the bound storage.
		getUnderlyingStorage().backup(shed, dilemmaHandler, monitor);
	}

	@Override
	public void delete(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		IFileStore fileStore = getFileStore();
		if (fileStore != null) {
		    // Fetch the info first so that a file store failure is reported before deleting
		    SharingManager sm = SharingManager.getInstance();
		    sm.disableChangeMonitoring();
		    try {
		        fileStore.fetchInfo(EFS.NONE, progress.newChild(1));
		    } catch (CoreException e) {
		        throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_9, shareable.getLocalPath().toString(), new Object[] { e.getMessage() }), e);
		    } finally {
		        sm.enableChangeMonitoring();
		    }
		}
		
		// The actual deletion always goes through the bound storage, even under EFS. The info
		// fetched above is discarded.
		getUnderlyingStorage().delete(progress.newChild(99));
	}

    @Override
    public void delete(Shed backupShed, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Dirty content is backed up first, using 10% of the progress, and then the item is
        // deleted.
        backupShed.backupIfDirty(getShareable(), progress.newChild(10));
        delete(progress.newChild(90));
    }

	@Override
	public void deregisterRepositoryProvider(IProgressMonitor monitor) throws FileSystemException {
        getUnderlyingStorage().deregisterRepositoryProvider(monitor);
	}

	@Override
	public String getActualName() {
        // Unlike getName, this needs the storage to be bound.
        return getUnderlyingStorage().getActualName();
	}

	@Override
	public String getActualNameOnDisk(IProgressMonitor monitor) {
		return getUnderlyingStorage().getActualNameOnDisk(monitor);
	}

	/**
	 * Without EFS only folders have children. Under EFS a folder that is itself a symbolic link
	 * yields no child. A new wrapper with this as its parent is returned for each call, and null
	 * means no such child.
	 */
	@Override
	public IFileStorage getChild(String name, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		try {
			IFileStore fileStore = getFileStore();
			if (fileStore == null) {
				if(getUnderlyingStorage().getResourceType(monitor.newChild(1)) == ResourceType.FOLDER)
					return getUnderlyingStorage().getChild(name, monitor.newChild(99));
				else
					return null;
			}
			IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, monitor.newChild(1));
			if (!fileInfo.isDirectory() || fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK))
				return null;
			IFileInfo childInfo = null;
			// On a case-insensitive sandbox the child names are scanned, and the first one that
			// matches after normalization is used.
			if (!shareable.getSandbox().isCaseSensitive()) {
				String caseInsensitiveName = LocaleUtil.fileSystemNormalization(name);
				String[] potentialChildren = fileStore.childNames(EFS.NONE, monitor.newChild(1));
				for (String potentialChild : potentialChildren) {
					// Comparing lengths first is a cheap filter, because only names of equal
					// length are normalized and compared.
					if ((potentialChild.length() == caseInsensitiveName.length()) && LocaleUtil.fileSystemNormalization(potentialChild).equals(caseInsensitiveName)) {
						childInfo = fileStore.getChild(potentialChild).fetchInfo(EFS.NONE,  monitor.newChild(1));
						break;
					}
				}
			} else {
				IFileStore potentialChild = fileStore.getChild(name);
				childInfo = potentialChild.fetchInfo(EFS.NONE,  monitor.newChild(1));
			}
			if (childInfo == null)
				return null;
			// Uses the name reported by the fetched info, so a case-insensitive match keeps the
			// on-disk spelling.
			IRelativeLocation childPath = shareable.getLocalPath().append(childInfo.getName());
			ResourceType childType;
			// The link attribute is checked before exists, so a dangling link still yields a
			// child. A non-link that does not exist yields null.
			if (childInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK))
                childType = ResourceType.SYMBOLIC_LINK;
			else if (!childInfo.exists())
				return null;
			else
				childType = childInfo.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE;
			Shareable childShareable = new Shareable(shareable.getSandbox(), childPath, childType);
			// With this wrapper as parent, the child binds through this storage's
			// resolveChildStorage once this storage is bound.
			return new FileStorageWrapper(childShareable, this, childType);			
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_6, name, new Object[] { shareable.getLocalPath().toString(), e.getMessage()}), e);
		} finally {
			sm.enableChangeMonitoring();
		}
	}

	@Override
	public IFileStorage getChild(IRelativeLocation relativePath, IProgressMonitor monitor) throws FileSystemException {
		IFileStorage storage = this;
		// An empty path returns this storage. Each segment costs one progress tick.
		String[] nameParts = relativePath.segments();
		SubMonitor progress = SubMonitor.convert(monitor, nameParts.length);
		for (String name : nameParts) {
			// Stops at the first missing segment. For a/b/c with no b, the result is null once c
			// is reached.
			if (storage == null)
				return null;
			storage = storage.getChild(name, progress.newChild(1));
		}
		return storage;
	}

	@Override
	public Collection<IFileStorage> getChildren(boolean refreshAllowed, IProgressMonitor progress) throws FileSystemException {
		// Listing is left to the bound storage, and accept uses it with refreshAllowed true.
		return getUnderlyingStorage().getChildren(refreshAllowed, progress);
	}

	@Override
	public IRelativeLocation getIDEPath() {
		return getUnderlyingStorage().getIDEPath();
	}

	@Override
	public long getLocalTimeStamp() throws FileSystemException {
		return getUnderlyingStorage().getLocalTimeStamp();
	}
	
    @Override
    public long getModificationStamp() throws FileSystemException {
        // Compared with the recorded check stamp in isContentChangedFrom.
        return getUnderlyingStorage().getModificationStamp();
    }

    @Override
    public void setLocalTimeStamp(long timeStamp, IProgressMonitor monitor) throws FileSystemException {
        SharingManager sm = SharingManager.getInstance();
		sm.disableChangeMonitoring();
		try {
			IFileStore fileStore = getFileStore();
			if (fileStore != null) {
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress.newChild(50));
				fileInfo.setLastModified(timeStamp);
				// Only the last-modified field is written, as selected by SET_LAST_MODIFIED.
				fileStore.putInfo(fileInfo, EFS.SET_LAST_MODIFIED, progress.newChild(50));
			} else {
                getUnderlyingStorage().setLocalTimeStamp(timeStamp, monitor);
			}
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_2, shareable.getLocalPath().toString(), new Object[] { e.getMessage()}), e);
		} finally {
			sm.enableChangeMonitoring();
		}
	}

	@Override
	public ISchedulingRule getResourceRuleForIDE(ISharingManager.RuleKind kind) {
		return getUnderlyingStorage().getResourceRuleForIDE(kind);
	}

	@Override
	public boolean isRepositoryProviderRegistered(IProgressMonitor monitor) throws FileSystemException {
		return getUnderlyingStorage().isRepositoryProviderRegistered(monitor);
	}

	@Override
	public void move(ISandbox sandbox, IRelativeLocation relativeDestination, IProgressMonitor monitor) throws FileSystemException {
		// Moves within the same sandbox only. Any other sandbox raises IllegalArgumentException.
		if (!sandbox.equals(getShareable().getSandbox()))
			throw new IllegalArgumentException();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ResourceType resourceType = getResourceType(progress.newChild(1));
		if (resourceType == null)
			throw new FileSystemException(NLS.bind(Messages.FileStorageWrapper_14, getShareable().getLocalPath().toString(), new Object[0]));
		FileStorage source = getUnderlyingStorage();
		ResourceType targetHint = resourceType;
		// For a symbolic link on this storage id, the destination hint becomes FOLDER or FILE
		// according to what the link points at, because File.isDirectory follows links.
		if (resourceType == ResourceType.SYMBOLIC_LINK && getShareable().getFullPath().getStorageId().equals("com.ibm.team.filesystem.hfs")) { //$NON-NLS-1$
			IPath path = getShareable().getFullPath().getAdapter(IPath.class);
			if (path != null)
				targetHint = path.toFile().isDirectory() ? ResourceType.FOLDER : ResourceType.FILE;
		}
		Shareable targetShareable = new Shareable(sandbox, relativeDestination, targetHint);
		FileStorageWrapper targetStorage = new FileStorageWrapper(targetShareable, targetHint);
		// The destination is resolved explicitly rather than lazily, and then its field is read
		// directly.
		SharingManager.getInstance().resolveFileStorage(targetStorage, targetHint);
		// Null if the resolver did not call setUnderlyingStorage on the destination wrapper.
		FileStorage target = targetStorage.underlyingStorage;
		source.move(target, monitor);
	}

	@Override
	public void preserveHistory(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Only files get their history preserved. Folders, links and missing items are skipped.
		if (ResourceType.FILE == getResourceType(progress.newChild(1)))
			getUnderlyingStorage().preserveHistory(progress.newChild(99));
	}

	@Override
	public void refreshCachedSubTree(int depth, IProgressMonitor monitor) throws FileSystemException {
		// Also used after link creation in create and setTarget.
		getUnderlyingStorage().refreshCachedSubTree(depth, monitor);
	}

	@Override
	public void registerRepositorProvider(IProgressMonitor monitor) throws FileSystemException {
        getUnderlyingStorage().registerRepositorProvider(monitor);
	}

	@Override
	public void setContents(IFileOptions fileOptions, InputStream in, Shed backupShed, IProgressMonitor monitor) throws FileSystemException {
        // Content writes, including backup through the shed, are handled entirely by the bound
        // storage.
        getUnderlyingStorage().setContents(fileOptions, in, backupShed, monitor);
	}

	@Override
	public boolean storageExists(IProgressMonitor progress) throws FileSystemException {
		return getUnderlyingStorage().storageExists(progress);
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		return getUnderlyingStorage().contains(rule);
	}

	public boolean isConflicting(ISchedulingRule rule) {
		// Scheduling-rule checks use the bound storage, so calling this binds it.
		return getUnderlyingStorage().isConflicting(rule);
	}

	@Override
	public Object getAdapter(Class adapter) {
		return getUnderlyingStorage().getAdapter(adapter);
	}

	/**
	 * The callback that resolvers use to bind this wrapper. It is the only place that assigns
	 * underlyingStorage after construction.
	 */
	public final void setUnderlyingStorage(FileStorage underlyingStorage) {
		this.underlyingStorage = underlyingStorage;
	}

    @Override
    public boolean setWritable(boolean writable, IProgressMonitor progress) {
        return getUnderlyingStorage().setWritable(writable, progress);
    }

    @Override
    public void create(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
        getUnderlyingStorage().create(createParents, additionalInfo, progress);
    }

    @Override
    public void create(IFileOptions fileOptions, InputStream in, IProgressMonitor monitor) throws FileSystemException {
        getUnderlyingStorage().create(fileOptions, in, monitor);
    }

    @Override
    public InputStream getContents(IFileOptions fileOptions)
            throws ContentRetrievalFailure {
        // Content reads are not routed through the EFS store.
        return getUnderlyingStorage().getContents(fileOptions);
    }

    @Override
    public IRetryRequest recoverFromUploadFailure(Exception e,
            IProgressMonitor progress) {
        return getUnderlyingStorage().recoverFromUploadFailure(e, progress);
    }

    @Override
    public InputStream getLocalChangeDetectionStream(IFileOptions fileInfo)
            throws ContentRetrievalFailure {
        // This is the stream isContentChangedFrom hashes, but that method calls the bound storage
        // directly rather than this method.
        return getUnderlyingStorage().getLocalChangeDetectionStream(fileInfo);
    }

    @Override
    public InputStream getContents(IFileOptions fileOptions, InputStream inputStream)
            throws ContentRetrievalFailure {
        return getUnderlyingStorage().getContents(fileOptions, inputStream);
    }

    @Override
    public ContentMeta setContentsCalcMeta(IFileOptions optionsForWrite, InputStream tmpIn,
            Shed backupShed, IProgressMonitor monitor) throws TeamRepositoryException {
        // Writes the contents and returns the computed metadata. TeamRepositoryException passes
        // through unwrapped.
        return getUnderlyingStorage().setContentsCalcMeta(optionsForWrite, tmpIn, backupShed, monitor);
    }

}
