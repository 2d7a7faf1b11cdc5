package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.IShareableVisitor;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.SilentProgressMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.ContentManager;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An update mutator which uses updates to modify the copy file area
 */
@SuppressWarnings("restriction")
public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {
    private static final String COLLISION_RENAME = "#jazz"; //$NON-NLS-1$

	/**
	 * The update report being applied; execute splits it into an UpdateOrder, and
	 * refreshFileAttributes reads its adds, modifies and moves again after the metadata is
	 * written.
	 */
	private final FileAreaUpdateReport2 updates;
	protected final ITeamRepository repository;
	protected final IConnection connection;
	/**
	 * Resolved workspace handle for a workspace connection, or the baseline handle for a baseline
	 * connection; copy file area lookups are keyed by it, and shares of any other connection are
	 * ignored.
	 */
	protected final IContextHandle connectionHandle;
	/**
	 * A private set copy of the caller's copy file areas; only shares in these areas are scanned,
	 * and only these areas get their configuration and workspace component states changed at the
	 * end.
	 */
	private final Set<ICopyFileArea> copyFileAreasToUpdate;
	/**
	 * May be null; DownloadHandler only reports download starts when it is set.
	 */
	protected final IDownloadListener downloadMonitor;
	/**
	 * Session through which file contents are fetched; internalExecute creates it and joins it
	 * before reading results, and doDilemmaHandling replaces it with a second session for encoding
	 * retries.
	 */
	protected IFileContentManagerSession contentSession;
	/**
	 * One-entry cache for isComponentShared, holding the answer for the component tested last.
	 */
	private boolean lastComponentSharedResult;
	private IComponentHandle lastComponentShareTested;
	/**
	 * Set through setExpandKeywords; when true, sharing descriptors created here carry a client
	 * data entry asking for keyword expansion.
	 */
	private boolean expandKeywords;
	/**
	 * Per copy file area root and per configuration, the item ids whose local storage must be left
	 * untouched; skipUpdate reads it, setSkipStoreContent replaces it and addUpdateToSkip extends
	 * it.
	 */
	private Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> toSkip = NewCollection.hashMap();
	/**
	 * Shares whose local state no longer matches the repository; they get an unknown configuration
	 * state at the end, are removed from newShares, and any entry makes reportErrorsAsException
	 * throw a combined status.
	 */
	private final Set<ShareReference> inconsistentShares = NewCollection.hashSet();
	/**
	 * Shares created by this update; updateConfigStatesAndWCState gives each the configuration
	 * time of its component's after state, unless the share is also inconsistent.
	 */
	private final Set<ShareReference> newShares = NewCollection.hashSet();
	/**
	 * Component state summaries before the update, keyed by component item id;
	 * getBeforeConfigState reads them to judge whether a moved share was current.
	 */
	private final Map<UUID, IComponentStateSummary> componentStatesBefore;
	/**
	 * Component state summaries after the update, keyed by component item id; their components are
	 * the ones that get local change recorders and final states.
	 */
	private final Map<UUID, IComponentStateSummary> componentStatesAfter;
	/** 
	 * Maps copy file area -> component -> parent -> set of paths of that parent in the copy file area.
	 * The parent may be null for root folders.
	 * Per copy file area, maps a component id to the parent folder id of each share root
	 * and the relative paths of the parents of those shares.
	 */
	private Map<ICopyFileArea, Map<UUID, Map<UUID, Set<IRelativeLocation>>>> shareParents;
	/**
	 * Per copy file area and component item id, the updates that found no local place;
	 * verifyUpdatesOutsideShares decides which of them lie below a loaded share and must be
	 * reported.
	 */
	private final Map<ICopyFileArea, Map<UUID, List<FileAreaUpdate>>> failedUpdates;
	/** 
	 * Updates per copy file area whose subtrees are fetched and loaded at the end of the update.
	 */
	private final Map<ICopyFileArea, List<FileAreaUpdate>> missingSource;
	/**
	 * Information about which copy file areas may update a particular component.
	 * The key is the component id.  The value is a list of copy file areas.
	 */
	private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
	/**
	 * Backup helper driven by the backup dilemma handler; storage deletes, link retargeting,
	 * forced backups before downloads and local change replay all go through it.
	 */
	private final Shed shed;
	/**
	 * Ordered view of the updates, built at the start of execute; methods that ask it about moved
	 * or deleted items can only run after that.
	 */
	private UpdateOrder updateInfo;
	/**
	 * Raw item reports passed unchanged into the UpdateOrder.
	 */
	private final Collection<IItemUpdateReport> rawUpdates;
	/**
	 * Never null: the constructor falls back to the default handler.
	 */
	private final UpdateDilemmaHandler problemHandler;
	/**
	 * Full components fetched by getFullComponent, keyed by item id, so getFullComponent fetches
	 * each one from the repository at most once per operation.
	 */
	private final Map<UUID, IComponent> componentCache = NewCollection.hashMap();
	/**
	 * Created only when local changes are preserved, and then holds a recorder only for copy file
	 * areas and components with a conflict tracker; null otherwise, so callers must handle a
	 * missing recorder.
	 */
	private Map<ICopyFileArea, Map<UUID, LocalChangeRecorder>> localChangeRecorders;
	/**
	 * Only created when at least one share loads with keyword expansion; DownloadHandler hands it
	 * out only for downloads flagged to expand keywords.
	 */
	private IKeywordExpansionContext keywordExpansionContext;
	/**
	 * Filled lazily by calculateShareParents with the shares per copy file area that load with
	 * keyword expansion; stays null when there are none.
	 */
	private Map<ICopyFileArea, Map<IRelativeLocation, IShare>> sharesWithExpandedKeywords;
	/**
	 * Null unless trace logging was enabled when the mutator was built; logTraceInfo and
	 * isTraceLoggingEnabled both check it.
	 */
	private final Log traceLog;

	/**
	 * Pairs a component with a share so the same share can be tracked in a hash set; two
	 * references are equal when their component item ids match and their shares have equal full
	 * paths, even when the IShare objects differ, which is what lets
	 * newShares.removeAll(inconsistentShares) work. The share must be non-null.
	 */
	private static class ShareReference {
		protected IComponentHandle component;
		protected IShare share;
		
		public ShareReference(IComponentHandle component, IShare share) {
			this.component = component;
			this.share = share;
		}
		
		@Override
        public int hashCode() {
		    final int prime = 31;
		    int result = 1;
		    // Combines the component item id and the share's full path with the usual multiplier
		    // of 31, matching exactly the fields equals compares.
		    result = prime * result + ((component == null) ? 0 : component.getItemId().hashCode());
		    result = prime * result + ((share.getFullPath() == null) ? 0 : share.getFullPath().hashCode());
		    return result;
		}
		
		@Override
        public boolean equals(Object obj) {
		    if (this == obj) {
		        return true;
		    }
		    if (obj == null) {
		        return false;
		    }
		    if (getClass() != obj.getClass()) {
		        return false;
		    }
		    ShareReference other = (ShareReference) obj;
		    // A null component only equals another null component; otherwise the comparison is by
		    // item id, not by handle identity.
		    if (component == null) {
		        if (other.component != null) {
		            return false;
		        }
		    } else if (!component.sameItemId(other.component)) {
		        return false;
		    }
		    if (share.getFullPath() == null) {
		        if (other.share.getFullPath() != null) {
		            return false;
		        }
		    } else if (!share.getFullPath().equals(other.share.getFullPath())) {
		        return false;
		    }
		    return true;
		}
	}

	/**
	 * The object that handles callbacks for downloads
	 */
	private class DownloadHandler extends FileDownloadHandler {

		private final Shareable shareable;
		private final DeferredDownloadInformation downloadInfo;
		/**
		 * Not final: set to true when the output file cannot be opened while local changes are
		 * preserved, so the stream is only drained and the existing file is not deleted
		 * afterwards.
		 */
		private boolean skipWrite;

		public DownloadHandler(Shareable shareable,
				DeferredDownloadInformation downloadInfo, boolean skipWrite) {
			this.shareable = shareable;
			this.downloadInfo = downloadInfo;
			this.skipWrite = skipWrite;
		}

		/**
		 * Called with the content stream of one file; writes it to the shareable's file, or drains
		 * it when skipWrite is set, while computing the content hash and size, then stores them in
		 * downloadInfo. downloadFailed also routes placeholder content through here.
		 */
		@Override
		public void downloadStreamAcquired(final IFileItemHandle item,
                final IFileContent content, InputStream in)
				throws TeamRepositoryException {

            final InputStream contentStream = in; // Assign to a final variable to please the compiler
			// The file access runs inside a SharingManager silent change accessor;
			// FileSystemExceptions thrown in it reach the content session.
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {

				public void run() throws FileSystemException {
					try {
						// Cleared first because the same DeferredDownloadInformation is reused
						// when doDilemmaHandling retries a download with other encoding settings.
						downloadInfo.reset();

						// The listener gets the sandbox root, the local path and the estimated
						// converted length before any bytes are written.
						if (downloadMonitor != null)
							downloadMonitor.downloadStarted(shareable
									.getSandbox().getRoot(), shareable
									.getLocalPath(), downloadInfo.getContent()
									.getEstimatedConvertedLength());

						// Remains null when skipWrite was set from the start or becomes set after
						// a failed open; the null is what selects the draining branch below.
						OutputStream out = null;
						if (!skipWrite) {
							try {
								out = getFileOutputStream(shareable.getFullPath());
		                    } catch (IOException e) {
		                        if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Unable to open output stream for file {0}.", shareable.getFullPath()), e); //$NON-NLS-1$
		                        }
		                        // Without preservation the open failure propagates and is turned
		                        // into a FileSystemException by the IOException handler below.
		                        if (!isPreserveLocalChanges()) {
		                            throw e;
		                        }
		                        
		                        // The file could not be opened for writing: record the content
		                        // update as blocked so that it ends up as a local conflict
		                        // instead of being written.

		                        String message = NLS.bind(Messages.UpdateMutator_67, shareable.getFullPath());
		                        // The failure is wrapped with a message naming the file and stored
		                        // on downloadInfo; the content update is recorded as blocked with
		                        // the local change recorder, and skipWrite is raised so the
		                        // content is drained and the existing file kept.
		                        IOException ex = new IOException(message, e);
		                        ex.fillInStackTrace();
		                        downloadInfo.setFailure(shareable, ex);
		                        recordBlockedFileContentUpdate();
		                        downloadInfo.setContentUpdateBlocked(true);
		                        skipWrite = true;
		                        if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Attempting to create local conflict for file {0} after failure to open output stream.", shareable.getFullPath())); //$NON-NLS-1$
		                        }
		                    }
						}
						// Set only after the content has been fully written or drained and
						// recorded; the finally block uses it to decide whether a partial file
						// must go.
						boolean completed = false;
						try {
							// File options carry the line delimiter, encoding and metadata
							// properties of the update, and the file access extension may
							// transform the stream with them before it is hashed.
							IFileOptions fileInfo = FileOptionsFactory.getFileOptions(true, downloadInfo.getLineDelimiter(), downloadInfo.getEncoding(), 
									downloadInfo.getFileAreaUpdate().getMetadataProperties());
							
							// Pass through create to the file access extension
	                         InputStream contents = LocalFileStorage.getFileAccessExtension().prepareContentsToSet(fileInfo, contentStream);
							
							// Wraps the prepared stream so its final digest and byte count
							// describe the content as it is written locally, whether or not it is
							// written at all.
							DigestComputingInputStream inStream = ContentHash
									.getDigestComputingStream(contents);
							// Only reachable when skipWrite is set; the stream is still read to
							// the end so the hash and size can be recorded.
							if (out == null) {
								assert skipWrite;
								if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Skipping write for file {0}.", shareable.getFullPath())); //$NON-NLS-1$
		                        }
								read(inStream);
							} else {
								if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Writing content for file {0}.", shareable.getFullPath())); //$NON-NLS-1$
		                        }
								ContentManager.read(inStream,
										out);
							}

							// A fresh FILE shareable for the same sandbox root and local path is
							// what gets recorded as updated, together with the digest and size
							// just computed.
							Shareable shareableUpdated = new Shareable(
									shareable.getSandbox().getRoot(),
									shareable.getLocalPath(), ResourceType.FILE);

							downloadInfo.setContentUpdated(shareableUpdated, ContentHash
									    .valueOf(inStream.getFinalDigest()),
									inStream.getContentSize());
							// completed is set before the close so that a failure while closing
							// leaves the written file in place; the close failure itself surfaces
							// through the IOException handler.
							completed = true;
							if (out != null) {
								out.close();
							}
						} finally {
							// The second close in the finally block covers the paths where an
							// exception came first; errors from it are swallowed.
							try {
								if (out != null)
									out.close();
							} catch (IOException e) {
								// ignore
							}
							// A file opened by this handler but not completed is deleted so no
							// partial content stays on disk; with skipWrite the file was never
							// opened here, so the existing local file is kept.
							if (!completed && !skipWrite)
								deleteIncompleteFile(shareable.getFullPath());
						}
					} catch (ContentHashAlgorithmException e) {
						// Hash algorithm and socket failures are logged and rethrown with one
						// message, other I/O failures with another; all leave as
						// FileSystemExceptions.
						LoggingHelper.error("com.ibm.team.filesystem.client", //$NON-NLS-1$
								NLS.bind(Messages.UpdateMutator_39,
								shareable.getFullPath().toString()), e);
						throw new FileSystemException(NLS.bind(
								Messages.UpdateMutator_37,
								shareable.getFullPath().toString()), e);
					} catch (SocketException e) {
						LoggingHelper.error("com.ibm.team.filesystem.client", //$NON-NLS-1$
								NLS.bind(Messages.UpdateMutator_39,
								shareable.getFullPath().toString()), e);
						throw new FileSystemException(
								NLS.bind(Messages.UpdateMutator_37,
								shareable.getFullPath().toString()),
								e);
					} catch (IOException e) {
						LoggingHelper.error("com.ibm.team.filesystem.client", //$NON-NLS-1$
								NLS.bind(Messages.UpdateMutator_39,
								shareable.getFullPath().toString()), e);
						throw new FileSystemException(NLS.bind(
								Messages.UpdateMutator_38,
								shareable.getFullPath().toString()), e);
					}
				}
			});
			// Just in case the download/write messed up the date stamp
			File localFile = (File)shareable.getAdapter(File.class);
			// The modification stamp is processed after the silent change finishes, using the File
			// adapter of the shareable.
			downloadInfo.processModificationStamp(localFile);
		}

		/**
		 * Records the failure, and when its root cause is deleted repository content writes
		 * placeholder content instead: downloadStreamAcquired runs on the placeholder stream in
		 * the file's encoding, then the real content's hash and raw length replace the
		 * placeholder's values and the content is marked deleted for handleDeletedContent.
		 */
		@Override
		public void downloadFailed(IFileItemHandle fileitem,
				IFileContent content, Exception e) {

			downloadInfo.setFailure(shareable, e);
			
			if (DeletedContent.isRootCauseDeletedContent(e)) {
				InputStream in = DeletedContent.getDeletedContentInputStream(downloadInfo.getEncoding());
				try {
					downloadStreamAcquired(fileitem, content, in);
					// Overwrites the digest and size that downloadStreamAcquired computed from the
					// placeholder with the repository content's own hash and raw length.
					downloadInfo.setContentUpdated(content.getHash(), content.getRawLength());
					downloadInfo.setContentDeleted();
				} catch (TeamRepositoryException e2) {
					// If the placeholder cannot be written, the original exception is kept as the
					// failure.
					downloadInfo.setFailure(e);
				}
			}
		}
		
		/**
		 * Tells the local change recorder of this download's copy file area and component that the
		 * update of this file was blocked, so it ends up as a local conflict.
		 */
		private void recordBlockedFileContentUpdate() {
			LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(downloadInfo.getCopyFileArea(), downloadInfo.getComponent());
			localChangeRecorder.rememberBlockedFileUpdate(shareable, downloadInfo.getFileItemState());
		}
		
		/**
		 * The keyword expansion context is handed out only when the download was flagged for
		 * expansion; otherwise null, so the content is written as delivered.
		 */
		@Override
		protected IKeywordExpansionContext getKeywordExpansionContext(IFileItemHandle handle) {
			if (downloadInfo.isExpandKeywords()) {
				return keywordExpansionContext;
			}
			return null;
		}
	}

	/**
	 * Does nothing when the location has no File adapter or the file is already gone; the result
	 * of File.delete is not checked.
	 */
	protected void deleteIncompleteFile(ILocation fullPath) throws IOException {
		File victim = fullPath.getAdapter(File.class);
		if (victim != null && victim.exists()) victim.delete();
	}

	/**
	 * Opens the target for writing; if the first attempt fails, the file and its parent folder are
	 * made writable for the owner and the open is tried once more, and a second
	 * FileNotFoundException then reaches the caller.
	 */
	protected OutputStream getFileOutputStream(ILocation fullPath)
			throws IOException {
        File file = fullPath.getAdapter(File.class);
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // this may fail if the file or its parent folder is not writable 
            file.setWritable(true, true);
            file.getParentFile().setWritable(true, true);
            return new FileOutputStream(file);
        }
	}
	
	/**
	 * Working state for one addition in one copy file area: the destination parent handle, its
	 * local path, the name used in messages, and, once findParentOfAddition decides a new share is
	 * needed, the sharing descriptor and the isShare flag.
	 */
	private class CreateUpdateInfo {
	    public boolean isShare = false;
	    public ISharingDescriptor descriptor = null;
	    public IRelativeLocation parentPath;
	    public IFolderHandle parent;
	    public String errorMsgFileName;
	  
	    public CreateUpdateInfo(ICopyFileArea cfa, FileAreaUpdate update, IComponent component, IProgressMonitor progress) throws FileSystemException {
	        this.parent= update.getDestinationParent();
	        // Null when the parent folder is not loaded in this copy file area;
	        // findParentOfAddition then tries to place the addition next to an existing share.
	        this.parentPath = cfa.getLocalPathFor(connectionHandle, component, parent, progress);
	        this.errorMsgFileName = update.getName();
	    }
	}

	/**
	 * Requires a workspace or baseline connection and non-null component state, raw update and
	 * copy file area collections, each failing with IllegalArgumentException; the update report
	 * itself is not checked here.
	 */
	public UpdateMutator(IConnection session,
			Collection<? extends IComponentStateSummary> componentStatesBefore,
			Collection<? extends IComponentStateSummary> componentStatesAfter,
			FileAreaUpdateReport2 updates,
			Collection<? extends IItemUpdateReport> rawUpdates,
			Collection<? extends ICopyFileArea> copyFileAreasToUpdate,
			UpdateDilemmaHandler problemHandler,
			IDownloadListener downloadMonitor) {
		// A null handler is replaced by the default handler, both for the superclass and for
		// problemHandler.
		super(problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler;
		this.repository = session.teamRepository();
		// The connection handle is the resolved workspace for workspace connections and the
		// baseline for baseline connections; any other connection kind is rejected.
		if (session instanceof IWorkspaceConnection) {
			this.connectionHandle = ((IWorkspaceConnection) session).getResolvedWorkspace();
		} else if (session instanceof IBaselineConnection) {
			this.connectionHandle = ((IBaselineConnection) session).getBaseline();
		} else {
			throw new IllegalArgumentException();
		}
		this.connection = session;
		if (componentStatesBefore == null) {
			throw new IllegalArgumentException();
		}
		if (componentStatesAfter == null) {
			throw new IllegalArgumentException();
		}
		if (copyFileAreasToUpdate == null) {
			throw new IllegalArgumentException();
		}
		if (rawUpdates == null) {
			throw new IllegalArgumentException();
		}
		// Summaries are keyed by component item id; when two summaries name the same component,
		// the later one wins.
		this.componentStatesBefore = NewCollection.hashMap();
		for (IComponentStateSummary componentState : componentStatesBefore) {
			this.componentStatesBefore.put(componentState.getComponent().getItemId(), componentState);
		}
		this.componentStatesAfter = NewCollection.hashMap();
		for (IComponentStateSummary componentState : componentStatesAfter) {
			this.componentStatesAfter.put(componentState.getComponent().getItemId(), componentState);
		}
		// An empty map until calculateShareParents replaces it with the real one when execute
		// runs.
		this.shareParents = NewCollection.hashMap();
		this.updates = updates;
		this.rawUpdates = (Collection<IItemUpdateReport>) rawUpdates;
		this.failedUpdates = NewCollection.hashMap();
		this.missingSource = NewCollection.hashMap();
		this.downloadMonitor = downloadMonitor;
		this.copyFileAreasToUpdate = NewCollection.hashSet(copyFileAreasToUpdate);
		this.copyFileAreasByComponent = NewCollection.hashMap();
		// The shed uses the handler's backup dilemma handler to decide what happens with backups.
		this.shed = new Shed(this.problemHandler.getBackupDilemmaHandler());
		// The log is kept only when trace output is enabled at this moment; later trace checks all
		// go through traceLog.
		Log log = LoggingHelper.getLog(UpdateMutator.class);
		// only keep the log when trace output is wanted
		if (log != null && log.isTraceEnabled()) {
			this.traceLog = log;
		} else {
			this.traceLog = null;
		}
	}
	
	/**
     * Creates the file added by the update in every copy file area that shares the component.
     * @param component which component to create file in
     * @param update the update describing the file to add
     * @param deferredDownloadInfo collects the downloads to be performed
     * @param shouldAddNewSiblings whether new siblings may be added when looking for the parent
     * @param monitor for progress reporting
	 * @throws TeamRepositoryException 
     */
	private final void createFile(IComponent component, FileAreaUpdate update,
			List<DeferredDownloadInformation> deferredDownloadInfo,
			boolean shouldAddNewSiblings,
			IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
	    // Components that no copy file area loads are skipped; otherwise each loading copy file
	    // area gets 100 ticks and its own createFile call.
	    if (!isComponentShared(component)) {
	        return;
	    }
	    // Relies on copyFileAreasByComponent as filled by calculateShareParents; isComponentShared
	    // has just confirmed an entry exists.
	    List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
	    SubMonitor progress = SubMonitor.convert(monitor, 100 * copyFileAreas.size());
	    for (ICopyFileArea cfa : copyFileAreas) {
	        createFile(cfa, component, update, deferredDownloadInfo, shouldAddNewSiblings, progress.newChild(100));
	    }
	}
	
    /**
     * Places one added file in one copy file area: finds its parent, resolves collisions with
     * whatever already sits at the target path or with the item being loaded elsewhere, and then
     * starts the content download; metadata is written later from the deferred download.
     */
    private final void createFile(ICopyFileArea cfa, IComponent component, FileAreaUpdate update,
            List<DeferredDownloadInformation> deferredDownloadInfo,
            boolean shouldAddNewSiblings, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // The update's after state identifies the file being added.
        IFileItemHandle fileItemState = (IFileItemHandle) update.afterState();
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        // False means the parent could not be placed; findParentOfAddition has already recorded
        // the failure or inconsistency.
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        // The same file item may already be loaded somewhere in this copy file area.
        Shareable existingNewFileShareable = (Shareable) SharingManager.getInstance().findShareable(cfa.getRoot(), connectionHandle, 
                component, fileItemState, progress.newChild(1));
        // When the item is already loaded, the name it has on disk is kept; otherwise the remote
        // name is used.
        String name = getActualName(fileItemState, update, existingNewFileShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
        // Something already occupies the target path. A new share never overwrites (the update
        // fails), an item already loaded elsewhere is a collision unless it is this very path with
        // a preserved local change, and any other occupant goes through handleCollision.
        if (potentialCollision.exists(progress.newChild(1))) { // there is something named like the file we are adding
            // A sharing descriptor means this file would become a new share root; the update is
            // recorded as failed, and the existing load of the same item is marked inconsistent as
            // well.
            if (createUpdateInfo.descriptor != null) {
            	failedUpdate(cfa, update);
            	if (existingNewFileShareable != null) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_1, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
                	recordInconsistentShare(component, existingNewFileShareable.getShare(progress.newChild(1)));
                }
                return;
            } else if (existingNewFileShareable != null) {
            	// Treated as a collision unless preservation finds a recorded local change of type
            	// 2 for this item at exactly this path and handleCollision resolves it.
            	boolean collision = true;
            	if (isPreserveLocalChanges()) {
                    LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
            		if (localChangeRecorder != null) {
	                    ILocalChange change = localChangeRecorder.getLocalChange(update.item());
	                    if (change != null && change.isType(2)) {
	                        if (existingNewFileShareable.equals(potentialCollision)) {
	                            collision = !handleCollision(cfa, component, update, potentialCollision, progress.newChild(1));
	                        }
	                    }
            		}
            	}
            	if (collision) {
	                collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
	                recordInconsistentShare(component, existingNewFileShareable.getShare(progress.newChild(1)));
	                return;
            	} else {
            		// Cleared after a resolved collision so the already-loaded-elsewhere check
            		// below does not reject the creation.
            		existingNewFileShareable = null;
            	}
            } else {
            	// An unrelated occupant: when handleCollision cannot move or delete it, the file
            	// is not created and the occupant's share is marked inconsistent.
            	if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(1))) {
	                collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
	                recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
	                return;
            	}
            }
        }
        // The file is already loaded at another path in this copy file area, so it is not created
        // a second time; its existing share is marked inconsistent instead.
        if (existingNewFileShareable != null && existingNewFileShareable.exists(progress.newChild(1))) { // the file is already shared at another location
            collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_29, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
            recordInconsistentShare(component, existingNewFileShareable.getShare(progress.newChild(1)));
            return;
        }
        // The remaining 90 ticks go to storing the content.
        progress.setWorkRemaining(90);
        Shareable fileToCreate = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
        // The descriptor is null unless findParentOfAddition decided on a new share;
        // updateMetaData later uses it to share the file or only set its metadata. The entry is
        // queued before the download starts so the handler's results can be found afterwards.
        DeferredDownloadInformation deferredDownload = 
            new DeferredDownloadInformation(cfa, update, createUpdateInfo.descriptor, null, false);
        deferredDownloadInfo.add(deferredDownload);
        // Items on the skip list are downloaded without being written; see storeFileContent.
        boolean skipWrite = skipUpdate(cfa.getRoot(), component, fileItemState);
        storeFileContent(deferredDownload, fileToCreate, skipWrite, progress.newChild(90));
    }

    /**
     * Returns null when local changes are not preserved (no recorder map) or when no conflict
     * tracker existed for that copy file area and component.
     */
    private LocalChangeRecorder getLocalChangeRecorder(ICopyFileArea cfa, IComponentHandle component) {
        if (localChangeRecorders == null) {
            return null;
        }
        Map<UUID, LocalChangeRecorder> recordersByComponent = localChangeRecorders.get(cfa);
        if (recordersByComponent != null) {
            return recordersByComponent.get(component.getItemId());
        }
        return null;
    }

    /**
     * Same fan-out as createFile: one call per copy file area loading the component, one tick
     * each; components not loaded anywhere are ignored.
     */
    private void createLink(IComponent component, FileAreaUpdate update, final Set<Shareable> linksToRefresh, final Set<Shareable> linksToRecompute, boolean shouldAddNewSiblings, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        if (!isComponentShared(component)) {
            return;
        }
        List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
        SubMonitor totalProgress = SubMonitor.convert(monitor, copyFileAreas.size());
        for (ICopyFileArea cfa : copyFileAreas) {
            createLink(cfa, component, update, linksToRefresh, linksToRecompute, shouldAddNewSiblings, totalProgress.newChild(1));
        }
    }

    /**
     * Places one added symbolic link in one copy file area; unlike files, the link is created on
     * disk immediately and its metadata written right away, while cache refresh or change
     * recomputation is deferred through the two sets.
     */
    private void createLink(ICopyFileArea cfa, final IComponent component, FileAreaUpdate update, final Set<Shareable> linksToRefresh, final Set<Shareable> linksToRecompute, boolean shouldAddNewSiblings, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ISymbolicLinkHandle linkItemState = (ISymbolicLinkHandle)update.afterState();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        Shareable existingNewLinkShareable = (Shareable)SharingManager.getInstance().findShareable(
                cfa.getRoot(), connectionHandle, component, linkItemState, progress.newChild(1));
        String name = getActualName(linkItemState, update, existingNewLinkShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        // The collision checks mirror createFile, except that an item already loaded elsewhere is
        // always treated as a collision here.
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.SYMBOLIC_LINK);
        if (potentialCollision.exists(progress.newChild(1))) {
            if (createUpdateInfo.descriptor != null) {
                // a new share would overwrite an existing item, so the update fails
                failedUpdate(cfa, update);
                if (existingNewLinkShareable != null) {
                    IStatus status = FileSystemStatusUtil.getStatusFor(
                            new FileSystemException(NLS.bind(Messages.UpdateMutator_1, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                    collectStatus(status);
                    recordInconsistentShare(component, existingNewLinkShareable.getShare(progress.newChild(1)));
                }
                return;
            }
            // The link item is already loaded elsewhere in this copy file area, so the occupant at
            // the target is left alone and reported.
            if (existingNewLinkShareable != null) {
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                collectStatus(status);
                recordInconsistentShare(component, existingNewLinkShareable.getShare(progress.newChild(1)));
                return;
            }
            // An unrelated occupant that handleCollision cannot resolve blocks the link.
            if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(1))) {
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                collectStatus(status);
                recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
                return;
            }
        }
        // Already loaded at another path: not created twice, and its share is marked inconsistent.
        if (existingNewLinkShareable != null && existingNewLinkShareable.exists(progress.newChild(1))) {
            IStatus status = FileSystemStatusUtil.getStatusFor(
                    new FileSystemException(NLS.bind(Messages.UpdateMutator_52, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
            collectStatus(status);
            recordInconsistentShare(component, existingNewLinkShareable.getShare(progress.newChild(1)));
            return;
        }
        // 70 ticks remain for creating the link and writing its metadata.
        progress.setWorkRemaining(70);
        final Shareable linkToCreate = new Shareable(cfa.getRoot(), path, ResourceType.SYMBOLIC_LINK);
        final IFileStorage linkStorage = linkToCreate.getFileStorage();
        // The repository target is converted to the local form the storage expects; both forms are
        // kept in the metadata below.
        final String target = linkStorage.convertTargetIntoLocalForm(update.getLinkTarget());
        final boolean isDirectory = update.isDirectoryLink();
        // For skipped items nothing is created on disk, but the metadata below is still written.
        if (!skipUpdate(cfa.getRoot(), component, linkItemState)) {
            // When the storage cannot create symbolic links, an INFO status is reported and the
            // path is queued for change recomputation instead.
            if (linkStorage.supportSymbolicLinks()) {
                try {
                    final String pathTransfer = path.toString();
                    // The creation runs in a silent change; pathTransfer is a final copy of the
                    // path for use inside the accessor.
                    SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                        public void run() throws FileSystemException {
                            IStatus warning = null;
                            try {
                                // A FileSystemException caused by a CoreException of WARNING or
                                // INFO severity is treated as a link created with a warning; any
                                // other failure is rethrown.
                                linkStorage.create(target, isDirectory, progress.newChild(50));
                            } catch (FileSystemException e) {
                                if (!(e.getCause() instanceof CoreException)) {
                                    throw e;
                                }
                                CoreException ce = (CoreException)e.getCause();
                                IStatus status = ce.getStatus();
                                if (status.getSeverity() == IStatus.WARNING || status.getSeverity() == IStatus.INFO) {
                                    warning = ce.getStatus();
                                } else {
                                    throw e;
                                }
                            }
                            // A clean creation only needs its cached tree refreshed; a warned one
                            // is reported and has its local changes recomputed later by
                            // refreshLinks.
                            if (warning == null) {
                                linksToRefresh.add(linkToCreate);
                            } else {
                                Status highLevelStatus = new Status(warning.getSeverity(), warning.getPlugin(), NLS.bind(Messages.UpdateMutator_59, pathTransfer, new Object[] {warning.getMessage()}));
                                collectStatus(highLevelStatus);
                                linksToRecompute.add(linkToCreate);
                            }
                        }});
                } catch (FileSystemException e) {
                    // A failed creation marks the share inconsistent and reports an error, yet the
                    // metadata below is still written.
                    recordInconsistentShare(component, linkToCreate.getShare(progress.newChild(1)));
                    IStatus status = FileSystemStatusUtil.getStatusFor(
                            IStatus.ERROR, NLS.bind(Messages.UpdateMutator_31, path.toString(), new Object[] {component.getName() }), e);
                    collectStatus(status);
                }
            } else {
                IStatus warning = FileSystemStatusUtil.getStatusFor(
                        IStatus.INFO, NLS.bind(Messages.UpdateMutator_50, path.toString(), new Object [] { update.getLinkTarget() }), null);
                collectStatus(warning);
                linksToRecompute.add(linkToCreate);
            }
        }
        // A new share root is shared with the descriptor from findParentOfAddition and remembered
        // in newShares; a link inside an existing share only gets its metadata replaced.
        if (createUpdateInfo.isShare) {
            // The loaded-with-another-name flag is set when the path's name differs from the
            // remote name as PathUtils judges it.
            FileItemInfoProxy proxy = new FileItemInfoProxy(linkItemState, createUpdateInfo.parent, name, PathUtils.isLoadedWithAnotherName(linkToCreate.getSandbox(), path, update.getName()));
            // Stores the link's modification stamp, the repository target, the local target and
            // whether it links a directory.
            proxy.setTarget(linkToCreate.getFileStorage().getModificationStamp(), update.getLinkTarget(), target, isDirectory);
            IShare share = SharingManager.getInstance().share(linkToCreate, createUpdateInfo.descriptor, proxy.getFileItemInfo(), new MetadataProperties(update.getMetadataProperties()), 2, progress.newChild(1));
            newShares.add(new ShareReference(component, share));
        } else {
            FileItemInfoProxy proxy = new FileItemInfoProxy(linkItemState, createUpdateInfo.parent, update.getName());
            proxy.setTarget(linkToCreate.getFileStorage().getModificationStamp(), update.getLinkTarget(), target, isDirectory);
            cfa.setItemMetaData(linkToCreate.getLocalPath(), proxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(1));
        }
    }

    /**
     * Decides the local name of an added item. With no existing shareable the remote name is
     * returned; otherwise, when the update's item and the given state share an item id, the name
     * already on disk is kept, so a file loaded as readme.TXT stays readme.TXT even though the
     * remote name is README.txt.
     */
    private String getActualName(IVersionableHandle state, FileAreaUpdate update, Shareable existingShareable) throws FileSystemException {
        String remoteVersionableName = update.getName();
        if (existingShareable == null) {
            return remoteVersionableName;
        }
        String loadedAsName = existingShareable.getFileStorage().getActualName();
        if (update.getItem().sameItemId(state)) {
            // the same versionable is already loaded, so keep the name it was loaded as
            return loadedAsName;
        }
        // this is a different versionable, so we treat it as new
        return remoteVersionableName;
    }

    /**
     * Given a CreateUpdateInfo, sets the parentPath field of the CreateUpdateInfo
     *
     * @return false if the update should be skipped (because the parent is not in a sandbox or the parent has been deleted)
     * @throws FileSystemException
     */
    private boolean findParentOfAddition(ICopyFileArea cfa, IComponent component, FileAreaUpdate update, boolean shouldAddNewSiblings, CreateUpdateInfo createUpdateInfo, IProgressMonitor monitor) throws FileSystemException {
        // Fills in the parent path for an addition whose parent folder is not loaded in this copy
        // file area. A parent known to metadata marks the owning share, or the whole component,
        // inconsistent; an unknown parent records a failed update. A parent that is a share
        // parent, when new siblings are wanted, makes the addition a new share root next to the
        // existing shares.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        boolean found = true;
        // A parent already loaded locally needs nothing more, and the addition proceeds inside it.
        if (createUpdateInfo.parentPath == null) {
            // The share point is the one local path where the parent's existing share children
            // live, if it is unambiguous.
            IRelativeLocation sharePoint = getSharePoint(cfa, component, createUpdateInfo.parent);
            if (sharePoint == null) {
                // not a shared resource
                InverseFileItemInfo info = cfa.getItemInfo(createUpdateInfo.parent, component, connectionHandle, false);
                // The parent folder is tracked but not at a usable path, so the metadata disagrees
                // with the disk.
                if (info != null) {
                    IShare share = cfa.getShare(connectionHandle, component, createUpdateInfo.parent, progress.newChild(1));
                    if (share != null) {
                        recordInconsistentShare(component, share);
                    } else {
                        recordInconsistentComponent(cfa, component, progress.newChild(1));
                    }
                    IStatus status = FileSystemStatusUtil.getStatusFor(
                            new FileSystemException(NLS.bind(Messages.UpdateMutator_2, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                    collectStatus(status);
                } else {
                    // Neither loaded nor known: verifyUpdatesOutsideShares decides later whether
                    // this needs reporting.
                    failedUpdate(cfa, update);
                }

                return false;
            } else if (shouldAddNewSiblings) {
                // a new shareable (add new sibling scenario)
                createUpdateInfo.descriptor = SharingDescriptor.create(connection, component, update.afterState(), getClientDataForSharingDescriptor());
                // The addition is placed in the share point directory and will be shared as a new
                // root with this descriptor.
                createUpdateInfo.parentPath = sharePoint;
                createUpdateInfo.isShare = true;
                // An empty share point is the copy file area root, which exists; any other share
                // point directory is created when missing.
                if (!createUpdateInfo.parentPath.isEmpty()) {
                    Shareable parentShareable = new Shareable(cfa.getRoot(), createUpdateInfo.parentPath, ResourceType.FOLDER);
                    if (!parentShareable.exists(progress.newChild(1))) {
                        // Creates the missing parent directory storage so the new share can be
                        // placed in it.
                        parentShareable.getFileStorage().create(true, null, progress.newChild(1));
                    }
                }
            } else {
                // new siblings are not to be added, so no new share is established at this location
                return false;
            }
        }
        return found;
    }

    /**
     * Root folders (no destination parent) are not created; otherwise each copy file area loading
     * the component gets one call and one tick.
     */
    private final void createFolder(IComponent component, FileAreaUpdate update, boolean shouldAddNewSiblings, IProgressMonitor monitor)  throws FileSystemException, TeamRepositoryException {
        IFolderHandle parent = update.getDestinationParent();
        if (parent == null) {
            return;
        }
        if (!isComponentShared(component)) {
            return;
        }
        List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
        SubMonitor progress = SubMonitor.convert(monitor, copyFileAreas.size());
        for (ICopyFileArea cfa : copyFileAreas) {
            createFolder(cfa, component, update, shouldAddNewSiblings, progress.newChild(1));
        }
    }

    /**
     * Places one added folder in one copy file area. An existing folder at the target is adopted
     * when it is local only, kept when it already is this folder, and otherwise handled as a
     * collision; a folder already loaded elsewhere is moved; only when none of these apply is new
     * folder storage created.
     */
    private final void createFolder(ICopyFileArea cfa, IComponent component, FileAreaUpdate update, boolean shouldAddNewSiblings, IProgressMonitor monitor)  throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        IFolderHandle folderItemState = (IFolderHandle)update.afterState();
        IFolderHandle parent = update.getDestinationParent();
        // Looks for this folder item anywhere in the copy file area; no progress monitor is
        // passed.
        Shareable existingNewFolderShareable = (Shareable)SharingManager.getInstance().findShareable(
                cfa.getRoot(), connectionHandle, component, folderItemState, null);
        String name = getActualName(folderItemState, update, existingNewFolderShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        // Two shareables for the same path: newFolderShareable stays the intended target, while
        // potentialCollision may be replaced with the shareable of the real on-disk entry.
        Shareable newFolderShareable = new Shareable(cfa.getRoot(), path, ResourceType.FOLDER);
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.FOLDER);
        // On case-insensitive systems, also check for another file with the same name but different case.
        if (potentialCollision.exists(progress.newChild(1)) || (!potentialCollision.getSandbox().isCaseSensitive()
                && (potentialCollision.getFileStorage().storageExists(progress.newChild(1))
                        || !name.equals(potentialCollision.getFileStorage().getActualName())))) {
            // The occupant's remote item, component and connection stay null unless it belongs to
            // a share, which sends unshared occupants down the local-only or collision branches.
            IVersionableHandle collisionRemote = null;
            IComponentHandle collisionComponent = null;
            IContextHandle collisionConnection = null;
            IShare share = potentialCollision.getShare(progress.newChild(1));
            if (share != null) {
                collisionRemote = potentialCollision.getRemote(progress.newChild(1));
                collisionComponent = share.getSharingDescriptor().getComponent();
               collisionConnection = share.getSharingDescriptor().getConnectionHandle();
            }
            // A local-only folder (no remote state, and this folder not loaded elsewhere) is
            // adopted in place: renamed to the exact remote case if its name differs and then
            // shared or given metadata, without copying content.
            if (potentialCollision.getResourceType(progress.newChild(1)) == ResourceType.FOLDER && collisionRemote == null && existingNewFolderShareable == null) {
                 // This is a local only directory so we can adopt it in place
                potentialCollision = getShareableForExistingStorage(potentialCollision, update, progress.newChild(1));
                // On a case-insensitive sandbox an existing folder src adopted for the remote name
                // Src is moved to the new name, with moveUpdate false so its properties are kept.
                if (!name.equals(potentialCollision.getFileStorage().getActualName())) {
                    move(cfa, component, component, potentialCollision, newFolderShareable, parent, name, null, false, null, false, progress.newChild(25));
                }
                if (createUpdateInfo.isShare) {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name, PathUtils.isLoadedWithAnotherName(newFolderShareable.getSandbox(), path, name)).getFileItemInfo();
                    IShare newShare = SharingManager.getInstance().share(newFolderShareable, createUpdateInfo.descriptor, proxy, new MetadataProperties(update.getMetadataProperties()), 2, progress.newChild(1));
                    newShares.add(new ShareReference(component, newShare));
                } else {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name).getFileItemInfo();
                    cfa.setItemMetaData(path, proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(50));
                }
                return;
            } else if (folderItemState.sameItemId(collisionRemote) && component.sameItemId(collisionComponent) && connectionHandle.sameItemId(collisionConnection)) {
                  // the same folder is already loaded at this location
                if (name.equals(potentialCollision.getFileStorage().getActualName())) {
                    // Same item, component and connection at the same name: only its metadata is
                    // refreshed, with the loaded-with-another-name flag cleared.
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name, false).getFileItemInfo();
                    cfa.setItemMetaData(potentialCollision.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(50));
                } else {
                    // Same folder with a name differing only in case: it is renamed in place as a
                    // move update carrying the new properties.
                    move(cfa, component, component, potentialCollision, newFolderShareable, parent, name, folderItemState, true, new MetadataProperties(update.getMetadataProperties()), false, progress.newChild(25));
                }
                return;
            } else {
                // need to resolve a collision if we are attempting to create a shared item here.
                if (createUpdateInfo.isShare) {
                    // A new share may not take over storage that belongs to another connection or
                    // to no share at all; a warning is reported and the update recorded as failed.
                    if (!connectionHandle.sameItemId(collisionConnection)) {
                        if (collisionConnection != null) {
                            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_55, path.toString(), new Object[] { }));
                            collectStatus(status);
                        } else {
                            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_46, path.toString(), new Object[] { }));
                            collectStatus(status);
                        }
                        failedUpdate(cfa, update);
                        return;
                    }
                    // Another item occupies the target and this update neither moves nor deletes
                    // it, so the new share would clash with it; the warning names the occupant's
                    // component when that can be fetched.
                    if (!folderItemState.sameItemId(collisionRemote) && !this.updateInfo.isMovedOrDeleted(collisionComponent, collisionRemote)) {
                        if (collisionComponent != null) {
                            // Default component name, used if the occupant's component cannot be
                            // fetched.
                            String componentName = Messages.UpdateMutator_56;
                            try {
                                IComponent fullCollisionComponent = getFullComponent(collisionComponent, progress.newChild(1));
                                componentName = fullCollisionComponent.getName();
                            } catch (TeamRepositoryException e) {
                                // just use the default name
                            }
                            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_57, path.toString(), new Object[] { componentName }));
                            collectStatus(status);
                        } else {
                            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_46, path.toString(), new Object[] { }));
                            collectStatus(status);
                        }
                        failedUpdate(cfa, update);
                        return;
                    }
                }
                // Any remaining occupant is moved aside or deleted by handleCollision; when it
                // cannot be, the folder is not created.
                if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(25))) {
                    IStatus status = FileSystemStatusUtil.getStatusFor(
                            new FileSystemException(NLS.bind(Messages.UpdateMutator_12, createUpdateInfo.errorMsgFileName, new Object[] { potentialCollision.getFileStorage().getActualName() })));
                    collectStatus(status);
                    recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
                    return;
                }
            }
        }
        // The folder is already loaded at another path in this copy file area, so it is moved to
        // the new location instead of being created.
        if (existingNewFolderShareable != null && existingNewFolderShareable.exists(progress.newChild(1))) {
            // the folder is already loaded in another location, so move it
            move(cfa, component, component, existingNewFolderShareable, newFolderShareable, parent, name, folderItemState, true, new MetadataProperties(update.getMetadataProperties()), false, progress.newChild(25));
        } else {
            try {
                final IFileStorage fileStorage = newFolderShareable.getFileStorage();
                // Skipped items get no storage, but their share or metadata is still recorded.
                if (!skipUpdate(newFolderShareable.getCopyFileAreaRoot(), component, folderItemState)) {
                    SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                        public void run() throws FileSystemException {
                            fileStorage.create(false, null, progress.newChild(50));
                        }});
                }
                if (createUpdateInfo.isShare) {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name, false).getFileItemInfo();
                    // The descriptor is built for the folder's own after state, with the keyword
                    // expansion client data when requested.
                    SharingDescriptor descriptor = SharingDescriptor.create(connection, component, folderItemState, getClientDataForSharingDescriptor());
                    IShare share = SharingManager.getInstance().share(newFolderShareable, descriptor, proxy, new MetadataProperties(update.getMetadataProperties()), 2, progress.newChild(1));
                    newShares.add(new ShareReference(component, share));
                } else {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name).getFileItemInfo();
                    cfa.setItemMetaData(newFolderShareable.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(1));
                }
            } catch (FileSystemException e) {
                // Creation or sharing failures mark the share inconsistent and report an error;
                // folderCreated still runs afterwards.
                recordInconsistentShare(component, newFolderShareable.getShare(progress.newChild(1)));
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        IStatus.ERROR, NLS.bind(Messages.UpdateMutator_31, path.toString(), new Object[] {component.getName() }), e);
                collectStatus(status);
            }
            // Hook for subclasses, called for each folder reaching this branch whether or not the
            // creation succeeded.
            folderCreated(newFolderShareable, createUpdateInfo.isShare, progress.newChild(1));
        }
    }

	/**
	 * Gets the only known path of the given parent in the copy file area, provided that no share
	 * exists at that path.
	 * 
	 * @param cfa The copy file area to look in.
	 * @param component The component
	 * @param parent The parent of the item to look for.
	 * @return The location or <code>null</code> if the parent cannot be located.
	 */
	private IRelativeLocation getSharePoint(ICopyFileArea cfa, IComponentHandle component, IFolderHandle parent) {
		// Looks up shareParents[cfa][component][parent], where a null parent key stands for the
		// parent of a component root. Only a single recorded path counts: with shares under both a
		// and b for the same parent folder, the location is ambiguous and null is returned.
		Map<UUID, Map<UUID, Set<IRelativeLocation>>> parentsForCFAByComponent = shareParents.get(cfa);
		if (parentsForCFAByComponent != null) {
			Map<UUID, Set<IRelativeLocation>> parentsByComponent = parentsForCFAByComponent.get(component.getItemId());
			if (parentsByComponent != null) {
				Set<IRelativeLocation> relativePathsOfParent;
				if (parent != null) {
					relativePathsOfParent = parentsByComponent.get(parent.getItemId());
				} else {
					relativePathsOfParent = parentsByComponent.get(null);
				}
				if (relativePathsOfParent != null && relativePathsOfParent.size() == 1) {
					IRelativeLocation location = relativePathsOfParent.iterator().next();
					// A path that is itself a share root is not used as a share point, so null is
					// returned for it.
					if (cfa.getShare(location) == null) {
						return location;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the local copy of a removed item in every copy file area that loads the component,
	 * one tick each. Component roots are not deleted; an item not found under this component is
	 * looked for under the component the UpdateOrder now gives its parent; storage already gone
	 * only has its metadata dropped.
	 */
	private final void deleteSubtree(IComponent component, IFolderHandle parent, String name, IVersionableHandle itemState, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor totalProgress = SubMonitor.convert(monitor, 1);
		if (!isComponentShared(component)) {
			return;
		}
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		totalProgress.setWorkRemaining(copyFileAreas.size());
		for (ICopyFileArea cfa : copyFileAreas) {	
			SubMonitor progress = totalProgress.newChild(1).setWorkRemaining(100);
			// The deletion of a component root is refused: an error is reported and every share of
			// the component in this copy file area is marked inconsistent.
			if (parent == null) {
				// The deletion is of a component root
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.UpdateMutator_32, null));
				recordInconsistentComponent(cfa, component, progress.newChild(1));
				continue;
			}
			progress.subTask(NLS.bind(Messages.UpdateMutator_4, name, new Object[0]));	
			// Local path of the deleted state in this copy file area, or null when it is not
			// loaded here.
			IRelativeLocation toDeletePath = cfa.getLocalPathFor(connectionHandle, component, itemState, progress.newChild(1));
			// The item is not known
			if (toDeletePath == null) {
				// Peek at component and parent to see if it has been moved
				IComponentHandle alternateComponent = updateInfo.getCurrentComponent(component, parent);
				// When the parent moved to another component in this update, the item may be
				// loaded under that component instead; the full component is fetched for later
				// messages.
				if (alternateComponent != null) {
					toDeletePath = cfa.getLocalPathFor(connectionHandle, alternateComponent, itemState, progress.newChild(1));
					// Update the component object for inconsistent shares
					component = (IComponent)connection.teamRepository().itemManager().fetchCompleteItem(alternateComponent, 0, progress.newChild(1));
				}
				// Still not found: the item is not on disk, so any leftover metadata for it is
				// dropped and nothing is reported.
				if (toDeletePath == null) {
					// The item is not in the workspace. Just forget redundant metadata
					cfa.forget(connectionHandle, component, itemState, null);
					continue;
				}
			}
			// The resource type comes from the deleted item state.
			Shareable toDeleteShareable = new Shareable(cfa.getRoot(), toDeletePath, ResourceType.getResourceType(itemState));
			// Storage already missing: the share is unshared or the metadata forgotten, and
			// nothing is deleted.
			if (!toDeleteShareable.exists(progress.newChild(1))){
				if (toDeleteShareable.isShare(progress.newChild(1))){
					toDeleteShareable.unshare(progress.newChild(95));
				} else {
					// Just forget anything extra that might exist.
					toDeleteShareable.forget(progress.newChild(95));
				}
				continue;
			}
			// With preservation and a recorder, handleSubtreeDeletion keeps the parts holding
			// local changes; without a recorder, or without preservation, the whole subtree is
			// deleted.
			if (isPreserveLocalChanges()) {
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
				if (localChangeRecorder == null) {
					deleteSubtree(component, toDeleteShareable, progress.newChild(95));
				} else {
					handleSubtreeDeletion(cfa, localChangeRecorder, toDeleteShareable, true, progress.newChild(95));
				}
			} else {
				deleteSubtree(component, toDeleteShareable, progress.newChild(95));
			}
		}
	}

	
	/**
	 * Delete an entire subtree after being removed remotely
	 * @return <code>false</code> IFF the provided shareable and every child was deleted
	 */
	private boolean handleSubtreeDeletion(ICopyFileArea cfa, LocalChangeRecorder recorder, Shareable shareable, boolean isRootOfDeletion, IProgressMonitor monitor) throws TeamRepositoryException {
		// Walks the subtree under shareable and returns true when anything had to be kept.
		// Unversioned items, items with local deletions or conflicting local moves, and nested
		// shares with pending changes are kept; a folder is deleted only when all of its children
		// were.
		SubMonitor progress = SubMonitor.convert(monitor, 50);
		IVersionableHandle remote = shareable.getRemote(progress.newChild(1));
		// An item with no remote state was added locally, so it is kept and its local changes
		// recomputed.
		if (remote == null) {
			computeChanges(shareable, progress.newChild(1));
			return true;
		}
		
		ILocalChange localChange = recorder.getLocalChange(remote);
		if (localChange != null) {
			// 1: deleted, 8: moved
			if (localChange.isType(1)) {
				// A local deletion that is also a local move is kept when it moved to another
				// component or when this update neither moves nor deletes its target; other local
				// deletions only need the metadata forgotten, since the storage is already gone.
				if (localChange.isType(8) && (!localChange.getComponent().sameItemId(recorder.getComponent()) || !isSourceLocationDeleted(localChange))) {
					// The local deletion conflicts with moving the file somewhere else. Preserve it.
					return true;
				}
				cfa.forget(shareable.getLocalPath(), progress.newChild(48));
				computeChanges(shareable, progress.newChild(1));
				return true;
			}
			
			// A local move that leaves the component, or whose target this update neither moves
			// nor deletes, conflicts with the incoming deletion and is kept.
			if (localChange.isType(8) && (!localChange.getComponent().sameItemId(recorder.getComponent()) || !isSourceLocationDeleted(localChange))) {
				// The move conflicts with the deletion at another location. Preserve it.
				return true;
			}
		}
		// A share root found below the deletion root belongs to its own share; it is removed only
		// when LocalChangeManager reports no pending changes for it.
		if (!isRootOfDeletion && shareable.isShare(progress.newChild(1))) {
			IShare share = shareable.getShare(progress.newChild(1));
			if (share == null) {
				return true;
			}

			// A nested share is only deleted if it has no pending changes
			ILocalChange[] pendingChanges = LocalChangeManager.getInstance().getPendingChanges(new IShare[] {share});
			// No pending changes: the nested share is deleted and counts as removed.
			if (pendingChanges.length == 0) {
				deleteSubtree(recorder.getComponent(), shareable, progress.newChild(47));
				return false;
			}
			return true;
		}
		// For a folder, each child is handled first; one kept child keeps the folder, whose own
		// tracking is then removed shallowly while its children keep theirs.
		if (shareable.getResourceType(progress.newChild(1)) == ResourceType.FOLDER) {
			IFileStorage fileStorage = ((IShareableInternal)shareable).getFileStorage();
			Collection<IFileStorage> children = fileStorage.getChildren(false, progress.newChild(1));
			boolean childKept = false;
			for (IFileStorage child : children) {
				// Every child is visited even after one is kept, because |= does not
				// short-circuit.
				childKept |= handleSubtreeDeletion(cfa, recorder, child.getShareable(), false, progress.newChild(1));
			}
			if (childKept) {
				forgetShallow(cfa, recorder.getComponent(), shareable, remote, progress.newChild(44));
				computeChanges(shareable, progress.newChild(1));
				return true;
			}
			// All children went, so the folder itself can be deleted.
			deleteSubtree(recorder.getComponent(), shareable, progress.newChild(45));
			return false;
		}
		// A plain file or link with no conflicting local change is deleted.
		deleteSubtree(recorder.getComponent(), shareable, progress.newChild(47));
		return false;
	}

	
	/**
	 * Recomputes local changes only for shareables inside a share, since there is nothing to
	 * compare otherwise.
	 */
	private void computeChanges(Shareable shareable, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		if (shareable.getShare(progress.newChild(1)) != null) {
			LocalChangeManager.getInstance().computeChanges(shareable, progress.newChild(1));
		}
	}

	/**
	 * True when this update moves or deletes the local change's target item in the change's
	 * component.
	 */
	private boolean isSourceLocationDeleted(ILocalChange localChange) {
		return updateInfo.isMovedOrDeleted(localChange.getComponent(), localChange.getTarget());
	}

	/**
	 * Removes tracking for one item only: a share root is unshared, anything else has its metadata
	 * forgotten by remote handle without touching children.
	 */
	private void forgetShallow(ICopyFileArea cfa, IComponentHandle component, Shareable shareable, IVersionableHandle remote, IProgressMonitor monitor) throws FileSystemException {
		if (shareable.isShare(monitor)){
			shareable.unshare(monitor);
		} else {
			cfa.forget(connectionHandle, component, remote, monitor);
		}
	}

	
	/**
	 * Deletes the storage under the shareable through the shed and then unshares or forgets it.
	 * Storage of an item on the skip list is left on disk, while an item with no remote state is
	 * always deleted. A failed deletion marks the share inconsistent and reports an error, but the
	 * tracking is still removed.
	 */
	private void deleteSubtree(IComponentHandle component, Shareable toDeleteShareable, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IVersionableHandle remote = toDeleteShareable.getRemote(progress.newChild(1));
		// A null remote means the item was never versioned here, so the skip list cannot apply.
		if (remote == null || !skipUpdate(toDeleteShareable.getCopyFileAreaRoot(), component, remote)) {
			IFileStorage storage = toDeleteShareable.getFileStorage();
			try {
				SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
					@Override
					public void run() throws FileSystemException {
						storage.delete(shed, progress.newChild(50));
					}
				});
			} catch (FileSystemException e) {
				recordInconsistentShare(component, toDeleteShareable.getShare(progress.newChild(1)));
				// The component name is only available when a full IComponent was passed;
				// otherwise a message without it is used.
				if (component instanceof IComponent) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_34, toDeleteShareable.getLocalPath(), new Object[] {((IComponent) component).getName(), e.getMessage()}), e));
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_59a, toDeleteShareable.getLocalPath(), new Object[] {e.getMessage()}), e));
				}
			}
		}
	
		// Tracking is removed even when the storage deletion failed.
		if (toDeleteShareable.isShare(progress.newChild(1))) {
			toDeleteShareable.unshare(progress.newChild(49));
		} else {
			toDeleteShareable.forget(progress.newChild(49));
		}
		progress.done();
	}

	
	/**
	 * Store the specified changes to a file
	 */
	protected final void modifyFile(IComponent component, FileAreaUpdate update, List<? super DeferredDownloadInformation> deferredDownloadInfo, Date timestamp, IProgressMonitor monitor) 
		throws FileSystemException, TeamRepositoryException {
		
		// Starts a content download for a modified file in every copy file area that loads its
		// component, 20 ticks each; files missing locally are reported, queued as missing sources,
		// or recorded as failed updates.
		SubMonitor totalProgress = SubMonitor.convert(monitor, 1);
		if (!isComponentShared(component)) {
			return;
		}
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		totalProgress.setWorkRemaining(copyFileAreas.size());
		IFileItemHandle fileItemState = (IFileItemHandle)update.afterState();
		for (ICopyFileArea cfa : copyFileAreas) {
			SubMonitor progress = totalProgress.newChild(1);
			progress.setWorkRemaining(20);
			// Name used in messages until a local or remote path is known.
			String errorMsgFileName = update.getName();
			try {
				IRelativeLocation toModifyPath = cfa.getLocalPathFor(connectionHandle, component, fileItemState, progress.newChild(1));
				// The file has no local path in this copy file area.
				if (toModifyPath == null) {
					InverseFileItemInfo info = cfa.getItemInfo(fileItemState, component, connectionHandle, false);
					// Metadata still exists for the file, so it was deleted locally; only a
					// warning is reported.
					if (info != null) {
						// We may still have an inverse link from the file item
						IRelativeLocation remotePath = cfa.getRemotePathFor(connectionHandle, component, fileItemState, progress.newChild(1));
						if (remotePath != null) {
							errorMsgFileName = remotePath.toString();
						}
						
						if (isTraceLoggingEnabled()) {
							logTraceInfo(NLS.bind("File {0} in component {1} could not be modified because it was deleted", //$NON-NLS-1$
									errorMsgFileName,
									new Object[]{component.getName()}));
						}
						
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_8, errorMsgFileName, new Object[] {component.getName()})));
					} else {
						if (isTraceLoggingEnabled()) {
							logTraceInfo(NLS.bind("File {0} in component {1} could not be modified because it does not exist.", //$NON-NLS-1$
									errorMsgFileName,
									new Object[]{component.getName()}));
						}
						// Not tracked at all, but the parent's share is loaded: the file is queued
						// as a missing source and its subtree loaded at the end of
						// internalExecute.
						IShare share = cfa.getShare(connectionHandle, component, update.getDestinationParent(), progress.newChild(1));
						if (share !=  null) {
							if (isTraceLoggingEnabled()) {
								logTraceInfo(NLS.bind("The destination parent for file {0} in component {1} was found.", //$NON-NLS-1$
										errorMsgFileName,
										new Object[]{component.getName()}));
							}

							handleMissingSource(cfa, update);
						} else {
							// Neither tracked nor under a loaded share: verifyUpdatesOutsideShares
							// judges it later.
							failedUpdate(cfa, update);
						}
					}
					//If the file is already marked as deleted or does not exist locally then there is nothing
					//to modify
					continue;
				}
				errorMsgFileName = toModifyPath.toString();
				Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.FILE);
				// The path is occupied by something other than a file, so the content cannot be
				// written; the share is marked inconsistent.
				if (toModifyShareable.getResourceType(progress.newChild(1)) != ResourceType.FILE) {
					if (isTraceLoggingEnabled()) {
						logTraceInfo(NLS.bind("Unable to modify {0} in component {1} because it is not a file.", //$NON-NLS-1$
								errorMsgFileName,
								new Object[]{component.getName()}));
					}
					collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_35, errorMsgFileName, new Object[] {component.getName()}))));
					recordInconsistentShare(component, toModifyShareable.getShare(progress.newChild(1)));
					continue;
				}
				if (toModifyShareable.exists(progress.newChild(1))){
					boolean fileExists = true;
					// On a case-insensitive sandbox exists() can succeed for a file whose on-disk
					// name differs only in case, for example Readme.txt tracked as README.txt;
					// such a file counts as absent.
					if (!toModifyShareable.getSandbox().isCaseSensitive()) {
						// The pair (toModifyPath, toModifyShareable) may not have matching case, in such case the file is not really there
						IFileStorage fileStorage = toModifyShareable.getFileStorage(); 
						if (!fileStorage.storageExists(progress.newChild(1)) || !fileStorage.getActualName().equals(toModifyPath.getName())) {
							fileExists = false;
						}
					}
					if (fileExists) {
						// Before the content is replaced, the recorder remembers local state:
						// pending property changes when the item has a local change, and either
						// the full content (when dirty or locally added) or just its delimiter,
						// content type and executable flag.
						if (isPreserveLocalChanges()) {
							LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
							if (localChangeRecorder != null) {
								ILocalChange change = localChangeRecorder.getLocalChange(update.item());
								
								// A change whose type is 0 is not treated as a local change.
								boolean hasLocalChange = change != null && change.getType() != 0;
								
								IVersionableHandle oldVersionable = toModifyShareable.getRemote(progress.newChild(1));
								
								// Content dirtiness decides whether the full local content has to
								// be remembered for merging.
								boolean hasContentChange = LocalChangeManager.getInstance().isContentDirty(toModifyShareable, progress.newChild(1));
								// If there is no remote state of the item, then this is an addition.
								boolean hasLocalAddition = oldVersionable == null;
								
								InverseFileItemInfo inverseInfo = cfa.getItemInfo(update.item(), component, connectionHandle, false);
								if (hasLocalChange) {
									boolean propertiesNeedUpdate = false;
									if (inverseInfo != null) {
										propertiesNeedUpdate |= !inverseInfo.getChangedProperties().isEmpty();
										propertiesNeedUpdate |= !inverseInfo.getRemovedProperties().isEmpty();
									}
									// Property changes are only recorded when there are changed or
									// removed properties and a previous remote state to relate
									// them to.
									if (propertiesNeedUpdate && oldVersionable != null) {
										localChangeRecorder.rememberPropertyChanges(
											toModifyShareable,
											update.afterState(),
											oldVersionable.getStateId(),
											inverseInfo.getOriginalProperties(),
											inverseInfo.getChangedProperties(),
											inverseInfo.getRemovedProperties()
										);
									}
								}
								// The stored hash of the local content, or null when no metadata
								// exists.
								ContentHash hash = inverseInfo == null ? null : inverseInfo.getHash();
								if (hasContentChange || hasLocalAddition) {
									// Only reconcile content if we are sure the item may be locally dirty
									try {
										localChangeRecorder.rememberContent(
											update.afterState(),
											oldVersionable == null ? null : oldVersionable.getStateId(),
											hash,
											toModifyShareable,
											inverseInfo == null ? null : inverseInfo.getLineDelimiter(),
											inverseInfo == null ? null : inverseInfo.getContentType(),
											inverseInfo == null ? null : inverseInfo.isExecutable(),
											problemHandler.getBackupDilemmaHandler(),
											progress.newChild(1));
									} catch (Throwable e) {
										// A failure remembering local content is reported but does
										// not stop the update of this file.
										collectStatus(FileSystemStatusUtil.getStatusFor(e));
									}
								} else {
									// Not content dirty: only remember the existing line delimiter, content type and executable flag
									localChangeRecorder.rememberContentProperties(
											update.afterState(),
											oldVersionable == null ? null : oldVersionable.getStateId(),
											hash,
											toModifyShareable,
											inverseInfo == null ? null : inverseInfo.getLineDelimiter(),
											inverseInfo == null ? null : inverseInfo.getContentType(),
											inverseInfo == null ? null : inverseInfo.isExecutable());
								}
							}
						}
						// The local timestamp is captured before the download overwrites the file.
						Date existingModificationTime = new Date(toModifyShareable.getFileStorage().getLocalTimeStamp());
						// No sharing descriptor: the file already lies inside a share, so
						// updateMetaData only replaces its metadata.
						DeferredDownloadInformation deferredDownload = new DeferredDownloadInformation(cfa, update, null, existingModificationTime, false);
						deferredDownloadInfo.add(deferredDownload);
						// A skipped file is downloaded without being written; the check uses the
						// remote state currently stored for it.
						boolean skipWrite = skipUpdate(toModifyShareable.getCopyFileAreaRoot(), deferredDownload.getComponent(), toModifyShareable.getRemote(progress.newChild(2)));
						if (isTraceLoggingEnabled()) {
							String extraInfo = new StringBuilder("stateId: ").append(update.getAfter().getUuidValue()).append(" skipWrite: ").append(skipWrite).toString(); //$NON-NLS-1$//$NON-NLS-2$
							logTraceInfo(NLS.bind("File {0} in component {1} queued for download: {2}.", //$NON-NLS-1$
									errorMsgFileName,
									new Object[]{component.getName(), extraInfo}));
						}
						storeFileContent(deferredDownload, toModifyShareable, skipWrite, progress.newChild(10));
					} else {
						// Case mismatch or missing storage: the file is not really there and only
						// a warning is reported.
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_8, errorMsgFileName, new Object[] {component.getName()})));
					}
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_8, errorMsgFileName, new Object[] {component.getName()})));
				}
			} finally {
				// done() in the finally block keeps progress consistent when a branch continues
				// early or throws.
				progress.done();
			}
		}
	}

	
	/**
	 * Store the specified changes to a folder
	 */
	private void modifyFolder(IComponent component, FileAreaUpdate update, IProgressMonitor monitor)
		throws FileSystemException, TeamRepositoryException {
		
		// Folder modifications change only metadata, never storage: the new item state and
		// properties replace the stored ones in every copy file area that loads the component.
		SubMonitor totalProgress = SubMonitor.convert(monitor, 1);
		if (!isComponentShared(component)) {
			return;
		}
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		totalProgress.setWorkRemaining(copyFileAreas.size());
		IFolderHandle folderState = (IFolderHandle)update.afterState();
		for (ICopyFileArea cfa : copyFileAreas) {	
			SubMonitor progress = totalProgress.newChild(1);
			progress.setWorkRemaining(10);
			String errorMsgFileName = update.getName();
			try {
				IRelativeLocation toModifyPath = cfa.getLocalPathFor(connectionHandle, component, folderState, progress.newChild(1));
				// The update's properties are used both for tracked-but-missing folders and for
				// the metadata replacement below.
				MetadataProperties properties = new MetadataProperties(update.getMetadataProperties());
				if (toModifyPath == null) {
					// The folder is tracked but not on disk; its properties are stored anyway and
					// a warning reported.
					InverseFileItemInfo info = cfa.getItemInfo(folderState, component, connectionHandle, false);
					if (info != null) {
						// We may still have an inverse link from the file item
						IRelativeLocation remotePath = cfa.getRemotePathFor(connectionHandle, component, folderState, progress.newChild(1));
						if (remotePath != null) {
							errorMsgFileName = remotePath.toString();
						}
						
						cfa.setProperties(connectionHandle, component, folderState, properties, progress.newChild(8));
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_53, errorMsgFileName, new Object[] {component.getName()})));
					} else {
						// An untracked folder whose parent's share is loaded is reported as an
						// error and the share marked inconsistent, whereas modifyFile queues such
						// a file as a missing source.
						IShare share = cfa.getShare(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
						if (share != null) {
							IRelativeLocation localParentPath = cfa.getLocalPathFor(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
							if (localParentPath != null) {
								errorMsgFileName = localParentPath.append(update.getName()).toString();
							}
							
							// Parent exists, mark the share as inconsistent
							collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_65, errorMsgFileName, new Object[] {component.getName()})));
							recordInconsistentShare(component, share);
						} else {
							// Untracked and outside loaded shares: judged later by
							// verifyUpdatesOutsideShares.
							failedUpdate(cfa, update);
						}
					}
					//If the folder is already marked as deleted or does not exist locally then there is nothing
					//to modify
					continue;
				}
				errorMsgFileName = toModifyPath.toString();
				FileItemInfo oldInfo = cfa.getItemInfo(folderState, component, connectionHandle, false);
				// A local path without metadata means tracking is broken; an error is reported and
				// the share marked inconsistent.
				if (oldInfo == null) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_48, errorMsgFileName, component.getName()), null));
					Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.FOLDER);
					recordInconsistentShare(component, toModifyShareable.getShare(null));
				} else {
					// update properties
					FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(oldInfo);
					// The existing info is copied and only its item state changed, so parent, name
					// and flags stay as loaded.
					newInfoProxy.setItemState(folderState);
					FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
					cfa.setItemMetaData(toModifyPath, newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(9));
				}
			} finally {
				progress.done();
			}
		}
	}

	
	/**
	 * Applies a modified symbolic link in every copy file area that loads its component; missing
	 * or mistyped links are reported, and found links are retargeted by the other modifyLink.
	 */
	private void modifyLink(IComponent component, FileAreaUpdate update, Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor totalProgress = SubMonitor.convert(monitor,1);
		// 1. Compute list of destination tree pairs for the specified component
		if (!isComponentShared(component))
			return;
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		
		totalProgress.setWorkRemaining(copyFileAreas.size());
		
		// The after state of the update identifies the link in each copy file area
		ISymbolicLinkHandle linkItemState = (ISymbolicLinkHandle) update.afterState();
		for (ICopyFileArea cfa : copyFileAreas) {
			// 2. Calculate destination path
			SubMonitor progress = totalProgress.newChild(1);
			progress.setWorkRemaining(10);
			String errorMsgFileName = update.getName();
			try {
				IRelativeLocation toModifyPath = cfa.getLocalPathFor(connectionHandle, component, linkItemState, progress.newChild(1));
				// No local path: a tracked link is reported with a warning, an untracked link
				// under a loaded share with an error plus an inconsistent share, and anything else
				// as a failed update.
				if (toModifyPath == null) {
					// No local path for the link
					InverseFileItemInfo info = cfa.getItemInfo(linkItemState, component, connectionHandle, false);
					if (info != null) {
						IRelativeLocation remotePath = cfa.getRemotePathFor(connectionHandle, component, linkItemState, progress.newChild(9));
						if (remotePath != null) {
							errorMsgFileName = remotePath.toString();
						}
						// File item info exists, so the item must be tracked.
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
								NLS.bind(Messages.UpdateMutator_30, errorMsgFileName, new Object[] { component.getName() })));

					} else {
						IShare share = cfa.getShare(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
						if (share != null) {
							IRelativeLocation localParentPath = cfa.getLocalPathFor(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
							if (localParentPath != null) {
								errorMsgFileName = localParentPath.append(update.getName()).toString();
							}								
	
							collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
									NLS.bind(Messages.UpdateMutator_66, errorMsgFileName, new Object[] { component.getName()})));
							recordInconsistentShare(component, share);
						} else{
						failedUpdate(cfa, update);
						}
					}
					continue;
				}
				
				// 3. Create Shareable and do modification
				errorMsgFileName = toModifyPath.toString();
				Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.SYMBOLIC_LINK);
				// The path must hold a symbolic link, must exist, and on case-insensitive
				// sandboxes its actual name must match exactly; a mistyped item marks the share
				// inconsistent, a missing one only warns.
				if (toModifyShareable.getResourceType(progress.newChild(1)) != ResourceType.SYMBOLIC_LINK) {
					// The item at the path is not a symbolic link
					collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_33, errorMsgFileName, new Object[] { component.getName() }))));
					recordInconsistentShare(component, toModifyShareable.getShare(progress.newChild(8)));
				} else if (!(toModifyShareable.exists(progress.newChild(1)) &&
						(toModifyShareable.getSandbox().isCaseSensitive() || 
						toModifyShareable.getFileStorage().storageExists(progress.newChild(1)) &&
						toModifyShareable.getFileStorage().getActualName().equals(toModifyPath.getName())))) {
					// The link no longer exists at this path
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
							NLS.bind(Messages.UpdateMutator_42, errorMsgFileName, new Object[] { component.getName() })));
				} else {
					modifyLink(cfa, toModifyShareable, component, update, linksToRefresh, linksToRecompute, progress.newChild(7));
				}
			} finally {
				progress.done();
			}
		}
	}

	
	/**
	 * Retargets one local link and replaces its metadata; the parameter updateInfo is the
	 * FileAreaUpdate, not the UpdateOrder field of the same name. With preservation, a local
	 * change that alters the target or directory flag is remembered before being overwritten.
	 */
	private void modifyLink(ICopyFileArea copyFileArea, Shareable shareable, IComponent component, FileAreaUpdate updateInfo, Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, SubMonitor progress) throws TeamRepositoryException, FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress,6);
		boolean isDirectory = updateInfo.isDirectoryLink();
		IVersionableHandle symbolicLinkHandle = updateInfo.afterState();
		
		IFileStorage linkStorage = shareable.getFileStorage();
		// Local form of the new target, also compared below with the current on-disk target.
		String linkTarget = linkStorage.convertTargetIntoLocalForm(updateInfo.getLinkTarget());
		if (linkStorage.supportSymbolicLinks()) {
			// Skipped items keep their current target, but their metadata is still replaced below.
			if (!skipUpdate(copyFileArea.getRoot(), component, shareable.getRemote(monitor.newChild(1)))) {
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(copyFileArea, component);
				if (localChangeRecorder != null) {
					ILocalChange change = localChangeRecorder == null ? null : localChangeRecorder.getLocalChange(updateInfo.item());
					boolean hasLocalChange = change != null && change.getType() != 0;
					
					if (hasLocalChange) {
						// Locally changed link modified, possible conflict: remember the local state before overwriting it
						IVersionableHandle oldVersionable = shareable.getRemote(monitor.newChild(1));
						// The current link target and type are read from disk so a local edit can
						// be detected.
						LinkInfo oldTargetInfo = shareable.getFileStorage().getLinkInfo(monitor.newChild(1));
						String localTarget = oldTargetInfo.getTarget();
						boolean localIsDirectoryLink = false;
						// When the disk reports no link type, the directory flag comes from the
						// stored metadata, or false when there is none.
						if (oldTargetInfo.getType() == LinkType.NONE) {
							FileItemInfo existingInfo = shareable.getFileItemInfo(monitor.newChild(1));
							if (existingInfo != null) {
								localIsDirectoryLink = existingInfo.isDirectoryLink();
							}
						} else {
							localIsDirectoryLink =  oldTargetInfo.getType() == LinkType.DIRECTORY;
						}
						
						// A local change counts only if the target or directory flag differs: a
						// local target ../lib against an incoming ../lib2 is remembered, an
						// identical target is not.
						boolean hasContentChange = !linkTarget.equals(localTarget) || isDirectory != localIsDirectoryLink;
						if (hasContentChange) {
							InverseFileItemInfo inverseInfo = copyFileArea.getItemInfo(symbolicLinkHandle, component, connectionHandle, false);
							ContentHash hash;
							if (inverseInfo == null) {
								hash = null;
							} else {
								hash = inverseInfo.getHash();
							}
							localChangeRecorder.rememberLinkChanges(shareable, symbolicLinkHandle, oldVersionable == null ? null : oldVersionable.getStateId(), localTarget, localIsDirectoryLink, hash);
						}
					}
				}

				// Change monitoring is off while the link target is rewritten
				SharingManager.getInstance().disableChangeMonitoring();
				// Change monitoring was just disabled for the retargeting; the finally block
				// re-enables it whatever happens.
				try {
					// A null target is written as an empty string.
					linkStorage.setTarget(shed, linkTarget == null ? "" : linkTarget, isDirectory, monitor.newChild(1)); //$NON-NLS-1$
					linksToRefresh.add(shareable);
				} catch (FileSystemException e) {
					if (e.getCause() instanceof CoreException) {
						CoreException ce = (CoreException)e.getCause();
						IStatus status = ce.getStatus();
						// WARNING or INFO causes mean the link was set with a warning; it is
						// reported and queued for recomputation. Other failures are errors with
						// the share marked inconsistent.
						if (status.getSeverity() == IStatus.WARNING || status.getSeverity() == IStatus.INFO) {
							Status highLevelStatus = new Status(status.getSeverity(), 
											status.getPlugin(), 
											NLS.bind(Messages.UpdateMutator_59, shareable.getLocalPath().toString(), new Object[] { status.getMessage() }));
							collectStatus(highLevelStatus);
							linksToRecompute.add(shareable);
						} else {
							collectStatus(FileSystemStatusUtil.getStatusFor(e));
							recordInconsistentShare(component, shareable.getShare(null));
						}
					} else {
						collectStatus(FileSystemStatusUtil.getStatusFor(e));
						recordInconsistentShare(component, shareable.getShare(null));
					}
				} finally {
					SharingManager.getInstance().enableChangeMonitoring();
				}
			}
		} else {
			// Symbolic links are not supported by this storage
			collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.UpdateMutator_47, shareable.getLocalPath().toString(), new Object[] { linkTarget }), null));
			// Storage without link support gets an INFO status and the link is queued for change
			// recomputation; its metadata is still updated.
			linksToRecompute.add(shareable);
		}
		// Missing metadata for the link means tracking is broken; otherwise the stored info gets
		// the new state, modification stamp and both target forms.
		FileItemInfo oldInfo = copyFileArea.getItemInfo(symbolicLinkHandle, component, connectionHandle, false);
		if (oldInfo == null) {
			collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(Messages.UpdateMutator_48, shareable.getLocalPath().toString(), new Object[] { component.getName() }), null));
			
			recordInconsistentShare(component, shareable.getShare(null));
		} else {
			FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(oldInfo);
			newInfoProxy.setItemState(symbolicLinkHandle);
			newInfoProxy.setTarget(shareable.getFileStorage().getModificationStamp(), updateInfo.getLinkTarget(), linkTarget, isDirectory);
			FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
			
			copyFileArea.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(updateInfo.getMetadataProperties()), monitor.newChild(1));
		}
	}

	/**
	 * Either records a skipped file as updated without fetching anything, or backs up the existing
	 * file and hands the download to the content session with a DownloadHandler. The
	 * DeferredDownloadInformation is filled in when the handler runs, and internalExecute reads it
	 * after joining the session.
	 */
	private void storeFileContent(DeferredDownloadInformation downloadInfo, Shareable shareable, boolean skipWrite, IProgressMonitor progress) 
			throws TeamRepositoryException, FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress,100);
		// Nothing is fetched only when the write is skipped, the file already has a remote state
		// and the content manager would not convert delimiters; the content's own hash and raw
		// length are recorded then. A skipped file with no remote state is still downloaded and
		// drained.
		if (skipWrite && 
				shareable.getRemote(monitor.newChild(1)) != null &&
				!FileSystemCore.getContentManager(repository).convertDelimitersDuringRetrieval(downloadInfo.getContent())) {
			// The content is not written; record it as updated with the expected hash and length
			IFileContent content = downloadInfo.getContent();
			downloadInfo.setContentUpdated(shareable, content.getHash(), content.getRawLength());
		} else {
			// An existing file is backed up through the shed before it is overwritten.
			if (shareable.exists(monitor.newChild(1))) {
				try {
					shed.forceBackup(shareable, monitor.newChild(97));
				} catch (FileSystemException e) {
					// With preservation a failed backup is only logged; otherwise the share is
					// marked inconsistent and an error reported, and the download proceeds either
					// way.
					if (isPreserveLocalChanges()) {
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_36, shareable.getLocalPath().toString(), new Object[] {}), e));
					} else {
						recordInconsistentShare(downloadInfo.getComponent(), shareable.getShare(monitor.newChild(1)));
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_36, shareable.getLocalPath().toString(), new Object[] {}), e));
					}
				}
			}
			// Keyword expansion applies only when a context exists and the file's share loads with
			// expansion enabled.
			downloadInfo.setExpandKeywords(
					keywordExpansionContext != null &&
					KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(shareable, monitor.newChild(1)));
			DownloadHandler downloader = new DownloadHandler(shareable, downloadInfo, skipWrite);
			contentSession.retrieveContent((IFileItemHandle)downloadInfo.getFileItemState(), downloadInfo.getContent(), downloader);
		}
	}

	
	/**
	 * Reads the stream to its end in 16000-byte chunks without keeping the bytes, so a wrapping
	 * digest stream still sees all content; the stream is closed afterwards and close failures are
	 * ignored.
	 */
	private static void read(InputStream in)  throws IOException {
		byte[] buffer = new byte[16000];
		try {
			while (in.read(buffer) != -1){
				// drain the stream
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	
	/**
	 * Move a subtree to a new location.  This may be a new location in the same component or it may be
	 * a move between components.
	 * 
	 * @param component
	 * @param update
	 * @param monitor
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	protected final void moveSubtree(IComponent component, FileAreaUpdate update, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// For a cross-component move the previous component is fetched in full; its copy file
		// areas are the ones searched for the item.
		SubMonitor totalProgress = SubMonitor.convert(monitor, 100);
		IComponent previousComponent;
		boolean crossComponentMove;
		if (update.getComponent().sameItemId(update.getPreviousComponent())) {
			previousComponent = component;
			crossComponentMove = false;
		} else {
			previousComponent = (IComponent) connection.teamRepository().itemManager().fetchCompleteItem(update.getPreviousComponent(), 0, totalProgress.newChild(20));
			crossComponentMove = true;
		}
		IFolderHandle destinationParent = update.getDestinationParent();
		String newName = update.getName();
		IVersionableHandle itemMovedState = update.afterState();
		// Change type 4 means the move also carries a modification: internalExecute applies it
		// after the move, and metadata updates below defer to it.
		boolean alsoModified = update.isChangeType(4);

		// If the previous component is loaded nowhere, the moved item cannot be on disk.
		if (!isComponentShared(previousComponent))
			return; // Nothing needs to be done
		
		// For each sandbox/file area that contains the component:
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(previousComponent.getItemId());
		totalProgress.setWorkRemaining(copyFileAreas.size());
		for (ICopyFileArea cfa: copyFileAreas) {
			SubMonitor progress = totalProgress.newChild(80);
			progress.setWorkRemaining(100);
			// Facts about the source and target gathered per copy file area before anything is
			// moved.
			boolean itemToMoveExists = false;
			boolean itemToMoveIsShare = false;
			boolean itemToMoveIsLoadedWithAnotherName = false;
			boolean targetFolderExistsLocally = false;
			boolean targetFolderIsShareParent = false;
			IShare targetShare = null;
			IShare sourceShare = null;
			IRelativeLocation targetPath = null;
			String sourceErrorMsgName = update.getOldName();
			String targetErrorMsgName = update.getName();
			// If the item to be moved exists locally
			IRelativeLocation toMovePath = cfa.getLocalPathFor(connectionHandle, previousComponent, itemMovedState, progress.newChild(1));
			// The item may already be loaded under the new component, in which case the move is
			// handled as one inside that component.
			if (toMovePath == null && crossComponentMove) {
				toMovePath = cfa.getLocalPathFor(connectionHandle, component, itemMovedState, progress.newChild(1));
				if (toMovePath != null) {
					// Don't do a cross component move if the move is already loaded into the new component
					previousComponent = component;
					crossComponentMove = false;
				}
			}
			// Source found locally: its share, existence, share-root status and alternative-name
			// flag are read from disk.
			if (toMovePath != null) {
				Shareable sourceShareable = new Shareable(cfa.getRoot(), toMovePath, ResourceType.getResourceType(itemMovedState));
				sourceShare = sourceShareable.getShare(progress.newChild(1));
				itemToMoveExists = sourceShareable.exists(progress.newChild(1));
				itemToMoveIsShare = sourceShareable.isShare(progress.newChild(1));
				if (itemToMoveIsShare) {
					itemToMoveIsLoadedWithAnotherName = sourceShare.isLoadedWithAnotherName(progress.newChild(1));
				}
				sourceErrorMsgName = toMovePath.toString();
			} else {
				// Source not on disk: the share and remote path are still looked up for reporting.
				itemToMoveExists = false;
				sourceShare = cfa.getShare(connectionHandle, previousComponent, itemMovedState, progress.newChild(1));
				IRelativeLocation bestGuess = cfa.getRemotePathFor(connectionHandle, previousComponent, itemMovedState, progress.newChild(1));
				if (bestGuess != null) {
					sourceErrorMsgName = bestGuess.toString();
				}
			}
			
			// Find the share parent of the destination
			Shareable destinationParentShareable = null;
			// Where the target goes: a share point puts the item beside existing shares, a locally
			// loaded destination parent puts it inside that folder, and otherwise the target may
			// not be local at all.
			IRelativeLocation sharePoint = getSharePoint(cfa, component, destinationParent);
			if (sharePoint != null) {
				// A cross-component move of an existing share root that keeps its name keeps its
				// current path.
				if (crossComponentMove && itemToMoveExists && itemToMoveIsShare && newName.equals(sourceShare.getPath().getName())) {
					// If we are doing a cross component move, want to use the path of the move
					// within its source component iff:
					//   - The move was already loaded in the source component
					//   - The move does not also change the item name
					targetPath = sourceShare.getPath();
				} else {
					// Otherwise the item goes into the share point under its new name, e.g. share
					// point proj and new name util give proj/util.
					targetPath = sharePoint.append(newName);
				}
				targetFolderIsShareParent = true;
				targetErrorMsgName = targetPath.toString();
			} else {
				IRelativeLocation destinationParentPath = cfa.getLocalPathFor(connectionHandle, component, destinationParent, progress.newChild(1));				
				if (destinationParentPath != null) {
					destinationParentShareable = new Shareable(cfa.getRoot(), destinationParentPath, ResourceType.FOLDER);
					targetPath = destinationParentShareable.getLocalPath().append(newName);
					targetErrorMsgName = targetPath.toString();
					targetShare = destinationParentShareable.getShare(progress.newChild(1));
					targetFolderExistsLocally = true;
				} else {
					// The destination parent is not loaded here.
					targetFolderExistsLocally = false;
					targetShare = cfa.getShare(connectionHandle, component, destinationParent, progress.newChild(1));
					// A share root whose new parent is not loaded stays in its current directory
					// with the new name, as a rename in place.
					if (targetShare == null && itemToMoveIsShare) {
						targetFolderIsShareParent = true;
						targetPath = sourceShare.getPath().getParent().append(newName);
					} else if (targetShare != null){
						// Only used for messages: the remote path of the destination parent.
						IRelativeLocation bestGuess = cfa.getRemotePathFor(connectionHandle, component, destinationParent, progress.newChild(1));
						if (bestGuess != null) {
							targetErrorMsgName = bestGuess.toString();
						}
					}
				}
			}
			
			// Move item
			if (itemToMoveExists) {
				// The target would not be local (no loaded parent, and not a share root staying in
				// place), so moving would make the item vanish; it is deleted locally and its
				// metadata forgotten instead.
				if (!targetFolderExistsLocally && !(targetFolderIsShareParent && itemToMoveIsShare)
						&& !(itemToMoveIsShare && targetShare == null)) {
					// Performing the move would make the item to move disappear locally,
					// delete the item.
					Shareable toMoveShareable = new Shareable(cfa.getRoot(), toMovePath, ResourceType.getResourceType(itemMovedState));
					deleteSubtree(previousComponent, toMoveShareable, progress.newChild(1));
					cfa.forget(toMovePath, progress.newChild(1));
				} else {
					// The item can be moved; local changes, collisions and cross-component
					// leftovers are dealt with first.
					Shareable toMoveShareable = new Shareable(cfa.getRoot(), toMovePath, ResourceType.getResourceType(itemMovedState));
					// When preserving local changes within one component, keep a pending
					// local move of the item in step with the incoming move
					if (isPreserveLocalChanges() && !crossComponentMove) {
						// A recorded local move of the item is passed to the recorder so it stays
						// consistent with the incoming move.
						LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
						ILocalChange localChange = localChangeRecorder == null ? null : localChangeRecorder.getLocalChange(update.getItem());
						if (localChange != null && localChange.isType(8)) {
							localChangeRecorder.rememberMove(update, localChange, toMoveShareable, progress.newChild(1));
						}
					}
					Shareable potentialCollision = new Shareable(cfa.getRoot(), targetPath, ResourceType.getResourceType(itemMovedState));
					// A share moving to a share parent only needs its meta data updated
					// when it is loaded with another name or keeps its name
					if (itemToMoveIsShare && targetFolderIsShareParent) {
						// A share root moving under a share parent needs only its metadata updated
						// when it is loaded with another name or when its name is unchanged; the
						// storage stays where it is.
						FileItemInfo info = cfa.getItemInfo(toMoveShareable.getLocalPath());
						if (info.isLoadedWithAnotherName()) {
							if (!targetFolderIsShareParent) {
								recordInconsistentShare(previousComponent, sourceShare);
								recordInconsistentShare(component, targetShare);
								collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_43, sourceErrorMsgName, new Object[] { targetErrorMsgName, component.getName() })))); 
							}
							// The storage is not moved; only metadata follows the move.
							updateMetaDataAfterMove(cfa, component, previousComponent, toMoveShareable, potentialCollision, itemToMoveIsShare, 
									itemToMoveIsLoadedWithAnotherName, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, destinationParent,
									itemMovedState, newName, progress.newChild(75));
							continue;
						} else if (update.getOldName().equals(update.getName())) {
							// This is the committed move of the share
							updateMetaDataAfterMove(cfa, component, previousComponent, toMoveShareable, potentialCollision, itemToMoveIsShare,
									itemToMoveIsLoadedWithAnotherName, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, destinationParent,
									itemMovedState, newName, progress.newChild(75));
							continue;
						}
					}
					// If the item is already at the target in the same component and keeps its name,
					// only refresh its meta data
					if (itemMovedState.sameItemId(potentialCollision.getRemote(progress.newChild(1))) && component.sameItemId(previousComponent)) {
						// The target path already holds this item in the same component; with an
						// unchanged name only a file or link gets its item state refreshed, while
						// folders and also-modified items are left to later steps.
						if (update.getOldName().equals(update.getName())) {
							// Also-modified files and links get their new state from the following
							// modifyFile or modifyLink call.
							if(!alsoModified && (itemMovedState instanceof IFileItemHandle || itemMovedState instanceof ISymbolicLinkHandle)) {
								FileItemInfo oldInfo = cfa.getItemInfo(itemMovedState, component, connectionHandle, true);
								FileItemInfoProxy info = new FileItemInfoProxy(oldInfo);
								info.setItemState(itemMovedState);
								cfa.setItemMetaData(toMoveShareable.getLocalPath(), info.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(75));
							}
							continue;
						}
					// Something is in the way at the target; on a case insensitive file system
					// a name that differs only in case collides as well.
					} else if (potentialCollision.exists(progress.newChild(1)) || (!potentialCollision.getSandbox().isCaseSensitive() 
							&& (potentialCollision.getFileStorage().storageExists(progress.newChild(1)) || !potentialCollision.getFileStorage().getActualName().equals(update.getName())))) {
						// The collision is the item itself at its own path, as
						// PathUtils.sameRelativePath compares them, so only metadata changes.
						if (PathUtils.sameRelativePath(potentialCollision.getLocalPath(), true, toMoveShareable.getLocalPath(), true)) {
							updateMetaDataAfterMove(cfa, component, previousComponent, toMoveShareable, potentialCollision, itemToMoveIsShare,
									itemToMoveIsLoadedWithAnotherName, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, destinationParent,
									itemMovedState, newName, progress.newChild(75));
							continue;
						} 
						
						// Any other occupant must be moved aside or removed; if not, the move is
						// abandoned and both shares marked inconsistent.
						if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(75))) {
							collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_13, toMovePath.toString(), new Object[] { targetPath.toString() }))));
							recordInconsistentShare(previousComponent, sourceShare);
							recordInconsistentShare(component, targetShare);
							continue;
						}
					}
					boolean recordInconsistentForTarget = false;
					// If component part of move, ensure any pre-existing parts of the move to another component are forgotten
					if (crossComponentMove) {
						// For a cross-component folder move, the subtree is visited for items
						// already loaded under the new component; if any are found, a
						// FileSystemException ends moveSubtree, since it is thrown outside the
						// move's try block.
						if (itemMovedState.getItemType().equals(IFolder.ITEM_TYPE)) {
							final IComponentHandle oldComponent = previousComponent;
							final IComponentHandle newComponent = component;
							final ICopyFileArea theCfa = cfa;
							final List<IVersionableHandle> prexisting = new ArrayList<IVersionableHandle>();
							toMoveShareable.accept(new IShareableVisitor() {
								public boolean visit(IShareable shareable, IProgressMonitor monitor){
									try {
										// The visitor records items already loaded in the new
										// component and returns true for them and for unloaded
										// folders; other items, and items whose lookup fails,
										// return false.
										IVersionableHandle remote = shareable.getRemote(monitor);
										IRelativeLocation previousComponentPath = theCfa.getLocalPathFor(connectionHandle, newComponent, remote, monitor);
										if (previousComponentPath != null) {
											prexisting.add(remote);
											return true;
										} else {
											return remote.getItemType().equals(IFolder.ITEM_TYPE);
										}
									} catch (FileSystemException e) {
										collectStatus(FileSystemStatusUtil.getStatusFor(e));
									}
									return false;
								}
								@Override
								public IComponentHandle getComponent() {
									return oldComponent;
								}
							}, Integer.MAX_VALUE, true, false, progress.newChild(1));
							if (!prexisting.isEmpty()) {
								recordInconsistentForTarget = true;
								throw new FileSystemException(NLS.bind(Messages.UpdateMutator_68, toMovePath.toString(), new Object[] { targetPath.toString() }));
							}
						} else {
							// For a moved file or link, a copy already loaded under the new
							// component is deleted and forgotten so the move does not collide with
							// it.
							IRelativeLocation previousComponentPath = cfa.getLocalPathFor(connectionHandle, component, itemMovedState, progress.newChild(1));
							if (previousComponentPath != null) {
								Shareable previousComponentShareable = new Shareable(cfa.getRoot(), previousComponentPath, ResourceType.getResourceType(itemMovedState));
								deleteSubtree(component, previousComponentShareable, progress.newChild(1));
								cfa.forget(previousComponentPath, progress.newChild(1));
							}
						}
					}
					// Move the item.
					Shareable targetShareable = new Shareable(cfa.getRoot(), targetPath,
							ResourceType.getResourceType(itemMovedState));
					// Move failures are collected per copy file area and mark both shares
					// inconsistent; the loop then continues with the next area.
					try {
						move(cfa, component, previousComponent, toMoveShareable, targetShareable, destinationParent, newName, 
								itemMovedState, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, progress.newChild(75));
					} catch (FileSystemStatusException e) {
						collectStatus(e.getStatus());
						recordInconsistentShare(previousComponent, sourceShare);
						recordInconsistentShare(component, targetShare);
						continue;
					} catch (TeamRepositoryException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_54, toMovePath.toString(), new Object[] { targetPath.toString(), e.getMessage() }), e));
						recordInconsistentShare(previousComponent, sourceShare);
						recordInconsistentShare(component, targetShare);
						continue;
					}
					if (recordInconsistentForTarget) {
						recordInconsistentShare(component, targetShare);
					}
				}
			} else {
				// The item to move does not exist
				// remember possible status to report
				boolean reportFailedUpdateForSource = sourceShare == null;
				// The source is not on disk. A known source share means the shares no longer match
				// and both are marked inconsistent; a known target share means the item can be
				// loaded as a missing source; otherwise the update fails unless the target is a
				// share parent.
				boolean reportFailedUpdateForTarget = false;
				if (sourceShare != null) {
					// The shares have become inconsistent, and were either
					// moved or unshared
					recordInconsistentShare(previousComponent, sourceShare);
					recordInconsistentShare(component, targetShare);
					collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_9, sourceErrorMsgName, new Object[] { targetErrorMsgName, component.getName() }))));
				} else if (targetShare != null) {
					// The source is missing locally but the target share is known
					handleMissingSource(cfa, update);
				} else {
					if (!targetFolderIsShareParent) {
						// Neither side is known locally; report the update as failed
						reportFailedUpdateForTarget = true;
					}
				}
				// A source with no share in a cross-component move is recorded as failed under the
				// previous component and also under the new one.
				if (reportFailedUpdateForSource && !previousComponent.sameItemId(component)) {
					failedUpdate(cfa, update, previousComponent);
				}
				if (reportFailedUpdateForTarget || (reportFailedUpdateForSource && !previousComponent.sameItemId(component))) {
					failedUpdate(cfa, update);
				}
			}
		}
	}

	/**
	 * Moves storage and metadata of one item: the physical move runs unless the item is on the
	 * skip list, metadata always follows through updateMetaDataAfterMove, and itemMoved is called
	 * last.
	 */
	private void move(ICopyFileArea cfa, IComponent component,
			IComponentHandle previousComponent, Shareable toMoveShareable,
			Shareable destinationShareable, IFolderHandle destinationParent, String newName,
			IVersionableHandle itemMovedState, boolean moveUpdate, MetadataProperties properties,
			boolean alsoModified,
			IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Share-root status and alternative-name flag are read before the storage moves, because
		// they are looked up by the old path.
		boolean isShare = toMoveShareable.isShare(progress.newChild(1));
		boolean isShareLoadedWithAlternativeName = false;
		if (isShare) {
			isShareLoadedWithAlternativeName = toMoveShareable.getShare(progress.newChild(1)).isLoadedWithAnotherName(progress.newChild(1));
		}
		final IFileStorage storage = toMoveShareable.getFileStorage();
		final IRelativeLocation targetPath = destinationShareable.getLocalPath();
		if (!skipUpdate(cfa.getRoot(), previousComponent, toMoveShareable.getRemote(progress.newChild(1)))) {
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
				public void run() throws FileSystemException {
					// Moves the storage into the destination's sandbox at the target path.
					storage.move(destinationShareable.getSandbox(), targetPath, progress.newChild(75));
				}
			});
		}
		updateMetaDataAfterMove(cfa, component, previousComponent, toMoveShareable, destinationShareable, isShare,
				isShareLoadedWithAlternativeName, moveUpdate, properties, alsoModified, destinationParent, itemMovedState, newName, progress.newChild(20));
		// Report the move
		itemMoved(toMoveShareable, destinationShareable, progress.newChild(1));
	}

	/**
	 * Handles a collision with existing storage at the target of a move.
	 * @param cfa the copy file area holding the target
	 * @param component the component being updated
	 * @param update the originating file area update
	 * @param originalShareable the original shareable
	 * @param monitor
	 * @return <code>false</code> if the collision could not be resolved
	 */
	private boolean handleCollision(ICopyFileArea cfa, IComponent component, FileAreaUpdate update, Shareable originalShareable, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Clears whatever occupies a target path so an addition or move can proceed, returning
		// false when it cannot. Versioned occupants that this update moves or deletes, and share
		// roots under preservation, are renamed aside; an occupant that is a recorded local move
		// is preserved or moved back; unversioned occupants are handed to the recorder under
		// preservation; without preservation the occupant is deleted.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IVersionableHandle remoteItem = originalShareable.getRemote(progress.newChild(1));
		boolean shouldPreserve = false;
		// On a case-insensitive sandbox the occupant may differ in case; this resolves the
		// shareable of the real on-disk entry.
		Shareable shareable = getShareableForExistingStorage(originalShareable, update, progress.newChild(1));
		
		// remoteItem is the versioned item the occupant's path is loaded as.
		if (remoteItem != null) {
			// The collided item is a versioned item
			boolean movedOrDeleted = updateInfo.isMovedOrDeleted(component, remoteItem);
			// The occupant is about to move or be deleted, so it is renamed aside rather than
			// destroyed.
			if (movedOrDeleted) {
				// The collision is with the storage of a moved or deleted item.
				shouldPreserve = true;
			} else if (shareable.isShare(progress.newChild(1))) {
				// The collision is with the storage of a share.  Only preserve
				// if local changes are to be preserved.
				if (isPreserveLocalChanges()) {
					// A share root in the way is renamed aside only when preserving; otherwise
					// only the warning is reported and the root is deleted below.
					shouldPreserve = true;
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_3, shareable.getLocalPath(), new Object[0]))); 
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_17, shareable.getLocalPath(), new Object[0])));
				}
			} else {
				// The recorder for the component is required
				if (!isPreserveLocalChanges()) {
					// A versioned non-share occupant can only be handled as a recorded local move,
					// which needs preservation, a recorder and a local change of type 8.
					return false;
				}
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
				if (localChangeRecorder == null) {
					return false;
				}
				ILocalChange localChange = localChangeRecorder.getLocalChange(remoteItem);
				if (localChange == null || !localChange.isType(8)) {
					return false;
				}
				// The collision must be with the storage of a recorded move.
				// If the pre-move path exists, use that instead of the post
				// move path for preservation.
				IRelativeLocation preMovePath = localChange.getOriginalPath();
				// Where the item was before its local move.
				Shareable preMoveShareable = new Shareable(cfa.getRoot(), preMovePath,
						originalShareable.getResourceType(progress.newChild(1)));
				// When something already sits at the pre-move path, the recorder preserves the
				// occupant as a subtree; otherwise the move is remembered and the storage moved
				// back to its pre-move path.
				if (preMoveShareable.exists(progress.newChild(1))) {
					// Preserve using the pre-move location
					localChangeRecorder.preserveSubtree(remoteItem, originalShareable, progress.newChild(95));
				} else {
					// Otherwise move the colliding storage back to its pre-move location.
					localChangeRecorder.rememberMove(update, localChange, originalShareable, progress.newChild(1));
					IFileStorage fs = originalShareable.getFileStorage();
					fs.move(new Sandbox(cfa), preMovePath, progress.newChild(94));
				}
			}
		} 
		else if (isPreserveLocalChanges()) {
			// The collided item is not versioned.
			// If the storage is of the same type, remember the unexpected item as
			// a file or link change.  Otherwise preserve the subtree.
			ResourceType shareableType = originalShareable.getResourceType(progress.newChild(1));
			// An unversioned occupant is compared with the type of the incoming item.
			ResourceType versionableType = ResourceType.getResourceType(update.item());
			boolean sameType = shareableType == versionableType;
	
			LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
			if (localChangeRecorder == null) {
				return false;
			}
			// An unversioned folder of the same type is left as it is; a same-type file or link
			// has its local content remembered and is then deleted; anything of another type is
			// preserved by the recorder as a subtree.
			if (!sameType || shareableType != ResourceType.FOLDER) {
				// The local file content is remembered with no previous state, so it can later be
				// replayed as a conflicting change.
				if (sameType && shareableType == ResourceType.FILE) {
					localChangeRecorder.rememberContent(update.afterState(), null,
							null, originalShareable, null, null, null, problemHandler.getBackupDilemmaHandler(),
							progress.newChild(1));
					deleteSubtree(component, shareable, progress.newChild(97));
				} else if (sameType && shareableType == ResourceType.SYMBOLIC_LINK) { 
					LinkInfo oldTargetInfo = originalShareable.getFileStorage().getLinkInfo(progress.newChild(1));
					String localTarget = oldTargetInfo.getTarget();
					boolean localIsDirectoryLink = false;
					if (oldTargetInfo.getType() == LinkType.NONE) {
						FileItemInfo existingInfo = shareable.getFileItemInfo(progress.newChild(1));
						if (existingInfo != null) {
							localIsDirectoryLink = existingInfo.isDirectoryLink();
						}
					} else {
						localIsDirectoryLink = oldTargetInfo.getType() == LinkType.DIRECTORY;
					}
					localChangeRecorder.rememberLinkChanges(originalShareable, update.afterState(), null,
							localTarget, localIsDirectoryLink, null);
					deleteSubtree(component, shareable, progress.newChild(96));
				} else {
					localChangeRecorder.preserveSubtree(null, originalShareable, progress.newChild(97));
				}
			}
		}
		
		// Preserve the colliding storage if required, otherwise delete it
		// unless local changes are being preserved.
		if (shouldPreserve) {
			// Renames the occupant aside with a numbered suffix; see preserve.
			preserve(cfa, component, shareable, progress.newChild(98));
		} else if (!isPreserveLocalChanges()) {
			// Without preservation the occupant is deleted; with preservation and shouldPreserve
			// false, the recorder branches above have already dealt with it.
			deleteSubtree(component, shareable, progress.newChild(98));
		}
		// Reaching here means the collision counts as resolved, even when nothing was moved or
		// deleted.
		return true;
	}

	/**
	 * On a case-insensitive sandbox, when no storage exists under the exact-case name, returns the
	 * shareable of the on-disk entry that differs only in case, found through the parent storage
	 * or by listing the directory; failing that, a local file storage for the path is used.
	 * Runtime failures are wrapped in a FileSystemException naming the update.
	 */
	private Shareable getShareableForExistingStorage(Shareable shareable, FileAreaUpdate update, IProgressMonitor monitor) throws FileSystemException {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (!shareable.getSandbox().isCaseSensitive() && !shareable.getFileStorage().storageExists(progress.newChild(1))) {
				ResourceType type = shareable.getResourceType(progress.newChild(4));
				IFileStorage parentStorage = shareable.getFileStorage().getParent();
				Shareable realShareable;
				if (parentStorage != null) {
					IFileStorage child = parentStorage.getChild(shareable.getLocalPath().getName(), progress.newChild(95));
					if (child == null) {
						realShareable = null;
					} else {
						realShareable = child.getShareable();
					}
				} else {
					realShareable = getRealShareable(shareable, progress.newChild(95), type);
				}
				if (realShareable == null) {
					// An unknown resource type is treated as a file.
					realShareable = SharingManager.getInstance().getLocalFileStorage(shareable.getSandbox(), shareable.getLocalPath(), type == null ? ResourceType.FILE : type).getShareable();
				}
				shareable = realShareable;
			}
			return shareable;
		} catch (RuntimeException e) {
			throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_30, update.getName()), e);
		}
	}

	/*
	 * This gets the real shareable on disk rather than the one represented by shareable
	 */
	protected Shareable getRealShareable(Shareable shareable, IProgressMonitor monitor, final ResourceType type) throws FileSystemException {
		// Lists the parent directory on disk and returns the shareable of the first child whose
		// locale-normalized name equals the normalized name sought, or null when there is none or
		// its storage does not exist.
		Shareable realShareable = null;
		File asFile = shareable.getFullPath().getAdapter(File.class);
		if (asFile == null) {
			return null;
		}
		File parent = asFile.getParentFile();
		if (parent != null) {
			String name = LocaleUtil.fileSystemNormalization(shareable.getLocalPath().getName());
			File[] children = parent.listFiles();
			SubMonitor progress = SubMonitor.convert(monitor, children.length);
			for (File child : children) {
				// The raw length comparison is a cheap filter before normalization; a child whose
				// raw name length differs from the normalized target name is skipped.
				if (child.getName().length() == name.length()) {
					if (LocaleUtil.fileSystemNormalization(child.getName()).equals(name)) {
						ILocation path = new PathLocation(new Path(child.getAbsolutePath()));
						// An unknown type is looked up as a file.
						realShareable = (Shareable) SharingManager.getInstance().findShareable(path, type == null ? ResourceType.FILE : type);
						if (realShareable != null && !realShareable.getFileStorage().storageExists(progress.newChild(1))) {
							realShareable = null;
						}
						break;
					}
				}
			}
		}
		return realShareable;
	}

    /**
     * Renames a colliding item aside within its directory and moves its metadata along. The name
     * gets a fixed suffix and a counter before the extension, counting up until a free name is
     * found: notes.txt becomes notes, then the suffix, then 0, then .txt, and 1 replaces 0 if that
     * name is taken.
     */
    private void preserve(final ICopyFileArea cfa, IComponent component, Shareable shareable, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        boolean isShareRoot = shareable.isShare(progress.newChild(1));
        boolean isLoadedWithAlternateName = false;
        if (isShareRoot) {
            isLoadedWithAlternateName = shareable.getShare(progress.newChild(1)).isLoadedWithAnotherName(progress.newChild(1));
        }
        ILocation path = shareable.getFullPath();
        final ResourceType type = shareable.getResourceType(progress.newChild(1));
        ILocation parent = path.getParent();
        String name = path.getName();
        // The extension is taken from the local path's last segment, including the dot; a name
        // without a dot has none.
        String extension = shareable.getLocalPath().getName();
        int posn = extension.lastIndexOf(".");
        if (posn < 0) {
            extension = "";
        } else {
            extension = extension.substring(posn);
            // The extension is stripped from the full-path name; for .project the whole name is
            // the extension, so the new name is just the suffix, the counter and .project.
            name = name.substring(0, name.length() - extension.length());
        }
        name = name + "#jazz";
        int count = 0;
    	ILocation destinationPath = null;
    	String destination;
    	do {
        	destination = name + count + extension;
        	count++;
        	destinationPath = parent.append(new RelativeLocation(destination));
    	} while (exists(destinationPath, progress.setWorkRemaining(96).newChild(1)));
    	final IFileStorage storage = shareable.getFileStorage();
    	// The new path keeps the same parent folder in the sandbox.
    	final IRelativeLocation targetPath = shareable.getLocalPath().getParent().append(destination);
    	SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
			public void run()throws FileSystemException {
				storage.move(shareable.getSandbox(), targetPath, progress.newChild(70));
			}
    	});
    	
    	/*
    	 * Now we need to update the metadata for the move
    	 */

    	Shareable targetShareable = new Shareable(shareable.getSandbox(), targetPath, type);
    	// Metadata moves with moveUpdate false and no properties, so the item keeps its state and
    	// properties under the new name.
    	updateMetaDataAfterMove(cfa, component, component, shareable, targetShareable, isShareRoot, isLoadedWithAlternateName, false, null, false, null, null, null, progress.newChild(25));
    	progress.done();
    }

    
    /**
     * Checks a location directly on the local file system through EFS; a symbolic link counts as
     * existing even when its target is missing. EFS failures are wrapped in a FileSystemException.
     */
    protected boolean exists(ILocation location, IProgressMonitor monitor)throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		IPath path = location.getAdapter(IPath.class);
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
		try {
			IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress.newChild(1));
			if (fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
				return true;
			}
			if (!fileInfo.exists()) {
				return false;
			}
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.PathUtils_0, path.toString()), e);
		}
		return true;
	}

    /**
     * True when some copy file area to update loads the component, as recorded by
     * calculateShareParents; the answer for the most recently tested component is cached, so
     * repeated calls for the same component skip the map lookup.
     */
    protected final boolean isComponentShared(IComponentHandle component) throws FileSystemException {
        if(component.sameItemId(lastComponentShareTested)) {
            return lastComponentSharedResult;
        }
        lastComponentShareTested = component;
        List<ICopyFileArea> cfas = copyFileAreasByComponent.get(component.getItemId());
        if (cfas != null) {
        	lastComponentSharedResult = true;
        } else {
            lastComponentSharedResult = false;
        }
        return lastComponentSharedResult;
    }

    /**
     * A null share is ignored; duplicates collapse because ShareReference compares component id
     * and share path.
     */
    private void recordInconsistentShare(IComponentHandle component, IShare share) {
        if (share != null) {
        	inconsistentShares.add(new ShareReference(component, share));
        }
    }

    /**
     * Marks every share of the component in the copy file area inconsistent, for problems that
     * cannot be pinned to one share.
     */
    private void recordInconsistentComponent(ICopyFileArea cfa, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
        Collection<IShare> sharesNowInconsistent= cfa.allShares(connectionHandle, component, monitor);
        for (IShare share: sharesNowInconsistent) {
            recordInconsistentShare(component, share);
        }
    }

	/**
	 * Entry point: orders the updates, computes share parents, prepares keyword expansion and,
	 * when preserving local changes, a recorder per loaded copy file area and component. The
	 * update runs through internalExecuteWithFallBack; afterwards each recorder replays the
	 * remembered local changes and the conflict manager's update operations are ended.
	 */
	@Override
	protected final void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// Fails on threads where long-running operations are not allowed.
		ThreadCheck.checkLongOpsAllowed();
        updateInfo = new UpdateOrder(
        		updates.getAdds(),
        		updates.getDeletes(),
        		updates.getMoves(),
        		updates.getModifies(),
        		rawUpdates);
		// Must run after the UpdateOrder exists, since cross-component moves of share roots are
		// looked up in it, and before anything consults copyFileAreasByComponent.
		calculateShareParents(updateInfo);
		// sharesWithExpandedKeywords is only known after calculateShareParents, so the keyword
		// context can only be decided here.
		if(atLeastOneShareEnabledForKeywordExpansion()) {
			// One of 101 ticks is spent creating the keyword context; the rest of execute uses the
			// same monitor.
			SubMonitor progress = SubMonitor.convert(monitor, 101);
			monitor = progress;
			keywordExpansionContext = KeywordExpansionContext.createForUpdate(
					SCMPlatform.getWorkspaceManager(connection.teamRepository()), updates, progress.newChild(1));
		}

		if (isPreserveLocalChanges()) {
	        final SubMonitor progress = SubMonitor.convert(monitor, 100);
	        // Components come from the after states, so a component dropped by the update gets no
	        // recorder.
	        List<IComponentHandle> components = getAffectedComponents();

            // Fetch the local change manager
            final LocalChangeManager localChangeManager = LocalChangeManager.getInstance();

            this.localChangeRecorders = NewCollection.hashMap();
	        try {
	            // Create a local change recorder for each tracked copy file area of the affected components
	            SubMonitor subProgress = progress.newChild(5);
	            // 5 ticks for creating recorders, 90 for the update, 5 for replaying.
	            subProgress.setWorkRemaining(components.size());
	            for (final IComponentHandle component : components) {
		            List<ICopyFileArea> cfas = copyFileAreasByComponent.get(component.getItemId());
		            if (cfas != null) {
		            	SubMonitor subSubProgress = subProgress.newChild(1); 
			        	subSubProgress.setWorkRemaining(cfas.size() * 2);
			            for (ICopyFileArea cfa : cfas) {
				            final ISandbox sandbox = new Sandbox(cfa);
				            
				            // A recorder is only created where a conflict tracker exists; without
				            // one, that copy file area is updated for the component without
				            // preservation.
				            LocalConflictTracker conflictTracker = LocalConflictManager.getInstance().getTracker(connectionHandle, component, cfa.getRoot(), subSubProgress.newChild(1));
				            if(conflictTracker != null) {
				            	// Marks the start of an update on the conflict manager; the
				            	// finally blocks end it.
				            	LocalConflictManager.getInstance().beginUpdateOperation(connectionHandle, component, cfa.getRoot(), subSubProgress.newChild(1));
				            	// The recorder starts from the pending local changes as they were
				            	// before the update.
				            	LocalChangeRecorder localChangeRecorder = new LocalChangeRecorder(
				            			sandbox,
				            			conflictTracker,
				            			// get local pending changes done before update operation.
				            			localChangeManager.getPendingChanges(connection.getContextHandle(), component, sandbox));
				            	localChangeRecorder.setFileContentMerger(getFileContentMerger());
				            	Map<UUID, LocalChangeRecorder> recorderPerComponent = localChangeRecorders.get(cfa);
				            	if(recorderPerComponent == null) {
				            		recorderPerComponent = NewCollection.hashMap();
				            		localChangeRecorders.put(cfa, recorderPerComponent);
				            	}
				            	recorderPerComponent.put(component.getItemId(), localChangeRecorder);
				            } else { 
				            	subSubProgress.worked(1);
				            }
			            }
					} else {
						subProgress.worked(1);
					}
	            }
	            
	            internalExecuteWithFallBack(progress.newChild(90));
			} finally {
				try {
					// The replay budget is two ticks per recorder.
					int totalNumberOfChangeRecorders = 0;
					Iterator<Map<UUID, LocalChangeRecorder>> iterator = localChangeRecorders.values().iterator();
					while (iterator.hasNext()) {
						Map<UUID, LocalChangeRecorder> recorderMap = iterator.next();
						totalNumberOfChangeRecorders += recorderMap.size();
					}
					SubMonitor subProgress = progress.newChild(5);
					subProgress.setWorkRemaining(totalNumberOfChangeRecorders * 2);
                    for (Map.Entry<ICopyFileArea, Map<UUID, LocalChangeRecorder>> entry : localChangeRecorders.entrySet()) {
					   	for (LocalChangeRecorder localChangeRecorder : entry.getValue().values()) {
						    try {
							    // Recorders that already replayed are skipped.
							    if (localChangeRecorder != null && !localChangeRecorder.isLocalChangesReplayed()) {
	                                boolean unsetWorkspaceComponentState = false;

	                                // Errors before the replay are counted so new ones can be
	                                // detected afterwards.
	                                int errors = getErrors().length;
	                                int errorsBeforeSandboxChanges = errors;
                                    try {
	                                    IStatus status = localChangeRecorder.replayLocalChanges(shed, subProgress.newChild(1));
									    if (!status.isOK()) {
										    collectStatus(status);
									    }
								    } catch (Throwable ex) {
	                                    // A replay that throws is logged rather than propagated,
	                                    // and the component's workspace state in this copy file
	                                    // area is marked unknown.
	                                    unsetWorkspaceComponentState = true;
										LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Unable to replay local changes on reload", ex)); //$NON-NLS-1$
									} finally {
                                        // New errors from the replay also mark the component's
                                        // workspace state unknown.
                                        if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                                            if (isTraceLoggingEnabled())
                                                logTraceInfo(NLS.bind("UpdateMutator#execute: There were errors while replaying local changes during update operation. Set the workspace component state of the component with item id: \"{0}\" at sandbox location: \"{1}\", to UNKNOWN, in the metadata.", localChangeRecorder.getComponent().getItemId(), entry.getKey().getRoot()));
	                                        updateWorkspaceComponentStateToUnknown(Collections.singletonList(entry.getKey()), Collections.singletonList(localChangeRecorder.getComponent().getItemId()), subProgress.newChild(1));
	                                    } else {
	                                        subProgress.worked(1);
	                                    }
                                    }
							    } else {
							        subProgress.worked(2);
							    }
						    } finally {
							    // Ends the conflict manager's update operation for this recorder,
							    // even when the replay failed.
							    LocalConflictManager.getInstance().endUpdateOperation(connectionHandle, localChangeRecorder.getComponent(), entry.getKey().getRoot());
						    }
					    }
				    }
				} finally {
					// Ends the update operation for every component and copy file area pair that
					// loads it, including pairs for which no recorder was created.
					for (final IComponentHandle component : components) {
						List<ICopyFileArea> cfas = copyFileAreasByComponent.get(component.getItemId());
						if (cfas != null) {
							for (ICopyFileArea cfa : cfas) {
								LocalConflictManager.getInstance().endUpdateOperation(connectionHandle, component, cfa.getRoot());
							}
						}
					}
				}
			}
		} else {
            internalExecuteWithFallBack(monitor);
		}
	}

	/**
	 * True only when calculateShareParents found a share loading with keyword expansion.
	 */
	private boolean atLeastOneShareEnabledForKeywordExpansion() {
		if (sharesWithExpandedKeywords == null || sharesWithExpandedKeywords.isEmpty()) {
			return false;
		}
		return true;
	}

	
	/**
	 * The components of the after states, in map iteration order.
	 */
	private List<IComponentHandle> getAffectedComponents() {
		List<IComponentHandle> components = NewCollection.arrayList();
        for (IComponentStateSummary css : componentStatesAfter.values()) {
        	components.add(css.getComponent());
		}
		return components;
	}

	
	/**
	 * Delegates to the problem handler, whose answer holds for the whole operation.
	 */
	public boolean isPreserveLocalChanges() {
		return problemHandler.isPreserveLocalChanges();
	}

    /*
     * Calls internalExecute with a fall-back: if it throws or reports new errors, the workspace
     * component state of all the components being updated is marked UNKNOWN in the metadata.
     */
    private void internalExecuteWithFallBack(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        // 95 ticks for the update, 5 for the fallback.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        /* Remember the number of errors so that new errors raised by internalExecute can be detected
         */
        boolean unsetWorkspaceComponentState = false;
        // Errors before the update are counted so the fallback can detect new ones.
        int errors = getErrors().length;
        int errorsBeforeSandboxChanges = errors;
        
        try {
            internalExecute(progress.newChild(95));
        } catch (Exception e) {
            // Any exception marks the fallback as needed and is rethrown unchanged.
            unsetWorkspaceComponentState = true;
            throw e;
        } finally {
            // A thrown exception or new errors mark the workspace component state of every
            // after-state component unknown in every copy file area to update.
            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                /* set all the components in the update ordering to UNKNOWN.
                 */
                if (isTraceLoggingEnabled()) {
                    logTraceInfo("UpdateMutator#internalExecuteWithFallBack: There were errors while performing update operation. Set the workspace component state of all the components being updated to UNKNOWN, in the metadata.");
                }
                updateWorkspaceComponentStateToUnknown(copyFileAreasToUpdate, componentStatesAfter.keySet(), progress.newChild(5));
            } else {
                progress.worked(5);
            }
        }
    }

    /**
     * Applies all updates in a fixed order, then waits for downloads and completes metadata.
     * Folder adds and folder moves come first so later items have their destinations, then link
     * and file moves, deletes, inaccessible items, grouped modifies, link adds, file adds and
     * missing-source loads. The finally block joins the session and writes metadata for whatever
     * was downloaded, even after cancellation or failure.
     */
    private void internalExecute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor subMonitor= SubMonitor.convert(monitor, 105);
		// Asks the problem handler once whether new sibling shares may be added; all additions use
		// that answer.
		boolean shouldAddNewSiblings = addNewSiblingsDirection(updateInfo);
		// Upper bound on downloads: one per file move, file add and grouped modify. Three file
		// moves of which one also modifies, two file adds and four grouped modifies of which one
		// is a folder give 9, reduced below by 2 for the pure moves and 1 for the folder, leaving
		// 6.
		int maxContentToDownLoad = updateInfo.getFileMoves().size() + updateInfo.getFileAdds().size() + updateInfo.getGroupedModifies().size();

		List<DeferredDownloadInformation> deferredDownloadInfo = NewCollection.arrayList(maxContentToDownLoad);
		Set<Shareable> linksToRefresh = NewCollection.hashSet();
		Set<Shareable> linksToRecompute = NewCollection.hashSet();

		// The content session receives 80 of the 105 ticks.
		contentSession = FileSystemCore.getContentManager(this.repository).createSession(NLS.bind(Messages.UpdateMutator_19, connection.getName()), true, maxContentToDownLoad, subMonitor.newChild(80));
		// Wraps the monitor so checkCancelled can end the loops when the user cancels.
		CancellationMonitor progress = new CancellationMonitor(subMonitor);

		boolean isCancelled = false;
		try {
			// Hook for subclasses before the first update.
			startingUpdates(updateInfo, progress);

			// folder adds are processed before any moves
			for (FileAreaUpdate update : updateInfo.getFolderAdds()) {
				// Folder additions run first so later moves and additions find their parent
				// folders.
				IComponent component = getFullComponent(update, progress);
				createFolder(component, update, shouldAddNewSiblings, progress);
				// Cancellation is checked after each update in each loop.
				checkCancelled(progress);
			}

			// Folder moves come after folder additions, since a moved folder may land in a new
			// one.
			for (FileAreaUpdate update : updateInfo.getFolderMoves()) {
				IComponent component = getFullComponent(update, progress);
				moveSubtree(component, update, progress);
				// Each processed move or delete is reported to the UpdateOrder.
				updateInfo.processed(update);
				checkCancelled(progress);
			}

			// The following updates are done after folder adds and moves are finished.
			folderAddsAndMovesCompleted(progress);

			// link moves are processed before file moves
			for (FileAreaUpdate update : updateInfo.getLinkMoves()) {
				// Link moves run before file moves; a link that is also modified is updated after
				// its move so the modification sees the new path and state.
				IComponent component = getFullComponent(update, progress);
				moveSubtree(component, update, progress);
				updateInfo.processed(update);
				if (update.isChangeType(4)) { 
					// do the update after the move to pick up the new state id & path
					modifyLink(component, update, linksToRefresh, linksToRecompute, progress);
				}
				checkCancelled(progress);
			}

			// A file move that also modifies content starts a download; a pure move does not, so
			// one expected transfer is subtracted.
			for (FileAreaUpdate update : updateInfo.getFileMoves()) {
				IComponent component = getFullComponent(update, progress);
				moveSubtree(component, update, progress);
				updateInfo.processed(update);
				if (update.isChangeType(4)) { 
					// do the update after the move to pick up the new state id & path
					modifyFile(component, update, deferredDownloadInfo, update.getFileTimestamp(), progress);
				} else {
					// no content is downloaded for this file, so lower the expected transfer count
					contentSession.decrementTransferCount(1);
				}
				checkCancelled(progress);
			}

			// Deletes come after all moves, so items moved out of a deleted folder have already
			// left it.
			for (FileAreaUpdate update : updateInfo.getOrderedDeletes()) {
				IComponent component = getFullComponent(update, progress);
				// The deleted item's before state and source parent are used, since that is how it
				// is tracked locally.
				deleteSubtree(component, update.getSourceParent(), update.getName(), update.beforeState(), progress);
				updateInfo.processed(update);
				checkCancelled(progress);
			}

			// clean up updates that could not be accessed
			List <FileAreaUpdate> inaccessibleUpdates = (List) updateInfo.getInaccessibleUpdates();
			// Updates for items the user could not access are cleaned up next; the handler may be
			// asked what to do with them.
			if (!inaccessibleUpdates.isEmpty()) {
				cleanupInaccessible(inaccessibleUpdates, progress);
			}

			// Grouped modifies dispatch on item type; only files start a download, so links and
			// folders each subtract one expected transfer.
			for (FileAreaUpdate update : updateInfo.getGroupedModifies()) {
				if (update.getItem() instanceof IFileItemHandle) {
					IComponent component = getFullComponent(update, progress);
					modifyFile(component, update, deferredDownloadInfo, update.getFileTimestamp(), progress);
				} else if (update.getItem() instanceof ISymbolicLinkHandle) {
					IComponent component = getFullComponent(update, progress);
					modifyLink(component, update, linksToRefresh, linksToRecompute, progress);
					contentSession.decrementTransferCount(1);
				} else if (update.getItem() instanceof IFolderHandle) {
					IComponent component = getFullComponent(update, progress);
					modifyFolder(component, update, progress);
					contentSession.decrementTransferCount(1);
				}
				checkCancelled(progress);
			}

			// Link additions and then file additions run after all modifies.
			for (FileAreaUpdate update : updateInfo.getLinkAdds()) {
				IComponent component = getFullComponent(update, progress);
				createLink(component, update, linksToRefresh, linksToRecompute, shouldAddNewSiblings, progress);
				checkCancelled(progress);
			}

			for (FileAreaUpdate update : updateInfo.getFileAdds()) {
				IComponent component = getFullComponent(update, progress);
				createFile(component, update, deferredDownloadInfo, shouldAddNewSiblings, progress);
				checkCancelled(progress);
			}

			// Files modified while missing locally have their whole subtree fetched and created
			// now, in the same copy file area.
			if (!missingSource.isEmpty()) {
				for (Map.Entry<ICopyFileArea, List<FileAreaUpdate>> entry : missingSource.entrySet()) {
					ICopyFileArea cfa = entry.getKey();
					for (FileAreaUpdate update: entry.getValue()) {
						IComponent component = getFullComponent(update, progress);
						checkCancelled(progress);
						loadMissingSubtree(cfa, component, update, deferredDownloadInfo, linksToRefresh, linksToRecompute, progress);
					}
				}
			}

			// Decides which failed updates lie under loaded shares and must be reported.
			verifyUpdatesOutsideShares(progress);

		} finally {

			// Blocks until all started downloads finish, so every DeferredDownloadInformation is
			// final.
			contentSession.join();
			// Cancellation by the monitor, by the content session, or by a download failing with
			// OperationCanceledException as root cause.
			isCancelled = isCancelled || progress.isCanceled() || contentSession.isCanceled() || isUpdateCancelled(deferredDownloadInfo);

			try {
				if (!isCancelled) {
					// Encoding failures are retried and delimiters converted only when not
					// cancelled; the retry may itself end in cancellation.
					doDilemmaHandling(deferredDownloadInfo, subMonitor.newChild(10));
					isCancelled = isCancelled || isUpdateCancelled(deferredDownloadInfo);
				}
			} finally {
				// The remaining work uses a non-cancelling monitor so metadata for downloaded
				// content is written even when the user cancelled.
				IProgressMonitor nonCancellableMonitor = new NonCancellingProgressMonitor(subMonitor.newChild(5));
				// Five ticks per download and one per link to refresh.
				SubMonitor metaDataMonitor = SubMonitor.convert(nonCancellableMonitor, deferredDownloadInfo.size()*5 + linksToRefresh.size());
				// refresh the updated items before reporting the loaded files
				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					// Cached trees are refreshed before metadata is written, so stamps and
					// existence are read fresh from disk.
					if (downloadInfo.contentUpdated()) {
						refresh(downloadInfo, metaDataMonitor.newChild(1));
					}
				}

				// Links created or retargeted earlier are refreshed or have their changes
				// recomputed.
				if (!linksToRefresh.isEmpty() || !linksToRecompute.isEmpty()) {
					refreshLinks(linksToRefresh, linksToRecompute, metaDataMonitor.newChild(linksToRefresh.size()));
				}

				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					if (downloadInfo.contentUpdated()) {
						// A file whose remote state is on the skip list gets its metadata marked
						// as locally changed and its executable flag left alone.
						boolean skipUpdate = skipUpdate(downloadInfo.getCopyFileArea().getRoot(), downloadInfo.getComponent(), downloadInfo.getShareable().getRemote(metaDataMonitor.newChild(1)));
						try {
							if (isTraceLoggingEnabled()) {
								String extraInfo = "stateid: "+downloadInfo.getFileItemState().getStateId().getUuidValue()+" skipUpdate: "+skipUpdate; //$NON-NLS-1$ //$NON-NLS-2$
								logTraceInfo(NLS.bind("Updating metadata for file {0}: {1}", downloadInfo.getShareable().getFullPath(), extraInfo)); //$NON-NLS-1$
							}
							updateMetaData(downloadInfo, skipUpdate, metaDataMonitor.newChild(1));
							if (!skipUpdate) {
								downloadInfo.getShareable().getFileStorage().setExecutable(downloadInfo.isExecutable(), metaDataMonitor.newChild(1));
							}
						} catch (FileSystemException e) {
							// A failing metadata write marks the share inconsistent and is
							// reported; other downloads are still processed.
							recordInconsistentShare(downloadInfo.getComponent(), downloadInfo.getShareable().getShare(metaDataMonitor.newChild(1)));
							collectStatus(FileSystemStatusUtil.getStatusFor(e));
						}
					}
				}
				metaDataMonitor.done();

				// fileLoaded is called for each download whose content was recorded as updated.
				SubMonitor iterProgress = subMonitor.newChild(5);
				iterProgress.setWorkRemaining(deferredDownloadInfo.size());
				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					if (downloadInfo.contentUpdated()) {
						fileLoaded(downloadInfo.getShareable(), iterProgress.newChild(1));
					}
				}
				iterProgress.done();
				// Files matching exclusive lock patterns and not locked by the user are made
				// read-only.
				refreshFileAttributes(this.updates, new NonCancellingProgressMonitor(subMonitor.newChild(25)));
				// Hook for subclasses after metadata is written.
				updatesComplete(subMonitor.newChild(5));
			}
		}
		// Download failures are reported after the finally block, so they are not reported when an
		// exception left it.
		reportDownloadFailures(deferredDownloadInfo, subMonitor.newChild(5));

		// On cancellation, collected errors of ERROR severity are thrown as one status; otherwise
		// an OperationCanceledException. Configuration states are not updated in either case.
		if (isCancelled || subMonitor.isCanceled()) {
			IStatus[] failures = getErrors();
			if (failures.length > 0) {
				MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 0, failures, Messages.UpdateMutator_20, null); //$NON-NLS-1$
				// only errors are reported as failures
				if (multi.matches(IStatus.ERROR)) {
					throw new FileSystemStatusException(multi);
				}
			}
			
			throw new OperationCanceledException();
		}
	
		// Configuration and workspace component states are updated before errors are checked, so
		// the new states are recorded even when an error is thrown below.
		updateConfigStatesAndWCState(subMonitor.newChild(5));

        IStatus[] failures = getErrors();
        if (failures.length > 0) {
            MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 0, failures, Messages.UpdateMutator_20, null); //$NON-NLS-1$
			// only errors are reported as failures
            if (multi.matches(IStatus.ERROR)) {
				// When the first collected status wraps an EclipseReadException, that exception is
				// thrown as it is instead of the combined status.
				Throwable e= failures[0].getException();
				if (e instanceof EclipseReadException) {
					throw (EclipseReadException)e;
				}
                throw new FileSystemStatusException(multi);
            }
        }

		// Deleted-content handling and the final hook run only when no error was thrown.
		handleDeletedContent(deferredDownloadInfo, subMonitor.newChild(5));
        updateCompleted(subMonitor.newChild(5));
    }

    /**
     * Creates the subtree of an update whose source was missing locally, from a load tree fetched
     * from the repository. Each entry becomes a folder, file or link in this copy file area with
     * new siblings disallowed; file contents join the normal deferred downloads.
     */
    private void loadMissingSubtree(ICopyFileArea cfa, IComponent component, FileAreaUpdate rootUpdate, List<DeferredDownloadInformation> deferredDownloadInfo,
			Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor);
		LoadTree fetchSubtree= fetchSubtree(component, rootUpdate.item(), progress.newChild(1));
		for (FileAreaUpdate update : fetchSubtree.getFileAreaUpdates()) {
			// Entries are handled in the order the load tree returns them; any other item type is
			// rejected.
			if (update.item().getItemType().equals(IFolder.ITEM_TYPE)) {
				createFolder(cfa, component, update, false, monitor); // directions already handled in master call
			} else if (update.item().getItemType().equals(IFileItem.ITEM_TYPE)) {
				createFile(cfa, component, update, deferredDownloadInfo, false, progress); // directions already handled in master call
			} else if (update.item().getItemType().equals(ISymbolicLink.ITEM_TYPE)) {
				createLink(cfa, component, update, linksToRefresh, linksToRecompute, false, progress); // directions already handled in master call
			} else {
				throw new IllegalArgumentException(update.item().getItemType().toString());
			}
		}
	}

	/**
     * Fetches the file tree rooted at the given versionable.
     * @param monitor a progress monitor
     * @return the load tree for the versionable
     * @throws TeamRepositoryException
     */
    private LoadTree fetchSubtree(IComponent component, IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException {
		// Fetches the file tree rooted at the versionable from the file system service for this
		// connection and component.
		IFileSystemManager fsm = (IFileSystemManager)this.connection.teamRepository().getClientLibrary(IFileSystemManager.class);
    	FileSystemServiceProxy fss = ((FileSystemManager)fsm).getFileSystemService();
 	   	IVersionableHandle[] versionableHandles = new IVersionableHandle[] {versionable};
 	   	return fss.getFileTreeByVersionable(this.connection, component, versionableHandles, -1, true, null, monitor);
     }

	/**
	 * Goes through the file, folder and link adds to find new siblings of shares.
	 * If there are any then the problemHandler is queried for the "siblingSharesToAdd()".
	 * @param orderer the update already retrieved
	 * @return true if the new siblings are to be added, and false otherwise
	 * @throws FileSystemException 
	 */
	private boolean addNewSiblingsDirection(UpdateOrder orderer) throws FileSystemException {
    	// Collects the paths where additions would become new share roots next to existing shares
    	// and asks the problem handler whether to add them. With no such path the answer is true;
    	// when every path is a .subcomponent_info file the answer is false without asking.
    	List<IShareable> newSiblings = NewCollection.arrayList();
    	
    	findNewSiblings(orderer.getFileAdds(), newSiblings);
    	findNewSiblings(orderer.getFolderAdds(), newSiblings);
    	findNewSiblings(orderer.getLinkAdds(), newSiblings);

		if (containsOnlySubcomponentInfoFiles(newSiblings)) {
			return false;
		}

		if (!newSiblings.isEmpty()) {
    		// Handler answers: 1 cancels the operation, 3 declines new siblings, 0 accepts them,
    		// and any other value is an error naming the count.
    		int direction = problemHandler.siblingSharesToAdd(newSiblings);
    		if (direction == 1) {
    			throw new OperationCanceledException();
    		} else if (direction == 3) {
    			return false;
    		} else if (direction == 0) {
    			return true;
    		} else {
    			throw new FileSystemException(NLS.bind(Messages.UpdateMutator_63, newSiblings.size()));
    		}
    	}

		return true;
	}

	/* 
	 * Determine whether our list of shareables belongs only to .subcomponent_info files.
	 */
	private boolean containsOnlySubcomponentInfoFiles(Collection<IShareable> shareables) {
		// An empty or null collection does not count as only subcomponent info files; null entries
		// are ignored, and any entry with another name answers false.
		if (shareables == null || shareables.isEmpty()) {
			return false;
		}
		
		for (IShareable shareable : shareables) {
			if (shareable == null) {
				continue;
			}
			
			String fileName = shareable.getLocalPath().getName();
			if (!".subcomponent_info".equals(fileName)) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	
	/**
	 * For each addition in a loaded component, adds one path per copy file area where its parent
	 * has an unambiguous share point: the share point plus the item's name, typed as a file for
	 * every item kind.
	 */
	private void findNewSiblings(List<FileAreaUpdate> adds, List<IShareable> newSiblings) {
		for (FileAreaUpdate update : adds) {
			List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(update.getComponent().getItemId());
			if (copyFileAreas != null) {
				for (ICopyFileArea cfa : copyFileAreas) {
					IFolderHandle parent = update.getDestinationParent();
					IRelativeLocation sharePoint = getSharePoint(cfa, update.component(), parent);
					if (sharePoint != null) {
						newSiblings.add(new Shareable(cfa.getRoot(), sharePoint.append(update.getName()), ResourceType.FILE));
					}
				}
			}
		}
			
	}

	/**
	 * Rebuilds shareParents from the shares of this connection in every copy file area to update,
	 * and records which copy file areas load each component and which shares expand keywords. For
	 * a share at a/b/proj whose root folder's parent is P, shareParents[cfa][component][P] gains
	 * a/b.
	 */
	private void calculateShareParents(UpdateOrder orderer) throws TeamRepositoryException {

		this.shareParents = NewCollection.hashMap();

		for (ICopyFileArea cfa : this.copyFileAreasToUpdate) {
			Map<UUID, Map<UUID, Set<IRelativeLocation>>> shareParentsByCFA = NewCollection.hashMap();
			this.shareParents.put(cfa, shareParentsByCFA);

			Collection<IShare> allShares = cfa.allShares();
			for (IShare share : allShares) {
				// Shares loaded from another workspace or baseline are ignored.
				if (!share.getSharingDescriptor().getConnectionHandle().sameItemId(this.connectionHandle)) {
					continue;
				}

				ISharingDescriptor descriptor = share.getSharingDescriptor();
				// When the share root moves to another component in this update, its share parent
				// is recorded under the new component, since additions and moves look it up there.
				IComponentHandle component = orderer.isMovedCrossComponent(descriptor.getComponent(), descriptor.getRootVersionable());
				if (component == null) {
					component = descriptor.getComponent();
				}
				Map<UUID, Set<IRelativeLocation>> shareParentsByComponent = shareParentsByCFA.get(component.getItemId());
				if (shareParentsByComponent == null) {
					shareParentsByComponent = NewCollection.hashMap();
					shareParentsByCFA.put(component.getItemId(), shareParentsByComponent);
				}

				// The stored parent of the share root; a null parent, for component roots, is
				// keyed as null.
				FileItemInfo info = cfa.getItemInfo(descriptor.getRootVersionable(), descriptor.getComponent(), descriptor.getConnectionHandle(), true);
				IFolderHandle parent = info.getParent();
				UUID parentUUID = (parent == null ? null : parent.getItemId());

				Set<IRelativeLocation> shareParentsRelativePaths = shareParentsByComponent.get(parentUUID);
				if (shareParentsRelativePaths == null) {
					shareParentsRelativePaths = NewCollection.hashSet(3);
					shareParentsByComponent.put(parentUUID, shareParentsRelativePaths);
				}
				shareParentsRelativePaths.add(share.getPath().getParent());

				// save the copy file areas by component info
				List<ICopyFileArea> cfas = copyFileAreasByComponent.get(descriptor.getComponent().getItemId());
				// copyFileAreasByComponent is keyed by the component in the share's descriptor,
				// not the moved-to component; each copy file area is listed once per component.
				if (cfas == null) {
					cfas = NewCollection.arrayList(2);
					copyFileAreasByComponent.put(descriptor.getComponent().getItemId(), cfas);
				}
				if (!cfas.contains(cfa)) {
					cfas.add(cfa);
				}

				// Shares loaded with keyword expansion are collected by copy file area and share
				// path.
				if (KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(share)) {
					if (sharesWithExpandedKeywords == null) {
						sharesWithExpandedKeywords = new HashMap<ICopyFileArea, Map<IRelativeLocation, IShare>>();
					}
					
					Map<IRelativeLocation, IShare> sharesInCFAWithExpandedKeywords = sharesWithExpandedKeywords.get(cfa);
					
					if (sharesInCFAWithExpandedKeywords == null) {
						sharesInCFAWithExpandedKeywords = new HashMap<IRelativeLocation, IShare>();
						sharesWithExpandedKeywords.put(cfa, sharesInCFAWithExpandedKeywords);
					}
					
					sharesInCFAWithExpandedKeywords.put(share.getPath(), share);
				}
			}
		}
	}

	/**
	 * Handles updates for items the user cannot access. Items already gone from disk lose their
	 * tracking, updates of change type 2 are deleted without asking, and the rest are offered to
	 * the problem handler, which may cancel, delete them all, or leave them with their shares
	 * marked inconsistent.
	 */
	private void cleanupInaccessible(List<FileAreaUpdate> inaccessible, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor totalProgress = SubMonitor.convert(monitor,  2 * inaccessible.size());
		Map<Shareable, IComponentHandle> shareablesToDelete = NewCollection.hashMap();
		for(FileAreaUpdate inaccessibleUpdates : inaccessible) {
			IComponentHandle component;
			// For change type 8 the item is looked up under its previous component first.
			if(!inaccessibleUpdates.isChangeType(8)) {
				component = inaccessibleUpdates.getComponent();
			} else {
				component = inaccessibleUpdates.getPreviousComponent();
			}
			if (!isComponentShared(component)) {
				continue;
			}

			IVersionableHandle item = inaccessibleUpdates.getItem();
			List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
			SubMonitor subMonitor = totalProgress.newChild(1);
			subMonitor.setWorkRemaining(copyFileAreas.size());
			
			/* check in every cfa under which this item lives */
			for (ICopyFileArea cfa : copyFileAreas) {
				SubMonitor progress = subMonitor.newChild(1);
				progress.setWorkRemaining(100);
				progress.subTask(Messages.UpdateMutator_60);
				IRelativeLocation toDeletePath = cfa.getLocalPathFor(connectionHandle, component, item, progress.newChild(1));
				if (toDeletePath == null) {
					// Not found under the previous component: the current component of the update
					// is tried instead.
					if (inaccessibleUpdates.isChangeType(8) && !component.sameItemId(inaccessibleUpdates.getComponent()))  {
						component = inaccessibleUpdates.getComponent();
						toDeletePath = cfa.getLocalPathFor(connectionHandle, component, item, progress.newChild(1));
					}
					
					if (toDeletePath == null) {
						// Unknown under both: stale metadata is forgotten.
						cfa.forget(connectionHandle, component, item, null);
						continue;
					}
				}
				
				Shareable toDeleteShareable = new Shareable(cfa.getRoot(), toDeletePath, ResourceType.getResourceType(item));
				/* SCM says it should be on disk, but nothing is there.  Go ahead and delete our tracking. */
				if (!toDeleteShareable.exists(progress.newChild(1))) {
					// Tracked but missing on disk: only the tracking is removed.
					if (toDeleteShareable.isShare(progress.newChild(1))) {
						toDeleteShareable.unshare(progress.newChild(96));
					} else {
						toDeleteShareable.forget(progress.newChild(96));
					}
					continue;
				}
				
				/* accessible now and file should go away, just go ahead and delete it without prompting */
				if (inaccessibleUpdates.isChangeType(2)) {
					deleteSubtree(component, toDeleteShareable, progress.newChild(96));
					continue;
				}
				
				// Kept with the component under which it was found, for the handler's decision.
				shareablesToDelete.put(toDeleteShareable, component);
			}
		}
		if (!shareablesToDelete.isEmpty()) {
			totalProgress.setWorkRemaining(shareablesToDelete.size());
			List<IShareable> inaccessibleShareables = NewCollection.arrayList(shareablesToDelete.keySet());
			
			// Handler answers: 1 cancels, 0 deletes every listed item, and anything else keeps
			// them.
			int direction = problemHandler.inaccessibleForUpdate(inaccessibleShareables);
			
			if(direction == 1) {
				throw new OperationCanceledException();
			}
			
			if(direction == 0) {
				for(Map.Entry<Shareable, IComponentHandle> entry : shareablesToDelete.entrySet()) {
					deleteSubtree(entry.getValue(), entry.getKey(), totalProgress.newChild(1));
				}
				return;
			}
			
			MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.UpdateMutator_61, null);
			for(Map.Entry<Shareable, IComponentHandle> entry : shareablesToDelete.entrySet()) {
				// Kept items have their shares marked inconsistent.
				recordInconsistentShare(entry.getValue(), entry.getKey().getShare(totalProgress.newChild(1)));
				status.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
						NLS.bind(Messages.UpdateMutator_62, entry.getKey().getLocalPath().toString(), new Object[0])));
			}
			
			return;
		}
	}

	/**
	 * Recomputes local changes for files whose repository content was deleted and which received
	 * placeholder content, then asks the problem handler about them: 1 cancels, 0 accepts
	 * silently, anything else adds a warning per file.
	 */
	private void handleDeletedContent(List<DeferredDownloadInformation> deferredDownloadInfo, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, deferredDownloadInfo.size());
		LocalChangeManager lcm = LocalChangeManager.getInstance();
        List<IShareable> contentDeleted = NewCollection.arrayList();
        for (DeferredDownloadInformation deferredUpdateInformation : deferredDownloadInfo) {
			if (deferredUpdateInformation != null) {
				if(deferredUpdateInformation.contentDeleted()) {
					IShareable shareable = deferredUpdateInformation.getShareable();
					contentDeleted.add(shareable);
		        	try {
		        		// Failures recomputing changes are ignored here; the file is still
		        		// reported below.
		        		lcm.computeChanges(shareable, monitor.newChild(1));
		        	} catch (FileSystemException e) {
		        		/* user will be updated below */
		        	}
				}
			}
		}
        
        if(!contentDeleted.isEmpty()) {
        	int response = problemHandler.deletedContent(contentDeleted);
        	if(response == 1) {
				throw new OperationCanceledException();
			}
			
        	if(response == 0) {
				return;
			}
        	
			for (IShareable sharable : contentDeleted) {
				this.collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(
						Messages.UpdateMutator_58, sharable.getLocalPath().toString(), new Object[0])));
			}
        }
	}

	
	/**
	 * True when any download failed with OperationCanceledException as its root cause.
	 */
	private boolean isUpdateCancelled(List<DeferredDownloadInformation> deferredDownloadInfo) {
		for(DeferredDownloadInformation info : deferredDownloadInfo) {
			if(info.getFailure() != null && getCauseOfFailure(info) instanceof OperationCanceledException) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Refreshes the cached subtree of each cleanly created or retargeted link and recomputes local
	 * changes for links created with warnings or without link support; failures in either step are
	 * ignored.
	 */
	private void refreshLinks(Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, linksToRefresh.size() + linksToRecompute.size());
		for (Shareable shareable : linksToRefresh) {
        	try {
				// A new SYMBOLIC_LINK shareable is built for the same path so the link's own
				// storage is refreshed.
				new Shareable(shareable.getSandbox(), shareable.getLocalPath(), ResourceType.SYMBOLIC_LINK).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
			} catch (FileSystemException e) {
				// ignored
			}
        }
        LocalChangeManager lcm = LocalChangeManager.getInstance();
        for (Shareable shareable : linksToRecompute) {
        	try {
        		lcm.computeChanges(shareable, monitor.newChild(1));
        	} catch (FileSystemException e) {
        		// ignored
        	}
        }        
	}

	
	/**
	 * Hook called before the first update with the update ordering; does nothing here.
	 */
	protected void startingUpdates(IUpdateInfo orderer, IProgressMonitor progress) {
	}

	/**
	 * Hook called once all folder additions and moves are done; does nothing here.
	 */
	protected void folderAddsAndMovesCompleted(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
	}

	/**
	 * Hook called at the very end of a successful update; does nothing here.
	 */
	protected void updateCompleted(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
	}

	// param progress 1 tick.  1 tick per CFA.  works out to 1 tick per component.
	private void verifyUpdatesOutsideShares(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// Reports failed updates only where they lie below a loaded share of this connection whose
		// load filter includes them and below which every item is visible. For each copy file area
		// and component with failures, shares are mapped by root item, the ancestors of the
		// updates' parents are located in the repository, and each path is walked from the root to
		// the first loaded share.
		SubMonitor progress = SubMonitor.convert(monitor, failedUpdates.size());
		if (failedUpdates.isEmpty())
			return;
		// shares[cfa][component id][share root item id], for this connection's shares in
		// components with failed updates.
		Map<ICopyFileArea, Map<UUID, Map<UUID, IShare>>> shares = NewCollection.hashMap();
		for (ICopyFileArea cfa : copyFileAreasToUpdate) {
			Map<UUID, List<FileAreaUpdate>> failedUpdatesForCFA = failedUpdates.get(cfa);
			if (failedUpdatesForCFA != null) {
				Collection<IShare> allShares = cfa.allShares();
				for (IShare share : allShares) {
					ISharingDescriptor descriptor = share.getSharingDescriptor();
					if (failedUpdatesForCFA.containsKey(descriptor.getComponent().getItemId())) {
						if (!descriptor.getConnectionHandle().sameItemId(connectionHandle))
							continue;
						Map<UUID, Map<UUID, IShare>> sharesForCFA = shares.get(cfa);
						if (sharesForCFA == null) {
							sharesForCFA = NewCollection.hashMap();
							shares.put(cfa, sharesForCFA);
						}
						Map<UUID, IShare> sharesForComponent = sharesForCFA.get(descriptor.getComponent().getItemId());
						if (sharesForComponent == null) {
							sharesForComponent = NewCollection.hashMap();
							sharesForCFA.put(descriptor.getComponent().getItemId(), sharesForComponent);
						}
						sharesForComponent.put(descriptor.getRootVersionable().getItemId(), share);
					}
				}
			}
		}
		for (Map.Entry<ICopyFileArea, Map<UUID, List<FileAreaUpdate>>> cfaEntry : failedUpdates.entrySet()) {
			ICopyFileArea cfa = cfaEntry.getKey();
			Map<UUID, List<FileAreaUpdate>> failedUpdatesForCFA = cfaEntry.getValue();
			for (Map.Entry<UUID, List<FileAreaUpdate>> entry : failedUpdatesForCFA.entrySet()) {
				List<FileAreaUpdate> interestingUpdatesForComponent = entry.getValue();
				UUID componentItemId = entry.getKey();
				Map<UUID, Map<UUID, IShare>> sharesForCFA = shares.get(cfa);
				if (sharesForCFA != null) {
					Map<UUID, IShare> sharesForComponent = sharesForCFA.get(componentItemId);
					if (sharesForComponent != null && !sharesForComponent.isEmpty()) {
						Map<UUID, IVersionableHandle> itemsToLocate = NewCollection.hashMap();
						Map<UUID, Set<FileAreaUpdate>> locateUpdates = NewCollection.hashMap();
						// Fills itemsToLocate with the topmost parents to look up and
						// locateUpdates with the updates found under each.
						IConfiguration configuration = determineItemsToLocate(componentItemId, interestingUpdatesForComponent, itemsToLocate, locateUpdates);
						if (!itemsToLocate.isEmpty()) {
							// locate the items
							SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
							IComponent component = (IComponent) repository.itemManager().fetchCompleteItem(configuration.component(), 0, subProgress.newChild(10));
							List<IVersionableHandle> toLocate = NewCollection.arrayList(itemsToLocate.values());
							// One ancestor report per located item; the loops pair report i with
							// toLocate.get(i), relying on reports being in request order.
							List<IAncestorReport> report = configuration.locateAncestors(toLocate, subProgress.newChild(50));
							// walk from the root until we find a shared item
							subProgress.setWorkRemaining(report.size());
							// keep track of all the handles for which we need to check visibility
							Map<UUID, IVersionableHandle> visibilitesToCheck = NewCollection.hashMap();
							int i = 0;
							// First pass: a share's load filter excluding any name below the share
							// drops that located item's updates; otherwise all items below the
							// share are queued for a permission check.
							for (IAncestorReport parentage : report) {
								List<INameItemPair> nameItemPairs = parentage.getNameItemPairs();
								for (int j = 0; j < nameItemPairs.size(); j++) {
									INameItemPair pair = nameItemPairs.get(j);
									// Walks from the root, so the first share found is the
									// outermost one on the path.
									IShare share = sharesForComponent.get(pair.getItem().getItemId());
									if (share != null) {
										boolean filtered = false;
										try {
											LoadFilter filter = LoadFilter.getFilter(share.getSharingDescriptor());
											if (filter != null) {
												for (int k = j + 1; k < nameItemPairs.size(); k++) {
													if (!filter.include(nameItemPairs.get(k).getName())) {
														filtered = true;
														break;
													}
												}
											}
										} catch (IOException e) {
											this.collectStatus(FileSystemStatusUtil.getStatusFor(e));
										}
										if (filtered) {
											// Filtered items are not loaded by the share, so their
											// failure is expected and not reported.
											locateUpdates.remove(toLocate.get(i).getItemId());
											break;
										}
										
										// add all of the handles for which we need to check visibility.  start looking _below_ the share.
										for (int k = j + 1; k < nameItemPairs.size(); k++) {
											IVersionableHandle item = nameItemPairs.get(k).getItem();
											visibilitesToCheck.put(item.getItemId(), item);
										}
										break;
									}
								}
								i++;
							}
							// Without any item to check, nothing is reported.
							if (!visibilitesToCheck.isEmpty()) {
								// ask SCM if the user can see everything
								IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repository);
								// Permission reports for all items below shares; ids from reports
								// of inaccessible items are collected.
								IVersionablePermissionsReport[] permissions = wm.getPermissions(visibilitesToCheck.values().toArray(new IVersionableHandle[visibilitesToCheck.size()]), component, subProgress.newChild(1));
								// go through the reports and build up a list of items which the user cannot access.
								Set<UUID> permissionsDenied = NewCollection.hashSet();
								for (IVersionablePermissionsReport permissionReport : permissions) {
									if (permissionReport.isReportOfInaccessible()) {
										permissionsDenied.addAll(permissionReport.getItemsIds());
									}
								}
								
								// walk the metadata and check for parents that are not accessible
								i = 0;
								// Second pass: a path with an inaccessible item below its share is
								// expected to be missing and dropped; otherwise the share is
								// marked inconsistent and each update under the item reported.
								for (IAncestorReport parentage : report) {
									List<INameItemPair> nameItemPairs = parentage.getNameItemPairs();
									for (int j = 0; j < nameItemPairs.size(); j++) {
										INameItemPair pair = nameItemPairs.get(j);
										IShare share = sharesForComponent.get(pair.getItem().getItemId());
										if (share != null) {
											boolean filtered = false;
											for (int k = j + 1; k < nameItemPairs.size(); k++) {
												if (permissionsDenied.contains(nameItemPairs.get(k).getItem().getItemId())) {
													filtered = true;
													break;
												}
											}
											if (filtered) {
												locateUpdates.remove(toLocate.get(i).getItemId());
												break;
											}
											recordInconsistentShare(configuration.component(), share);
											reportFailedUpdates(component, toLocate.get(i), locateUpdates, nameItemPairs);
											break;
										}
									}
									i++;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the configuration for the component and sorts the failed updates into itemsToLocate
	 * and locateUpdates. Updates of change type 8 count only when the component is their
	 * destination; types 1 and 4 always count.
	 */
	private IConfiguration determineItemsToLocate(UUID componentItemId, List<FileAreaUpdate> interestingUpdatesForComponent, Map<UUID, IVersionableHandle> itemsToLocate, Map<UUID, Set<FileAreaUpdate>> locateUpdates) throws ItemNotFoundException, ComponentNotInWorkspaceException {
		Map<UUID, UUID> itemsSeen = NewCollection.hashMap();
		IConfiguration configuration = null;
		for (FileAreaUpdate update : interestingUpdatesForComponent) {
			// The configuration comes from the first update: the workspace configuration of its
			// component, or of its previous component when that is the one being verified, or the
			// baseline's configuration.
			if (configuration == null) {
				if (connection instanceof IWorkspaceConnection) {
					if (componentItemId.equals(update.getComponent().getItemId())) {
						configuration = ((IWorkspaceConnection) connection).configuration(update.component());
					} else {
						configuration = ((IWorkspaceConnection) connection).configuration(update.getPreviousComponent());
					}
				} else {
					configuration = ((IBaselineConnection) connection).configuration();
				}
			}
			if (update.isChangeType(8)) {
				if (componentItemId.equals(update.getComponent().getItemId())) {
					determineWhatToLocate(itemsSeen, itemsToLocate, locateUpdates, update);
				}

			} else if (update.isChangeType(1) || update.isChangeType(4)) {
				determineWhatToLocate(itemsSeen, itemsToLocate, locateUpdates, update);
			}
		}
		return configuration;
	}

	/**
	 * Registers one update's item with its destination parent and attaches the update to the
	 * topmost ancestor that will be located. An update for file F in folder A makes A a target
	 * holding F's update; a later update for A in folder B removes A from the targets and makes B
	 * the target holding both updates.
	 */
	private void determineWhatToLocate(Map<UUID, UUID> itemsSeen, Map<UUID, IVersionableHandle> itemsToLocate, Map<UUID, Set<FileAreaUpdate>> locateUpdates, FileAreaUpdate update) {
		UUID itemId = update.item().getItemId();
		UUID parentId = update.getDestinationParent().getItemId();

		// itemsSeen maps an item to its parent; locate targets map to null.
		itemsSeen.put(itemId, parentId);

		Set<FileAreaUpdate> toRecord;
		// The item itself was waiting to be located, but its parent now covers it, so its
		// collected updates move upward.
		if (itemsToLocate.containsKey(itemId)) {
			itemsToLocate.remove(itemId);
			toRecord = locateUpdates.remove(itemId);
		} else {
			toRecord = NewCollection.hashSet();
		}
		toRecord.add(update);
		
		// A parent not seen yet becomes a new locate target.
		if (!itemsSeen.containsKey(parentId)) {
			itemsToLocate.put(parentId, update.getDestinationParent());
			locateUpdates.put(parentId, toRecord);
			itemsSeen.put(parentId, null);
		} else {
			// A parent already seen: the updates join whichever locate target its parent chain
			// ends in.
			recordUpdateAgainstLocate(parentId, toRecord, itemsSeen, locateUpdates);
		}

	}

	/**
	 * Follows itemsSeen parent links from itemId to an item mapped to null, a locate target, and
	 * adds the updates there. The walk is bounded to 2000 steps; if the bound is reached, the
	 * updates are not recorded.
	 */
	private void recordUpdateAgainstLocate(UUID itemId, Set<FileAreaUpdate> toRecord, Map<UUID, UUID> itemsSeen, Map<UUID, Set<FileAreaUpdate>> locateUpdates) {
		// find a parent that we are going to locate
		int paranoiaCount = 0;
		while (paranoiaCount < 2000) {
			UUID parent = itemsSeen.get(itemId);
			if (parent != null) {
				itemId = parent;
				paranoiaCount++;
				continue;
			}
			Set<FileAreaUpdate> updatesRecorded = locateUpdates.get(itemId);
			if (updatesRecorded == null) {
				locateUpdates.put(itemId, toRecord);
			} else {
				updatesRecorded.addAll(toRecord);
			}
			break;
		}
	}

	/**
	 * Reports each update collected under the located item, naming the path from the component
	 * root. The first name-item pair, the root, is skipped, so pairs root, src, pkg give src/pkg/.
	 */
	private void reportFailedUpdates(IComponent component, IVersionableHandle versionableHandle, Map<UUID, Set<FileAreaUpdate>> locateUpdates, List<INameItemPair> nameItemPairs) {
		Iterator<INameItemPair> iPairs = nameItemPairs.iterator();
		iPairs.next();

		StringBuffer path = new StringBuffer(47);
		while (iPairs.hasNext()) {
			INameItemPair pair = iPairs.next();
			path.append(pair.getName()).append('/');
		}
		Set<FileAreaUpdate> updatesToReport = locateUpdates.get(versionableHandle.getItemId());
		if (updatesToReport != null) {
			for (FileAreaUpdate update : updatesToReport) {
				// The message depends on change type and item kind; change type 8 reports the old
				// name.
				if (update.isChangeType(4)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_25, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof IFileItemHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_26, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof IFolderHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_27, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof ISymbolicLinkHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_49, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(8)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_28, update.getOldName(), new Object[] { path.toString(), component.getName() })));
				}
			}
		}
	}

	/**
	 * Looks at failed downloads before anything is reported: encoding and charset problems are
	 * retried through a new content session, and a cancelled download cancels the operation.
	 * Retried files whose line delimiters were ignored are converted afterwards.
	 */
	private void doDilemmaHandling(final List<DeferredDownloadInformation> deferredDownloadInfo, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		final SubMonitor progress= SubMonitor.convert(monitor, 100);
		
		final List<EncodingDownloadFailure> encodingFailures=NewCollection.arrayList();
		Iterator<DeferredDownloadInformation> itInfo=deferredDownloadInfo.iterator();
		while(itInfo.hasNext()){
			DeferredInformation deferredUpdateInformation=itInfo.next();
			// The root cause is found by unwrapping TeamRepositoryException causes, at most 50
			// levels deep.
			if (deferredUpdateInformation != null && deferredUpdateInformation.getFailure() != null){
				Throwable rootCause=deferredUpdateInformation.getFailure();
				Throwable cause=null;
				int digParanoiaCount=0;
				
				// dig for the root cause, bounded to avoid endless loops
				while (rootCause instanceof TeamRepositoryException && digParanoiaCount<50){
					// TeamRepositoryException wraps the cause, dig further
					cause=((TeamRepositoryException)rootCause).getCause();
					if (cause==null)
						break;
					rootCause=cause;
					digParanoiaCount++;
				}
				
				// Unsupported encodings and undecodable content are both collected as encoding
				// failures.
				if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException){
					// the encoding is not supported by the runtime environment.
					encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));
					continue;
				}
				else if (rootCause instanceof CharacterCodingException){
					// CharacterCodingException, this can mean that a user has selected a wrong encoding for
					// the file or that the file is corrupt.
					encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));
					continue;
				}
				else if (rootCause instanceof OperationCanceledException){
					// A download cancelled by the user cancels the whole operation.
					throw new OperationCanceledException();
				}
			}
		}
		
		if (encodingFailures.size()>0){
			for (EncodingDownloadFailure failure:encodingFailures){
				// Every failure is marked to ignore its encoding before its direction is read.
				failure.setIgnoreEncoding(true);
			}
			// Tracks whether any retry was started, so the session is only joined then.
			boolean moreContentUploaded=false;
			// let's create a session for the downloads that failed
			contentSession = FileSystemCore.getContentManager(repository).createSession(
					NLS.bind(Messages.UpdateMutator_19, connection.getName()), 
					true, 
					encodingFailures.size(), 
					progress.newChild(75));
			try{
				for (EncodingDownloadFailure failure:encodingFailures){
					// Only failures with a direction are retried; the others stay failed and are
					// reported later.
					if (failure.hasDirection()){
						DeferredDownloadInformation info=(DeferredDownloadInformation)failure.getDeferredUpdateInformation();
						IVersionableHandle fileItemState=info.getFileItemState();
						// The keyword expansion flag is recomputed for the retry.
						info.setExpandKeywords(keywordExpansionContext!=null?KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(info.getShareable(), progress.newChild(1)):false);
						// The retry passes the stored encoding and line delimiter explicitly, with
						// a fresh handler that writes the file.
						contentSession.retrieveContent((IFileItemHandle) fileItemState, 
								info.getContent(), 
								info.getEncoding(), 
								info.getLineDelimiter(), 
								new DownloadHandler(info.getShareable(), info, false) 
								);
						
						moreContentUploaded=true;
					}
				}
			}
			finally{
				// wait for the downloads that were started
				if (moreContentUploaded){
					// Waits for the retried downloads to finish before converting.
					contentSession.join();
				}
			}
		
			// convert the line delimiters of the files that were downloaded
			{
				SubMonitor iterProgress=progress.newChild(25);
				iterProgress.setWorkRemaining(encodingFailures.size());
				for (EncodingDownloadFailure failure:encodingFailures){
					// Delimiter conversion only runs for retried content that downloaded without
					// failure and whose delimiters were ignored.
					if (failure.getDeferredUpdateInformation().isLineDelimiterIgnored()){
						if (failure.getDeferredUpdateInformation().getFailure()==null){
							// only convert if the content has been downloaded
							// without a failure.
							failure.getDeferredUpdateInformation().convert(iterProgress.newChild(1));
						}
					}
				}
			}
		}
		
	}

	
	/**
	 * Reports each download failure as an error, adding the list of available charsets once when
	 * an encoding was unsupported, and warns about files loaded without delimiter conversion.
	 * Affected shares are marked inconsistent, or every share of the component when no share is
	 * found; cancelled downloads are skipped.
	 */
	private void reportDownloadFailures(List<DeferredDownloadInformation> deferredDownloadInfo, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress=SubMonitor.convert(monitor, deferredDownloadInfo.size()*2);
		boolean reportedSupportedCharSets=false;
		Iterator<DeferredDownloadInformation> itInfo=deferredDownloadInfo.iterator();
		while(itInfo.hasNext()){
			DeferredDownloadInformation deferredUpdateInformation=itInfo.next();
			if (deferredUpdateInformation != null){
				if (null != deferredUpdateInformation.getFailure()){
					// if the failure is an UnsupportedEncodingException
					// then let's add some hint about which charsets are supported

					IStatus status;
					// Root cause with TeamRepositoryException wrappers removed.
					Throwable rootCause=getCauseOfFailure(deferredUpdateInformation);
					
					if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException){
						// The charset list is reported once per operation, space-separated.
						if (!reportedSupportedCharSets){
							StringBuffer charSetsAvailable=new StringBuffer();
							for (String charsetName:Charset.availableCharsets().keySet()){
								charSetsAvailable.append(charsetName).append(' ');
							}
							IStatus infoStatus = FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.UpdateMutator_11,charSetsAvailable.toString()));

							collectStatus(infoStatus);
							reportedSupportedCharSets=true;
						}

						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_21, deferredUpdateInformation.getShareable().getLocalPath(), deferredUpdateInformation.getContent().getCharacterEncoding()), 
								deferredUpdateInformation.getFailure()); 
					}
					else if (rootCause instanceof CharacterCodingException){
						// the content could not be decoded with its encoding
						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_23, deferredUpdateInformation.getShareable().getLocalPath(), deferredUpdateInformation.getContent().getCharacterEncoding()), 
								deferredUpdateInformation.getFailure());
					}
					else if (rootCause instanceof OperationCanceledException){
						// cancelled, no need to give error information.
						continue;						
					}
					else{
						// something went really wrong
						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
								NLS.bind(Messages.UpdateMutator_22, deferredUpdateInformation.getShareable().getLocalPath()),
								deferredUpdateInformation.getFailure());
					}
					
					// create a status for the information
					collectStatus(status);
					// collect the broken shares in a list
					IShare share=null;
					// A shareable outside any share cannot be looked up; the exception is ignored
					// and the component is marked instead.
					try{
						share=deferredUpdateInformation.getShareable().getShare(progress.newChild(1));								
					}catch (FileSystemException e){
						// squelch, sandbox not loaded or not shared according to the current configuration
					}
					if (null==share){
						// invalidate any copy file area pointing to the component
						recordInconsistentComponent(deferredUpdateInformation.getCopyFileArea(), deferredUpdateInformation.getComponent(), progress.newChild(1));					
					}
					else{
						// A blocked content update already became a local conflict, so its share
						// is not marked inconsistent.
						if (!deferredUpdateInformation.isContentUpdateBlocked()){
							// take down this sandbox as inconsistent
							recordInconsistentShare(deferredUpdateInformation.getComponent(), deferredUpdateInformation.getShareable().getShare(progress.newChild(1)));
						}
					}
				}
				else if (deferredUpdateInformation.isLineDelimiterIgnored()){
					// warn that the file was loaded without converting its line delimiters
					IFileContent contentInfo=deferredUpdateInformation.getFileAreaUpdate().getOptionalContent();
					IStatus status=FileSystemStatusUtil.getStatusFor(IStatus.WARNING, 
							NLS.bind(Messages.UpdateMutator_51, 
									deferredUpdateInformation.getShareable().getLocalPath(), 
									contentInfo.getCharacterEncoding(),
									contentInfo.getLineDelimiter().toString()			
					));
					// report the problem
					collectStatus(status);
					
					IShare share=null;
					try{
						share=deferredUpdateInformation.getShareable().getShare(progress.newChild(1));								
					}catch (FileSystemException e){
						// squelch, sandbox not loaded or not shared according to the current configuration
					}
					if (null==share){
						// invalidate any copy file area pointing to the component
						recordInconsistentComponent(deferredUpdateInformation.getCopyFileArea(), deferredUpdateInformation.getComponent(), progress.newChild(1));					
					}
					else{
						// take down this sandbox as inconsistent
						recordInconsistentShare(deferredUpdateInformation.getComponent(), deferredUpdateInformation.getShareable().getShare(progress.newChild(1)));
					}
				}
			}
		}	
	}

	
	/**
	 * Unwraps causes of TeamRepositoryException, at most 50 levels deep, and returns the first
	 * cause that is not a repository exception, or the last repository exception that has no
	 * cause.
	 */
	private Throwable getCauseOfFailure(DeferredDownloadInformation deferredUpdateInformation) {
		Throwable rootCause=deferredUpdateInformation.getFailure();
		if (rootCause==null) rootCause=deferredUpdateInformation.getFailure();
		Throwable cause=null;
		int paranoiaCount=0;
		// dig for the root cause, bounded to avoid endless loops
		while (rootCause instanceof TeamRepositoryException && paranoiaCount<50){
			// TeamRepositoryException wraps the cause, dig further
			cause=((TeamRepositoryException)rootCause).getCause();
			if (cause==null)
				break;
			rootCause=cause;
			paranoiaCount++;
		}
		return rootCause;
	}

	

	/**
	 * Refreshes the cached file tree at the downloaded file through a silent change, with a
	 * non-cancelling monitor so a cancel request cannot skip it; a null monitor is replaced by a
	 * NullProgressMonitor.
	 */
	protected void refresh(final DeferredDownloadInformation downloadInfo, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// refresh the cached file tree below the shareable
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		final SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 1);

		Shareable shareable = downloadInfo.getShareable();
		final IFileStorage file = shareable.getFileStorage();
		if (file != null) {
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
				@Override
				public void run() throws FileSystemException {
					// The refresh covers the full depth below the file, with a silent monitor.
					file.refreshCachedSubTree(Integer.MAX_VALUE, new SilentProgressMonitor(progress.newChild(1)));
				}
			});
		}
	}

	/**
	 * Writes the metadata for a downloaded file: item state, content hash and size, executable
	 * flag, content type and links. It shares the file as a new root when the download carries a
	 * sharing descriptor and otherwise replaces the existing metadata; a skipped file missing from
	 * disk becomes a pending deletion.
	 */
	protected void updateMetaData(DeferredDownloadInformation downloadInfo, boolean skipUpdate, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// set the meta data for the downloaded shareable
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);

		Shareable shareable = downloadInfo.getShareable();

		IFileStorage file= shareable.getFileStorage();
        if (file != null) {
            // The modification stamp is read after the refresh, so it matches the file just
            // written.
            long modificationStamp = file.getModificationStamp();
            FileContent content = (FileContent)downloadInfo.getContent();

            FileItemInfo oldInfo= downloadInfo.getCopyFileArea().getItemInfo(shareable.getLocalPath());
            IFolderHandle parent;
            String name;
            boolean isLoadedWithAnotherName;
            // New files take parent and name from the remote side and compute the alternative-name
            // flag; existing files keep parent, name and flag from their metadata.
            if (oldInfo == null) {
            	parent= downloadInfo.getRemoteParent();
            	name= downloadInfo.getRemoteName();
            	isLoadedWithAnotherName= PathUtils.isLoadedWithAnotherName(shareable.getSandbox(), shareable.getLocalPath(), name);
            } else {
            	parent= oldInfo.getParent();
            	name= oldInfo.getName();
            	isLoadedWithAnotherName= oldInfo.isLoadedWithAnotherName();
            }
            FileItemInfoProxy infoProxy = new FileItemInfoProxy(downloadInfo.getFileItemState(), parent, name, isLoadedWithAnotherName);
            infoProxy.setContentInfo(modificationStamp, downloadInfo.getHash(), downloadInfo.getContentSize(), content);
            // The executable flag is passed for both flag arguments.
            infoProxy.setExecutable(downloadInfo.isExecutable(), downloadInfo.isExecutable());
            infoProxy.setContentType(downloadInfo.getContentType());
            infoProxy.setLinks(downloadInfo.getLinkInfo());
            // A skipped or blocked write left the old content on disk; marking it changed at this
            // stamp keeps it as a local change against the new state.
            if (skipUpdate || downloadInfo.isContentUpdateBlocked()) {
                infoProxy.setContentChanged(true, modificationStamp);
            }
            
            ISharingDescriptor sharingDescriptor = downloadInfo.getSharingDescriptor();
            // New share roots are shared and remembered for configuration state updates; files
            // inside shares only get their metadata replaced.
            if (sharingDescriptor != null) {
                IShare share= SharingManager.getInstance().share(shareable, sharingDescriptor, infoProxy.getFileItemInfo(), downloadInfo.getMetadataProperties(), 2, progress.newChild(100));
                newShares.add(new ShareReference(sharingDescriptor.getComponent(), share));
            } else {
                downloadInfo.getCopyFileArea().setItemMetaData(shareable.getLocalPath(), infoProxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, downloadInfo.getMetadataProperties(), progress.newChild(100));
            }
            
            // A skipped file absent from disk is recorded as a pending deletion rather than
            // dropped.
            if (skipUpdate && !shareable.exists(progress.newChild(1))) {
                downloadInfo.getCopyFileArea().makePendingDeletion(downloadInfo.getShareable().getLocalPath(), progress.newChild(99));
            }
		}
		
		progress.done();
	}

    private IComponent getFullComponent(FileAreaUpdate update, IProgressMonitor monitor) throws TeamRepositoryException {
		IComponentHandle component=update.component();
		
		// try to get the full item if it's available
		return getFullComponent(component, monitor);
	}

	/**
	 * Returns the component as is when it already is a full IComponent; otherwise fetches it once
	 * and caches it by item id.
	 */
	private IComponent getFullComponent(IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		if (component instanceof IComponent) {
			return (IComponent) component;
		} 
	    IComponent fullComponent= componentCache.get(component.getItemId());
	    if (fullComponent != null) {
	        return fullComponent; 
	    }
	    
        fullComponent= (IComponent) repository.itemManager().fetchCompleteItem(component, 0, monitor);
        componentCache.put(fullComponent.getItemId(), fullComponent);
        return fullComponent;
	}

    
	/**
	 * Writes the final states: new shares get their component's after configuration time, each
	 * component with a before state moves its configuration state from before to after in each
	 * copy file area to update, workspace component states are copied from the after summaries,
	 * and inconsistent shares get an unknown configuration state last, so it overrides earlier
	 * settings.
	 */
	private void updateConfigStatesAndWCState(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
	    if (isTraceLoggingEnabled()) {
	        logTraceInfo("UpdateMutator#updateConfigStatesAndWCState: Start."); //$NON-NLS-1$
	    }
		// now update the configuration states to the new state
		newShares.removeAll(inconsistentShares);
		// One tick per new share and per inconsistent share, two per after-state component.
		SubMonitor subMonitor = SubMonitor.convert(monitor, newShares.size() + inconsistentShares.size() + componentStatesAfter.size() * 2);
		Iterator<ShareReference> itShares=newShares.iterator();
		// set the configuration state for the new shares created
		while(itShares.hasNext()){
			ShareReference childShare=itShares.next();

			// Components of new shares are expected to have an after-state summary.
			IComponentStateSummary iComponentStateSummary = componentStatesAfter.get(childShare.component.getItemId());
			
			// The copy file area is looked up by the share's sandbox root.
			ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(childShare.share.getSandbox().getRoot());
			cfa.setConfigurationState(connectionHandle, childShare.component, childShare.share.getSharingDescriptor().getRootVersionable(), iComponentStateSummary.getConfigurationTime(), subMonitor.newChild(1));
		}
		
		// cache of ILocation of sandbox to loaded components.
		Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
		// set the WS component-states correctly
		for (IComponentStateSummary iComponentStateSummary : componentStatesAfter.values()) {
			IComponentStateSummary oldState= componentStatesBefore.get(iComponentStateSummary.getComponent().getItemId());
			if (oldState != null) {
				SubMonitor configStateProgress= subMonitor.newChild(1);
				configStateProgress.setWorkRemaining(copyFileAreasToUpdate.size());
				for (ICopyFileArea cfa : copyFileAreasToUpdate) {
				    
				    ISyncTime beforeConfigurationTime = oldState.getConfigurationTime();
				    // A before time of TIME_NONE is passed on as null, meaning no expected earlier
				    // state.
				    if (beforeConfigurationTime.equals(ISyncTime.TIME_NONE)) {
				        if (isTraceLoggingEnabled()) {
				            logTraceInfo(NLS.bind("UpdateMutator#updateConfigStatesAndWCState: The before IComponentStateSummary had configuration time set to UNKNOWN, for component with item id: \"{0}\". This is only expected to happen in case of IncrementalLoadOperation.", iComponentStateSummary.getComponent().getItemId())); //$NON-NLS-1$
				        }
				        beforeConfigurationTime = null;
				    }
				    
			        cfa.setConfigurationState(connectionHandle, iComponentStateSummary.getComponent(), beforeConfigurationTime, iComponentStateSummary.getConfigurationTime(), configStateProgress.newChild(1));
				}
			}
			else {
				// no state before the update, so no configuration state to update
				subMonitor.worked(1);
			}
			
			// The loaded configuration cache is shared across all components, so each copy file
			// area's loaded configurations are read once.
			SubMonitor wcStateProgress= subMonitor.newChild(1);
			wcStateProgress.setWorkRemaining(copyFileAreasToUpdate.size());
			for (ICopyFileArea cfa : copyFileAreasToUpdate) {
				updateWorkspaceComponentState(cfaRootToLoadedComponentConfigurations, cfa.getRoot(), iComponentStateSummary, wcStateProgress.newChild(1));
			}
		}
		
		// set the unknown configuration state
		itShares=inconsistentShares.iterator();
		while(itShares.hasNext()){
			ShareReference inconsistentShare=itShares.next();
			ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(inconsistentShare.share.getSandbox().getRoot());
			// Inconsistent shares are set to an unknown state by path.
			cfa.setUnknownConfigurationState(connectionHandle, inconsistentShare.component, inconsistentShare.share.getPath(), subMonitor.newChild(1));
		}
		if (isTraceLoggingEnabled()) {
		    logTraceInfo("UpdateMutator#updateConfigStatesAndWCState: End."); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the after summary's workspace component state into the metadata of one copy file
	 * area, but only when the component is loaded there from this connection; the cache map avoids
	 * reading a sandbox's loaded configurations more than once.
	 */
	private void updateWorkspaceComponentState(Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, ILocation cfaRoot,
			IComponentStateSummary iComponentStateSummary, IProgressMonitor monitor) throws FileSystemException {
	    if (isTraceLoggingEnabled()) {
	        logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Start."); //$NON-NLS-1$
	    }
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		if (isTraceLoggingEnabled()) {
            logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
        }
		
		if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
		}
		
		Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations= SharingManager.getInstance().allLoadedConfigurations(cfaRoot, cfaRootToLoadedComponentConfigurations, progress.newChild(50));
		
		UUID componentItemId = iComponentStateSummary.getComponent().getItemId();
		
		if (isTraceLoggingEnabled()) {
		    logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component with itemId \"{0}\".", componentItemId.getUuidValue())); //$NON-NLS-1$
		}
		
		LoadedConfigurationDescriptor loadedComponentConfiguration= CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(connectionHandle.getItemId(), componentItemId, loadedComponentConfigurations);
		if (loadedComponentConfiguration != null) {
		    if (isTraceLoggingEnabled()) {
	            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState()."); //$NON-NLS-1$
	        }
			CopyFileAreaUtil.updateWorkspaceComponentState(cfaRoot, iComponentStateSummary.getWorkspaceComponentState(), false, loadedComponentConfiguration, traceLog, progress.newChild(50));			
		}
		else {
		    if (isTraceLoggingEnabled()) {
		        logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: The component with itemId \"{0}\" is not loaded, hence we do not update it's workspace component state in the metadata.", componentItemId.getUuidValue())); //$NON-NLS-1$
		    }
		    progress.worked(50);
		}
		if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: End."); //$NON-NLS-1$
        }
	}

	/**
	 * Requires a before summary for the component; returns its configuration time.
	 */
	protected ISyncTime getBeforeConfigState(IComponentHandle component) {
		return componentStatesBefore.get(component.getItemId()).getConfigurationTime();
	}

    /**
     * Updates the meta data for a share in the copy file Area,
     * possibly updating the itemState in addition to other properties
     */
    protected void updateMetaDataAfterMove(ICopyFileArea cfa, IComponent component, IComponentHandle previousComponent, Shareable sourceShareable, 
            Shareable targetShareable, boolean isShareRoot, boolean isLoadedWithAlternateName,
            boolean moveUpdate, MetadataProperties properties, boolean alsoModified, 
            IFolderHandle parent, IVersionableHandle itemState, String remoteName, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {

        // Updates copy file area metadata after an item's storage moved from source to target. For
        // move updates, an also-modified file or link cancels changes and keeps its old item state
        // for the later modify, an also-modified folder replaces properties, and a plain move
        // preserves them; non-move calls always preserve. Share roots may be re-shared under the
        // new component; tracked items inside shares have their info moved.
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        // Deferring applies only to files and links, whose content or target is updated by a later
        // modify.
        boolean deferModify = alsoModified && (itemState instanceof ISymbolicLinkHandle || itemState instanceof IFileItemHandle);
        ICopyFileArea.PropertyUpdate propertyUpdateDirection;
        MetadataProperties updateProperties;
        if (moveUpdate) {
            if (deferModify) {
                propertyUpdateDirection = ICopyFileArea.PropertyUpdate.CANCEL_CHANGES;
                updateProperties = null;
            } else if (alsoModified) {
                propertyUpdateDirection = ICopyFileArea.PropertyUpdate.REPLACE;
                updateProperties = properties;
            } else {
                propertyUpdateDirection = ICopyFileArea.PropertyUpdate.PRESERVE;
                updateProperties = null;
            }
        } else {
            propertyUpdateDirection = ICopyFileArea.PropertyUpdate.PRESERVE;
            updateProperties = null;
        }

        FileItemInfo itemInfo = cfa.getItemInfo(sourceShareable.getLocalPath());
        // Share roots keep their metadata under the share path.
        if (isShareRoot) {
            // The share's info moves only when the path changed and the share is not loaded with
            // another name; a share loaded with another name keeps its metadata at the source
            // path.
            if (!sourceShareable.getLocalPath().equals(targetShareable.getLocalPath()) && !isLoadedWithAlternateName) {
                // path has changed, so move it also
                cfa.moveInfo(sourceShareable.getLocalPath(), targetShareable.getLocalPath(), false, progress.newChild(74));
            }
            IShare share;
            if (isLoadedWithAlternateName) {
                share = sourceShareable.getShare(progress.newChild(1));
            } else {
                share = targetShareable.getShare(progress.newChild(1));
            }
            // A cross-component move re-shares the root under the new component. The new
            // descriptor has no sync state when the share was not at its expected before state (it
            // is then inconsistent) or when the new component had none, and otherwise takes the
            // new component's before state.
            if (!component.sameItemId(previousComponent)) {
                SharingDescriptor descriptor = (SharingDescriptor)share.getSharingDescriptor();
                ISyncTime previousSyncState = getBeforeConfigState(previousComponent);
                ISyncTime componentSyncState = getBeforeConfigState(component);

                FileItemInfo info = null;
                // For a move update the identity changes to the new parent and remote name, and
                // the item state too unless the modify is deferred.
                if (moveUpdate) {
                    InverseFileItemInfo oldInfo = cfa.getItemInfo(itemState, previousComponent, connectionHandle, true);
                    FileItemInfoProxy infoProxy = new FileItemInfoProxy(oldInfo);
                    if (!deferModify) {
                        infoProxy.setItemState(itemState);
                    }
                    infoProxy.changeIdentity(parent, remoteName);
                    info = infoProxy.getFileItemInfo();
                }

                // The descriptor's state differs from the previous component's before state, so
                // the share was not current before the update.
                if (!descriptor.getConfigurationState().equals(previousSyncState)) {
                    // the configuration state was not where we expected, so record the share as inconsistent
                    // and share it without any sync state (unknown)
                    recordInconsistentShare(component, share);
                    SharingDescriptor sharingDescriptor = SharingDescriptor.create(connection, component, descriptor.getRootVersionable(), getClientDataForSharingDescriptor());
                    
                    cfa.share(share.getPath(), sharingDescriptor, info, propertyUpdateDirection, updateProperties, 2, progress.newChild(24));
                } else if (componentSyncState == null) {
                    // the new component is not already loaded; create a descriptor
                    // without any sync state (unknown)
                    newShares.add(new ShareReference(component, share));
                    SharingDescriptor sharingDescriptor = SharingDescriptor.create(connection, component, descriptor.getRootVersionable(), getClientDataForSharingDescriptor());
                    cfa.share(share.getPath(), sharingDescriptor, info, propertyUpdateDirection, updateProperties, 2, progress.newChild(24));
                } else {
                    // a sync state is already associated with the new component, so use it for the new descriptor
                    SharingDescriptor sharingDescriptor = SharingDescriptor.create(connection, component, descriptor.getRootVersionable(), null, getClientDataForSharingDescriptor(), componentSyncState);
                    cfa.share(share.getPath(), sharingDescriptor, info, propertyUpdateDirection, updateProperties, 2, progress.newChild(25));
                }
            } else if (moveUpdate) {
                // Same-component move of a share root: identity and, unless deferred, item state
                // are updated in place.
                FileItemInfo oldInfo = cfa.getItemInfo(itemState, component, connectionHandle, true);
                FileItemInfoProxy info = new FileItemInfoProxy(oldInfo);
                if (!deferModify) {
                    info.setItemState(itemState);
                }
                info.changeIdentity(parent, remoteName);
                cfa.setItemMetaData(share.getPath(), info.getFileItemInfo(), propertyUpdateDirection, updateProperties, progress.newChild(25));
            }
        } else if (itemInfo != null) {
            // A tracked non-root item has its info moved from source to target path, with
            // moveUpdate passed through.
            cfa.moveInfo(sourceShareable.getLocalPath(), targetShareable.getLocalPath(), moveUpdate, progress.newChild(90));
            if (moveUpdate && !deferModify) {
                FileItemInfo oldInfo = cfa.getItemInfo(itemState, component, connectionHandle, true);
                FileItemInfoProxy info = new FileItemInfoProxy(oldInfo);
                info.setItemState(itemState);
                cfa.setItemMetaData(targetShareable.getLocalPath(), info.getFileItemInfo(), propertyUpdateDirection, updateProperties, progress.newChild(1));
            }
            // When the share holding the source was not at its expected before state, the target's
            // share is marked inconsistent.
            SharingDescriptor sourceDescriptor = (SharingDescriptor) sourceShareable.getShare(progress.newChild(1)).getSharingDescriptor();
            if (!sourceDescriptor.getConfigurationState().equals(getBeforeConfigState(sourceDescriptor.getComponent()))) {
                recordInconsistentShare(component, targetShareable.getShare(progress.newChild(1)));
            }
        }
        // The previous component is unloaded from the copy file area if the move left it without
        // shares.
        cfa.unloadComponentIfNoShares(previousComponent, connectionHandle, progress.newChild(7));
    }

    /**
     * Record that expansion of special tokens in sandbox content was requested
     *
     * @param expandKeywords a boolean.
     */
    @Override
    public void setExpandKeywords(boolean expandKeywords) {
        // Must be set before execute, since descriptors created during the update read it.
        this.expandKeywords = expandKeywords;
    }

    /**
     * Returns null unless keyword expansion was requested, in which case a single entry maps the
     * keyword expansion key to the bytes of the text true.
     */
    private Map<String, byte[]> getClientDataForSharingDescriptor() {
        Map<String, byte[]> additionalInfo = null;
        if (this.expandKeywords) {
            additionalInfo = new HashMap<String, byte[]>(1);
            additionalInfo.put("com.ibm.team.filesystem.client.KeywordExpansion", Boolean.TRUE.toString().getBytes()); //$NON-NLS-1$
        }
        return additionalInfo;
    }

    @Override
    public final void setSkipStoreContent(Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> skipList) {
        // Replaces the skip map with the caller's map, which addUpdateToSkip then extends in
        // place.
        toSkip = skipList;
    }

    /**
     * Adds the remote item's id to the skip set for the copy file area root and for this
     * connection's configuration of the component, creating the nested entries on demand.
     */
    protected final void addUpdateToSkip(ILocation cfa, IComponentHandle component, IVersionableHandle remote) {
        Map<ConfigurationFacade, Set<UUID>> configMap = toSkip.get(cfa);
        if (configMap == null) {
            configMap = NewCollection.hashMap();
            toSkip.put(cfa, configMap);
        }
        ConfigurationFacade desc = new ConfigurationFacade(connection, component);
        Set<UUID> uuids = configMap.get(desc);
        if (uuids == null) {
            uuids = NewCollection.hashSet();
            configMap.put(desc, uuids);
        }
        uuids.add(remote.getItemId());
    }

    protected final boolean isSkipping() {
        return !toSkip.isEmpty();
    }

    /**
     * True only when the remote item's id is listed for that copy file area root and for the
     * configuration of this connection and component; a null remote is never skipped.
     */
    protected final boolean skipUpdate(ILocation cfa, IComponentHandle comp, IVersionableHandle remote) {
        if (remote == null) {
            return false;
        }
        Map<ConfigurationFacade, Set<UUID>> configMap = toSkip.get(cfa);
        if (configMap == null) {
            return false;
        }
        // Configuration keys are rebuilt from connection and component, so lookups rely on
        // ConfigurationFacade equality, not identity.
        ConfigurationFacade desc = new ConfigurationFacade(connection, comp);
        Set<UUID> uuids = configMap.get(desc);
        if (uuids == null) {
            return false;
        }
        return uuids.contains(remote.getItemId());
    }

    
    /**
     * Records the failure under the update's own component.
     */
    private void failedUpdate(ICopyFileArea cfa, FileAreaUpdate update) {
        failedUpdate(cfa, update, update.component());
    }

    /**
     * Adds the update to failedUpdates[cfa][component id], creating the nested entries on demand;
     * duplicates are kept.
     */
    protected final void failedUpdate(ICopyFileArea cfa, FileAreaUpdate update, IComponentHandle component) {
        Map<UUID, List<FileAreaUpdate>> failedUpdatesForCFA = failedUpdates.get(cfa);
        if (failedUpdatesForCFA == null) {
            failedUpdatesForCFA = NewCollection.hashMap();
            failedUpdates.put(cfa, failedUpdatesForCFA);
        }
        List<FileAreaUpdate> failedUpdatesForComponent = failedUpdatesForCFA.get(component.getItemId());
        if (failedUpdatesForComponent == null) {
            failedUpdatesForComponent = NewCollection.arrayList();
            failedUpdatesForCFA.put(component.getItemId(), failedUpdatesForComponent);
        }
        failedUpdatesForComponent.add(update);
    }

    /**
     * Queues the update for loadMissingSubtree in that copy file area; an update already queued
     * there is not added again.
     */
    private void handleMissingSource(ICopyFileArea cfa, FileAreaUpdate update) {
        List<FileAreaUpdate> missingSourceForCFA = missingSource.get(cfa);
        if (missingSourceForCFA == null) {
            missingSourceForCFA = NewCollection.arrayList();
            missingSource.put(cfa, missingSourceForCFA);
        }
        if (!missingSourceForCFA.contains(update)) {
            missingSourceForCFA.add(update);
        }
    }

    @Override
    protected void reportErrorsAsException(IStatus[] errors) throws FileSystemException {
        // With no errors nothing is thrown.
        if (errors.length == 0) {
            return;
        }

        // When shares became inconsistent, all errors are thrown together with their count in the
        // message; otherwise the superclass decides.
        if (!inconsistentShares.isEmpty()) {
            MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", //$NON-NLS-1$
                    0, errors,
                    NLS.bind(Messages.UpdateMutator_24, errors.length), null);
            throw new FileSystemStatusException(result);
        }

        super.reportErrorsAsException(errors);
    }

    /**
     * Hook called after each folder creation attempt; does nothing here.
     */
    protected void folderCreated(Shareable newFolder, boolean isShare, IProgressMonitor monitor) throws TeamRepositoryException {
    }

    /**
     * Hook called for each file whose content was recorded as updated; does nothing here.
     */
    protected void fileLoaded(Shareable fileLoaded, IProgressMonitor newChild) throws FileSystemException {
    }

    /**
     * Hook called after each move performed by move(); does nothing here.
     */
    protected void itemMoved(Shareable toMoveShareable, Shareable destinationShareable, IProgressMonitor newChild) {
    }

    /**
     * Hook called after metadata for all downloads is written; does nothing here.
     */
    protected void updatesComplete(IProgressMonitor monitor) throws FileSystemException {
    }

    /**
     * Makes loaded files read-only when they match exclusive lock patterns and are not locked by
     * the current user, for every add, modify and move in the update report; it returns early when
     * there are no updates or no patterns.
     */
    private void refreshFileAttributes(FileAreaUpdateReport2 updateReport, IProgressMonitor progress) throws TeamRepositoryException {
        // Reads the updates field; internalExecute passes that same report as the parameter.
        int totalUpdates = (updates.getAdds().size() + updates.getModifies().size() + updates.getMoves().size());
        if (totalUpdates == 0) {
            return;
        }
        SubMonitor subProgress = SubMonitor.convert(progress, updates.getAdds().size()+2);
        List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(connection, subProgress.newChild(1));
        if (matchers.isEmpty()) {
            return;
        }
        List<FileAreaUpdate> updateRefreshes = NewCollection.arrayList(totalUpdates);
        updateRefreshes.addAll(updates.getAdds());
        updateRefreshes.addAll(updates.getModifies());
        updateRefreshes.addAll(updates.getMoves());
        // Locks held by the user in any component are merged into one set of item ids; those files
        // stay writable.
        Map<UUID, Set<UUID>> componentToVersionablesLockedByUser = ExclusiveFileLockPatternUtil.getLocksHeldByUser(connection, subProgress.newChild(1));
        Set<UUID> versionablesLockedByUser = NewCollection.hashSet();
        for (Set<UUID> versionables: componentToVersionablesLockedByUser.values()) {
            versionablesLockedByUser.addAll(versionables);
        }
        subProgress.setWorkRemaining(updateRefreshes.size());
        IComponent component = null;
        for (FileAreaUpdate update: updateRefreshes) {
            if (update.getItem() instanceof IFileItemHandle) {
                if (versionablesLockedByUser.contains(update.getItem().getItemId())) {
                    subProgress.worked(1);
                    continue;
                }
                component = getFullComponent(update, progress);
                // Files in components loaded nowhere are skipped.
                List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
                if (copyFileAreas == null) {
                    subProgress.worked(1);
                    continue;
                }
                IFileItemHandle fileItemState = (IFileItemHandle) update.afterState();
                SubMonitor cfaProgress = SubMonitor.convert(subProgress.newChild(1), 4);
                for (ICopyFileArea cfa: copyFileAreas) {
                    IRelativeLocation path = cfa.getLocalPathFor(connectionHandle, component, fileItemState, cfaProgress.newChild(1));
                    if (path == null) {
                        // no path in this space for the update
                    } else {
                        Shareable shareable = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
                        // The file must exist as a file under its exact-case name before the lock
                        // patterns are applied to it.
                        if (shareable.getResourceType(cfaProgress.newChild(1)) == ResourceType.FILE &&
                                shareable.exists(cfaProgress.newChild(1)) && (
                                shareable.getSandbox().isCaseSensitive() ||
                                (shareable.getFileStorage().storageExists(cfaProgress.newChild(1)) && shareable.getFileStorage().getActualName().equals(path.getName())))) {
                            // make the file readonly
                            ExclusiveFileLockPatternUtil.makeFileReadOnly(shareable, matchers);
                        }
                    }
                }
            } else {
                subProgress.worked(1);
            }
        }
    }

    /**
     * Marks the workspace component state of the given components unknown in each given copy file
     * area, restricted to configurations loaded from this connection.
     */
    private void updateWorkspaceComponentStateToUnknown(Collection<ICopyFileArea> copyFileAreasToUpdate, Collection<UUID> components, IProgressMonitor monitor) throws FileSystemException {
        if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentStateToUnknown: Start."); //$NON-NLS-1$
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SubMonitor subProgress = progress.newChild(100);
        subProgress.setWorkRemaining(copyFileAreasToUpdate.size());

        for (ICopyFileArea cfa: copyFileAreasToUpdate) {
            if (isTraceLoggingEnabled()) {
                logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfa.getRoot())); //$NON-NLS-1$
            }
            if (isTraceLoggingEnabled()) {
                logTraceInfo("UpdateMutator#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
            }

            Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfa.getRoot(), subProgress.newChild(1));

            if (isTraceLoggingEnabled()) {
                logTraceInfo("UpdateMutator#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptors for the components."); //$NON-NLS-1$
            }
            Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponents(connectionHandle.getItemId(), components, allLoadedComponentConfigurations);

            if (isTraceLoggingEnabled()) {
                logTraceInfo("UpdateMutator#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()."); //$NON-NLS-1$
            }
            
            CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfa.getRoot(), loadedComponentConfigurations, traceLog, subProgress.newChild(1));
        }
        if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentStateToUnknown: End."); //$NON-NLS-1$
        }
    }

    /**
     * Writes to the trace log only when it was kept at construction.
     */
    private void logTraceInfo(String message) {
        if (traceLog != null) {
            traceLog.trace(message);
        }
    }

    private void logTraceInfo(String message, Throwable t) {
        if (traceLog != null) {
            traceLog.trace(message, t);
        }
    }

    /**
     * True only when the trace log exists and still has trace enabled.
     */
    private boolean isTraceLoggingEnabled() {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
