/*
 * Applies queued current-patch (port) operations to each locked component configuration, then
 * finishes automatic content merges on the client. The public request methods (autoResolve,
 * markAsResolved and the others) only append ICurrentPatchOperation objects to the shared
 * operations list, and doExecute later sends that list to the repository. After updating the local
 * files from the report, doExecute re-reads the current patch and wraps each unresolved content
 * change in a ClientAutoResolveOp. Each op merges either into a loaded local file, which is then
 * checked in, or into a temporary stream, which is uploaded and saved as a new file state. The
 * resulting mark-as-resolved operations go into a second list that is applied last.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileUploadHandler;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IFailedAutoResolveRequest;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IAutoResolveOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOp;
import com.ibm.team.scm.client.IWorkspaceConnection.ICurrentPatchOperation;
import com.ibm.team.scm.client.IWorkspaceConnection.IMarkAsResolvedOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IResolveWithProposedOp;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.content.AbstractVersionedContentManagerInputStreamProvider;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Several methods cast getDilemmaHandler() to UpdateCurrentPatchDilemmaHandler, so the class
 * depends on the base class returning the handler the constructor supplies.
 */
@SuppressWarnings("restriction")
public class UpdateCurrentPortOperation extends AbstractCurrentPortOperation implements
		IUpdateCurrentPatchOperation {
	
	/**
	 * Filled in call order by the request methods, with no removal of duplicates; doExecute
	 * applies the same list to every locked configuration, and getLocalChangesForOperationTargets
	 * reads it to find the affected items.
	 */
	List<ICurrentPatchOperation> operations = new ArrayList<ICurrentPatchOperation>();

	/**
	 * One client-side merge for one versionable change. The call order is run, then
	 * hasContentToUpload, uploadContent and prepareCommitOperation, then dispose. Only the path
	 * without a local shareable uses the upload steps. The path with a shareable merges in place
	 * and queues its mark-as-resolved operations directly from run.
	 */
	private class ClientAutoResolveOp {
		
		final private IVersionableChange versionableChange;
		
		/**
		 * The id of this detail is what gets marked resolved after a successful merge.
		 */
		private IContentChangeDetail contentChangeDetail;
		/**
		 * Null when the change has no unresolved line-delimiter detail to resolve together with
		 * the content.
		 */
		private ILineDelimiterChangeDetail lineDelimiterChangeDetail;
		
		/**
		 * When true, doExecute drops a failed status instead of collecting it.
		 */
		final private boolean bestEffort;
		
		/**
		 * Set only when the merge returns code 1001 or 1002; doExecute hands these reports to the
		 * dilemma handler.
		 */
		private FailedAutoResolveRequest failureReport;
		/**
		 * Holds the merged bytes only after a successful merge into a temporary stream; this op
		 * then owns the stream and must dispose it.
		 */
		private OutputStream mergedContent;
		/**
		 * Set by the upload handler's completion callback; prepareCommitOperation does nothing
		 * while it is still null.
		 */
		private IFileContent uploadedContent;
		/**
		 * The configuration-state file, assigned only on the no-shareable path; the upload handler
		 * and createFileItem copy its metadata, so they rely on that path having run.
		 */
		private IFileItem current;
		
		public ClientAutoResolveOp(IVersionableChange versionableChange, IContentChangeDetail contentChangeDetail,
				ILineDelimiterChangeDetail lineDelimitierChangeDetail, boolean bestEffort) {
			this.versionableChange = versionableChange;
			this.contentChangeDetail = contentChangeDetail;
			this.lineDelimiterChangeDetail = lineDelimitierChangeDetail;
			this.bestEffort = bestEffort;
		}

		public boolean isBestEffort() {
			return this.bestEffort;
		}
		
		public FailedAutoResolveRequest getFailureReport() {
			return this.failureReport;
		}

		/**
		 * Uses five progress units. It returns OK without merging when there is nothing to merge,
		 * and otherwise returns the merger's status. As side effects, it can append to
		 * subsequentOperations and toCommit.
		 */
		public IStatus run(ConfigurationFacade configurationFacade, 
				String contentTypeForMerge, 
				List<ICurrentPatchOperation> subsequentOperations, 
				List<IShareable> toCommit,
				HashMap<UUID, IFileItem> fileItemMap, 
				IProgressMonitor monitor) throws TeamRepositoryException {
			SubMonitor progress = SubMonitor.convert(monitor, 5);
			IVersionableHandle commonAncestorHandle = versionableChange.getBeforeState();
			IVersionableHandle proposedHandle = versionableChange.getAfterState();
			// A missing before or after state means the change has no base and proposal to merge,
			// so the op is a no-op.
			if (commonAncestorHandle == null || proposedHandle == null) {
				return Status.OK_STATUS;
			}
			
			// A before state that is not a file handle ends the op with OK.
			if (!(commonAncestorHandle instanceof IFileItemHandle) || !(commonAncestorHandle instanceof IFileItemHandle)) {
				return Status.OK_STATUS;
			}
			
			// The map comes from makeFileItemMap and is keyed by state id; a state that was not
			// fetched makes the op a silent no-op.
			IFileItem commonAncestor = fileItemMap.get(commonAncestorHandle.getStateId());
			IFileItem proposed = fileItemMap.get(proposedHandle.getStateId());
			if (commonAncestor == null || proposed == null) {
				return Status.OK_STATUS;
			}
			
			// A null result means the item has no local shareable, so the merge has to happen in
			// memory against the repository's current state.
			IShareable shareable = findShareable(configurationFacade, versionableChange.getVersionable(), progress.newChild(1));
			
			if (shareable == null) {
				// Without a configuration state there is no current content to merge into.
				if (versionableChange.getConfigurationState() == null) {
					return Status.OK_STATUS;
				}
				boolean keepStream = false;
				// The proposed content's raw length sizes the temporary stream;
				// getTempOutputStream falls back to an in-memory buffer if the temporary stream
				// cannot be created.
				OutputStream outputStream = getTempOutputStream(proposed.getContent().getRawLength());
				try {
					// This also fixes the metadata source for the later upload and save.
					current = fileItemMap.get(versionableChange.getConfigurationState().getStateId());
					IStatus mergeStatus = getFileContentMerger().performAutoMerge(configurationFacade.getTeamRepository(), 
							commonAncestor, proposed, current, outputStream, getChangePath(), contentTypeForMerge, progress.newChild(1));
					// The stream is closed before it is kept so it can be read back for upload,
					// and keepStream stops the finally block from disposing it.
					if (mergeStatus.isOK()) {
						outputStream.close();
						keepStream = true;
						rememberMergedContent(outputStream);						
					} else if (mergeStatus.getCode() == 1002 || mergeStatus.getCode() == 1001) {
						// The request has no shareable here and uses the repository path of the
						// change as its conflict location.
						this.failureReport = new FailedAutoResolveRequest(this, null, new RelativeLocation(getChangePath().segments()), 
								configurationFacade.getComponentHandle(), versionableChange.getVersionable(), true);
					}
					return mergeStatus;
				}  catch (IOException e) {
					throw new TeamRepositoryException(e);
				} finally {
					if (!keepStream) {
						cleanUpTempStreams(outputStream);
					}
				}
			} else if (shareable.shouldBeIgnored(progress.newChild(1))) {
				return Status.OK_STATUS;
			}
			try {
					// This merges straight into the local file. The Shed, built from the backup
					// dilemma handler, is passed to the merger alongside it.
					IStatus mergeStatus = getFileContentMerger().performAutoMerge(configurationFacade.getTeamRepository(), commonAncestor, proposed, shareable, 
						contentTypeForMerge, new Shed(((UpdateCurrentPatchDilemmaHandler) getDilemmaHandler()).getBackupDilemmaHandler()), progress.newChild(1));
					if (mergeStatus.getCode() == 1002 || mergeStatus.getCode() == 1001) {
						this.failureReport = new FailedAutoResolveRequest(this, shareable, shareable.getLocalPath(),
								configurationFacade.getComponentHandle(), versionableChange.getVersionable(), true);
					}
					// On success, the file goes into toCommit for the later check-in and its
					// content detail is queued for marking. A line-delimiter detail is applied to
					// the local file at once and its mark-as-resolved op is queued as well.
					if (mergeStatus.isOK()) {
						// mark merged change detail as resolved
						ICurrentPatchOperation markOperation = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(
								versionableChange.getVersionable(), contentChangeDetail.getId(), true);
						subsequentOperations.add(markOperation);
						toCommit.add(shareable);
						if (lineDelimiterChangeDetail != null) {
							IChangePropertiesOperation ldOp = IOperationFactory.instance.getChangePropertiesOperation(null);
							ldOp.setLineDelimiter(shareable, lineDelimiterChangeDetail.getAfterLineDelimiter());
							ldOp.run(progress.newChild(1));
							markOperation = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(
									versionableChange.getVersionable(), lineDelimiterChangeDetail.getId(), true);
							subsequentOperations.add(markOperation);							
						}
					}
					return mergeStatus;
			} catch (IOException e) {
				// Unlike the no-shareable branch, an IOException here becomes a failure status
				// instead of an exception.
				return FileSystemStatusUtil.getStatusFor(e);
			}
		}

		private void rememberMergedContent(OutputStream outputStream) {
			this.mergedContent = outputStream;
		}

		/**
		 * Builds the repository path from the parent hint and the name. For example, the hint
		 * ["src","app"] with the name "Main.java" gives src/app/Main.java; with no hint the result
		 * is just Main.java.
		 */
		private IPath getChangePath() {
			if (versionableChange.getParentPathHint() != null) {
				return PathUtils.getPath(versionableChange.getParentPathHint()).append(versionableChange.getName());
			}
			return new Path(versionableChange.getName());
		}

		/**
		 * An IOException is logged and replaced by a ByteArrayOutputStream, so the caller always
		 * receives a usable stream.
		 */
		private OutputStream getTempOutputStream(long estimatedSize) {
			try {
				return TemporaryOutputStream.getEstimatedSizeTemporaryOutputStream(estimatedSize);
			} catch (IOException e) {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				return new ByteArrayOutputStream();
			}
		}

		/**
		 * Only TemporaryOutputStream instances are disposed; in-memory buffers need no cleanup.
		 */
		private void cleanUpTempStreams(OutputStream outputStream) {
			if (outputStream instanceof TemporaryOutputStream) {
				TemporaryOutputStream tos = (TemporaryOutputStream)outputStream;
				try {
					tos.dispose();
				} catch (IOException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				}
			}
		}
		
		/**
		 * Turns the merged output into readable input. A byte buffer is copied into a
		 * ByteArrayInputStream, an IInputStreamProvider supplies its own stream, and any other
		 * kind of stream is rejected.
		 */
		private InputStream getTempInputStream(OutputStream out, IProgressMonitor monitor) throws IOException {
			if (out instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
				baos.close();
				return new ByteArrayInputStream(baos.toByteArray());
			} else if (out instanceof IInputStreamProvider) {
				IInputStreamProvider isp = (IInputStreamProvider)out;
				return isp.getInputStream(monitor);
			} else {
				throw new IllegalStateException();
			}
		}

		/**
		 * True only after a successful merge into a temporary stream.
		 */
		public boolean hasContentToUpload() {
			if (mergedContent != null) {
				return true;
			}
			return false;
		}

		/**
		 * The upload completes asynchronously in the session. uploadedContent is filled by the
		 * handler's callback, so doExecute joins the session before it calls
		 * prepareCommitOperation.
		 */
		public void uploadContent(IFileContentManagerSession session) throws TeamRepositoryException {
			session.storeContent(getUploadHandler());
		}

		/**
		 * Describes the upload mostly from the current state: the predecessor hash, encoding and
		 * content type all come from current. The line delimiter prefers the after value of the
		 * line-delimiter detail when there is one.
		 */
		private FileUploadHandler getUploadHandler() {
			return new FileUploadHandler(){
				@Override
				public AbstractVersionedContentManagerInputStreamProvider getStreamProvider()
					throws TeamRepositoryException {
					return new AbstractVersionedContentManagerInputStreamProvider(){

						public InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException {
							return in;
						}
						
						public InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
							// Every call opens a new input stream over the same mergedContent.
							return getTempInputStream(mergedContent, SubMonitor.convert(null));
						}
						
						@Override
						public void dispose() throws IOException, TeamRepositoryException {
							cleanUpTempStreams(mergedContent);
						}
					};
				}

				@Override
				public ContentHash getPredecessorHintHash() throws TeamRepositoryException {
					return current.getContent().getHash();
				}
				
				@Override
				protected FileLineDelimiter getLineDelimiter() throws TeamRepositoryException {
					if (lineDelimiterChangeDetail != null) {
						return lineDelimiterChangeDetail.getAfterLineDelimiter();
					}
					return current.getContent().getLineDelimiter();
				}
				
				@Override
				protected String getEncoding() throws TeamRepositoryException {
					return current.getContent().getCharacterEncoding();
				}
				
				@Override
				protected String getContentType() throws TeamRepositoryException {
					return current.getContentType();
				}
				
				@Override
				protected void uploadCompleted(IFileContent content) throws TeamRepositoryException {
					uploadedContent = content;
				}
				
			};
		}

		/**
		 * Adds a save of the new file state to configOps and queues mark-as-resolved ops for the
		 * content detail and any line-delimiter detail. doExecute commits configOps before it
		 * applies the queued marks.
		 */
		public void prepareCommitOperation(IWorkspaceConnection workspace, 
				List<IConfigurationOp> configOps, 
				List<ICurrentPatchOperation> subsequentOperations) {
			if (uploadedContent == null) {
				return;
			}
			configOps.add(workspace.configurationOpFactory().save(createFileItem()));
			// mark merged change detail as resolved
			ICurrentPatchOperation markOperation = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(
					versionableChange.getVersionable(), contentChangeDetail.getId(), true);
			subsequentOperations.add(markOperation);
			if (lineDelimiterChangeDetail != null) {
				markOperation = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(
						versionableChange.getVersionable(), lineDelimiterChangeDetail.getId(), true);
				subsequentOperations.add(markOperation);							
			}
		}

		/**
		 * The new state keeps the item id, parent, name, user properties, executable flag and
		 * content type of current. It takes only its content from the upload and stamps the
		 * current time.
		 */
		private IVersionable createFileItem() {
			FileItem file =  FilesystemFactory.eINSTANCE.createFileItem();
			file.initNew();
			file.setItemId(current.getItemId());
			file.setParent(current.getParent());
			file.setName(current.getName());
			file.getProperties().putAll(current.getUserProperties());
			file.setExecutable(current.isExecutable());
			file.setContent(uploadedContent);
			file.setContentType(current.getContentType());
			file.setFileTimestamp(new Date());
			return file;
		}

		/**
		 * Releases the temporary storage behind the merged content, if there is any.
		 */
		public void dispose() {
			if (mergedContent != null) {
				cleanUpTempStreams(mergedContent);
			}
		}
	}
	
	/**
	 * Passed to the dilemma handler for a merge that ended with code 1001 or 1002. The handler may
	 * set retryMerge and a default content type, and doExecute reads both back to rerun failedOp.
	 */
	private class FailedAutoResolveRequest implements IFailedAutoResolveRequest {

		private IShareable shareable;
		private boolean mergerUndetermined;
		private boolean retryMerge;
		private String contentType;
		private ClientAutoResolveOp failedOp;
		private final IComponentHandle component;
		private final IVersionableHandle versionable;

		private IRelativeLocation conflictPath;
		
		public FailedAutoResolveRequest(ClientAutoResolveOp clientAutoResolveOp, IShareable shareable,
				IRelativeLocation conflictPath, IComponentHandle component, IVersionableHandle versionable, boolean mergerUndetermined) {
			this.failedOp = clientAutoResolveOp;
			this.conflictPath = conflictPath;
			this.shareable = shareable;
			this.component = component;
			this.versionable = versionable;
			this.mergerUndetermined = mergerUndetermined;
		}

		public ClientAutoResolveOp getFailedOp() {
			return this.failedOp;
		}
		
		public IRelativeLocation getConflictPath() {
			return this.conflictPath;
		}

		public IShareable getConflictedShareable() {
			return this.shareable;
		}

		public boolean isStreamMergerUndetermined() {
			return this.mergerUndetermined;
		}
		
		public void setRetryMerge(boolean retryMerge) {
			this.retryMerge = retryMerge;
		}
		
		public boolean isRetryMerge() {
			return this.retryMerge;
		}
		
		public void defaultContentTypeMerger(String defaultContentType) {
			this.contentType = defaultContentType;
		}

		public String getDefaultContentTypeMerger() {
			return this.contentType;
		}
		
		public IComponentHandle getComponent() {
			return component;
		}

		public IVersionableHandle getConflictedVersionable() {
			return versionable;
		}	
		
	}

	/**
	 * A null handler is replaced by the default UpdateCurrentPatchDilemmaHandler.
	 */
	public UpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler == null ? UpdateCurrentPatchDilemmaHandler.getDefault_2() : dilemmaHandler);
	}
	
	@Override
	protected String getOperationLabel() {
		return Messages.UpdateCurrentPortOperation_0;
	}

	/**
	 * Returns null for any operation that is not an auto-resolve, for a change carrying flag 0x20,
	 * or when no unresolved content detail applies. A whole-item op (no detail id) pairs the
	 * unresolved content detail with an unresolved kind-0 line-delimiter detail found on the same
	 * change. A detail-specific op takes the line-delimiter detail from the first other
	 * auto-resolve op on the same item.
	 */
	private ClientAutoResolveOp getClientOp(ICurrentPatchOperation op, IVersionableChange change, List<ICurrentPatchOperation> operations) {
		if (!(op instanceof IAutoResolveOp)) {
			return null;
		}
		// Changes carrying this flag are never merged on the client; doExecute may collect them
		// into its nonExisting list instead.
		if ((change.getFlags() & 0x20) != 0) {
			return null;
		}
		
		if (op.getChangeDetailId() == null) {
			IContentChangeDetail contentChange = null;
			ILineDelimiterChangeDetail lineChangeDetail = null;
			Collection<IChangeDetail> changeDetails = change.getChanges();
			// If several unresolved details of one type exist, the last one iterated wins.
			for (IChangeDetail changeDetail : changeDetails) {
				if (!changeDetail.isResolved()) {
					if (changeDetail instanceof IContentChangeDetail) {
						contentChange = (IContentChangeDetail)changeDetail;
					} else if (changeDetail instanceof ILineDelimiterChangeDetail) {
						if (changeDetail.kind() == 0) {
							lineChangeDetail = (ILineDelimiterChangeDetail)changeDetail;
						}
					}
				}
			}
			if (contentChange != null) {
				return new ClientAutoResolveOp(change, contentChange, lineChangeDetail, ((IAutoResolveOp)op).isBestEffort());
			}
		} else {
			// A detail-specific op that targets a line-delimiter detail returns null here. That
			// detail is picked up only by the content op for the same item.
			IChangeDetail changeDetail = change.getChangeDetail(op.getChangeDetailId());
			if (changeDetail instanceof IContentChangeDetail && !changeDetail.isResolved()) {
				ILineDelimiterChangeDetail lineChangeDetail = null;
				for (ICurrentPatchOperation otherOp : operations) {
					if (otherOp instanceof IAutoResolveOp) {
						if (otherOp.getVersionable().sameItemId(change.getVersionable())) {
							IChangeDetail otherChangeDetail = change.getChangeDetail(otherOp.getChangeDetailId());
							if (otherChangeDetail instanceof ILineDelimiterChangeDetail && !otherChangeDetail.isResolved()) {
								if (otherChangeDetail.kind() == 0) {
									lineChangeDetail = (ILineDelimiterChangeDetail)otherChangeDetail;
									break;
								}
							}
						}
					}
				}
				return new ClientAutoResolveOp(change, (IContentChangeDetail)changeDetail, lineChangeDetail, ((IAutoResolveOp)op).isBestEffort());
			}
		}
		return null;
	}

	/**
	 * Works on one configuration at a time. It applies the queued ops, updates local files, merges
	 * on the client, uploads and commits merged content, checks in files merged in place, and
	 * finally applies the queued resolution marks.
	 */
	@Override
	protected void doExecute(HashSet<ConfigurationFacade> configurationsToLock, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// With no configurations to lock, the queued operations are never sent.
		if (configurationsToLock.size() > 0) {
			SubMonitor progress = SubMonitor.convert(monitor, configurationsToLock.size() * 3);
			for (ConfigurationFacade configurationFacade : configurationsToLock) {
				IWorkspaceConnection wc = (IWorkspaceConnection) configurationFacade.getCachedConnection();
				// Configurations without a cached workspace connection are skipped entirely.
				if (wc != null) {
					IComponentHandle componentHandle = configurationFacade.getComponentHandle();
					IUpdateReport report = wc.applyCurrentPatchOperations(componentHandle, operations, progress.newChild(1));
					UpdateOperation updateOperation = new UpdateOperation(getConnection(), 
							Collections.singletonList(report), 3, 
							getUpdateDilemmaHandler(), null);
					// The update brings local files in line with the applied operations before any
					// merge reads them.
					disableVerifyInSync(updateOperation);
					updateOperation.run(progress.newChild(1));
					// The patch is read again so the client works from the state left by the
					// operations just applied.
					ICurrentPatch currentPort = getConnection().getCurrentPatch(getComponent());
					List<ClientAutoResolveOp> attemptToResolveOnClient = new ArrayList<ClientAutoResolveOp>();
					List<IVersionableHandle> nonExisting = new ArrayList<IVersionableHandle>();
					for (ICurrentPatchOperation op : operations) {
						// An operation whose item no longer has a change in the patch is skipped.
						IVersionableChange vc = currentPort.getVersionableChange(op.getVersionable().getItemId());
						if (vc == null) {
							continue;
						}
						ClientAutoResolveOp clientOp = getClientOp(op, vc, operations);
						if (clientOp == null) {
							// An unresolved whole-item auto-resolve on a change of kind 3 or 2 is
							// collected into nonExisting when it carries flag 0x20 and neither
							// flag 0x80 nor 0x40.
							if (!vc.isResolved()) {
								if (op instanceof IAutoResolveOp) {
									if (op.getChangeDetailId() == null) {
										if ((vc.kind() == 3 || 
											 vc.kind() == 2)) {
											if (((vc.getFlags() & 0x20) != 0)) {
												if ((vc.getFlags() & 0x80) == 0 &&
													(vc.getFlags() & 0x40) == 0) {
													nonExisting.add(vc.getVersionable());
												}
											}											
										}
									}
								}
							}
							continue;
						}						
						attemptToResolveOnClient.add(clientOp);
					}
					List<ICurrentPatchOperation> subsequentOperations = new ArrayList<ICurrentPatchOperation>();
					if (!nonExisting.isEmpty()) {
						// Only a result of 0 queues a resolve-with-proposed op (force false) for
						// each collected item.
						int result = ((UpdateCurrentPatchDilemmaHandler) getDilemmaHandler()).performAutoResolveForModificationsToMissing(
								getConnection(), getComponent(), nonExisting);
						if (result == 0) {
							for (IVersionableHandle vh : nonExisting) {
								ICurrentPatchOperation markOperation = getConnection().getCurrentPatchOperationFactory()
									.createResolveWithProposedOp(vh, false);
								subsequentOperations.add(markOperation);
							}
						}
					}
					List<IShareable> toCommit = new ArrayList<IShareable>(attemptToResolveOnClient.size());
					List<ClientAutoResolveOp> uploads = new ArrayList<ClientAutoResolveOp>();
					// All needed states are fetched in one call and shared by every client op of
					// this configuration.
					HashMap<UUID, IFileItem> fileItemMap = makeFileItemMap(configurationFacade.getTeamRepository(), attemptToResolveOnClient, progress.newChild(1));
					List<ClientAutoResolveOp> missingMerger = new ArrayList<ClientAutoResolveOp>();
					for (ClientAutoResolveOp clientOp : attemptToResolveOnClient) {
						// The first attempt passes a null content type to the merger.
						IStatus result = clientOp.run(configurationFacade, null, subsequentOperations, toCommit, fileItemMap, progress.newChild(1));
						if (result.isOK()) {
							if (clientOp.hasContentToUpload()) {
								uploads.add(clientOp);
							}
						} else if (result.getCode() == 1002 || result.getCode() == 1001) {
							missingMerger.add(clientOp);
						} else {
							if (!clientOp.isBestEffort()) { 
								collectStatus(result);
							}
						}
					}
					if (!missingMerger.isEmpty()) {
						List<IFailedAutoResolveRequest> failedResolveRequets = new ArrayList<IFailedAutoResolveRequest>();
						for (ClientAutoResolveOp op : missingMerger) {
							failedResolveRequets.add(op.getFailureReport());
						}
						// Only a decision of 0 triggers retries, and only for the requests the
						// handler marked with setRetryMerge. Each retry uses the content type the
						// handler chose.
						int decision = ((UpdateCurrentPatchDilemmaHandler) getUpdateDilemmaHandler()).missingStorageMerger(failedResolveRequets);
						if (decision == 0) {
							for (IFailedAutoResolveRequest retryResolveRequest : failedResolveRequets) {
								FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) retryResolveRequest;
								if (failedRequest.isRetryMerge()) {
									ClientAutoResolveOp clientOp = failedRequest.getFailedOp();
									IStatus result = clientOp.run(configurationFacade, failedRequest.getDefaultContentTypeMerger(), subsequentOperations, toCommit, fileItemMap, progress.newChild(1));
									if (result.isOK() && clientOp.hasContentToUpload()) {
										uploads.add(clientOp);
									}
									if (!clientOp.isBestEffort()) { 
										collectStatus(result);
									}
								}
							}
						}
					}
					
					if (!uploads.isEmpty()) {
						// A single session serves all uploads, and its label carries the workspace
						// name.
						IFileContentManagerSession session = FileSystemCore.getContentManager(configurationFacade.getTeamRepository()).createSession(
								NLS.bind(Messages.NewCheckInOperation_3, wc.getName()), true, uploads.size(), progress.newChild(1));
						for (ClientAutoResolveOp op : uploads) {
							// Errors are read from the session after join rather than from each
							// call.
							try {
								op.uploadContent(session);
							} catch (TeamRepositoryException e) {
							}
						}
						session.join();
						if (session.getErrorStatus().length > 0) {
							// Any error in the session aborts with an exception before anything is
							// committed.
							RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, session.getErrorStatus());
						}
						List<IConfigurationOp> configOps = new ArrayList<IConfigurationOp>();
						for (ClientAutoResolveOp op : uploads) {
							op.prepareCommitOperation(wc, configOps, subsequentOperations);
						}
						// The new states are saved into the current patch's target change set, and
						// the update that follows syncs local files with that commit.
						IUpdateReport commitReport = wc.commit(currentPort.getTargetChangeSet(), configOps, progress.newChild(1));
						UpdateOperation updateAfterCommitOperation = new UpdateOperation(getConnection(), 
								Collections.singletonList(commitReport), 3, 
								getUpdateDilemmaHandler(), null);
						disableVerifyInSync(updateAfterCommitOperation);
						updateAfterCommitOperation.run(progress.newChild(1));
						for (ClientAutoResolveOp op : uploads) {
							op.dispose();
						}
					}
					
					
					// Files merged in place go into the same target change set through a normal
					// check-in.
					if (toCommit.size() > 0) {
						ICheckinOperation commitOp = IOperationFactory.instance.getCheckinOperation(
								((UpdateCurrentPatchDilemmaHandler) getDilemmaHandler()).getCommitDilemmaHandler(), IRepositoryResolver.EXISTING_SHARED);
						commitOp.requestCheckin(toCommit.toArray(new IShareable[toCommit.size()]), currentPort.getTargetChangeSet(), null, progress.newChild(1));
						commitOp.run(progress.newChild(1));
					}
					// The marks are applied after the commit and check-in above, so they follow
					// the merged content into the target change set.
					if (!subsequentOperations.isEmpty()) {
						IUpdateReport report2 = wc.applyCurrentPatchOperations(componentHandle, subsequentOperations, progress.newChild(1));
						UpdateOperation op = new UpdateOperation(getConnection(), 
								Collections.singletonList(report2), 3, 
								getUpdateDilemmaHandler(), null);
						disableVerifyInSync(op);
						op.run(progress.newChild(1));						
					}
				}
			}
		}
	}

	/**
	 * Collects the before and after states of each op (only when both exist) together with its
	 * configuration state. It fetches them all at once and keys the results by state id. For
	 * example, three ops with every state present give nine handles, while the progress child is
	 * sized to six.
	 */
	private HashMap<UUID, IFileItem> makeFileItemMap(ITeamRepository repository, List<ClientAutoResolveOp> attemptToResolveOnClient, SubMonitor monitor) throws TeamRepositoryException {
		int handleCount = attemptToResolveOnClient.size() * 2;
		List<IVersionableHandle> itemHandles = new ArrayList<IVersionableHandle>(handleCount);
		for (ClientAutoResolveOp clientOp : attemptToResolveOnClient) {
			IVersionableHandle beforeState = clientOp.versionableChange.getBeforeState();
			IVersionableHandle afterState = clientOp.versionableChange.getAfterState();
			if (beforeState != null && afterState != null) {
				itemHandles.add(beforeState);
				itemHandles.add(afterState);
			}
			IVersionableHandle configState = clientOp.versionableChange.getConfigurationState();
			if (configState  != null) {
				itemHandles.add(configState);
			}
		}
		IVersionableManager versionableeManager = SCMPlatform.getWorkspaceManager(repository).versionableManager();
		List<?> items =  versionableeManager.fetchCompleteStates(itemHandles, monitor.newChild(handleCount));
		HashMap<UUID, IFileItem> fileItemMap = new HashMap<UUID, IFileItem>();
		for (Object item : items) {
			// Every fetched item is treated as a file item.
			IFileItem fileItem = (IFileItem)item;
			fileItemMap.put(fileItem.getStateId(), fileItem);
		}
		return fileItemMap;
	}

	/**
	 * Adds nothing to the base behaviour; it only delegates.
	 */
	@Override
	public void setContext(IWorkspaceConnection connection, IComponentHandle component) {
		super.setContext(connection, component);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void autoResolve(IVersionableHandle versionable, Set<UUID> changeDetailIds, boolean bestEffort) {
		// A null or empty id set queues one op for the whole item; otherwise one op is queued per
		// change detail id. The same pattern holds in the methods that follow.
		if (changeDetailIds == null || changeDetailIds.isEmpty()) {
			ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createAttemptAutoResolveOp(versionable, bestEffort);
			operations.add(op);
		} else {
			for (UUID changeDetailId : changeDetailIds) {
				ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createAttemptAutoResolveOp(versionable, changeDetailId, bestEffort);
				operations.add(op);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void markAsResolved(IVersionableHandle versionable, Set<UUID> changeDetailIds, boolean force) {
		// The force flag is passed unchanged to every op this method creates.
		if (changeDetailIds == null || changeDetailIds.isEmpty()) {
			ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(versionable, force);
			operations.add(op);
		} else {
			for (UUID changeDetailId : changeDetailIds) {
				ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createMarkAsResolvedOp(versionable, changeDetailId, force);
				operations.add(op);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void markAsUnresolved(IVersionableHandle versionable, Set<UUID> changeDetailIds) {
		// The same pattern applies, with no force flag.
		if (changeDetailIds == null || changeDetailIds.isEmpty()) {
			ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createMarkAsUnresolvedOp(versionable);
			operations.add(op);
		} else {
			for (UUID changeDetailId : changeDetailIds) {
				ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createMarkAsUnresolvedOp(versionable, changeDetailId);
				operations.add(op);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void resolveWithProposed(IVersionableHandle versionable, Set<UUID> changeDetailIds, boolean force) {
		// Each op created here carries the given force flag.
		if (changeDetailIds == null || changeDetailIds.isEmpty()) {
			ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createResolveWithProposedOp(versionable, force);
			operations.add(op);
		} else {
			for (UUID changeDetailId : changeDetailIds) {
				ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createResolveWithProposedOp(versionable, changeDetailId, force);
				operations.add(op);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void undoChanges(IVersionableHandle versionable, Set<UUID> changeDetailIds, boolean force) {
		// Queues undo ops following the same pattern.
		if (changeDetailIds == null || changeDetailIds.isEmpty()) {
			ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createUndoChangeOp(versionable, force);
			operations.add(op);
		} else {
			for (UUID changeDetailId : changeDetailIds) {
				ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createUndoChangeOp(versionable, changeDetailId, force);
				operations.add(op);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation
	 */
	public void reparentVersionable(IVersionableHandle versionable, IFolderHandle newParent) {
		// A reparent is always one op for the whole item.
		ICurrentPatchOperation op = getConnection().getCurrentPatchOperationFactory().createReparentVersionableOp(versionable, newParent);
		operations.add(op);
	}
	
	protected void processLocalChanges(
			ChangeHistoryChangeSetsDilemmaHandler problemHandler,
			HashMap<ConfigurationFacade, Collection<ILocalChange>> checkin,
			boolean forSubcomponents, SubMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		// An empty map, or one with no entry for this component's facade, means there is nothing
		// to check in. The lookup depends on ConfigurationFacade equality.
		if (checkin.isEmpty()) {
			return;
		}
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ConfigurationFacade myFacade = new ConfigurationFacade(getConnection(), getComponent());
		Collection<ILocalChange> localChangesForComponent = checkin.get(myFacade);
		if (localChangesForComponent == null) {
			return;
		}
		// Only local changes that touch items targeted by the queued resolve operations are
		// offered to the handler.
		Collection<ILocalChange> localChangesForOperationTargets = getLocalChangesForOperationTargets(getComponent(), localChangesForComponent);
		if (!localChangesForOperationTargets.isEmpty()) {
			Map<ConfigurationFacade, Collection<ILocalChange>> operationTargetMap = new HashMap<ConfigurationFacade, Collection<ILocalChange>>(1);
			operationTargetMap.put(myFacade, localChangesForOperationTargets);
			int result = forSubcomponents ? 
					problemHandler.uncheckedInChangesInSubcomponents(operationTargetMap, progress.newChild(20)) :
					problemHandler.uncheckedInChanges(operationTargetMap);
			// 0 checks the changes in, 1 cancels, and 2 fails with a FileSystemException; any
			// other value continues without checking in.
			switch (result) {
			case 0:
				// commit local changes
				checkInLocalChanges(problemHandler, localChangesForOperationTargets, progress.newChild(80));
				break;
			case 1:
				throw new OperationCanceledException();
			case 2:
				String msg = Messages.ChangeHistoryChangeSetsOperation_0;
				throw new FileSystemException(msg);
			}
		}
		progress.done();
	}

	/**
	 * For each mark-as-resolved, auto-resolve or resolve-with-proposed op with a matching patch
	 * change, collects local changes at the parent path, at the file path, on the parent item and
	 * on the item itself. For example, the hint ["src"] with the name "A.java" checks src and then
	 * src/A.java. Results are keyed by target item id, or by path when there is no target, so one
	 * local change found twice is counted once.
	 */
	private Collection<ILocalChange> getLocalChangesForOperationTargets(IComponentHandle component, Collection<ILocalChange> localChanges) {
		Map<Object, ILocalChange> result = new HashMap<Object, ILocalChange>();
		ICurrentPatch currentPatch = getConnection().getCurrentPatch(component);
		Map<UUID, IVersionableChange> portChangeMap = new HashMap<UUID, IVersionableChange>();
		Collection<IVersionableChange> changes = currentPatch.getVersionableChanges();
		for (IVersionableChange versionableChange : changes) {
			portChangeMap.put(versionableChange.getVersionable().getItemId(), versionableChange);
		}
		Map<IRelativeLocation, ILocalChange> localChangePathMap = new HashMap<IRelativeLocation, ILocalChange>();
		Map<UUID, ILocalChange> localChangeIDMap  = new HashMap<UUID, ILocalChange>();
		for (ILocalChange localChange : localChanges) {
			localChangePathMap.put(localChange.getPath(), localChange);
			if (localChange.getTarget() != null) {
				localChangeIDMap.put(localChange.getTarget().getItemId(), localChange);
			}
		}
		
		for (ICurrentPatchOperation operation : operations) {
			if (operation instanceof IMarkAsResolvedOp || operation instanceof IAutoResolveOp || operation instanceof IResolveWithProposedOp) {
				IVersionableChange versionableChange = portChangeMap.get(operation.getVersionable().getItemId());
				if (versionableChange != null) {
					String[] parentPathHint = versionableChange.getParentPathHint();
					// A missing hint is treated as the root location.
					if (parentPathHint == null) {
						parentPathHint = new String[0];
					}
					IRelativeLocation location = new RelativeLocation(parentPathHint);
					// check parent folder
					ILocalChange localChange = localChangePathMap.get(location);
					if (localChange != null && localChange.getTarget() != null) {
						result.put(localChange.getTarget().getItemId(), localChange);
					} else if (localChange != null) {
						result.put(location, localChange);
					}
					// check file
					location = location.append(versionableChange.getName());
					localChange = localChangePathMap.get(location);
					if (localChange != null && localChange.getTarget() != null) {
						result.put(localChange.getTarget().getItemId(), localChange);
					} else if (localChange != null) {
						result.put(location, localChange);
					}
					if (versionableChange.getParent() != null) {
						localChange = localChangeIDMap.get(versionableChange.getParent().getItemId());
						if (localChange != null) {
							result.put(versionableChange.getParent().getItemId(), localChange);
						}
					}				
					// check the versionable itself
					localChange = localChangeIDMap.get(versionableChange.getVersionable().getItemId());
					if (localChange != null) {
						result.put(versionableChange.getVersionable().getItemId(), localChange);
					}
				}
			}
		}
		return result.values();
	}

	/**
	 * The check-in respects the inherited non-atomic commit settings and skips the refresh. It
	 * passes no change set and an empty comment, and uses ten units for the request and 84 units
	 * for the run.
	 */
	private void checkInLocalChanges(
			ChangeHistoryChangeSetsDilemmaHandler problemHandler, Collection<ILocalChange> changesToCheckIn, SubMonitor monitor) throws TeamRepositoryException {
		SubMonitor subProgress = monitor.newChild(10).setWorkRemaining(changesToCheckIn.size() * 2);
		ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(problemHandler.getCommitDilemmaHandler(), IRepositoryResolver.EXISTING_SHARED);
		if (nonAtomicCommitIsAnOption) {
			op.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
		} else {
			op.disableNonAtomicCommit();
		}
		op.setRefreshBeforeRun(false);
		ILocalChange[] changes = changesToCheckIn.toArray(new ILocalChange[changesToCheckIn.size()]);
		op.requestCheckin(changes, null, "", subProgress.newChild(1)); //$NON-NLS-1$
		disableVerifyInSync(op);
		op.run(monitor.newChild(84));
	}

	
	/**
	 * For every change in the current patch, collects the ids of unresolved details whose class is
	 * assignable to filterOnDetail and queues an autoResolve for them. It returns true if anything
	 * was queued and false when there is no current patch. For example, IContentChangeDetail.class
	 * selects only unresolved content details.
	 */
	protected boolean autoResolveChanges(Class<?> filterOnDetail, boolean bestEffort) {
		ICurrentPatch currentPort = getConnection().getCurrentPatch(getComponent());
		if (currentPort == null) {
			return false;
		}
		boolean hasChanges = false;
		Collection<IVersionableChange> changes = currentPort.getVersionableChanges();
		for (IVersionableChange change : changes) {
			IVersionableHandle versionable = change.getVersionable();
			Set<UUID> filteredChanges = new HashSet<UUID>();
			Collection<IChangeDetail> changeDetails = change.getChanges();
			for (IChangeDetail changeDetail : changeDetails) {
				if (filterOnDetail.isAssignableFrom(changeDetail.getClass())) {
					if (!changeDetail.isResolved()) {
						filteredChanges.add(changeDetail.getId());
					}
				}
			}
			if (!filteredChanges.isEmpty()) {
				autoResolve(versionable, filteredChanges, bestEffort);
				hasChanges = true;
			}
		}
		return hasChanges;
	}

}
