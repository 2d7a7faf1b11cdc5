/*
 * Brings the copy file area's stored metadata for one share into line with the repository's
 * current tree for its component, in either a workspace or a baseline. It reads file content only
 * to compute hashes, and writes no files. synchronizeRequest stores the share and its
 * synchronization info. execute takes the tracking rule and the copy file area lock, then fetches
 * the load tree and drops items the load filter rejects. When the platform delimiter is not LF or
 * the sandbox transforms contents, it streams file contents through TreeBuilder to hash them. It
 * then writes one InverseFileItemInfo per remaining update and prunes remote children that are no
 * longer in the tree. Finally it records the configuration state, refreshes local changes and
 * reports collected errors.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.StringWrapper;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IMetadataSynchronizeOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Handles a single request: synchronizeRequest must be called exactly once before execute, because
 * execute reads the share field without a null check.
 */
public class SynchronizeOperation extends FileSystemOperation implements IMetadataSynchronizeOperation {

    /**
     * Null until synchronizeRequest runs; a non-null value is what makes a second request fail.
     */
    private Share share;
    /**
     * Maps the descriptor's repository id to the ITeamRepository that execute talks to.
     */
    private final IRepositoryResolver resolver;

    /**
     * Indexes the tree's updates by item id and by parent and name. As the content session's
     * download handler, it also turns each streamed file into a ContentHash. Callbacks lock the
     * collection they touch; childMap is filled only from execute's own loop and has no lock.
     */
    private static class TreeBuilder extends FileDownloadHandler {

        /**
         * Destination parent item id mapped to child name mapped to update. Used to build each
         * folder's remote children.
         */
        private final Map<UUID, Map<String, FileAreaUpdate>> childMap = new HashMap<UUID, Map<String, FileAreaUpdate>>();
        /**
         * These three sets are allocated only in hashing mode. A null failedFetches is how
         * includeVersionable and hasFailedFetches tell that hashing is off.
         */
        private Map<UUID, ContentHash> fetchedHashes;
        private Set<UUID> failedFetches;
        private Set<UUID> deletedContent;
        private final boolean needsHashes;
        private final boolean transformsContentsSet;
        /**
         * Item id mapped to update for every update that passed the filter. The download callback
         * reads it, and execute later removes failed items from it and uses it to spot vanished
         * children.
         */
        private final Map<UUID, FileAreaUpdate> inTree;
        /**
         * Consulted only when transformsContentsSet is true, to wrap the stream before it is
         * hashed.
         */
        private final ILoadMutator loadMutator;

        public TreeBuilder(boolean needsHashes, boolean transformsContentsSet, ILoadMutator loadMutator) {
            this.needsHashes = needsHashes;
            this.transformsContentsSet = transformsContentsSet;
            // Either flag means contents will be fetched, so the hash and failure bookkeeping is
            // needed.
            if (needsHashes || transformsContentsSet) {
                fetchedHashes = new HashMap<UUID, ContentHash>();
                failedFetches = new HashSet<UUID>();
                deletedContent = new HashSet<UUID>();
            }
            inTree = new HashMap<UUID, FileAreaUpdate>();
            this.loadMutator = loadMutator;
        }

        /**
         * Keyed by item id, so a second update for the same item replaces the first. Locked
         * because downloadStreamAcquired reads inTree from the download callbacks.
         */
        public void addUpdate(FileAreaUpdate update) {
            synchronized (inTree) {
                inTree.put(update.getItem().getItemId(), update);
            }
        }

        /**
         * Registers the update under its destination parent by name; two updates with the same
         * name under one parent keep only the last.
         */
        public void updateChildren(FileAreaUpdate update) {
            Map<String, FileAreaUpdate> children = childMap.get(update.getDestinationParent().getItemId());
            if (children == null) {
                children = new HashMap<String, FileAreaUpdate>();
                childMap.put(update.getDestinationParent().getItemId(), children);
            }
            children.put(update.getName(), update);
        }

        /**
         * Returns the remote children of the update's own item, leaving out files whose content
         * fetch failed. For example, a folder whose child file "a.txt" failed to download gets a
         * children map without "a.txt", matching the skipped metadata for that file.
         */
        public Map<String, IVersionableHandle> getChildren(FileAreaUpdate update) {
            Map<String, FileAreaUpdate> map = childMap.get(update.getItem().getItemId());
            if (map == null) {
                return Collections.emptyMap();
            }
            Map<String, IVersionableHandle> result = new HashMap<String, IVersionableHandle>();
            for (Map.Entry<String, FileAreaUpdate> entry : map.entrySet()) {
                if (includeVersionable(entry.getValue())) {
                    result.put(entry.getKey(), entry.getValue().getItem());
                }
            }
            return result;
        }

