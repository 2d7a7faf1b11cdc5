package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.internal.util.NewCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An update mutator which uses updates to modify the copy file area
 */
public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {

    protected final IConnection connection;

    protected final IContextHandle connectionHandle;
    
    private boolean expandKeywords;
    private Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> toSkip = NewCollection.hashMap();

    private final Set<ShareReference> inconsistentShares = NewCollection.hashSet();
    private final Set<ShareReference> newShares = NewCollection.hashSet();

    private final FileAreaUpdateReport2 updates;
    
    private final Map<ICopyFileArea, Map<UUID, List<FileAreaUpdate>>> failedUpdates;
    private final Map<ICopyFileArea, List<FileAreaUpdate>> missingSource;

    private final Set<ICopyFileArea> copyFileAreasToUpdate;
    private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;

    private final Log traceLog;

    /**
     * Updates the meta data for a share in the copy file Area,
     * possibly updating the itemState in addition to other properties
     */
    protected void updateMetaDataAfterMove(ICopyFileArea cfa, IComponent component, IComponentHandle previousComponent, Shareable sourceShareable, 
            Shareable targetShareable, boolean isShareRoot, boolean isLoadedWithAlternateName,
            boolean moveUpdate, MetadataProperties properties, boolean alsoModified, 
            IFolderHandle parent, IVersionableHandle itemState, String remoteName, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {

        SubMonitor progress = SubMonitor.convert(monitor, 100);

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
        if (isShareRoot) {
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
            if (!component.sameItemId(previousComponent)) {
                SharingDescriptor descriptor = (SharingDescriptor)share.getSharingDescriptor();
                ISyncTime previousSyncState = getBeforeConfigState(previousComponent);
                ISyncTime componentSyncState = getBeforeConfigState(component);

                FileItemInfo info = null;
                if (moveUpdate) {
                    InverseFileItemInfo oldInfo = cfa.getItemInfo(itemState, previousComponent, connectionHandle, true);
                    FileItemInfoProxy infoProxy = new FileItemInfoProxy(oldInfo);
                    if (!deferModify) {
                        infoProxy.setItemState(itemState);
                    }
                    infoProxy.changeIdentity(parent, remoteName);
                    info = infoProxy.getFileItemInfo();
                }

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
                    SharingDescriptor sharingDescriptor = SharingDescriptor.create(connection, component, descriptor.getRootVersionable(), componentSyncState, getClientDataForSharingDescriptor());
                    cfa.share(share.getPath(), sharingDescriptor, info, propertyUpdateDirection, updateProperties, 2, progress.newChild(25));
                }
            } else if (moveUpdate) {
                FileItemInfo oldInfo = cfa.getItemInfo(itemState, component, connectionHandle, true);
                FileItemInfoProxy info = new FileItemInfoProxy(oldInfo);
                if (!deferModify) {
                    info.setItemState(itemState);
                }
                info.changeIdentity(parent, remoteName);
                cfa.setItemMetaData(share.getPath(), info.getFileItemInfo(), propertyUpdateDirection, updateProperties, progress.newChild(25));
            }
        } else if (itemInfo != null) {
            cfa.moveInfo(sourceShareable.getLocalPath(), targetShareable.getLocalPath(), moveUpdate, progress.newChild(90));
            if (moveUpdate && !deferModify) {
                FileItemInfo oldInfo = cfa.getItemInfo(itemState, component, connectionHandle, true);
                FileItemInfoProxy info = new FileItemInfoProxy(oldInfo);
                info.setItemState(itemState);
                cfa.setItemMetaData(targetShareable.getLocalPath(), info.getFileItemInfo(), propertyUpdateDirection, updateProperties, progress.newChild(1));
            }
            SharingDescriptor sourceDescriptor = (SharingDescriptor) sourceShareable.getShare(progress.newChild(1)).getSharingDescriptor();
            if (!sourceDescriptor.getConfigurationState().equals(getBeforeConfigState(sourceDescriptor.getComponent()))) {
                recordInconsistentShare(component, targetShareable.getShare(progress.newChild(1)));
            }
        }
        cfa.unloadComponentIfNoShares(previousComponent, connectionHandle, progress.newChild(7));
    }

    /**
     * Record that expansion of special tokens in sandbox content was requested
     *
     * @param expandKeywords a boolean.
     */
    @Override
    public void setExpandKeywords(boolean expandKeywords) {
        this.expandKeywords = expandKeywords;
    }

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
        toSkip = skipList;
    }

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

    protected final boolean skipUpdate(ILocation cfa, IComponentHandle comp, IVersionableHandle remote) {
        if (remote == null) {
            return false;
        }
        Map<ConfigurationFacade, Set<UUID>> configMap = toSkip.get(cfa);
        if (configMap == null) {
            return false;
        }
        ConfigurationFacade desc = new ConfigurationFacade(connection, comp);
        Set<UUID> uuids = configMap.get(desc);
        if (uuids == null) {
            return false;
        }
        return uuids.contains(remote.getItemId());
    }
    
    private void failedUpdate(ICopyFileArea cfa, FileAreaUpdate update) {
        failedUpdate(cfa, update, update.component());
    }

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
        if (errors.length == 0) {
            return;
        }

        if (!inconsistentShares.isEmpty()) {
            MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", //$NON-NLS-1$
                    0, errors,
                    NLS.bind(Messages.UpdateMutator_24, errors.length), null);
            throw new FileSystemStatusException(result);
        }

        super.reportErrorsAsException(errors);
    }

    protected void folderCreated(Shareable newFolder, boolean isShare, IProgressMonitor monitor) throws TeamRepositoryException {
    }

    protected void fileLoaded(Shareable fileLoaded, IProgressMonitor newChild) throws FileSystemException {
    }

    protected void itemMoved(Shareable toMoveShareable, Shareable destinationShareable, IProgressMonitor newChild) {
    }

    protected void updatesComplete(IProgressMonitor monitor) throws FileSystemException {
    }

    private void refreshFileAttributes(FileAreaUpdateReport2 updateReport, IProgressMonitor progress) throws TeamRepositoryException {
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
                List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
                IFileItemHandle fileItemState = (IFileItemHandle) update.afterState();
                SubMonitor cfaProgress = SubMonitor.convert(subProgress.newChild(1), 4);
                for (ICopyFileArea cfa: copyFileAreas) {
                    IRelativeLocation path = cfa.getLocalPathFor(connectionHandle, component, fileItemState, cfaProgress.newChild(1));
                    if (path == null) {
                        // no path in this space for the update
                    } else {
                        Shareable shareable = new Shareable(cfa.getRoot(), path, ResourceType.FILE);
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

    private boolean isTraceLoggingEnabled() {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
