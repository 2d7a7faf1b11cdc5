/*
 * Keeps the local sharing metadata of one copy file area and answers queries about it, building on
 * the store superclass. It turns sharing descriptors into Share objects, forgets shares and item
 * records, and records new shares. It also moves recorded info, checks which property-update modes
 * need a property set, and records newly added local files, folders and symbolic links. Each
 * addition gets an item record reused from the share root or from a deleted item with the same
 * name where possible, and a freshly generated id otherwise. Mutating operations run between
 * beginBatching and endBatching, with endBatching in a finally block, and split their progress
 * with SubMonitor.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Public entry point to the store: most methods here either delegate to a superclass method with
 * reordered arguments or wrap store calls in batching locks and progress accounting.
 */
public class CopyFileArea extends CopyFileAreaStore implements ICopyFileArea {

	protected CopyFileArea(ILocation path, ISharingMetadata metadataStore) {
		super(path, metadataStore);
	}

	/**
	 * The caller must already hold a read lock. One Share is built per descriptor in the metadata,
	 * each rooted at this area's path and carrying its case sensitivity. An empty descriptor map
	 * yields an empty list.
	 */
	public Collection<IShare> allShares() throws FileSystemException {
	    assertReadLocked();
		
		ArrayList<IShare> result = new ArrayList<IShare>();
		Map<IRelativeLocation, ISharingDescriptor> shareInfo = metadata.getSharingDescriptors();
		for (Map.Entry<IRelativeLocation, ISharingDescriptor> entry : shareInfo.entrySet()) {
			result.add(new Share(path, entry.getKey(), isCaseSensitive(), entry.getValue()));	    
		}
		return result;
	}

	/**
	 * Unlike the no-argument overload, this one does not assert a read lock; the map comes from
	 * the superclass filtered by connection and component, and each entry becomes one Share.
	 */
	public Collection<IShare> allShares(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
        Map<IRelativeLocation, ISharingDescriptor> shareInfo = super.getShares(connection, component, monitor);
        Collection<IShare> result = new ArrayList<IShare>(shareInfo.size());
        for (Map.Entry<IRelativeLocation, ISharingDescriptor> entry : shareInfo.entrySet()) {
            result.add(new Share(path, entry.getKey(), isCaseSensitive(), entry.getValue()));      
        }
        return result;

	}

	/**
	 * Forgets both the shares under the path and the item records at and below it.
	 */
	public boolean forget(IRelativeLocation shareablePath, IProgressMonitor monitor) throws FileSystemException {
	    return forget(shareablePath, false, monitor);
	}
    @Override
    public boolean forgetShares(IRelativeLocation shareablePath, IProgressMonitor monitor) throws FileSystemException {
        // Forgets only the shares at or below the path and leaves item records outside them alone.
        return forget(shareablePath, true, monitor);
    }
    
    /*
     * Removes the sharing information of every share at or below "shareablePath".
     * Unless only shares are to be forgotten, the information about the item at
     * "shareablePath" and its descendants is removed as well.
     */
    private boolean forget(IRelativeLocation shareablePath, boolean sharesOnly, IProgressMonitor monitor) throws FileSystemException {

        // Of the 100 units, 1 pays for taking the read lock; the rest is rescaled once the number
        // of shares is known.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        AbstractLock lock = CFALockUtil.createAndLockForReading(getRoot(), true, progress.newChild(1));
        try {
            Collection<IRelativeLocation> allSharePaths = allSharePaths(shareablePath);
            int size = allSharePaths.size();
            // With no share at or below the path there is nothing to unshare: the shares-only mode
            // reports false, and the full mode just clears the item records at the path.
            if (size == 0) {
                if(sharesOnly){
                    return false;
                }
                
                return internalForget(shareablePath, progress.newChild(98));
            }
            // One unit per forgotten location plus one for endBatching. Example: 2 shares below a
            // path that is not a share root gives 4, which covers the 2 shares, the appended path
            // and the unlock.
            progress.setWorkRemaining(size + 2);
            List<IRelativeLocation> allShareRoots = new ArrayList<IRelativeLocation>();
            allShareRoots.addAll(allSharePaths);
            
            // The path itself is appended so its own item records are removed even when no share
            // is rooted exactly there; contains() stops it from being forgotten twice.
            if (!sharesOnly && !allShareRoots.contains(shareablePath)) {
                allShareRoots.add(shareablePath);
            }
            
            // Sort the shares so the more nested shares are removed first
            Collections.sort(allShareRoots, new Comparator<IRelativeLocation>() {
                public int compare(IRelativeLocation location1, IRelativeLocation location2) {
                    // Descending segment count. Example: compare("a", "a/b/c") gives 3 - 1 = 2,
                    // which is positive, so "a/b/c" sorts before "a".
                    return location2.segmentCount() - location1.segmentCount();
                }
            });
            boolean unshare = false;
            for (IRelativeLocation location : allShareRoots) {
                // The non-short-circuit |= runs internalForget for every location, and the result
                // is true if any of them was a share root.
                unshare |= internalForget(location, progress.newChild(1));
            }
    
            return unshare;
        } finally {
            // Runs even when a forget throws, so the read lock taken above is always released.
            CFALockUtil.endBatching(lock, progress.newChild(1));
        }
    }

