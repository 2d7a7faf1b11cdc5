package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.client.ITeamRepository;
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
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.util.NewCollection;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {

	protected final ITeamRepository repository;
	protected final IConnection connection;
	protected final IContextHandle connectionHandle;
	private final Set<ICopyFileArea> copyFileAreasToUpdate;
	private final Map<ICopyFileArea, Map<UUID, List<FileAreaUpdate>>> failedUpdates;
	private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
	private final UpdateDilemmaHandler problemHandler;

	private void cleanupInaccessible(List<FileAreaUpdate> inaccessible, IProgressMonitor monitor) throws TeamRepositoryException {
		// Each inaccessible update gets two ticks: one for the per-CFA scan, and one kept in
		// reserve for the prompt-driven deletes below.
		SubMonitor totalProgress = SubMonitor.convert(monitor,  2 * inaccessible.size());
		Map<Shareable, IComponentHandle> shareablesToDelete = NewCollection.hashMap();
		for(FileAreaUpdate inaccessibleUpdates : inaccessible) {
			IComponentHandle component;
			// For change type 8 the previous component decides whether the item is shared here. If
			// the item is not found under it, the current component is tried next.
			if(!inaccessibleUpdates.isChangeType(8)) {
				component = inaccessibleUpdates.getComponent();
			} else {
				component = inaccessibleUpdates.getPreviousComponent();
			}
			if (!isComponentShared(component)) {
				continue;
			}

			IVersionableHandle item = inaccessibleUpdates.getItem();
			// Assumes every shared component has an entry in copyFileAreasByComponent; a missing
			// one throws a NullPointerException here.
			List<ICopyFileArea> copyFileAreas = copyFileAreasByComponent.get(component.getItemId());
			SubMonitor subMonitor = totalProgress.newChild(1);
			subMonitor.setWorkRemaining(copyFileAreas.size());
			
			/* check in every cfa under which this item lives */
			for (ICopyFileArea cfa : copyFileAreas) {
				SubMonitor progress = subMonitor.newChild(1);
				// The 100 ticks split as 1 or 2 for path lookup, 1 for exists, 1 for isShare, and
				// 96 for the delete or forget work.
				progress.setWorkRemaining(100);
				progress.subTask(Messages.UpdateMutator_60);
				IRelativeLocation toDeletePath = cfa.getLocalPathFor(connectionHandle, component, item, progress.newChild(1));
				if (toDeletePath == null) {
					if (inaccessibleUpdates.isChangeType(8) && !component.sameItemId(inaccessibleUpdates.getComponent()))  {
						component = inaccessibleUpdates.getComponent();
						toDeletePath = cfa.getLocalPathFor(connectionHandle, component, item, progress.newChild(1));
					}
					
					if (toDeletePath == null) {
						// The item has no local path under either component, so only its tracking
						// is dropped.
						cfa.forget(connectionHandle, component, item, null);
						continue;
					}
				}
				
				Shareable toDeleteShareable = new Shareable(cfa.getRoot(), toDeletePath, ResourceType.getResourceType(item));
				/* SCM says it should be on disk, but nothing is there.  Go ahead and delete our tracking. */
				if (!toDeleteShareable.exists(progress.newChild(1))) {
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
				
				shareablesToDelete.put(toDeleteShareable, component);
			}
		}
		if (!shareablesToDelete.isEmpty()) {
			totalProgress.setWorkRemaining(shareablesToDelete.size());
			List<IShareable> inaccessibleShareables = NewCollection.arrayList(shareablesToDelete.keySet());
			
			// A response of 1 cancels the whole update and 0 deletes everything collected. Any
			// other value keeps the files and records each share as inconsistent. The MultiStatus
			// built here is never returned or collected.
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
				recordInconsistentShare(entry.getValue(), entry.getKey().getShare(totalProgress.newChild(1)));
				status.add(FileSystemStatusUtil.getStatusFor(4, 
						NLS.bind(Messages.UpdateMutator_62, entry.getKey().getLocalPath().toString(), new Object[0])));
			}
			
			return;
		}
	}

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
		        		// Recomputing local changes for content deleted on disk lets the change
		        		// manager see the deletion before the user is asked. Failures are ignored
		        		// because the user is told about these files either way.
		        		lcm.computeChanges(shareable, monitor.newChild(1));
		        	} catch (FileSystemException e) {
		        		/* user will be updated below */
		        	}
				}
			}
		}
        
        if(!contentDeleted.isEmpty()) {
        	// A response of 1 cancels, 0 accepts silently, and anything else adds a warning per
        	// file.
        	int response = problemHandler.deletedContent(contentDeleted);
        	if(response == 1) {
				throw new OperationCanceledException();
			}
			
        	if(response == 0) {
				return;
			}
        	
			for (IShareable sharable : contentDeleted) {
				this.collectStatus(FileSystemStatusUtil.getStatusFor(2, NLS.bind(
						Messages.UpdateMutator_58, sharable.getLocalPath().toString(), new Object[0])));
			}
        }
	}
	
	private boolean isUpdateCancelled(List<DeferredDownloadInformation> deferredDownloadInfo) {
		for(DeferredDownloadInformation info : deferredDownloadInfo) {
			// A cancellation wrapped as the cause of any deferred download failure counts as the
			// whole update being cancelled.
			if(info.getFailure() != null && getCauseOfFailure(info) instanceof OperationCanceledException) {
				return true;
			}
		}
		return false;
	}
	
	private void refreshLinks(Set<Shareable> linksToRefresh, Set<Shareable> linksToRecompute, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, linksToRefresh.size() + linksToRecompute.size());
		for (Shareable shareable : linksToRefresh) {
        	try {
				// A new symbolic-link Shareable is built so the refresh treats the path as a link,
				// whatever type the tracked shareable had. Integer.MAX_VALUE refreshes the full
				// depth below it.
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
	 * These are no-op hooks that subclasses override to act at points in the update.
	 */
	protected void startingUpdates(IUpdateInfo orderer, IProgressMonitor progress) {
	}

	protected void folderAddsAndMovesCompleted(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
	}

	protected void updateCompleted(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
	}

	// param progress 1 tick.  1 tick per CFA.  works out to 1 tick per component.
	private void verifyUpdatesOutsideShares(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// One tick is used per CFA in failedUpdates, matching the note above. When there are no
		// failed updates, nothing is fetched.
		SubMonitor progress = SubMonitor.convert(monitor, failedUpdates.size());
		if (failedUpdates.isEmpty())
			return;
		Map<ICopyFileArea, Map<UUID, Map<UUID, IShare>>> shares = NewCollection.hashMap();
		for (ICopyFileArea cfa : copyFileAreasToUpdate) {
			Map<UUID, List<FileAreaUpdate>> failedUpdatesForCFA = failedUpdates.get(cfa);
			if (failedUpdatesForCFA != null) {
				Collection<IShare> allShares = cfa.allShares();
				for (IShare share : allShares) {
					ISharingDescriptor descriptor = share.getSharingDescriptor();
					// Shares are indexed per CFA, then by component id, then by root versionable
					// id. Only shares from this connection and from components with failed updates
					// are kept, so the ancestry walk can match a share root by item id.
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
						IConfiguration configuration = determineItemsToLocate(componentItemId, interestingUpdatesForComponent, itemsToLocate, locateUpdates);
						if (!itemsToLocate.isEmpty()) {
							// locate the items
							SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
							IComponent component = (IComponent) repository.itemManager().fetchCompleteItem(configuration.component(), 0, subProgress.newChild(10));
							List<IVersionableHandle> toLocate = NewCollection.arrayList(itemsToLocate.values());
							List<IAncestorReport> report = configuration.locateAncestors(toLocate, subProgress.newChild(50));
							// walk from the root until we find a shared item
							subProgress.setWorkRemaining(report.size());
							// keep track of all the handles for which we need to check visibility
							Map<UUID, IVersionableHandle> visibilitesToCheck = NewCollection.hashMap();
							int i = 0;
							for (IAncestorReport parentage : report) {
								List<INameItemPair> nameItemPairs = parentage.getNameItemPairs();
								for (int j = 0; j < nameItemPairs.size(); j++) {
									INameItemPair pair = nameItemPairs.get(j);
									IShare share = sharesForComponent.get(pair.getItem().getItemId());
									if (share != null) {
										boolean filtered = false;
										try {
											LoadFilter filter = LoadFilter.getFilter(share.getSharingDescriptor());
											if (filter != null) {
												// Only names below the share (index j + 1 onward)
												// are tested against the load filter. The share root
												// itself and its ancestors are never filtered.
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
											// toLocate and report are walked in step, so i must
											// advance once per report entry, and report must come
											// back in the same order as toLocate. A hidden segment
											// below the share drops the updates for that located
											// item, so nothing is reported for it.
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
							if (!visibilitesToCheck.isEmpty()) {
								// ask SCM if the user can see everything
								IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repository);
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
												// Items the user cannot see under the share also
												// drop their updates. Only updates that are fully
												// visible and unfiltered get recorded as an
												// inconsistent share and reported.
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

	private IConfiguration determineItemsToLocate(UUID componentItemId, List<FileAreaUpdate> interestingUpdatesForComponent, Map<UUID, IVersionableHandle> itemsToLocate, Map<UUID, Set<FileAreaUpdate>> locateUpdates) throws ItemNotFoundException, ComponentNotInWorkspaceException {
		Map<UUID, UUID> itemsSeen = NewCollection.hashMap();
		IConfiguration configuration = null;
		for (FileAreaUpdate update : interestingUpdatesForComponent) {
			if (configuration == null) {
				// The configuration comes from the first update. For a workspace connection, the
				// previous component is used when the update's current component differs, so that
				// moves out of a component still resolve.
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
			// For change type 8 only the update whose current component matches componentItemId is
			// located. Types 1 and 4 are always located.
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

	private void determineWhatToLocate(Map<UUID, UUID> itemsSeen, Map<UUID, IVersionableHandle> itemsToLocate, Map<UUID, Set<FileAreaUpdate>> locateUpdates, FileAreaUpdate update) {
		UUID itemId = update.item().getItemId();
		UUID parentId = update.getDestinationParent().getItemId();

		itemsSeen.put(itemId, parentId);

		Set<FileAreaUpdate> toRecord;
		// When an item that was queued for locating turns out to be the child of a later update,
		// it is dequeued and its collected updates move to the new parent. This keeps only the
		// top-most unresolved items in itemsToLocate.
		if (itemsToLocate.containsKey(itemId)) {
			itemsToLocate.remove(itemId);
			toRecord = locateUpdates.remove(itemId);
		} else {
			toRecord = NewCollection.hashSet();
		}
		toRecord.add(update);
		
		// Only the first unseen parent is queued for locating, and it is stored with a null parent
		// so that later walks stop there. If the parent was already seen, the updates are pushed
		// up to whichever ancestor is being located, so one ancestry lookup covers a whole subtree
		// of changes.
		if (!itemsSeen.containsKey(parentId)) {
			itemsToLocate.put(parentId, update.getDestinationParent());
			locateUpdates.put(parentId, toRecord);
			itemsSeen.put(parentId, null);
		} else {
			recordUpdateAgainstLocate(parentId, toRecord, itemsSeen, locateUpdates);
		}

	}

	private void recordUpdateAgainstLocate(UUID itemId, Set<FileAreaUpdate> toRecord, Map<UUID, UUID> itemsSeen, Map<UUID, Set<FileAreaUpdate>> locateUpdates) {
		// find a parent that we are going to locate
		int paranoiaCount = 0;
		// The walk follows itemsSeen parent links upward until it reaches an id whose parent is
		// null, which marks an item queued for locating. The 2000-step cap stops a cycle in the
		// links from looping forever; if the cap is hit, toRecord is silently not recorded.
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

	private void reportFailedUpdates(IComponent component, IVersionableHandle versionableHandle, Map<UUID, Set<FileAreaUpdate>> locateUpdates, List<INameItemPair> nameItemPairs) {
		Iterator<INameItemPair> iPairs = nameItemPairs.iterator();
		// The first pair is skipped, so the path starts below the root; each remaining name gets a
		// trailing '/'. The list must hold at least one pair, or next() throws.
		iPairs.next();

		StringBuffer path = new StringBuffer(47);
		while (iPairs.hasNext()) {
			INameItemPair pair = iPairs.next();
			path.append(pair.getName()).append('/');
		}
		Set<FileAreaUpdate> updatesToReport = locateUpdates.get(versionableHandle.getItemId());
		if (updatesToReport != null) {
			for (FileAreaUpdate update : updatesToReport) {
				if (update.isChangeType(4)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_25, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof IFileItemHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_26, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof IFolderHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_27, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(1) && update.item() instanceof ISymbolicLinkHandle) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_49, update.getName(), new Object[] { path.toString(), component.getName() })));
				} else if (update.isChangeType(8)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.UpdateMutator_28, update.getOldName(), new Object[] { path.toString(), component.getName() })));
				}
			}
		}
	}
}
