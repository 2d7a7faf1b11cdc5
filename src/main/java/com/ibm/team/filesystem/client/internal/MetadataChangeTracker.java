/*
 * Wraps another sharing-metadata store and also records, per loaded component and context, which
 * items currently differ from their remote state. Most calls pass straight through to the wrapped
 * store. Writes of inverse item info go through setFileItemInfo, which updates a disk-backed
 * id-to-item-type map and notifies the matching local change tracker. getLocalChanges later reads
 * that map back and classifies each recorded item as a modification, deletion, subtree deletion,
 * move or addition, with its local and remote paths. One read/write lock is shared with the map
 * manager, and every map obtained through getMapFor must be handed back through releaseMap.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A delegating tracker for metadata changes. Note that only those resources that have changed
 * are tracked here.
 * 
 */
public class MetadataChangeTracker implements ISharingMetadata, IMetadataChangeTracker {

    /**
     * Wrapped store that holds the real sharing metadata; every query and update is forwarded to
     * it, and this class only adds change tracking and locking around it.
     */
    protected ISharingMetadata delegate;

    /**
     * Copy file area root, used to find the matching LocalChangeTracker and as the root for the
     * Shareable built in isIgnored.
     */
    protected IPath cfaRoot;

    /**
     * Directory that the relative change-map file names are resolved against when ChangeMap opens
     * its backing file.
     */
    protected IPath basePath;

    /**
     * Heap manager handed to every ChangedDescriptorsStore, so all change maps created by this
     * tracker allocate from the same manager.
     */
    protected PersistentHeapManager heapMgr;

    /**
     * Creates, caches and closes the per component/context change maps; it is built with this
     * tracker so that the maps it creates can reach basePath and heapMgr.
     */
    protected ChangeDiskBackedMapManager mapMgr;

    /**
     * Lock shared with mapMgr; run, clear and close take it exclusively, while accept takes it
     * exclusively or shared depending on whether content info is requested.
     */
    protected ReadWriteLock globalLock;
    
    /**
     * Suffix of each change-map file name; together with the prefix and the two item UUIDs it
     * gives one file per component and loaded context.
     */
    private static final String SCM_CHANGED_INFOS_SUFFIX = ".dat"; //$NON-NLS-1$
    private static final String SCM_CHANGED_INFOS_PREFIX = ".changedinfos"; //$NON-NLS-1$
    
    /* End Fields */

    /**
     * Marks the metadata corrupt using the message and cause of the given exception.
     */
    final void setCorrupt(DBHMException e) {
        // Forwards to the three-argument setCorrupt, which the delegate handles;
        // ChangeMap.initEntries uses this when its store cannot be opened.
        setCorrupt(true, e.getMessage(), e.getCause());
    }

    /* Begin Constructors */

    /**
     * @param delegate
     *            the delegate
     */
    public MetadataChangeTracker(ISharingMetadata delegate, IPath cfaRoot, IPath basePath) {
        // The tracker is passed to the map manager twice: once so the maps it builds can read
        // basePath and heapMgr, and once as the corruption target, so map failures end up in
        // setCorrupt and thus in the delegate. The map manager also gets the delegate's persistent
        // busy flag and the same globalLock as this class.
        this.delegate = delegate;
        this.cfaRoot = cfaRoot;
        this.basePath = basePath;
        heapMgr = new PersistentHeapManager();
        globalLock = new ReadWriteLock();
        mapMgr = new ChangeDiskBackedMapManager( this, globalLock, delegate.getPersistentMetadataFlag(), this);
    }

    /* End Constructors */

    /* Begin Methods */

    public void accept(IVisitor visitor, IPath rootPath, int sharingFileInfoLocationSelector, boolean needsContentInfoPath, IProgressMonitor monitor) throws FileSystemClientException {
        // Takes the lock exclusively when content info is wanted and shared otherwise; the single
        // release in finally frees whichever mode was taken, even if the visitor throws.
        if (needsContentInfoPath)
            globalLock.acquireWrite();
        else
            globalLock.acquireRead();
        try
        {
            delegate.accept( visitor, rootPath, sharingFileInfoLocationSelector, needsContentInfoPath, monitor);
        }
        finally
        {
            globalLock.release(); 
        }
    }

    public void accept(IRemoteVisitor visitor, IVersionableHandle parent, IComponentHandle componentHandle, IContextHandle contextHandle, int sharingLocationSelector, boolean needsContentInfo,
            IProgressMonitor monitor) throws FileSystemClientException {
        // Same locking rule as the local-path accept: exclusive when content info is requested,
        // shared otherwise, always released in finally.
        if (needsContentInfo)
            globalLock.acquireWrite();
        else
            globalLock.acquireRead();
        try
        {
            delegate.accept( visitor, parent, componentHandle, contextHandle, sharingLocationSelector, needsContentInfo, monitor);
        }
        finally
        {
            globalLock.release(); 
        }
    }

    public IPath[] allShares() throws FileSystemClientException {
        return delegate.allShares();
    }

    public Collection allShares(IPath localFilesystemPath) throws FileSystemClientException {
        return delegate.allShares(localFilesystemPath);
    }

    public void clear() throws FileSystemClientException {
        // All change maps are closed before the delegate is cleared, and both happen under the
        // exclusive lock so no map is used while the metadata underneath is emptied.
        globalLock.acquireWrite();
        try
        {
            mapMgr.closeAll();
            delegate.clear();
        }
        finally
        {
            globalLock.release();
        }
    }

    public void close() throws FileSystemClientException {
        // The delegate is closed first and outside the lock; only the closing of the change maps
        // is done while holding the exclusive lock.
        delegate.close();
        globalLock.acquireWrite();
        try
        {
            mapMgr.closeAll();
        }
        finally
        {
            globalLock.release();
        }
    }

