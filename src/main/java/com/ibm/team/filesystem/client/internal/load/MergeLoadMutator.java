/*
 * Loads the files, folders and symbolic links of one component from a repository connection into a
 * local sandbox, merging each incoming item with whatever already sits on disk and in the copy
 * file area metadata. Callers configure it with configureLoad, optionally configureShareRemoval
 * and the setters, and then execute removes the requested shares and runs the load. If the load
 * throws or collects new errors, the component's workspace state is set to UNKNOWN. load walks the
 * load tree's updates in order and decides, for each item, whether to create, move, delete, keep
 * or download it again. Downloads go on one content session whose DownloadHandler callbacks write
 * bytes through storeFileContents. After the session joins, encoding failures are retried,
 * metadata is written for each file, content and metadata not loaded are removed, and recorded
 * local changes are replayed when they are being preserved.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.ManagedFileSystem;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeContext;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator2;
import com.ibm.team.filesystem.client.internal.operations.LoadedFileVisitor;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.internal.utils.SilentProgressMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.ContentManager;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Mutator responsible for handling the "merge with disk" load.
 * 
 */
@SuppressWarnings("restriction")
public class MergeLoadMutator extends FileSystemOperation implements ILoadMutator2 {

    /**
     * Optional listener told when each file write starts. It may be null, in which case
     * storeFileContents skips the notification and writes the file anyway.
     */
    private IDownloadListener downloadMonitor;

    /**
     * Handler for downloading files. This writes the file and deletes the
     * incomplete file if the contents could not be stored.
     *
     */
    protected static class DownloadHandler extends FileDownloadHandler {

        /**
         * Per-file state for one pending write, shared with load. The handler fills in the hash
         * and length on success and records the failure on an error, and later passes read both
         * from it.
         */
        DeferredUpdateInformation deferredUpdateInformation;

        /**
         * Mutator that owns the content session. Its storeFileContents does the actual disk write
         * for this handler, and its deleteIncompleteFile removes a file whose write did not
         * finish.
         */
        MergeLoadMutator mutator;

        /**
         * Returned for every handle by getKeywordExpansionContext. It holds whatever the mutator's
         * field held when the handler was built, which is null unless keyword expansion was
         * initialised in load.
         */
        IKeywordExpansionContext keywordExpansionContext;

        /**
         * True for a file created by this load. Only then does downloadStreamAcquired record the
         * modification stamp once the write has finished.
         */
        private final boolean newFile;

        /**
         * Constructor for the download handler
         *
         * @param deferredUpdateInformation the data required to do the update
         * @param mutator the mutator driving this operation
         * @param keywordExpansionContext the context for the file
         * @param isNewFile flag to indicate if we are downloading a new file or not
         */
        public DownloadHandler(DeferredUpdateInformation deferredUpdateInformation, MergeLoadMutator mutator, IKeywordExpansionContext keywordExpansionContext, boolean isNewFile) {
            super();
            this.deferredUpdateInformation = deferredUpdateInformation;
            this.mutator = mutator;
            this.keywordExpansionContext = keywordExpansionContext;
            this.newFile = isNewFile;
        }

        @Override
        public void downloadStreamAcquired(IFileItemHandle h, IFileContent content, InputStream in) throws TeamRepositoryException {
            // Set only after storeFileContents returns normally. If the write throws, the finally
            // block still sees false and deletes the partial file, so no truncated file stays at
            // the path.
            boolean completed = false;
            try {
                // Called before every write, so an object written a second time, by an encoding
                // retry in doDilemmaHandling or by downloadFailed, starts again from reset state.
                deferredUpdateInformation.reset();
                ContentMeta contentStats = mutator.storeFileContents(deferredUpdateInformation, content, in);
                completed = true;
                // Records the hash and length computed while the bytes streamed to disk.
                // updateMetaInfoForPath later stores them as the file's content info in the copy
                // file area.
                deferredUpdateInformation.setContentUpdated(contentStats.getHash(), contentStats.getLength());
                File localFile = deferredUpdateInformation.getShareable().getAdapter(File.class);
                if (newFile) {
                    // Store the modification stamp while there is no output
                    // stream open on the file.
                    deferredUpdateInformation.processModificationStamp(localFile);
                }
            } finally {
                // Runs only when the write failed. deleteIncompleteFile returns quietly if the
                // path does not exist and throws FileSystemException if the delete itself fails.
                if (!completed) {
                    mutator.deleteIncompleteFile(deferredUpdateInformation.getSandbox().getRoot(), deferredUpdateInformation.getPath());
                }
            }
        }

        @Override
        public void downloadFailed(IFileItemHandle h, IFileContent content, Exception e) {
            // The failure is recorded before anything else, so getDownloadFailures and
            // doDilemmaHandling see it even when the deleted-content branch below then writes a
            // file.
            deferredUpdateInformation.setFailure(e);
            // For deleted content, a stream from DeletedContent in the file's encoding is written
            // in place of the real bytes. The hash and raw length of the original content then
            // overwrite the computed ones, and the item is marked so that handleDeletedContent
            // reports it after the load.
            if (DeletedContent.isRootCauseDeletedContent(e)) {
                InputStream in = DeletedContent.getDeletedContentInputStream(deferredUpdateInformation.getEncoding());
                try {
                    downloadStreamAcquired(h, content, in);
                    deferredUpdateInformation.setContentUpdated(content.getHash(), content.getRawLength());
                    deferredUpdateInformation.setContentDeleted();
                } catch (TeamRepositoryException e2) {
                    deferredUpdateInformation.setFailure(e);
                }
            }
        }

        @Override
        protected IKeywordExpansionContext getKeywordExpansionContext(IFileItemHandle handle) {
            return keywordExpansionContext;
        }

    }

    /**
     * Session for the current batch of downloads. load creates it, and doDilemmaHandling replaces
     * it with a new session for encoding retries, so the field always refers to the most recently
     * created session.
     */
    protected IFileContentManagerSession contentSession = null;
    private IConnection connection;
    private IComponent component;
    /**
     * Workspace item handle or baseline handle of the connection, set in configureLoad. It is the
     * context key for every copy file area lookup, for conflict tracking and for sharing metadata.
     */
    private IContextHandle connectionHandle;
    private final ISandbox sandbox;
    private LoadTree loadTree;
    private ITeamRepository repo;
    /**
     * key is the item id of the root to load, value is its load location
     */
    private Map<UUID, ILoadLocation> loadLocations;
    /**
     * Never null, because the constructor substitutes LoadDilemmaHandler.getDefault() when null is
     * passed. It supplies the backup handler for the shed and the answer for deleted content.
     */
    private final LoadDilemmaHandler problemHandler;
    /**
     * Backup area for contents that are deleted or overwritten. It is built once per mutator from
     * the handler's backup dilemma handler and passed to every delete, backup and replay.
     */
    private final Shed shed;
    /**
     * Shares to unshare or delete before loading. Null means execute skips that step and does not
     * reserve its 5 ticks of work.
     */
    private Set<IRemovedShare> sharesToRemove;
    private ILoadFilter filter;
    private LoadedFileVisitor loadedFileVisitor;
    private boolean preserveLocalChanges;
    /**
     * Created in load only when local changes are preserved, and null otherwise. Code that can run
     * in either mode checks it for null before use.
     */
    private LocalChangeRecorder localChangeRecorder;
    /**
     * Set by setPreserveFileTimestamps and passed to every DeferredUpdateInformation built in
     * load.
     */
    private boolean preserverFileTimestamp;
    private IKeywordExpansionContext keywordExpansionContext;
    private boolean expandKeywords;
    /**
     * When true, shares touched by a moved root are not refreshed before the move. One info log
     * line per share is written instead, if a log is available.
     */
    private boolean skipLocalRefresh;
    /**
     * Holds the class log only if tracing was enabled when the mutator was built, and null
     * otherwise, so each trace call costs one null check when tracing is off.
     */
    private final Log traceLog;
    /**
     * Collects every link created or retargeted, across all load calls on this mutator.
     * getSymbolicLinksLoaded returns this set itself, not a copy.
     */
    private Set<Shareable> symbolicLinksLoaded = new HashSet<Shareable>();

