package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOp;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Groups pending operations by target change set before a single commit. Operations with no
 * existing change set are held per component and get a new change set at commit time.
 */
public class ChangeSetChooser {

	private final IWorkspaceConnection workspace;
	private final Collection<IAuditable> determinants;
	
	/**
	 * Keyed by component id, then by versionable item id, giving the active change set that
	 * already changes that item. Filled lazily, once per component, by init().
	 */
	private HashMap<UUID, HashMap<UUID, IChangeSetHandle>> openChangeSets;
	/**
	 * Current change set of each component, captured when the component is first initialised. May
	 * hold null, which routes operations to a newly created change set.
	 */
	private HashMap<UUID, IChangeSetHandle> defaultCS;

	private HashMap<UUID, IChangeSetHandle> changeSetsToCommit;
	private HashMap<UUID, List<IConfigurationOp>> changesToCommit;
	private HashMap<UUID, String> changeSetComments; 
	/**
	 * Keyed by component id, not change set id; commit() turns each entry into one new change set.
	 */
	private HashMap<UUID, List<IConfigurationOp>> newChangesToCommit;
	
	private final String defaultNewComment;
	
	/**
	 * @param workspace the workspace containing components to be commited
	 * @param determinants a collection of data to use to determine which 
	 * change set should be chosen, as data becomes known it is added
	 * to the collection.
	 */
	public ChangeSetChooser(IWorkspaceConnection workspace,
			Collection<IAuditable> determinants) {
		// A null default comment means new change sets get an empty comment unless toCommit
		// supplies one.
		this(workspace, determinants, null);
		
	}
	
	/**
	 * @param workspace the workspace containing components to be commited
	 * @param determinants a collection of data to use to determine which 
	 * change set should be chosen, as data becomes known it is added
	 * to the collection.
	 * @param defaultNewComment a comment to be given to a newly created change
	 * set, this comment can be overridden when adding a particular operation.
	 */
	public ChangeSetChooser(IWorkspaceConnection workspace,
			Collection<IAuditable> determinants, String defaultNewComment) {
		this.workspace = workspace;
		// A null collection is replaced by a private list so getOpenChangeSets can always add to
		// it, but the caller then never sees the added change sets.
		if (determinants == null) {
			this.determinants = new ArrayList<IAuditable>();
		}
		else {
			this.determinants = determinants;
		}
		changeSetsToCommit = new HashMap<UUID, IChangeSetHandle>();
		changesToCommit = new HashMap<UUID, List<IConfigurationOp>>();
		changeSetComments = new HashMap<UUID, String>();
		newChangesToCommit = new HashMap<UUID, List<IConfigurationOp>>();
		
		this.openChangeSets = new HashMap<UUID, HashMap<UUID,IChangeSetHandle>>();
		this.defaultCS =  new HashMap<UUID, IChangeSetHandle>();
		this.defaultNewComment = defaultNewComment;
		
	}
	
	/**
	 * Fetches open change sets only on the first call per component. Later calls reuse the cached
	 * map even if the workspace's active change sets have changed since.
	 */
	private void init(IComponentHandle component, IProgressMonitor progress) throws TeamRepositoryException {
			HashMap<UUID, IChangeSetHandle> openChangeSetsForComponent = openChangeSets.get(component.getItemId());
			if (openChangeSetsForComponent == null) {
				openChangeSetsForComponent = getOpenChangeSets(component, progress);
				openChangeSets.put(component.getItemId(), openChangeSetsForComponent);
				defaultCS.put(component.getItemId(),
						workspace.getCurrentChangeSet(component));
			}
	}