    private void notifyTracker(IComponentHandle component, IContextHandle context) {
        // Looks up the tracker for this context, component and copy file area root; when none is
        // registered the change is not reported anywhere.
        LocalChangeTracker changeTracker = LocalChangeManager.getInstance().findTracker(context, component, cfaRoot);
        if (changeTracker != null) {
            changeTracker.metadataChanged();
        }
    }

    public FileItemInfo deleteFileItemInfo(IPath fileItemPath, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.deleteFileItemInfo(fileItemPath, monitor);
    }

    public boolean isCaseSensitive() {
        return delegate.isCaseSensitive();
    }

    public Map getChildInfos(IPath localFilesystemPath) throws FileSystemClientException {
        return delegate.getChildInfos(localFilesystemPath);
    }

    public FileItemInfo getFileItemInfo(IPath fileItemPath) throws FileSystemClientException {
        return delegate.getFileItemInfo(fileItemPath);
    }

    public InverseFileItemInfo getFileItemInfo(IVersionableHandle fileHandle, IComponentHandle component, IContextHandle context) throws FileSystemClientException {
        return delegate.getFileItemInfo(fileHandle, component, context);
    }

    public Collection getLocations(IVersionableHandle root) throws FileSystemClientException {
        return delegate.getLocations(root);
    }

    public IPath getPathForShareRoot(IVersionableHandle root, IComponentHandle component, IContextHandle context) throws FileSystemClientException {
        return delegate.getPathForShareRoot(root, component, context);
    }

    public ISharingDescriptor getSharingDescriptor(IPath localPath) throws FileSystemClientException {
        return delegate.getSharingDescriptor(localPath);
    }

    public ISharingDescriptor findSharingDescriptor(IPath localPath) throws FileSystemClientException {
        return delegate.findSharingDescriptor(localPath);
    }

    public ISharingMetadata.ISharingDescriptorPath findSharingDescriptorPath(IPath localPath) throws FileSystemClientException {
        return delegate.findSharingDescriptorPath(localPath);
    }

    public IPath findConflictingShare(IPath localPath) throws FileSystemClientException {
        return delegate.findConflictingShare(localPath);
    }

    public FileItemInfo moveFileItemInfo(IPath source, IPath destination) throws FileSystemClientException {
        return delegate.moveFileItemInfo(source, destination);
    }

    public void run(ISharingMetadata.ITransaction transaction) throws FileSystemClientException {
        globalLock.acquireWrite();
        try
        {
            delegate.run(transaction);
        }
        finally
        {
            globalLock.release();
        }
    }

    private boolean isIgnored(IPath location, SubMonitor progress)
        throws FileSystemClientException
    {
        final SharingManager sm = SharingManager.getInstance();

        // The location is checked as a FILE resource whatever it really is on disk.
        final IShareable shareable = new Shareable(cfaRoot, location, ResourceType.FILE);

        // Change monitoring is switched off only for the ignore check and switched back on in
        // finally, so an exception from shouldBeIgnored cannot leave it disabled.
        sm.disableChangeMonitoring();
        try
        {
            return shareable.shouldBeIgnored(progress);
        }
        finally
        {
            sm.enableChangeMonitoring();
        }
    }
    