        /**
         * Decides whether a child may appear in its parent's children map; only files with a
         * recorded fetch failure are excluded.
         */
        private boolean includeVersionable(FileAreaUpdate fileAreaUpdate) {
            // If we don't need to build hashes, we are good
            if (failedFetches == null) {
                return true;
            }
            // If it's not a file, we don't need to fetch content, so we are good
            if (fileAreaUpdate.getOptionalContent() == null) {
                return true;
            }
            // Only a file whose download failed outright is dropped; deleted content is tracked
            // separately and still counts.
            return !failedFetches.contains(fileAreaUpdate.getItem().getItemId());
        }

        /**
         * Hashes the bytes as they would appear locally. When contents are transformed, file
         * options are built from the content's delimiter and encoding and the update's metadata
         * properties, and the stream is passed through the load mutator first. An IOException
         * becomes a TeamRepositoryException, and the stream is closed in every case with close
         * errors ignored.
         */
        @Override
        public void downloadStreamAcquired(IFileItemHandle handle, IFileContent content, InputStream in)
            throws TeamRepositoryException {
            ContentHash hash;
            try {
                if (transformsContentsSet) {
                    FileAreaUpdate update;
                    synchronized (inTree) {
                        // The entry is present because execute calls addUpdate before it asks the
                        // session to retrieve that file's content.
                        update = inTree.get(handle.getItemId());
                    }
                    IFileOptions fileOptions = FileOptionsFactory.getFileOptions(
                        true,
                        content.getLineDelimiter(),
                        content.getCharacterEncoding(),
                        update.getMetadataProperties());
                    in = loadMutator.prepareContentsToSet(fileOptions, in);
                }
                hash = ContentHash.valueOf(in);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                } catch (RuntimeException e) {
                    // ignore
                }
            }
            // Downloads can complete on other threads, so writes to the shared map are serialized.
            synchronized (fetchedHashes) {
                fetchedHashes.put(handle.getItemId(), hash);
            }
        }

        /**
         * Content reported as VersionedContentDeleted goes to deletedContent, and getHash later
         * falls back to the repository hash for it. Any other failure goes to failedFetches, which
         * later removes the item from the tree.
         */
        @Override
        public void downloadFailed(IFileItemHandle handle, IFileContent content, Exception e) {
            if (e instanceof VersionedContentDeleted) {
                synchronized (deletedContent) {
                    deletedContent.add(handle.getItemId());
                }
            } else {
                synchronized (failedFetches) {
                    failedFetches.add(handle.getItemId());
                }
            }
        }

