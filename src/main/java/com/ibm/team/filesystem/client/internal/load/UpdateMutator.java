package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.ContentManager;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {
    private static final String COLLISION_RENAME = "#jazz"; //$NON-NLS-1$

	private final FileAreaUpdateReport2 updates;
	protected final ITeamRepository repository;
	protected final IConnection connection;
	protected final IContextHandle connectionHandle;
	private final Set<ICopyFileArea> copyFileAreasToUpdate;
	protected final IDownloadListener downloadMonitor;
	protected IFileContentManagerSession contentSession;
	private boolean lastComponentSharedResult;
	private IComponentHandle lastComponentShareTested;
	private boolean expandKeywords;
	private Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> toSkip = NewCollection.hashMap();
	private final Set<ShareReference> inconsistentShares = NewCollection.hashSet();
	private final Set<ShareReference> newShares = NewCollection.hashSet();
	private final Map<UUID, IComponentStateSummary> componentStatesBefore;
	private final Map<UUID, IComponentStateSummary> componentStatesAfter;
	private Map<ICopyFileArea, Map<UUID, Map<UUID, Set<IRelativeLocation>>>> shareParents;
	private final Map<ICopyFileArea, Map<UUID, List<FileAreaUpdate>>> failedUpdates;
	private final Map<ICopyFileArea, List<FileAreaUpdate>> missingSource;
	private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
	private final Shed shed;
	private UpdateOrder updateInfo;
	private final Collection<IItemUpdateReport> rawUpdates;
	private final UpdateDilemmaHandler problemHandler;
	private final Map<UUID, IComponent> componentCache = NewCollection.hashMap();
	private Map<ICopyFileArea, Map<UUID, LocalChangeRecorder>> localChangeRecorders;
	private IKeywordExpansionContext keywordExpansionContext;
	private Map<ICopyFileArea, Map<IRelativeLocation, IShare>> sharesWithExpandedKeywords;
	private final Log traceLog;

	private static class ShareReference {
		protected IComponentHandle component;
		protected IShare share;
		
		public ShareReference(IComponentHandle component, IShare share) {
			this.component = component;
			this.share = share;
		}
		
		/**
		 * Identity is the component item id plus the share's full path, matching equals, so sets
		 * hold one entry per share location per component. A null share is not allowed.
		 */
		@Override
        public int hashCode() {
		    final int prime = 31;
		    int result = 1;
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
		private boolean skipWrite;

		public DownloadHandler(Shareable shareable,
				DeferredDownloadInformation downloadInfo, boolean skipWrite) {
			this.shareable = shareable;
			this.downloadInfo = downloadInfo;
			this.skipWrite = skipWrite;
		}

		@Override
		public void downloadStreamAcquired(final IFileItemHandle item,
                final IFileContent content, InputStream in)
				throws TeamRepositoryException {

            final InputStream contentStream = in; // Assign to a final variable to please the compiler
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {

				public void run() throws FileSystemException {
					try {
						// The download information is reset first so that a retried download, such
						// as the deleted-content path in downloadFailed, does not carry state from
						// an earlier attempt.
						downloadInfo.reset();

						if (downloadMonitor != null)
							downloadMonitor.downloadStarted(shareable
									.getSandbox().getRoot(), shareable
									.getLocalPath(), downloadInfo.getContent()
									.getEstimatedConvertedLength());

						OutputStream out = null;
						if (!skipWrite) {
							try {
								out = getFileOutputStream(shareable.getFullPath());
		                    } catch (IOException e) {
		                        if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Unable to open output stream for file {0}.", shareable.getFullPath()), e); //$NON-NLS-1$
		                        }
		                        if (!isPreserveLocalChanges()) {
		                            throw e;
		                        }
		                        
		                        // The file could not be opened for writing: record the content
		                        // update as blocked so that it ends up as a local conflict
		                        // instead of being written.

		                        String message = NLS.bind(Messages.UpdateMutator_67, shareable.getFullPath());
		                        IOException ex = new IOException(message, e);
		                        ex.fillInStackTrace();
		                        downloadInfo.setFailure(shareable, ex);
		                        recordBlockedFileContentUpdate();
		                        downloadInfo.setContentUpdateBlocked(true);
		                        // Setting skipWrite here also stops the finally block below from
		                        // deleting the existing local file, which holds the user's content
		                        // rather than a partial download.
		                        skipWrite = true;
		                        if(isTraceLoggingEnabled()) {
		                            logTraceInfo(NLS.bind("Attempting to create local conflict for file {0} after failure to open output stream.", shareable.getFullPath())); //$NON-NLS-1$
		                        }
		                    }
						}
						boolean completed = false;
						try {
							IFileOptions fileInfo = FileOptionsFactory.getFileOptions(true, downloadInfo.getLineDelimiter(), downloadInfo.getEncoding(), 
									downloadInfo.getFileAreaUpdate().getMetadataProperties());
							
							// Pass through create to the file access extension
	                         InputStream contents = LocalFileStorage.getFileAccessExtension().prepareContentsToSet(fileInfo, contentStream);
							
							// The hash and size are computed from the prepared stream, so they
							// describe the bytes as handed to the writer, after the file access
							// extension has transformed them.
							DigestComputingInputStream inStream = ContentHash
									.getDigestComputingStream(contents);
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

							// A fresh Shareable for the same root and path is recorded as the
							// updated resource, typed as a file whatever the original was.
							Shareable shareableUpdated = new Shareable(
									shareable.getSandbox().getRoot(),
									shareable.getLocalPath(), ResourceType.FILE);

							downloadInfo.setContentUpdated(shareableUpdated, ContentHash
									    .valueOf(inStream.getFinalDigest()),
									inStream.getContentSize());
							completed = true;
							// Closing inside the try lets a close failure surface as an
							// IOException and be reported, since buffered bytes may only reach
							// disk on close; the second close in finally is a fallback that
							// ignores errors.
							if (out != null) {
								out.close();
							}
						} finally {
							try {
								if (out != null)
									out.close();
							} catch (IOException e) {
								// ignore
							}
							// A partially written file is removed only when this handler opened it
							// for writing; when the write was skipped the file on disk was never
							// touched and must survive.
							if (!completed && !skipWrite)
								deleteIncompleteFile(shareable.getFullPath());
						}
					} catch (ContentHashAlgorithmException e) {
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
			downloadInfo.processModificationStamp(localFile);
		}

		@Override
		public void downloadFailed(IFileItemHandle fileitem,
				IFileContent content, Exception e) {

			downloadInfo.setFailure(shareable, e);
			
			// Content deleted on the server is replaced by a placeholder stream so that a file
			// still gets created; the failure recorded above stays, and the hash and length are
			// taken from the server content instead of the placeholder.
			if (DeletedContent.isRootCauseDeletedContent(e)) {
				InputStream in = DeletedContent.getDeletedContentInputStream(downloadInfo.getEncoding());
				try {
					downloadStreamAcquired(fileitem, content, in);
					downloadInfo.setContentUpdated(content.getHash(), content.getRawLength());
					downloadInfo.setContentDeleted();
				} catch (TeamRepositoryException e2) {
					downloadInfo.setFailure(e);
				}
			}
		}
		
		/**
		 * Assumes a recorder exists for this copy file area and component; the call is unguarded.
		 */
		private void recordBlockedFileContentUpdate() {
			LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(downloadInfo.getCopyFileArea(), downloadInfo.getComponent());
			localChangeRecorder.rememberBlockedFileUpdate(shareable, downloadInfo.getFileItemState());
		}
		
		@Override
		protected IKeywordExpansionContext getKeywordExpansionContext(IFileItemHandle handle) {
			// Keyword expansion is applied only to downloads flagged for it; returning null
			// disables it for this file.
			if (downloadInfo.isExpandKeywords()) {
				return keywordExpansionContext;
			}
			return null;
		}
	}

	/**
	 * Missing files are ignored, and the boolean returned by File.delete is discarded, so a failed
	 * delete goes unreported.
	 */
	protected void deleteIncompleteFile(ILocation fullPath) throws IOException {
		File victim = (File)fullPath.getAdapter(File.class);
		if (victim != null && victim.exists()) victim.delete();
	}

	protected OutputStream getFileOutputStream(ILocation fullPath)
			throws IOException {
        File file = (File)fullPath.getAdapter(File.class);
        // The first attempt runs without changing permissions; only after FileNotFoundException
        // are the file and its parent made writable for the owner, and the open retried once, with
        // any second failure propagated.
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // this may fail if the file or its parent folder is not writable 
            file.setWritable(true, true);
            file.getParentFile().setWritable(true, true);
            return new FileOutputStream(file);
        }
	}
	
	private class CreateUpdateInfo {
	    public boolean isShare = false;
	    public ISharingDescriptor descriptor = null;
	    public IRelativeLocation parentPath;
	    public IFolderHandle parent;
	    public String errorMsgFileName;
	  
	    public CreateUpdateInfo(ICopyFileArea cfa, FileAreaUpdate update, IComponent component, IProgressMonitor progress) throws FileSystemException {
	        this.parent= update.getDestinationParent();
	        this.parentPath = cfa.getLocalPathFor(connectionHandle, component, parent, progress);
	        this.errorMsgFileName = update.getName();
	    }
	}

	/**
	 * Both the workspace and baseline connections are accepted; any other connection type, or a
	 * null state, copy-area or raw-update collection, raises IllegalArgumentException.
	 */
	public UpdateMutator(IConnection session,
			Collection<? extends IComponentStateSummary> componentStatesBefore,
			Collection<? extends IComponentStateSummary> componentStatesAfter,
			FileAreaUpdateReport2 updates,
			Collection<? extends IItemUpdateReport> rawUpdates,
			Collection<? extends ICopyFileArea> copyFileAreasToUpdate,
			UpdateDilemmaHandler problemHandler,
			IDownloadListener downloadMonitor) {
		// A null problem handler is replaced by the default, both for the superclass and for the
		// field used to build the backup shed.
		super(problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler;
		this.repository = session.teamRepository();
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
		// Component states are indexed by component item id; duplicates keep the last summary.
		this.componentStatesBefore = NewCollection.hashMap();
		for (IComponentStateSummary componentState : componentStatesBefore) {
			this.componentStatesBefore.put(componentState.getComponent().getItemId(), componentState);
		}
		this.componentStatesAfter = NewCollection.hashMap();
		for (IComponentStateSummary componentState : componentStatesAfter) {
			this.componentStatesAfter.put(componentState.getComponent().getItemId(), componentState);
		}
		this.shareParents = NewCollection.hashMap();
		this.updates = updates;
		this.rawUpdates = (Collection<IItemUpdateReport>) rawUpdates;
		this.failedUpdates = NewCollection.hashMap();
		this.missingSource = NewCollection.hashMap();
		this.downloadMonitor = downloadMonitor;
		this.copyFileAreasToUpdate = NewCollection.hashSet(copyFileAreasToUpdate);
		this.copyFileAreasByComponent = NewCollection.hashMap();
		this.shed = new Shed(this.problemHandler.getBackupDilemmaHandler());
		// traceLog stays null unless tracing is enabled, so a null traceLog means trace output is
		// off.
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
	    // Unshared components are skipped. For a shared one, each copy file area gets an equal
	    // share of 100 progress units; the lookup assumes copyFileAreasByComponent has an entry
	    // for the component.
	    if (!isComponentShared(component)) {
	        return;
	    }
	    List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
	    SubMonitor progress = SubMonitor.convert(monitor, 100 * copyFileAreas.size());
	    for (ICopyFileArea cfa : copyFileAreas) {
	        createFile(cfa, component, update, deferredDownloadInfo, shouldAddNewSiblings, progress.newChild(100));
	    }
	}
	
    /**
     * Adds the file to one copy file area. Nothing is created when the parent cannot be found,
     * when the name clashes with an unresolved item, or when the file is already shared elsewhere;
     * those cases are recorded as failed updates or inconsistent shares instead.
     */
    private final void createFile(ICopyFileArea cfa, IComponent component, FileAreaUpdate update,
            List<DeferredDownloadInformation> deferredDownloadInfo,
            boolean shouldAddNewSiblings, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IFileItemHandle fileItemState = (IFileItemHandle) update.afterState();
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        Shareable existingNewFileShareable = (Shareable) SharingManager.getInstance().findShareable(cfa.getRoot(), connectionHandle, 
                component, fileItemState, progress.newChild(1));
        String name = getActualName(fileItemState, update, existingNewFileShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
        if (potentialCollision.exists(progress.newChild(1))) { // there is something named like the file we are adding
            // A descriptor means the parent lookup set up a new share here, so any clash fails the
            // update instead of attempting collision handling.
            if (createUpdateInfo.descriptor != null) {
            	failedUpdate(cfa, update);
            	if (existingNewFileShareable != null) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_1, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
                	recordInconsistentShare(component, existingNewFileShareable.getShare(progress.newChild(1)));
                }
                return;
            } else if (existingNewFileShareable != null) {
            	boolean collision = true;
            	// With local changes preserved, a local change of type 2 on the same item at the
            	// same location can be resolved by handleCollision; the existing shareable is then
            	// dropped so the share check below does not reject the creation.
            	if (isPreserveLocalChanges()) {
                    LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
            		if (localChangeRecorder != null) {
	                    ILocalChange change = localChangeRecorder.getLocalChange(update.item());
	                    if (change.isType(2)) {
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
            		existingNewFileShareable = null;
            	}
            } else {
            	if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(1))) {
	                collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
	                recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
	                return;
            	}
            }
        }
        // Reaching here with a surviving shareable that still exists means the item is already
        // loaded at a different path.
        if (existingNewFileShareable != null && existingNewFileShareable.exists(progress.newChild(1))) { // the file is already shared at another location
            collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_29, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() }))));
            recordInconsistentShare(component, existingNewFileShareable.getShare(progress.newChild(1)));
            return;
        }
        // About 10 units went to lookups; the remaining 90 cover the content download.
        progress.setWorkRemaining(90);
        Shareable fileToCreate = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
        DeferredDownloadInformation deferredDownload = 
            new DeferredDownloadInformation(cfa, update, createUpdateInfo.descriptor, null, false);
        deferredDownloadInfo.add(deferredDownload);
        // The download is always queued, even when the write is skipped, so the content hash and
        // state are still recorded for the new file.
        boolean skipWrite = skipUpdate(cfa.getRoot(), component, fileItemState);
        storeFileContent(deferredDownload, fileToCreate, skipWrite, progress.newChild(90));
    }
    
}
