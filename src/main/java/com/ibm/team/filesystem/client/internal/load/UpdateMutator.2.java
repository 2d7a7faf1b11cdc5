package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {

    protected final IConnection connection;
    protected final IContextHandle connectionHandle;
    private final Set<ShareReference> newShares = NewCollection.hashSet();
    private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
    private UpdateOrder updateInfo;
    private Map<ICopyFileArea, Map<UUID, LocalChangeRecorder>> localChangeRecorders;

    private class CreateUpdateInfo {

        public boolean isShare;
        public ISharingDescriptor descriptor;
        public IRelativeLocation parentPath;
        public IFolderHandle parent;
        public String errorMsgFileName;

        public CreateUpdateInfo(ICopyFileArea cfa, FileAreaUpdate update, IComponent component, IProgressMonitor progress) throws FileSystemException {
            this.isShare = false;
            this.descriptor = null;
            this.parent = update.getDestinationParent();
            this.parentPath = cfa.getLocalPathFor(connectionHandle, component, parent, progress);
            this.errorMsgFileName = update.getName();
        }
    }

    /**
     * Returns null when recorders were never set up, or when none exists for this copy file area
     * or component.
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
     * Creates the link in every copy file area that loads the component; unshared components are
     * skipped, and each area gets one unit of progress.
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

    private void createLink(ICopyFileArea cfa, final IComponent component, FileAreaUpdate update, final Set<Shareable> linksToRefresh, final Set<Shareable> linksToRecompute, boolean shouldAddNewSiblings, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // The update's after state must be a symbolic link handle; any other type fails the cast
        // with ClassCastException.
        ISymbolicLinkHandle linkItemState = (ISymbolicLinkHandle)update.afterState();
        // Progress total is 100; the early checks take one unit each, then the remaining work is
        // reset to 70, of which link creation takes 50.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        // Returns early when the parent is missing from the sandbox, or when new siblings are not
        // wanted; failures are already recorded there.
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        Shareable existingNewLinkShareable = (Shareable)SharingManager.getInstance().findShareable(
                cfa.getRoot(), connectionHandle, component, linkItemState, progress.newChild(1));
        String name = getActualName(linkItemState, update, existingNewLinkShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.SYMBOLIC_LINK);
        // Any item already at the target path has to be resolved before the link can be created.
        if (potentialCollision.exists(progress.newChild(1))) {
            // A non-null descriptor means this call would start a new share, and a new share never
            // overwrites an existing item.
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
            // The link is already loaded elsewhere and something else sits at its new path, so it
            // is recorded as inconsistent and left in place.
            if (existingNewLinkShareable != null) {
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                collectStatus(status);
                recordInconsistentShare(component, existingNewLinkShareable.getShare(progress.newChild(1)));
                return;
            }
            if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(1))) {
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        new FileSystemException(NLS.bind(Messages.UpdateMutator_0, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
                collectStatus(status);
                recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
                return;
            }
        }
        // Reached only when nothing blocks the path, yet the link is still present at its old
        // location, so it is reported and not created twice.
        if (existingNewLinkShareable != null && existingNewLinkShareable.exists(progress.newChild(1))) {
            IStatus status = FileSystemStatusUtil.getStatusFor(
                    new FileSystemException(NLS.bind(Messages.UpdateMutator_52, createUpdateInfo.errorMsgFileName, new Object[] { component.getName() })));
            collectStatus(status);
            recordInconsistentShare(component, existingNewLinkShareable.getShare(progress.newChild(1)));
            return;
        }
        progress.setWorkRemaining(70);
        final Shareable linkToCreate = new Shareable(cfa.getRoot(), path, ResourceType.SYMBOLIC_LINK);
        final IFileStorage linkStorage = linkToCreate.getFileStorage();
        // The remote target is converted into the local form used by the platform, and that
        // converted target is what gets written to disk.
        final String target = linkStorage.convertTargetIntoLocalForm(update.getLinkTarget());
        final boolean isDirectory = update.isDirectoryLink();
        if (!skipUpdate(cfa.getRoot(), component, linkItemState)) {
            if (linkStorage.supportSymbolicLinks()) {
                try {
                    final String pathTransfer = path.toString();
                    // The change is made silently so it is not picked up as a local modification
                    // of the sandbox.
                    SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                        public void run() throws FileSystemException {
                            IStatus warning = null;
                            try {
                                linkStorage.create(target, isDirectory, progress.newChild(50));
                            } catch (FileSystemException e) {
                                // Only a CoreException cause with WARNING or INFO severity is
                                // downgraded; any other failure propagates to the catch below.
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
                            // A link created cleanly only needs a refresh, while one created with
                            // a warning is queued so its state is computed again.
                            if (warning == null) {
                                linksToRefresh.add(linkToCreate);
                            } else {
                                Status highLevelStatus = new Status(warning.getSeverity(), warning.getPlugin(), NLS.bind(Messages.UpdateMutator_59, pathTransfer, new Object[] {warning.getMessage()}));
                                collectStatus(highLevelStatus);
                                linksToRecompute.add(linkToCreate);
                            }
                        }});
                } catch (FileSystemException e) {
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
        // Share and metadata are recorded even when the update was skipped or link creation
        // failed, so the sandbox still tracks the item.
        if (createUpdateInfo.isShare) {
            FileItemInfoProxy proxy = new FileItemInfoProxy(linkItemState, createUpdateInfo.parent, name, PathUtils.isLoadedWithAnotherName(linkToCreate.getSandbox(), path, update.getName()));
            proxy.setTarget(linkToCreate.getFileStorage().getModificationStamp(), update.getLinkTarget(), target, isDirectory);
            // The new share is remembered in newShares with its component.
            IShare share = SharingManager.getInstance().share(linkToCreate, createUpdateInfo.descriptor, proxy.getFileItemInfo(), new MetadataProperties(update.getMetadataProperties()), 2, progress.newChild(1));
            newShares.add(new ShareReference(component, share));
        } else {
            FileItemInfoProxy proxy = new FileItemInfoProxy(linkItemState, createUpdateInfo.parent, update.getName());
            proxy.setTarget(linkToCreate.getFileStorage().getModificationStamp(), update.getLinkTarget(), target, isDirectory);
            // Outside a new share the link joins the existing share, so only its item metadata is
            // written, replacing the old values.
            cfa.setItemMetaData(linkToCreate.getLocalPath(), proxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(1));
        }
    }

    /**
     * Keeps the on-disk name only when the existing shareable belongs to the same item; otherwise
     * the remote name is used, for example a name that was loaded with a different case.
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
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        boolean found = true;
        // The parent path is resolved only when the parent is not loaded in this copy file area;
        // an already loaded parent needs no further work.
        if (createUpdateInfo.parentPath == null) {
            IRelativeLocation sharePoint = getSharePoint(cfa, component, createUpdateInfo.parent);
            if (sharePoint == null) {
                // not a shared resource
                InverseFileItemInfo info = cfa.getItemInfo(createUpdateInfo.parent, component, connectionHandle, false);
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
                    failedUpdate(cfa, update);
                }

                return false;
            } else if (shouldAddNewSiblings) {
                // a new shareable (add new sibling scenario)
                createUpdateInfo.descriptor = SharingDescriptor.create(connection, component, update.afterState(), getClientDataForSharingDescriptor());
                createUpdateInfo.parentPath = sharePoint;
                createUpdateInfo.isShare = true;
                // An empty path is the sandbox root, which always exists; otherwise the parent
                // folder is created if it is missing.
                if (!createUpdateInfo.parentPath.isEmpty()) {
                    Shareable parentShareable = new Shareable(cfa.getRoot(), createUpdateInfo.parentPath, ResourceType.FOLDER);
                    if (!parentShareable.exists(progress.newChild(1))) {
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

    private final void createFolder(IComponent component, FileAreaUpdate update, boolean shouldAddNewSiblings, IProgressMonitor monitor)  throws FileSystemException, TeamRepositoryException {
        IFolderHandle parent = update.getDestinationParent();
        // A folder with no destination parent is not created by this method.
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

    private final void createFolder(ICopyFileArea cfa, IComponent component, FileAreaUpdate update, boolean shouldAddNewSiblings, IProgressMonitor monitor)  throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CreateUpdateInfo createUpdateInfo = new CreateUpdateInfo(cfa, update, component, progress.newChild(1));
        boolean foundParent = findParentOfAddition(cfa, component, update, shouldAddNewSiblings, createUpdateInfo, progress.newChild(1));
        if (!foundParent) {
            return;
        }
        IFolderHandle folderItemState = (IFolderHandle)update.afterState();
        IFolderHandle parent = update.getDestinationParent();
        Shareable existingNewFolderShareable = (Shareable)SharingManager.getInstance().findShareable(
                cfa.getRoot(), connectionHandle, component, folderItemState, null);
        String name = getActualName(folderItemState, update, existingNewFolderShareable);
        IRelativeLocation path = createUpdateInfo.parentPath.append(name);
        createUpdateInfo.errorMsgFileName = path.toString();
        Shareable newFolderShareable = new Shareable(cfa.getRoot(), path, ResourceType.FOLDER);
        // A separate instance is used because potentialCollision may be swapped for the shareable
        // of existing storage, while newFolderShareable keeps the target path.
        Shareable potentialCollision = new Shareable(cfa.getRoot(), path, ResourceType.FOLDER);
        // On case-insensitive systems, also check for another file with the same name but different case.
        if (potentialCollision.exists(progress.newChild(1)) || (!potentialCollision.getSandbox().isCaseSensitive()
                && (potentialCollision.getFileStorage().storageExists(progress.newChild(1))
                        || !name.equals(potentialCollision.getFileStorage().getActualName())))) {
            IVersionableHandle collisionRemote = null;
            IComponentHandle collisionComponent = null;
            IContextHandle collisionConnection = null;
            IShare share = potentialCollision.getShare(progress.newChild(1));
            if (share != null) {
                collisionRemote = potentialCollision.getRemote(progress.newChild(1));
                collisionComponent = share.getSharingDescriptor().getComponent();
               collisionConnection = share.getSharingDescriptor().getConnectionHandle();
            }
            // Only a local folder that no share claims, while the new folder is not already loaded
            // elsewhere, is adopted in place; anything else is treated as a real collision.
            if (potentialCollision.getResourceType(progress.newChild(1)) == ResourceType.FOLDER && collisionRemote == null && existingNewFolderShareable == null) {
                 // This is a local only directory so we can adopt it in place
                potentialCollision = getShareableForExistingStorage(potentialCollision, update, progress.newChild(1));
                // On a case-insensitive sandbox the adopted folder may carry a different case, so
                // it is renamed to the requested name before metadata is attached.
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
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name, false).getFileItemInfo();
                    cfa.setItemMetaData(potentialCollision.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(50));
                } else {
                    move(cfa, component, component, potentialCollision, newFolderShareable, parent, name, folderItemState, true, new MetadataProperties(update.getMetadataProperties()), false, progress.newChild(25));
                }
                return;
            } else {
                // need to resolve a collision if we are attempting to create a shared item here.
                if (createUpdateInfo.isShare) {
                    // A new share is never placed over an item owned by a different connection, or
                    // by no connection at all; the update is marked failed with a warning instead.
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
                    // A collision with a different item is tolerated only when that item is moving
                    // away or being deleted in this same update.
                    if (!folderItemState.sameItemId(collisionRemote) && !this.updateInfo.isMovedOrDeleted(collisionComponent, collisionRemote)) {
                        if (collisionComponent != null) {
                            String componentName = Messages.UpdateMutator_56;
                            // The component name is only for the warning text, so a failure to
                            // fetch the full component falls back to the default label instead of
                            // aborting.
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
                // If the collision cannot be resolved, the share is recorded as inconsistent
                // rather than failing the whole operation.
                if (!handleCollision(cfa, component, update, potentialCollision, progress.newChild(25))) {
                    IStatus status = FileSystemStatusUtil.getStatusFor(
                            new FileSystemException(NLS.bind(Messages.UpdateMutator_12, createUpdateInfo.errorMsgFileName, new Object[] { potentialCollision.getFileStorage().getActualName() })));
                    collectStatus(status);
                    recordInconsistentShare(component, potentialCollision.getShare(progress.newChild(1)));
                    return;
                }
            }
        }
        // The folder is already loaded at another path, so it is moved instead of being created
        // again, which keeps its existing contents.
        if (existingNewFolderShareable != null && existingNewFolderShareable.exists(progress.newChild(1))) {
            // the folder is already loaded in another location, so move it
            move(cfa, component, component, existingNewFolderShareable, newFolderShareable, parent, name, folderItemState, true, new MetadataProperties(update.getMetadataProperties()), false, progress.newChild(25));
        } else {
            try {
                final IFileStorage fileStorage = newFolderShareable.getFileStorage();
                // When the update is skipped, creation on disk is left out but the share or
                // metadata below is still recorded.
                if (!skipUpdate(newFolderShareable.getCopyFileAreaRoot(), component, folderItemState)) {
                    SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                        public void run() throws FileSystemException {
                            fileStorage.create(false, null, progress.newChild(50));
                        }});
                }
                if (createUpdateInfo.isShare) {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name, false).getFileItemInfo();
                    SharingDescriptor descriptor = SharingDescriptor.create(connection, component, folderItemState, getClientDataForSharingDescriptor());
                    IShare share = SharingManager.getInstance().share(newFolderShareable, descriptor, proxy, new MetadataProperties(update.getMetadataProperties()), 2, progress.newChild(1));
                    newShares.add(new ShareReference(component, share));
                } else {
                    FileItemInfo proxy = new FileItemInfoProxy(folderItemState, parent, name).getFileItemInfo();
                    cfa.setItemMetaData(newFolderShareable.getLocalPath(), proxy, ICopyFileArea.PropertyUpdate.REPLACE, new MetadataProperties(update.getMetadataProperties()), progress.newChild(1));
                }
            } catch (FileSystemException e) {
                recordInconsistentShare(component, newFolderShareable.getShare(progress.newChild(1)));
                IStatus status = FileSystemStatusUtil.getStatusFor(
                        IStatus.ERROR, NLS.bind(Messages.UpdateMutator_31, path.toString(), new Object[] {component.getName() }), e);
                collectStatus(status);
            }
            // Runs even after a creation failure that was caught above, so the folder is always
            // reported as created.
            folderCreated(newFolderShareable, createUpdateInfo.isShare, progress.newChild(1));
        }
    }
}
