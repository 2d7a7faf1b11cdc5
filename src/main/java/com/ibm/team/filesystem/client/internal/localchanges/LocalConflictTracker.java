/*
 * Tracks unresolved local conflicts for one LocalChangeContext as a map from versionable item id
 * to LocalConflictRecord. It also offers static helpers that copy a sandbox file to a ".backup"
 * sibling. Creating, finding, removing and clearing records all lock the map itself. Creating a
 * record for an id that is already tracked returns the existing record unchanged. backupFile first
 * resolves its source through getShareableForExistingStorage, which on case-insensitive sandboxes
 * retries the lookup under another case or a normalized name. getSafeLocation picks a backup path
 * that is free on disk.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class LocalConflictTracker {

    /**
     * The tracing helpers check this for null before each use, so tracing is skipped if no logger
     * was returned.
     */
    private static final Log log = LoggingHelper.getLog(LocalConflictTracker.class);

    /**
     * Suffix appended to a file name to form its backup location
     */
    public static final String REMEMBERED_CHANGE_SAFE_MODIFIER = ".backup"; //$NON-NLS-1$

    /**
     * Keyed by the item id of each record's versionable handle, so a versionable has at most one
     * record; every synchronized block in this class locks this map.
     */
    private HashMap<UUID, LocalConflictRecord> localConflicts = new HashMap<UUID, LocalConflictRecord>();
    private LocalChangeContext context;
    /**
     * Starts true and is only ever cleared by setInitialized(); nothing here sets it back to true.
     */
    private boolean needInitialization = true;

    public LocalConflictTracker(LocalChangeContext context) {
        this.context = context;
    }

    public LocalConflictRecord remove(IVersionableHandle versionable) {
        return remove(versionable.getItemId());
    }

    /**
     * Returns the removed record, or null when the id had no record.
     */
    public LocalConflictRecord remove(UUID versionableID) {
        if (isTracingEnabled()) {
            trace("Removing conflict for versionable " + versionableID.getUuidValue()); //$NON-NLS-1$
        }

        synchronized (localConflicts) {
            return localConflicts.remove(versionableID);
        }
    }

    public LocalConflictRecord findExisting(IVersionableHandle versionable) {
        synchronized (localConflicts) {
            return localConflicts.get(versionable.getItemId());
        }
    }

    /**
     * The lock is held across both the lookup and the put, so two threads cannot create two
     * records for the same id. findExisting locks the same monitor again, which Java allows. When
     * a record already exists, localPath is ignored.
     */
    private LocalConflictRecord internalCreateConflict(IVersionableHandle versionable, IRelativeLocation localPath) {

        synchronized (localConflicts) {
            LocalConflictRecord conflict = findExisting(versionable);
            if (conflict == null) {
                conflict = new LocalConflictRecord(localPath);
                conflict.setVersionableHandle(versionable);
                conflict.setSandbox(getSandbox());
                localConflicts.put(versionable.getItemId(), conflict);
            }

            return conflict;
        }
    }

    private ISandbox getSandbox() {
        return SharingManager.getInstance().getSandbox(context.getRoot(), false);
    }

    /**
     * Copies the file at path into a new file at backupPath in the same sandbox. It throws
     * FileSystemException if the source cannot be found or if backupPath already exists, so
     * callers normally get backupPath from getSafeLocation.
     */
    public static void backupFile(ISandbox sandbox, IRelativeLocation path, IRelativeLocation backupPath, IProgressMonitor monitor)
        throws FileSystemException {
        final SubMonitor progress = SubMonitor.convert(monitor, 6);
        Shareable shareable = (Shareable) sandbox.findShareable(path, ResourceType.FILE);
        // Resolving through the existing storage lets a file whose on-disk case differs from path
        // still count as existing.
        shareable = getShareableForExistingStorage(shareable, progress.newChild(1));
        if (!shareable.exists(progress.newChild(1))) {
            IllegalStateException exception = new IllegalStateException(NLS.bind("File {0} does not exist", shareable.getFullPath() //$NON-NLS-1$
                .toString()));
            exception.fillInStackTrace();
            throw new FileSystemException(exception);
        }
        Shareable backupShareable = (Shareable) sandbox.findShareable(backupPath, ResourceType.FILE);
        if (backupShareable.exists(progress.newChild(1))) {
            IllegalStateException exception = new IllegalStateException(NLS.bind("File {0} exist already", backupShareable.getFullPath() //$NON-NLS-1$
                .toString()));
            exception.fillInStackTrace();
            throw new FileSystemException(exception);
        }

        // If the backup's parent folder has no storage, the backup shareable is rebuilt from local
        // file storage at backupPath before create is called on it.
        Shareable backupShareableParent = (Shareable) sandbox.findShareable(backupPath.removeLastSegments(1), ResourceType.FOLDER);
        if (!backupShareableParent.getFileStorage().storageExists(progress.newChild(1))) {
            IFileStorage storage = SharingManager.getInstance().getLocalFileStorage(shareable.getSandbox(), backupPath, ResourceType.FILE);
            backupShareable = storage.getShareable();
        }

        // The bytes are read straight from the disk file at the original path under the sandbox
        // root, not from the resolved shareable.
        File source = sandbox.getRoot().append(path).getAdapter(File.class);
        try {
            backupShareable.getFileStorage().create(
                new FileOptions(true, shareable, null),
                new UnsynchronizedBufferedInputStream(new FileInputStream(source)),
                progress.newChild(1));
        } catch (FileNotFoundException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Returns the given shareable when its storage exists. Otherwise, on a case-insensitive
     * sandbox, it asks the parent storage for a child with the same name. If there is no parent
     * storage, it scans the disk with getRealShareable. If nothing is found, or the sandbox is
     * case-sensitive, it falls back to local file storage at the original path, as FILE when the
     * type is unknown. Progress is split 1 + 4 + 95 = 100.
     */
    private static Shareable getShareableForExistingStorage(final Shareable shareable, IProgressMonitor monitor) throws FileSystemException {
        Shareable realShareable = shareable;
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (!shareable.getFileStorage().storageExists(progress.newChild(1))) {
            realShareable = null;
            ResourceType type = shareable.getResourceType(progress.newChild(4));
            if (!shareable.getSandbox().isCaseSensitive()) {
                //Ok it doesn't exist, but it may be a case issue - IE if it was deleted earlier then the lookup using the normal method
                //will fail, but the file still exists under a different case.
                IFileStorage parent = shareable.getFileStorage().getParent();
                if (parent != null) {
                    IFileStorage child = parent.getChild(shareable.getLocalPath().getName(), progress.newChild(95));
                    if (child != null) {
                        realShareable = child.getShareable();
                    }
                } else {
                    realShareable = getRealShareable(shareable, progress.newChild(95), type);
                }
            }


            if (realShareable == null) {
                //Nothing was found under a different case, so fall back to the local storage
                //at the original path.
                IFileStorage storage = SharingManager
                    .getInstance()
                    .getLocalFileStorage(shareable.getSandbox(), shareable.getLocalPath(), type == null ? ResourceType.FILE : type);
                realShareable = storage.getShareable();
            }
        }
        return realShareable;
    }

    /**
     * Lists the parent directory on disk and takes the first entry with the same length and the
     * same LocaleUtil.fileSystemNormalization as the wanted name. Returns null when the path has
     * no File form, the listing fails, nothing matches, or the match has no existing storage.
     */
    private static Shareable getRealShareable(Shareable shareable, IProgressMonitor monitor, ResourceType type) throws FileSystemException {
        File asFile = shareable.getFullPath()
            .getAdapter(File.class);
        if (asFile == null) {
            return null;
        }
        Shareable realShareable = null;
        File parent = asFile.getParentFile();
        if (parent != null) {
            String name = LocaleUtil.fileSystemNormalization(shareable.getLocalPath()
                .getName());
            File[] children = parent.listFiles();
            if (children == null) {
                return null;
            }
            SubMonitor progress = SubMonitor.convert(monitor, children.length);
            for (File child : children) {
                // The length test is a cheap filter that avoids normalizing every entry in the
                // listing.
                if (child.getName().length() == name.length() && LocaleUtil.fileSystemNormalization(child.getName()).equals(name)) {
                    //The names are different, but names are the same after normalization
                    //so we found the same file
                    ILocation path = new PathLocation(new Path(child.getAbsolutePath()));
                    realShareable = (Shareable) SharingManager.getInstance()
                        .findShareable(path, type == null ? ResourceType.FILE : type);
                    if (realShareable != null && !realShareable.getFileStorage().storageExists(progress.newChild(1))) {
                        realShareable = null;
                    }
                    // Only the first match is used, even if its storage check failed.
                    break;
                }
            }
        }
        return realShareable;
    }


    /**
     * Appends the suffix until the name is free on disk. For example, for a/foo.txt it tries
     * a/foo.txt.backup; if that exists, it tries a/foo.txt.backup.backup, and so on. The check is
     * against the file system only at the time of the call.
     */
    public static IRelativeLocation getSafeLocation(IShareable shareable) {
        IRelativeLocation backupPath = shareable.getLocalPath()
            .removeLastSegments(1)
            .append(shareable.getLocalPath().getName() + REMEMBERED_CHANGE_SAFE_MODIFIER);
        ILocation root = shareable.getSandbox().getRoot();

        File backupFile = root.append(backupPath)
            .getAdapter(File.class);

        while (backupFile.exists()) {
            backupPath = backupPath.removeLastSegments(1).append(backupPath.getName() + REMEMBERED_CHANGE_SAFE_MODIFIER);
            backupFile = root.append(backupPath).getAdapter(File.class);
        }

        return backupPath;
    }


    /**
     * A name check only: "x.backup" is true and "x.backups" is false, whoever created the file.
     */
    public static boolean isSafeLocation(IRelativeLocation path) {
        return path.getName().endsWith(REMEMBERED_CHANGE_SAFE_MODIFIER);
    }


    /**
     * Copies the records into a new list under the lock. Later changes to the map do not show in
     * the list, though the record objects themselves are shared.
     */
    public Collection<LocalConflictRecord> getConflicts() {
        synchronized (localConflicts) {
            ArrayList<LocalConflictRecord> result = new ArrayList<LocalConflictRecord>();
            for (LocalConflictRecord localConflictRecord : localConflicts.values()) {
                result.add(localConflictRecord);
            }
            return result;
        }
    }

    public LocalChangeContext getContext() {
        return this.context;
    }

    /**
     * Drops every record whose local path lies under path and returns true if at least one was
     * dropped.
     */
    public boolean updateAfterShareRemoval(IRelativeLocation path, IProgressMonitor monitor) {
        synchronized (localConflicts) {
            boolean changed = false;
            for (Iterator<Map.Entry<UUID, LocalConflictRecord>> iterator = localConflicts.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<UUID, LocalConflictRecord> entry = iterator.next();
                if (path.isPrefixOf(entry.getValue().getLocalPath())) {
                    if (isTracingEnabled()) {
                        trace("Removing conflict for versionable " + entry.getValue().getVersionableHandle().getItemId() + " due to share removal"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    iterator.remove();
                    changed = true;
                }
            }
            return changed;
        }

    }

    /**
     * Adds the loaded records to the current ones rather than replacing the map. A loaded record
     * replaces any record already held for the same item id.
     */
    public void setLocalConflicts(Collection<LocalConflictRecord> localConflicts) {
        for (LocalConflictRecord localConflictRecord : localConflicts) {
            if (isTracingEnabled()) {
                trace("Loaded conflict for versionable " + localConflictRecord.getVersionableHandle().getItemId()); //$NON-NLS-1$
            }

            this.localConflicts.put(localConflictRecord.getVersionableHandle().getItemId(), localConflictRecord);
        }
    }

    public void clear() {
        synchronized (localConflicts) {
            if (isTracingEnabled()) {
                // The message is logged only when there was something to clear.
                if (!localConflicts.isEmpty()) {
                    trace("Clearing all conflicts."); //$NON-NLS-1$
                }
            }

            localConflicts.clear();
        }
    }

    public boolean needInitialization() {
        return needInitialization;
    }

    /**
     * Sets the tracker as initialized.
     */
    public void setInitialized() {
        needInitialization = false;
    }


    public LocalConflictRecord getConflict(IVersionableHandle item) {
        return getConflict(item.getItemId());
    }


    public LocalConflictRecord getConflict(UUID itemID) {
        synchronized (localConflicts) {
            return localConflicts.get(itemID);
        }
    }


    /**
     * If the versionable is already tracked, its existing record is returned and localPath has no
     * effect.
     */
    public LocalConflictRecord createConflict(IVersionableHandle versionableHandle, IRelativeLocation localPath) {

        if (isTracingEnabled()) {
            trace("Creating conflict for versionable " + versionableHandle.getItemId() + " at path " + localPath.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        LocalConflictRecord rv = internalCreateConflict(versionableHandle, localPath);
        return rv;
    }


    /**
     * Each confirmed change's target loses its record; a target with no record is left as is.
     */
    public synchronized void confirmChanges(ILocalChange[] confirmed) {
        for (ILocalChange change : confirmed) {
            remove(change.getTarget());
        }

    }

    /**
     * Callers check this before building trace strings, so the string concatenation is not done
     * when tracing is off.
     */
    private static boolean isTracingEnabled() {
        if (log != null) {
            if (log.isTraceEnabled()) {
                return true;
            }
        }
        return false;
    }

    private static void trace(String message, Throwable e) {
        if (log != null) {
            log.trace(message, e);
        }
    }

    private static void trace(String message) {
        if (log != null) {
            log.trace(message);
        }
    }
}
