/*
 * Turns repository change sets into ConfigurationChange models made of before and after file
 * states. Each entry point first gathers the before and after state ids of the relevant changes
 * and fetches them from the repository in one batch, with their links. It then walks each change
 * set again, turns each fetched state into a FileState through ClientFileStateFactory and pairs
 * the states into FileChanges. The models built per change set are keyed by change set id and can
 * be merged into one net change. getChangeForTarget narrows all of this to one item and returns
 * only that item's changes.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.StateNode;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.ItemWithLinks;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This class contains code to transform change sets into change models
 */

public class ClientConfigurationChangeFactory {

    /**
     * Same as the four-argument form with a null item filter, so it keeps every change whose item
     * appears among the fetched states.
     */
    public static Map<ItemId<IChangeSet>,ConfigurationChange> createChanges(
            ITeamRepository repository, Collection<IChangeSet> changeSetList,
            IProgressMonitor monitor) throws TeamRepositoryException {
    	
    	return createChanges(repository, changeSetList, null, monitor);
    }
    
    public static Map<ItemId<IChangeSet>,ConfigurationChange> createChanges(
    		ITeamRepository repository, Collection<IChangeSet> changeSetList,
    		List<String> changeItemIds,
    		IProgressMonitor monitor) throws TeamRepositoryException {
    	
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ITeamRepository repo = repository;
        progress.setWorkRemaining(changeSetList.size());
        
        // A set, so a state shared by several changes, for example two changes with the same
        // before state, is fetched only once.
        Set<StateId<IVersionable>> toFetch = new HashSet<StateId<IVersionable>>();
        for (IChangeSet nextChangeSet : changeSetList) {
            // loop over the change sets and build up a set of ids to fetch
            List<IChange> nextChanges = nextChangeSet.changes(); 
            for (IChange next : nextChanges) { 
                // Every before state is collected, not just the last merge state, because
                // createChange builds one FileChange for each before state.
                toFetch.addAll(ChangeSetUtil.getBeforeStates(next));
                toFetch.add(ChangeSetUtil.getAfterState(next));
            }
        }
        Map<ItemId<IChangeSet>,ConfigurationChange> result = new HashMap<ItemId<IChangeSet>,ConfigurationChange>();
        // One batched fetch covers all states of all change sets; createChange then only looks
        // states up in this result.
        FetchedItems<IVersionable> fetched = RepoFetcher.fetchItemsWithLinks(repository, toFetch, progress.newChild(50));
        for (IChangeSet nextChangeSet : changeSetList) {
            ConfigurationChange nextChange = createChange(fetched,repo,nextChangeSet,changeItemIds);
            // Keyed by the change set's item id, so if the same change set is listed twice, the
            // map keeps only the model built last.
            result.put(ItemId.forItem(nextChangeSet),nextChange);
        }
        return result; 
    }

    public static ConfigurationChange createChange(
            FetchedItems<IVersionable> versionables, ITeamRepository repo,
            IChangeSet changeSet) {
    	
    	// No item filter; behaves as if null were passed for changeItemIds.
    	return createChange(versionables, repo, changeSet, null);
    }
    