    /**
     * Constructor
     *
     * @param sandbox local content to load
     * @param loadProblemHandler conflict resolver
     */
    public MergeLoadMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler) {
        // The same null substitution is written twice because the superclass call must come first,
        // before the constructor can store the handler in its own field.
        super(loadProblemHandler == null ? LoadDilemmaHandler.getDefault() : loadProblemHandler);
        this.problemHandler = loadProblemHandler == null ? LoadDilemmaHandler.getDefault() : loadProblemHandler;
        this.sandbox = sandbox;
        this.shed = new Shed(problemHandler.getBackupDilemmaHandler());
        Log log = LoggingHelper.getLog(MergeLoadMutator.class);
        // Tracing state is sampled once here. traceIfEnabled still checks isTraceEnabled again, so
        // turning trace off later silences the messages.
        if (log != null && log.isTraceEnabled()) {
            traceLog = log;
        } else {
            traceLog = null;
        }
    }

    /**
     * Outputs trace statement, only if trace is enabled.
     *
     * @param message the message
     */
    private void traceIfEnabled(String message) {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(message);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void configureLoad(int options, IConnection connection, IComponent component, List<? extends ILoadLocation> itemsToLoad, LoadTree loadTree, IDownloadListener downloadMonitor,
            ILoadFilter filter) {
        // Each required argument is checked before any field is assigned, so a bad call fails
        // without changing state. The download listener and filter may be null.
        if (connection == null) {
            throw new IllegalArgumentException("Invalid connection"); //$NON-NLS-1$
        }
        if (component == null) {
            throw new IllegalArgumentException("Invalid component"); //$NON-NLS-1$
        }
        if (itemsToLoad == null) {
            throw new IllegalArgumentException("Invalid items to load"); //$NON-NLS-1$
        }
        if (loadTree == null) {
            throw new IllegalArgumentException("Invalid load tree"); //$NON-NLS-1$
        }
        this.connection = connection;
        this.component = component;
        this.repo = connection.teamRepository();
        this.loadTree = loadTree;
        // A new map is made on each call, so configuring again discards the load locations of an
        // earlier call.
        loadLocations = new HashMap<UUID, ILoadLocation>();
        this.downloadMonitor = downloadMonitor;
        this.filter = filter;
        // Every location must belong to this component and this mutator's sandbox. A mismatch
        // throws, but the fields above have already been replaced by then.
        for (ILoadLocation location : itemsToLoad) {
            if (!component.sameItemId(location.getComponent())) {
                throw new IllegalArgumentException("Items to be loaded not for component " + component.getName()); //$NON-NLS-1$
            }
            if (!sandbox.equals(location.getSandbox())) {
                throw new IllegalArgumentException("Items to be loaded must be for the same sandbox " + sandbox.getRoot().toString() + " and " + location.getSandbox().toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            // Keyed by the item id of the root to load. load looks each update's item up here to
            // tell a load root from an item nested under a parent.
            loadLocations.put(location.getRootToLoad().getItemId(), location);
        }
        // Any other connection is taken as a baseline connection, and its baseline becomes the
        // context handle used for copy file area lookups.
        if (connection instanceof IWorkspaceConnection) {
            connectionHandle = (IContextHandle) ((IWorkspaceConnection) connection).getResolvedWorkspace().getItemHandle();
        } else {
            connectionHandle = ((IBaselineConnection) connection).getBaseline();
        }
    }

    @Override
    public void configureShareRemoval(Set<IRemovedShare> sharesToRemove) {
        this.sharesToRemove = sharesToRemove;
    }

    /**
     * Override in subclasses to configure.
     */
    protected void beginning() throws TeamRepositoryException, FileSystemException {
        // do nothing
    }

    @Override
    protected final void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {

        // Fails at once if the current thread may not run long operations, since the load does
        // disk and network I/O.
        ThreadCheck.checkLongOpsAllowed();
        // Work is 5 units for share removal when requested and 95 for the load when a tree is set.
        // With both present the monitor gets 100, and with only a tree it gets 95.
        int work = sharesToRemove == null ? 0 : 5;
        work += loadTree == null ? 0 : 95;

        SubMonitor progress = SubMonitor.convert(monitor, work);

        // Shares are removed before anything is loaded, so their disk contents and metadata are
        // gone before new items are placed.
        if (sharesToRemove != null) {
            removeShares(progress.newChild(5));
        }
        if (loadTree != null) {

            // In preserve mode the 95 load ticks are split: 1 to begin the conflict operation, 92
            // for the load, 1 for the replay and 1 for the state check.
            if (isPreserveLocalChanges()) {

                try {

                    // Opens an update operation on the conflict manager for this context,
                    // component and sandbox. The outer finally block ends it, even if the load or
                    // the replay throws.
                    LocalConflictManager.getInstance().beginUpdateOperation(connectionHandle, component, sandbox.getRoot(), progress.newChild(1));

                    loadWithFallback(progress.newChild(92));

                } finally {
                    try {
                        // Make sure we try and replay the changes if appropriate
                        // to clean up local changes to metadata that has been
                        // shifted around during the load
                        boolean unsetWorkspaceComponentState = false;
                        // Error count before the replay, compared afterwards to tell whether the
                        // replay added errors.
                        int errorsBeforeSandboxChanges = getErrors().length;
                        try {

                            // Covers the case where the load threw before reaching its own replay
                            // at the end. If the replay already happened, only the tick is used.
                            if (localChangeRecorder != null && !localChangeRecorder.isLocalChangesReplayed()) {
                                IStatus status = localChangeRecorder.replayLocalChanges(shed, progress.newChild(1));
                                if (!status.isOK()) {
                                    collectStatus(status);
                                }
                            } else {
                                progress.worked(1);
                            }

                        } catch (Throwable e) {
                            // Any Throwable, Errors included, is logged here and not rethrown. An
                            // exception from the load therefore keeps propagating instead of being
                            // replaced, and endUpdateOperation still runs.
                            unsetWorkspaceComponentState = true;
                            LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Unable to replay local changes on reload", e)); //$NON-NLS-1$
                        } finally {
                            // replay is complete; check the status of replay to
                            // see if the workspace component state must be reset
                            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                                traceIfEnabled(NLS.bind(
                                                "MergeLoadMutator#execute: There were errors while replying " + //$NON-NLS-1$
                                                                "local changes during load operation. Set the workspace component state of the component: \"{0}\", to UNKNOWN, in the metadata.", //$NON-NLS-1$
                                                component.getName()));
                                // Runs when the replay threw or added statuses. For example, 3
                                // errors before and 4 after sets the component's state to UNKNOWN.
                                updateWorkspaceComponentStateToUnknown(progress.newChild(1));
                            } else {
                                progress.worked(1);
                            }
                        }
                    } finally {
                        // Pairs with beginUpdateOperation above and runs whatever happened in the
                        // load and the replay.
                        LocalConflictManager.getInstance().endUpdateOperation(connectionHandle, component, sandbox.getRoot());
                    }
                }

            } else {
                // Without preservation, the whole 95 ticks go to the load and there is no conflict
                // operation or replay step here.
                loadWithFallback(progress.newChild(95));
            }
        }
    }

    private void removeShares(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {

        // One tick per share. Cancellation is checked after each share, so a cancel leaves the
        // shares handled so far already removed.
        SubMonitor mon = SubMonitor.convert(monitor, sharesToRemove.size());
        for (Iterator iterator = sharesToRemove.iterator(); iterator.hasNext();) {
            IRemovedShare shareToRemove = (IRemovedShare) iterator.next();
            IShare share = shareToRemove.getShare();
            mon.setTaskName(NLS.bind(Messages.LoadOperation_8, share.getPath().toString()));
            // Shares marked for deletion have their disk contents moved to the shed and their
            // sharing metadata forgotten. The rest are only unshared, and their files stay on
            // disk.
            if (shareToRemove.isToBeDeleted()) {
                deleteShare(share, shed, mon.newChild(1));
            } else {
                // Defaults to folder when the share has no descriptor, since the root's type
                // cannot be read from it.
                ResourceType type = ResourceType.FOLDER;
                ISharingDescriptor descriptor = share.getSharingDescriptor();
                if (descriptor != null) {
                    type = ResourceType.getResourceType(descriptor.getRootVersionable());
                }
                Shareable shareable = (Shareable) share.getSandbox().findShareable(share.getPath(), type);
                shareable.unshare(mon.newChild(1));
            }
            if (mon.isCanceled()) {
                throw new OperationCanceledException();
            }
        }
        mon.done();
    }

    /**
     * Load a tree, will revert load with disk on failure
     *
     * @param monitor the monitor to report progress on
     * @throws TeamRepositoryException
     */
    protected final void loadWithFallback(IProgressMonitor monitor) throws TeamRepositoryException {
        // 100 ticks: 95 for the load, and 5 for marking the state UNKNOWN or simply consumed.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        boolean unsetWorkspaceComponentState = false;
        // state of sandbox before changes
        int errorsBeforeSandboxChanges = getErrors().length;
        try {

            load(progress.newChild(95));

        } catch (Exception e) {
            // The flag lets the finally block tell a thrown exception from a normal return. The
            // exception is rethrown unchanged.
            unsetWorkspaceComponentState = true;
            throw e;
        } finally {
            // Both an exception and any status collected during the load trigger the UNKNOWN
            // state. For example, errors going from 2 to 3 mark the component UNKNOWN even though
            // load returned normally.
            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                traceIfEnabled(NLS.bind(
                                "MergeLoadMutator#loadWithFallback: There were errors while performing " + //$NON-NLS-1$
                                                "load operation. Set the workspace component state of the component: \"{0}\", to UNKNOWN, in the metadata.", //$NON-NLS-1$
                                component.getName()));
                updateWorkspaceComponentStateToUnknown(progress.newChild(5));
            } else {
                progress.worked(5);
            }
        }
    }

    private final void load(IProgressMonitor monitor) throws TeamRepositoryException {

        // Each update describes one item to place. pathsToUpdate below uses the same indexes, so
        // entry i always belongs to updates.get(i), and updateContentLoadedMetaData relies on
        // that.
        List<FileAreaUpdate> updates = loadTree.getFileAreaUpdates();

        // 215 ticks: 155 to open the content session, up to 10 for keyword setup, and the rest for
        // per-item steps, dilemma handling (10), metadata (20), links (5), the visitor (25) and
        // the final cleanup steps.
        SubMonitor progress = SubMonitor.convert(monitor, 215);

        // The session is opened expecting one transfer per update. Branches that download nothing
        // call decrementTransferCount(1), so the expected count matches what is actually fetched.
        contentSession = FileSystemCore.getContentManager(repo).createSession("", true, updates.size(), progress.newChild(155)); //$NON-NLS-1$
        // Folders already on disk that match their incoming item. removeExtraneousContent later
        // lists each of them and removes children that this load did not place.
        HashMap<UUID, IRelativeLocation> foldersToVerify = new HashMap<UUID, IRelativeLocation>();
        // Maps each folder item id to the names and ids of children loaded into it. Only folders
        // with an entry collect children, and these maps drive the removal of content and metadata
        // that were not loaded.
        HashMap<UUID, HashMap<String, UUID>> allFolderChildren = new HashMap<UUID, HashMap<String, UUID>>();
        // Filled only for files that need a write. A null slot means nothing is downloaded for
        // that update, and later passes skip it.
        DeferredUpdateInformation[] pathsToUpdate = new DeferredUpdateInformation[updates.size()];
        // Links whose creation or retargeting succeeded, refreshed after the updates.
        // linksToRecompute holds links that failed or could not be created, and only their local
        // changes are computed again.
        HashSet<Shareable> linksToRefresh = new HashSet<Shareable>();
        HashSet<Shareable> linksToRecompute = new HashSet<Shareable>();
        ArrayList<IShareable> shares = new ArrayList<IShareable>();
        // Shares holding an item that clashed or could not be backed up. Their configuration state
        // is not advanced at the end of the load.
        HashSet<IShareable> inconsistentShares = new HashSet<IShareable>();
        // Ignore files under tracked folders, and their parents, go here for the ignore manager.
        // newIgnoresToUpdate holds new ignore files elsewhere, which only get a timestamp
        // recorded.
        ArrayList<IShareable> ignoresToUpdate = new ArrayList<IShareable>();
        ArrayList<IShareable> newIgnoresToUpdate = new ArrayList<IShareable>();

        // Every step needs the copy file area of the sandbox root. Without one the load throws
        // before any disk change.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());

        if (cfa == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.MergeLoadMutator_25, sandbox.getRoot().toString()));
        }

        // The context is built from all updates before any download starts, because each
        // DownloadHandler captures the field when it is created.
        if (expandKeywords) {
            initializeKeywordExpansionContext(updates, progress.newChild(10));
        }

        // The finally block below always joins the session and writes metadata for what was
        // downloaded, even when the loop throws or stops early with break.
        try {
            // Starts at -1 and is incremented before any continue or break, so i equals the index
            // of the current update in every branch.
            int i = -1;
            // Shareables already placed during this load, checked on case-insensitive disks so a
            // second update resolving to the same shareable is reported instead of overwriting the
            // first.
            HashSet<IShareable> versionablesLoaded = new HashSet<IShareable>();
            HashSet<IShareable> syncdChanges = new HashSet<IShareable>();
            // Ids of items skipped by the filter, or skipped because their parent was. Their
            // descendants are then skipped silently instead of being reported as missing a parent.
            HashSet<UUID> filteredItems = new HashSet<UUID>();
            CancellationMonitor cMon = new CancellationMonitor(progress);
            LocalChangeManager localChangeManager = LocalChangeManager.getInstance();
            // The recorder starts from the pending local changes for this context, component and
            // sandbox, captured before anything on disk moves.
            if (isPreserveLocalChanges()) {
                localChangeRecorder = new LocalChangeRecorder(sandbox, getLocalConflictTracker(progress.newChild(1)), localChangeManager.getPendingChanges(
                                connection.getContextHandle(), component, sandbox));
                localChangeRecorder.setFileContentMerger(getFileContentMerger());
            }
            for (Iterator<FileAreaUpdate> it = updates.iterator(); it.hasNext();) {
                // Cancellation is checked once per update, before any work on it.
                checkCancelled(monitor);
                i++;
                FileAreaUpdate update = it.next();
                IComponentHandle componentHandle = update.getComponent();
                // An update for another component adds an error and stops the whole loop. The
                // finally block still handles the updates done so far.
                if (!componentHandle.sameItemId(component)) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                    NLS.bind(Messages.MergeLoadMutator_13, component.getName())));
                    break;
                }
                // Only change type 1 is accepted. Anything else throws IllegalStateException and
                // aborts the load.
                if (update.getChangeType() != 1) {
                    throw new IllegalStateException("Mutator is intended to only load new files/folders"); //$NON-NLS-1$
                }
                IVersionableHandle versionableState = update.afterState();
                ResourceType type = ResourceType.getResourceType(versionableState);
                boolean isShare = false;
                // A non-null location means the caller asked for this item as a load root.
                // Otherwise it must go under a parent that the copy file area already places.
                ILoadLocation loadLocation = loadLocations.get(update.getItem().getItemId());
                Shareable shareableLoaded;
                Shareable parentShareable;
                IRelativeLocation path;
                Shareable shareable;
                if (loadLocation != null) {
                    // Where the copy file area currently places this item in this context, or null
                    // if it is not loaded.
                    shareableLoaded = getExistingShareable(cfa, update.getItem(), cMon);
                    IShareable existingShareable = loadLocation.getSandbox().findShareable(loadLocation.getLoadPath(), ResourceType.getResourceType(loadLocation.getRootToLoad()));
                    // For a nested root whose path already lies inside a share of another
                    // component or another root item, the load stops with a warning instead of
                    // writing over that share.
                    if (loadLocation.isNested() && existingShareable.exists(cMon)) {
                        IShare share = existingShareable.getShare(cMon);
                        if (share != null) {
                            ISharingDescriptor descriptor2 = share.getSharingDescriptor();
                            if (!update.getComponent().sameItemId(descriptor2.getComponent()) || !update.getItem().sameItemId(descriptor2.getRootVersionable())) {
                                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                                    NLS.bind(Messages.MergeLoadMutator_29, loadLocation.getLoadPath())));

                                break;
                            }
                        }
                    }
                    // A root with no destination parent has no parent to look up and is loaded as
                    // its own share.
                    if (update.getDestinationParent() == null) {
                        parentShareable = null;
                    } else {
                        parentShareable = getExistingShareable(cfa, update.getDestinationParent(), cMon);
                    }
                    boolean createParentFolder = false;
                    if (parentShareable == null) {
                        // parent is not shared. Must ensure the parent is
                        // a shared folder
                        isShare = true;
                        // The path comes from the caller's load location, not from the update's
                        // name.
                        path = loadLocation.getLoadPath();
                        shareable = new Shareable(sandbox, path, type);
                        // ensure parent exists
                        Shareable localParent = new Shareable(sandbox, path.getParent(), ResourceType.FOLDER);
                        // Monitoring is switched back on in finally even if the create throws.
                        // createParentFolder then makes the share check below run even though
                        // nothing existed at the path.
                        if (!localParent.exists(progress.newChild(1))) {
                            // we have to make sure we create the folder before
                            // changes are monitored
                            SharingManager.getInstance().disableChangeMonitoring();
                            try {

                                localParent.getFileStorage().create(true, null, cMon);
                                createParentFolder = true;

                            } finally {
                                SharingManager.getInstance().enableChangeMonitoring();
                            }
                        }
                    } else {
                        IRelativeLocation parentPath = parentShareable.getLocalPath();
                        // An invalid name adds an error status and skips the item, leaving
                        // pathsToUpdate[i] null.
                        if (!isValidResourceName(parentPath, update.getName())) {
                            continue;
                        }
                        path = parentPath.append(update.getName());
                        shareable = new Shareable(sandbox, path, type);
                    }
                    // Holds at most two shares: the one at the target path and the one holding the
                    // item's current copy, when they differ.
                    ArrayList<IShare> sharesToRefresh = new ArrayList<IShare>(2);

                    if (shareable.exists(cMon) || createParentFolder) {
                        IShare share = shareable.getShare(cMon);
                        if (share != null && !syncdChanges.contains(share.getShareable())) {
                            sharesToRefresh.add(share);
                        }
                    }
                    if (shareableLoaded != null) {
                        IShare share = shareableLoaded.getShare(cMon);
                        if (share != null && !syncdChanges.contains(share.getShareable())) {
                            // Avoids refreshing the same share twice when the old and new
                            // locations fall into one share.
                            if (!sharesToRefresh.isEmpty()) {
                                IShare otherShare = sharesToRefresh.get(0);
                                if (!otherShare.equals(share)) {
                                    sharesToRefresh.add(share);
                                }
                            } else {
                                sharesToRefresh.add(share);
                            }
                        }
                    }
                    // Refreshing first makes the pending changes reflect the disk before the item
                    // moves. With preservation, those changes are also merged into the recorder.
                    if (!sharesToRefresh.isEmpty()) {
                        // we have moved something which is a share
                        if (isSkipLocalRefresh()) {
                            Log log = LoggingHelper.getLog(MergeLoadMutator.class);
                            if (log != null) {
                                for (IShare share : sharesToRefresh) {
                                    log.info("Skipping local refresh of " + share.getFullPath().toString() //$NON-NLS-1$
                                                    + " during load"); //$NON-NLS-1$
                                }
                            }
                        } else {
                            localChangeManager.refreshChanges(sharesToRefresh.toArray(new IShare[sharesToRefresh.size()]), ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, cMon);
                        }
                        if (isPreserveLocalChanges()) {
                            // remember the resulting disk changes
                            localChangeRecorder.updatePendingChanges(localChangeManager.getPendingChanges(sharesToRefresh.toArray(new IShare[sharesToRefresh.size()])));
                        }
                    }
                } else {
                    // Non-root items must go under a parent already placed, and the parent's
                    // current path decides where the child goes.
                    shareableLoaded = getExistingShareable(cfa, update.getItem(), cMon);
                    parentShareable = getExistingShareable(cfa, update.getDestinationParent(), cMon);
                    // With no parent placed, the item is skipped: silently if the parent was
                    // filtered, with an error otherwise. In both cases any stale copy of the item
                    // is deleted into the shed and forgotten.
                    if (parentShareable == null) {
                        if (filteredItems.contains(update.getDestinationParent().getItemId())) {
                            filteredItems.add(update.getItem().getItemId());
                        } else {
                            collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                                NLS.bind(Messages.MergeLoadMutator_19, update.getName()), null));
                        }
                        // Deleting existing share
                        if (shareableLoaded != null) {
                            deleteSubtree(shareableLoaded, type, shed, cMon);
                            shareableLoaded.forget(cMon);
                        }
                        continue;
                    }
                    // Filtered names are recorded, so the check above also skips the whole subtree
                    // below them.
                    if (filter != null && !filter.include(update.getName())) {
                        filteredItems.add(update.getItem().getItemId());
                        continue;
                    }
                    IRelativeLocation parentPath = parentShareable.getLocalPath();
                    if (!isValidResourceName(parentPath, update.getName())) {
                        continue;
                    }
                    path = parentPath.append(update.getName());
                    shareable = new Shareable(sandbox, path, type);
                    // Records the child only when its parent folder is tracked. For example,
                    // loading a.txt into tracked folder F maps "a.txt" to a.txt's item id in F's
                    // map.
                    HashMap<String, UUID> contents = allFolderChildren.get(update.getDestinationParent().getItemId());
                    if (contents != null) {
                        contents.put(update.getName(), update.getItem().getItemId());
                    }
                }
                // Load roots are collected so their configuration state can be written at the end.
                if (isShare) {
                    shares.add(shareable);
                }
                if (shareableLoaded == null) {
                    // The item was not loaded before. A local change of type 4 on it is handed to
                    // rememberDeletion, and any old sharing data for the item is forgotten.
                    ILocalChange localChange = localChangeRecorder != null ? localChangeRecorder.getLocalChange(update.item()) : null;
                    if (localChange != null && localChange.isType(4)) {
                        localChangeRecorder.rememberDeletion(localChange.getPath(), update.afterState());
                    }

                    // Need to remove any obsolete sharing information
                    SharingManager.getInstance().forget(sandbox.getRoot(), connectionHandle, component, update.getItem(), cMon);

                } else if (isShare != shareableLoaded.isShare(cMon)) {
                    // Need to perform the actual move
                    if (isPreserveLocalChanges()) {
                        // attempt to preserve local changes to an unloaded folder
                        ILocalChange localChange = localChangeRecorder.getLocalChange(update.getItem());
                        // A local change of type 8 on the item is remembered with the update
                        // before the loaded copy is moved to the new path.
                        if (localChange != null && localChange.isType(8)) {
                            localChangeRecorder.rememberMove(update, localChange, shareableLoaded, progress.newChild(1));
                        }
                        // With preservation, the existing copy is moved on disk instead of being
                        // deleted, so its local edits move with it. The move throws if share roots
                        // below it conflict.
                        IFileStorage fileStorageLoaded = ((IShareableInternal) shareableLoaded).getFileStorage();
                        // Throws an exception if there are descendant share root conflicts
                        fileStorageLoaded.move(sandbox, shareable.getLocalPath(), monitor);
                    } else {
                        // Without preservation, the old copy goes to the shed and is forgotten,
                        // and the item is created again at the new path further down.
                        deleteSubtree(shareableLoaded, type, shed, cMon);
                        shareableLoaded.forget(cMon);
                    }
                } else {
                    // Share status is unchanged, but the item still has to move if its parent, its
                    // name or, for roots, its whole path differs from the loaded copy.
                    IShareable existingParent = shareableLoaded.getParent();
                    // For example, an item loaded as src/a.txt whose update names it b.txt under
                    // the same parent has different names, so it moves. An item whose remote
                    // parent changed moves even if the name stays.
                    if (((existingParent == null && parentShareable != null) || (existingParent != null && update.parent() == null && existingParent.getRemote(cMon) != null)
                                    || (existingParent != null && update.parent() != null && !update.parent().sameItemId(existingParent.getRemote(cMon)))
                                    || !shareable.getLocalPath().getName().equals(shareableLoaded.getLocalPath().getName()) || (isShare && !shareable.getLocalPath().equals(
                                    shareableLoaded.getLocalPath())))) {
                        if (isPreserveLocalChanges()) {
                            // attempt to preserve local changes to an unloaded folder
                            IFileStorage fs = shareable.getFileStorage();
                            // Whatever already sits at the target path is preserved first, so the
                            // move does not destroy it. On case-insensitive disks this happens
                            // only when the name on disk equals the update name exactly.
                            if (shareable.getSandbox().isCaseSensitive()) {
                                if (fs.storageExists(cMon)) {
                                    IVersionableHandle shareableVersionable = shareable.getRemote(monitor);
                                    if (shareableVersionable != null) {
                                        localChangeRecorder.preserveSubtree(shareableVersionable, shareable, monitor);
                                    }
                                }
                            } else {
                                if (update.getName().equals(fs.getActualName()) && fs.storageExists(cMon)) {
                                    IVersionableHandle shareableVersionable = shareable.getRemote(monitor);
                                    if (shareableVersionable != null) {
                                        localChangeRecorder.preserveSubtree(shareableVersionable, shareable, monitor);
                                    }
                                }
                            }
                            // Same handling as the share-status move above: a type 8 change is
                            // remembered before the copy is moved.
                            ILocalChange localChange = localChangeRecorder.getLocalChange(update.item());
                            if (localChange != null && localChange.isType(8)) {
                                localChangeRecorder.rememberMove(update, localChange, shareableLoaded, progress.newChild(1));
                            }
                            IFileStorage fileStorageLoaded = shareableLoaded.getFileStorage();
                            // Throws an exception if there are descendant share root conflicts
                            fileStorageLoaded.move(sandbox, shareable.getLocalPath(), monitor);
                        } else {
                            // Without preservation, the moved copy is deleted into the shed and
                            // forgotten, and the item is then created fresh at its new path.
                            deleteSubtree(shareableLoaded, type, shed, cMon);
                            shareableLoaded.forget(cMon);
                        }
                    }
                }
                // On case-insensitive disks a second update resolving to an already loaded
                // shareable is an error. Its share is marked inconsistent and the item is skipped.
                if (!sandbox.isCaseSensitive()) {
                    if (versionablesLoaded.contains(shareable)) {
                        recordInconsistentShare(shareable, inconsistentShares, cMon);
                        collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                            NLS.bind(Messages.MergeLoadMutator_20, path), null));
                        continue;
                    }
                    versionablesLoaded.add(shareable);
                }
                // A null type means nothing exists at the path, so the item is created from
                // nothing.
                ResourceType shareableType = shareable.getResourceType(cMon);
                if (shareableType == null) {
                    if (type == ResourceType.FOLDER) {
                        createNewFolder(cfa, isShare, shareable, update, cMon);
                        // A new folder gets an empty child map only if its parent is tracked, so
                        // tracking spreads down from folders that existed before.
                        if (update.getDestinationParent() != null && allFolderChildren.containsKey(update.getDestinationParent().getItemId())) {
                            allFolderChildren.put(versionableState.getItemId(), new HashMap<String, UUID>());
                        }
                        // Folders download nothing, so one expected transfer is released.
                        contentSession.decrementTransferCount(1);
                        continue;
                    } else if (type == ResourceType.FILE) {
                        // Does not exist
                        pathsToUpdate[i] = new DeferredUpdateInformation(sandbox, path, update, isShare, null, preserverFileTimestamp);
                        // The null modification time marks a new file. The download is only queued
                        // here, and the bytes reach disk when the session calls the handler.
                        createNewFile(pathsToUpdate[i], cMon);
                        // A new ignore file under a tracked folder is queued for the ignore
                        // manager. Anywhere else, only its timestamp is recorded after the load.
                        if (isIgnoreFile(update)) {
                            if (update.getDestinationParent() != null && allFolderChildren.containsKey(update.getDestinationParent().getItemId())) {
                                ignoresToUpdate.add(shareable);
                            } else {
                                newIgnoresToUpdate.add(shareable);
                            }
                        }
                        continue;
                    } else if (type == ResourceType.SYMBOLIC_LINK) {
                        createNewLink(cfa, isShare, shareable, update, linksToRefresh, linksToRecompute, cMon);
                        contentSession.decrementTransferCount(1);
                        continue;
                    }
                    // Any other resource type is skipped without creating anything.
                    continue;
                } else {

                    // The item the copy file area places at this path, or null if what is on disk
                    // is unknown to it.
                    IVersionableHandle oldVersionable = shareable.getRemote(cMon);
                    boolean typesMatch = shareableType == type;

                    IFileStorage fs = shareable.getFileStorage();
                    // The real name on disk, which on case-insensitive disks can differ in case
                    // from the path. Runtime errors become a FileSystemException naming the item.
                    String nameOnDisk = getActualNameOnDisk(fs, update, cMon);

                    // For example, a path ending in Readme.md with README.md on disk makes
                    // namesMatch false.
                    boolean namesMatch = path.getName().equals(nameOnDisk);

                    // Local addition means that there is nothing that is
                    // associated in the copy file area and there is a local resource
                    // of the same type at the location being loaded
                    boolean hasLocalAddition = false;
                    if (isPreserveLocalChanges()) {

                        // A root placed over metadata for a different item first drops that
                        // metadata, so the path is then treated as unknown.
                        if (isShare && oldVersionable != null && !versionableState.sameItemId(oldVersionable)) {
                            shareable.forget(cMon);
                            oldVersionable = null;
                        }

                        // An unknown path with the same type holds a file or link that counts as a
                        // local addition to merge with. A type clash preserves the disk subtree
                        // first.
                        if (oldVersionable == null) {
                            // Resource is not known to the copy file area
                            if (typesMatch) {
                                if (type == ResourceType.FILE) {
                                    hasLocalAddition = true;
                                } else if (type == ResourceType.SYMBOLIC_LINK) {
                                    hasLocalAddition = true;
                                }
                            } else  {
                                localChangeRecorder.preserveSubtree(oldVersionable, shareable, cMon);
                            }
                            // MergeLoad mutator cannot preserve types of folders
                        }  else if (versionableState.sameItemId(oldVersionable))  {
                            // We have the same versionable but we may have a name
                            // change. We need to check for this. If we differ from copy file area
                            // we need to shift the name if we aren't case sensitive
                            if (!sandbox.isCaseSensitive() && !namesMatch) {
                                // Renames the disk entry to the expected case and rereads its
                                // name, so the match check below uses the new name.
                                fs.move(sandbox, shareable.getLocalPath(), monitor);
                                nameOnDisk = getActualNameOnDisk(fs, update, cMon);
                                namesMatch = path.getName().equals(nameOnDisk);
                            }

                        } else {
                            // A different item occupies the path. It is preserved when it has its
                            // own local change, or, for a folder, when any descendant has one.
                            ILocalChange localChange = localChangeRecorder.getLocalChange(oldVersionable);

                            if (localChange != null) {
                                localChangeRecorder.preserveSubtree(oldVersionable, shareable, cMon);
                            } else if (type  == ResourceType.FOLDER && localChangeRecorder.hasDescendantLocalChanges(shareable, false, cMon)) {
                                // Do we have a folder with descendant changes
                                localChangeRecorder.preserveSubtree(oldVersionable, shareable, cMon);
                            }
                        }
                    }
                    // Keep-in-place case: same type, same item or an unknown one, and on
                    // case-insensitive disks the entry must exist with an exact name. For example,
                    // the same file item at an older state gives sameState false and so isDirty
                    // true, and it is downloaded again.
                    if (typesMatch && (oldVersionable == null || (versionableState.sameItemId(oldVersionable)))
                            && (sandbox.isCaseSensitive() || fs.storageExists(cMon) && namesMatch)) {
                        boolean sameState = versionableState.sameStateId(oldVersionable);
                        ILocalChange change = localChangeRecorder != null ? localChangeRecorder.getLocalChange(update.item()) : null;
                        // A change of type 0 counts as no local change.
                        boolean hasLocalChange =  change != null && change.getType() != 0;
                        boolean hasContentChange = false;
                        if (type == ResourceType.FILE) {
                            // Content dirtiness always comes from the change manager. Without
                            // preservation, the pending change is also read from it instead of
                            // from the recorder.
                            hasContentChange |= localChangeManager.isContentDirty(shareable, cMon);

                            if (!isPreserveLocalChanges()) {
                                /*
                                 * legacy local conflict tracking. This is now done uniformly
                                 * as change recording across properties, content and file moves.
                                 */
                                change = localChangeManager.getPendingChange(shareable, cMon);
                                hasLocalChange = change != null && change.getType() != 0;
                            }
                        } else if (type == ResourceType.FOLDER) {
                            // Existing matching folders are listed later for children that were
                            // not loaded, and they start an empty map that collects this load's
                            // children.
                            foldersToVerify.put(versionableState.getItemId(), path);
                            allFolderChildren.put(versionableState.getItemId(), new HashMap<String, UUID>());
                        } else if (type == ResourceType.SYMBOLIC_LINK) {
                            // The remote target, converted to local form, is compared with the
                            // target on disk. The directory flag comes from disk, or from the
                            // recorded item info when the disk reports no link type.
                            LinkInfo oldTargetInfo = shareable.getFileStorage().getLinkInfo(cMon);
                            String remoteTarget = update.getLinkTarget();
                            remoteTarget = shareable.getFileStorage().convertTargetIntoLocalForm(remoteTarget);
                            boolean remoteIsDirectoryLink = update.isDirectoryLink();
                            String localTarget = oldTargetInfo.getTarget();
                            boolean localIsDirectoryLink = false;
                            if (oldTargetInfo.getType() == LinkType.NONE) {
                                // link type unknown on disk, use the recorded item info
                                FileItemInfo existingInfo = shareable.getFileItemInfo(progress.newChild(1));
                                if (existingInfo != null) {
                                    localIsDirectoryLink = existingInfo.isDirectoryLink();
                                }
                            } else {
                                localIsDirectoryLink = oldTargetInfo.getType() == LinkType.DIRECTORY;
                            }
                            // For example, both targets are ../lib, but the remote is a directory
                            // link and the local one is not, so hasContentChange is true.
                            hasContentChange = !remoteTarget.equals(localTarget) || remoteIsDirectoryLink != localIsDirectoryLink;

                            if (isPreserveLocalChanges()) {

                                // Link state to restore is remembered for a local addition, or for
                                // a link that changed both remotely and locally.
                                if (hasLocalAddition || (!sameState && hasLocalChange && hasContentChange)) {
                                    InverseFileItemInfo inverseInfo = cfa.getItemInfo(versionableState, componentHandle, connectionHandle, false);
                                    ContentHash hash;
                                    if (inverseInfo == null) {
                                        hash = null;
                                    } else {
                                        hash = inverseInfo.getHash();
                                    }
                                    localChangeRecorder.rememberLinkChanges(shareable, versionableState, oldVersionable == null ? null : oldVersionable.getStateId(), localTarget,
                                                    localIsDirectoryLink, hash);
                                }
                            }
                        }
                        // Dirty when the state moved, a file has a local change, or the content
                        // differs. Same state, clean content and no change gives false.
                        boolean isDirty = !sameState || (hasLocalChange && type == ResourceType.FILE) || hasContentChange;
                        boolean propertiesNeedUpdate = false;
                        boolean alwaysForceBackup = false;

                        // A remote change over local work in preserve mode: properties and content
                        // are remembered so the replay can apply them again after the new state is
                        // written.
                        if (!sameState && (hasLocalChange || hasLocalAddition) && isPreserveLocalChanges()) {
                            InverseFileItemInfo inverseInfo = cfa.getItemInfo(versionableState, componentHandle, connectionHandle, false);
                            if (inverseInfo != null) {
                                propertiesNeedUpdate |= !inverseInfo.getChangedProperties().isEmpty();
                                propertiesNeedUpdate |= !inverseInfo.getRemovedProperties().isEmpty();
                            }
                            // Property changes are remembered only for items already known. A
                            // local addition has no old state to compare them with.
                            if (propertiesNeedUpdate && oldVersionable != null) {
                                // remember original metadata values
                                // if we have a local addition we do not need
                                // to remember the changes.
                                localChangeRecorder.rememberPropertyChanges(shareable, versionableState, oldVersionable.getStateId(), inverseInfo.getOriginalProperties(),
                                                inverseInfo.getChangedProperties(), inverseInfo.getRemovedProperties());

                            }
                            if (type == ResourceType.FILE && (hasContentChange || hasLocalAddition)) {

                                ContentHash hash;
                                if (inverseInfo == null) {
                                    hash = null;
                                } else {
                                    hash = inverseInfo.getHash();
                                }

                                // If remembering the content fails, the error is collected and
                                // alwaysForceBackup makes modifyFile back the file up before
                                // overwriting it.
                                try {
                                    localChangeRecorder.rememberContent(
                                                    versionableState,
                                                    oldVersionable == null ? null : oldVersionable.getStateId(),
                                                    hash,
                                                    shareable,
                                                    inverseInfo == null ? null : inverseInfo.getLineDelimiter(),
                                                    inverseInfo == null ? null : inverseInfo.getContentType(),
                                                    inverseInfo == null ? null : inverseInfo.isExecutable() ? Boolean.TRUE
                                                                    : Boolean.FALSE, problemHandler.getBackupDilemmaHandler(), progress.newChild(1));
                                } catch (Throwable e) {
                                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                                    alwaysForceBackup = true;
                                }
                            }
                        } else if (!isDirty) {
                            // properties in the FileItemInfo may be changed even though the shareable state isn't dirty
                            InverseFileItemInfo inverseInfo = cfa.getItemInfo(versionableState, componentHandle, connectionHandle, false);
                            if (inverseInfo != null) {
                                propertiesNeedUpdate |= !inverseInfo.getChangedProperties().isEmpty();
                                propertiesNeedUpdate |= !inverseInfo.getRemovedProperties().isEmpty();
                            }
                        }

                        // Same state with preservation: nothing is downloaded, local changes were
                        // recorded above, and roots are shared again in place.
                        if (sameState && isPreserveLocalChanges()) {
                            // local changes were recorded above. No need to
                            // perform further undo actions
                            contentSession.decrementTransferCount(1);
                            if (isShare) {
                                FileItemInfo proxy = cfa.getItemInfo(path);
                                assert proxy != null;
                                SharingDescriptor descriptor = SharingDescriptor.create(connection, component, versionableState, getClientDataForSharingDescriptor());
                                SharingManager.getInstance().share(shareable, descriptor, proxy, null, 2, cMon);
                            }
                        } else if (!isDirty && !propertiesNeedUpdate) {
                            // Clean and unchanged: only the transfer slot is released, plus
                            // sharing again for roots.
                            if (isShare) {
                                FileItemInfo proxy = cfa.getItemInfo(path);
                                assert proxy != null;
                                SharingDescriptor descriptor = SharingDescriptor.create(connection, component, versionableState, getClientDataForSharingDescriptor());
                                SharingManager.getInstance().share(shareable, descriptor, proxy, null, 2, cMon);
                                contentSession.decrementTransferCount(1);
                            } else {
                                contentSession.decrementTransferCount(1);
                            }
                        } else {
                            if (isShare) {
                                SharingDescriptor descriptor = SharingDescriptor.create(connection, component, versionableState, getClientDataForSharingDescriptor());
                                // A clean root with only property changes gets its properties
                                // rewritten and downloads nothing.
                                if (!isDirty && propertiesNeedUpdate) {
                                    MetadataProperties properties = new MetadataProperties(update.getMetadataProperties());
                                    cfa.setProperties(connectionHandle, component, versionableState, properties, cMon);
                                } else if (type == ResourceType.FOLDER) {
                                    // Folders carry no content, so sharing with new item info and
                                    // properties is the whole update.
                                    FileItemInfo proxy = new FileItemInfoProxy(versionableState, update.getDestinationParent(), update.getName(), PathUtils.isLoadedWithAnotherName(sandbox, path,
                                                        update.getName())).getFileItemInfo();
                                    SharingManager
                                                    .getInstance()
                                                    .share(shareable, descriptor, proxy, new MetadataProperties(update.getMetadataProperties()), 2, cMon);
                                    contentSession.decrementTransferCount(1);
                                } else if (type == ResourceType.FILE) {
                                    FileItemInfo proxy = cfa.getItemInfo(path);
                                    // The current timestamp is captured before share, then passed
                                    // with the download. A backup is forced unless local changes
                                    // are preserved, or unless remembering content failed above.
                                    if (isDirty) {
                                        Date existingFileModificationTime = new Date(shareable.getFileStorage().getLocalTimeStamp());
                                        SharingManager.getInstance().share(shareable, descriptor, proxy, null, 2, cMon);
                                        pathsToUpdate[i] = new DeferredUpdateInformation(sandbox, path, update, false, existingFileModificationTime, preserverFileTimestamp);
                                        modifyFile(shareable, pathsToUpdate[i], component, inconsistentShares, !preserveLocalChanges || alwaysForceBackup, cMon);
                                    }
                                } else if (type == ResourceType.SYMBOLIC_LINK) {
                                    if (isDirty) {
                                        modifyLink(cfa, isShare, versionableState, update, shareable, loadLocations.containsKey(update.getItem().getItemId()), linksToRefresh,
                                                        linksToRecompute, cMon);
                                    }
                                }
                            } else {
                                // Item container is not dirty, update item
                                // container
                                if (type == ResourceType.FOLDER) {
                                    // Non-root folders only get their item info and properties
                                    // replaced in the copy file area.
                                    FileItemInfo proxy = new FileItemInfoProxy(versionableState, update.getDestinationParent(), update.getName()).getFileItemInfo();
                                    cfa.setItemMetaData(shareable.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), cMon);
                                    contentSession.decrementTransferCount(1);
                                } else if (type == ResourceType.FILE) {
                                    // Existing files pass their current modification time to the
                                    // update info while new content is downloaded over them.
                                    Date existingFileModificationTime = new Date(shareable.getFileStorage().getLocalTimeStamp());
                                    pathsToUpdate[i] = new DeferredUpdateInformation(sandbox, path, update, isShare, existingFileModificationTime, preserverFileTimestamp);
                                    modifyFile(shareable, pathsToUpdate[i], component, inconsistentShares, !preserveLocalChanges || alwaysForceBackup, cMon);
                                } else if (type == ResourceType.SYMBOLIC_LINK) {
                                    modifyLink(cfa, isShare, versionableState, update, shareable, loadLocations.containsKey(update.getItem().getItemId()), linksToRefresh, linksToRecompute,
                                                    cMon);
                                    // modifyLink already put the link into one of the two sets.
                                    // Adding it here as well means it is refreshed even when
                                    // modifyLink chose the recompute set.
                                    linksToRefresh.add(shareable);
                                }
                            }
                        }
                    } else {
                        // Not the same versionable or name, or not the same
                        // type,
                        // or content needs created
                        //
                        // undo the metadata changes on the disk at
                        // shareable.getId()
                        // create from nothing in sandbox
                        deleteSubtree(shareable, shareableType, shed, cMon);
                        // Forgetting after the delete drops the metadata of the old occupant,
                        // which may be another item or another type than the one being loaded.
                        shareable.forget(cMon);
                        // we may not know that the shareable isn't known about
                        // It may simple not know the actual name. Therefore
                        // we create a new entry now.
                        if (!typesMatch || (!sandbox.isCaseSensitive() && !namesMatch)) {
                            shareable = new Shareable(shareable.getSandbox(), path, type);
                        }
                        if (type == ResourceType.FOLDER) {
                            createNewFolder(cfa, isShare, shareable, update, cMon);
                            if (update.getDestinationParent() != null && allFolderChildren.containsKey(update.getDestinationParent().getItemId())) {
                                allFolderChildren.put(versionableState.getItemId(), new HashMap<String, UUID>());
                            }
                            contentSession.decrementTransferCount(1);
                        } else if (type == ResourceType.FILE) {
                            pathsToUpdate[i] = new DeferredUpdateInformation(sandbox, path, update, isShare, null, preserverFileTimestamp);
                            createNewFile(pathsToUpdate[i], cMon);
                            if (isIgnoreFile(update)) {
                                if (update.getDestinationParent() != null && allFolderChildren.containsKey(update.getDestinationParent().getItemId())) {
                                    ignoresToUpdate.add(shareable);
                                } else {
                                    newIgnoresToUpdate.add(shareable);
                                }
                            }
                        } else if (type == ResourceType.SYMBOLIC_LINK) {
                            createNewLink(cfa, isShare, shareable, update, linksToRefresh, linksToRecompute, cMon);
                            contentSession.decrementTransferCount(1);
                        }
                    }
                    // When an ignore file is updated in place, its parent folder and the file
                    // itself are queued. The later filter in load keeps only entries named
                    // .jazzignore, so the parent entries are dropped there.
                    if (isIgnoreFile(update)) {
                        if (parentShareable != null) {
                            ignoresToUpdate.add(parentShareable);
                        }
                        // Skips ignore files already queued by the create branches above.
                        if (!ignoresToUpdate.contains(shareable) && !newIgnoresToUpdate.contains(shareable)) {
                            ignoresToUpdate.add(shareable);
                        }
                    }
                }
            }
        } finally {
            // Joining waits for every queued download, so all DownloadHandler callbacks have run
            // before failures and metadata are examined.
            contentSession.join();
            try {
                // Encoding failures are retried only when the load was not cancelled.
                if (!progress.isCanceled()) {
                    doDilemmaHandling(pathsToUpdate, progress.newChild(10));
                }
            } finally {
                // The subtask text reports cancellation, the component name, or a generic message.
                if (progress.isCanceled()) {
                    progress.subTask(Messages.MergeLoadMutator_11);
                } else if (component != null) {
                    progress.subTask(NLS.bind(Messages.MergeLoadMutator_12, component.getName()));
                } else {
                    progress.subTask(Messages.MergeLoadMutator_10);
                }
                // These steps sit in the finally block and are not guarded by isCanceled, so
                // metadata, links and the visitor run even after a cancel or an exception.
                updateContentLoadedMetaData(cfa, pathsToUpdate, updates, new NonCancellingProgressMonitor(progress.newChild(20)));
                refreshLinks(linksToRefresh, linksToRecompute, new NonCancellingProgressMonitor(progress.newChild(5)));
                // Both sets feed getSymbolicLinksLoaded, whether or not the link could be written.
                symbolicLinksLoaded.addAll(linksToRefresh);
                symbolicLinksLoaded.addAll(linksToRecompute);
                // The visitor sees only files that had a write queued, in update order.
                if (loadedFileVisitor != null) {
                    NonCancellingProgressMonitor overallProgress = new NonCancellingProgressMonitor(progress.newChild(1));
                    if (loadedFileVisitor.isEnabledFor(connection, overallProgress)) {
                        List<IShareable> loadedFiles = getShareables(pathsToUpdate);
                        loadedFileVisitor.visitLoadedFiles(connection, component, loadedFiles, new NonCancellingProgressMonitor(progress.newChild(24)));
                    }
                }
            }
        }

        // Runs after the finally block, so download failures are examined only if load got this
        // far without an exception.
        IStatus[] failures = getDownloadFailures(pathsToUpdate);

        // All download statuses are collected. Any error or cancel severity then throws with every
        // error collected so far. For example, one warning and one error are both collected, and
        // then it throws.
        if (failures.length > 0) {
            boolean seriousFailure = false;
            for (IStatus failure : failures) {
                if (failure.getSeverity() == IStatus.ERROR || failure.getSeverity() == IStatus.CANCEL) {
                    seriousFailure = true;
                }
                collectStatus(failure);
            }
            if (seriousFailure) {
                failures = getErrors();
                RepositoryUtils.throwAppropriateException(Messages.MergeLoadMutator_4, failures);
            }
        } else if (contentSession.isCanceled()) {
            throw new OperationCanceledException();
        }

        /**
         * At move of a file with name .jazzignore resets ignore
         * information for children of the new parent
         *
         * The sequence of operation is important and should be preserved
         * as much as possible unless there are strong reasons for it.
         *
         * In order to allocate ignoresToUpdate assumption is made that
         * modified shareables for ignore files are already processed
         * (from the filesystem standpoint)
         */
        if (!ignoresToUpdate.isEmpty()) {

            // ensure all pending events have been processed
            SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(ignoresToUpdate, progress.newChild(1));
            // prefilter to examine required changes only
            for (Iterator iter = ignoresToUpdate.iterator(); iter.hasNext();) {
                IShareable shareable = (IShareable) iter.next();
                if (!shareable.getLocalPath().getName().equals(".jazzignore")) { //$NON-NLS-1$
                    iter.remove();
                }
            }
            // update information
            SharingManager.getInstance().getIgnoreManager().ignoreFilesChanged(ignoresToUpdate);

        }

        if (!newIgnoresToUpdate.isEmpty()) {
            // we should write an ignoreFileTimeStamp regardless of
            // whether the ignore file is ignored or not
            DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(progress.newChild(1));
            for (IShareable shareable : newIgnoresToUpdate) {
                try {
                    // A failure is logged, and the remaining ignore files are still handled.
                    dip.recordIgnoreFileTimestamp(shareable, progress.newChild(1));
                } catch (Exception e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                }
            }
        }

        // Cleanup follows downloads and ignore updates: first disk entries not loaded into
        // verified folders, then copy file area children that are no longer expected.
        removeExtraneousContent(cfa, shares, foldersToVerify, allFolderChildren, progress.newChild(5));
        removeExtraneousMetadata(cfa, allFolderChildren, progress.newChild(5));
        SubMonitor iterProgress = progress.newChild(5);
        // Two ticks per share: one to read its versionable and one to write its configuration
        // state.
        iterProgress.setWorkRemaining(shares.size() * 2);
        // Each share not marked inconsistent is stamped with the load tree's configuration state.
        ISyncTime syncTime = ISyncTime.FACTORY.createFrom(loadTree.getConfigurationState());
        for (IShareable shareInfo : shares) {
            if (!inconsistentShares.contains(shareInfo)) {
                cfa.setConfigurationState(connectionHandle, component, shareInfo.getVersionable(iterProgress.newChild(1)), syncTime, iterProgress.newChild(1));
            }
        }

        // If errors were collected, loadWithFallback later overrides this state with UNKNOWN.
        updateWorkspaceComponentState(cfa.getRoot(), progress.newChild(5));

        // Deleted content is reported after metadata is written, so the computed local changes see
        // the files as written.
        handleDeletedContent(pathsToUpdate, progress.newChild(5));

        // Replays here on success. The replay in execute runs only when this one has not already
        // happened.
        if (localChangeRecorder != null) {
            IStatus status = localChangeRecorder.replayLocalChanges(shed, progress.newChild(1));
            if (!status.isOK()) {
                collectStatus(status);
            }
        }
        progress.done();
    }

    /**
     * Updates the workspace component state in the copy file area metadata appropriately for the associated component's
     * corresponding loaded configuration on disk.
     *
     * @param monitor the progress monitor
     */
    private void updateWorkspaceComponentState(ILocation cfaRoot, IProgressMonitor monitor) throws TeamRepositoryException {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace("MergeLoadMutator#updateWorkspaceComponentState: Start."); //$NON-NLS-1$
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Only workspace connections carry a workspace component state. For baselines the monitor
        // is simply finished.
        if (connection instanceof IWorkspaceConnection) {
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace(NLS.bind(
                                "MergeLoadMutator#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
                traceLog.trace("MergeLoadMutator#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
            }
            Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, progress.newChild(50));
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace(NLS.bind(
                                "MergeLoadMutator#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component \"{0}\".", component.getName())); //$NON-NLS-1$
            }
            // Picks the configuration for this context and component out of every configuration
            // loaded in the sandbox root.
            LoadedConfigurationDescriptor loadedComponentConfiguration = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(connection.getContextHandle().getItemId(),
                            component.getItemId(),
                            loadedComponentConfigurations);
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace("MergeLoadMutator#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState()."); //$NON-NLS-1$
            }
            CopyFileAreaUtil.updateWorkspaceComponentState(cfaRoot, loadTree.getWorkspaceComponentState(), true, loadedComponentConfiguration, traceLog, progress.newChild(50));
        } else {
            progress.done();
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace("MergeLoadMutator#updateWorkspaceComponentState: Unable to update the workspace component state as the connection is not of type IWorkspaceConnection."); //$NON-NLS-1$
            }
        }
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace("MergeLoadMutator#updateWorkspaceComponentState: End."); //$NON-NLS-1$
        }
    }

    /**
     * Validates the name of a resource to be renamed/relocated in accordance with underlying native OS rules
     *
     * @param parentLocation the location of the parent
     * @param actualName the name of the resource
     * @return true - if the name specified is valid, false otherwise. If invalid, a status is added to report the same.
     */
    private boolean isValidResourceName(IRelativeLocation parentLocation, String actualName) {
        String parentPath = parentLocation.toString();
        // A null or empty name passes without a check.
        if (actualName != null && actualName.length() > 0) {
            try {
                // Resolving through the platform's path rules throws InvalidPathException for a
                // name the operating system rejects.
                Paths.get(parentPath).resolve(actualName);
            } catch (InvalidPathException e) {
                // Builds the reported path: "/name" at the sandbox root, or "parent/name" when the
                // parent has segments.
                String resourceContainingInvalidName = new StringBuilder(String.valueOf('/')).append(actualName).toString(); // Assume its directly under workspace root
                if (parentLocation.segmentCount() > 0) {
                    // Hence the parent should also be included into the path
                    resourceContainingInvalidName = new StringBuilder(String.valueOf(parentPath)).append(resourceContainingInvalidName).toString();
                }
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                    NLS.bind(Messages.LoadOperation_25, resourceContainingInvalidName), e));
                return false;
            }
        }
        return true;
    }

    private boolean isIgnoreFile(FileAreaUpdate update) {
        // Exact, case-sensitive match on the ignore file name, so case variants are not treated as
        // ignore files.
        return update.getName().equals(".jazzignore"); //$NON-NLS-1$
    }

    private String getActualNameOnDisk(IFileStorage fs, FileAreaUpdate update, IProgressMonitor cMon) throws FileSystemException {
        String nameOnDisk;
        try {
            // Runtime errors from the storage are wrapped, so callers only deal with
            // FileSystemException.
            nameOnDisk = fs.getActualNameOnDisk(cMon);
        } catch (RuntimeException e) {
            throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_30, update.getName()), e);
        }
        return nameOnDisk;
    }

    private LocalConflictTracker getLocalConflictTracker(IProgressMonitor monitor) {
        // Get the conflict tracker for this connection, component, sandbox
        LocalConflictTracker tracker = LocalConflictManager.getInstance().getTracker(connectionHandle, component, sandbox.getRoot(), monitor);

        // We don't already have a tracker, create a new one
        if (tracker == null) {
            // Falls back to a new tracker for the same context, component and sandbox root when
            // the manager has none.
            LocalChangeContext context = new LocalChangeContext(component, connectionHandle, sandbox.getRoot());
            tracker = new LocalConflictTracker(context);

        }

        return tracker;
    }

    private List<IShareable> getShareables(DeferredUpdateInformation[] pathsToUpdate) {
        List<IShareable> result = new ArrayList<IShareable>(pathsToUpdate.length);
        for (DeferredUpdateInformation dui : pathsToUpdate) {
            // Null slots are skipped, so the list holds only files that had a write queued.
            if (dui != null) {
                result.add(dui.getShareable());
            }
        }
        return result;
    }

    private void handleDeletedContent(DeferredUpdateInformation[] pathsToUpdate, IProgressMonitor progress) {
        SubMonitor monitor = SubMonitor.convert(progress, pathsToUpdate.length);
        LocalChangeManager lcm = LocalChangeManager.getInstance();
        List<IShareable> contentDeleted = new ArrayList<IShareable>();
        for (DeferredUpdateInformation deferredUpdateInformation : pathsToUpdate) {
            // contentDeleted is set by DownloadHandler.downloadFailed for content that was
            // deleted.
            if (deferredUpdateInformation != null && deferredUpdateInformation.contentDeleted()) {
                IShareable shareable = deferredUpdateInformation.getShareable();
                contentDeleted.add(shareable);
                try {
                    //Force a computation to ensure the attached local change is marked as being in error
                    lcm.computeChanges(shareable, monitor.newChild(1));
                } catch (FileSystemException e) {
                    // A compute failure is logged and does not stop reporting the other files.
                    LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
                }
            }
        }
        if (!contentDeleted.isEmpty()) {
            // The handler's answer decides: 1 aborts, 0 adds nothing, and any other value adds one
            // warning per file.
            int response = problemHandler.deletedContent(contentDeleted);
            // User wants to abort
            if (response == 1) {
                throw new OperationCanceledException();
            } else if (response != 0) {
                // Treat it as a warning. If marked as an error it causes the dialog to come up unnecessarily.
                for (IShareable sharable : contentDeleted) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                    NLS.bind(Messages.MergeLoadMutator_26, sharable.getLocalPath().toString())));
                }
            }
        }
    }

    private Map<String, byte[]> getClientDataForSharingDescriptor() {
        // Add tag to identify items that are loaded with a filter
        Map<String, byte[]> additionalInfo = null;
        // Returns null when there is neither a filter nor keyword expansion. Otherwise it returns
        // a map with one or two tags stored in the sharing descriptor.
        if (filter != null) {
            try {
                additionalInfo = new HashMap<String, byte[]>(1);
                additionalInfo.put("com.ibm.team.filesystem.client.LoadFilter", LoadFilter.toBytes(filter)); //$NON-NLS-1$
            } catch (IOException e) {
                // A filter that cannot be serialized is reported, and the map is returned without
                // its tag.
                collectStatus(FileSystemStatusUtil.getStatusFor(e));
            }
        }
        if (expandKeywords) {
            if (additionalInfo == null) {
                additionalInfo = new HashMap<String, byte[]>(1);
            }
            additionalInfo.put("com.ibm.team.filesystem.client.KeywordExpansion", Boolean.TRUE.toString().getBytes()); //$NON-NLS-1$
        }
        return additionalInfo;
    }

    private void recordInconsistentShare(Shareable shareable, HashSet<IShareable> inconsistentShares, IProgressMonitor monitor) throws FileSystemException {
        // Marks the enclosing share, or the shareable itself when it has none, so its
        // configuration state is not advanced.
        IShare share = shareable.getShare(monitor);
        if (share == null) {
            inconsistentShares.add(shareable);
        } else {
            inconsistentShares.add(share.getShareable());
        }
    }

    private void removeExtraneousMetadata(ICopyFileArea cfa, HashMap<UUID, HashMap<String, UUID>> allFolderChildren, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, allFolderChildren.size());
        Iterator<Map.Entry<UUID, HashMap<String, UUID>>> iter = allFolderChildren.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, HashMap<String, UUID>> entry = iter.next();
            SubMonitor subProgress = monitor.newChild(1);
            // A handle is built from the stored id alone to look up the children the copy file
            // area records for the folder.
            IFolderHandle folderHandle = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, entry.getKey(), null);
            HashMap<String, UUID> namesOfChildrenLoaded = entry.getValue();
            InverseFileItemInfo info = cfa.getItemInfo(folderHandle, component, connectionHandle, false);
            if (info != null) {
                Map<String, IVersionableHandle> children = new HashMap<String, IVersionableHandle>(info.getRemoteChildren());
                subProgress.setWorkRemaining(children.size());
                Iterator<Map.Entry<String, IVersionableHandle>> iters2 = children.entrySet().iterator();
                while (iters2.hasNext()) {
                    Map.Entry<String, IVersionableHandle> child = iters2.next();
                    UUID childLoaded = namesOfChildrenLoaded.get(child.getKey());
                    // A recorded child is kept only when this load placed the same item under the
                    // same name. For example, if "a.txt" now maps to another id, the old entry is
                    // forgotten.
                    if (childLoaded != null && child.getValue().getItemId().equals(childLoaded)) {
                        continue;
                    }
                    cfa.forget(connectionHandle, component, child.getValue(), subProgress.newChild(1));
                }
            }
            subProgress.done();
        }
    }

    private void removeExtraneousContent(ICopyFileArea cfa, ArrayList<IShareable> shares, HashMap<UUID, IRelativeLocation> foldersToVerify,
                    HashMap<UUID, HashMap<String, UUID>> allFolderChildren, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {

        SubMonitor monitor = SubMonitor.convert(progress, foldersToVerify.size());
        SubMonitor subProgress;

        // Shares are read once and checked again for every verified folder.
        Collection<IShare> allShares = cfa.allShares();
        for (Map.Entry<UUID, IRelativeLocation> entry : foldersToVerify.entrySet()) {
            IRelativeLocation parentFolder = entry.getValue();
            HashMap<String, UUID> expectedContents = allFolderChildren.get(entry.getKey());
            // A verified folder with no loaded children is compared with an empty map, so
            // everything on disk in it counts as not loaded.
            if (expectedContents == null) {
                expectedContents = new HashMap<String, UUID>();
            }
            // compute the children of the container that are shared and
            // or part of a share itself
            Map<IRelativeLocation, IShare> childShares = new HashMap<IRelativeLocation, IShare>();
            for (IShare share : allShares) {
                if (parentFolder.isPrefixOf(share.getPath())) {
                    // Only shares of other components or other contexts under the folder are kept.
                    // handleExtraneousShareable uses them to avoid destroying their pending
                    // changes.
                    if (!component.sameItemId(share.getSharingDescriptor().getComponent()) || !connectionHandle.sameItemId(share.getSharingDescriptor().getConnectionHandle())) {
                        childShares.put(share.getPath(), share);
                    }
                }
            }
            subProgress = monitor.newChild(1);
            removeExtraneousChildren(cfa, expectedContents, parentFolder, childShares, subProgress);
        }
    }

    /**
     * Remove any children that were not loaded from the copy file area for the referenced container
     *
     * @param cfa the copy file area
     * @param expectedContents the expected children of the container
     * @param parentFolder the container location
     * @param childShares the shares for components under this container that are potentially at a different level
     *            than this container
     * @param subProgress progress monitor where 1 tick represents one named object being removed
     */
    private void removeExtraneousChildren(ICopyFileArea cfa, HashMap<String, UUID> expectedContents, IRelativeLocation parentFolder, Map<IRelativeLocation, IShare> childShares, SubMonitor subProgress)
                    throws FileSystemException, TeamRepositoryException {
        // The disk listing, not the copy file area, decides which children are checked.
        List<IShareable> actualContents = getActualContents(sandbox, parentFolder);
        subProgress.setWorkRemaining(actualContents.size());
        for (IShareable child : actualContents) {
            IRelativeLocation childLocalPath = child.getLocalPath();
            // only children whose name was not loaded are extraneous
            if (!expectedContents.containsKey(childLocalPath.getName())) {
                handleExtraneousShareable(cfa, child, childShares, subProgress.newChild(1));
            }
        }
    }

    /**
     * Removes the shareable from the copy file area ensuring that it is not nested under a parent that has local
     * changes
     *
     * @param cfa the copy file area
     * @param shareable the shareable to remove
     * @param childShares the shares for components under this container that are potentially at a different level than
     *            this shareable
     * @param progress progress monitor where 1 tick represents one named object being removed
     */
    private void handleExtraneousShareable(ICopyFileArea cfa, IShareable shareable, Map<IRelativeLocation, IShare> childShares, SubMonitor progress) throws FileSystemException,
                    TeamRepositoryException {
        try {
            IRelativeLocation childLocalPath = shareable.getLocalPath();
            // a shareable that is itself the root of a share is left alone
            IShare childShare = shareable.getShare(null);
            IRelativeLocation shareLocalPath = childShare.getPath();
            // The comparison honours the file system's case sensitivity.
            if (shareLocalPath.sameLocation(childLocalPath, ManagedFileSystem.getInstance().isCaseSensitive())) {
                return;
            }
            // Work restarts at 100 for each shareable. Recursion below uses one tick of the caller
            // for each child.
            progress.setWorkRemaining(100);
            // if it is ignored and not shared
            if (shareable.shouldBeIgnored(progress.newChild(5)) && (shareable.getState(progress.newChild(5)) & 2) == 0) {
                cfa.forget(childLocalPath, progress.newChild(40));
                return;
            }

            // Subclasses may claim a shareable. It is then forgotten and its local changes
            // computed, instead of being deleted.
            if (isSpecialCase(shareable, progress.newChild(1))) {
                cfa.forget(childLocalPath, progress.newChild(40));
                // the mutator really wants us get the changes recorded now
                LocalChangeManager.getInstance().computeChanges(shareable, progress.newChild(49));
                return;
            }

            // A shareable with a recorded local change stays on disk. A folder without its own
            // content change is walked child by child, so each child is judged on its own.
            if (localChangeRecorder != null && localChangeRecorder.containsLocalChange(shareable, progress.newChild(1))) {
                // if the unknown resource reside in a folder we have preserved
                // we need make sure we compute all the changes under the folder
                if (shareable.getResourceType(progress.newChild(1)) == ResourceType.FOLDER && !localChangeRecorder.hasLocalContentChange(shareable, progress.newChild(1))) {
                    IFileStorage fileStorage = ((IShareableInternal) shareable).getFileStorage();
                    Collection<IFileStorage> children = fileStorage.getChildren(false, progress.newChild(1));
                    for (IFileStorage child : children) {
                        handleExtraneousShareable(cfa, child.getShareable(), childShares, progress.newChild(1));
                    }
                }
                // ensure that the shareable is reflected in pending changes
                LocalChangeManager.getInstance().computeChanges(shareable, progress.newChild(49));
                return;
            }

            // In preserve mode, a shareable containing other shares with pending changes is kept,
            // recursing into folders, so those changes survive.
            if (isPreserveLocalChanges() && !childShares.isEmpty()) {
                // local changes in preserve mode, avoid destroying possible local changes
                List<IShare> nestedShares = new ArrayList<IShare>();
                for (Map.Entry<IRelativeLocation, IShare> entry : childShares.entrySet()) {
                    if (childLocalPath.isPrefixOf(entry.getKey())) {
                        nestedShares.add(entry.getValue());
                    }
                }
                if (nestedShares.size() > 0) {
                    // we have nested shares below the parent, we need to
                    // preserve local changes under the location of the removed
                    // folder.
                    ILocalChange[] pendingChanges = LocalChangeManager.getInstance().getPendingChanges(nestedShares.toArray(new IShare[nestedShares.size()]));
                    if (pendingChanges.length > 0) {
                        if (shareable.getResourceType(progress.newChild(1)) == ResourceType.FOLDER) {
                            // we have an extraneous folder, we need to process
                            // each entry in this folder
                            IFileStorage fileStorage = ((IShareableInternal) shareable).getFileStorage();
                            Collection<IFileStorage> children = fileStorage.getChildren(false, progress.newChild(1));
                            for (IFileStorage child : children) {
                                handleExtraneousShareable(cfa, child.getShareable(), childShares, progress.newChild(1));
                            }
                        }
                        LocalChangeManager.getInstance().computeChanges(shareable, progress.newChild(49));
                        return;
                    }
                }
            }

            // Anything else is forgotten and, if it still has a type on disk, deleted into the
            // shed.
            cfa.forget(childLocalPath, progress.newChild(40));
            ResourceType resourceType = shareable.getResourceType(progress.newChild(1));
            if (resourceType == null) {
                // means extraneous share has no correspondence either in copy file area, either in the disk
                if (shareable.exists(progress.newChild(1))) {
                    // record the stack trace for resources that exist but are forgotten from the copy file area
                    FileSystemException e = new FileSystemException(NLS.bind(Messages.MergeLoadMutator_28, shareable.getFullPath().toOSString()));
                    e.fillInStackTrace();
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                }
            } else {
                deleteSubtree((Shareable) shareable, resourceType, shed, progress.newChild(48));
            }

        } finally {
            // Completes the caller's tick whichever branch returned.
            progress.done();
        }
    }

    /**
     * Returns all the members of a container on disk
     *
     * @param sandbox
     * @param parentFolder the location of the container
     * @return children of the container
     */
    protected List<IShareable> getActualContents(ISandbox sandbox, IRelativeLocation parentFolder) {
        File folder = sandbox.getRoot().append(parentFolder).getAdapter(File.class);
        // listFiles returns null when the path is not a readable directory, and the method then
        // returns an empty list.
        File[] members = folder.listFiles();
        if (members != null) {
            List<IShareable> actualContents = new ArrayList<IShareable>(members.length);
            for (int i = 0; i < members.length; i++) {
                // Entries are typed only as folder or file, according to isDirectory.
                actualContents.add(SharingManager.getInstance().findShareable(sandbox, parentFolder.append(members[i].getName()), members[i].isDirectory() ? ResourceType.FOLDER : ResourceType.FILE));
            }
            return actualContents;
        }
        return Collections.emptyList();
    }

    private void doDilemmaHandling(DeferredUpdateInformation[] pathsToUpdate, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor);
        // 100 ticks: 75 for the retry session and 25 for conversions.
        progress.setWorkRemaining(100);
        List<EncodingDownloadFailure> encodingFailures = new ArrayList<EncodingDownloadFailure>();
        for (DeferredUpdateInformation deferredUpdateInformation : pathsToUpdate) {
            if (deferredUpdateInformation == null || deferredUpdateInformation.getFailure() == null) {
                continue;
            }
            Throwable rootCause = deferredUpdateInformation.getFailure();
            int digParanoiaCount = 0;
            // Unwraps TeamRepositoryException causes to the innermost one, stopping after 50
            // levels.
            while (rootCause instanceof TeamRepositoryException && digParanoiaCount < 50) {
                Throwable cause = ((TeamRepositoryException) rootCause).getCause();
                if (cause == null) {
                    break;
                }
                rootCause = cause;
                digParanoiaCount++;
            }

            // Unsupported or undecodable encodings are queued for a retry. A cancellation anywhere
            // aborts the whole load.
            if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException) {

                encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));

            } else if (rootCause instanceof CharacterCodingException) {

                encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));

            } else if (rootCause instanceof OperationCanceledException) {
                throw new OperationCanceledException();
            }
        }
        if (encodingFailures.size() > 0) {
            for (EncodingDownloadFailure failure : encodingFailures) {
                // Each retry ignores the encoding, and a new session sized to the number of
                // failures replaces contentSession.
                failure.setIgnoreEncoding(true);
            }
            boolean moreContentUploaded = false;
            contentSession = FileSystemCore.getContentManager(repo).createSession("", true, encodingFailures.size(), progress.newChild(75)); //$NON-NLS-1$
            try {
                for (EncodingDownloadFailure failure : encodingFailures) {
                    // Only failures with a direction are downloaded again, as new files through a
                    // fresh DownloadHandler.
                    if (failure.hasDirection()) {
                        DeferredUpdateInformation info = (DeferredUpdateInformation) failure.getDeferredUpdateInformation();
                        IVersionableHandle fileItemState = info.getFileItemState();
                        contentSession.retrieveContent((IFileItemHandle) fileItemState,
                                info.getContent(),
                                info.getEncoding(),
                                info.getLineDelimiter(),
                                new DownloadHandler(info, this, keywordExpansionContext, true));
                        moreContentUploaded = true;
                    }
                }
            } finally {
                // Joins only if something was actually queued.
                if (moreContentUploaded) {
                    contentSession.join();
                }
            }
            SubMonitor iterProgress = progress.newChild(25);
            iterProgress.setWorkRemaining(encodingFailures.size());
            for (EncodingDownloadFailure failure : encodingFailures) {
                // Retries that succeeded with line delimiters ignored are then passed to convert.
                if (failure.getDeferredUpdateInformation().isLineDelimiterIgnored() && failure.getDeferredUpdateInformation().getFailure() == null) {
                    failure.getDeferredUpdateInformation().convert(iterProgress.newChild(1));
                }
            }
        }
    }

    /**
     * Symbolic link creator. Creates the link with its target.
     *
     * @param copyFileArea the copy file area
     * @param isShare true if a share, false otherwise
     * @param shareable - versionable to be created
     * @param update - the new state of the shareable
     * @param linksToRefresh list of shareables that needs to be refreshed after
     *            updates are completed
     * @param linksToRecompute list of shareables whose changes need to be
     *            recomputed after updates are completed
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     */
    protected void createNewLink(ICopyFileArea copyFileArea, final boolean isShare, Shareable shareable, final FileAreaUpdate update, HashSet<Shareable> linksToRefresh,
                    HashSet<Shareable> linksToRecompute, IProgressMonitor monitor) throws TeamRepositoryException,
                    FileSystemException {

        // 100 ticks, of which only a few are used. monitor.done closes the rest.
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setTaskName(Messages.MergeLoadMutator_15);

        final ISandbox sandbox = shareable.getSandbox();
        final IRelativeLocation path = shareable.getLocalPath();
        final String originalTarget = update.getLinkTarget();
        final boolean isDirectory = update.isDirectoryLink();
        final IFileStorage fileStorage = shareable.getFileStorage();
        // The target is kept in two forms: the repository form for metadata and the local form
        // written to disk.
        final String target = fileStorage.convertTargetIntoLocalForm(originalTarget);
        if (fileStorage != null) {

            if (fileStorage.supportSymbolicLinks()) {
                // A one-element array lets the anonymous accessor hand the warning back.
                final IStatus[] warning = new IStatus[] {null};
                SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                    @Override
                    public void run() throws FileSystemException {
                        try {
                            // If we fail to create the symlink, we record a warning
                            fileStorage.create(target == null ? "" : target, isDirectory, progress.newChild(1)); //$NON-NLS-1$
                        } catch (FileSystemException e) {
                            // Only a warning or info cause is turned into a status.
                            // getSymlinkWarning rethrows anything else.
                            warning[0] = getSymlinkWarning(e);
                        }
                    }
                });

                if (warning[0] == null) {
                    linksToRefresh.add(shareable);
                } else {
                    linksToRecompute.add(shareable);
                    Status highLevelStatus =
                                    new Status(warning[0].getSeverity(), warning[0].getPlugin(), NLS.bind(Messages.MergeLoadMutator_27,
                                        shareable.getLocalPath().toString(), new Object[] {warning[0].getMessage()}));
                    collectStatus(highLevelStatus);
                }
            } else {
                // Where links are unsupported nothing is written to disk. A warning is reported,
                // and the link's changes are computed again later.
                linksToRecompute.add(shareable);
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                    NLS.bind(Messages.MergeLoadMutator_21, shareable.getLocalPath().toString(), new Object[] {target}), null));
            }

            ISymbolicLinkHandle versionableState = (ISymbolicLinkHandle) update.afterState();
            MetadataProperties properties = new MetadataProperties(update.getMetadataProperties());
            // Roots become shares with new item info. Others are recorded under their parent's
            // handle, read from the copy file area.
            if (isShare) {
                FileItemInfoProxy proxy =
                                new FileItemInfoProxy(versionableState, update.parent(), update.getName(), PathUtils.isLoadedWithAnotherName(sandbox, path, update.getName()));
                proxy.setTarget(fileStorage.getModificationStamp(), originalTarget, target, isDirectory);
                SharingDescriptor descriptor = SharingDescriptor.create(connection, component, versionableState, getClientDataForSharingDescriptor());
                SharingManager.getInstance().share(shareable, descriptor, proxy.getFileItemInfo(), properties, 2, progress.newChild(1));
            } else {
                FileItemInfo parentInfo = copyFileArea.getItemInfo(path.getParent());
                FileItemInfoProxy proxy = new FileItemInfoProxy(versionableState, (IFolderHandle) parentInfo.getVersionableHandle(), update.getName());
                proxy.setTarget(fileStorage.getModificationStamp(), originalTarget, target, isDirectory);
                copyFileArea.setItemMetaData(shareable.getLocalPath(), proxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(1));
            }
        }

        monitor.done();

        // Cancellation is checked after the link and its metadata are written.
        checkCancelled(monitor);
    }

    private IStatus getSymlinkWarning(FileSystemException e) throws FileSystemException {
        // Returns the status only for a CoreException cause with warning or info severity.
        // Otherwise the original exception is rethrown, so an error-severity cause propagates.
        if (!(e.getCause() instanceof CoreException)) {
            throw e;
        }
        CoreException ce = (CoreException) e.getCause();
        IStatus status = ce.getStatus();
        if (status.getSeverity() != IStatus.WARNING && status.getSeverity() != IStatus.INFO) {
            throw e;
        }
        return ce.getStatus();
    }

    /**
     * Updates the target of an existing symbolic link in the sandbox and
     * records the new link metadata.
     *
     * @param copyFileArea the copy file area
     * @param isShare true if a share, false otherwise
     * @param symbolicLinkHandle the new state of the link
     * @param updateInfo the update for the link
     * @param shareable the link being modified
     * @param isUndo true to keep the name and parent already recorded for the link
     * @param linksToRefresh links to refresh after the updates are completed
     * @param linksToRecompute links whose changes need to be recomputed
     * @param progress the progress monitor
     * @throws FileSystemException
     * @throws TeamRepositoryException
     */
    private void modifyLink(ICopyFileArea copyFileArea, final boolean isShare, IVersionableHandle symbolicLinkHandle, FileAreaUpdate updateInfo, Shareable shareable, boolean isUndo,
                    HashSet<Shareable> linksToRefresh, HashSet<Shareable> linksToRecompute, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        boolean isDirectory = updateInfo.isDirectoryLink();
        // The current link is backed up to the shed before it is retargeted.
        shed.forceBackup(shareable, monitor);
        final IFileStorage linkStorage = shareable.getFileStorage();
        String linkTarget = linkStorage.convertTargetIntoLocalForm(updateInfo.getLinkTarget());
        if (linkStorage.supportSymbolicLinks()) {
            IStatus warning = null;
            // Monitoring is off while the target changes, and it is switched back on even when
            // setTarget fails.
            SharingManager.getInstance().disableChangeMonitoring();
            try {
                linkStorage.setTarget(shed, linkTarget == null ? "" : linkTarget, isDirectory, monitor.newChild(50)); //$NON-NLS-1$
            } catch (FileSystemException e) {
                warning = getSymlinkWarning(e);
            } finally {
                SharingManager.getInstance().enableChangeMonitoring();
            }
            if (warning == null) {
                linksToRefresh.add(shareable);
            } else {
                linksToRecompute.add(shareable);
                Status highLevelStatus =
                                new Status(warning.getSeverity(), warning.getPlugin(), NLS.bind(Messages.MergeLoadMutator_27, shareable.getLocalPath().toString(), new Object[] {warning.getMessage()}));
                collectStatus(highLevelStatus);
            }
        } else {
            linksToRecompute.add(shareable);
            collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                NLS.bind(Messages.MergeLoadMutator_22, shareable.getLocalPath().toString(), new Object[] {linkTarget}), null));
        }

        // we should replace existing item info
        // in the sandbox to reflect the name and parent we have
        // just loaded.
        FileItemInfo oldInfo = copyFileArea.getItemInfo(symbolicLinkHandle, component, connectionHandle, false);

        IFolderHandle parent = null;
        String name = null;
        boolean loadedWithAnotherName = false;

        // With isUndo and recorded info, the old parent, name and flag are kept. Otherwise the
        // update's values are used, and the flag is computed only for roots.
        if (isUndo && oldInfo != null) {
            parent = oldInfo.getParent();
            name = oldInfo.getName();
            loadedWithAnotherName = oldInfo.isLoadedWithAnotherName();
        } else {
            parent = updateInfo.parent();
            name = updateInfo.getName();
            if (isShare) {
                loadedWithAnotherName = PathUtils.isLoadedWithAnotherName(shareable.getSandbox(), shareable.getLocalPath(), name);
            }
        }

        FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(symbolicLinkHandle, parent, name, loadedWithAnotherName);
        // The modification stamp is read after retargeting, so the info matches the new link.
        newInfoProxy.setTarget(shareable.getFileStorage().getModificationStamp(), updateInfo.getLinkTarget(), linkTarget, isDirectory);
        FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
        MetadataProperties properties = new MetadataProperties(updateInfo.getMetadataProperties());
        if (isShare) {
            SharingDescriptor descriptor = SharingDescriptor.create(connection, component, symbolicLinkHandle, getClientDataForSharingDescriptor());
            SharingManager.getInstance().share(shareable, descriptor, newInfo, properties, 2, monitor.newChild(10));
        } else {
            copyFileArea.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, monitor.newChild(10));
        }
    }

    /**
     * By default nothing is special. handleExtraneousShareable asks this before deleting.
     */
    protected boolean isSpecialCase(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        // Allow sub classes to override this behavior.
        return false;
    }

    private IStatus[] getDownloadFailures(DeferredUpdateInformation[] pathsToUpdate) {
        ArrayList<IStatus> errors = new ArrayList<IStatus>();
        // The list of available charsets is added once, before the first unsupported-encoding
        // error.
        boolean reportedSupportedCharSets = false;
        for (DeferredUpdateInformation deferredUpdateInformation : pathsToUpdate) {
            if (deferredUpdateInformation == null) {
                continue;
            }
            if (deferredUpdateInformation.getFailure() != null) {
                Throwable rootCause = deferredUpdateInformation.getFailure();
                int paranoiaCount = 0;
                // Same cause unwrapping as in doDilemmaHandling, capped at 50 levels.
                while (rootCause instanceof TeamRepositoryException && paranoiaCount < 50) {
                    Throwable cause = ((TeamRepositoryException) rootCause).getCause();
                    if (cause == null) {
                        break;
                    }
                    rootCause = cause;
                    paranoiaCount++;
                }
                IStatus status = null;
                if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException) {
                    if (!reportedSupportedCharSets) {
                        StringBuffer charSetsAvailable = new StringBuffer();
                        String charsetName;
                        Map<String, Charset> charsets = Charset.availableCharsets();
                        for (Iterator<String> iter = charsets.keySet().iterator(); iter.hasNext();) {
                            charsetName = iter.next();
                            charSetsAvailable.append(charsetName).append(' ');
                        }
                        IStatus infoStatus =
                                        FileSystemStatusUtil.getStatusFor(IStatus.INFO,
                                            NLS.bind(Messages.MergeLoadMutator_3, charSetsAvailable.toString()));
                        errors.add(infoStatus);
                        reportedSupportedCharSets = true;
                    }
                    status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                        NLS.bind(Messages.MergeLoadMutator_5, deferredUpdateInformation.getPath().toString(), deferredUpdateInformation.getContent().getCharacterEncoding()),
                                        deferredUpdateInformation.getFailure());

                } else if (rootCause instanceof CharacterCodingException) {
                    status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                        NLS.bind(Messages.MergeLoadMutator_1, deferredUpdateInformation.getPath().toString(),
                                            deferredUpdateInformation.getContent().getCharacterEncoding()),
                                        deferredUpdateInformation.getFailure());

                } else if (rootCause instanceof OperationCanceledException) {
                    // cancellation encountered, nothing to report
                    continue;
                } else {
                    // In preserve mode a write blocked by a file that cannot be opened is only a
                    // warning, since the recorder has recorded it.
                    if (isPreserveLocalChanges() && deferredUpdateInformation.contentUpdateBlocked()) {
                        status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                        NLS.bind(Messages.MergeLoadMutator_31, deferredUpdateInformation.getPath()),
                                        deferredUpdateInformation.getFailure());

                    } else {
                        status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                        NLS.bind(Messages.MergeLoadMutator_6, deferredUpdateInformation.getPath()),
                                        deferredUpdateInformation.getFailure());
                    }

                }
                errors.add(status);
            } else if (deferredUpdateInformation.isLineDelimiterIgnored()) {
                IFileContent contentInfo = deferredUpdateInformation.getFileAreaUpdate().getOptionalContent();
                IStatus status =
                                FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
                                    NLS.bind(Messages.MergeLoadMutator_23, deferredUpdateInformation.getPath().toString(), contentInfo.getCharacterEncoding(),
                                        contentInfo.getLineDelimiter().toString()));
                errors.add(status);
            }
        }
        return errors.toArray(new IStatus[errors.size()]);
    }

    private void updateContentLoadedMetaData(ICopyFileArea cfa, DeferredUpdateInformation[] pathsToUpdate, List<FileAreaUpdate> updates, IProgressMonitor progress)
                    throws FileSystemException {
        // Two passes of one tick per entry, plus 10 for the final hook. For example, 3 entries
        // give 16 ticks.
        SubMonitor subProgress = SubMonitor.convert(progress, pathsToUpdate.length * 2 + 10);
        Shareable[] shareablesForUpdate = new Shareable[pathsToUpdate.length];

        // The first pass refreshes the cached disk state of every written file before any metadata
        // is written.
        for (int i = 0; i < pathsToUpdate.length; i++) {
            if (pathsToUpdate[i] != null && pathsToUpdate[i].contentUpdated()) {
                // updates.get(i) relies on pathsToUpdate sharing the update's index.
                FileAreaUpdate update = updates.get(i);
                Shareable shareable = new Shareable(pathsToUpdate[i].getSandbox(), pathsToUpdate[i].getPath(), ResourceType.getResourceType(update.afterState()));
                shareablesForUpdate[i] = shareable;
                refresh(shareable, 0, subProgress.newChild(1));
            } else {
                subProgress.worked(1);
            }
        }
        for (int i = 0; i < pathsToUpdate.length; i++) {
            // The second pass also covers blocked writes, so their metadata marks the content as
            // changed.
            if (pathsToUpdate[i] != null && (pathsToUpdate[i].contentUpdated() || pathsToUpdate[i].contentUpdateBlocked())) {
                FileAreaUpdate update = updates.get(i);
                Shareable shareable = shareablesForUpdate[i];
                if (shareable == null) {
                    shareable = new Shareable(pathsToUpdate[i].getSandbox(), pathsToUpdate[i].getPath(), ResourceType.getResourceType(update.afterState()));
                    shareablesForUpdate[i] = shareable;
                }
                updateMetaInfoForPath(cfa, (IComponentHandle) (update.getComponent()), update.afterState(), shareable, pathsToUpdate[i], subProgress.newChild(1));
            } else {
                subProgress.worked(1);
            }
        }
        contentLoadCompleted(subProgress.newChild(10));
        subProgress.done();
    }

    private void refreshLinks(Set<Shareable> linksToRefresh, HashSet<Shareable> linksToRecompute, IProgressMonitor progress) {
        SubMonitor monitor = SubMonitor.convert(progress, linksToRefresh.size() + linksToRecompute.size());
        for (Shareable shareable : linksToRefresh) {
            try {
                // A new shareable typed as a link makes the refresh treat the path as a link.
                Shareable newShareable = new Shareable(shareable.getSandbox(), shareable.getLocalPath(), ResourceType.SYMBOLIC_LINK);
                newShareable.getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
            } catch (FileSystemException e) {
                // If we fail to refresh some link, we continue processing
            }
        }
        LocalChangeManager lcm = LocalChangeManager.getInstance();
        for (Shareable shareable : linksToRecompute) {
            try {
                lcm.computeChanges(shareable, monitor.newChild(1));
            } catch (FileSystemException e) {
                // If we fail to compute changes on some link, we continue processing
            }
        }
    }

    private void refresh(final Shareable shareable, final int depth, IProgressMonitor monitor) {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        final IFileStorage file = shareable.getFileStorage();
        if (file != null) {
            try {
                // Runs silently. Read failures become warnings, and other file system failures are
                // collected and never thrown.
                SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                    @Override
                    public void run() throws FileSystemException {
                        file.refreshCachedSubTree(depth, new SilentProgressMonitor(progress.newChild(100)));
                    }
                });
            } catch (EclipseReadException e) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, e.getMessage(), e));
            } catch (FileSystemException e) {
                collectStatus(FileSystemStatusUtil.getStatusFor(e));
            }
        }
    }

    private void updateMetaInfoForPath(ICopyFileArea copyFileArea, IComponentHandle componentHandle, IVersionableHandle fileItem, Shareable shareable, DeferredUpdateInformation updateInfo,
                    IProgressMonitor monitor) throws FileSystemException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // The monitor is wrapped so the metadata write is not stopped by cancellation.
        SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);

        IFileStorage file = shareable.getFileStorage();

        // Parent and name come from the update info, that is, the remote values.
        IFolderHandle parent = updateInfo.getRemoteParent();
        String name = updateInfo.getRemoteName();
        // Loading a file (contents) with another name
        boolean loadedWithAnotherName = false;
        if (updateInfo.isShare()) {
            loadedWithAnotherName = PathUtils.isLoadedWithAnotherName(shareable.getSandbox(), updateInfo.getPath(), name);
        }
        FileContent content = (FileContent) updateInfo.getContent();
        FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(fileItem, parent, name, loadedWithAnotherName);
        // Stores the stamp read now, after the write, together with the hash and size from the
        // download.
        newInfoProxy.setContentInfo(file.getModificationStamp(), updateInfo.getHash(), updateInfo.getContentSize(), content);
        newInfoProxy.setExecutable(updateInfo.isExecutable(), updateInfo.isExecutable());
        newInfoProxy.setContentType(updateInfo.getFileAreaUpdate().getContentType());
        newInfoProxy.setLinks(updateInfo.getLinkInfo());
        // A blocked write marks the content as changed, so the file shows as a local change.
        if (updateInfo.contentUpdateBlocked()) {
            newInfoProxy.setContentChanged(true, file.getModificationStamp());
        }
        FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
        MetadataProperties properties = updateInfo.getMetadataProperties();
        // Roots are shared with a new descriptor. Others have their item info replaced.
        if (updateInfo.isShare()) {
            SharingDescriptor descriptor = SharingDescriptor.create(connection, component, fileItem, getClientDataForSharingDescriptor());
            SharingManager.getInstance().share(shareable, descriptor, newInfo, properties, 2, progress.newChild(10));
        } else {
            copyFileArea.setItemMetaData(updateInfo.getPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(10));
        }
        // before the sharing manager is updated externally force an
        // executable load update
        file.setExecutable(updateInfo.isExecutable(), progress.newChild(10));
        // Subclass hook, called once per written file.
        contentLoadCompleted(shareable, progress.newChild(30));
        progress.done();
    }

    /**
     * Empty hook, called once per file after its metadata is written.
     */
    protected void contentLoadCompleted(Shareable shareable, IProgressMonitor progress) throws FileSystemException {

    }

    /**
     * Empty hook, called once after the metadata of all files.
     */
    protected void contentLoadCompleted(IProgressMonitor progress) throws FileSystemException {

    }

    private Shareable getExistingShareable(ICopyFileArea copyFileArea, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException {
        // Looks the item up by id in this context and component. The result has the item's type,
        // or is null when the copy file area does not place the item.
        IRelativeLocation path = copyFileArea.getLocalPathFor(connectionHandle, component, item, monitor);
        return path == null ? null : new Shareable(sandbox, path, ResourceType.getResourceType(item));
    }

    /**
     * Write the new file into the sandbox using the contents downloaded for it.
     * If there is no content to download, an empty file is created.
     *
     * @param deferredUpdateInformation the data required to write the file
     * @param monitor the progress monitor
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     * @throws TeamRepositoryException
     */
    protected void createNewFile(final DeferredUpdateInformation deferredUpdateInformation, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // With content, only a download is queued, and the handler writes later. Without content,
        // an empty file is written at once and its stamp recorded.
        if (deferredUpdateInformation.getContent() != null) {
            contentSession.retrieveContent((IFileItemHandle) deferredUpdateInformation.getFileItemState(),
                            deferredUpdateInformation.getContent(),
                            new DownloadHandler(deferredUpdateInformation, this, keywordExpansionContext, true));
        } else {
            // No remote content to download. Create a 0 length file
            storeFileContents(deferredUpdateInformation, deferredUpdateInformation.getContent(), new ByteArrayInputStream(new byte[0]));
            File localFile = deferredUpdateInformation.getShareable().getAdapter(File.class);
            deferredUpdateInformation.processModificationStamp(localFile);
        }
    }

    /**
     * Directory creator. Creates the directory in the file system at the location
     * specified by the supplied <code>shareable</code>.
     *
     * @param copyFileArea the copy file area
     * @param isShare true if a share, false otherwise
     * @param shareable the shareable for the directory being created locally
     * @param update the resource update
     * @param monitor the monitor
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     * @throws TeamRepositoryException
     */
    protected void createNewFolder(final ICopyFileArea copyFileArea, final boolean isShare, final Shareable shareable, final FileAreaUpdate update, IProgressMonitor monitor)
                    throws FileSystemException, TeamRepositoryException {

        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.setTaskName(Messages.MergeLoadMutator_15);

        final ISandbox sandbox = shareable.getSandbox();
        final IRelativeLocation path = shareable.getLocalPath();
        final IFileStorage fileStorage = shareable.getFileStorage();
        if (fileStorage != null) {

            SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                @Override
                public void run() throws FileSystemException {
                    fileStorage.create(false, null, progress.newChild(1));
                }
            });
            IFolderHandle versionableState = (IFolderHandle) update.afterState();
            MetadataProperties properties = new MetadataProperties(update.getMetadataProperties());
            // Roots are shared. Others need the parent's metadata, and a missing parent throws
            // IllegalStateException.
            if (isShare) {
                FileItemInfo proxy =
                                new FileItemInfoProxy(versionableState, update.parent(), update.getName(), PathUtils.isLoadedWithAnotherName(sandbox, path, update.getName())).getFileItemInfo();
                SharingDescriptor descriptor = SharingDescriptor.create(connection, component, versionableState, getClientDataForSharingDescriptor());
                SharingManager.getInstance().share(shareable, descriptor, proxy, properties, 2, progress.newChild(1));
            } else {
                FileItemInfo parentInfo = copyFileArea.getItemInfo(path.getParent());
                if (parentInfo == null) {
                    throw new IllegalStateException(NLS.bind("Metadata is missing for parent of {0}", path.toString())); //$NON-NLS-1$
                }
                FileItemInfo proxy = new FileItemInfoProxy(versionableState, (IFolderHandle) parentInfo.getVersionableHandle(), update.getName()).getFileItemInfo();
                copyFileArea.setItemMetaData(shareable.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(1));
            }
        }
        monitor.done();

        // Cancellation is checked after the folder and its metadata exist.
        checkCancelled(monitor);
    }

    /**
     * Deletes a shareable from the sandbox. The shareables contents should be
     * deleted to the 'shed' if it is not possible to guarantee that contents
     * will be preserved.
     *
     * @param shareable the shareable to be deleted locally
     * @param typeHint type hint for pathed shareables
     * @param backupShed the location that we can keep content nearby
     * @param progress the monitor to report progress on
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     * @throws TeamRepositoryException
     */
    protected static void deleteSubtree(final Shareable shareable, final ResourceType typeHint, final Shed backupShed, IProgressMonitor progress) throws FileSystemException,
                    TeamRepositoryException {
        final SubMonitor monitor = SubMonitor.convert(progress, 100);
        SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
            @Override
            public void run() throws FileSystemException {
                IFileStorage fileStorage = null;
                // Prefers the storage at the exact path. On case-insensitive disks it otherwise
                // asks the parent for a child by name.
                if (shareable.getFileStorage().storageExists(monitor.newChild(1))) {
                    fileStorage = shareable.getFileStorage();
                } else if (!shareable.getSandbox().isCaseSensitive()) {
                    IFileStorage parentStorage = shareable.getFileStorage().getParent();
                    if (parentStorage != null) {
                        fileStorage = parentStorage.getChild(shareable.getLocalPath().getName(), monitor.newChild(1));
                        if (fileStorage != null && !fileStorage.storageExists(monitor.newChild(1))) {
                            fileStorage = null;
                        }
                    } else {
                        // No parent storage: look up the child on disk by its
                        // normalized name
                        ILocation parentPath = shareable.getFullPath().getParent();
                        File parentFile = parentPath.getAdapter(File.class);
                        String[] childrenNames = parentFile.list();
                        if (childrenNames != null) {
                            // Names are compared after file system normalisation and must also
                            // have equal length.
                            String name = LocaleUtil.fileSystemNormalization(shareable.getLocalPath().getName());
                            for (String childName : childrenNames) {
                                if (childName.length() == name.length() && LocaleUtil.fileSystemNormalization(childName).equals(name)) {
                                    // we have exactly the same name
                                    Shareable realShareable = (Shareable) SharingManager.getInstance().findShareable(parentPath.append(childName), typeHint);
                                    if (realShareable != null) {
                                        fileStorage = realShareable.getFileStorage();
                                    }
                                }
                            }
                        }

                    }
                }
                // Falls back to a storage for the given path and type hint, so a delete is always
                // attempted.
                if (fileStorage == null) {
                    // use the original object
                    fileStorage = SharingManager.getInstance().getLocalFileStorage(shareable.getSandbox(), shareable.getLocalPath(), typeHint);
                }
                // The delete backs contents up into the shed.
                fileStorage.delete(backupShed, monitor.newChild(50));
            }
        });
    }

    /**
     * Updates a file in the sandbox from an older state to a newer state of the
     * file. If a backup is forced the current contents are backed up to the
     * 'shed' before the new contents are downloaded.
     *
     * @param shareable the shareable being modified locally
     * @param deferredUpdateInformation the new state update for the file
     * @param component component for file
     * @param inconsistentShares shares that could not be updated consistently
     * @param forceBackup true to back up the current contents first
     * @param monitor the progress monitor to use
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     * @throws TeamRepositoryException
     */
    protected void modifyFile(Shareable shareable, DeferredUpdateInformation deferredUpdateInformation, IComponent component, HashSet<IShareable> inconsistentShares, boolean forceBackup,
                    IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try {
            // The backup takes 99 of the 100 ticks.
            if (forceBackup) {
                shed.forceBackup(shareable, progress.newChild(99));
            }
        } catch (EclipseReadException e) {

            // A read failure during the backup is only a warning, and the download still goes
            // ahead.
            collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, e.getMessage(), e));

        } catch (FileSystemException e) {

            // Other backup failures mark the share inconsistent, add an error and skip the
            // download, leaving the old file in place.
            recordInconsistentShare(shareable, inconsistentShares, progress.newChild(1));
            collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                NLS.bind(Messages.MergeLoadMutator_24, shareable.getLocalPath(), component.getName()), null));
            return;
        }
        IVersionableHandle fileItem = deferredUpdateInformation.getFileItemState();
        // Queues the download. isNewFile is false, so the handler does not record the stamp.
        contentSession.retrieveContent((IFileItemHandle) fileItem, deferredUpdateInformation.getContent(), new DownloadHandler(deferredUpdateInformation, this, keywordExpansionContext, false));
    }

    /**
     * Delete the incomplete file downloaded into the sandbox.
     *
     * @param copyFileAreaRoot root of the sandbox
     * @param path the path of the file to delete
     * @throws FileSystemException <p>
     *             Subclasses should push the status to the
     *             {@link #collectStatus(org.eclipse.core.runtime.IStatus)} and
     *             throw an exception for failures that should stop the operation
     *             and an appropriate exception if that failure needs
     *             special handling (like overwriting an existing file)
     */
    protected void deleteIncompleteFile(final ILocation copyFileAreaRoot, final IRelativeLocation path) throws FileSystemException {
        SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
            @Override
            public void run() throws FileSystemException {
                File file = copyFileAreaRoot.append(path).getAdapter(File.class);
                // A missing file counts as already deleted. A failed delete throws.
                if (!file.exists()) {
                    return;
                }
                if (!file.delete()) {
                    throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_0, path));
                }
            }
        });
    }

    /**
     * Given the stream description of contents and their description write the
     * content out into the destination location within the sandbox.
     *
     * @param deferredUpdateInformation the data describing where to write contents
     * @param content the stream descriptor for the contents being downloaded
     * @param in the stream containing the contents
     * @throws TeamRepositoryException
     */
    private ContentMeta storeFileContents(final DeferredUpdateInformation deferredUpdateInformation, final IFileContent content, final InputStream in) throws TeamRepositoryException {
        // The array lets the runnable return the hash and size.
        final ContentMeta[] result = new ContentMeta[1];
        SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemRunnable() {
            @Override
            public void run() throws TeamRepositoryException {
                ILocation copyFileAreaRoot = deferredUpdateInformation.getSandbox().getRoot();
                IRelativeLocation path = deferredUpdateInformation.getPath();
                // Notifies the listener with the estimated converted length, or 0 when content is
                // null.
                if (downloadMonitor != null) {
                    if (content != null) {
                        downloadMonitor.downloadStarted(copyFileAreaRoot, path, content.getEstimatedConvertedLength());
                    } else {
                        downloadMonitor.downloadStarted(copyFileAreaRoot, path, 0);
                    }
                }
                try {
                    ILocation location = copyFileAreaRoot.append(path);
                    OutputStream out = null;
                    boolean skipWrite = false;
                    // In preserve mode, a file that cannot be opened records a failure and a
                    // blocked update. Its bytes are still read to compute the hash, but nothing is
                    // written.
                    try {
                        out = getFileOutputStream(location);
                    } catch (IOException e) {
                        // might have a read-only file, recorded change should handle this
                        if (!isPreserveLocalChanges()) {
                            throw e;
                        }
                        String message = NLS.bind(Messages.UpdateMutator_67, location.toOSString());
                        IOException ex = new IOException(message, e);
                        ex.fillInStackTrace();
                        deferredUpdateInformation.setFailure(ex);
                        recordBlockedFileContentUpdate(deferredUpdateInformation.getShareable(), deferredUpdateInformation.getFileItemState());
                        deferredUpdateInformation.setContentUpdateBlocked(true);
                        skipWrite = true;
                    }
                    try {
                        IFileOptions fileOptions =
                                        FileOptionsFactory.getFileOptions(true,
                                            deferredUpdateInformation.getLineDelimiter(),
                                            deferredUpdateInformation.getEncoding(), deferredUpdateInformation.getFileAreaUpdate().getMetadataProperties());
                        // Contents pass through the file access extension's conversion, using line
                        // delimiter, encoding and properties, and then through a digest stream, so
                        // hash and size describe the bytes actually written.
                        DigestComputingInputStream hashComputingStream =
                                        ContentHash.getDigestComputingStream(LocalFileStorage.getFileAccessExtension().prepareContentsToSet(fileOptions, in));
                        if (out == null) {
                            assert skipWrite;
                            read(hashComputingStream);
                        } else {
                            ContentManager.read(hashComputingStream, out);
                        }
                        // The result is set only after the whole stream has been consumed.
                        result[0] = new ContentMeta(ContentHash.valueOf(hashComputingStream.getFinalDigest()), hashComputingStream.getContentSize());
                        if (out != null) {
                            out.close();
                        }
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException ex1) {
                            // ignore
                        }
                    }
                } catch (SecurityException e) {
                    throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_8, path, e.getMessage()), e);
                } catch (SocketException e) {
                    // SocketException is caught before IOException, its superclass, so it gets its
                    // own message.
                    throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_7, path, e.getMessage()), e);
                } catch (java.io.IOException e) {
                    throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_8, path, e.getMessage()), e);
                }
            }
        });
        return result[0];
    }

    private static void read(InputStream in) throws IOException {
        // Drains and closes the stream with a 16000-byte buffer, so the digest wrapper still sees
        // every byte.
        byte[] b = new byte[16000];
        try {
            while (in.read(b) != -1) {
                // discard
            }
        } finally {
            try {
                in.close();
            } catch (IOException ex1) {
            }
        }
    }

    /**
     * Records a blocked file content update associating it with a synchronous resolution
     *
     * @param shareable the shareable to which to belong the local change
     * @param fileState the remote content versionable
     */
    private void recordBlockedFileContentUpdate(IShareable shareable, IVersionableHandle fileState) {
        // Reached only in preserve mode, where the recorder exists.
        localChangeRecorder.rememberBlockedFileUpdate((Shareable) shareable, fileState);

    }

    /**
     * Opens an output stream for the file at the supplied <code>location</code>
     *
     * @param location the file in the file system
     * @return the output stream
     * @throws IOException
     */
    protected OutputStream getFileOutputStream(ILocation location) throws IOException {
        File file = location.getAdapter(File.class);
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            // An error on a writable file is rethrown. A read-only file and its parent are made
            // writable for the owner, and the open is tried once more.
            if (file.canWrite()) {
                throw e;
            }

            file.setWritable(true, true);
            file.getParentFile().setWritable(true, true);
            out = new FileOutputStream(file);
        }
        return out;
    }

    /**
     * If an exception is to be reported creates a proper exception or throws
     * one of the given exception type. If all errors are caused by
     * {@link EclipseReadException}s an {@link EclipseReadException} is thrown,
     * otherwise a {@link FileSystemStatusException}.
     *
     * @param errors list of non-OK results
     * @throws FileSystemStatusException
     */
    @Override
    protected void reportErrorsAsException(IStatus[] errors) throws FileSystemStatusException {
        // An empty array returns without throwing.
        if (errors.length == 0) {
            return;
        }
        // Stays true only if every status carries an EclipseReadException. For example, two read
        // errors give one EclipseReadException with both messages joined.
        boolean isEclipseReadException = true;
        StringBuffer message = new StringBuffer();
        for (IStatus error : errors) {
            if (error.getException() instanceof EclipseReadException) {
                message.append(error.getMessage());
            } else {
                isEclipseReadException = false;
            }
        }
        if (isEclipseReadException) {
            MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, errors, message.toString(), null); //$NON-NLS-1$
            throw new EclipseReadException(result);
        }
        MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, errors, NLS.bind(Messages.MergeLoadMutator_9, errors.length), null); //$NON-NLS-1$
        throw new FileSystemStatusException(result);
    }

    /**
     * Updates the work component state in the copy file area to UNKNOWN for
     * component corresponding to this mutator.
     *
     * @param monitor the progress monitor
     * @throws TeamRepositoryException
     */
    private void updateWorkspaceComponentStateToUnknown(IProgressMonitor monitor) throws TeamRepositoryException {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace("MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Start."); //$NON-NLS-1$
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Looks the copy file area up again, because this can run after load failed.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
        if (cfa == null) {
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace(NLS.bind(
                                "MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Failed to obtain registered sandbox for: \"{0}\", hence we could not update the workspace component state for component: \"{1}\" to UNKNOWN in the metadata.", sandbox.getRoot(), component.getName())); //$NON-NLS-1$
            }
            throw new TeamRepositoryException(NLS.bind(Messages.MergeLoadMutator_25, sandbox.getRoot().toString()));
        }
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(NLS.bind(
                            "MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", sandbox.getRoot())); //$NON-NLS-1$
            traceLog.trace("MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
        }
        Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(sandbox.getRoot(), progress.newChild(50));

        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(NLS.bind(
                            "MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptor for the component \"{0}\".", component.getName())); //$NON-NLS-1$
        }
        LoadedConfigurationDescriptor loadedComponentConfiguration = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(connectionHandle.getItemId(),
                        component.getItemId(),
                        allLoadedComponentConfigurations);
        // A component that is not loaded in the sandbox is left alone.
        if (loadedComponentConfiguration != null) {
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace("MergeLoadMutator#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()."); //$NON-NLS-1$
            }
            CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(sandbox.getRoot(), Collections.singletonList(loadedComponentConfiguration), traceLog, progress.newChild(50));
        } else {
            if (traceLog != null && traceLog.isTraceEnabled()) {
                traceLog.trace(NLS.bind(
                                "MergeLoadMutator#updateWorkspaceComponentStateToUnknown: The component \"{0}\" is not loaded, hence we do not update it's workspace component state to UNKNOWN in the metadata.", component.getName())); //$NON-NLS-1$
            }
            progress.worked(50);
        }
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace("MergeLoadMutator#updateWorkspaceComponentStateToUnknown: End."); //$NON-NLS-1$
        }
    }

    private static void deleteShare(IShare share, Shed backupShed, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        IShareable shareable = share.getShareable();
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        // 75 ticks delete the share root's subtree into the shed, and 25 forget its sharing
        // metadata.
        deleteSubtree((Shareable) shareable, ResourceType.getResourceType(share.getSharingDescriptor().getRootVersionable()), backupShed, monitor.newChild(75));
        SharingManager.getInstance().forget((Shareable) shareable, monitor.newChild(25));
    }

    @Override
    public InputStream prepareContentsToSet(IFileOptions fileOptions, InputStream in) throws FileSystemException {
        // Delegates to the same file access extension that storeFileContents uses.
        return LocalFileStorage.getFileAccessExtension().prepareContentsToSet(fileOptions, in);
    }

    /**
     * @param loadedFileVisitor the loadedFileVisitor to set
     */
    @Override
    public void setLoadedFileVisitor(LoadedFileVisitor loadedFileVisitor) {
        this.loadedFileVisitor = loadedFileVisitor;
    }

    /**
     * @param preserveLocalChanges the preserveLocalChanges to set
     */
    @Override
    public void setPreserveLocalChanges(boolean preserveLocalChanges) {
        this.preserveLocalChanges = preserveLocalChanges;
    }

    /**
     * @return the preserveLocalChanges
     */
    public boolean isPreserveLocalChanges() {
        return preserveLocalChanges;
    }

    @Override
    public void setPreserveFileTimestamps(boolean enable) {
        preserverFileTimestamp = enable;
    }

    /**
     * @return the skipLocalRefresh
     */
    public boolean isSkipLocalRefresh() {
        return skipLocalRefresh;
    }

    /**
     * @param enable the skipLocalRefresh to set
     */
    @Override
    public void setSkipLocalRefresh(boolean enable) {
        this.skipLocalRefresh = enable;
    }

    @Override
    public void setExpandKeywords(boolean enabled) {
        expandKeywords = enabled;
    }

    /**
     * @return the expandKeywords
     */
    public boolean isExpandKeywords() {
        return expandKeywords;
    }

    private void initializeKeywordExpansionContext(List<FileAreaUpdate> updates, SubMonitor monitor) throws TeamRepositoryException {
        // Built from all updates with the repository's workspace manager.
        keywordExpansionContext = KeywordExpansionContext.createForLoad(SCMPlatform.getWorkspaceManager(repo), updates, monitor);
    }

    @Override
    public Set<Shareable> getSymbolicLinksLoaded() {
        // Returns the field itself, so callers see later additions.
        return symbolicLinksLoaded;
    }

}