    /**
     * Requires the read lock held by the caller. Returns true only when a sharing descriptor is
     * registered exactly at the path; a path that merely lies inside a share only has its item
     * records deleted.
     */
    private boolean internalForget(IRelativeLocation shareablePath,
            IProgressMonitor monitor) throws FileSystemException {
        assertReadLocked();
        boolean unshare = true;

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        RuleDescriptorPair pair = this
                .beginBatching(shareablePath, progress.newChild(1));
        try {
            // beginBatching found no descriptor covering this path, so there is no share to work
            // in.
            if (pair.desc == null) {
                throw new IllegalArgumentException();
            }

            // The 98 middle units run under a NonCancellingProgressMonitor wrapper, so the record
            // deletion and the sharing-info removal below receive a monitor that does not report
            // cancellation.
            SubMonitor uncancelableProgress = SubMonitor.convert(
                    new NonCancellingProgressMonitor(progress.newChild(98)),
                    98);
            if (metadata.getSharingDescriptor(shareablePath) == null) {
                unshare = false;
                // Without a sharing descriptor only deleteTreeInfo consumes work, so the budget
                // shrinks to its 49 units.
                uncancelableProgress.setWorkRemaining(49);
            }
            deleteTreeInfo(shareablePath, true,
                    uncancelableProgress.newChild(49));
            if (unshare) {
                removeSharingInfo(shareablePath, uncancelableProgress.newChild(49));
            }
        } finally {
            endBatching(pair.rule, progress.newChild(1));
        }

        progress.done();
        return unshare;
    }

    /**
     * Works on item identity rather than a path, under a lock on the whole component. Item records
     * are deleted only if the item has any, and sharing info is removed only when the item is a
     * share root, which is also what the method returns.
     */
    public boolean forget(IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException {
        boolean unshare = true;
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        AbstractLock lock = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress.newChild(1));
        try {
            if (!isShareRoot(item, component, connectionHandle)) {
                unshare = false;
                // 49 units for the record deletion plus 1 for endBatching, because
                // removeSharingInfo will not run.
                progress.setWorkRemaining(50);
            }
            FileItemInfo info = getItemInfo(item, component, connectionHandle, false);
            if (info != null) {
                deleteTreeInfo(item, component, connectionHandle, progress.newChild(49));
            }
            if (unshare) {
                removeSharingInfo(connectionHandle, component, item, progress.newChild(49));
            }
        } finally {
            endBatching(lock, progress.newChild(1));
        }
        progress.done();
        return unshare;
    }
	
	/**
	 * The read lock must be held. The Share is built from whatever path and descriptor the
	 * metadata lookup returns for the given path. A lookup failure is logged and reported as null
	 * rather than thrown.
	 */
	public Share getShare(IRelativeLocation path) {
	    assertReadLocked();
				
	    ISharingMetadata.ISharingDescriptorPath dp;
		try {
			dp = metadata.findSharingDescriptorPath(path);
			if (dp == null)
				return null;
		    return new Share(getRoot(), dp.getPath(), isCaseSensitive(), dp.getDescriptor());
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
			return null;
		}
	}

