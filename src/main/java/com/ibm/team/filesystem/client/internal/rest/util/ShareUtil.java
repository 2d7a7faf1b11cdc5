/*
 * Runs a share operation built from REST parameters and gathers its outcome into a ShareResultDTO.
 * share builds a dilemma handler whose overlap and multiple-sandbox callbacks write DTOs into the
 * shared result. Its encoding, line-delimiter, link and predecessor callbacks go to a commit
 * dilemma handler, and its backup and deleted-content callbacks go to a sandbox update helper.
 * prepareShareRequest queues each request on the operation. When ignore rules are supplied, it
 * first deletes existing .jazzignore files under the shared items through purgeIgnoresBeforeShare
 * and visit, then adds the validated rules. The operation runs only after every request is
 * prepared, and committed change sets are read from it once it returns.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxShare;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareOverlap;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShareRequest;
import com.ibm.team.filesystem.common.internal.rest.client.share.FilesystemRestClientDTOshareFactory;
import com.ibm.team.filesystem.common.internal.rest.client.share.MultipleSandboxShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareOverlapDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareResultDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ShareUtil {
    public static ShareResultDTO share(ParmsShare parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // Progress is split 10/10/80: 10 for translating overlap dilemmas, 10 for preparing the
        // requests and 80 for running the operation.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        // Created before the handler so the anonymous class can capture it and report progress
        // while translating overlaps during the run.
        final SubMonitor dilemmaMonitor = subMonitor.newChild(10);
        // The result is filled in two stages: by the handler callbacks while the operation runs,
        // and by the cancellation flag and committed change sets afterwards.
        final ShareResultDTO result = FilesystemRestClientDTOshareFactory.eINSTANCE.createShareResultDTO();

        SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma());
        // Returns 0 for every out-of-sync dilemma and reports that all out-of-sync shares are
        // ignored. The same instance goes to the commit handler and is returned by the share
        // handler, so both paths behave alike.
        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = new OutOfSyncDilemmaHandler() {
            @Override
            public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
                return 0;
            }

            @Override
            public boolean willIgnoreAllSharesOutOfSync() {
                return true;
            }
        };
        // Wraps the caller's commit handler so commit dilemmas are recorded in the result's commit
        // dilemma DTO, and shares the sandbox update handler and out-of-sync behaviour with it.
        CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.commitDilemmaHandler, result.getCommitDilemma(), parms.sandboxUpdateDilemmaHandler,
                result.getSandboxUpdateDilemma(), null, null, outOfSyncDilemmaHandler);

        // create dilemma handler
        ShareDilemmaHandler shareDilemmaHandler = new ShareDilemmaHandler() {
            @Override
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return outOfSyncDilemmaHandler;
            }

            @Override
            public int overlappingShareRequests(Collection<? extends IShareOverlap> projectShares) {
                // Resets the captured monitor to one unit per overlap, so three overlaps give each
                // translation a third of the 10 units.
                dilemmaMonitor.setWorkRemaining(projectShares.size());

                for (IShareOverlap overlap : projectShares) {
                    // Every overlap is recorded for the caller, and the fixed value 0 is returned
                    // to the operation whatever the overlaps contain.
                    result.getShareOverlaps().add(translateShareOverlap(overlap, dilemmaMonitor.newChild(1)));
                }

                return 0;
            }

            @Override
            public int multipleSandboxesForConfigurations(Collection<? extends IMultipleSandboxShare> multipleSandboxesForShares) {
                for (IMultipleSandboxShare multiSandboxShare : multipleSandboxesForShares) {
                    result.getMultipleSandboxShares().add(translateMultipleSandboxShare(multiSandboxShare));
                }
                // The answer comes from the caller's parameters; this method only records which
                // shares were affected.
                return parms.getMultipleSandboxDirection();
            }

            private MultipleSandboxShareDTO translateMultipleSandboxShare(IMultipleSandboxShare multiSandboxShare) {
                MultipleSandboxShareDTO multipleSandboxShare = FilesystemRestClientDTOshareFactory.eINSTANCE.createMultipleSandboxShareDTO();

                IConfigurationDescriptor configuration = multiSandboxShare.getConfiguration();
                // Only the two known descriptor types are translated; any other descriptor leaves
                // the DTO's configuration unset.
                if (configuration instanceof ConfigurationFacade) {
                    multipleSandboxShare.setConfiguration(CoreUtil.translateConfigurationDescriptor((ConfigurationFacade) configuration));
                } else if (configuration instanceof ConfigurationDescriptor) {
                    multipleSandboxShare.setConfiguration(CoreUtil.translateConfigurationDescriptor((ConfigurationDescriptor) configuration));
                }

                for (ISandbox sandbox : multiSandboxShare.getSandboxes()) {
                    // Sandboxes are identified in the DTO by their root as an OS-specific path
                    // string.
                    multipleSandboxShare.getSandboxes().add(sandbox.getRoot().toOSString());
                }

                for (IShareable shareRoot : multiSandboxShare.getShareables()) {
                    multipleSandboxShare.getRoots().add(CoreUtil.translateShareable(shareRoot));
                }

                return multipleSandboxShare;
            }

            private ShareOverlapDTO translateShareOverlap(IShareOverlap overlap, IProgressMonitor monitor) {
                // One progress unit per overlapping share, since each translation gets its own
                // child monitor.
                SubMonitor overlapMonitor = SubMonitor.convert(monitor, overlap.getOverlappingShares().size());
                ShareOverlapDTO shareOverlap = FilesystemRestClientDTOshareFactory.eINSTANCE.createShareOverlapDTO();

                ITeamRepository teamRepository = overlap.getConnection().teamRepository();

                shareOverlap.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
                shareOverlap.setRepositoryURL(teamRepository.getRepositoryURI());
                // The workspace is identified by the UUID of the connection's context handle, and
                // the component by its own item UUID.
                shareOverlap.setWorkspaceItemId(overlap.getConnection().getContextHandle().getItemId().getUuidValue());
                shareOverlap.setComponentItemId(overlap.getComponent().getItemId().getUuidValue());
                shareOverlap.setRoot(CoreUtil.translateShareable(overlap.getShareRoot()));

                for (IShareable shareable : overlap.getOverlappingShareRoots()) {
                    shareOverlap.getOverlappingRoots().add(CoreUtil.translateShareable(shareable));
                }

                for (IShare share : overlap.getOverlappingShares()) {
                    shareOverlap.getOverlappingShares().add(CoreUtil.translateShare(share, overlapMonitor.newChild(1)));
                }

                return shareOverlap;
            }

            @Override
            public int encodingErrors(Collection<? extends IEncodingUploadFailure> failedUploads, IProgressMonitor monitor) {
                // Upload and link dilemmas are handled exactly as during a commit, so their
                // answers land in the result's commit dilemma.
                return commitDilemmaHandler.encodingErrors(failedUploads, monitor);
            }

            @Override
            public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedFiles, IProgressMonitor monitor) throws FileSystemException {
                return commitDilemmaHandler.lineDelimiterErrors(failedFiles, monitor);
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                // Backup decisions come from the sandbox update helper, which records into the
                // result's sandbox update dilemma.
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public void linkWarnings(boolean anyBrokenLinks, boolean anyNonInteroperableLinks, IShareable[] shareables, String[] targets, Boolean[] directoryLinks, Boolean[] broken,
                    Boolean[] nonInteroperable) {
                commitDilemmaHandler.linkWarnings(anyBrokenLinks, anyNonInteroperableLinks, shareables, targets, directoryLinks, broken, nonInteroperable);
            }

            @Override
            public int predecessorContentDeletedErrors(Collection<IShareable> failedUploads) {
                return commitDilemmaHandler.predecessorContentDeletedErrors(failedUploads);
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
                // delegate to the sandbox update dilemma logic
                return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }
        };

        // Preparation sits outside the try, so its exceptions propagate; only cancellation of the
        // run itself is caught.
        IShareOperation shareOperation = prepareShareRequest(parms, shareDilemmaHandler, subMonitor.newChild(10));

        try {
            // perform the shares
            shareOperation.run(subMonitor.newChild(80));
        } catch (OperationCanceledException e) {
            // Cancellation is reported through the result instead of being rethrown, so any
            // overlaps recorded so far and the committed change sets are still returned.
            result.setCancelled(true);
        }

        // Read after the run, even when it was cancelled, and stored as UUID strings.
        for (IChangeSetHandle changeSetHandle : shareOperation.getCommittedChangeSets()) {
            result.getChangeSetsCommitted().add(changeSetHandle.getItemId().getUuidValue());
        }

        return result;
    }

    private static IShareOperation prepareShareRequest(ParmsShare parms, ShareDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        // The operation calls back into the dilemma handler while it runs.
        IShareOperation op = IOperationFactory.instance.getShareOperation(dilemmaHandler);

        op.checkInNewShareChildren(parms.checkInNewShareChildren);

        // One unit per request. Each request's child is scaled to 60: 10 for the workspace, 10 for
        // the share and 10 for purging, plus 1, 1 and 8 for ignore rules. That is 40, and done()
        // consumes the remaining 20.
        SubMonitor requestsMonitor = SubMonitor.convert(monitor, parms.shareRequests.length);
        for (ParmsShareRequest request : parms.shareRequests) {
            SubMonitor subMonitor = SubMonitor.convert(requestsMonitor.newChild(1), 60);
            IWorkspaceConnection workspace = request.workspace.getWorkspaceConnection(subMonitor.newChild(10));
            // The sandbox is looked up from its absolute path in the request.
            ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(request.sandboxPath)), false);
            List<IRelativeLocation> itemsToShare = new ArrayList<IRelativeLocation>(request.itemsToShare.length);
            for (String itemRelativePath : request.itemsToShare) {
                // Item paths become segment arrays relative to the sandbox, e.g. "proj/src"
                // becomes ["proj", "src"].
                itemsToShare.add(new RelativeLocation(new Path(itemRelativePath).segments()));
            }

            String segments[];
            // A null or blank path, e.g. "  ", gives no segments; "a/b" gives ["a", "b"].
            if (request.newFolderPath == null || request.newFolderPath.trim().length() == 0) {
                segments = new String[0];
            } else {
                segments = new Path(request.newFolderPath).segments();
            }

            IComponentHandle component = request.getComponentHandle();
            // Without a component handle the share targets a component by name. With one, the
            // given change set and parent folder in that existing component are used.
            if (component == null) {
                op.share(workspace, request.componentName, segments, sandbox, itemsToShare, parms.overwrite.booleanValue(), subMonitor.newChild(10));
            } else {
                IChangeSetHandle changeSet = request.getChangeSetHandle();
                IFolderHandle parentFolder = request.getParentFolderHandle();
                op.share(workspace, changeSet, component, parentFolder, segments, sandbox, itemsToShare, parms.overwrite.booleanValue(), subMonitor.newChild(10));
            }

            // A null rule array skips ignore handling entirely. An empty array still purges
            // existing .jazzignore files but adds no rules.
            if (request.ignoreRules != null) {
                purgeIgnoresBeforeShare(request, subMonitor.newChild(10));
                if (request.ignoreRules.length > 0) {
                    // The provider registered as "default" must be a DefaultIgnoreProvider for
                    // this cast to succeed.
                    DefaultIgnoreProvider provider = (DefaultIgnoreProvider)IgnoreManager.getInstance().getIgnoreProvider("default", subMonitor.newChild(1));

                    // Rules are checked against the target workspace and component before any is
                    // added.
                    IgnoresUtil.ValidatedIgnoreRuleList validatedRules = IgnoresUtil.validateIgnoreRuleList(workspace, component,
                            provider, request.ignoreRules,
                            subMonitor.newChild(1));

                    SubMonitor ignoreMonitor = SubMonitor.convert(subMonitor.newChild(8), validatedRules.rules.size());

                    for (IgnoreRule rule : validatedRules.rules) {
                        try {
                            // Each rule gets one unit of the 8, scaled by the number of validated
                            // rules.
                            provider.addIgnoreRule(rule, ignoreMonitor.newChild(1));
                        } catch (FileSystemException e) {
                            // The first failing rule aborts preparation with its pattern in the
                            // message; rules added before it are not removed.
                            throw new TeamRepositoryException(NLS.bind(Messages.ShareUtil_FAILURE_CREATING_IGNORE_RULE, rule.getMatcher().getPattern()), e);
                        }
                    }
                    ignoreMonitor.done();

                    // clear caches between ignore file processing requests
                    provider.clearFileCache();
                }
            }

            // Consumes whatever part of the 60 units the request did not use, e.g. the 30 ignore
            // units when ignoreRules is null.
            subMonitor.done();
        }

        return op;
    }

    private static void purgeIgnoresBeforeShare(ParmsShareRequest request, SubMonitor mon) throws TeamRepositoryException {
        // Two units per shared item: one for scanning its tree and one for deleting what was
        // found.
        mon = SubMonitor.convert(mon, request.itemsToShare.length * 2);

        int count = 1;
        for (String relativeShareRoot : request.itemsToShare) {
            // purge all .jazzignore files from the shared content
            File shareRoot = new Path(request.sandboxPath).append(relativeShareRoot).toFile();
            // count is 1-based and increases per item, giving messages such as item 2 of 3.
            mon.setTaskName(NLS.bind(Messages.ShareUtil_PURGING_IGNORES_FROM_PROJECT, new Object[] {shareRoot, count++, request.itemsToShare.length}));

            LinkedList<File> toDelete = new LinkedList<File>();
            // Files are collected first and deleted afterwards, so the tree is not modified while
            // listFiles walks it.
            visit(shareRoot, toDelete, mon.newChild(1));
            SubMonitor deleteMon = mon.newChild(1);
            // One unit per file to delete; an empty list leaves this child with no work.
            deleteMon.setWorkRemaining(toDelete.size());

            for (File staleIgnoreFile : toDelete) {
                deleteMon.subTask(NLS.bind(Messages.ShareUtil_DELETING_IGNORE_FILE, staleIgnoreFile.getAbsolutePath()));

                // A failed delete aborts the whole share preparation. Files already deleted stay
                // deleted, and later items are not processed.
                if (!staleIgnoreFile.delete()) {
                    throw new TeamRepositoryException(NLS.bind(Messages.ShareUtil_FAILED_TO_PURGE_IGNORES, staleIgnoreFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Walks depth-first and appends every entry named .jazzignore to toDelete. It does not look
     * inside a matching entry.
     */
    private static void visit(File file, LinkedList<File> toDelete, IProgressMonitor monitor) throws TeamRepositoryException {
        // The match is by name alone and happens before the file store is consulted.
        if (file.getName().equals(".jazzignore")) {
            toDelete.add(file);
            return;
        }

        // One unit goes to fetching file info; the remainder is then reset to the number of
        // children.
        SubMonitor visitMonitor = SubMonitor.convert(monitor, 100);

        IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(file.getAbsolutePath()));
        try {
            IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, visitMonitor.newChild(1));
            // do not descend into symbolic links
            if (!fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
                File children[] = file.listFiles();
                // listFiles returns null for plain files and unreadable directories, so recursion
                // stops there.
                if (children != null) {
                    visitMonitor.setWorkRemaining(children.length);
                    for (File child : children) {
                        visit(child, toDelete, visitMonitor.newChild(1));
                    }
                }
            }
        } catch (CoreException e) {
            // A failure to fetch file info aborts the whole walk, with the failing path in the
            // message.
            throw new TeamRepositoryException(NLS.bind(Messages.ShareUtil_0, file.getAbsolutePath()), e);
        }
    }
}