	private HashMap<UUID, IChangeSetHandle> getOpenChangeSets(
			IComponentHandle im, IProgressMonitor progress) throws TeamRepositoryException {
		HashMap<UUID, IChangeSetHandle> result = new HashMap<UUID, IChangeSetHandle>();
		// Raw list of change set handles, passed straight to fetchCompleteItems.
		List activeCS = workspace.activeChangeSets(im);
		if (!activeCS.isEmpty()) {
			List<IChangeSet> changeSets = workspace.teamRepository().itemManager()
					.fetchCompleteItems(activeCS,
							0,
							progress);
			// Fetched change sets are reported back through the shared determinants collection.
			determinants.addAll(changeSets);
			for (IChangeSet changeSet : changeSets) {
				for (IChange change : changeSet.changes()) {
					// If two active change sets change the same item, the one iterated last wins.
					result.put(change.item().getItemId(), changeSet);
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * adds an operation to the list of changes to be committed.  Use commit()
	 * to commit these changes. Does not remove this operation from 
	 * the workspace's pending change lists.
	 * @param component of change
	 * @param versionable item in change
	 * @param op operation to commit
	 * @param progress monitor for this operation.
	 * @throws TeamRepositoryException for communication errors
	 */
	public void toCommit(IComponentHandle component, IVersionableHandle versionable, IConfigurationOp op, IProgressMonitor progress) throws TeamRepositoryException {
		toCommit(component, versionable, op, null, defaultNewComment, progress);
	}

	/**
	 * adds an operation to the list of changes to be committed.  Use commit()
	 * to commit these changes. Does not remove this operation from 
	 * the workspace's pending change lists.
	 * @param component of change
	 * @param versionable item in change
	 * @param op operation to commit
	 * @param preferredChangeSet preferred change set for the commit, may be null
	 * @param newChangeSetComment comment for a new change set, used when no
	 * existing change set is chosen for the change
	 * @param progress monitor for this operation.
	 * @throws TeamRepositoryException for communication errors
	 */
	public void toCommit(IComponentHandle component, IVersionableHandle versionable, IConfigurationOp op, IChangeSetHandle preferredChangeSet, String newChangeSetComment, IProgressMonitor progress) throws TeamRepositoryException {
		// A non-null preferred change set is used as is, without consulting open change sets.
		IChangeSetHandle bestChangeSet = getBestChangeSet(component, versionable, preferredChangeSet, progress);
			
		List<IConfigurationOp> configurationOps;
		if (bestChangeSet != null) {
			UUID key = bestChangeSet.getItemId();
			changeSetsToCommit.put(key, bestChangeSet);
			configurationOps = changesToCommit.get(key);
			if (configurationOps == null) {
				configurationOps = new ArrayList<IConfigurationOp>();
				changesToCommit.put(key, configurationOps);
			}
		}
		else {
			// A null comment keeps any comment stored earlier for this component. A non-null one
			// replaces it, so the last non-null comment wins.
			if (newChangeSetComment != null) {
				changeSetComments.put(component.getItemId(), newChangeSetComment);
			}
			configurationOps = newChangesToCommit.get(component.getItemId());
			if (configurationOps == null) {
				configurationOps = new ArrayList<IConfigurationOp>();
				newChangesToCommit.put(component.getItemId(), configurationOps);
			}
		}
		configurationOps.add(op);
	}
	
	/**
	 * Get the best change set for a component
	 * @param component of change
	 * @param changedItem versionable item in change
	 * @param preferredChangeSet preferred change set for the commit
	 * @param progress monitor for this operation.
	 * @throws TeamRepositoryException for communication errors
	 */
	public IChangeSetHandle getBestChangeSet(IComponentHandle component, IVersionableHandle changedItem, IChangeSetHandle preferredChangeSet, IProgressMonitor progress) throws TeamRepositoryException {
		// Order of choice: the preferred change set, then the active change set already touching
		// the item, then the component's current change set. Null means a new change set is
		// needed.
		IChangeSetHandle result = preferredChangeSet;
		if (result == null) {
			init(component, progress);
			result = openChangeSets.get(component.getItemId()).get(changedItem.getItemId());
			if (result == null) {
				result = defaultCS.get(component.getItemId());
			}
		}
		return result;
	}
	
	/**
	 * Commit operations previously added with toCommit().
	 * @param monitor monitor for this operation.
	 * @throws TeamRepositoryException for communication errors
	 */
	@SuppressWarnings("unchecked")
	public IUpdateReport commit(IProgressMonitor monitor) throws TeamRepositoryException {
		// Work units: 10 per new change set to create plus 100 for the commit. For example, 3
		// components needing new sets give 130.
		SubMonitor progress = SubMonitor.convert(monitor, 10 * newChangesToCommit.size() + 100);
		for (Entry<UUID, List<IConfigurationOp>> entry : newChangesToCommit.entrySet()) {
			String csComment = changeSetComments.get(entry.getKey());
			if (csComment == null) {
				// Components with no stored comment get an empty comment.
				csComment = "";
			}
			// Rebuilds a component handle from the map key, which is a component id.
			IChangeSetHandle cs = workspace.createChangeSet((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null), csComment, true, progress.newChild(10));
			changeSetsToCommit.put(cs.getItemId(), cs);
			changesToCommit.put(cs.getItemId(), entry.getValue());
		}
		// Both pending maps are emptied here, before the commit call. If createChangeSet or commit
		// throws, the operations already moved or queued stay in changesToCommit, and any change
		// sets already created are kept.
		newChangesToCommit.clear();
		changeSetComments.clear();
		
		ArrayList<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>(changesToCommit.size());
		List<Collection<? extends IConfigurationOp>> ops = new ArrayList<Collection<? extends IConfigurationOp>>(changesToCommit.size());
		// Change sets and ops are added pairwise, so index i of both lists refers to the same
		// change set.
		for (Entry<UUID, List<IConfigurationOp>> entry : changesToCommit.entrySet()) {
			IChangeSetHandle cs = changeSetsToCommit.get(entry.getKey());
			changeSets.add(cs);
			ops.add(entry.getValue());
		}
		// State is cleared before the commit call, so a failing commit leaves nothing queued for a
		// retry.
		changeSetsToCommit.clear();
		changesToCommit.clear();
		return workspace.commit(changeSets, ops, progress.newChild(100));
	}
}