    /**
     * Climbs from the item towards the share root, preferring the local parent and falling back to
     * the recorded parent. It returns null if any step along the way has no item record, or if the
     * root has no local path or descriptor.
     */
    public IShare getShare(IContextHandle connection, IComponentHandle component, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
        assertReadLocked();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        AbstractLock lock = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
        try {
            while (!isShareRoot(versionable, component, connection)) {
                InverseFileItemInfo info = getItemInfo(versionable, component, connection, false);
                if (info == null)
                    return null;
                // The local parent reflects where the item sits on disk, which can differ from the
                // repository parent; the repository parent is used only when no local parent is
                // recorded.
                versionable = info.getLocalParent();
                if(versionable == null){
                    versionable = info.getParent();
                }
            }
            IRelativeLocation sharePath = getLocalPathFor(connection, component, versionable, progress.newChild(98));
            if (sharePath != null) {
                ISharingDescriptor descriptor = getSharingInfo(sharePath);
                if (descriptor != null)
                    return new Share(getRoot(), sharePath, isCaseSensitive(), descriptor);
            }
            return null;
        } finally {
            // Also runs on the early null return inside the loop, so the component lock is always
            // released and the monitor finished.
            endBatching(lock, progress.newChild(1));
            progress.done();
        }
    }
	
	/**
	 * Flushes the metadata through the store's sync.
	 */
	public void syncMetaData() throws FileSystemException {
		sync();
	}

    /**
     * Same lookup as the superclass method; only the argument order differs.
     */
    public IRelativeLocation getLocalPathFor(IContextHandle connection, IComponentHandle component, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
        return getLocalPathFor(versionable, component, connection, monitor);
    }

    /**
     * Reorders arguments for the superclass remote-path lookup.
     */
    public IRelativeLocation getRemotePathFor(IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
        return super.getRemotePathFor(versionable, component, connectionHandle, monitor);
    }
	
    /**
     * Returns the local paths of the item within one component.
     */
    public Collection<IRelativeLocation> getLocalPathsFor(IComponentHandle component, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
        return getLocalItemPaths(versionable, component, monitor);
    }
	
	/**
	 * Returns the local paths of the item across all loaded components.
	 */
	public Collection<IRelativeLocation> getLocalPathsFor(IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
	    return getLocalItemPaths(versionable, monitor);
	}
	
	/**
	 * Registers a share at the path and optionally its root item record. The budget is 102 units:
	 * 1 to lock, 50 to set sharing info, 50 to set the item record, and 1 to unlock. The options
	 * bits decide what happens when a share already exists at the path: bit value 1 forgets the
	 * old share first, bit value 2 overwrites it in place, and with neither bit set a
	 * FileSystemException is thrown.
	 */
	public void share(final IRelativeLocation sharePath, final ISharingDescriptor sharingDescriptor, final FileItemInfo fileItemInfo, final PropertyUpdate updateType, final MetadataProperties properties, final int options, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 102);
        
