package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {

	private final FileAreaUpdateReport2 updates;
	protected final IConnection connection;
	protected final IContextHandle connectionHandle;
	private final Set<ICopyFileArea> copyFileAreasToUpdate;
	private boolean lastComponentSharedResult;
	private IComponentHandle lastComponentShareTested;
	private final Set<ShareReference> inconsistentShares = NewCollection.hashSet();
	private final Map<UUID, IComponentStateSummary> componentStatesAfter;
	private final Map<UUID, List<ICopyFileArea>> copyFileAreasByComponent;
	private final Shed shed;
	private UpdateOrder updateInfo;
	private final Collection<IItemUpdateReport> rawUpdates;
	private final UpdateDilemmaHandler problemHandler;
	private Map<ICopyFileArea,Map<UUID,LocalChangeRecorder>> localChangeRecorders;
	private IKeywordExpansionContext keywordExpansionContext;
	private Map<ICopyFileArea, Map<IRelativeLocation, IShare>> sharesWithExpandedKeywords;

	private Shareable getShareableForExistingStorage(Shareable shareable, FileAreaUpdate update, IProgressMonitor monitor) throws FileSystemException {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			// On a case-insensitive sandbox the stored name may differ in case from the one on
			// disk, so when no storage exists under this exact name, the existing file or folder
			// is looked up by name. Case-sensitive sandboxes always keep the shareable passed in.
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
					// Without a parent storage, the lookup falls back to scanning the parent
					// folder on disk.
					realShareable = getRealShareable(shareable, progress.newChild(95), type);
				}
				// If no existing storage is found, a local file storage for the same path is used
				// instead. A null resource type is treated as FILE, here and in getRealShareable.
				if (realShareable == null) {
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
		Shareable realShareable = null;
		File asFile = (File) shareable.getFullPath().getAdapter(File.class);
		if (asFile == null) {
			return null;
		}
		File parent = asFile.getParentFile();
		if (parent != null) {
			String name = LocaleUtil.fileSystemNormalization(shareable.getLocalPath().getName());
			File[] children = parent.listFiles();
			SubMonitor progress = SubMonitor.convert(monitor, children.length);
			for (File child : children) {
				// Comparing lengths first skips normalizing names that cannot match. Only the
				// first child whose normalized name equals the normalized local name is used, and
				// the loop stops there.
				if (child.getName().length() == name.length()) {
					if (LocaleUtil.fileSystemNormalization(child.getName()).equals(name)) {
						ILocation path = new PathLocation(new Path(child.getAbsolutePath()));
						realShareable = (Shareable) SharingManager.getInstance().findShareable(path, type == null ? ResourceType.FILE : type);
						// A match counts only if its storage exists; otherwise the result is null.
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
    private void preserve(final ICopyFileArea cfa, IComponent component, Shareable shareable, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        // The work units are spread as 1+1+1 for share checks, 1 for the type, 1 per probe while
        // searching for a free name, 70 for the move and 25 for the metadata.
        boolean isShareRoot = shareable.isShare(progress.newChild(1));
        boolean isLoadedWithAlternateName = false;
        if (isShareRoot) {
            isLoadedWithAlternateName = shareable.getShare(progress.newChild(1)).isLoadedWithAnotherName(progress.newChild(1));
        }
        ILocation path = shareable.getFullPath();
        final ResourceType type = shareable.getResourceType(progress.newChild(1));
        ILocation parent = path.getParent();
        String name = path.getName();
        String extension = shareable.getLocalPath().getName();
        // The extension comes from the last dot of the local name, dot included, and it is cut off
        // the full-path name so the counter goes before it. For example, "a.txt" becomes
        // "a#jazz0.txt", then "a#jazz1.txt", and so on until a name is free.
        int posn = extension.lastIndexOf(".");
        if (posn < 0) {
            extension = "";
        } else {
            extension = extension.substring(posn);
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
    	final IRelativeLocation targetPath = shareable.getLocalPath().getParent().append(destination);
    	// The move runs as a silent change, so the sharing layer is not notified about this rename
    	// of the local copy.
    	SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
			public void run()throws FileSystemException {
				storage.move(shareable.getSandbox(), targetPath, progress.newChild(70));
			}
    	});
    	
    	/*
    	 * Now we need to update the metadata for the move
    	 */

    	Shareable targetShareable = new Shareable(shareable.getSandbox(), targetPath, type);
    	// The metadata for the old location has to move to the new name. Otherwise it would still
    	// describe a path that no longer holds the preserved content.
    	updateMetaDataAfterMove(cfa, component, component, shareable, targetShareable, isShareRoot, isLoadedWithAlternateName, false, null, false, null, null, null, progress.newChild(25));
    	progress.done();
    }
    
    protected boolean exists(ILocation location, IProgressMonitor monitor)throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		IPath path = (IPath) location.getAdapter(IPath.class);
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
		try {
			IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress.newChild(1));
			// A symlink reports as existing even if it is dangling, because the link itself
			// occupies the name.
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
    protected final boolean isComponentShared(IComponentHandle component) throws FileSystemException {
        // Only the most recent component is cached, which helps when the same component is checked
        // many times in a row. A component counts as shared when any copy file area is mapped to
        // its item id.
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

    private void recordInconsistentShare(IComponentHandle component, IShare share) {
        if (share != null) {
        	inconsistentShares.add(new ShareReference(component, share));
        }
    }

    private void recordInconsistentComponent(ICopyFileArea cfa, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
        Collection<IShare> sharesNowInconsistent= cfa.allShares(connectionHandle, component, monitor);
        for (IShare share: sharesNowInconsistent) {
            recordInconsistentShare(component, share);
        }
    }

	@Override
	protected final void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		ThreadCheck.checkLongOpsAllowed();
        updateInfo = new UpdateOrder(
        		updates.getAdds(),
        		updates.getDeletes(),
        		updates.getMoves(),
        		updates.getModifies(),
        		rawUpdates);
		calculateShareParents(updateInfo);
		// Keyword expansion takes 1 of 101 work units, and the rest of the operation then reports
		// against that same monitor.
		if(atLeastOneShareEnabledForKeywordExpansion()) {
			SubMonitor progress = SubMonitor.convert(monitor, 101);
			monitor = progress;
			keywordExpansionContext = KeywordExpansionContext.createForUpdate(
					SCMPlatform.getWorkspaceManager(connection.teamRepository()), updates, progress.newChild(1));
		}

		// When local changes are preserved, a recorder is created for each component and copy file
		// area that has a conflict tracker before the update runs. The recorders replay those
		// changes afterwards.
		if (isPreserveLocalChanges()) {
	        final SubMonitor progress = SubMonitor.convert(monitor, 100);
	        List<IComponentHandle> components = getAffectedComponents();

            // Fetch the local change manager
            final LocalChangeManager localChangeManager = LocalChangeManager.getInstance();

            this.localChangeRecorders = NewCollection.hashMap();
	        try {
	            // Create a local change recorder for each tracked copy file area of the affected components
	            SubMonitor subProgress = progress.newChild(5);
	            subProgress.setWorkRemaining(components.size());
	            for (final IComponentHandle component : components) {
		            List<ICopyFileArea> cfas = copyFileAreasByComponent.get(component.getItemId());
		            if (cfas != null) {
		            	SubMonitor subSubProgress = subProgress.newChild(1); 
			        	subSubProgress.setWorkRemaining(cfas.size() * 2);
			            for (ICopyFileArea cfa : cfas) {
				            final ISandbox sandbox = new Sandbox(cfa);
				            
				            LocalConflictTracker conflictTracker = LocalConflictManager.getInstance().getTracker(connectionHandle, component, cfa.getRoot(), subSubProgress.newChild(1));
				            if(conflictTracker != null) {
				            	// The update operation starts only for pairs that have a tracker.
				            	// endUpdateOperation in the finally blocks below must balance this
				            	// call even if the update fails.
				            	LocalConflictManager.getInstance().beginUpdateOperation(connectionHandle, component, cfa.getRoot(), subSubProgress.newChild(1));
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
				// Every recorder gets two work units, one to replay and one to mark the state.
				// Recorders that have already replayed, or that are null, are charged both units
				// at once.
				try {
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
							    if (localChangeRecorder != null && !localChangeRecorder.isLocalChangesReplayed()) {
	                                boolean unsetWorkspaceComponentState = false;

	                                // Comparing the error count from before and after the replay
	                                // detects failures reported through collectStatus, not only
	                                // failures that are thrown.
	                                int errors = getErrors().length;
	                                int errorsBeforeSandboxChanges = errors;
                                    try {
	                                    IStatus status = localChangeRecorder.replayLocalChanges(shed, subProgress.newChild(1));
									    if (!status.isOK()) {
										    collectStatus(status);
									    }
								    } catch (Throwable ex) {
	                                    unsetWorkspaceComponentState = true;
										LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Unable to replay local changes on reload", ex)); //$NON-NLS-1$
									} finally {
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
							    // endUpdateOperation runs even when the replay fails, so the
							    // tracker is not left in an update operation.
							    LocalConflictManager.getInstance().endUpdateOperation(connectionHandle, localChangeRecorder.getComponent(), entry.getKey().getRoot());
						    }
					    }
				    }
				} finally {
					// endUpdateOperation is also called for every copy file area of every affected
					// component, including ones that had no tracker or whose recorder was already
					// ended above. This makes sure none is left open even if the recorder loop
					// throws.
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

	private boolean atLeastOneShareEnabledForKeywordExpansion() {
		// A null or empty map means no keyword expansion context is created.
		if (sharesWithExpandedKeywords == null || sharesWithExpandedKeywords.isEmpty()) {
			return false;
		}
		return true;
	}
	
	private List<IComponentHandle> getAffectedComponents() {
		List<IComponentHandle> components = NewCollection.arrayList();
        // The affected components are exactly the components in componentStatesAfter.
        for (IComponentStateSummary css : componentStatesAfter.values()) {
        	components.add(css.getComponent());
		}
		return components;
	}
	
	public boolean isPreserveLocalChanges() {
		return problemHandler.isPreserveLocalChanges();
	}

    /*
     * Calls internalExecute with a fall-back: if it throws or reports new errors, the workspace
     * component state of all the components being updated is marked UNKNOWN in the metadata.
     */
    private void internalExecuteWithFallBack(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        /* Remember the number of errors so that new errors raised by internalExecute can be detected
         */
        boolean unsetWorkspaceComponentState = false;
        int errors = getErrors().length;
        int errorsBeforeSandboxChanges = errors;
        
        try {
            internalExecute(progress.newChild(95));
        } catch (Exception e) {
            unsetWorkspaceComponentState = true;
            throw e;
        } finally {
            // New errors logged without an exception also mark the states UNKNOWN. The flag covers
            // only the update's own 95 units; the remaining 5 are used for the marking or skipped.
            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                /* set all the components in the update ordering to UNKNOWN.
                 */
                if (isTraceLoggingEnabled()) {
                    logTraceInfo("UpdateMutator#internalExecuteWithFallBack: There were errors while performing update operation. Set the workspace component state of all the components being updated to UNKNOWN, in the metadata.");
                }
                // All copy file areas being updated and all components in componentStatesAfter are
                // marked together, because it is not known which ones were left partly updated.
                updateWorkspaceComponentStateToUnknown(copyFileAreasToUpdate, componentStatesAfter.keySet(), progress.newChild(5));
            } else {
                progress.worked(5);
            }
        }
    }
}