    /**
     * Builds the model for one change set from states that are already fetched. When changeItemIds
     * is not null, only changes whose item UUID value appears in that list are kept. A change is
     * also skipped when no fetched state id carries its item UUID.
     */
    public static ConfigurationChange createChange(
    		FetchedItems<IVersionable> versionables, ITeamRepository repo,
    		IChangeSet changeSet, List<String> changeItemIds) {
    	
        ConfigurationChange nextChange = new ConfigurationChange();
        ItemId<IComponent> component = ChangeSetUtil.getComponent(changeSet);
        List<IChange> nextChanges = changeSet.changes(); 
        for (IChange next : nextChanges) {

            // A change can have several before states; the last merge state
            // becomes the change, every other before state is added as a merge.

        	boolean found = false;
        	UUID affectedItem = next.item().getItemId();
            // The scan only needs one fetched state of the affected item. The filter test does not
            // depend on the state, so a filtered-out item makes every iteration continue and
            // leaves found false.
            for (StateId<IVersionable> versionable: versionables.keySet()){
            	if(!versionable.getItemUUID().equals(affectedItem)) continue;
            	if(changeItemIds!=null && !changeItemIds.contains(affectedItem.getUuidValue())) continue;
            	found=true;
            	break;
            }
            
            if(!found) continue;
           

            // The last merge state is the before state that becomes the plain change; its item
            // type and item id are also used for every other before state of this change.
            StateId<IVersionable> beforeState = ChangeSetUtil.getLastMergeState(next); 
            StateId<IVersionable> afterState = ChangeSetUtil.getAfterState(next);
            ItemWithLinks<IVersionable> afterVersionable = versionables.getItemWithLinks(afterState);
            // If the lookup gives null, for example for a state missing from the fetch,
            // ClientFileStateFactory.create yields a deleted state of that type.
            FileState after = ClientFileStateFactory.create(repo, afterState.getItemType(), afterVersionable);

            // Each before state is paired with the same after state. A change with before states A
            // and B, where B is the last merge state, gives A to after as a merge and B to after
            // as the change.
            for (StateId<IVersionable> nextBeforeState : ChangeSetUtil.getBeforeStates(next)) {
                ItemWithLinks<IVersionable> beforeVersionable = versionables.getItemWithLinks(nextBeforeState);
                FileState before = ClientFileStateFactory.create(repo, beforeState.getItemType(), beforeVersionable);
                // The change is identified by the last merge state's item id within this change
                // set's component.
                FileChange nextFileChange = new FileChange(before, after, SiloedItemId.create(beforeState.getItemId(), component));
                if (nextBeforeState.equals(beforeState)) {
                    nextChange.addChange(nextFileChange);
                } else {
                    nextChange.addMerge(nextFileChange);
                }
            }
        }
        return nextChange;
    }
    
    /**
     * Builds the models per change set with one shared fetch, then folds them into one net change
     * with ConfigurationChange.merge.
     */
    public static ConfigurationChange createChange(
            ITeamRepository repository, Collection<IChangeSet> changeSetList, List<String> changeItemIds,
            IProgressMonitor monitor) throws TeamRepositoryException {

        Collection<ConfigurationChange> individualChanges = createChanges(repository, changeSetList, changeItemIds, monitor).values();

        ConfigurationChange netChange = ConfigurationChange.merge(individualChanges);
        return netChange;
    }

    public static ConfigurationChange createChange(
            ITeamRepository repository, Collection<IChangeSet> changeSetList,
            IProgressMonitor monitor) throws TeamRepositoryException {

    	// No item filter; behaves as if null were passed for changeItemIds.
    	return createChange(repository, changeSetList,  null, monitor);
    }
    
    public static ConfigurationChange createChangeForHandles(ITeamRepository repo, List<ItemId<IChangeSet>> changeSetHandle,
    		List<String> changeItemIds,	IProgressMonitor monitor) throws TeamRepositoryException {
    	
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Change sets are fetched by handle using 10 of the 100 units, and the rest of the monitor
        // goes to building the change.
        Map<ItemId<IChangeSet>, IChangeSet> fetched =RepoFetcher.fetchCurrents(repo, changeSetHandle, true, progress.newChild(10));
        // The fetch result is a map, so the values are put back in the order of the given handle
        // list before the change is built.
        List<IChangeSet> ordered = CollectionUtil.reorderValues(fetched, changeSetHandle);
        return createChange(repo, ordered,changeItemIds, progress);
    }
    
    public static ConfigurationChange createChangeForHandles(ITeamRepository repo, List<ItemId<IChangeSet>> changeSetHandle,
    		IProgressMonitor monitor) throws TeamRepositoryException {
    	
    	return createChangeForHandles(repo, changeSetHandle, null, monitor);
    }
    