		// One-element arrays let the anonymous lock participant hand its lookup result and any
		// exception back to this method.
		final ISharingDescriptor[] oldInfo = new ISharingDescriptor[1];
		final FileSystemException[] exception = new FileSystemException[1];
        AbstractLock lock = null;
		try {
		    lock = beginBatchingWithLock(null, new ILockParticipant() {
                
                public AbstractLock locking(AbstractLock rule) {
                    // The sharing-info lock is taken before the existing descriptor is read;
                    // waiting() releases it, and the finally block below releases it once the
                    // batch work is done.
                    sharingInfoLock.lock();
                    try {
                        oldInfo[0] = metadata.findSharingDescriptor(sharePath);
                        if (oldInfo[0] != null) {
                            // When replacing a share, both the new and the old component are
                            // locked, because forgetting the old share touches the old component's
                            // records.
                            rule = MultiLock.combine(new ComponentLock(getRoot(), sharingDescriptor.getConnectionHandle(), sharingDescriptor.getComponent()), new ComponentLock(getRoot(), oldInfo[0].getConnectionHandle(), oldInfo[0].getComponent()));
                        } else {
                            rule = new ComponentLock(getRoot(), sharingDescriptor.getConnectionHandle(), sharingDescriptor.getComponent());
                        }
                    } catch (FileSystemException e) {
                        // locking() cannot throw a checked exception, so the failure is stored and
                        // null is returned; it is rethrown right after beginBatchingWithLock
                        // returns.
                        exception[0] = e;
                        return null;
                    }
                    return rule;
                }
                
                public void waiting() {
                    sharingInfoLock.unlock();
                }
            }, progress.newChild(1));
		    if (exception[0] != null)
		        throw exception[0];
	        if (oldInfo[0] != null) {
	            // Example: options 3 has bit value 1 set, so the old share is forgotten even
	            // though bit value 2 is also set.
	            if ((options & 1) == 1) {
	                if (fileItemInfo != null) {
	                    // Adds 50 units for the forget: 50 forget + 50 sharing info + 50 item
	                    // record + 1 unlock = 151.
	                    progress.setWorkRemaining(151);
	                }
	                forget(sharePath, progress.newChild(50));
	            } else if ((options & 2) != 2) {
	                throw new FileSystemException(NLS.bind(Messages.CopyFileArea_0, sharePath, new Object[0]));
	            }
	        }
	        if (fileItemInfo == null) {
	            // Without an item record only setSharingInfo (50) and endBatching (1) remain.
	            progress.setWorkRemaining(51);
	        }
	        setSharingInfo(sharePath, sharingDescriptor, progress.newChild(50));
	        if (fileItemInfo != null) {
	            setItemInfo(sharePath, fileItemInfo, updateType, properties, progress.newChild(50));
	        }
		} finally {
		    // Unlocks the sharing-info lock even when an exception was thrown; endBatching is
		    // skipped when no batch lock was obtained.
		    sharingInfoLock.unlock();
		    if (lock != null)
		        endBatching(lock, progress.newChild(1));
		}
	}

    /**
     * PRESERVE and CANCEL_CHANGES must come without a property set, while REPLACE, REPLACE_DELTA
     * and REPLACE_ORIGINAL need one; a wrong combination throws IllegalArgumentException before
     * anything is stored. Any other update type is passed through unchecked.
     */
    public void setItemMetaData(IRelativeLocation shareablePath, FileItemInfo info, PropertyUpdate updateType, MetadataProperties updateProperties, IProgressMonitor monitor) throws FileSystemException {
        if(updateType == PropertyUpdate.PRESERVE && updateProperties != null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.CANCEL_CHANGES && updateProperties != null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE && updateProperties == null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE_DELTA && updateProperties == null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE_ORIGINAL && updateProperties == null){
            throw new IllegalArgumentException();
        }

        setItemInfo(shareablePath, info, updateType, updateProperties, monitor);
    }
    
    /**
     * Same rules as the path-based overload, but the record is located by the info's own
     * versionable handle within the given component and connection.
     */
    public void setItemMetaData(IContextHandle connectionHandle, IComponentHandle component, FileItemInfo info, PropertyUpdate updateType, MetadataProperties updateProperties, IProgressMonitor monitor) throws FileSystemException {
        if(updateType == PropertyUpdate.PRESERVE && updateProperties != null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.CANCEL_CHANGES && updateProperties != null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE && updateProperties == null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE_DELTA && updateProperties == null){
            throw new IllegalArgumentException();
        }
        if(updateType == PropertyUpdate.REPLACE_ORIGINAL && updateProperties == null){
            throw new IllegalArgumentException();
        }

        setItemInfo(info.getVersionableHandle(), component, connectionHandle, info, updateType, updateProperties, monitor);
    }
	
	/**
	 * A share root has its whole sharing registration moved; any other path has only its item
	 * records moved, with remoteMove passed on.
	 */
	public void moveInfo(IRelativeLocation sourcePath, IRelativeLocation destinationPath, boolean remoteMove, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        RuleDescriptorPair pair = this.beginBatching(sourcePath, progress.newChild(1));
        try {
            // The source path must lie within a share known to beginBatching.
            if (pair.desc == null)
                throw new IllegalArgumentException();
    
            if (getSharingInfo(sourcePath) != null) {
    			moveSharingInfo(sourcePath, destinationPath, monitor);
    		} else {
    			moveTreeInfo(sourcePath, destinationPath, remoteMove, monitor);
    		}
        } finally {
            endBatching(pair.rule, progress.newChild(1));
        }
	}
	
	/**
	 * A configuration counts as shared exactly when the component is loaded for that connection.
	 */
	public boolean isConfigurationShared(IContextHandle connection, IComponentHandle component, IProgressMonitor progress) throws FileSystemException {
	    return isLoaded(component, connection, progress);
	}
	
	/**
	 * Lists every loaded component in the area.
	 */
	public Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(IProgressMonitor monitor) throws FileSystemException {
	    return allLoadedComponents(monitor);
	}
	
    /**
     * Same record deletion as forgetting, but with the flag set to false where the forget path
     * passes true.
     */
    public void makePendingDeletion(IRelativeLocation shareablePath, IProgressMonitor monitor) throws FileSystemException {
        deleteTreeInfo(shareablePath, false, monitor);
    }

    /**
     * Picks the item record for a file that just appeared on disk and stores it with PRESERVE.
     * With no target parent the file is a share root itself, or a direct child of a folder share
     * root. With a target parent, a deleted file item with the same name is looked for so the
     * addition can reuse its identity. If nothing fits, a new record with a generated id is made.
     */
    public void trackFileAddition(IFolderHandle targetParent, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        Assert.isNotNull(shareable, Messages.LocalChangeTracker_7);

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        FileItemInfo targetInfo;
        IRelativeLocation path = shareable.getLocalPath();
        IShare share = shareable.getShare(progress.newChild(15));
        ISharingDescriptor desc = share.getSharingDescriptor();
        if(targetParent == null){
            IVersionableHandle rootVersionable = desc.getRootVersionable();
            if(rootVersionable instanceof IFileItemHandle){
                // A file share root must be the added path itself.
                Assert.isTrue(share.getPath().equals(path));
                // Reuses the recorded info of the share root if there is any.
                targetInfo = getItemInfo(rootVersionable, desc.getComponent(), desc.getConnectionHandle(), false);
                if(targetInfo == null){
                    boolean isExecutable = false;
                    try {
                        // Change monitoring is disabled only for the storage query and always
                        // re-enabled in the finally block.
                        SharingManager.getInstance().disableChangeMonitoring();
                        IFileStorage storage = ((Shareable)shareable).getFileStorage();
                        if (storage.supportsExecBit()) {
                            isExecutable = storage.isExecutable(progress.newChild(10));
                        }
                    } finally {
                        SharingManager.getInstance().enableChangeMonitoring();
                    }

                    // New file item info reusing the id of the share root
                    targetInfo = 
                        new FileItemInfo(
                            (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(rootVersionable.getItemId(), null),
                            false,
                            -1L,
                            null,
                            null,
                            false,
                            null,
                            -1L,
                            null,
                            null,
                            null,
                            null,
                            null,
                            -1L,
                            null,
                            null,
                            -1L,
                            isExecutable,
                            false,
                            false,
                            false,
                            null,
                            null);
                }
            } else if(rootVersionable instanceof IFolderHandle){
                IRelativeLocation newPath = path.removeLastSegments(1);
                // A file under a folder share root must sit directly in the share root folder.
                Assert.isTrue(share.getPath().equals(newPath));
                
                boolean isExecutable = false;
				try {
                    SharingManager.getInstance().disableChangeMonitoring();
                    IFileStorage storage = ((Shareable)shareable).getFileStorage();
                    if (storage.supportsExecBit()) {
                        isExecutable = storage.isExecutable(progress.newChild(10));
                    }
                } finally {
                    SharingManager.getInstance().enableChangeMonitoring();
                }
				
                // New file item info with a generated id
                targetInfo = 
                    new FileItemInfo(
                        (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.generate(), null),
                        false,
                        -1L,
                        null,
                        null,
                        false,
                        null,
                        -1L,
                        null,
                        null,
                        null,
                        null,
                        null,
                        -1L,
                        null,
                        null,
                        -1L,
                        isExecutable,
                        false,
                        false,
                        false,
                        null,
                        null);
            } else {
                // Share roots of other item types leave no candidate, so a fresh record is built
                // below.
                targetInfo = null;
            }
        } else {
            targetInfo =
                getDeletedItem(targetParent, path.getName(), desc.getComponent(), desc.getConnectionHandle(), progress.newChild(25));
            // Only a deleted item of file type may be revived; a deleted folder or link with the
            // same name is ignored.
            if(targetInfo == null || targetInfo.getVersionableHandle().getItemType() != IFileItem.ITEM_TYPE){
                targetInfo = null;
            }
        }

        
        final FileItemInfo newTargetInfo;
        // No reusable record: a new one with a generated id where only the executable bit comes
        // from disk.
        if(targetInfo == null){
            boolean isExecutable = false;
			try {
                SharingManager.getInstance().disableChangeMonitoring();
                IFileStorage storage = ((Shareable)shareable).getFileStorage();
                if (storage.supportsExecBit()) {
                    isExecutable = storage.isExecutable(progress.newChild(25));
                }
            } finally {
                SharingManager.getInstance().enableChangeMonitoring();
            }
			
            // New file item info with a generated id
            newTargetInfo = 
                new FileItemInfo(
                    (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.generate(), null),
                    false,
                    -1L,
                    null,
                    null,
                    false,
                    null,
                    -1L,
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1L,
                    null,
                    null,
                    -1L,
                    isExecutable,
                    false,
                    false,
                    false,
                    null,
                    null);
        } else if(targetInfo.getHash() != null){
            // A stored hash means content was previously recorded, so the file on disk is compared
            // with it to set the content-change flag. The executable bit starts from the recorded
            // original value and is read from disk when the storage supports it.
            boolean isExecutable = targetInfo.isOriginalExecutable();
            long modStamp = -1L;
            boolean contentChange;
            try {
                SharingManager.getInstance().disableChangeMonitoring();
                IFileStorage storage = ((Shareable)shareable).getFileStorage();
                modStamp = storage.getModificationStamp();
                if (storage.supportsExecBit()) {
                    isExecutable = storage.isExecutable(progress.newChild(15));
                }
                long size = storage.getSize(progress.newChild(10));
                // A size check decides cheaply before any hashing. Example: a recorded length of
                // 10 against 12 bytes on disk means a change. A size of -1 is not trusted and
                // falls through to the hash comparison.
                if(targetInfo.getContentLength() != size && size != -1L){
                    contentChange = true;
                } else {
                    InverseFileItemInfo inverseInfo = getItemInfo(targetInfo.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(), false);
                    
                    final Map<String, String> properties;
                    if(inverseInfo == null){
                        properties = Collections.EMPTY_MAP;
                    } else {
                        // The current properties are derived from the recorded original, changed
                        // and removed sets; together with the stored line delimiter and encoding
                        // they shape the change-detection stream.
                        properties = new MetadataProperties(inverseInfo.getOriginalProperties(), inverseInfo.getChangedProperties(), inverseInfo.getRemovedProperties()).getCurrentProperties();
                    }
                    IFileOptions options = new FileOptions(true, targetInfo.getLineDelimiter(), 
                            targetInfo.getStoredEncoding(), properties);
                    
                    final ContentHash newHash;
                    InputStream in = storage.getLocalChangeDetectionStream(options);
                    try {
                        // Closing and nulling the stream inside the try makes the finally block
                        // close it only when hashing failed; a failure while closing there is
                        // logged rather than thrown.
                        newHash = ContentHash.valueOf(in);
                        in.close();
                        in = null;
                        contentChange = !newHash.equals(targetInfo.getHash());
                    } finally {
                        if(in != null){
                            try {
                                in.close();
                            } catch (IOException e) {
                                LoggingHelper.error(getClass().getName(), Messages.FileStorage_2, e);
                            } catch(RuntimeException e) {
                                LoggingHelper.error(getClass().getName(), Messages.FileStorage_2, e);
                            }
                        }
                    }
                }
            } catch (ContentHashAlgorithmException e) {
                contentChange = true;
            } catch (FileSystemException e) {
                contentChange = true;
            } catch (IOException e) {
                contentChange = true;
            } finally {
                SharingManager.getInstance().enableChangeMonitoring();
            }
            // Keeps the identity, parent, name, hashes and stored attributes of the reused record,
            // while the change flag, modification stamp and executable bit come from disk.
            newTargetInfo = 
                new FileItemInfo(
                    targetInfo.getVersionableHandle(),
                    contentChange,
                    modStamp,
                    targetInfo.getParent(),
                    targetInfo.getName(),
                    targetInfo.isLoadedWithAnotherName(),
                    targetInfo.getHash(),
                    targetInfo.getContentLength(),
                    targetInfo.getOriginalLineDelimiter(),
                    targetInfo.getOriginalLineDelimiter(),
                    targetInfo.getOriginalContentType(),
                    targetInfo.getOriginalContentType(),
                    targetInfo.getStoredPredecessorHintHash(),
                    targetInfo.getStoredSize(),
                    targetInfo.getStoredEncoding(),
                    targetInfo.getStoredHash(),
                    targetInfo.getStoredNumLineDelimiters(),
                    isExecutable,
                    targetInfo.isOriginalExecutable(),
                    false,
                    targetInfo.isOriginalDirectoryLink(),
                    targetInfo.getExternalLinks(),
                    targetInfo.getOriginalExternalLinks());
        } else {
            // A record with no stored hash is stored exactly as found.
            newTargetInfo = targetInfo;
        }
        // Whatever the chosen branch used, the final store always gets 50 units.
        progress.setWorkRemaining(50);
        setItemMetaData(path, newTargetInfo, PropertyUpdate.PRESERVE, null, progress.newChild(50));
        progress.done();
    }

    /**
     * Same selection as for files, but for folders. A share root must be a folder at exactly this
     * path, and a deleted item is only reused if it is a folder. Folders carry no content, so
     * there is no change detection.
     */
    public void trackFolderAddition(IFolderHandle targetParent, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        Assert.isNotNull(shareable, Messages.LocalChangeTracker_7);

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        FileItemInfo targetInfo;
        IRelativeLocation path = shareable.getLocalPath();
        if(targetParent == null){
            IShare share = shareable.getShare(progress.newChild(50));
            ISharingDescriptor desc = share.getSharingDescriptor();
            Assert.isTrue(desc.getRootVersionable() instanceof IFolderHandle);
            Assert.isTrue(share.getPath().equals(path));
            targetInfo = getItemInfo(desc.getRootVersionable(), desc.getComponent(), desc.getConnectionHandle(), false);
            if(targetInfo == null){
                // The new record takes the share root's item id, so it matches the share's root
                // versionable.
                IFolderHandle newHandle = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(desc.getRootVersionable().getItemId(), null);

                targetInfo = 
                    new FileItemInfo(
                        newHandle,
                        null,
                        null,
                        false);
            }
        } else {
            IShare share = shareable.getShare(progress.newChild(50));
            targetInfo =
                getDeletedItem(targetParent, path.getName(), share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), progress.newChild(50));
            if(targetInfo == null || targetInfo.getVersionableHandle().getItemType() != IFolder.ITEM_TYPE){
                targetInfo = null;
            }
        }

        final FileItemInfo newTargetInfo;
        // No reusable folder record: a fresh folder handle with a generated id.
        if(targetInfo == null){
            IFolderHandle newHandle = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);

            newTargetInfo = 
                new FileItemInfo(
                    newHandle,
                    null,
                    null,
                    false);
        } else {
            newTargetInfo = targetInfo;
        }

        progress.setWorkRemaining(50);
        setItemMetaData(path, newTargetInfo, PropertyUpdate.PRESERVE, null, progress.newChild(50));
        progress.done();
    }
    
    /**
     * Same selection as for files, but for symbolic links. The link target read from storage
     * decides whether the link is a directory link and whether a reused record's content changed.
     */
    public void trackSymbolicLinkAddition(IFolderHandle targetParent, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        Assert.isNotNull(shareable, Messages.LocalChangeTracker_7);

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        FileItemInfo targetInfo;
        IRelativeLocation path = shareable.getLocalPath();
        if(targetParent == null){
            IShare share = shareable.getShare(progress.newChild(15));
            ISharingDescriptor desc = share.getSharingDescriptor();
            Assert.isTrue(desc.getRootVersionable() instanceof ISymbolicLinkHandle);
            Assert.isTrue(share.getPath().equals(path));
            targetInfo = getItemInfo(desc.getRootVersionable(), desc.getComponent(), desc.getConnectionHandle(), false);
            if(targetInfo == null){
                ISymbolicLinkHandle newHandle = (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(desc.getRootVersionable().getItemId(), null);

                targetInfo = 
                    new FileItemInfo(
                        newHandle,
                        false,
                        null,
                        null,
                        false,
                        null,
                        null,
                        false,
                        false);
            }
        } else {
		    IShare share = shareable.getShare(progress.newChild(15));
		    targetInfo =
		        getDeletedItem(targetParent, path.getName(), share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), progress.newChild(25));
		    // A non-null candidate of the wrong type is dropped; a null candidate is already null.
		    if(targetInfo != null && targetInfo.getVersionableHandle().getItemType() != ISymbolicLink.ITEM_TYPE){
		        targetInfo = null;
		    }
		}

        LinkInfo linkInfo;
        IFileStorage storage = ((Shareable)shareable).getFileStorage();
        linkInfo = storage.getLinkInfo(progress.newChild(1));
        // When storage reports no link type but the path is a directory, the link is treated as a
        // directory link.
        if(linkInfo.getType() == LinkType.NONE) {
            if(storage.isDirectory(progress.newChild(1))) {
                linkInfo = new LinkInfo(linkInfo.getTarget(), LinkType.DIRECTORY);
            }
        }
		
        final FileItemInfo newTargetInfo;
        if(targetInfo == null){
            
            boolean directoryLink = LinkType.DIRECTORY == linkInfo.getType();

            ISymbolicLinkHandle newHandle = (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(UUID.generate(), null);

            newTargetInfo = 
                new FileItemInfo(
                    newHandle,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    directoryLink,
                    false);
        } else if(targetInfo.getHash() != null){
            
            // With LinkType.NONE still in place the path is not a directory, so the previously
            // recorded directory-link flag is kept; otherwise the flag follows the current link
            // type.
            boolean directoryLink = LinkType.NONE == linkInfo.getType() ? 
                    targetInfo.isDirectoryLink() : 
                    LinkType.DIRECTORY == linkInfo.getType();
        
            // Compares the hash of the current link target with the recorded hash.
            boolean contentChanged = contentChanged(targetInfo, linkInfo); 
                    
            newTargetInfo = 
                new FileItemInfo(
                    (ISymbolicLinkHandle)targetInfo.getVersionableHandle(),
                    contentChanged,
                    targetInfo.getParent(),
                    targetInfo.getName(),
                    targetInfo.isLoadedWithAnotherName(),
                    targetInfo.getHash(),
                    targetInfo.getStoredHash(),
                    directoryLink,
                    targetInfo.isOriginalDirectoryLink());
        } else {
            newTargetInfo = targetInfo;
        }

        progress.setWorkRemaining(50);
        setItemMetaData(path, newTargetInfo, PropertyUpdate.PRESERVE, null, progress.newChild(50));
        progress.done();
    }

    /**
     * The monitor is not used. A record with no hash returns false before the link info is
     * examined, so a null link info is only seen as changed when a hash exists.
     */
    public static boolean contentChanged(FileItemInfo targetInfo,
            LinkInfo localTargetInfo,
            IProgressMonitor progress) {

        if(targetInfo.getHash() == null) {
            return false;
        }

        return contentChanged(targetInfo, localTargetInfo);
    }
    
    /**
     * A missing link info counts as changed, and this is checked before the hash. Example: a null
     * link info and a null recorded hash return true here, whereas the three-argument overload
     * returns false.
     */
    public static boolean contentChanged(FileItemInfo targetInfo,
            LinkInfo storageTargetInfo) {
        try {
            if(storageTargetInfo == null) {
                return true;
            }
            
            if(targetInfo.getHash() == null) {
                return false;
            }
            
            // The hash of the link target string is compared with the recorded hash; a mismatch
            // means the target changed.
            boolean contentChanged = !getLinkHash(storageTargetInfo.getTarget()).equals(targetInfo.getHash());
            
            return contentChanged;
        } catch (ContentHashAlgorithmException e) {
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Hashes the link target as its UTF-8 bytes, so the same target string always gives the same
     * hash. Errors while closing the in-memory stream are ignored.
     */
    public static ContentHash getLinkHash(String linkTarget)
            throws ContentHashAlgorithmException, IOException {
        final ContentHash result;
    
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(linkTarget.getBytes("UTF-8")); //$NON-NLS-1$
            result = ContentHash.valueOf(in);
            in.close();
            in = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                } catch (RuntimeException e) {
                }
            }
        }
    
        return result;
    }
    
	/**
	 * Reorders arguments for the superclass lookup; mustBePresent is passed through unchanged.
	 */
	public InverseFileItemInfo getItemInfo(IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle item, boolean mustBePresent) {
	    return super.getItemInfo(item, component, connectionHandle, mustBePresent);
	}

    /**
     * Reads the stored time of the last sandbox listener event from the metadata.
     */
    public Date getLastSandboxListenerEvent() throws FileSystemException {
        return metadata.getLastSandboxListenerEvent();
    }

    /**
     * Records the event time in the metadata.
     */
    public void markSandboxListenerEvent(Date d) throws FileSystemException {
        metadata.markSandboxListenerEvent(d);

    }
    
    /**
     * Unloads the component only when the metadata shows no share left for it. Pending local
     * changes under this root are cleared before the component is marked unloaded. A
     * FileSystemException is caught and ignored, so callers cannot tell whether the unload
     * happened.
     */
    public void unloadComponentIfNoShares(IComponentHandle component,
            IContextHandle connectionHandle,
            IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try {
            if (!metadata.hasShares(component, connectionHandle, progress.newChild(50))) {
                LocalChangeManager.getInstance().clearPendingChanges(
                        connectionHandle,
                        component,
                        getRoot());
                metadata.componentUnloaded(component, connectionHandle, progress.newChild(50));
            }
        } catch(FileSystemException e) {
        }
    }
}
