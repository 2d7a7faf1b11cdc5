/*
 * Connects the local file system to the sandbox machinery. Changed paths reported through
 * Listener.newEvents are filtered and queued in a static list guarded by filesystemEventsLock. A
 * single system Job drains that list in batches, maps each path to a shareable, drops components
 * under an avoid-notify window and ignored items, and asks LocalChangeManager for an asynchronous
 * refresh. Avoid-notify keys live in a copy-on-write set, and each event keeps the set that was
 * current when it arrived. getSandboxListener loads the native library once, then returns the
 * listener, or null when the library is unavailable or disabled; that listener's init must succeed
 * once before events flow. The rest supplies mutators, evaluators, backups, locations and a
 * registry-chosen content examiner, and scans shares on disk for files changed after a given time.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.AbstractStorageManager;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.core.SharingMetadataFactory;
import com.ibm.team.filesystem.client.internal.listen.LocalFilesystemListener;
import com.ibm.team.filesystem.client.internal.load.HierarchicalLoadEvaluator;
import com.ibm.team.filesystem.client.internal.load.LocalFileSystemUpdateMutator;
import com.ibm.team.filesystem.client.internal.load.MergeLoadMutator;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.magic.LocalContentExaminer;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Provides the specific implementations for local file system
 */
public class StorageManager extends AbstractStorageManager {

    /**
     * Delay in milliseconds for scheduling the handler job after new events or after a partial
     * batch; LONG_TIMEOUT (3000 ms) is used when a batch with deletions is deferred whole.
     */
    private static final long QUICK_TIMEOUT = 500L;
    private static final long LONG_TIMEOUT = 3 * 1000L;

    /**
     * A snapshot containing deletions is deferred only while it holds fewer events than this. At
     * or above it, the first EVENT_QUEUE_REDUCTION events are processed and the rest requeued: for
     * 20000 events, 1000 are refreshed now and 19000, plus any newer arrivals, are rescheduled
     * after 500 ms.
     */
    private static final int EVENT_QUEUE_LIMIT = 15000;

    /**
     * subList(0, EVENT_QUEUE_REDUCTION) is only reached when the snapshot has at least
     * EVENT_QUEUE_LIMIT entries, which is why the reduction must stay below the limit.
     */
    private static final int EVENT_QUEUE_REDUCTION = 1000;  // Number of events to process first in the event of an overflow.  Must be less than limit.

    /**
     * Guards both the contents of filesystemEvents and the replacement of the list reference
     * itself, so every read, append or swap must hold it.
     */
    private static final Object filesystemEventsLock = new Object();
    /**
     * Filled by newEvents and swapped out whole by the handler job, which then works on its
     * snapshot without holding the lock.
     */
    private static List<FilesystemEvent> filesystemEvents = new ArrayList<FilesystemEvent>();

    /**
     * Key pairing a component item id with a sandbox root; because equality uses both, the same
     * component loaded in two sandboxes gives two distinct keys.
     */
    private static final class ComponentState {
        private final UUID componentId;
        private final ILocation cfaLocation;
        /**
         * The location passed as sandbox is stored as cfaLocation; only the handle's item id is
         * kept, not the handle.
         */
        public ComponentState(ILocation sandbox, IComponentHandle handle) {
            componentId = handle.getItemId();
            cfaLocation = sandbox;
        }
        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal keys always hash alike.
            return componentId.hashCode() + 7*cfaLocation.hashCode();
        }
        @Override
        public boolean equals(Object o)
        {
            if (o == this)
            {
                return true;
            }
            if (!(o instanceof ComponentState))
            {
                return false;
            }
            ComponentState otherState = (ComponentState) o;
            if (otherState.componentId.equals(componentId) && otherState.cfaLocation.equals(cfaLocation))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * One reported path plus the avoid-notify set current when it was reported; the path is
     * mutable because deletion handling and canonicalization rewrite it in place.
     */
    private static final class FilesystemEvent {

        /**
         * Shared by all events from one newEvents call; the published set is replaced rather than
         * changed afterwards, so it can be read here without a lock.
         */
        private final Set<ComponentState> lockedComponents;
        private IPath filesystemPath;

        public FilesystemEvent(IPath fspath, Set<ComponentState> lockedComponents) {
            this.lockedComponents = lockedComponents;
            this.filesystemPath = fspath;
        }

        /**
         * True when this share's component, in this sandbox, was inside a
         * beginAvoidNotify/endAvoidNotify window when the event arrived; such events are not
         * refreshed.
         */
        public boolean componentWasLocked(ISandbox sandbox, IShare share) {
            return lockedComponents.contains(new ComponentState(sandbox.getRoot(), share.getSharingDescriptor().getComponent()));
        }

        /**
         * Cheap lookup that assumes a FILE; the handler uses it only to reach the share and
         * sandbox before doing the precise lookup.
         */
        public IShareable fetchSimpleShareable() {
            return SharingManager.getInstance().findShareable(new PathLocation(filesystemPath), ResourceType.FILE);
        }

        /**
         * Stats the path to learn its real type before the lookup; if the stat fails, the error is
         * logged and null is returned, so the event is skipped.
         */
        public IShareable fetchPreciseShareable() {
            IFileStore store = EFS.getLocalFileSystem().getStore(filesystemPath);
            IFileInfo info = null;
            try {
                info = store.fetchInfo(EFS.NONE, new NullProgressMonitor());
            } catch (CoreException e1) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e1));
                return null;
            }