        /**
         * Chooses the local hash in this order. First the repository hash when nothing is fetched.
         * Next the repository hash when contents are not transformed and the content's delimiter
         * setting is not the platform one. Then the old metadata's hash when the state is
         * unchanged. Then the hash fetched during download. With no fetched hash, deleted content
         * still yields the repository hash. Anything else is recorded as a failure and returns
         * null.
         */
        public ContentHash getHash(FileAreaUpdate update, InverseFileItemInfo oldInfo) {
            if (!needsHashes && !transformsContentsSet) {
                return update.getOptionalContent().getHash();
            }
            if (!transformsContentsSet && update.getOptionalContent().getLineDelimiter() != FileLineDelimiter.LINE_DELIMITER_PLATFORM) {
                return update.getOptionalContent().getHash();
            }
            // An unchanged state id means no download was requested for this item in execute's
            // first pass, so the stored hash is the only one available.
            if (oldInfo != null && update.afterState().sameStateId(oldInfo.getVersionableHandle())) {
                return oldInfo.getHash();
            }
            ContentHash hash = fetchedHashes.get(update.getItem().getItemId());
            if (hash == null) {
                if (deletedContent.contains(update.getItem().getItemId())) {
                    // The item was deleted but not the whole history, just
                    // return the hash from the repository
                    return update.getOptionalContent().getHash();
                }
                // execute calls getHash twice per file, once to force hashes and once when writing
                // metadata. This guard makes the error get logged only on the first call.
                if (!failedFetches.contains(update.getItem().getItemId())) {
                    failedFetches.add(update.getItem().getItemId());
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(
                        IStatus.ERROR,
                        NLS.bind("Content was required but not fetched for file ''{0}''", update.getName())));
                }
            }
            return hash;
        }

        /**
         * False when hashing is off (no set exists) or when no fetch has failed.
         */
        public boolean hasFailedFetches() {
            if (failedFetches == null) {
                return false;
            }
            if (failedFetches.isEmpty()) {
                return false;
            }
            return true;
        }

        /**
         * Returns the live map rather than a copy, so execute's removals of failed items affect
         * the later checks against inTree.
         */
        public Map<UUID, FileAreaUpdate> getInTree() {
            return inTree;
        }

    }

    /**
     * No argument is passed to the superclass; the resolver is kept for finding the repository
     * during execute.
     */
    public SynchronizeOperation(IRepositoryResolver resolver) {
        super(null);
        this.resolver = resolver;
    }

    @Override
    public void synchronizeRequest(IShare ishare, ISynchronizationInfo synchronizationInfo) {
        if (share != null) {
            throw new IllegalStateException("Operation only supports 1 request");
        }
        share = (Share) ishare;
        this.synchronizationInfo = synchronizationInfo;
    }

    /**
     * Passed to the service when the file tree is fetched, and set only by synchronizeRequest.
     */
    private ISynchronizationInfo synchronizationInfo;

    /**
     * Locks first, then rebuilds metadata from a fresh load tree, prunes vanished items and
     * refreshes local changes. The tracking rule is taken before the copy file area lock, and the
     * nested finally blocks release them in the opposite order even on an early return or an
     * exception.
     */
    @Override
    public void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        ISharingDescriptor desc = share.getSharingDescriptor();

        IComponentHandle component = desc.getComponent();
        IContextHandle connection = desc.getConnectionHandle();
        // The null first argument is passed through as is; only the descriptor's repository id
        // selects the repository.
        ITeamRepository repo = resolver.getRepoFor(null, desc.getRepositoryId());
        IFileContentManager contentManager = FileSystemCore.getContentManager(repo);

        // The 100 units are split among the lock steps, connection, tree fetch, content session,
        // metadata pass, pruning, state update and refresh below.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ISchedulingRule trackingRule = SharingManager.getInstance().getTrackingRule(share.getSandbox().getRoot());
        List<IStatus> otherErrors = new ArrayList<IStatus>();
        try {
            // The tracking rule on the sandbox root is acquired here and released by endRule in
            // the outer finally.
            Job.getJobManager().beginRule(trackingRule, progress.newChild(1));
            // The update lock on the copy file area is acquired here and released by endBatching
            // in the inner finally.
            AbstractLock rule = CFALockUtil.createAndLockForUpdate(share.getSandbox().getRoot(), connection,
                component, progress.newChild(1));
            try {
                IRelativeLocation relativeShareLocation = share.getPath();
                CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(share.getSandbox().getRoot());

                ISharingDescriptor newDesc = cfa.getSharingInfo(relativeShareLocation);
                // If the descriptor stored at the share path differs from the share's own, the
                // method returns without touching metadata; the finally blocks still release both
                // locks.
                if (!desc.equals(newDesc)) {
                    return;
                }

                // When the filter cannot be read, the IOException is only logged and filter stays
                // null, so no update is filtered.
                ILoadFilter filter = null;
                try {
                    filter = LoadFilter.getFilter(newDesc);
                } catch (IOException e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                }

                // Holds ids of updates the filter rejected, plus their descendants, so both passes
                // skip them.
                HashSet<UUID> filteredItems = new HashSet<UUID>();
                
                IWorkspaceManager wMgr = SCMPlatform.getWorkspaceManager(repo);
                IConfiguration configuration;
                IConnection lconnection;
                // A baseline handle yields a baseline connection and configuration; any other
                // handle is cast to a workspace handle. configuration is used only on the error
                // path to check the root.
                if (desc.getConnectionHandle() instanceof IBaselineHandle) {
                    IBaselineConnection bConnection = wMgr.getBaselineConnection((IBaselineHandle) desc.getConnectionHandle(), progress.newChild(3));
                    configuration = bConnection.configuration();
                    lconnection = bConnection;
                } else {
                    IWorkspaceConnection wConnection = wMgr.getWorkspaceConnection((IWorkspaceHandle) desc.getConnectionHandle(), progress.newChild(3));
                    configuration = wConnection.configuration(component);
                    lconnection = wConnection;
                }
                IFileSystemManager fsm = FileSystemCore.getFileSystemManager(repo);

                FileSystemServiceProxy fss = ((FileSystemManager) fsm).getFileSystemService();

                LoadTree tree;
                // On a platform whose line delimiter is not LF (CRLF, for example), converted
                // local bytes differ from the repository's, so local hashes must be computed from
                // downloaded content.
                boolean needHashes = FileLineDelimiter.getPlatformDelimiter() != FileLineDelimiter.LINE_DELIMITER_LF;
                boolean transformsContentsSet = SharingManager.getInstance().transformsContentsSet(share.getSandbox());
                try {
                    // The tree fetch gets 35 units when no content is fetched, otherwise 20. The
                    // missing 15 go to creating the content session, so both paths spend the same
                    // total.
                    tree = fss.getFileTreeByVersionable(lconnection, desc.getComponent(), new IVersionableHandle[] {
                        desc.getRootVersionable()}, -1, true, synchronizationInfo, (!needHashes && !transformsContentsSet)
                            ? progress.newChild(35)
                            : progress.newChild(20));
                } catch (TeamRepositoryException e) {
                    // Resets the budget for the recovery path, which spends 15 on the fetch, 20 on
                    // forgetting the share and 20 on refreshing.
                    progress.setWorkRemaining(56);
                    try {
                        List<IVersionable> root = configuration.fetchCompleteItems(
                            Collections.singletonList(desc.getRootVersionable()),
                            progress.newChild(15));
                        // A root that can still be fetched means the original failure was not
                        // about the root, so that original exception is rethrown. An error while
                        // checking also rethrows the original.
                        if (root.get(0) != null) {
                            throw e;
                        }
                        ((Shareable) share.getShareable()).forget(progress.newChild(20));
                    } catch (TeamRepositoryException ex) {
                        // throw the original
                        throw e;
                    }

                    // We get here if the root item has not been accessible
                    refreshChanges(share, progress.newChild(20));
                    return;
                }
                // If any requested item is inaccessible, the share is forgotten and local changes
                // refreshed instead of writing partial metadata.
                if (!tree.getInaccessible().getRequests().isEmpty()) {
                    ((Shareable) share.getShareable()).forget(progress.newChild(20));
                    refreshChanges(share, progress.newChild(20));
                    return;
                }

                ILoadMutator loadMutator = SharingManager.getInstance().getLoadMutator(
                    share.getSandbox(),
                    LoadDilemmaHandler.getDefault());
                List<FileAreaUpdate> updates = tree.getFileAreaUpdates();
                TreeBuilder builder = new TreeBuilder(needHashes, transformsContentsSet, loadMutator);
                IFileContentManagerSession contentSession;
                // A session exists only in hashing mode; every later use of contentSession sits
                // behind the same condition, so the null is never dereferenced.
                if (!needHashes && !transformsContentsSet) {
                    contentSession = null;
                } else {
                    // The transfer count starts at the number of updates. Each unfiltered file
                    // either queues a retrieval or decrements it by one, and so does each folder
                    // or link.
                    contentSession = contentManager.createSession("", true, updates.size(), progress.newChild(15)); //$NON-NLS-1$
                }

                for (FileAreaUpdate update : updates) {
                    if (filter != null) {
                        // Rejection is by name. A child is also rejected when its parent was
                        // rejected, which catches only parents that appear earlier in the updates
                        // list.
                        if (!filter.include(update.getName())) {
                            filteredItems.add(update.getItem().getItemId());
                            continue;
                        }
                        if (filteredItems.contains(update.getDestinationParent().getItemId())) {
                            filteredItems.add(update.getItem().getItemId());
                            continue;
                        }
                    }

                    builder.addUpdate(update);
                    // The share root is nobody's child, so it is kept out of childMap.
                    if (!update.getItem().sameItemId(desc.getRootVersionable())) {
                        builder.updateChildren(update);
                    }
                    if (!needHashes && !transformsContentsSet) {
                        continue;
                    }
                    if (update.getOptionalContent() != null) {
                        // Content is downloaded only if contents are transformed or the content
                        // manager converts delimiters for this file; otherwise the repository hash
                        // is already the local hash.
                        if (transformsContentsSet || contentManager.convertDelimitersDuringRetrieval(update.getOptionalContent())) {
                            InverseFileItemInfo oldInfo = cfa.getItemInfo(update.getItem(), component, connection, false);
                            // With an unchanged state, getHash will return the stored hash, so no
                            // download is queued and the count is decremented instead.
                            if (oldInfo != null && update.afterState().sameStateId(oldInfo.getVersionableHandle())) {
                                contentSession.decrementTransferCount(1L);
                            } else {
                                contentSession.retrieveContent((IFileItemHandle) update.afterState(),
                                    update.getOptionalContent(), builder);
                            }
                        } else {
                            contentSession.decrementTransferCount(1L);
                        }
                    } else {
                        // No content to fetch
                        contentSession.decrementTransferCount(1L);
                    }
                }
                Map<UUID, FileAreaUpdate> inTree = builder.getInTree();
                if (needHashes || transformsContentsSet) {
                    // Waits for all queued downloads so that fetchedHashes, failedFetches and
                    // deletedContent are complete before they are read.
                    contentSession.join();
                    for (FileAreaUpdate update : inTree.values()) {
                        if (update.getOptionalContent() == null) {
                            // Directories and symbolic links don't have content
                            continue;
                        }
                        InverseFileItemInfo oldInfo = cfa.getItemInfo(update.getItem(), component, connection, false);
                        // Force the hash into place
                        builder.getHash(update, oldInfo);
                    }
                    // Failed items leave inTree, so a parent's stored remote child whose fetch
                    // failed is then handled by the prune step like an item no longer in the tree.
                    if (builder.hasFailedFetches()) {
                        for (UUID uuid : builder.failedFetches) {
                            inTree.remove(uuid);
                        }
                    }
                }

                // Remote children, from existing metadata, whose ids are not in inTree; the prune
                // loop removes them.
                List<IVersionableHandle> deletedItems = new ArrayList<IVersionableHandle>();
                // One unit per update, each subdivided into 100 for path lookup and metadata
                // writes.
                SubMonitor subProgress = progress.newChild(25);
                subProgress.setWorkRemaining(updates.size());
                ISharingMetadata md = cfa.internalGetMetadata();
                for (FileAreaUpdate update : updates) {
                    SubMonitor subSubProgress = subProgress.newChild(1);
                    subSubProgress.setWorkRemaining(100);
                    if (filteredItems.contains(update.getItem().getItemId())) {
                        continue;
                    }
                    // get current info and local location
                    InverseFileItemInfo oldInfo = cfa.getItemInfo(update.getItem(), component, connection,
                        false);
                    IRelativeLocation localPath = cfa.getLocalPathFor(update.getItem(), component,
                        connection, subSubProgress.newChild(33));
                    Map<String, IVersionableHandle> children = builder.getChildren(update);
                    IVersionableHandle item = update.afterState();
                    IFolderHandle parent = update.getDestinationParent();
                    String name = update.getName();

                    // Folders keep these defaults: no hash and -1 for every length and count.
                    ContentHash hash = null;
                    long size = -1L;
                    FileLineDelimiter originalLineDelimiter = null;
                    String originalContentType = null;
                    ExternalLinks originalExternalLinks = null;
                    ContentHash predecessorHintHash = null;
                    long sizeInRepo = -1L;
                    String encoding = null;
                    ContentHash hashInRepo = null;
                    long numLineDelimiters = -1L;

                    if (update.getOptionalContent() != null) {
                        size = update.getOptionalContent().getEstimatedConvertedLength();
                        hash = builder.getHash(update, oldInfo);
                        // A null hash means the content fetch failed. The item is left without new
                        // metadata, and the configuration state is later marked not current.
                        if (hash == null) {
                            continue;
                        }
                        originalLineDelimiter = update.getOptionalContent().getLineDelimiter();
                        originalContentType = update.getContentType();
                        originalExternalLinks = update.getLinkInfo();

                        FileContent content = (FileContent) update.getOptionalContent();
                        predecessorHintHash = content.getPredecessorHintHash();
                        sizeInRepo = content.getSize();
                        encoding = content.getCharacterEncoding();
                        hashInRepo = content.getHash();
                        numLineDelimiters = content.getLineDelimiterCount();
                    } else if (update.getItem() instanceof ISymbolicLinkHandle) {
                        try {
                            String target = update.getLinkTarget();
                            String targetInLocalForm = ((Shareable) share.getShareable()).getFileStorage().convertTargetIntoLocalForm(target);
                            hash = CopyFileArea.getLinkHash(targetInLocalForm);
                            hashInRepo = CopyFileArea.getLinkHash(target);
                        } catch (IOException e) {
                            otherErrors.add(FileSystemStatusUtil.getStatusFor(e));
                            continue;
                        }
                    }
                    InverseFileItemInfo newInfo;
                    // A known item keeps its local-side state (local name, and local parent except
                    // at the root) and takes its remote side from the update.
                    if (oldInfo != null) {
                        boolean changed;
                        long modStamp;
                        boolean movedOrRenamed;
                        boolean useOldContentInfo;
                        IFolderHandle localParent = oldInfo.getLocalParent();
                        // A share root with no local or remote parent takes the update's parent as
                        // its local parent. It is counted as moved only if its name differs from
                        // its local name, and its content info comes from the update rather than
                        // the old metadata.
                        if (localParent == null && item.sameItemId(desc.getRootVersionable()) && oldInfo.getParent() == null) {
                            localParent = parent;
                            movedOrRenamed = !name.equals(oldInfo.getLocalName());
                            useOldContentInfo = false;
                        } else {
                            movedOrRenamed = oldInfo.isLoadedWithAnotherName();
                            useOldContentInfo = true;
                        }

                        // A new hash or size marks the content as changed, and the stamp is set to
                        // -1. For example, old hash H and size 10 against new hash H and size 12
                        // gives changed. If both match, the old changed flag and check stamp are
                        // kept.
                        if (hash != null) {
                            if (!hash.equals(oldInfo.getHash()) || size != oldInfo.getContentLength()) {
                                // The test for oldInfo.getLocalName() != null is
                                // that in the case of a newly pended but unsaved file, we
                                // don't want to say that the contents have been updated upon
                                // clearing of pending changes (until a real save occurs)
                                changed = oldInfo.getLocalName() != null;
                                modStamp = -1;
                            } else {
                                changed = oldInfo.isContentChanged();
                                modStamp = oldInfo.getLastContentChangeCheckStamp();
                            }
                        } else {
                            // Folders, and links without a computed hash, never count as
                            // content-changed.
                            changed = false;
                            modStamp = -1;
                        }

                        // Merges the update's properties with the local original, changed and
                        // removed properties, so local property edits carry over.
                        MetadataProperties properties = new MetadataProperties(
                            update.getMetadataProperties(),
                            new MetadataProperties(
                                oldInfo.getOriginalProperties(),
                                oldInfo.getChangedProperties(),
                                oldInfo.getRemovedProperties()));

                        // Each pair of fields holds a current value (old metadata when
                        // useOldContentInfo is true) followed by the repository value from the
                        // update.
                        newInfo = new InverseFileItemInfo(item, changed, modStamp, parent, name, movedOrRenamed,
                            children, localParent, oldInfo.getLocalName(), hash, size, originalLineDelimiter,
                            useOldContentInfo ? oldInfo.getLineDelimiter() : originalLineDelimiter,
                            originalContentType,
                            useOldContentInfo ? oldInfo.getContentType() : originalContentType,
                            predecessorHintHash, sizeInRepo, encoding, hashInRepo, numLineDelimiters,
                            useOldContentInfo ? oldInfo.isExecutable() : update.isExecutable(), update.isExecutable(),
                            useOldContentInfo ? oldInfo.isDirectoryLink() : update.isDirectoryLink(), update.isDirectoryLink(),
                            properties.getOriginalProperties(), properties.getRemovedProperties(), properties.getChangedProperties(),
                            useOldContentInfo ? oldInfo.getExternalLinks() : originalExternalLinks, originalExternalLinks);
                        // Also indexes the new info by local path when the item is on disk, so
                        // path lookups see the update.
                        if (localPath != null) {
                            md.setFileItemInfo(localPath, newInfo);
                            subSubProgress.worked(33);
                        }
                        // Any old remote child not in the new tree is queued for removal.
                        for (IVersionableHandle h : oldInfo.getRemoteChildren().values()) {
                            if (!inTree.containsKey(h.getItemId())) {
                                deletedItems.add(h);
                            }
                        }
                    } else {
                        // A new item has no local parent or name, no content change and no removed
                        // or changed properties.
                        newInfo = new InverseFileItemInfo(item, false, -1L, parent, name, false, children,
                            null, null, hash, size, originalLineDelimiter, originalLineDelimiter,
                            originalContentType, originalContentType, predecessorHintHash, sizeInRepo, encoding,
                            hashInRepo, numLineDelimiters, update.isExecutable(), update.isExecutable(), update.isDirectoryLink(), update.isDirectoryLink(),
                            update.getMetadataProperties(), Collections.EMPTY_SET, Collections.EMPTY_MAP,
                            originalExternalLinks, originalExternalLinks);
                    }
                    subSubProgress.setWorkRemaining(33);
                    // Stores the info by item id, the index consulted through getItemInfo.
                    md.setFileItemInfo(item, component, connection, newInfo, subSubProgress.newChild(1));
                    subSubProgress.done();
                }
                subProgress.done();
                /*
                 * Now we have done everything we need to do. We might have
                 * left some dead "leaf" nodes behind, we want to clean up
                 * along the way.
                 */
                subProgress = progress.newChild(9);
                // Processes the queue last-in first-out, and it grows as removed folders queue
                // their own missing children. Each item's metadata is removed. A local copy stays
                // tracked under a newly generated handle of the same item type, with no remote
                // parent, name or hash.
                while (!deletedItems.isEmpty()) {
                    // The remaining work is recomputed on every turn because the queue size
                    // changes.
                    subProgress.setWorkRemaining(deletedItems.size() + 1);
                    SubMonitor subSubProgress = subProgress.newChild(1);
                    subSubProgress.setWorkRemaining(100);
                    IVersionableHandle deleted = deletedItems.remove(deletedItems.size() - 1);
                    IRelativeLocation localPath = cfa.getLocalPathFor(deleted, component, connection,
                        subSubProgress.newChild(24));
                    // Storing null removes the item's metadata and returns the info it had, which
                    // supplies the local state copied below.
                    InverseFileItemInfo oldInfo = md.setFileItemInfo(deleted, component, connection, null,
                        subSubProgress.newChild(1));
                    subSubProgress.worked(25);
                    if (localPath != null) {
                        IVersionableHandle newHandle = (IVersionableHandle) oldInfo
                            .getVersionableHandle().getItemType().createItemHandle(UUID.generate(), null);
                        InverseFileItemInfo newInfo = new InverseFileItemInfo(newHandle, false, -1L, null,
                            null, false, Collections.<String, IVersionableHandle> emptyMap(),
                            oldInfo.getLocalParent(), oldInfo.getLocalName(), null, -1L, null,
                            oldInfo.getLineDelimiter(), null, oldInfo.getContentType(), null, -1L, null, null,
                            -1L, oldInfo.isExecutable(), false, oldInfo.isDirectoryLink(), false,
                            Collections.EMPTY_MAP, Collections.EMPTY_SET, new MetadataProperties(oldInfo.getOriginalProperties(), oldInfo.getChangedProperties(), oldInfo.getRemovedProperties()).getCurrentProperties(), oldInfo.getExternalLinks(), null);
                        md.setFileItemInfo(localPath, newInfo);
                        subSubProgress.worked(12);
                        md.setFileItemInfo(newHandle, component, connection, newInfo, subSubProgress
                            .newChild(1));
                        subSubProgress.worked(13);

                        // Children of a removed folder are re-pointed to the new handle as their
                        // local parent, so their local location still resolves.
                        if (oldInfo.isFolder()) {
                            IShareable shareable = new Shareable(share.getSandbox(), localPath,
                                ResourceType.FOLDER);
                            Map<StringWrapper, FileItemInfo> childInfos = cfa.getChildInfos(
                                shareable.getLocalPath(), subSubProgress.newChild(5));
                            IFolderHandle parent = (IFolderHandle) newHandle;
                            subSubProgress.setWorkRemaining(childInfos.size());
                            for (FileItemInfo childInfo : childInfos.values()) {
                                InverseFileItemInfo inverseInfo = cfa.getItemInfo(childInfo
                                    .getVersionableHandle(), component, connection, true);
                                // Copies every field of the child's info unchanged except the
                                // local parent.
                                InverseFileItemInfo newChildInfo = new InverseFileItemInfo(inverseInfo
                                    .getVersionableHandle(), inverseInfo.isContentChanged(), inverseInfo
                                    .getLastContentChangeCheckStamp(), inverseInfo.getParent(), inverseInfo
                                    .getName(), inverseInfo.isLoadedWithAnotherName(), inverseInfo
                                    .getRemoteChildren(), parent, inverseInfo.getLocalName(), inverseInfo
                                    .getHash(), inverseInfo.getContentLength(), inverseInfo
                                    .getOriginalLineDelimiter(), inverseInfo.getLineDelimiter(), inverseInfo
                                    .getOriginalContentType(), inverseInfo.getContentType(), inverseInfo
                                    .getStoredPredecessorHintHash(), inverseInfo.getStoredSize(), inverseInfo
                                    .getStoredEncoding(), inverseInfo.getStoredHash(), inverseInfo
                                    .getStoredNumLineDelimiters(), inverseInfo.isExecutable(), inverseInfo
                                    .isOriginalExecutable(), inverseInfo.isDirectoryLink(), inverseInfo
                                    .isOriginalDirectoryLink(), inverseInfo.getOriginalProperties(),
                                    inverseInfo.getRemovedProperties(), inverseInfo.getChangedProperties(),
                                    inverseInfo.getExternalLinks(), inverseInfo.getOriginalExternalLinks());
                                md.setFileItemInfo(newChildInfo.getVersionableHandle(), component,
                                    connection, newChildInfo, subSubProgress.newChild(1));
                                subSubProgress.worked(1);
                            }
                        }
                    }
                    // The removed item's own remote children that are not in the tree are queued
                    // too, so whole vanished subtrees are cleared.
                    for (IVersionableHandle h : oldInfo.getRemoteChildren().values()) {
                        if (!inTree.containsKey(h.getItemId())) {
                            deletedItems.add(h);
                        }
                    }
                    subSubProgress.done();
                }

                subProgress.done();
                // A failed fetch sets the configuration state to TIME_NONE so the share is not
                // recorded as up to date; otherwise the tree's configuration state is stored.
                if (builder.hasFailedFetches()) {
                    // Mark this as not current
                    cfa.setConfigurationState(connection, component, share.getPath(), ISyncTime.TIME_NONE, progress
                        .newChild(1));
                } else {
                    cfa.setConfigurationState(connection, component, share.getPath(), ISyncTime.FACTORY.createFrom(tree.getConfigurationState()), progress
                        .newChild(1));
                }
                // Recomputes local changes against the metadata just written.
                refreshChanges(share, progress.newChild(24));
                // When other errors exist, the session's errors are added to them and all are
                // thrown together below. Otherwise the session's errors are passed on alone.
                if (needHashes || transformsContentsSet) {
                    if (!otherErrors.isEmpty()) {
                        for (IStatus status : contentSession.getErrorStatus()) {
                            otherErrors.add(status);
                        }
                    } else {
                        throwAppropriateException(Messages.SynchronizeOperation_1, contentSession.getErrorStatus());
                    }
                }
                // Symbolic-link failures and any session errors end up here; deleted-content
                // statuses are filtered out in throwAppropriateException.
                if (!otherErrors.isEmpty()) {
                    // If we got here, then we want to throw something. If all we have is "Versioned content deleted" then we don't really consider it
                    // an error to report
                    throwAppropriateException(Messages.SynchronizeOperation_1, otherErrors.toArray(new IStatus[otherErrors.size()]));
                }
            } finally {
                CFALockUtil.endBatching(rule, progress.newChild(1));
            }
        } finally {
            Job.getJobManager().endRule(trackingRule);
            progress.done();
        }
    }

    /**
     * Drops statuses whose exception is VersionedContentDeleted and passes the rest to
     * RepositoryUtils. The array is rebuilt only when something was dropped.
     */
    private void throwAppropriateException(String errorMsg, IStatus[] statuses) throws FileSystemException {
        List<IStatus> filteredStatuses = new ArrayList<IStatus>(statuses.length);
        int count = 0;
        for (IStatus status : statuses) {
            if (status.getException() instanceof VersionedContentDeleted) {
                // Filter out because we know the content is there -- it's just deleted in this
                // workspace
                ;
            } else {
                filteredStatuses.add(status);
            }
        }
        if (statuses.length != filteredStatuses.size()) {
            statuses = filteredStatuses.toArray(new IStatus[filteredStatuses.size()]);
        }

        RepositoryUtils.throwAppropriateException(errorMsg, statuses);
    }

    /**
     * Refreshes the cached storage for the whole share subtree with change monitoring turned off,
     * turning it back on in a finally block even if the refresh fails. It then has the local
     * change manager recompute changes, splitting progress 40 to 60.
     */
    private static void refreshChanges(IShare share, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Shareable rootShareable = (Shareable) share.getShareable();

        SharingManager shMgr = SharingManager.getInstance();
        shMgr.disableChangeMonitoring();
        try {
            rootShareable.getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, progress.newChild(40));
        } finally {
            shMgr.enableChangeMonitoring();
        }

        ILocalChangeManager changeManager = shMgr.getLocalChangeManager();
        ((LocalChangeManager) changeManager).refreshChanges(rootShareable, progress.newChild(60));
    }
}
