package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {
	
	protected final IConnection connection;
	protected final IContextHandle connectionHandle;

	/** 
	 * Maps copy file area -> component -> parent -> set of paths of that parent in the copy file area.
	 * The parent may be null for root folders.
	 */
	private Map<ICopyFileArea, Map<UUID, Map<UUID, Set<IRelativeLocation>>>> shareParents;

	/**
	 * A mapping from a component ID to the list of copy file areas to update for that component.
	 */
	private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;

	private final Shed shed;

	private UpdateOrder updateInfo;

	private final UpdateDilemmaHandler problemHandler;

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
		Map<UUID, Map<UUID, Set<IRelativeLocation>>> parentsForCFAByComponent = shareParents.get(cfa);
		if (parentsForCFAByComponent != null) {
			Map<UUID, Set<IRelativeLocation>> parentsByComponent = parentsForCFAByComponent.get(component.getItemId());
			if (parentsByComponent != null) {
				Set<IRelativeLocation> relativePathsOfParent;
				if (parent != null) {
					relativePathsOfParent = parentsByComponent.get(parent.getItemId());
				} else {
					// Root folders have no parent, so their paths are stored under the null key.
					relativePathsOfParent = parentsByComponent.get(null);
				}
				// A parent with several known paths is ambiguous, so null is returned rather than
				// picking one.
				if (relativePathsOfParent != null && relativePathsOfParent.size() == 1) {
					IRelativeLocation location = relativePathsOfParent.iterator().next();
					// A share already rooted at the location disqualifies it, so a new share point
					// is never placed over an existing share.
					if (cfa.getShare(location) == null) {
						return location;
					}
				}
			}
		}
		return null;
	}

	private final void deleteSubtree(IComponent component, IFolderHandle parent, String name, IVersionableHandle itemState, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor totalProgress = SubMonitor.convert(monitor, 1);
		if (!isComponentShared(component)) {
			return;
		}
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
		// Assumes a shared component always has an entry in copyFileAreasByComponent; a missing
		// entry would throw here.
		totalProgress.setWorkRemaining(copyFileAreas.size());
		for (ICopyFileArea cfa : copyFileAreas) {	
			SubMonitor progress = totalProgress.newChild(1).setWorkRemaining(100);
			// A component root has no parent; deleting it makes the component inconsistent in each
			// copy file area rather than removing the sandbox content.
			if (parent == null) {
				// The deletion is of a component root
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.UpdateMutator_32, null));
				recordInconsistentComponent(cfa, component, progress.newChild(1));
				continue;
			}
			progress.subTask(NLS.bind(Messages.UpdateMutator_4, name, new Object[0]));	
			IRelativeLocation toDeletePath = cfa.getLocalPathFor(connectionHandle, component, itemState, progress.newChild(1));
			// The item is not known
			if (toDeletePath == null) {
				// Peek at component and parent to see if it has been moved
				IComponentHandle alternateComponent = updateInfo.getCurrentComponent(component, parent);
				if (alternateComponent != null) {
					toDeletePath = cfa.getLocalPathFor(connectionHandle, alternateComponent, itemState, progress.newChild(1));
					// Update the component object for inconsistent shares
					component = (IComponent)connection.teamRepository().itemManager().fetchCompleteItem(alternateComponent, 0, progress.newChild(1));
				}
				if (toDeletePath == null) {
					// The item is not in the workspace. Just forget redundant metadata
					cfa.forget(connectionHandle, component, itemState, null);
					continue;
				}
			}
			Shareable toDeleteShareable = new Shareable(cfa.getRoot(), toDeletePath, ResourceType.getResourceType(itemState));
			// Nothing is on disk, so only the metadata is removed: unsharing if it is a share
			// root, forgetting otherwise.
			if (!toDeleteShareable.exists(progress.newChild(1))){
				if (toDeleteShareable.isShare(progress.newChild(1))){
					toDeleteShareable.unshare(progress.newChild(95));
				} else {
					// Just forget anything extra that might exist.
					toDeleteShareable.forget(progress.newChild(95));
				}
				continue;
			}
			if (isPreserveLocalChanges()) {
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
				// Without a recorder there is nothing to preserve, so the subtree is deleted
				// outright just as when local changes are not preserved.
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
		SubMonitor progress = SubMonitor.convert(monitor, 50);
		IVersionableHandle remote = shareable.getRemote(progress.newChild(1));
		// No remote state means the item was never loaded from the repository, so it is kept and
		// only its local changes are recomputed.
		if (remote == null) {
			computeChanges(shareable, progress.newChild(1));
			return true;
		}
		
		// Only a local change recorded for this remote item can preserve it; with none, the item
		// is deleted unless it is a nested share or a folder with kept children.
		ILocalChange localChange = recorder.getLocalChange(remote);
		if (localChange != null) {
			// 1: deleted, 8: moved
			if (localChange.isType(1)) {
				// A local delete that is also a move is kept when the move came from another
				// component or its source location still exists after the update.
				if (localChange.isType(8) && (!localChange.getComponent().sameItemId(recorder.getComponent()) || !isSourceLocationDeleted(localChange))) {
					// The local deletion conflicts with moving the file somewhere else. Preserve it.
					return true;
				}
				cfa.forget(shareable.getLocalPath(), progress.newChild(48));
				computeChanges(shareable, progress.newChild(1));
				return true;
			}
			
			// Same rule as for deletions: a move whose source is still present after the update,
			// or that crosses components, must survive the remote deletion.
			if (localChange.isType(8) && (!localChange.getComponent().sameItemId(recorder.getComponent()) || !isSourceLocationDeleted(localChange))) {
				// The move conflicts with the deletion at another location. Preserve it.
				return true;
			}
		}
		// The root of the deletion is never treated as a nested share, so the share being removed
		// remotely is always processed by the folder and file branches below.
		if (!isRootOfDeletion && shareable.isShare(progress.newChild(1))) {
			IShare share = shareable.getShare(progress.newChild(1));
			// isShare answered true but no share object was found; the subtree is kept rather than
			// deleted without knowing its pending changes.
			if (share == null) {
				return true;
			}

			// A nested share is only deleted if it has no pending changes
			ILocalChange[] pendingChanges = LocalChangeManager.getInstance().getPendingChanges(new IShare[] {share});
			// Returning false reports that this nested share was deleted; any pending change keeps
			// it and returns true.
			if (pendingChanges.length == 0) {
				deleteSubtree(recorder.getComponent(), shareable, progress.newChild(47));
				return false;
			}
			return true;
		}
		if (shareable.getResourceType(progress.newChild(1)) == ResourceType.FOLDER) {
			IFileStorage fileStorage = ((IShareableInternal)shareable).getFileStorage();
			Collection<IFileStorage> children = fileStorage.getChildren(false, progress.newChild(1));
			boolean childKept = false;
			for (IFileStorage child : children) {
				// Every child is visited even after one is kept, because each call also forgets or
				// deletes that child; short-circuiting would leave the rest untouched.
				childKept |= handleSubtreeDeletion(cfa, recorder, child.getShareable(), false, progress.newChild(1));
			}
			// A kept child means the folder must stay on disk, so only its own metadata is dropped
			// and the folder is not deleted.
			if (childKept) {
				forgetShallow(cfa, recorder.getComponent(), shareable, remote, progress.newChild(44));
				computeChanges(shareable, progress.newChild(1));
				return true;
			}
			deleteSubtree(recorder.getComponent(), shareable, progress.newChild(45));
			return false;
		}
		deleteSubtree(recorder.getComponent(), shareable, progress.newChild(47));
		return false;
	}
	
	private void computeChanges(Shareable shareable, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		// Local changes are only computed when the shareable belongs to a share.
		if (shareable.getShare(progress.newChild(1)) != null) {
			LocalChangeManager.getInstance().computeChanges(shareable, progress.newChild(1));
		}
	}

	private boolean isSourceLocationDeleted(ILocalChange localChange) {
		// True when the item at the local change's target is moved or deleted by this update.
		return updateInfo.isMovedOrDeleted(localChange.getComponent(), localChange.getTarget());
	}

	private void forgetShallow(ICopyFileArea cfa, IComponentHandle component, Shareable shareable, IVersionableHandle remote, IProgressMonitor monitor) throws FileSystemException {
		// A share root is unshared as a whole; any other item forgets only its own metadata.
		if (shareable.isShare(monitor)){
			shareable.unshare(monitor);
		} else {
			cfa.forget(connectionHandle, component, remote, monitor);
		}
	}
	
	private void deleteSubtree(IComponentHandle component, Shareable toDeleteShareable, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IVersionableHandle remote = toDeleteShareable.getRemote(progress.newChild(1));
		// Disk contents are left alone when skipUpdate says so, but the metadata below is still
		// unshared or forgotten in every case.
		if (remote == null || !skipUpdate(toDeleteShareable.getCopyFileAreaRoot(), component, remote)) {
			IFileStorage storage = toDeleteShareable.getFileStorage();
			try {
				SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
					@Override
					public void run() throws FileSystemException {
						// The delete runs inside doSilentChange, and its progress child is taken
						// from the outer monitor, which the inner class captures.
						storage.delete(shed, progress.newChild(50));
					}
				});
			} catch (FileSystemException e) {
				// A failed disk delete marks the share inconsistent and collects an error instead
				// of throwing, so the remaining copy file areas still get processed.
				recordInconsistentShare(component, toDeleteShareable.getShare(progress.newChild(1)));
				if (component instanceof IComponent) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_34, toDeleteShareable.getLocalPath(), new Object[] {((IComponent) component).getName(), e.getMessage()}), e));
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_59a, toDeleteShareable.getLocalPath(), new Object[] {e.getMessage()}), e));
				}
			}
		}
	
		// This step runs even after a failed delete so the metadata no longer points at the
		// removed item.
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
			String errorMsgFileName = update.getName();
			try {
				IRelativeLocation toModifyPath = cfa.getLocalPathFor(connectionHandle, component, fileItemState, progress.newChild(1));
				// No local path means the file is either known but deleted locally or not present
				// at all.
				if (toModifyPath == null) {
					InverseFileItemInfo info = cfa.getItemInfo(fileItemState, component, connectionHandle, false);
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
						// If the destination parent is present, the missing file is handed to
						// handleMissingSource; otherwise the whole update is failed.
						IShare share = cfa.getShare(connectionHandle, component, update.getDestinationParent(), progress.newChild(1));
						if (share !=  null) {
							if (isTraceLoggingEnabled()) {
								logTraceInfo(NLS.bind("The destination parent for file {0} in component {1} was found.", //$NON-NLS-1$
										errorMsgFileName,
										new Object[]{component.getName()}));
							}

							handleMissingSource(cfa, update);
						} else {
							failedUpdate(cfa, update);
						}
					}
					//If the file is already marked as deleted or does not exist locally then there is nothing
					//to modify
					continue;
				}
				errorMsgFileName = toModifyPath.toString();
				Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.FILE);
				// The path resolves to something other than a file, for example a folder, so the
				// share is marked inconsistent and the file is not written.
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
					// On a case-insensitive file system a file whose name differs only in case
					// matches the path, so the real on-disk name is compared exactly.
					if (!toModifyShareable.getSandbox().isCaseSensitive()) {
						// The pair (toModifyPath, toModifyShareable) may not have matching case, in such case the file is not really there
						IFileStorage fileStorage = toModifyShareable.getFileStorage(); 
						if (!fileStorage.storageExists(progress.newChild(1)) || !fileStorage.getActualName().equals(toModifyPath.getName())) {
							fileExists = false;
						}
					}
					if (fileExists) {
						if (isPreserveLocalChanges()) {
							LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
							if (localChangeRecorder != null) {
								ILocalChange change = localChangeRecorder.getLocalChange(update.item());
								
								// A local change of type 0 counts as none.
								boolean hasLocalChange = change != null && change.getType() != 0;
								
								IVersionableHandle oldVersionable = toModifyShareable.getRemote(progress.newChild(1));
								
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
									// Property changes need the old remote state id to rebase
									// onto; a local addition has none, so its properties are not
									// remembered.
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
								ContentHash hash = inverseInfo == null ? null : inverseInfo.getHash();
								// Content is saved for merge only when the file is dirty or a
								// local addition; otherwise only its line delimiter, content type
								// and executable flag are kept.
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
						// The current local timestamp goes with the deferred download, alongside
						// the update it describes.
						Date existingModificationTime = new Date(toModifyShareable.getFileStorage().getLocalTimeStamp());
						DeferredDownloadInformation deferredDownload = new DeferredDownloadInformation(cfa, update, null, existingModificationTime, false);
						// The download is queued before skipUpdate is checked, so the caller's
						// list gets an entry even when the write is skipped.
						deferredDownloadInfo.add(deferredDownload);
						boolean skipWrite = skipUpdate(toModifyShareable.getCopyFileAreaRoot(), deferredDownload.getComponent(), toModifyShareable.getRemote(progress.newChild(2)));
						if (isTraceLoggingEnabled()) {
							String extraInfo = new StringBuilder("stateId: ").append(update.getAfter().getUuidValue()).append(" skipWrite: ").append(skipWrite).toString(); //$NON-NLS-1$//$NON-NLS-2$
							logTraceInfo(NLS.bind("File {0} in component {1} queued for download: {2}.", //$NON-NLS-1$
									errorMsgFileName,
									new Object[]{component.getName(), extraInfo}));
						}
						// The skipWrite flag is passed to storeFileContent along with the queued
						// download.
						storeFileContent(deferredDownload, toModifyShareable, skipWrite, progress.newChild(10));
					} else {
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_8, errorMsgFileName, new Object[] {component.getName()})));
					}
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_8, errorMsgFileName, new Object[] {component.getName()})));
				}
			} finally {
				// Each copy file area's progress child is completed in finally, including on
				// continue and on exceptions.
				progress.done();
			}
		}
	}
	
	/**
	 * Store the specified changes to a folder
	 */
	private void modifyFolder(IComponent component, FileAreaUpdate update, IProgressMonitor monitor)
		throws FileSystemException, TeamRepositoryException {
		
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
				MetadataProperties properties = new MetadataProperties(update.getMetadataProperties());
				// A folder that is only known by its inverse link still gets its new properties
				// stored, with a warning.
				if (toModifyPath == null) {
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
						IShare share = cfa.getShare(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
						// The parent is present but the folder is not, so the share is marked
						// inconsistent instead of failing the whole update.
						if (share != null) {
							IRelativeLocation localParentPath = cfa.getLocalPathFor(connectionHandle, component, update.getDestinationParent(), progress.newChild(4));
							if (localParentPath != null) {
								errorMsgFileName = localParentPath.append(update.getName()).toString();
							}
							
							// Parent exists, mark the share as inconsistent
							collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_65, errorMsgFileName, new Object[] {component.getName()})));
							recordInconsistentShare(component, share);
						} else {
							failedUpdate(cfa, update);
						}
					}
					//If the folder is already marked as deleted or does not exist locally then there is nothing
					//to modify
					continue;
				}
				errorMsgFileName = toModifyPath.toString();
				FileItemInfo oldInfo = cfa.getItemInfo(folderState, component, connectionHandle, false);
				// A folder on disk without item info cannot be updated in place, so its share is
				// marked inconsistent.
				if (oldInfo == null) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_48, errorMsgFileName, component.getName()), null));
					Shareable toModifyShareable = new Shareable(cfa.getRoot(), toModifyPath, ResourceType.FOLDER);
					recordInconsistentShare(component, toModifyShareable.getShare(null));
				} else {
					// update properties
					FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(oldInfo);
					newInfoProxy.setItemState(folderState);
					FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
					cfa.setItemMetaData(toModifyPath, newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(9));
				}
			} finally {
				progress.done();
			}
		}
	}

}
