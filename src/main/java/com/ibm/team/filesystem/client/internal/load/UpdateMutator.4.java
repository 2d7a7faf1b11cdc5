package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {
	protected final ITeamRepository repository;
	protected final IContextHandle connectionHandle;
	protected IFileContentManagerSession contentSession;
	private final Map<UUID,List<ICopyFileArea>> copyFileAreasByComponent;
	private final Shed shed;
	private IKeywordExpansionContext keywordExpansionContext;
	
	/**
	 * Applies a symbolic-link modification to every copy file area holding the component;
	 * components not shared locally are skipped entirely.
	 */
	private void modifyLink(IComponent component, FileAreaUpdate update, Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor totalProgress = SubMonitor.convert(monitor,1);
		// 1. Compute list of destination tree pairs for the specified component
		if (!isComponentShared(component))
			return;
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		
		// One unit of work per copy file area, each split into ten sub-units below.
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
				// With no local path, item info still present means the link is tracked but not
				// where expected, a warning; otherwise an error is raised against the share that
				// owns the destination parent, or the update is recorded as failed when no share
				// owns it.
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
					// Nothing further can be done for this area without a local path, so move on
					// to the next one.
					continue;
				}
				
				// 3. Create Shareable and do modification
				errorMsgFileName = toModifyPath.toString();
				Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.SYMBOLIC_LINK);
				// Something other than a symbolic link at the tracked path makes the share
				// inconsistent and is not overwritten.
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
				// Progress is completed in finally so skipped or failed areas still consume their
				// share of work.
				progress.done();
			}
		}
	}
	
	/**
	 * Rewrites one link's target on disk when supported and not skipped, remembering a conflicting
	 * local change first, then records the new state in the item metadata.
	 */
	private void modifyLink(ICopyFileArea copyFileArea, Shareable shareable, IComponent component, FileAreaUpdate updateInfo, Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, SubMonitor progress) throws TeamRepositoryException, FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress,6);
		boolean isDirectory = updateInfo.isDirectoryLink();
		IVersionableHandle symbolicLinkHandle = updateInfo.afterState();
		
		IFileStorage linkStorage = shareable.getFileStorage();
		String linkTarget = linkStorage.convertTargetIntoLocalForm(updateInfo.getLinkTarget());
		if (linkStorage.supportSymbolicLinks()) {
			// Updates the caller asks to skip leave the disk untouched but still reach the
			// metadata update below.
			if (!skipUpdate(copyFileArea.getRoot(), component, shareable.getRemote(monitor.newChild(1)))) {
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(copyFileArea, component);
				if (localChangeRecorder != null) {
					// The null check here can never fire, since this block is only entered when
					// the recorder is non-null; no local change is looked up when there is no
					// recorder.
					ILocalChange change = localChangeRecorder == null ? null : localChangeRecorder.getLocalChange(updateInfo.item());
					boolean hasLocalChange = change != null && change.getType() != 0;
					
					if (hasLocalChange) {
						// Locally changed link modified, possible conflict: remember the local state before overwriting it
						IVersionableHandle oldVersionable = shareable.getRemote(monitor.newChild(1));
						LinkInfo oldTargetInfo = shareable.getFileStorage().getLinkInfo(monitor.newChild(1));
						String localTarget = oldTargetInfo.getTarget();
						boolean localIsDirectoryLink = false;
						// A link whose target type cannot be read from disk falls back to the
						// directory-link flag in the stored item info; when that info is also
						// absent, the link is treated as a file link.
						if (oldTargetInfo.getType() == LinkType.NONE) {
							FileItemInfo existingInfo = shareable.getFileItemInfo(monitor.newChild(1));
							if (existingInfo != null) {
								localIsDirectoryLink = existingInfo.isDirectoryLink();
							}
						} else {
							localIsDirectoryLink =  oldTargetInfo.getType() == LinkType.DIRECTORY;
						}
						
						// Only a change in target text or in file/directory kind is remembered as
						// a conflict; a local change that leaves both equal to the incoming state
						// overwrites nothing worth keeping.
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
				try {
					// A null local target is written as an empty string, so setTarget never
					// receives null.
					linkStorage.setTarget(shed, linkTarget == null ? "" : linkTarget, isDirectory, monitor.newChild(1)); //$NON-NLS-1$
					linksToRefresh.add(shareable);
				} catch (FileSystemException e) {
					if (e.getCause() instanceof CoreException) {
						CoreException ce = (CoreException)e.getCause();
						IStatus status = ce.getStatus();
						// Warnings and infos from the underlying core status are reported under
						// this link's path, and the link is queued for recomputation instead of
						// marking the share inconsistent; errors and non-core failures mark the
						// share inconsistent.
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
					// Change monitoring is re-enabled in finally so a failed write never leaves it
					// disabled for later operations.
					SharingManager.getInstance().enableChangeMonitoring();
				}
			}
		} else {
			// Symbolic links are not supported by this storage
			collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.UpdateMutator_47, shareable.getLocalPath().toString(), new Object[] { linkTarget }), null));
			linksToRecompute.add(shareable);
		}
		// Metadata is updated even when the storage cannot hold links or the write was skipped, so
		// the item info always records the new state and target; missing item info means the share
		// no longer tracks this link and is flagged inconsistent.
		FileItemInfo oldInfo = copyFileArea.getItemInfo(symbolicLinkHandle, component, connectionHandle, false);
		if (oldInfo == null) {
			collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(Messages.UpdateMutator_48, shareable.getLocalPath().toString(), new Object[] { component.getName() }), null));
			
			recordInconsistentShare(component, shareable.getShare(null));
		} else {
			FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(oldInfo);
			newInfoProxy.setItemState(symbolicLinkHandle);
			// Both the repository form and the local form of the target are stored, together with
			// the current modification stamp, so a later local edit can be detected against this
			// write.
			newInfoProxy.setTarget(shareable.getFileStorage().getModificationStamp(), updateInfo.getLinkTarget(), linkTarget, isDirectory);
			FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
			
			copyFileArea.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(updateInfo.getMetadataProperties()), monitor.newChild(1));
		}
	}

	/**
	 * Downloads content for one file into the shareable, or only records the expected hash and
	 * length when the write can be skipped.
	 */
	private void storeFileContent(DeferredDownloadInformation downloadInfo, Shareable shareable, boolean skipWrite, IProgressMonitor progress) 
			throws TeamRepositoryException, FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress,100);
		// Writing is skipped only when the caller asks for it, the item is already tracked
		// remotely, and no delimiter conversion would change the bytes; otherwise the stored hash
		// and length would not match the file.
		if (skipWrite && 
				shareable.getRemote(monitor.newChild(1)) != null &&
				!FileSystemCore.getContentManager(repository).convertDelimitersDuringRetrieval(downloadInfo.getContent())) {
			// The content is not written; record it as updated with the expected hash and length
			IFileContent content = downloadInfo.getContent();
			downloadInfo.setContentUpdated(shareable, content.getHash(), content.getRawLength());
		} else {
			if (shareable.exists(monitor.newChild(1))) {
				try {
					// The existing file is backed up before being overwritten; a backup failure is
					// only logged when local changes are preserved, otherwise the share is marked
					// inconsistent and the error reported, and the download goes ahead either way.
					shed.forceBackup(shareable, monitor.newChild(97));
				} catch (FileSystemException e) {
					if (isPreserveLocalChanges()) {
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_36, shareable.getLocalPath().toString(), new Object[] {}), e));
					} else {
						recordInconsistentShare(downloadInfo.getComponent(), shareable.getShare(monitor.newChild(1)));
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_36, shareable.getLocalPath().toString(), new Object[] {}), e));
					}
				}
			}
			// Keywords are expanded only when an expansion context exists and the share was loaded
			// with expansion enabled.
			downloadInfo.setExpandKeywords(
					keywordExpansionContext != null &&
					KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(shareable, monitor.newChild(1)));
			DownloadHandler downloader = new DownloadHandler(shareable, downloadInfo, skipWrite);
			contentSession.retrieveContent((IFileItemHandle)downloadInfo.getFileItemState(), downloadInfo.getContent(), downloader);
		}
	}
	
	/**
	 * Reads the stream to its end and always closes it; failures on close are ignored so they
	 * cannot hide an earlier read error.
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
}
