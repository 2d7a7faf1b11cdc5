package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableVisitor;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements	IUpdateMutator {
	protected final IConnection connection;
	
	protected final IContextHandle connectionHandle;
	private final Map<UUID,List<ICopyFileArea>> copyFileAreasByComponent; // Load map
	
	private UpdateOrder updateInfo;

	private final UpdateDilemmaHandler problemHandler;
	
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
		boolean alsoModified = update.isChangeType(4);

		if (!isComponentShared(previousComponent))
			return; // Nothing needs to be done
		
		// For each sandbox/file area that contains the component:
		List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(previousComponent.getItemId());
		// The progress is re-sized to one unit per copy file area, so the 20 units already spent
		// fetching the previous component come out of the original 100 before the loop starts.
		totalProgress.setWorkRemaining(copyFileAreas.size());
		for (ICopyFileArea cfa: copyFileAreas) {
			// Each area asks for 80 units but only the remaining per-area budget is handed out;
			// the child is then split into its own 100 units for the steps below.
			SubMonitor progress = totalProgress.newChild(80);
			progress.setWorkRemaining(100);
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
			// When a cross-component move is not found under the previous component, the item may
			// already have been loaded under the new one; in that case the rest of this iteration
			// treats it as a move within one component.
			if (toMovePath == null && crossComponentMove) {
				toMovePath = cfa.getLocalPathFor(connectionHandle, component, itemMovedState, progress.newChild(1));
				if (toMovePath != null) {
					// Don't do a cross component move if the move is already loaded into the new component
					previousComponent = component;
					crossComponentMove = false;
				}
			}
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
				// With no local path the item cannot be moved, but the known share and the remote
				// path still give a better name for error messages than the bare old name.
				itemToMoveExists = false;
				sourceShare = cfa.getShare(connectionHandle, previousComponent, itemMovedState, progress.newChild(1));
				IRelativeLocation bestGuess = cfa.getRemotePathFor(connectionHandle, previousComponent, itemMovedState, progress.newChild(1));
				if (bestGuess != null) {
					sourceErrorMsgName = bestGuess.toString();
				}
			}
			
			// Find the share parent of the destination
			Shareable destinationParentShareable = null;
			// A non-null share point means the destination parent is the parent of a share root,
			// so the target path is built from it instead of from a loaded folder.
			IRelativeLocation sharePoint = getSharePoint(cfa, component, destinationParent);
			if (sharePoint != null) {
				// Keeping the source share path lets a share that was already loaded in its source
				// component stay where it is when only its component changes.
				if (crossComponentMove && itemToMoveExists && itemToMoveIsShare && newName.equals(sourceShare.getPath().getName())) {
					// If we are doing a cross component move, want to use the path of the move
					// within its source component iff:
					//   - The move was already loaded in the source component
					//   - The move does not also change the item name
					targetPath = sourceShare.getPath();
				} else {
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
					targetFolderExistsLocally = false;
					targetShare = cfa.getShare(connectionHandle, component, destinationParent, progress.newChild(1));
					// An unloaded destination with no share is acceptable for a share being moved:
					// it stays beside its current location under the new name.
					if (targetShare == null && itemToMoveIsShare) {
						targetFolderIsShareParent = true;
						targetPath = sourceShare.getPath().getParent().append(newName);
					} else if (targetShare != null){
						IRelativeLocation bestGuess = cfa.getRemotePathFor(connectionHandle, component, destinationParent, progress.newChild(1));
						if (bestGuess != null) {
							targetErrorMsgName = bestGuess.toString();
						}
					}
				}
			}
			
			// Move item
			if (itemToMoveExists) {
				// The item is deleted and forgotten only when it would have nowhere to land
				// locally: the target folder is not loaded, and it is not a share moving to a
				// share parent or a share with no target share.
				if (!targetFolderExistsLocally && !(targetFolderIsShareParent && itemToMoveIsShare)
						&& !(itemToMoveIsShare && targetShare == null)) {
					// Performing the move would make the item to move disappear locally,
					// delete the item.
					Shareable toMoveShareable = new Shareable(cfa.getRoot(), toMovePath, ResourceType.getResourceType(itemMovedState));
					deleteSubtree(previousComponent, toMoveShareable, progress.newChild(1));
					cfa.forget(toMovePath, progress.newChild(1));
				} else {
					Shareable toMoveShareable = new Shareable(cfa.getRoot(), toMovePath, ResourceType.getResourceType(itemMovedState));
					// When preserving local changes within one component, keep a pending
					// local move of the item in step with the incoming move
					if (isPreserveLocalChanges() && !crossComponentMove) {
						LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
						ILocalChange localChange = localChangeRecorder.getLocalChange(update.getItem());
						// Only a local change of type 8 is carried along with the incoming move;
						// other local changes are left alone.
						if (localChange != null && localChange.isType(8)) {
							localChangeRecorder.rememberMove(update, localChange, toMoveShareable, progress.newChild(1));
						}
					}
					Shareable potentialCollision = new Shareable(cfa.getRoot(), targetPath, ResourceType.getResourceType(itemMovedState));
					// A share moving to a share parent only needs its meta data updated
					// when it is loaded with another name or keeps its name
					if (itemToMoveIsShare && targetFolderIsShareParent) {
						FileItemInfo info = cfa.getItemInfo(toMoveShareable.getLocalPath());
						if (info.isLoadedWithAnotherName()) {
							// This test can never be true inside this branch, since the enclosing
							// condition already requires targetFolderIsShareParent.
							if (!targetFolderIsShareParent) {
								recordInconsistentShare(previousComponent, sourceShare);
								recordInconsistentShare(component, targetShare);
								collectStatus(FileSystemStatusUtil.getStatusFor(new FileSystemException(NLS.bind(Messages.UpdateMutator_43, sourceErrorMsgName, new Object[] { targetErrorMsgName, component.getName() })))); 
							}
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
						if (update.getOldName().equals(update.getName())) {
							// Folders and modified items are skipped here; for unmodified files
							// and links only the stored item state is swapped for the moved state,
							// keeping the rest of the old info.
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
						// On a case insensitive file system the collision may be the item itself,
						// so a path that matches ignoring case only needs its meta data updated,
						// not a move.
						if (PathUtils.sameRelativePath(potentialCollision.getLocalPath(), true, toMoveShareable.getLocalPath(), true)) {
							updateMetaDataAfterMove(cfa, component, previousComponent, toMoveShareable, potentialCollision, itemToMoveIsShare,
									itemToMoveIsLoadedWithAnotherName, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, destinationParent,
									itemMovedState, newName, progress.newChild(75));
							continue;
						} 
						
						// When the collision cannot be resolved, both shares are marked
						// inconsistent and this area is skipped, leaving the item where it is.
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
						if (itemMovedState.getItemType().equals(IFolder.ITEM_TYPE)) {
							final IComponentHandle oldComponent = previousComponent;
							final IComponentHandle newComponent = component;
							final ICopyFileArea theCfa = cfa;
							final List<IVersionableHandle> prexisting = new ArrayList<IVersionableHandle>();
							// The visit descends into folders of the old component and records
							// every descendant that is already loaded under the new component; any
							// such item aborts the move with an exception.
							toMoveShareable.accept(new IShareableVisitor() {
								public boolean visit(IShareable shareable, IProgressMonitor monitor){
									try {
										IVersionableHandle remote = shareable.getRemote(monitor);
										IRelativeLocation previousComponentPath = theCfa.getLocalPathFor(connectionHandle, newComponent, remote, monitor);
										if (previousComponentPath != null) {
											prexisting.add(remote);
											return true;
										} else {
											// An item not yet loaded elsewhere only continues the
											// walk if it is a folder, so files end the branch.
											return remote.getItemType().equals(IFolder.ITEM_TYPE);
										}
									} catch (FileSystemException e) {
										// A failure on one shareable is collected and that branch
										// is skipped rather than stopping the whole walk.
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
								// The exception leaves this method, so the other copy file areas
								// after this one are not processed and recordInconsistentForTarget
								// is never read on this path.
								throw new FileSystemException(NLS.bind(Messages.UpdateMutator_68, toMovePath.toString(), new Object[] { targetPath.toString() }));
							}
						} else {
							// For a single file or link, a copy already loaded in the new
							// component is deleted and forgotten so the moved item does not end up
							// loaded twice.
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
					try {
						move(cfa, component, previousComponent, toMoveShareable, targetShareable, destinationParent, newName, 
								itemMovedState, true, new MetadataProperties(update.getMetadataProperties()), alsoModified, progress.newChild(75));
					} catch (FileSystemStatusException e) {
						collectStatus(e.getStatus());
						recordInconsistentShare(previousComponent, sourceShare);
						recordInconsistentShare(component, targetShare);
						continue;
					} catch (TeamRepositoryException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_54, toMovePath.toString(), new Object[] { targetPath.toString(), e.getMessage() }), e));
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
				if (reportFailedUpdateForSource && !previousComponent.sameItemId(component)) {
					failedUpdate(cfa, update, previousComponent);
				}
				// The target side is reported failed when neither share is known and the
				// destination is not a share parent, or when a cross-component source share is
				// missing.
				if (reportFailedUpdateForTarget || (reportFailedUpdateForSource && !previousComponent.sameItemId(component))) {
					failedUpdate(cfa, update);
				}
			}
		}
	}

	private void move(ICopyFileArea cfa, IComponent component,
			IComponentHandle previousComponent, Shareable toMoveShareable,
			Shareable destinationShareable, IFolderHandle destinationParent, String newName,
			IVersionableHandle itemMovedState, boolean moveUpdate, MetadataProperties properties,
			boolean alsoModified,
			IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		boolean isShare = toMoveShareable.isShare(progress.newChild(1));
		boolean isShareLoadedWithAlternativeName = false;
		if (isShare) {
			isShareLoadedWithAlternativeName = toMoveShareable.getShare(progress.newChild(1)).isLoadedWithAnotherName(progress.newChild(1));
		}
		final IFileStorage storage = toMoveShareable.getFileStorage();
		final IRelativeLocation targetPath = destinationShareable.getLocalPath();
		// Storage is only moved on disk when the update is not skipped for this item; meta data is
		// updated and the move reported in either case.
		if (!skipUpdate(cfa.getRoot(), previousComponent, toMoveShareable.getRemote(progress.newChild(1)))) {
			// The file system move runs as a silent change so the sharing manager does not treat
			// it as a local change by the user.
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
				public void run() throws FileSystemException {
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
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IVersionableHandle remoteItem = originalShareable.getRemote(progress.newChild(1));
		boolean shouldPreserve = false;
		// The storage actually occupying the target is looked up from the original shareable and
		// the update, and is what gets preserved or deleted at the end.
		Shareable shareable = getShareableForExistingStorage(originalShareable, update, progress.newChild(1));
		
		if (remoteItem != null) {
			// The collided item is a versioned item
			boolean movedOrDeleted = updateInfo.isMovedOrDeleted(component, remoteItem);
			// The storage of an item that this update also moves or deletes is kept, since that
			// item still needs it.
			if (movedOrDeleted) {
				// The collision is with the storage of a moved or deleted item.
				shouldPreserve = true;
			} else if (shareable.isShare(progress.newChild(1))) {
				// The collision is with the storage of a share.  Only preserve
				// if local changes are to be preserved.
				if (isPreserveLocalChanges()) {
					shouldPreserve = true;
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_3, shareable.getLocalPath(), new Object[0]))); 
				} else {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.UpdateMutator_17, shareable.getLocalPath(), new Object[0])));
				}
			} else {
				// The recorder for the component is required
				if (!isPreserveLocalChanges()) {
					return false;
				}
				LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
				if (localChangeRecorder == null) {
					return false;
				}
				ILocalChange localChange = localChangeRecorder.getLocalChange(remoteItem);
				// Only a recorded local move of type 8 can explain a versioned item sitting at the
				// target; anything else is unresolved.
				if (localChange == null || !localChange.isType(8)) {
					return false;
				}
				// The collision must be with the storage of a recorded move.
				// If the pre-move path exists, use that instead of the post
				// move path for preservation.
				IRelativeLocation preMovePath = localChange.getOriginalPath();
				Shareable preMoveShareable = new Shareable(cfa.getRoot(), preMovePath,
						originalShareable.getResourceType(progress.newChild(1)));
				if (preMoveShareable.exists(progress.newChild(1))) {
					// Preserve using the pre-move location
					localChangeRecorder.preserveSubtree(remoteItem, originalShareable, progress.newChild(95));
				} else {
					// Otherwise move the colliding storage back to its pre-move location.
					localChangeRecorder.rememberMove(update, localChange, originalShareable, progress.newChild(1));
					IFileStorage fs = originalShareable.getFileStorage();
					// The colliding storage is put back at its recorded pre-move path, which frees
					// the target for the incoming item.
					fs.move(new Sandbox(cfa), preMovePath, progress.newChild(94));
				}
			}
		} 
		else if (isPreserveLocalChanges()) {
			// The collided item is not versioned.
			// If the storage is of the same type, remember the unexpected item as
			// a file or link change.  Otherwise preserve the subtree.
			ResourceType shareableType = originalShareable.getResourceType(progress.newChild(1));
			ResourceType versionableType = ResourceType.getResourceType(update.item());
			boolean sameType = shareableType == versionableType;
	
			LocalChangeRecorder localChangeRecorder = getLocalChangeRecorder(cfa, component);
			if (localChangeRecorder == null) {
				return false;
			}
			// Unversioned folders at a folder target are left in place; the incoming folder is
			// merged with them.
			if (!sameType || shareableType != ResourceType.FOLDER) {
				if (sameType && shareableType == ResourceType.FILE) {
					localChangeRecorder.rememberContent(update.afterState(), null,
							null, originalShareable, null, null, null, problemHandler.getBackupDilemmaHandler(),
							progress.newChild(1));
					deleteSubtree(component, shareable, progress.newChild(97));
				} else if (sameType && shareableType == ResourceType.SYMBOLIC_LINK) { 
					LinkInfo oldTargetInfo = originalShareable.getFileStorage().getLinkInfo(progress.newChild(1));
					String localTarget = oldTargetInfo.getTarget();
					boolean localIsDirectoryLink = false;
					// When the file system reports no link type, the directory flag comes from
					// stored item info, and stays false when there is none.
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
			preserve(cfa, component, shareable, progress.newChild(98));
		} else if (!isPreserveLocalChanges()) {
			deleteSubtree(component, shareable, progress.newChild(98));
		}
		return true;
	}

}
