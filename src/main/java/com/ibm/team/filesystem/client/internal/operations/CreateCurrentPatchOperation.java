/*
 * Gathers item state changes into a current-patch input, then applies that patch to each locked
 * workspace configuration. `applyConflict` and `applyStateChange` record before and after states
 * in `input`. Folders whose whole subtree must come along are queued in `subtreesToAdd` and
 * expanded only in `doExecute`. For each locked configuration, `doExecute` creates the patch, runs
 * an update with the resulting report and, if the configuration is loaded locally, auto-resolves
 * content changes, then encoding and line-delimiter changes. `setContext` must run before any
 * apply call, because it creates `input`.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.CreateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CreateCurrentPatchOperation extends AbstractCurrentPortOperation implements ICreateCurrentPatchOperation {

	/**
	 * Null until `setContext` runs; every recorded state change lands here, and the whole input is
	 * passed to `createCurrentPatch`.
	 */
	private ICurrentPatchInput input;
	/**
	 * Outer key is the component item id, inner key the folder item id, so queuing the same folder
	 * twice keeps one entry.
	 */
	private Map<UUID, Map<UUID, IFolderHandle>> subtreesToAdd = new HashMap<UUID, Map<UUID,IFolderHandle>>();

	public CreateCurrentPatchOperation(CreateCurrentPatchDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler);
	}
	
	public void setContext(IWorkspaceConnection connection, IComponentHandle component) {
		super.setContext(connection, component);
		// Each call starts a fresh input, dropping any state changes recorded before it.
		input = connection.getCurrentPatchOperationFactory().createCurrentPatchInput();
	}

	protected String getOperationLabel() {
		return Messages.ApplyAsPatchOperation_0;
	}
	
	/**
	 * Callers pass null as before to record an item as newly added in its current state.
	 */
	public void applyStateChange(IVersionableHandle item, UUID before, UUID after) {
		input.applyStateChange(item, before, after);		
	}
	
	/**
	 * Lets subtree expansion skip items that already carry a recorded change.
	 */
	private boolean hasStateChange(IVersionableHandle versionable) {
		return input.hasStateChange(versionable);
	}

	/**
	 * Chooses one of four paths: ignore the change, add the conflicting items, copy states from
	 * the underlying item conflict, or apply the change's own before and after states.
	 */
	public void applyConflict(ILogicalChange conflict) throws TeamRepositoryException {
		if (conflict.kind() == 3 && 
			conflict.isChangeType(2)) {
			// Incoming changes of this kind are not applied
			return;
		}
		if (isIncomingCrossComponentMove(conflict)) {

			// For logical conflicts of type 3, each conflicting folder is queued for subtree
			// expansion and each other item is recorded as an add of its current state.
			if (conflict instanceof ILogicalConflict) {
				ILogicalConflict lc = (ILogicalConflict) conflict;
				if (lc.conflictType() == 3) {
					Iterator i = lc.conflictingItems().iterator();
					while (i.hasNext()) {
						IVersionableHandle conflictingItem = (IVersionableHandle) i.next();
						if (conflictingItem instanceof IFolderHandle) {
							// Folders are added together with their whole subtree when the patch is created
							IFolderHandle folderHandle = (IFolderHandle) conflictingItem;
							applyAddSubtree(lc.component(), folderHandle);							
						} else
							applyStateChange(conflictingItem, null, conflictingItem.getStateId());
					}

					// Returning here skips the item-conflict lookup below.
					return;	
				}
			}
			// Apply the state change of the matching item conflict
			IItemConflictReport itemConflict = findUnderlyingConflict(getConnection(), conflict);
			applyStateChange(itemConflict.item(), 
					itemConflict.getCommonAncestorState() == null ? null : itemConflict.getCommonAncestorState().getStateId(), 
					itemConflict.getSelectedContributorState() == null ? null : itemConflict.getSelectedContributorState().getStateId());
		} else if (isMoveToMissingParent(conflict)) {			
			// The item's own change is recorded, and a folder is also queued so its contents are
			// added in `doExecute`.
			applyStateChange(conflict);
			if (conflict.item() instanceof IFolderHandle) {
				IFolderHandle folderHandle = (IFolderHandle) conflict.item();
				applyAddSubtree(conflict.component(), folderHandle);
			}
		} else {
			applyStateChange(conflict);
		}
	}

	/**
	 * A missing before or after state is passed on as null.
	 */
	private void applyStateChange(ILogicalChange conflict) {
		applyStateChange(conflict.item(), 
				conflict.beforeState() == null ? null : conflict.beforeState().getStateId(), 
				conflict.afterState() == null ? null : conflict.afterState().getStateId());
	}

	private boolean isMoveToMissingParent(ILogicalChange conflict) {
		if (conflict.kind() == 1) {
			// Any change of kind 1 is cast to `ILogicalConflict`; another implementation would
			// throw `ClassCastException` here.
			ILogicalConflict lc = (ILogicalConflict) conflict;
			if (lc.conflictType() == 8)
				return true;
		}
		return false;
	}

	/**
	 * Creates the inner map on first use per component; for example, queuing folders A and then A
	 * again leaves one entry for A.
	 */
	private void applyAddSubtree(IComponentHandle componentHandle, IFolderHandle conflictingItem) {
		Map<UUID, IFolderHandle> componentSubtrees = subtreesToAdd.get(componentHandle.getItemId());
		if (componentSubtrees == null) {
			componentSubtrees = new HashMap<UUID, IFolderHandle>();
			subtreesToAdd.put(componentHandle.getItemId(), componentSubtrees);
		}
		componentSubtrees.put(conflictingItem.getItemId(), conflictingItem);
	}

	private boolean isIncomingCrossComponentMove(ILogicalChange conflict) {
		if (conflict.kind() == 1) {
			// Same cast rule as in `isMoveToMissingParent`; conflict types 5, 3 and 4 all take the
			// cross-component path.
			ILogicalConflict lc = (ILogicalConflict) conflict;
			if (lc.conflictType() == 5
					|| lc.conflictType() == 3
					|| lc.conflictType() == 4)
				return true;
		}		
		return false;
	}
		
						
	/**
	 * Fetches the component's conflict report on every call and returns the first entry with the
	 * same item id, or null when none matches.
	 */
	private IItemConflictReport findUnderlyingConflict(IWorkspaceConnection sourceWorkspace, ILogicalChange conflict) throws TeamRepositoryException {
			IUpdateReport report = sourceWorkspace.conflictReport(conflict.component());
			for (Iterator iterator = report.conflicts().iterator(); iterator.hasNext();) {
				IItemConflictReport icr = (IItemConflictReport) iterator.next();
				if (icr.item().sameItemId(conflict.item())) {
					return icr;
				}
			}
			return null;
		}
	
	protected void doExecute(final HashSet<ConfigurationFacade> configurationsToLock, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		
		// With no locked configurations, nothing runs, not even the queued subtree expansion.
		if (configurationsToLock.size() > 0) {
			
			// Total work is 3 plus one unit per component that has queued subtrees.
			SubMonitor progress = SubMonitor.convert(monitor, 3 + subtreesToAdd.size());

			for (ConfigurationFacade configurationFacade : configurationsToLock) {
				IWorkspaceConnection wc = (IWorkspaceConnection) configurationFacade.getCachedConnection();
				// Configurations without a cached connection are skipped.
				if (wc != null) {
					IComponentHandle componentHandle = configurationFacade.getComponentHandle();
					// Add the collected subtrees to the patch input
					for (Map.Entry<UUID,Map<UUID, IFolderHandle>> entry : this.subtreesToAdd.entrySet()) {
						// A handle is rebuilt from the stored component id so that component's
						// configuration in this workspace can be read.
						IComponentHandle conflictComponent = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null);
						IConfiguration configuration = wc.configuration(conflictComponent);
						for (IFolderHandle folderHandle : entry.getValue().values()) {
							addSubtreeToInput(configuration, folderHandle, progress);			
						}
					}

					// The patch is built from every state change gathered so far, including the
					// subtree adds made just above.
					IUpdateReport report = wc.createCurrentPatch(getComponent(), input, progress.newChild(1));
					UpdateOperation updateOperation = new UpdateOperation(getConnection(), Collections.singletonList(report),
							3, getUpdateDilemmaHandler(), null);
					disableVerifyInSync(updateOperation);
					updateOperation.run(progress.newChild(1));
					
					// Content changes are only worked through when some copy file area holds this
					// configuration.
					if (isLoaded(configurationFacade, progress.newChild(1))) {
						performContentChanges(wc, componentHandle, progress.newChild(1));
					}
				}
			}
		}
	}

	private void addSubtreeToInput(IConfiguration configuration, IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException {
		// An existing entry, such as explicit states from `applyConflict`, is left unchanged
		// rather than replaced by a plain add.
		if (! hasStateChange(versionable)) {
			applyStateChange(versionable, null, versionable.getStateId());			
		}
		if (versionable instanceof IFolderHandle) {
			IFolderHandle folder = (IFolderHandle) versionable;
			try {
				// The subtree is walked depth-first; if a folder is not found, its branch ends
				// quietly and the items already added stay.
				Map childEntries = configuration.childEntries(folder, monitor);
				Iterator i = childEntries.values().iterator();
				while (i.hasNext()) {
					addSubtreeToInput(configuration, (IVersionableHandle) i.next(), monitor);
				}
			} catch (ItemNotFoundException e) {
				// Nothing to do				
			}
		}
	}

	/**
	 * True when at least one copy file area holds the configuration.
	 */
	private boolean isLoaded(ConfigurationFacade configuration, IProgressMonitor monitor) throws FileSystemException {
    	ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
		Collection<ICopyFileArea> copyFileAreas = copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor);
		if (copyFileAreas.isEmpty()) {
    		return false;
    	}
		return true;
	}

	private void performContentChanges(
			IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IProgressMonitor progress) {
        // Uses the update-current-port dilemma handler carried by this operation's own dilemma
        // handler.
        UpdateCurrentPortOperation updateOperation = (UpdateCurrentPortOperation) IOperationFactory.instance.getUpdateCurrentPortOperation(getApplyAsPatchDilemmaHandler().getUpdateCurrentPortDilemmaHandler());
        updateOperation.setFileContentMerger(getFileContentMerger());
        updateOperation.setContext(workspaceConnection, componentHandle);
        
    	// Runs only when auto-resolving content changes leaves something to do; a failure is
    	// collected as status instead of thrown.
    	if (updateOperation.autoResolveChanges(IContentChangeDetail.class, true)) {
            try {
            	updateOperation.run(progress);
        	} catch (TeamRepositoryException e) {
            	handleProblem(e);
            }            				
    	}
    	// Runs after the content step whether that step ran, was skipped or failed.
    	performPostContentChangeEncodingChanges(workspaceConnection, componentHandle, progress);
	}
	
	private CreateCurrentPatchDilemmaHandler getApplyAsPatchDilemmaHandler() {
		return (CreateCurrentPatchDilemmaHandler)getDilemmaHandler();
	}

	private void performPostContentChangeEncodingChanges(
			IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IProgressMonitor progress) {
        // A second operation with the default dilemma handler handles the encoding and
        // line-delimiter changes.
        UpdateCurrentPortOperation updateOperation = (UpdateCurrentPortOperation) IOperationFactory.instance.getUpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler.getDefault_2());
        updateOperation.setFileContentMerger(getFileContentMerger());
        updateOperation.setContext(workspaceConnection, componentHandle);
    	boolean hasMoreChanges = false;
    	// The non-short-circuit `|=` makes both `autoResolveChanges` calls execute; a run follows
    	// if either reports changes.
    	hasMoreChanges |= updateOperation.autoResolveChanges(IEncodingChangeDetail.class, true);
    	hasMoreChanges |= updateOperation.autoResolveChanges(ILineDelimiterChangeDetail.class, true);
    	if (hasMoreChanges) {
            try {
            	updateOperation.run(progress);
        	} catch (TeamRepositoryException e) {
            	handleProblem(e);
            }            				
    	}
	}

	/**
	 * Turns the exception into a status and collects it, so the remaining steps still run.
	 */
	private void handleProblem(TeamRepositoryException e) {
		collectStatus(FileSystemStatusUtil.getStatusFor(e));
	}

}