	/**
	 * Gets the changes from a change set list for the given target,
	 * combining the incoming changes and merges of its states.
	 */
	public static final List<FileChange> getChangeForTarget(ITeamRepository repository, List<IChangeSet> changeSetList, boolean getVersionIds,
			SubMonitor monitor, SiloedItemId<IVersionable> target) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor,100);
		ITeamRepository repo = repository;
		progress.setWorkRemaining(changeSetList.size());
		Set<StateId<IVersionable>> toFetch = new HashSet<StateId<IVersionable>>();
		for (IChangeSet nextChangeSet : changeSetList) {
			// loop over the change sets and build up a set of ids to fetch
			List<IChange> nextChanges = nextChangeSet.changes(); 
			for (IChange next : nextChanges) { 
				// Only changes to the target item have their states fetched; the build loop below
				// skips the other changes again.
				if(!target.getItemUUID().equals(next.item().getItemId())) continue;
				toFetch.addAll(ChangeSetUtil.getBeforeStates(next));
				toFetch.add(ChangeSetUtil.getAfterState(next));
			}
		}
		Map<ItemId<IChangeSet>,ConfigurationChange> result = new HashMap<ItemId<IChangeSet>,ConfigurationChange>();
		// Like createChanges, one batched fetch serves every change set in the list.
		FetchedItems<IVersionable> fetched = RepoFetcher.fetchItemsWithLinks(repository, toFetch, progress.newChild(40));
		for (IChangeSet nextChangeSet : changeSetList) {
			ConfigurationChange nextChange = new ConfigurationChange();
			ItemId<IComponent> component = ChangeSetUtil.getComponent(nextChangeSet);
			List<IChange> nextChanges = nextChangeSet.changes(); 
			// Each change set gets 10 units, split into two per change. For example, 3 changes
			// give 6 units, and each change to the target takes 1 for its after state and 1 shared
			// by all its before states.
			SubMonitor changeLoopMonitor = progress.newChild(10).setWorkRemaining(nextChanges.size()*2);
			for (IChange next : nextChanges) { 
				if(!target.getItemUUID().equals(next.item().getItemId())) continue;
				StateId<IVersionable> beforeState = ChangeSetUtil.getLastMergeState(next); 
				StateId<IVersionable> afterState = ChangeSetUtil.getAfterState(next);
				ItemWithLinks<IVersionable> afterVersionable = fetched.getItemWithLinks(afterState); 
				// getVersionIds is passed through so each FileState can carry short and long
				// version ids, which costs one more repository query per file state.
				FileState after = ClientFileStateFactory.create(repo, afterState.getItemType(), afterVersionable, getVersionIds, changeLoopMonitor.newChild(1));

				// The before-state child is divided again by the number of changes in the set, and
				// each before state takes one unit of it.
				SubMonitor stateLoopMonitor = changeLoopMonitor.newChild(1).setWorkRemaining(nextChanges.size());
				for (StateId<IVersionable> nextBeforeState : ChangeSetUtil.getBeforeStates(next)) {
					ItemWithLinks<IVersionable> beforeVersionable = fetched.getItemWithLinks(nextBeforeState);
					FileState before = ClientFileStateFactory.create(repo, beforeState.getItemType(), beforeVersionable, getVersionIds, stateLoopMonitor.newChild(1));
					FileChange nextFileChange = new FileChange(before, after,SiloedItemId.create(beforeState.getItemId(),component));
					if (nextBeforeState.equals(beforeState)) {
						nextChange.addChange(nextFileChange);
					} else {
						nextChange.addMerge(nextFileChange);
					}
				}
			}
			result.put(ItemId.forItem(nextChangeSet),nextChange);
		}		
		Map<ItemId<IChangeSet>,ConfigurationChange> changesBySet = result;
		Collection<ConfigurationChange> individualChanges = changesBySet.values();
		ConfigurationChange combinedChange = new ConfigurationChange();
		for (ConfigurationChange nextConfig : individualChanges) {
			// Each model's state graph is scanned, and only nodes whose state belongs to the
			// target contribute. Their active incoming changes and their merges are copied into
			// one combined model.
			for (StateNode next : nextConfig.getStateGraph().values()) {
				if(!next.getState().getStateId().getItemUUID().equals(target.getItemUUID())) continue;
				
				for (FileChange nextChange : next.getActiveIncoming()) {
					combinedChange.addChange(nextChange);
				}
				for (FileChange nextMerge : next.getMerges()) {
					combinedChange.addMerge(nextMerge);
				}
			}
		}
		ConfigurationChange netChange = combinedChange;
		// The result is the combined model's change list for the target alone.
		return netChange.getChanges(target);
	}
}
