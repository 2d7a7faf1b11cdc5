package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.ITeamRepository;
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
import com.ibm.team.scm.common.internal.util.NewCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {

    private final FileAreaUpdateReport2 updates;
    protected final ITeamRepository repository;
    protected final IConnection connection;
    protected final IContextHandle connectionHandle;
    private final Set<ICopyFileArea> copyFileAreasToUpdate;
    protected IFileContentManagerSession contentSession;
    /** 
     * Per copy file area, maps a component id to the parent folder id of each share root
     * and the relative paths of the parents of those shares.
     */
    private Map<ICopyFileArea, Map<UUID, Map<UUID, Set<IRelativeLocation>>>> shareParents;
    /** 
     * Updates per copy file area whose subtrees are fetched and loaded at the end of the update.
     */
    private final Map<ICopyFileArea, List<FileAreaUpdate>> missingSource;
    /**
     * Information about which copy file areas may update a particular component.
     * The key is the component id.  The value is a list of copy file areas.
     */      
    private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
    private UpdateOrder updateInfo;
    private final UpdateDilemmaHandler problemHandler;

    private Map<ICopyFileArea, Map<IRelativeLocation, IShare>> sharesWithExpandedKeywords;

    private void internalExecute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// The 105 units are split as 80 for the content session, 10 for dilemma handling, 5 for
		// metadata, then 5 plus 25 plus 5 for the remaining phases; later children past the total
		// are taken from what is left.
		SubMonitor subMonitor= SubMonitor.convert(monitor, 105);
		boolean shouldAddNewSiblings = addNewSiblingsDirection(updateInfo);
		// Upper bound on downloads: each file move, file add and grouped modify may fetch content.
		// Updates that turn out to need no content call decrementTransferCount(1) so the session's
		// expected count stays accurate.
		int maxContentToDownLoad = updateInfo.getFileMoves().size() + updateInfo.getFileAdds().size() + updateInfo.getGroupedModifies().size();

		List<DeferredDownloadInformation> deferredDownloadInfo = NewCollection.arrayList(maxContentToDownLoad);
		Set<Shareable> linksToRefresh = NewCollection.hashSet();
		Set<Shareable> linksToRecompute = NewCollection.hashSet();

		contentSession = FileSystemCore.getContentManager(this.repository).createSession(NLS.bind(Messages.UpdateMutator_19, connection.getName()), true, maxContentToDownLoad, subMonitor.newChild(80));
		CancellationMonitor progress = new CancellationMonitor(subMonitor);

		boolean isCancelled = false;
		try {
			startingUpdates(updateInfo, progress);

			// folder adds are processed before any moves
			for (FileAreaUpdate update : updateInfo.getFolderAdds()) {
				IComponent component = getFullComponent(update, progress);
				createFolder(component, update, shouldAddNewSiblings, progress);
				checkCancelled(progress);
			}

			for (FileAreaUpdate update : updateInfo.getFolderMoves()) {
				IComponent component = getFullComponent(update, progress);
				moveSubtree(component, update, progress);
				updateInfo.processed(update);
				checkCancelled(progress);
			}

			// The following updates are done after folder adds and moves are finished.
			folderAddsAndMovesCompleted(progress);

			// link moves are processed before file moves
			for (FileAreaUpdate update : updateInfo.getLinkMoves()) {
				IComponent component = getFullComponent(update, progress);
				moveSubtree(component, update, progress);
				updateInfo.processed(update);
				// Change type 4 marks a content change in addition to the move.
				if (update.isChangeType(4)) { 
					// do the update after the move to pick up the new state id & path
					modifyLink(component, update, linksToRefresh, linksToRecompute, progress);
				}
				checkCancelled(progress);
			}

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

			for (FileAreaUpdate update : updateInfo.getOrderedDeletes()) {
				IComponent component = getFullComponent(update, progress);
				deleteSubtree(component, update.getSourceParent(), update.getName(), update.beforeState(), progress);
				updateInfo.processed(update);
				checkCancelled(progress);
			}

			// clean up updates that could not be accessed
			List <FileAreaUpdate> inaccessibleUpdates = (List) updateInfo.getInaccessibleUpdates();
			if (!inaccessibleUpdates.isEmpty()) {
				cleanupInaccessible(inaccessibleUpdates, progress);
			}

			// Only file modifies carry content; link and folder modifies lower the expected
			// transfer count by one, since each was counted in maxContentToDownLoad.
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

			// Subtrees queued during the earlier phases are fetched and created last, after every
			// ordinary add has been applied.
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

			verifyUpdatesOutsideShares(progress);

		} finally {

			contentSession.join();
			// A cancel seen anywhere (the monitor, the content session, or any deferred download)
			// skips dilemma handling but still runs the metadata refresh below, so files already
			// written to disk get their state recorded.
			isCancelled = isCancelled || progress.isCanceled() || contentSession.isCanceled() || isUpdateCancelled(deferredDownloadInfo);

			try {
				if (!isCancelled) {
					doDilemmaHandling(deferredDownloadInfo, subMonitor.newChild(10));
					isCancelled = isCancelled || isUpdateCancelled(deferredDownloadInfo);
				}
			} finally {
				// From here on the monitors cannot cancel, so the metadata, link and attribute
				// refreshes finish even after the user cancels; stopping part way would leave disk
				// content out of step with recorded state.
				IProgressMonitor nonCancellableMonitor = new NonCancellingProgressMonitor(subMonitor.newChild(5));
				// Five units per deferred download plus one per link to refresh; for example 4
				// downloads and 2 links give 22 units.
				SubMonitor metaDataMonitor = SubMonitor.convert(nonCancellableMonitor, deferredDownloadInfo.size()*5 + linksToRefresh.size());
				// refresh the updated items before reporting the loaded files
				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					if (downloadInfo.contentUpdated()) {
						refresh(downloadInfo, metaDataMonitor.newChild(1));
					}
				}

				if (!linksToRefresh.isEmpty() || !linksToRecompute.isEmpty()) {
					refreshLinks(linksToRefresh, linksToRecompute, metaDataMonitor.newChild(linksToRefresh.size()));
				}

				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					if (downloadInfo.contentUpdated()) {
						// skipUpdate is computed from the remote item; when true, the metadata
						// call still runs but the executable bit is left alone.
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
							// A metadata failure marks the whole share as inconsistent and is
							// collected as a status rather than thrown, so the remaining files
							// still get their metadata.
							recordInconsistentShare(downloadInfo.getComponent(), downloadInfo.getShareable().getShare(metaDataMonitor.newChild(1)));
							collectStatus(FileSystemStatusUtil.getStatusFor(e));
						}
					}
				}
				metaDataMonitor.done();

				SubMonitor iterProgress = subMonitor.newChild(5);
				iterProgress.setWorkRemaining(deferredDownloadInfo.size());
				for (DeferredDownloadInformation downloadInfo : deferredDownloadInfo) {
					if (downloadInfo.contentUpdated()) {
						fileLoaded(downloadInfo.getShareable(), iterProgress.newChild(1));
					}
				}
				iterProgress.done();
				refreshFileAttributes(this.updates, new NonCancellingProgressMonitor(subMonitor.newChild(25)));
				updatesComplete(subMonitor.newChild(5));
			}
		}
		// Download failures are reported only after the finally block, so they are reported
		// whether or not the update was cancelled.
		reportDownloadFailures(deferredDownloadInfo, subMonitor.newChild(5));

		// On cancel, collected errors take priority: a MultiStatus holding at least one ERROR is
		// thrown in place of the plain cancellation.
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
	
		// Configuration and working copy state are updated only when the update was not cancelled.
		updateConfigStatesAndWCState(subMonitor.newChild(5));

        IStatus[] failures = getErrors();
        if (failures.length > 0) {
            MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 0, failures, Messages.UpdateMutator_20, null); //$NON-NLS-1$
			// only errors are reported as failures
            if (multi.matches(IStatus.ERROR)) {
				// When the first failure wraps an EclipseReadException, that exception is rethrown
				// as is, so callers can handle it by type.
				Throwable e= failures[0].getException();
				if (e instanceof EclipseReadException) {
					throw (EclipseReadException)e;
				}
                throw new FileSystemStatusException(multi);
            }
        }

		// Deleted content is handled only after the error check, so it is never reached when the
		// update fails with errors.
		handleDeletedContent(deferredDownloadInfo, subMonitor.newChild(5));
        updateCompleted(subMonitor.newChild(5));
    }
    private void loadMissingSubtree(ICopyFileArea cfa, IComponent component, FileAreaUpdate rootUpdate, List<DeferredDownloadInformation> deferredDownloadInfo,
			Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor);
		// Only the fetch reports against this monitor; the creates below share the monitor without
		// their own allotted work.
		LoadTree fetchSubtree= fetchSubtree(component, rootUpdate.item(), progress.newChild(1));
		for (FileAreaUpdate update : fetchSubtree.getFileAreaUpdates()) {
			if (update.item().getItemType().equals(IFolder.ITEM_TYPE)) {
				// Siblings are never added here (false), because the sibling direction was already
				// settled for the whole update.
				createFolder(cfa, component, update, false, monitor); // directions already handled in master call
			} else if (update.item().getItemType().equals(IFileItem.ITEM_TYPE)) {
				createFile(cfa, component, update, deferredDownloadInfo, false, progress); // directions already handled in master call
			} else if (update.item().getItemType().equals(ISymbolicLink.ITEM_TYPE)) {
				createLink(cfa, component, update, linksToRefresh, linksToRecompute, false, progress); // directions already handled in master call
			} else {
				// Any item type other than folder, file or symbolic link is rejected.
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
		IFileSystemManager fsm = (IFileSystemManager)this.connection.teamRepository().getClientLibrary(IFileSystemManager.class);
    	FileSystemServiceProxy fss = ((FileSystemManager)fsm).getFileSystemService();
 	   	IVersionableHandle[] versionableHandles = new IVersionableHandle[] {versionable};
 	   	// A depth of -1 is passed to the file tree request for the single versionable.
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
    	List<IShareable> newSiblings = NewCollection.arrayList();
    	
    	findNewSiblings(orderer.getFileAdds(), newSiblings);
    	findNewSiblings(orderer.getFolderAdds(), newSiblings);
    	findNewSiblings(orderer.getLinkAdds(), newSiblings);

		// New siblings that are all .subcomponent_info files are never added, and the handler is
		// not asked.
		if (containsOnlySubcomponentInfoFiles(newSiblings)) {
			return false;
		}

		if (!newSiblings.isEmpty()) {
    		// Direction 1 cancels the operation, 3 declines the new siblings, 0 accepts them; any
    		// other value is an error that reports how many siblings were found.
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

		// With no new siblings the answer is true, so later creates behave as if siblings were
		// accepted.
		return true;
	}

	/* 
	 * Determine whether our list of shareables belongs only to .subcomponent_info files.
	 */
	private boolean containsOnlySubcomponentInfoFiles(Collection<IShareable> shareables) {
		// An empty or null collection counts as false, so the caller goes on to the sibling
		// prompt, which itself does nothing when the list is empty. Null entries are skipped; a
		// list holding only nulls returns true.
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
	
	private void findNewSiblings(List<FileAreaUpdate> adds, List<IShareable> newSiblings) {
		for (FileAreaUpdate update : adds) {
			// Areas are looked up by component id; components with no known area add no siblings.
			List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(update.getComponent().getItemId());
			if (copyFileAreas != null) {
				for (ICopyFileArea cfa : copyFileAreas) {
					IFolderHandle parent = update.getDestinationParent();
					IRelativeLocation sharePoint = getSharePoint(cfa, update.component(), parent);
					if (sharePoint != null) {
						// Each add that lands under a share point in an area becomes a candidate
						// sibling; it is recorded as a FILE even for folder and link adds.
						newSiblings.add(new Shareable(cfa.getRoot(), sharePoint.append(update.getName()), ResourceType.FILE));
					}
				}
			}
		}
			
	}

	private void calculateShareParents(UpdateOrder orderer) throws TeamRepositoryException {

		this.shareParents = NewCollection.hashMap();

		for (ICopyFileArea cfa : this.copyFileAreasToUpdate) {
			Map<UUID, Map<UUID, Set<IRelativeLocation>>> shareParentsByCFA = NewCollection.hashMap();
			this.shareParents.put(cfa, shareParentsByCFA);

			Collection<IShare> allShares = cfa.allShares();
			for (IShare share : allShares) {
				// Shares from other connections are ignored, so only this connection's shares
				// shape the maps.
				if (!share.getSharingDescriptor().getConnectionHandle().sameItemId(this.connectionHandle)) {
					continue;
				}

				ISharingDescriptor descriptor = share.getSharingDescriptor();
				// A share whose root moved to another component is filed under the destination
				// component, so adds in that component can find it.
				IComponentHandle component = orderer.isMovedCrossComponent(descriptor.getComponent(), descriptor.getRootVersionable());
				if (component == null) {
					component = descriptor.getComponent();
				}
				Map<UUID, Set<IRelativeLocation>> shareParentsByComponent = shareParentsByCFA.get(component.getItemId());
				if (shareParentsByComponent == null) {
					shareParentsByComponent = NewCollection.hashMap();
					shareParentsByCFA.put(component.getItemId(), shareParentsByComponent);
				}

				FileItemInfo info = cfa.getItemInfo(descriptor.getRootVersionable(), descriptor.getComponent(), descriptor.getConnectionHandle(), true);
				IFolderHandle parent = info.getParent();
				// A root with no parent folder is keyed under a null parent id, which HashMap
				// accepts.
				UUID parentUUID = (parent == null ? null : parent.getItemId());

				Set<IRelativeLocation> shareParentsRelativePaths = shareParentsByComponent.get(parentUUID);
				if (shareParentsRelativePaths == null) {
					shareParentsRelativePaths = NewCollection.hashSet(3);
					shareParentsByComponent.put(parentUUID, shareParentsRelativePaths);
				}
				// The parent path of the share is stored, not the share path itself.
				shareParentsRelativePaths.add(share.getPath().getParent());

				// save the copy file areas by component info
				List<ICopyFileArea> cfas = copyFileAreasByComponent.get(descriptor.getComponent().getItemId());
				if (cfas == null) {
					cfas = NewCollection.arrayList(2);
					copyFileAreasByComponent.put(descriptor.getComponent().getItemId(), cfas);
				}
				if (!cfas.contains(cfa)) {
					cfas.add(cfa);
				}

				if (KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(share)) {
					// The keyword-expansion map is created only when needed and stays null if no
					// share uses expansion.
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
    
}