    public List getLocalChanges(IComponentHandle componentHandle, IContextHandle loadedContextHandle, IProgressMonitor monitor) throws FileSystemClientException {
        // Opens the existing change map without creating one. computationMap caches inverse infos
        // by item id for this call only, so items and parents met several times are fetched from
        // the delegate once.
        LockableMap map = getMapFor(componentHandle, loadedContextHandle, false);
        Map computationMap = new HashMap();
        try
        {
            final SubMonitor progress = SubMonitor.convert(monitor);
            // Iteration holds the entries object's monitor, so other code that synchronizes on the
            // same object cannot interleave with the walk.
            synchronized(map.entries())
            {
                int ids = map.entries().size();
                List<IChangeType> results = new ArrayList<IChangeType>(ids);
                // One unit of work is planned per recorded item; items classified as subtree
                // deletions never claim their unit.
                progress.beginTask(Messages.MetadataChangeTracker_LOADING_CHANGES, ids);
                for (Iterator idIt = map.entries().entrySet().iterator(); idIt.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) idIt.next();
                    UUID id = (UUID) entry.getKey();
                    IItemType type = (IItemType) entry.getValue();
                    // Rebuilds a handle from the stored id and item type; the handle has no state
                    // id, and only its item id is used for the lookups below.
                    IVersionableHandle item = (IVersionableHandle) type.createItemHandle(id, null);

                    // Every id in the map was put there by setFileItemInfo, so the delegate is
                    // expected to know it; a null answer means map and metadata disagree, which is
                    // reported as corruption before throwing.
                    InverseFileItemInfo inverseItem = getInverseInfo(item, componentHandle, loadedContextHandle, computationMap);
                    if (inverseItem == null)
                    {
                        /* We should be found for our own items; otherwise, our map is corrupt */
                        final FileSystemClientException fse = new FileSystemClientException(
                                FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.MetadataChangeTracker_8, item.getItemId()
                                        .toString()), null));
                        fse.fillInStackTrace(); /* So we get a stack trace */
                        setCorrupt(true, fse.getMessage(), fse);
                        throw fse;
                    }
                    IPath localPath = null;
                    IPath originalPath = null;
                    IPath movedFromPath = null;
                    int changeType;
                    // Classification order: no state id means the item is new (4); no local name
                    // means it is gone from disk (1 or 2); otherwise the name and parent decide
                    // between modification (0) and move (3).
                    if (inverseItem.getVersionableHandle().getStateId() == null)
                    {
                        changeType = 4; // addition
                    }
                    else if (inverseItem.getLocalName() == null)
                    {
                        // A deleted share root always counts as a plain deletion. For any other
                        // deleted item, if its remote parent is also missing locally, the item is
                        // part of a deleted subtree (2) and gets no path.
                        IPath currentPath = getPathForShareRoot(inverseItem.getVersionableHandle(), componentHandle, loadedContextHandle);
                        if (currentPath == null)
                        {
                            InverseFileItemInfo parentInfo = getInverseInfo((IVersionableHandle) inverseItem.getParent(), componentHandle,
                                    loadedContextHandle, computationMap);
                            if (parentInfo.getLocalName() == null)
                            {
                                changeType = 2; // deletion of subtree
                            }
                            else
                            {
                                changeType = 1; // deletion
                            }
                        }
                        else
                        {
                            changeType = 1; // deletion
                        }
                    }
                    else if (noPathChange(inverseItem))
                    {
                        changeType = 0; // modification
                    }
                    else
                    {
                        changeType = 3; // move
                    }
                    switch (changeType)
                    {
                    case 0:
                        // A modification gets its current local path and, as original path, the
                        // location implied by the remote names and parents.
                        localPath = computeLocalPath(item, componentHandle, loadedContextHandle, computationMap);
                        if (isIgnored(localPath, progress.newChild(1)))
                            continue;
                        originalPath = computeRemotePath(item, componentHandle, loadedContextHandle, computationMap);
                        break;
                    case 1:
                        // A deletion has no local name, so its path is rebuilt through
                        // computeDeletionPath, which uses remote names up to the first ancestor
                        // still loaded.
                        localPath = computeDeletionPath(item, componentHandle, loadedContextHandle, computationMap);
                        if (isIgnored(localPath, progress.newChild(1)))
                            continue;
                        originalPath = computeRemotePath(item, componentHandle, loadedContextHandle, computationMap);
                        break;
                    case 2:
                        originalPath = null; /* nothing on disk */
                        break;
                    case 3:
                        {
                            // movedFromPath is where the item would sit on disk under its remote
                            // name and parent. For a share root it is the sibling of the current
                            // root folder; for other items it is the deletion path of the remote
                            // parent plus the remote name.
                            localPath = computeLocalPath(item, componentHandle, loadedContextHandle, computationMap);
                            IPath currentPath = getPathForShareRoot(item, componentHandle, loadedContextHandle);
                            if (currentPath != null)
                            {
                                movedFromPath = currentPath.removeLastSegments(1).append(inverseItem.getName());
                            }
                            else
                            {
                                IPath parentLocalPath = computeDeletionPath((IVersionableHandle) inverseItem.getParent(), componentHandle,
                                        loadedContextHandle, computationMap);
                                movedFromPath = parentLocalPath.append(inverseItem.getName());
                            }

                            // The unit for this item is split in two so both ignore checks report
                            // progress.
                            SubMonitor moveProgress = progress.newChild(1);
                            moveProgress.setWorkRemaining(2);
                            boolean currentIgnored = isIgnored(localPath, moveProgress.newChild(1));
                            boolean movedFromIgnored = isIgnored(movedFromPath, moveProgress.newChild(1));

                            // Ignore rules reshape a move. Both ends ignored drops the item. Only
                            // the old end ignored turns it into an addition at the current path.
                            // Only the new end ignored turns it into a deletion at the moved-from
                            // path. Otherwise it stays a move with both paths.
                            if (movedFromIgnored && currentIgnored)
                            {
                                continue;
                            }
                            else if (movedFromIgnored && !currentIgnored)
                            {
                                changeType = 4; // addition
                                originalPath = null;
                                movedFromPath = null;
                            }
                            else if (!movedFromIgnored && currentIgnored)
                            {
                                changeType = 1; // deletion
                                localPath = movedFromPath;
                                originalPath = computeRemotePath(item, componentHandle, loadedContextHandle, computationMap);
                                movedFromPath = null;
                            }
                            else
                            {
                                Assert.isTrue(!movedFromIgnored && !currentIgnored);
                                originalPath = computeRemotePath(item, componentHandle, loadedContextHandle, computationMap);
                            }
                        }
                        break;
                    case 4:
                        // Additions have no remote location, so only the current local path is
                        // computed and checked against the ignore rules.
                        localPath = computeLocalPath(item, componentHandle, loadedContextHandle, computationMap);
                        if (isIgnored(localPath, progress.newChild(1)))
                            continue;
                        originalPath = null;
                        break;
                    default:
                        throw new IllegalStateException();
                    }

                    // Local parent is where the item sits now on disk; getParent gives the parent
                    // in the remote state.
                    IFolderHandle originalParent = inverseItem.getLocalParent();
                    IFolderHandle currentParent = inverseItem.getParent();

                    boolean isContentChange;
                    boolean isFlagChange;

                    // For a folder, only the flag check applies. The content type test is
                    // null-safe: an original of null with a current value counts as a change, and
                    // two nulls do not.
                    if (inverseItem.isFolder())
                    {
                        // Folders do not have modifiable content
                        isContentChange = false;

                        // Folders can have their flags changed
                        isFlagChange = (inverseItem.isExecutable() != inverseItem.isOriginalExecutable())
                                || (inverseItem.getOriginalContentType() == null && inverseItem.getContentType() != null)
                                || (inverseItem.getOriginalContentType() != null && !inverseItem.getOriginalContentType().equals(
                                        inverseItem.getContentType()));
                    }
                    else
                    {
                        // For files, a content change also covers a changed line delimiter.
                        // Delimiters are compared with !=, so two differing delimiter values
                        // always count as a change.
                        isContentChange = inverseItem.isContentChanged()
                                || (inverseItem.getOriginalLineDelimiter() != inverseItem.getLineDelimiter());
                        isFlagChange = (inverseItem.isExecutable() != inverseItem.isOriginalExecutable())
                                || (inverseItem.getOriginalContentType() == null && inverseItem.getContentType() != null)
                                || (inverseItem.getOriginalContentType() != null && !inverseItem.getOriginalContentType().equals(
                                        inverseItem.getContentType()));
                    }

                    // An item reaching case 0 has the same name and parent, so it is in the map
                    // only because of content or flags; if neither changed, the map and metadata
                    // disagree and the walk stops.
                    if (changeType == 0)
                    {
                        if (!isContentChange && !isFlagChange)
                        {
                            /* a modification must change content or flags */
                            throw new IllegalStateException();
                        }
                    }

                    IChangeType resultItem = new ChangeType(inverseItem.getVersionableHandle(), changeType, originalParent, currentParent,
                            localPath, originalPath, movedFromPath, isContentChange, isFlagChange);
                    results.add(resultItem);
                }
                return results;
            }
        }
        catch(DBHMException e)
        {
            // A store failure while reading the map marks the metadata corrupt, then is rethrown
            // as a FileSystemClientException carrying the original cause.
            setCorrupt(true, "Failure during getLocalChanges()", e.getCause()); //$NON-NLS-1$
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.MetadataChangeTracker_4, e
                    .getCause()));   
        }
        finally
        {
            // The map is released on every exit, including ignored items, corruption exceptions
            // and normal return.
            releaseMap(map);
        }
    }

    /**
     * return the local path to this item assuming the path is actually shared and within this
     * tracker.
     * 
     * @param itemIn
     * @param componentHandle
     * @param loadedContextHandle
     * @param map
     *            a map of InverseFileItemInfo values keyed by item id, which will be
     *            used as a cache
     * @return the computed local path
     */
    private IPath computeLocalPath(IVersionableHandle itemIn, IComponentHandle componentHandle, IContextHandle loadedContextHandle, Map map) throws FileSystemClientException {

        // Climbs through local parents, collecting local names from the item upward, until an
        // ancestor is a share root. The names are then joined in reverse onto that root. Example:
        // file a.txt under folder src under a root loaded at /ws/p gives names [a.txt, src], then
        // /ws/p plus "src/a.txt", which is /ws/p/src/a.txt. The loop ends only by returning or
        // throwing.
        IVersionableHandle item = itemIn;
        List remoteNames = null;
        int remoteNameLength = 0;

        do
        {
            IPath rootPath = delegate.getPathForShareRoot(item, componentHandle, loadedContextHandle);
            if (rootPath != null)
            {
                if (remoteNames == null)
                {
                    // The starting item is itself a share root, so its root path is the answer.
                    return rootPath;
                }
                int last = remoteNames.size() - 1;
                if (last == 0)
                {
                    return rootPath.append((String) remoteNames.get(0));
                }

                // Capacity is the total length of the names plus one separator between each pair;
                // names are appended from the top ancestor down.
                StringBuffer candidate = new StringBuffer(remoteNameLength + last);
                candidate.append((String) remoteNames.get(last));
                for (int i = last - 1; i >= 0; --i)
                {
                    candidate.append('/');
                    candidate.append((String) remoteNames.get(i));
                }

                return rootPath.append(candidate.toString());
            }
            // A missing inverse info or missing local name means the chain cannot reach a share
            // root through loaded items; it is marked corrupt and an IllegalStateException is
            // thrown.
            InverseFileItemInfo itemInfo = getInverseInfo(item, componentHandle, loadedContextHandle, map);
            if (itemInfo == null)
            {
                setCorrupt(true, "Could not resolve path via getInverseInfo() for " + ((item == null) ? "null item" : item.getItemId().getUuidValue()), //$NON-NLS-1$//$NON-NLS-2$
                        null);
                throw new IllegalStateException("Path to " + item + " does not resolve"); //$NON-NLS-1$ //$NON-NLS-2$                
            }
            String name = itemInfo.getLocalName();
            if (name == null)
            {
                setCorrupt(true, "Could not resolve path via getInverseInfo() for " + ((item == null) ? "null item" : item.getItemId().getUuidValue()), //$NON-NLS-1$//$NON-NLS-2$
                        null);
                throw new IllegalStateException("Path to " + itemInfo.getVersionableHandle() + " does not resolve"); //$NON-NLS-1$ //$NON-NLS-2$                
            }
            if (remoteNames == null)
            {
                remoteNames = new ArrayList();
            }
            remoteNameLength += name.length();
            remoteNames.add(name);

            item = itemInfo.getLocalParent();
        }
        while (true);
    }

    private IPath computeRemotePath(IVersionableHandle itemIn, IComponentHandle componentHandle, IContextHandle loadedContextHandle, Map map)
            throws FileSystemClientException {
        // Like computeLocalPath, but it climbs through remote parents and collects remote names,
        // giving where the item is in the remote state mapped onto the disk layout.
        IVersionableHandle item = itemIn;
        List remoteNames = null;
        int remoteNameLength = 0;

        do
        {
            // The result is used without a null check, so every item on the remote parent chain
            // must be known to the delegate up to a share root.
            InverseFileItemInfo itemInfo = getInverseInfo(item, componentHandle, loadedContextHandle, map);

            String name = itemInfo.getName();
            IPath rootPath = delegate.getPathForShareRoot(item, componentHandle, loadedContextHandle);
            if (rootPath != null)
            {
                /*
                 * If our name has changed, we have to lop off the last segment of the root path.
                 */
                if ((name == null) || name.equals(itemInfo.getLocalName()))
                {

                    if (remoteNames == null)
                    {
                        return rootPath;
                    }
                }
                else
                {
                    rootPath = rootPath.removeLastSegments(1);
                    if (remoteNames == null)
                    {
                        return rootPath.append(name);
                    }
                    // This name is added without growing remoteNameLength, so the buffer capacity
                    // is only a hint and the StringBuffer grows as needed.
                    remoteNames.add(name);
                }
                int last = remoteNames.size() - 1;
                if (last == 0)
                {
                    return rootPath.append((String) remoteNames.get(0));
                }

                StringBuffer candidate = new StringBuffer(remoteNameLength + last);
                candidate.append((String) remoteNames.get(last));
                for (int i = last - 1; i >= 0; --i)
                {
                    candidate.append('/');
                    candidate.append((String) remoteNames.get(i));
                }

                return rootPath.append(candidate.toString());
            }
            // A non-root item without a remote name cannot be placed on the remote side, so the
            // path cannot be built.
            if (name == null)
            {
                throw new IllegalStateException("Path to " + itemInfo.getVersionableHandle() + " does not resolve"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (remoteNames == null)
            {
                remoteNames = new ArrayList();
            }
            remoteNameLength += name.length();
            remoteNames.add(name);

            item = itemInfo.getParent();
        }
        while (true);
    }

    private IPath computeDeletionPath(IVersionableHandle itemIn, IComponentHandle componentHandle, IContextHandle loadedContextHandle, Map map)
            throws FileSystemClientException {
        // Starts with remote names and remote parents while items have no local name, and switches
        // to local names and local parents at the first ancestor still loaded on disk. Example:
        // deleted a.txt whose remote parent src is still loaded under root /ws/p: a.txt, then src
        // with its local name, then root /ws/p, giving /ws/p/src/a.txt.
        IVersionableHandle item = itemIn;
        List remoteNames = null;
        int remoteNameLength = 0;

        boolean useRemote = true;
        do
        {
            IPath rootPath = delegate.getPathForShareRoot(item, componentHandle, loadedContextHandle);
            if (rootPath != null)
            {
                // After the switch to local names, the root path is already where the loaded
                // ancestors are, so it is used as it is.
                if (!useRemote)
                {
                    /* nothing more to do, we're just uncovering a path from inside the root */
                    if (remoteNames == null)
                    {
                        return rootPath;
                    }
                }
                else
                {
                    InverseFileItemInfo itemInfo = getInverseInfo(item, componentHandle, loadedContextHandle, map);
                    String name = itemInfo.getName();
                    // While still on remote names, a share root that is itself gone locally and
                    // whose remote name differs from the root folder name has its last segment
                    // swapped for the remote name, as in computeRemotePath.
                    if ((name != null) && (itemInfo.getLocalName() == null) && !name.equals(rootPath.lastSegment()))
                    {
                        rootPath = rootPath.removeLastSegments(1);
                        if (remoteNames == null)
                        {
                            return rootPath.append(name);
                        }
                        remoteNames.add(name);
                    }
                    else
                    {
                        if (remoteNames == null)
                        {
                            return rootPath;
                        }
                    }
                }
                int last = remoteNames.size() - 1;
                if (last == 0)
                {
                    return rootPath.append((String) remoteNames.get(0));
                }

                StringBuffer candidate = new StringBuffer(remoteNameLength + last);
                candidate.append((String) remoteNames.get(last));
                for (int i = last - 1; i >= 0; --i)
                {
                    candidate.append('/');
                    candidate.append((String) remoteNames.get(i));
                }

                return rootPath.append(candidate.toString());
            }
            InverseFileItemInfo itemInfo = getInverseInfo(item, componentHandle, loadedContextHandle, map);
            String name = itemInfo.getLocalName();
            // The first ancestor with a local name stops the remote walk; from then on, local
            // names and local parents are used all the way to the root.
            if (useRemote)
            {
                if (name != null)
                {
                    useRemote = false;
                }
                else
                {
                    name = itemInfo.getName();
                }
            }
            // Only reached while still walking remote names, when the remote name is missing too;
            // the path then cannot be built.
            if (name == null)
            {
                throw new IllegalStateException("Path to " + itemInfo.getVersionableHandle() + " does not resolve"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (remoteNames == null)
            {
                remoteNames = new ArrayList();
            }
            remoteNameLength += name.length();
            remoteNames.add(name);

            if (useRemote)
                item = itemInfo.getParent();
            else
                item = itemInfo.getLocalParent();
        }
        while (true);
    }

    /**
     * @param handle
     * @param component
     * @param loadedContextHandle
     * @param map
     *            hash map of InverseFileItemInfo's keyed by their item id
     * @return the latest inverse info corresponding to the versionable
     * @throws FileSystemClientException
     */
    private InverseFileItemInfo getInverseInfo(IVersionableHandle handle, IComponentHandle component, IContextHandle loadedContextHandle, Map map)
            throws FileSystemClientException {
        // Cache lookup by item id. A null result from the delegate is stored too, but a stored
        // null reads back as a miss, so unknown items are asked for again on each call.
        InverseFileItemInfo result = (InverseFileItemInfo) map.get(handle.getItemId());
        if (result != null)
        {
            return result;
        }
        result = delegate.getFileItemInfo(handle, component, loadedContextHandle);
        map.put(handle.getItemId(), result);
        return result;
    }

    public FileItemInfo setFileItemInfo(IPath fileItemPath, FileItemInfo fileItemInfo) throws FileSystemClientException {
        return delegate.setFileItemInfo(fileItemPath, fileItemInfo);
    }

    /**
     * Null-safe string equality: same reference or both null counts as unchanged, one null counts
     * as changed.
     */
    private static boolean isUnchanged(String one, String two) {
        if (one == two)
        {
            return true;
        }
        if ((one == null) || (two == null))
        {
            return false;
        }
        return one.equals(two);
    }

    /**
     * Null-safe handle comparison. State ids are compared only when compareStates is true; the
     * item ids must always match.
     */
    private static boolean isUnchanged(IVersionableHandle one, IVersionableHandle two, boolean compareStates) {
        if (one == two)
        {
            return true;
        }
        if ((one == null) || (two == null))
        {
            return false;
        }

        if (compareStates)
        {
            if (!isUnchanged(one.getStateId(), two.getStateId()))
            {
                return false;
            }
        }
        return one.sameItemId(two);
    }

    private static boolean isUnchanged(UUID one, UUID two) {
        if (one == two)
        {
            return true;
        }
        if ((one == null) || (two == null))
        {
            return false;
        }
        return one.equals(two);
    }

    /**
     * Compares every field that getLocalChanges reports. Two local names are also treated as equal
     * when both infos are loaded with another name. Any difference makes setFileItemInfo notify
     * the tracker even when the item stays in or out of the change map.
     */
    private boolean itemUnchanged(InverseFileItemInfo one, InverseFileItemInfo two) {
        if (one == two)
        {
            return true;
        }
        if ((one == null) || (two == null))
        {
            return false;
        }

        return isUnchanged((IVersionableHandle) one.getParent(), (IVersionableHandle) two.getParent(), false) && isUnchanged(one.getName(), two.getName())
                && isUnchanged((IVersionableHandle) one.getLocalParent(), (IVersionableHandle) two.getLocalParent(), false)
                && (isUnchanged(one.getLocalName(), two.getLocalName()) || (one.isLoadedWithAnotherName() && two.isLoadedWithAnotherName()))
                && (one.isContentChanged() == two.isContentChanged()) && isUnchanged(one.getContentType(), two.getContentType())
                && (one.getLineDelimiter() == two.getLineDelimiter())
                && isUnchanged(one.getOriginalContentType(), two.getOriginalContentType())
                && (one.getOriginalLineDelimiter() == two.getOriginalLineDelimiter()) && (one.isExecutable() == two.isExecutable())
                && (one.isOriginalExecutable() == two.isOriginalExecutable());
    }

    /**
     * Null counts as unchanged. An item without a state id, which is a new item, always counts as
     * changed. Otherwise the delimiter, executable flag, content flag, content type and path must
     * all match their originals.
     */
    private boolean noChange(InverseFileItemInfo info) throws FileSystemClientException {
        if (info == null)
        {
            return true;
        }
        return info.getVersionableHandle().hasStateId() && (info.getOriginalLineDelimiter() == info.getLineDelimiter())
                && (info.isExecutable() == info.isOriginalExecutable()) && !info.isContentChanged()
                && isUnchanged(info.getOriginalContentType(), info.getContentType()) && noPathChange(info);
    }

    private boolean noPathChange(InverseFileItemInfo info) throws FileSystemClientException {
        if (info == null)
        {
            return true;
        }
        // The path has changed if the local name differs from the remote name, unless the item is
        // flagged as loaded with another name, or if the local parent is a different item from the
        // remote parent. State ids are ignored in the parent comparison.
        if ((!isUnchanged(info.getLocalName(), info.getName()) && !info.isLoadedWithAnotherName())
                || !isUnchanged((IVersionableHandle) info.getLocalParent(), (IVersionableHandle) info.getParent(), false))
        {
            return false;
        }
        return true;
    }

    private LockableMap getMapFor(IComponentHandle component, IContextHandle loadedContextHandle) throws FileSystemClientException {
        return getMapFor(component, loadedContextHandle, true);
    }
    
    /**
     * The map key is the prefix, the component UUID, an underscore, the context UUID and the
     * suffix, so each component and context pair has its own map file. With create false an
     * existing map is loaded but none is made.
     */
    private LockableMap getMapFor(IComponentHandle component, IContextHandle loadedContextHandle, boolean create) throws FileSystemClientException {
        IPath key = new Path(SCM_CHANGED_INFOS_PREFIX + component.getItemId().getUuidValue() + "_" + loadedContextHandle.getItemId().getUuidValue() //$NON-NLS-1$
                + SCM_CHANGED_INFOS_SUFFIX);

        try
        {
            final LockableMap result = mapMgr.loadMap(key, create, key);
            return result;
        }
        catch(DBHMException e)
        {
            // An open failure marks the metadata corrupt and is rethrown with the store's cause.
            setCorrupt(true, "Failed to get map for "+key.toString(), e.getCause()); //$NON-NLS-1$
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(
                IStatus.ERROR, 
                Messages.DiskBackedMapManager_0, 
                e.getCause()));
        }
    }

    /**
     * Each map obtained from getMapFor must be passed back here once it is no longer used,
     * including on error paths.
     */
    private void releaseMap(LockableMap map) throws FileSystemClientException {
        mapMgr.releaseMap(map);
    }

    public InverseFileItemInfo setFileItemInfo(IVersionableHandle item, IComponentHandle componentHandle, IContextHandle loadedContextHandle,
            InverseFileItemInfo inverseFileItemInfo) throws FileSystemClientException {
        // A non-null info must describe the same item as the handle; a null info is passed on to
        // the delegate as it is.
        if ((inverseFileItemInfo != null) && !item.sameItemId(inverseFileItemInfo.getVersionableHandle()))
            throw new IllegalArgumentException();

        InverseFileItemInfo result = delegate.setFileItemInfo(item, componentHandle, loadedContextHandle, inverseFileItemInfo);

        // The map only changes when the changed/unchanged status of the new info differs from that
        // of the info the delegate hands back. Example: an item with no differences gets a content
        // change, so noChange is false for the new info and true for the returned one; its id and
        // type are added to the map and the tracker is told. Reverting removes the id again.
        boolean isUnchanged = noChange(inverseFileItemInfo);
        if (noChange(result) != isUnchanged)
        {
            try
            {
                // getMapFor creates the map if it is missing, because an id may have to be added.
                LockableMap map = getMapFor(componentHandle, loadedContextHandle);
                try
                {
                    if (isUnchanged)
                    {
                        map.entries().remove(item.getItemId());
                    }
                    else
                    {
                        map.entries().put(item.getItemId(), item.getItemType());
                    }
                }
                finally
                {
                    releaseMap(map);
                }
            }
            catch(DBHMException e)
            {
                setCorrupt(true, "Failure when setting item info", e.getCause()); //$NON-NLS-1$
                throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.MetadataChangeTracker_6, e.getCause()));   
            }
            // The tracker is notified only after the map update succeeded; a store failure throws
            // before this point.
            notifyTracker(componentHandle, loadedContextHandle);
        }
        else
        {
            // When the change status stays the same, the tracker is still notified if any reported
            // detail differs, such as a second content edit or a new name.
            if (!itemUnchanged(inverseFileItemInfo, result))
            {
                notifyTracker(componentHandle, loadedContextHandle);
            }
        }
        return result;
    }

    public ISharingDescriptor setSharingDescriptor(IPath path, ISharingDescriptor sharingDescriptor, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.setSharingDescriptor(path, sharingDescriptor, monitor);
    }

    public String toDebugString() {
        return delegate.toDebugString();
    }

    public Map getSharingDescriptors(IComponentHandle componentHandle, IContextHandle loadedContextHandle) throws FileSystemClientException {
        return delegate.getSharingDescriptors(componentHandle, loadedContextHandle);
    }

    public Map getSharingDescriptors() throws FileSystemClientException {
        return delegate.getSharingDescriptors();
    }

    public Collection allLoadedComponents(IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.allLoadedComponents(monitor);
    }

    public Collection allLoadedContexts(IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.allLoadedContexts(monitor);
    }

    public LoadedConfigurationDescriptor componentLoaded(LoadedConfigurationDescriptor lcd, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.componentLoaded(lcd, monitor);
    }

    public LoadedConfigurationDescriptor componentUnloaded(IComponentHandle componentHandle, IContextHandle loadedContextHandle, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.componentUnloaded(componentHandle, loadedContextHandle, monitor);
    }

    public boolean hasShares(IComponentHandle componentHandle, IContextHandle loadedContextHandle, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.hasShares(componentHandle, loadedContextHandle, monitor);
    }

    public boolean isLoaded(IComponentHandle componentHandle, IContextHandle loadedContextHandle, IProgressMonitor monitor) throws FileSystemClientException {
        return delegate.isLoaded(componentHandle, loadedContextHandle, monitor);
    }

    public PersistentBusyFlag getPersistentMetadataFlag() {
        return delegate.getPersistentMetadataFlag();
    }

    public void addCorruptionListener(ICorruptCopyFileAreaListener listener) {
        delegate.addCorruptionListener(listener);
    }

    public void removeCorruptionListener(ICorruptCopyFileAreaListener listener) {
        delegate.removeCorruptionListener(listener);
    }

    public void setCorrupt(boolean corrupt, String message, Throwable exception) {
        delegate.setCorrupt(corrupt, message, exception);
    }

    public boolean isCorrupted() {
        return delegate.isCorrupted();
    }

    public IPath getCanonicalPath(IPath localPath, boolean followLastLink) {
        return delegate.getCanonicalPath(localPath, followLastLink);
    }

    public boolean isSamePath(IPath path1, IPath path2) {
        return delegate.isSamePath(path1, path2);
    }
    /* End Methods */

    /**
     * A subclass of DiskBackedMapManager that uses a MetadataChangeTracker and instantiates persistent
     * Map objects for the ChangeTracker.
     * 
     */
    public static class ChangeDiskBackedMapManager extends DiskBackedMapManager {
        /* Begin Fields */

        final MetadataChangeTracker tracker;

        /* End Fields */

        /* Begin Constructors */

        public ChangeDiskBackedMapManager(MetadataChangeTracker tracker, ReadWriteLock lock, PersistentBusyFlag persistentBusyFlag, ICorruptible corruptible) {
            // The lock, busy flag and corruptible are passed to the base manager; the tracker is
            // kept only for the maps this subclass creates.
            super(lock, persistentBusyFlag, corruptible);
            this.tracker = tracker;
        }
        
        /* End Constructors */

        /* Begin Methods */

        /**
         * Creates the change map for the given path.
         * 
         * @return the new ChangeMap
         */
        @Override
        protected LockableMap getLockableMap(IPath absolute, IPath relative) {
            // The first path is used as the map's file name relative to the tracker's basePath;
            // the second path is not used here.
            return new ChangeMap(tracker, absolute);
        }

        /* End Methods */

    }

    /**
     * A LockableMap backed by a ChangedDescriptorsStore.
     * 
     */
    public static class ChangeMap extends LockableMap {

        /* Begin Fields */

        final MetadataChangeTracker tracker;

        /* End Fields */

        /* Begin Constructors */

        /**
         * Map with the supplied path used to load/store.
         * 
         * @param path
         *            relative path of loading/storage file
         */
        public ChangeMap(MetadataChangeTracker tracker, IPath path) {
            // The file path handed to the base class is the relative path resolved against the
            // tracker's basePath.
            super(path, tracker.basePath.append(path).toFile());
            this.tracker = tracker;
        }
        
        /* End Constructors */

        /* Begin Methods */

        /**
         * Instantiate the ChangedDescriptorsStore holding the entries; marks the tracker corrupt
         * if the store cannot be opened.
         */
        @Override
        protected void initEntries() {
            try
            {
                // Opens the id-to-item-type store on the same file and with the tracker's shared
                // heap manager.
                entries = new ChangedDescriptorsStore(tracker.basePath.append(getPath()).toFile(), tracker.heapMgr);
            }
            catch(DBHMException e)
            {
                // Store open failures mark the tracker corrupt and are then rethrown, so the
                // caller still sees the failure.
                tracker.setCorrupt(e);
                throw e;   
            }

        }

        /* End Methods */
    }

    /**
     * Immutable implementation of IChangeType.
     * 
     *
     */
    public static class ChangeType implements IChangeType{
        /* Begin Fields */
        
        private IVersionableHandle item;
        
        /**
         * Change code as set by getLocalChanges: 0 modification, 1 deletion, 2 deletion of a
         * subtree, 3 move, 4 addition.
         */
        private int changeType;
        
        /**
         * Parent handles as passed to the constructor; getLocalChanges supplies the local parent
         * first and the remote parent second.
         */
        private IFolderHandle currentParent;
        
        private IFolderHandle previousParent;
        
        /**
         * Local path of the item; null for subtree deletions, and for deletions it is the rebuilt
         * path where the item was.
         */
        private IPath currentPath;
        
        /**
         * Path implied by the remote names and parents; null for additions and subtree deletions.
         */
        private IPath originalPath;
        
        /**
         * Set only for moves that survive the ignore checks; null for every other change type.
         */
        private IPath currentMovedFromPath;
        
        /**
         * Content and flag results computed in getLocalChanges; for folders the content flag is
         * always false.
         */
        private boolean isContentChange;
        
        private boolean isFlagChange;
        /* End Fields */

        /* Begin Constructors */
        public ChangeType(IVersionableHandle item, int changeType, IFolderHandle currentParent, IFolderHandle previousParent, IPath currentPath, IPath originalPath, IPath currentMovedFromPath, boolean isContentChange, boolean isFlagChange){
            this.item = item;
            this.changeType = changeType;
            this.currentParent = currentParent;
            this.previousParent = previousParent;
            this.currentPath = currentPath;
            this.originalPath = originalPath;
            this.currentMovedFromPath = currentMovedFromPath;
            this.isContentChange = isContentChange;
            this.isFlagChange = isFlagChange;
        }
        /* End Constructors */

        /* Begin Methods */
        public IFolderHandle getCurrentParent(){
            return currentParent;
        }
        
        public IPath getCurrentPath(){
            return currentPath;
        }
        public IPath getOriginalPath(){
            return originalPath;
        }
        public IVersionableHandle getItem(){
            return item;
        }
        public IFolderHandle getPreviousParent(){
            return previousParent;
        }
        public int getType(){
            return changeType;
        }
        public boolean isContentChange(){
            return isContentChange;
        }
        
        public boolean isFlagChange() {
            return isFlagChange;
        }
        
        /** {@inheritDoc} */
        public IPath getCurrentMovedFromPath() {
            return currentMovedFromPath;
        }
        
        /* End Methods */
    }

    /**
     * A Store that persists item ids and their item types.
     * 
     */
    public static class ChangedDescriptorsStore extends Store {
        
        /** Version of the custom metadata layout. **/
        private static final int METADATA_VERSION = 0;

        /**
         * Store backed by the supplied file.
         * 
         * @param file
         *            file to load store from
         */
        public ChangedDescriptorsStore(File file, PersistentHeapManager heapMgr) {
            // The file and heap manager go straight to Store, which loads from and saves to that
            // file.
            super(file, heapMgr);
        }

        /**
         * Appends this store's version number after the base class metadata, so a reader can
         * reject files with a different layout.
         */
        @Override
        protected void writeCustomMetadata(DataOutputStream stream) throws IOException {
            super.writeCustomMetadata(stream);
            stream.writeInt(METADATA_VERSION);
        }
        
        /**
         * Reads the base metadata first, then the version. A mismatch throws
         * IllegalArgumentException instead of reading the file with the wrong layout.
         */
        @Override
        protected void readCustomMetadata(DataInputStream stream) throws IOException {
            super.readCustomMetadata(stream);
            int metadataVersion = stream.readInt();
            if (metadataVersion != METADATA_VERSION)
            {
                throw new IllegalArgumentException("Metadata version mismatch "+metadataVersion+" != "+METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        
        /**
         * Allocates a heap block of exactly the buffered size, copies the bytes into it, and
         * returns the block address for the caller to store.
         */
        private long persistStream(ByteArrayOutputStream stream) throws IOException {
            long address = heap.allocate(stream.size());
            stream.writeTo(heap.getOutputStream(address));
            return address;
        }
        
        /**
         * Objects with the low selector bit set are cast to UUID and written to the heap as a UTF
         * string. All other objects are encoded in the returned number itself: 1 for the folder
         * item type and 0 for anything else, so no heap space is used for them.
         */
        @Override
        protected long writeObject(Object value, int selector) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if ((selector & 1)!=0)
            {
                stream.writeUTF(((UUID) value).getUuidValue());
                return persistStream(buffer);
            }
            return (value == IFolder.ITEM_TYPE)?1L:0L;
        }

        /**
         * Only heap-backed objects are freed; the encoded item types never got a heap block, so
         * there is nothing to release for them.
         */
        @Override
        protected void freeObject(long address, int selector) throws IOException {
            if ((selector & 1)!=0)
                super.freeObject(address, selector);
        }
        
        /**
         * The reverse of writeObject: heap-backed objects go through the base class, and an
         * encoded 0 reads as the file item type and any other number as the folder item type. A
         * non-folder type stored earlier therefore always reads back as the file item type.
         */
        @Override
        protected Object readObject(long address, int selector) throws IOException, ClassNotFoundException {
            if ((selector & 1)!=0)
                return super.readObject(address, selector);
            return (address == 0L)?IFileItem.ITEM_TYPE:IFolder.ITEM_TYPE;
        }
        
        /**
         * Decodes the UTF string written by writeObject back into a UUID.
         */
        protected Object readObject(InputStream stream, int selector) throws IOException, ClassNotFoundException {
            DataInputStream dis = new DataInputStream(stream);
            return UUID.valueOf(dis.readUTF());
        }

    }

}
