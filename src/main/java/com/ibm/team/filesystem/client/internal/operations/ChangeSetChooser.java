package com.ibm.team.filesystem.client.internal.operations;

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
 * <p>
 * A conservative algorithm for matching local changes with change sets in a workspace. Each change
 * set must correspond to exactly one component. The algorithm ensures that all changes in a change
 * set will be committed in the same component when calling
 * {@link IWorkspaceConnection#commit(List, List, IProgressMonitor)}.
 * 
 * The algorithm: 1. If a preferred change set is given, use it. 2. If the changed item is already
 * part of an active change set of the component, use that change set. 3. Otherwise use the
 * component's current change set. 4. If none is found, a new change set is created in the
 * component on commit, using the given comment.
 * 
 */
public class ChangeSetChooser 
{
	private final IWorkspaceConnection workspace;
	private final Collection<IAuditable> determinants;
	/**
	 * Component item id to (changed item id to the active change set that already holds a change
	 * to that item). Filled lazily, one component at a time, by init.
	 */
	private HashMap<UUID, HashMap<UUID, IChangeSetHandle>> openChangeSets;
	/**
	 * Component item id to that component's current change set. The stored value may be null when
	 * the component has none.
	 */
	private HashMap<UUID, IChangeSetHandle> defaultCS;
	/**
	 * Keyed by change set item id, with the same keys as changesToCommit. The two maps are joined
	 * by key in commit().
	 */
	private HashMap<UUID, IChangeSetHandle> changeSetsToCommit;
	private HashMap<UUID, List<IConfigurationOp>> changesToCommit;
	/**
	 * Keyed by component item id. This holds the comment for the change set that commit() creates
	 * when no existing change set was found.
	 */
	private HashMap<UUID, String> changeSetComments;
	/**
	 * Keyed by component item id. These ops have no change set yet; commit() creates one change
	 * set per key.
	 */
	private HashMap<UUID, List<IConfigurationOp>> newChangesToCommit;

	/**
	 * Construct a conservative matching
	 * @param workspace
	 *            The workspace in which to match the change set and the components
	 * @param determinants
	 *            Collection that receives the fetched active change sets of the workspace.
	 *            If null, a new empty collection is used.
	 */
	public ChangeSetChooser (IWorkspaceConnection workspace, Collection<IAuditable> determinants)
	{
		this.workspace = workspace;
		if (determinants == null)
			this.determinants = new ArrayList<IAuditable>();
		else
			this.determinants = determinants;
		changeSetsToCommit = new HashMap<UUID, IChangeSetHandle>();
		changesToCommit = new HashMap<UUID, List<IConfigurationOp>>();
		changeSetComments = new HashMap<UUID, String>();
		newChangesToCommit = new HashMap<UUID, List<IConfigurationOp>>();
		openChangeSets = new HashMap<UUID, HashMap<UUID,IChangeSetHandle>>();
		defaultCS = new HashMap<UUID, IChangeSetHandle>();
	}
	
	/**
	 * Loads the open change sets and the current change set once per component. The guard is the
	 * openChangeSets entry, so a null current change set is cached too and never fetched again.
	 */
	private void init(final IComponentHandle component, IProgressMonitor progress) throws TeamRepositoryException
	{
		HashMap<UUID, IChangeSetHandle> openChangesForComponent = openChangeSets.get(component.getItemId());
		if (openChangesForComponent == null)
		{
			// A component with no active change sets gets an empty map, not null, so later calls
			// do not fetch again.
			openChangesForComponent = getOpenChangeSets(component, progress);
			openChangeSets.put(component.getItemId(), openChangesForComponent);
			defaultCS.put(component.getItemId(), workspace.getCurrentChangeSet(component));
		}
	}
	
	private HashMap<UUID, IChangeSetHandle> getOpenChangeSets(IComponentHandle component, IProgressMonitor progress) throws TeamRepositoryException
	{
		HashMap<UUID, IChangeSetHandle> result = new HashMap<UUID, IChangeSetHandle>();
		List activeCS = workspace.activeChangeSets(component);
		if (!activeCS.isEmpty())
		{
			List<IChangeSet> changeSets = workspace.teamRepository().itemManager().fetchCompleteItems(activeCS, 0, progress);
			// Every fetched change set is appended to determinants, once per component on its
			// first load.
			determinants.addAll(changeSets);
			for (IChangeSet changeSet : changeSets)
			{
				for (IChange change : changeSet.changes())
				{
					// If two active change sets change the same item, the one later in the fetched
					// list wins.
					result.put(change.item().getItemId(), changeSet);
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Compute the best change set for a given item.  
	 * If the preferredChangeSet is non-null, then return it. Otherwise consider the open change sets
	 * of the component that already contain a change to the item.
	 * If no open change is found, use the default change set
	 * @param component the component 
	 * @param changedItem the item in the local workspace
	 * @param preferredChangeSet the preferred changeset
	 * @return the changeset to commit, or null if none can be found
	 * @throws TeamRepositoryException 
	 */
	public IChangeSetHandle getBestChangeSet(IComponentHandle component, IVersionableHandle changedItem, IChangeSetHandle preferredChangeSet, IProgressMonitor progress) throws TeamRepositoryException
	{
		IChangeSetHandle result = preferredChangeSet;
		
		if (result == null) {
			init(component, progress);
			// The outer get is non-null here because init has just run for this component.
			result = openChangeSets.get(component.getItemId()).get(changedItem.getItemId());
			if (result == null) {
				result = defaultCS.get(component.getItemId());
			}
		}
		return result;
	}
	
	
	/**
	 * Find the appropriate changeset for the newChangeOperation and save it with
	 * the newChangeOperation for later use in the {@link #commit(IProgressMonitor)} method.
	 * @param component
	 * @param versionable
	 * @param newChangeOperation
	 * @param preferredChangeSet
	 * @param newChangeSetComment 
	 * @param progress 
	 * @throws TeamRepositoryException
	 */
	public void toCommit (IComponentHandle component, IVersionableHandle versionable, IConfigurationOp newChangeOperation, IChangeSetHandle preferredChangeSet, String newChangeSetComment, IProgressMonitor progress) throws TeamRepositoryException
	{
		List<IConfigurationOp> configurationOps;
		
		// This is null only when there is no preferred change set, no open change set touching the
		// item, and no current change set.
		IChangeSetHandle bestChangeSet = getBestChangeSet(component, versionable, preferredChangeSet, progress);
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
			// The last non-null comment given for a component wins. A null comment never erases an
			// earlier one.
			if (newChangeSetComment != null)
				changeSetComments.put(component.getItemId(), newChangeSetComment);
			configurationOps = newChangesToCommit.get(component.getItemId());
			if (configurationOps == null) {
				configurationOps = new ArrayList<IConfigurationOp>();
				newChangesToCommit.put(component.getItemId(), configurationOps);
			}
		}
		configurationOps.add(newChangeOperation);
	}
	
	/**
	 * Commit all the newChangeOperations and single component change sets that were previously computed by the
	 * {@link #toCommit(IComponentHandle, IVersionableHandle, IWorkspaceConnection.IConfigurationOp, IChangeSetHandle, String, IProgressMonitor)}
	 * method.
	 * @param monitor
	 * @throws TeamRepositoryException 
	 */
	public IUpdateReport commit(IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Ten units for each change set to create, plus 100 for the commit. For example, three
		// components needing new change sets gives 130.
		SubMonitor progress = SubMonitor.convert(monitor, 10*newChangesToCommit.size() + 100);
		for (Entry<UUID, List<IConfigurationOp>> entry : newChangesToCommit.entrySet()) {
			String csComment = changeSetComments.get(entry.getKey());
			if (csComment == null) {
				csComment = "";
			}
			// The change set is created from a handle built on the component id. An empty comment
			// is used when none was recorded.
			IChangeSetHandle cs = workspace.createChangeSet((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null), csComment, true, progress.newChild(10));
			changeSetsToCommit.put(cs.getItemId(), cs);
			changesToCommit.put(cs.getItemId(), entry.getValue());
		}
		// All pending state is emptied before workspace.commit runs. The chooser is then reusable,
		// but if the commit throws, the queued ops are not kept.
		newChangesToCommit.clear();
		changeSetComments.clear();
		// changeSets and ops are parallel lists: ops.get(i) is committed into changeSets.get(i).
		ArrayList<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>(changesToCommit.size());
		List<Collection<? extends IConfigurationOp>> ops = new ArrayList<Collection<? extends IConfigurationOp>>(changesToCommit.size());
		for (Entry<UUID, List<IConfigurationOp>> entry : changesToCommit.entrySet()) {
			IChangeSetHandle cs = changeSetsToCommit.get(entry.getKey());
			changeSets.add(cs);
			ops.add(entry.getValue());
		}
		changeSetsToCommit.clear();
		changesToCommit.clear();
		return workspace.commit(changeSets, ops, progress.newChild(100));
	}
}