            ResourceType resourceType = null;
            // The symlink attribute is tested first, so a link to a directory is looked up as
            // SYMBOLIC_LINK rather than FOLDER.
            if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK))
            {
                resourceType = ResourceType.SYMBOLIC_LINK;
            }
            else if (info.isDirectory()) {
                resourceType = ResourceType.FOLDER;
            } else {
                resourceType = ResourceType.FILE;
            }
            return SharingManager.getInstance().findShareable(new PathLocation(filesystemPath), resourceType);
        }

        /**
         * @return true if any retractions are necessary
         */
        public boolean retractToExistingParent() {
            // Walks up one segment at a time until the path exists; if /a/b/c.txt and /a/b were
            // both deleted, the path becomes /a and the result is true.
            boolean retracted = false;
            while (!filesystemPath.toFile().exists()) {
                retracted = true;
                filesystemPath = filesystemPath.removeLastSegments(1);
            }
            return retracted;
        }

        public void makeCanonical() throws IOException {
            // getCanonicalPath resolves relative segments and links; an IOException here makes
            // canonicalizePaths drop the event.
            filesystemPath = new Path(filesystemPath.toFile().getCanonicalPath());
        }
    }

    /**
     * System job, hidden from the user's progress views, that drains the shared event queue; one
     * instance is reused for every run.
     */
    private static final class ListenerEventHandler extends Job {

        public ListenerEventHandler() {
            super(Messages.StorageManager_2);
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Start time for the cumulative listener-time trace.
            long currentTime = System.currentTimeMillis();
            List<FilesystemEvent> eventsSnapshot = null;
            // Swap the list under the lock so newEvents can keep appending to a fresh list while
            // this batch is processed without the lock.
            synchronized (filesystemEventsLock) {
                eventsSnapshot = filesystemEvents;
                filesystemEvents = new ArrayList<FilesystemEvent>();
            }
            // Retraction mutates the events in place, so deferred events are requeued already
            // pointing at existing parents.
            boolean deletes = adjustEventsForDeletions(eventsSnapshot);
            if (deletes) {
                // Small batch with deletions: the whole snapshot goes back in front of anything
                // queued since the swap, keeping arrival order, and processing retries after 3 s.
                if (eventsSnapshot.size() < EVENT_QUEUE_LIMIT) {
                    synchronized (filesystemEventsLock) {
                        eventsSnapshot.addAll(filesystemEvents);
                        filesystemEvents = eventsSnapshot;
                        LocalChangeManager.traceLocalChangeInfo("Filesystem event processing deferred because of deletes...");
                        schedule(LONG_TIMEOUT);
                    }
                    return Status.OK_STATUS;
                }
                // Process only a portion of all the events
                List<FilesystemEvent> eventsToProcess = new ArrayList<FilesystemEvent>(eventsSnapshot.subList(0, EVENT_QUEUE_REDUCTION));
                List<FilesystemEvent> eventsToRequeue = new ArrayList<FilesystemEvent>(eventsSnapshot.subList(EVENT_QUEUE_REDUCTION,
                        eventsSnapshot.size()));
                eventsSnapshot = null;
                synchronized (filesystemEventsLock) {
                    // The unprocessed remainder goes ahead of events that arrived during this run,
                    // and the job reruns after 500 ms to continue.
                    eventsToRequeue.addAll(filesystemEvents);
                    filesystemEvents = eventsToRequeue;
                    LocalChangeManager.traceLocalChangeInfo("Filesystem event buffer exceeded. Proceeding to refresh the first batch...");
                    schedule(QUICK_TIMEOUT);
                    eventsSnapshot = eventsToProcess;
                }
            }
            // Events whose canonical path cannot be computed are removed from the batch here.
            canonicalizePaths(eventsSnapshot);
            List<IShareable> shareables = new ArrayList<IShareable>();
            Set<ISandbox> sandboxes = new HashSet<ISandbox>();

            // Per event: simple lookup, then share, then sandbox. Corrupted sandboxes are skipped;
            // locked or ignored items are dropped; survivors are re-looked up with their real
            // type.
            for (FilesystemEvent event : eventsSnapshot) {
                IShareable shareable = event.fetchSimpleShareable();
                if (shareable != null) {
                    try {
                        IShare share = shareable.getShare(new NullProgressMonitor());
                        if (share != null) {
                            ISandbox sandbox = share.getSandbox();
                            boolean corruptedSandbox = sandbox.isCorrupted(new NullProgressMonitor());
                            if (!corruptedSandbox) {
                                // The sandbox is recorded before the lock and ignore checks, so
                                // its listener-event time is updated even when none of its
                                // shareables are refreshed.
                                sandboxes.add(sandbox);
                                // The cheap set lookup runs before shouldBeIgnored, which takes a
                                // progress monitor.
                                if (!event.componentWasLocked(sandbox, share) && !shareable.shouldBeIgnored(new NullProgressMonitor())) {
                                    // Replaces the FILE-typed lookup with one using the type found
                                    // on disk; a failed stat yields null and the event is dropped.
                                    shareable = event.fetchPreciseShareable();
                                    if (shareable != null) {
                                        shareables.add(shareable);
                                    }
                                }
                            }
                        }

                    } catch (FileSystemException e) {
                        // A failure on one event is logged and the loop moves on to the next.
                        LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
                    }
                }
            }
            // Time spent is added across runs; the total is only read for the trace line below.
            long timeDifference = System.currentTimeMillis() - currentTime;
            if (timeDifference > 0) {
                cumulativeListenerCallbackTime += timeDifference;
                LocalChangeManager.traceLocalChangeInfo("Cumulative filesystem listener time: " + cumulativeListenerCallbackTime);
            }

            // notify any listeners of local changes
            if (!shareables.isEmpty()) {
                try {
                    LocalChangeManager.traceLocalChangeInfo("Shareables sent to be refreshed: " + shareables.size());
                    // One asynchronous request for the whole batch; the list is not deduplicated,
                    // so several events for one item send it more than once.
                    LocalChangeManager.getInstance().refreshChangesAsync(shareables,
                            ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN);
                } catch (FileSystemException e) {
                    LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
                }
            } else {
                LocalChangeManager.traceLocalChangeInfo("All shareables ignored. None sent to be refreshed.");
            }
            // One timestamp is shared by all sandboxes touched in this batch.
            Date now = new Date();
            for (ISandbox sandbox : sandboxes) {
                // The copy file area is found from the sandbox root; a failure to mark one is
                // logged and the others are still marked.
                ICopyFileArea cfa = CopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
                try {
                    cfa.markSandboxListenerEvent(now);
                } catch (FileSystemException e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                }
            }
            return Status.OK_STATUS;

        }

        /**
         * @return True if any event path was retracted to an existing parent.
         */
        private boolean adjustEventsForDeletions(List<FilesystemEvent> events) {
            // Every event is retracted; the loop does not stop at the first retraction.
            boolean retractions = false;
            for (FilesystemEvent event : events) {
                boolean wasRetracted = event.retractToExistingParent();
                if (wasRetracted) {
                    retractions = true;
                }
            }
            return retractions;
        }

        private void canonicalizePaths(List<FilesystemEvent> events) {
            // A ListIterator is used so events can be removed while iterating.
            ListIterator<FilesystemEvent> iter = events.listIterator();
            while (iter.hasNext()) {
                try {
                    FilesystemEvent event = iter.next();
                    event.makeCanonical();
                    // On Windows the canonical path is retracted again to an existing parent; on
                    // other platforms only the earlier retraction applies.
                    if (PlatformDetector.getPlatform() == PlatformDetector.Platform.WINDOWS) {
                        event.retractToExistingParent();
                    }
                } catch (IOException e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                    iter.remove();
                }
            }
        }

    }

    /**
     * Single shared job instance; scheduling a running Eclipse job makes it run again after it
     * finishes, which newEvents relies on.
     */
    private static Job listenerEventHandler = new ListenerEventHandler();

    private static final Object LOCKED_COMPONENTS_LOCK = new Object();
    /**
     * Copy-on-write: each change publishes a new set, and the empty immutable set stands for no
     * locked components.
     */
    private static Set<ComponentState> LOCKED_COMPONENTS = Collections.emptySet();

    private static volatile long cumulativeListenerCallbackTime = 0;

    /**
     * Chosen lazily by getContentExaminer and then reused for every shareable.
     */
    private IContentExaminer contentExaminer;

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    protected static volatile StorageManager instance;

    /**
     * Listener which handles the interface from the platform-specific
     * filesystem listener components, which tell us when files have changed on
     * the filesystem.
     */
    public static final class Listener implements ISandboxListener {

        /**
         * init may succeed only once: a second call throws, with one message if dispose already
         * ran and another if not.
         */
        volatile boolean started = false;
        volatile boolean disposed = false;

        @Override
        public void init() throws CoreException {
            // Check and set happen under the lock so two concurrent init calls cannot both start a
            // listener thread.
            synchronized (this) {
                if (started) {
                    if (disposed)
                        throw new CoreException(FileSystemStatusUtil.getStatusFor(
                                IStatus.ERROR, Messages.StorageManager_3));
                    else
                        throw new CoreException(FileSystemStatusUtil.getStatusFor(
                                IStatus.ERROR, Messages.StorageManager_4));
                }
                // Set before native setup; the catch blocks reset it so a failed init can be
                // retried.
                started = true;
            }
            try {
                LocalFilesystemListener.init();
                Thread t = new Thread(new Runnable() {
                    /**
                     * Runs the native listener loop; changed paths are
                     * delivered through newEvents and processed in batches by
                     * the ListenerEventHandler job.
                     */
                    @Override
                    public void run() {
                        if (!disposed) {
                            new ListenerRunnable(Listener.this).run();
                        }
                    }
                });
                // Daemon thread, so the listener loop does not keep the JVM alive.
                t.setDaemon(true);
                t.start();
            } catch (CoreException e) {
                started = false;
                throw e;
            } catch (RuntimeException e) {
                started = false;
                throw e;
            }
        }

        @Override
        public void dispose() throws CoreException {
            synchronized (this) {
                // A second dispose throws; disposed is set even if init never ran, which makes a
                // later init fail and stops a pending thread from entering the loop.
                if (disposed)
                    throw new CoreException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                            Messages.StorageManager_5));
                disposed = true;
            }

            // Called outside the lock, after the flag is set.
            LocalFilesystemListener.dispose();
        }

        @Override
        public synchronized void addSandbox(ILocation sandbox) throws CoreException {
            // Registration calls are synchronized on this listener, so additions and removals
            // reach the native side one at a time.
            LocalFilesystemListener.addDirectory(sandbox.toOSString());
        }

        @Override
        public synchronized void removeSandbox(ILocation sandbox) throws CoreException {
            LocalFilesystemListener.removeDirectory(sandbox.toOSString());
        }

        @Override
        public synchronized void addShare(ILocation sandbox, IRelativeLocation share) throws CoreException {
            // Only the combined sandbox-plus-share path is registered as interesting.
            LocalFilesystemListener.addInterestingPath(sandbox.append(share).toOSString());
        }

        @Override
        public synchronized void removeShare(ILocation sandbox, IRelativeLocation share) throws CoreException {
            LocalFilesystemListener.removeInterestingPath(sandbox.append(share).toOSString());
        }

        @Override
        public void beginAvoidNotify(ILocation sandbox, IComponentHandle component) {
            synchronized (LOCKED_COMPONENTS_LOCK) {
                // Copies the current set with room for one more key, adds the key, then publishes
                // the new set. Repeated begins for the same key collapse into one entry, so a
                // single end clears it.
                Set<ComponentState> newLockedComponents = new HashSet<ComponentState>(LOCKED_COMPONENTS.size() + 1);
                newLockedComponents.addAll(LOCKED_COMPONENTS);
                newLockedComponents.add(new ComponentState(sandbox, component));
                LOCKED_COMPONENTS = newLockedComponents;
            }
        }

        @Override
        public void endAvoidNotify(ILocation sandbox, IComponentHandle component) {
            synchronized (LOCKED_COMPONENTS_LOCK) {
                // Copy, remove, publish; removing a key that is absent is harmless, and an empty
                // result reverts to the shared empty set.
                LOCKED_COMPONENTS = new HashSet<ComponentState>(LOCKED_COMPONENTS);
                LOCKED_COMPONENTS.remove(new ComponentState(sandbox, component));
                if (LOCKED_COMPONENTS.isEmpty()) {
                    LOCKED_COMPONENTS = Collections.emptySet();
                }
            }
        }

        /**
         * Callback from native code.
         */

        public static void newEvents(String[] paths) {
            // Nothing is queued after shutdown or for a null or empty array.
            if (FileSystemCore.isShutDown() || paths == null || paths.length == 0) {
                return;
            }
            Set<ComponentState> lockedComponentsSnapshot = null;
            synchronized (LOCKED_COMPONENTS_LOCK) {
                // We use a snapshot so that we can capture the sync requirements
                // with
                // the necessary minimal synchronized block
                lockedComponentsSnapshot = LOCKED_COMPONENTS;
            }
            // Every path of one call is queued under a single lock hold with the same
            // locked-components snapshot; filtered paths are dropped.
            synchronized (filesystemEventsLock) {
                boolean newEventsAdded = false;
                for (String path : paths) {
                    IPath p = new Path(path);
                    if (!isFiltered(p)) {
                        FilesystemEvent event = new FilesystemEvent(p, lockedComponentsSnapshot);
                        filesystemEvents.add(event);
                        newEventsAdded = true;
                    }
                }
                // If every path was filtered, the job is left untouched.
                if (!newEventsAdded) {
                    return;
                }
                int state = listenerEventHandler.getState();
                // A waiting or sleeping job will already swap in these events. NONE needs a
                // schedule, and RUNNING needs a rerun because the running job has already taken
                // its snapshot.
                if (state == Job.NONE || state == Job.RUNNING) {
                    listenerEventHandler.schedule(QUICK_TIMEOUT);
                }
            }
        }

        private static boolean isFiltered(IPath path) {
            // Any segment anywhere in the path counts: /ws/proj/.jazzShed/x is filtered just like
            // a path inside a supported metadata folder.
            String[] segments = path.segments();
            for (String segment : segments) {
                if (".jazzShed".equals(segment)) //$NON-NLS-1$
                {
                    return true;
                }
                for (String metadataFolder : SharingMetadataFactory.SUPPORTED_METADATA_FOLDERS) {
                    if (metadataFolder.equals(segment)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static StorageManager doGetInstance() {
        // Factory used only by getInstance under the class lock.
        return new StorageManager();
    }

    public static StorageManager getInstance() {
        // Double-checked lazy singleton: the volatile field is read once without locking and again
        // under the class lock before creating the instance.
        StorageManager sm = instance;
        if (sm == null) {
            synchronized (StorageManager.class) {
                sm = instance;
                if (sm == null) {
                    instance = sm = doGetInstance();
                }
            }
        }
        return sm;
    }

    @Override
    public void resolveFileStorage(FileStorageWrapper storage, ResourceType resourceTypeHint) {
        LocalFileStorage.resolveLocalFileStorage(storage, resourceTypeHint);
    }

    @Override
    public IUpdateMutator getUpdateMutator(IConnection connection, Collection<IComponentStateSummary> componentStatesBefore,
            Collection<IComponentStateSummary> componentStatesAfter, FileAreaUpdateReport2 updates,
            Collection<IItemUpdateReport> rawUpdates, Collection<ICopyFileArea> copyFileAreasToUpdate,
            UpdateDilemmaHandler dilemmaHandler, IDownloadListener downloadMonitor) {
        // A new mutator is built for each update; nothing is cached here.
        return new LocalFileSystemUpdateMutator(connection, componentStatesBefore,
                componentStatesAfter, updates, rawUpdates, copyFileAreasToUpdate, dilemmaHandler,
                downloadMonitor);
    };

    @Override
    public ILoadMutator getLoadMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler) {
        return new MergeLoadMutator(sandbox, loadProblemHandler);
    }

    /**
     * @return True. Note: This answer may have little to do with actual platform
     *         capabilities.
     */
    @Override
    public boolean hasEFSSupport() {
        return true;
    }

    /**
     * @return True. Note: This answer may have little to do with actual platform
     *         capabilities.
     */
    @Override
    public boolean canCreateEclipseProjects() {
        return true;
    }

    @Override
    public IContentExaminer getContentExaminer(IShareable shareable) {
        // Selection runs once. A registered contentExaminer whose platform matches exactly wins;
        // otherwise one with a null or empty platform is used. Two candidates in either pass throw
        // IllegalStateException, and no candidate falls back to LocalContentExaminer.
        if (contentExaminer == null) {
            IConfigurationElement[] configs = RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client", //$NON-NLS-1$
                    "contentExaminer"); //$NON-NLS-1$
            String platform;
            // z/OS simulation forces the Z platform regardless of the real one.
            if (LocalFileStorage.ZOS_SIMULATION_ENABLED) {
                platform = PlatformDetector.Platform.Z.toString();
            } else {
                platform = PlatformDetector.getPlatform().toString();
            }
            IConfigurationElement choice = null;
            for (IConfigurationElement config : configs) {
                String id = config.getAttribute("platform"); //$NON-NLS-1$
                if (id != null && id.equals(platform)) {
                    if (choice != null) {
                        throw new IllegalStateException("Only one content examiner implementation can be registered for platform " + platform); //$NON-NLS-1$
                    }
                    choice = config;
                }
            }
            // The platform-neutral pass runs only when no platform-specific entry was found.
            if (choice == null) {
                for (IConfigurationElement config : configs) {
                    String id = config.getAttribute("platform"); //$NON-NLS-1$
                    if (id == null || id.equals("")) //$NON-NLS-1$
                    {
                        if (choice != null) {
                            throw new IllegalStateException(
                                    "Only one content examiner implementation can be registered for platform " + platform); //$NON-NLS-1$
                        }
                        choice = config;
                    }
                }
            }
            if (choice != null) {
                try {
                    // A failure to instantiate the class attribute is logged and the local
                    // examiner is used instead, so the field is never left null.
                    contentExaminer = (IContentExaminer) choice.createExecutableExtension("class"); //$NON-NLS-1$
                } catch (CoreException e) {
                    contentExaminer = LocalContentExaminer.getInstance();
                    LoggingHelper.log(e);
                }
            } else {
                contentExaminer = LocalContentExaminer.getInstance();
            }
        }
        return contentExaminer;
    }

    @Override
    public ILoadEvaluator getLoadEvaluator() {
        return new HierarchicalLoadEvaluator();
    }

    @Override
    public IBackupHandler getBackupHandler(ISandbox sandbox, BackupDilemmaHandler backupDilemmaHandler) {
        return new LocalFileBackup(sandbox, backupDilemmaHandler);
    }

    @Override
    public ILocation createLocation(String location) {
        return new PathLocation(location);
    }

    @Override
    public final boolean transformsContentsSet() {
        // Delegates to the registered file access extension.
        return LocalFileStorage.getFileAccessExtension().transformsContents();
    }

    /**
     * Set to null when the native library cannot be loaded or the listener is disabled, so callers
     * of getSandboxListener must handle null.
     */
    private static volatile ISandboxListener LISTENER = new Listener();

    /**
     * Guarded by the class lock through the static synchronized initializer.
     */
    private static boolean listenerInitialized = false;

    private static final synchronized void initSandboxListener() {
        if (!listenerInitialized) {
            // Any value of this system property, even empty, disables the native listener.
            if (System.getProperty("com.ibm.team.filesystem.client.disable.fslistener") == null) { //$NON-NLS-1$
                try {
                    // Throwable is caught because a missing native library is reported as an
                    // Error, not an Exception.
                    System.loadLibrary("fslistener"); //$NON-NLS-1$ 
                } catch (Throwable t) {
                    // The load failure is logged only on Windows; elsewhere the listener silently
                    // becomes null.
                    if (System.getProperty("os.name").toLowerCase().contains("windows")) { //$NON-NLS-1$ //$NON-NLS-2$
                        LoggingHelper.log(FileSystemStatusUtil.getStatusFor(new Exception(t)));
                    }
                    LISTENER = null;
                }
            } else {
                LISTENER = null;
            }
            // Set on every branch, so the library load is attempted only once per JVM.
            listenerInitialized = true;
        }
    }

    @Override
    public ISandboxListener getSandboxListener() {
        initSandboxListener();
        return LISTENER;
    }

    /**
     * Scans the shares on disk and returns those containing files modified
     * after the given time.
     */
    @Override
    public final IShare[] findSharesToRefresh(Date lastKnownModification, IShare[] shares, IProgressMonitor monitor) throws FileSystemException {
        // A null array gives a new empty array, while an empty array is returned as is.
        if (shares == null)
            return new IShare[0];
        if (shares.length == 0)
            return shares;
        // Ten progress units per share: 1 for the stat and 9 for the recursive scan, so 3 shares
        // give 30 units.
        SubMonitor progress = SubMonitor.convert(monitor, 10 * shares.length);
        // Every share path is resolved against the first share's sandbox root.
        ILocation sandboxLocation = shares[0].getSandbox().getRoot();
        List<IShare> sharesToRecompute = new ArrayList<IShare>();
        try {
            long currentTime = System.currentTimeMillis();
            for (IShare share : shares) {
                progress.setTaskName(NLS.bind(Messages.StorageManager_1, share.getFullPath()));
                ILocation location = sandboxLocation.append(share.getPath());
                IFileStore file = EFS.getLocalFileSystem().getStore(new org.eclipse.core.runtime.Path(location.toString()));
                IFileInfo info = file.fetchInfo(EFS.NONE, progress.newChild(1));
                if (isModifiedAfter(file, info, location, lastKnownModification.getTime(), progress.newChild(9))) {
                    sharesToRecompute.add(share);
                }
            }
            // Elapsed time is truncated to whole seconds, so a 1.9 s scan is traced as 1.
            LocalChangeManager.traceLocalChangeInfo("Finished sandbox scan in " + (int) ((System.currentTimeMillis() - currentTime) / 1000L) //$NON-NLS-1$
                    + " seconds."); //$NON-NLS-1$

            if (!sharesToRecompute.isEmpty()) {
                LocalChangeManager.traceLocalChangeInfo("Recomputing " + sharesToRecompute.size() + //$NON-NLS-1$
                        " shares because files modified after " + lastKnownModification); //$NON-NLS-1$
            }

        } catch (CoreException e) {
            // Stat and listing failures are wrapped into FileSystemException, and no partial
            // result is returned.
            throw new FileSystemException(e);
        }
        return sharesToRecompute.toArray(new IShare[0]);
    }

    /**
     * Recursively checks whether the file or, for a non-linked directory, any
     * of its descendants was modified after the given time.
     */
    private boolean isModifiedAfter(IFileStore file, IFileInfo info, ILocation location, long modStamp, IProgressMonitor monitor)
            throws CoreException {
        // Depth-first: the comparison is strict, so a stamp equal to modStamp is not a change, and
        // the first changed entry ends the whole scan.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        if (info.getLastModified() > modStamp) {
            return true;
        }

        // Symbolic links to directories are not descended, which also keeps link cycles from
        // recursing.
        if (info.isDirectory() && !info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
            IFileStore[] childStores = file.childStores(EFS.NONE, progress.newChild(1));
            // Each child gets 11 units: 1 for its stat and 10 for its own recursive check.
            SubMonitor progress2 = SubMonitor.convert(progress, 10 * childStores.length);
            for (IFileStore child : childStores) {
                IFileInfo childInfo = child.fetchInfo(EFS.NONE, progress2.newChild(1));
                if (isModifiedAfter(child, childInfo, location.append(child.getName()), modStamp, progress2.newChild(10))) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    @Override
    public void createSandboxStorage(ILocation sandbox) throws FileSystemException {
        File localSandbox = new File(sandbox.toOSString());
        // mkdirs also creates missing parents; the exception is thrown only when the path is
        // absent and creation fails.
        if (!localSandbox.exists() && !localSandbox.mkdirs()) {
            throw new FileSystemException(NLS.bind(Messages.StorageManager_0, localSandbox.toString()));
        }
    }

}
