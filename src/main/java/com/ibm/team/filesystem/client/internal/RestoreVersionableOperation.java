/*
 * Restores a deleted file, folder or symbolic link at a local path inside a shared sandbox,
 * recreating it on disk and re-registering its metadata under the item id of a given versionable
 * handle. Each public method validates its arguments and takes a two-part lock through lockTree:
 * an IDE scheduling rule plus a copy file area lock. It then checks that neither the path nor the
 * item id is already in use, creates the resource with change monitoring switched off, builds a
 * FileItemInfo and writes it with setItemMetaData. Once lockTree has returned a lock, a finally
 * block releases it through unlockTree. Each call splits its progress into 100 units.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.ComponentLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Only static methods; the private constructor keeps the class from being instantiated.
 */
public class RestoreVersionableOperation {

    private RestoreVersionableOperation() {
    }

    /**
     * Writes the stream's content as a new file at the given location and records it as the item
     * with the handle's item id. Preconditions: the path does not exist, its parent is an existing
     * folder inside a share, the path is not the share root, and the item id is not loaded under a
     * local name. Progress is split 5 lock, 1+1+1 checks, 60 create, 25 metadata, 5 unlock.
     */
    public static void restoreFile(IShareable file, InputStream in, IFileOptions fileOptions, IVersionableHandle handle, IProgressMonitor monitor) throws FileSystemException,
            IOException {
        // Checked before the try, so a null stream fails before the finally block that closes the
        // stream is entered.
        if (in == null)
            throw new NullPointerException();
        try {
            if (file == null)
                throw new NullPointerException();
            if (handle == null)
                throw new NullPointerException();
            if (handle.getItemId() == null)
                throw new NullPointerException();
            if (!(handle instanceof IFileItemHandle))
                throw new IllegalArgumentException("Cannot give a file a versionable of type " + handle.getItemType().getName());
            // Drops any state id or full state and keeps only the item id, so the recorded handle
            // names the item rather than one particular state of it.
            if (handle.hasStateId() || handle.hasFullState())
                handle = (IVersionableHandle)handle.getItemType().createItemHandle(handle.getItemId(), null);
            // The casts require the Shareable implementation; any other IShareable fails here with
            // a ClassCastException.
            Shareable fileShareable = (Shareable)file;
            Shareable parentShareable = (Shareable)fileShareable.getParent();
            if (parentShareable == null)
                throw new IllegalArgumentException("Cannot restore file at " + fileShareable.getLocalPath() + " outside of share");
            IFileStorage parent = parentShareable.getFileStorage();
            if (parent == null)
                throw new IllegalArgumentException("Cannot restore file at " + fileShareable.getLocalPath() + " outside of share");
            IFileStorage fileArea = fileShareable.getFileStorage();
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            // The lock is taken on the parent's storage, which is where the new file is created. A
            // null result means the parent is not in a share or its component is not covered by
            // the copy file area lock.
            LockData lockData = lockTree(parent, progress.newChild(5));
            if (lockData == null)
                throw new IllegalArgumentException(fileShareable.getLocalPath() + " is not in a shared location");
            try {
                // This check and the checks after it run while the lock is held, so an operation
                // needing the same rules cannot create the path between these checks and the
                // create call.
                if (fileShareable.exists(progress.newChild(1)))
                    throw new IllegalArgumentException(fileShareable.getLocalPath() + " already exists");
                ResourceType type = parentShareable.getResourceType(progress.newChild(1));
                if (type == null)
                    throw new IllegalArgumentException("Parent folder " + parent.getShareable().getLocalPath() + " does not exist");
                if (type != ResourceType.FOLDER)
                    throw new IllegalArgumentException("Parent " + parent.getShareable().getLocalPath() + " is not a folder");
                IShare share = fileShareable.getShare(progress.newChild(1));
                if (share.getPath().equals(fileShareable.getLocalPath()))
                    throw new IllegalArgumentException("Cannot restore file at share root");
                ISharingDescriptor desc = share.getSharingDescriptor();
                CopyFileArea area = CopyFileAreaManager.instance.getExistingCopyFileArea(fileShareable.getCopyFileAreaRoot());
                // The item id is also probed as a folder handle because share roots are folders,
                // so a file cannot take over the id of a share root.
                if (area.isShareRoot((IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(handle.getItemId(), null), desc.getComponent(), desc.getConnectionHandle()))
                    throw new IllegalArgumentException(handle.getItemId() + " already exists");
                // A non-null entry with no local name means the metadata still knows the item but
                // it is not loaded at any path, which is the case a restore reuses. A local name
                // means the item is already loaded somewhere.
                InverseFileItemInfo curInfo = area.getItemInfo(handle, desc.getComponent(), desc.getConnectionHandle(), false);
                if (curInfo != null) {
                    if (curInfo.getLocalName() != null)
                        throw new IllegalArgumentException(handle.getItemId() + " already exists");
                    if (curInfo.getVersionableHandle().getItemType() != handle.getItemType())
                        throw new IllegalArgumentException("Type mismatch, existing: " + curInfo.getVersionableHandle().getItemType().getName()
                                + ", restoring: " + handle.getItemType().getName());
                }
                // The file is written with change monitoring off, and the finally block turns
                // monitoring back on even if create throws.
                SharingManager.getInstance().disableChangeMonitoring();
                try {
                    fileArea.create(fileOptions, in, progress.newChild(60));
                } finally {
                    SharingManager.getInstance().enableChangeMonitoring();
                }
                in = null;
                FileItemInfo newItemInfo;
                // For a known item, the new entry keeps the remembered parent, name, hashes and
                // stored fields, and only the modified flag and the modification stamp come from
                // the newly written file.
                if (curInfo != null) {
                    boolean modifiedSinceLoad = false;
                    // A handle without a state id has no loaded content to compare against, so the
                    // file counts as unmodified.
                    if (!curInfo.getVersionableHandle().hasStateId()) {
                        // no change possible
                    } else {
                        // if the length doesn't match or the recomputed hash
                        // differs, assume changed
                        if (fileArea.getSize(progress.newChild(1)) != curInfo.getContentLength()
                                || !ContentHash.valueOf(fileArea.getLocalChangeDetectionStream(fileOptions)).equals(curInfo.getHash())) {
                            // The || short-circuits, so the content is hashed only when the
                            // lengths agree. For example, a remembered length of 120 against a new
                            // file of 118 bytes marks the file modified without reading it.
                            modifiedSinceLoad = true;
                        }
                    }

                    newItemInfo = new FileItemInfo(curInfo.getVersionableHandle(), modifiedSinceLoad, fileArea.getModificationStamp(), curInfo.getParent(),
                            curInfo.getName(), curInfo.isLoadedWithAnotherName(), curInfo.getHash(), curInfo.getContentLength(),
                            curInfo.getOriginalLineDelimiter(), curInfo.getLineDelimiter(), curInfo.getOriginalContentType(), curInfo.getContentType(),
                            curInfo.getStoredPredecessorHintHash(), curInfo.getStoredSize(), curInfo.getStoredEncoding(), curInfo.getStoredHash(),
                            curInfo.getStoredNumLineDelimiters(), curInfo.isOriginalExecutable(), curInfo.isOriginalExecutable(),
                            curInfo.isDirectoryLink(), curInfo.isOriginalDirectoryLink(), curInfo.getExternalLinks(), curInfo.getOriginalExternalLinks());
                } else
                    newItemInfo = new FileItemInfo(handle, false, -1L, null, null, false, null, -1L, null, null, null, null, null, -1L, null, null, -1L, false,
                            false, false, false, null, null);

                // The file options' properties fill the second part, and the other two parts are
                // empty. Files always use REPLACE_DELTA, while folders and links fall back to
                // PRESERVE when given no properties.
                MetadataProperties metadataProperties = new MetadataProperties(Collections.EMPTY_MAP, fileOptions.getProperties(), Collections.EMPTY_SET);
                ICopyFileArea.PropertyUpdate propertyUpdateDirection = ICopyFileArea.PropertyUpdate.REPLACE_DELTA;
                area.setItemMetaData(fileShareable.getLocalPath(), newItemInfo, propertyUpdateDirection, metadataProperties, progress.newChild(25));
            } finally {
                // Runs on every exit from the inner try, including the argument exceptions thrown
                // by the checks above.
                unlockTree(lockData, progress.newChild(5));
            }
        } catch (ContentHashAlgorithmException e) {
            // A failure of the hash algorithm from ContentHash.valueOf is rethrown as a
            // FileSystemException.
            throw new FileSystemException(e);
        } finally {
            // The stream is still non-null here only if the method failed before create took it. A
            // close failure is ignored so that it does not replace the exception already
            // propagating.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Recreates a folder at the given location and records it under the handle's item id,
     * following the same checks and locking as restoreFile but with no content stream. The
     * properties argument may be null. Progress is split 5 lock, 1+1+1 checks, 30 create, 55
     * metadata, 5 unlock.
     */
    public static void restoreFolder(IShareable folder, Map<String, String> properties, IFolderHandle handle, IProgressMonitor monitor) throws FileSystemException {
        if (folder == null)
            throw new NullPointerException();
        // A null handle and a handle with no item id both fail with NullPointerException.
        if (handle == null || handle.getItemId() == null)
            throw new NullPointerException();
        // Reduced to a bare item-id handle for the same reason as in restoreFile.
        if (handle.hasStateId() || handle.hasFullState())
            handle = (IFolderHandle)handle.getItemType().createItemHandle(handle.getItemId(), null);
        Shareable folderShareable = (Shareable)folder;
        IFileStorage fileArea = folderShareable.getFileStorage();
        Shareable parentShareable = (Shareable)folderShareable.getParent();
        if (parentShareable == null)
            throw new IllegalArgumentException("Cannot restore file at " + folderShareable.getLocalPath() + " outside of share");
        IFileStorage parent = parentShareable.getFileStorage();
        if (parent == null)
            throw new IllegalArgumentException("Cannot restore file at " + folderShareable.getLocalPath() + " outside of share");
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        LockData lockData = lockTree(fileArea, progress.newChild(5));
        if (lockData == null)
            throw new IllegalArgumentException(folderShareable.getLocalPath() + " is not in a shared location");
        try {
            if (folderShareable.exists(progress.newChild(1)))
                throw new IllegalArgumentException(folderShareable.getLocalPath() + " already exists");
            ResourceType type = parentShareable.getResourceType(progress.newChild(1));
            if (type == null)
                throw new IllegalArgumentException("Parent folder " + parent.getShareable().getLocalPath() + " does not exist");
            if (type != ResourceType.FOLDER)
                throw new IllegalArgumentException("Parent " + parent.getShareable().getLocalPath() + " is not a folder");
            IShare share = folderShareable.getShare(progress.newChild(1));
            if (share.getPath().equals(folderShareable.getLocalPath()))
                throw new IllegalArgumentException("Cannot restore folder at share root");
            ISharingDescriptor desc = share.getSharingDescriptor();
            CopyFileArea area = CopyFileAreaManager.instance.getExistingCopyFileArea(folderShareable.getCopyFileAreaRoot());
            // The folder handle can be checked against share roots directly, without building a
            // separate folder handle.
            if (area.isShareRoot(handle, desc.getComponent(), desc.getConnectionHandle()))
                throw new IllegalArgumentException(handle.getItemId() + " already exists");
            InverseFileItemInfo curInfo = area.getItemInfo(handle, desc.getComponent(), desc.getConnectionHandle(), false);
            FileItemInfo newItemInfo;
            if (curInfo != null) {
                if (curInfo.getLocalName() != null)
                    throw new IllegalArgumentException(handle.getItemId() + " already exists");
                if (curInfo.getVersionableHandle().getItemType() != handle.getItemType())
                    throw new IllegalArgumentException("Type mismatch, existing: " + curInfo.getVersionableHandle().getItemType().getName()
                            + ", restoring: " + handle.getItemType().getName());
                // A known folder keeps its remembered stored fields and external links, is marked
                // unmodified, reuses the remembered last content-change check stamp, and has its
                // executable and link flags set to false.
                newItemInfo = new FileItemInfo(curInfo.getVersionableHandle(), false, curInfo.getLastContentChangeCheckStamp(), curInfo.getParent(),
                        curInfo.getName(), curInfo.isLoadedWithAnotherName(), curInfo.getHash(), curInfo.getContentLength(), curInfo.getOriginalLineDelimiter(),
                        curInfo.getLineDelimiter(), curInfo.getOriginalContentType(), curInfo.getContentType(), curInfo.getStoredPredecessorHintHash(),
                        curInfo.getStoredSize(), curInfo.getStoredEncoding(), curInfo.getStoredHash(), curInfo.getStoredNumLineDelimiters(), false, false, false,
                        false, curInfo.getExternalLinks(), curInfo.getOriginalExternalLinks());
            } else
                newItemInfo = new FileItemInfo(handle, null, null, false);
            SharingManager.getInstance().disableChangeMonitoring();
            try {
                fileArea.create(false, curInfo, progress.newChild(30));
            } finally {
                SharingManager.getInstance().enableChangeMonitoring();
            }
            MetadataProperties metadataProperties;
            ICopyFileArea.PropertyUpdate propertyUpdateDirection;
            // A null map selects PRESERVE with no MetadataProperties, keeping whatever properties
            // the metadata already holds. Any non-null map, even an empty one, selects
            // REPLACE_DELTA.
            if (properties == null) {
                metadataProperties = null;
                propertyUpdateDirection = ICopyFileArea.PropertyUpdate.PRESERVE;
            } else {
                metadataProperties = new MetadataProperties(Collections.EMPTY_MAP, properties, Collections.EMPTY_SET);
                propertyUpdateDirection = ICopyFileArea.PropertyUpdate.REPLACE_DELTA;
            }
            area.setItemMetaData(folderShareable.getLocalPath(), newItemInfo, propertyUpdateDirection, metadataProperties, progress.newChild(55));

        } finally {
            // Releases both locks on every exit from the try, including the argument exceptions
            // thrown by the checks.
            unlockTree(lockData, progress.newChild(5));
        }
    }

    /**
     * Creates a symbolic link to the given target at the given location and records it under the
     * handle's item id. isDirectory is passed through to the link creation. Validation, locking
     * and progress weights match restoreFile, and the property handling matches restoreFolder.
     */
    public static void restoreLink(IShareable linkShareable, String target, boolean isDirectory, Map<String, String> properties, ISymbolicLinkHandle handle, IProgressMonitor monitor)
            throws FileSystemException {
        if (target == null)
            throw new NullPointerException();
        try {
            if (linkShareable == null)
                throw new NullPointerException();
            if (handle == null)
                throw new NullPointerException();
            if (handle.getItemId() == null)
                throw new NullPointerException();
            if (!(handle instanceof ISymbolicLinkHandle))
                throw new IllegalArgumentException("Cannot give a link a versionable of type " + handle.getItemType().getName());
            // The target is converted to local form once. That one value is used both to create
            // the link and to recompute its hash, so the comparison sees the same string that was
            // written.
            String localTarget = ((Shareable)linkShareable).getFileStorage().convertTargetIntoLocalForm(target);
            if (handle.hasStateId() || handle.hasFullState())
                handle = (ISymbolicLinkHandle)handle.getItemType().createItemHandle(handle.getItemId(), null);
            Shareable linkAreaShareable = (Shareable)linkShareable;
            Shareable parentShareable = (Shareable)linkAreaShareable.getParent();
            if (parentShareable == null)
                throw new IllegalArgumentException("Cannot restore link at " + linkAreaShareable.getLocalPath() + " outside of share");
            IFileStorage parent = parentShareable.getFileStorage();
            if (parent == null)
                throw new IllegalArgumentException("Cannot restore link at " + linkAreaShareable.getLocalPath() + " outside of share");
            IFileStorage linkArea = linkAreaShareable.getFileStorage();
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            LockData lockData = lockTree(parent, progress.newChild(5));
            if (lockData == null)
                throw new IllegalArgumentException(linkAreaShareable.getLocalPath() + " is not in a shared location");
            try {
                if (linkAreaShareable.exists(progress.newChild(1)))
                    throw new IllegalArgumentException(linkAreaShareable.getLocalPath() + " already exists");
                ResourceType type = parentShareable.getResourceType(progress.newChild(1));
                if (type == null)
                    throw new IllegalArgumentException("Parent folder " + parent.getShareable().getLocalPath() + " does not exist");
                if (type != ResourceType.FOLDER)
                    throw new IllegalArgumentException("Parent " + parent.getShareable().getLocalPath() + " is not a folder");
                IShare share = linkAreaShareable.getShare(progress.newChild(1));
                if (share.getPath().equals(linkAreaShareable.getLocalPath()))
                    throw new IllegalArgumentException("Cannot restore link at share root");
                ISharingDescriptor desc = share.getSharingDescriptor();
                CopyFileArea area = CopyFileAreaManager.instance.getExistingCopyFileArea(linkAreaShareable.getCopyFileAreaRoot());
                // The item id is probed as a folder handle so that a link cannot reuse the id of a
                // share root.
                if (area.isShareRoot((IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(handle.getItemId(), null), desc.getComponent(), desc.getConnectionHandle()))
                    throw new IllegalArgumentException(handle.getItemId() + " already exists");
                InverseFileItemInfo curInfo = area.getItemInfo(handle, desc.getComponent(), desc.getConnectionHandle(), false);
                if (curInfo != null) {
                    if (curInfo.getLocalName() != null)
                        throw new IllegalArgumentException(handle.getItemId() + " already exists");
                    if (curInfo.getVersionableHandle().getItemType() != handle.getItemType())
                        throw new IllegalArgumentException("Type mismatch, existing: " + curInfo.getVersionableHandle().getItemType().getName()
                                + ", restoring: " + handle.getItemType().getName());
                }
                SharingManager.getInstance().disableChangeMonitoring();
                try {
                    linkArea.create(localTarget, isDirectory, progress.newChild(60));
                } finally {
                    SharingManager.getInstance().enableChangeMonitoring();
                }
                FileItemInfo newItemInfo;
                if (curInfo != null) {
                    boolean modifiedSinceLoad = false;
                    // A handle with no state id has no loaded target to compare against, so the
                    // link counts as unmodified.
                    if (!curInfo.getVersionableHandle().hasStateId()) {
                        // no change possible
                    } else {
                        // changed if the hash of the link target differs from the loaded one
                        ContentHash recomputed = CopyFileArea.getLinkHash(localTarget);
                        // A link's content is its target, so the hash of the local-form target is
                        // compared with the remembered hash.
                        modifiedSinceLoad = !recomputed.equals(curInfo.getHash());
                    }

                    newItemInfo = new FileItemInfo(curInfo.getVersionableHandle(), modifiedSinceLoad, linkArea.getModificationStamp(), curInfo.getParent(),
                            curInfo.getName(), curInfo.isLoadedWithAnotherName(), curInfo.getHash(), curInfo.getContentLength(),
                            curInfo.getOriginalLineDelimiter(), curInfo.getLineDelimiter(), curInfo.getOriginalContentType(), curInfo.getContentType(),
                            curInfo.getStoredPredecessorHintHash(), curInfo.getStoredSize(), curInfo.getStoredEncoding(), curInfo.getStoredHash(),
                            curInfo.getStoredNumLineDelimiters(), curInfo.isOriginalExecutable(), curInfo.isOriginalExecutable(),
                            curInfo.isOriginalDirectoryLink(), curInfo.isOriginalDirectoryLink(), curInfo.getExternalLinks(), curInfo.getOriginalExternalLinks());
                } else
                    newItemInfo = new FileItemInfo(handle, false, null, null, false, null, null, false, false);

                MetadataProperties metadataProperties;
                ICopyFileArea.PropertyUpdate propertyUpdateDirection;
                // Same rule as in restoreFolder: null properties preserve the existing properties,
                // and any map replaces them with REPLACE_DELTA.
                if (properties == null) {
                    metadataProperties = null;
                    propertyUpdateDirection = ICopyFileArea.PropertyUpdate.PRESERVE;
                } else {
                    metadataProperties = new MetadataProperties(Collections.EMPTY_MAP, properties, Collections.EMPTY_SET);
                    propertyUpdateDirection = ICopyFileArea.PropertyUpdate.REPLACE_DELTA;
                }
                area.setItemMetaData(linkAreaShareable.getLocalPath(), newItemInfo, propertyUpdateDirection, metadataProperties, progress.newChild(25));
            } finally {
                unlockTree(lockData, progress.newChild(5));
            }
        } catch (ContentHashAlgorithmException e) {
            // A hash failure from getLinkHash is rethrown as a FileSystemException.
            throw new FileSystemException(e);
        } catch (IOException e) {
            // An IOException from storage calls is also rethrown as a FileSystemException, because
            // the method declares only that type.
            throw new FileSystemException(e);
        }
    }

    /**
     * Acquires the locks for creating under the storage's shareable: first the IDE scheduling rule
     * of kind CREATE, then the copy file area lock for that shareable. It returns null when the
     * shareable has no share or the acquired lock does not cover the share's component. Any
     * failure or null result releases both locks in reverse order. Progress is split 45 rule, 50
     * lock, 5 share lookup.
     */
    private static LockData lockTree(IFileStorage storage, IProgressMonitor monitor) throws FileSystemException {
        ISchedulingRule fsRule = SharingManager.getInstance().makeSchedulingRuleForIDE(Collections.singletonList((IShareable)storage.getShareable()), ISharingManager.RuleKind.CREATE);
        // Set only after the LockData has been built, so every other exit, including both null
        // returns, releases whatever was acquired.
        boolean success = false;
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CopyFileAreasLock cfaRule = null;
        try {
            // The rule is bound to the current thread, so the endRule call in unlockTree or in the
            // finally block below must run on this same thread.
            Job.getJobManager().beginRule(fsRule, progress.newChild(45));
            IShareable fileAreaShareable = storage.getShareable();
            cfaRule = CopyFileAreaManager.instance.lock(Collections.singleton(CopyFileAreaManager.instance.lockRequestFactory().getLockRequest(
                    Collections.singleton(fileAreaShareable))), progress.newChild(50));
            IShare share = fileAreaShareable.getShare(progress.newChild(5));
            if (share == null)
                return null;
            CopyFileArea area = CopyFileAreaManager.instance.getExistingCopyFileArea(fileAreaShareable.getSandbox().getRoot());
            // The component is read from the share's sharing descriptor and checked in the
            // sandbox's copy file area. If the acquired lock does not cover it, the caller gets
            // null and the locks are dropped.
            if (!CopyFileAreaManager.instance.isLocked(new ComponentLock(area.getRoot(), share.getSharingDescriptor().getConnectionHandle(), share.getSharingDescriptor()
                    .getComponent())))
                return null;
            LockData ld = new LockData(fsRule, cfaRule);
            success = true;
            return ld;
        } finally {
            // cfaRule is still null if beginRule or lock threw. The inner finally ends the rule
            // anyway, even when releasing the copy file area lock fails.
            if (!success) {
                try {
                    if (cfaRule != null) {
                        cfaRule.release(progress.newChild(1));
                    }
                } finally {
                    Job.getJobManager().endRule(fsRule);
                }
            }
        }
    }

    /**
     * Releases the locks from a non-null lockTree result in reverse order of acquisition. The rule
     * is ended even if releasing the copy file area lock throws, and this must run on the thread
     * that called lockTree.
     */
    private static void unlockTree(LockData data, IProgressMonitor monitor) throws FileSystemException {
        try {
            data.cfaRule.release(monitor);
        } finally {
            Job.getJobManager().endRule(data.fsRule);
        }
    }

    /**
     * Holds the two locks acquired by lockTree until unlockTree releases them.
     */
    private static class LockData {

        public final ICopyFileAreasLock cfaRule;
        public final ISchedulingRule fsRule;

        public LockData(ISchedulingRule fsRule, ICopyFileAreasLock cfaRule) {
            this.cfaRule = cfaRule;
            this.fsRule = fsRule;
        }
    }
}
