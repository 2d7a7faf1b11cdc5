/*
 * Builds and queries a two-sided comparison of component histories, made of an incoming fragment
 * and an outgoing fragment. Each fragment records which components exist on only one side and, for
 * components on both sides, how their change sets and baselines differ. There are three ways to
 * build a report. generateSyncReport fetches change sets by id and wraps them. compare either asks
 * the server to compare two history references and converts the answer through createFrom, or it
 * walks each component's item contexts and compares them locally. The query methods select from or
 * merge the two fragments according to a FlowType. Equality and hashing use only the two
 * fragments.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.era.EraSyncReport;
import com.ibm.team.filesystem.client.internal.era.EraSyncReportFragment;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.RepositoryNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SnapshotSyncReport {

    /**
     * In reports built by compare and createFrom, this holds the fragment for the second or remote
     * side, which carries that side's repository and name.
     */
    private SnapshotSyncReportFragment incoming;
    /**
     * In reports built by compare and createFrom, this holds the fragment for the first or local
     * side.
     */
    private SnapshotSyncReportFragment outgoing;

    public SnapshotSyncReport(SnapshotSyncReportFragment incoming, SnapshotSyncReportFragment outgoing) {
        this.incoming = incoming;
        this.outgoing = outgoing;
    }

    public SnapshotSyncReportFragment getIncoming() {
        return incoming;
    }

    public SnapshotSyncReportFragment getOutgoing() {
        return outgoing;
    }

    /**
     * Incoming is scanned for every flow except Outgoing, and outgoing for every flow except
     * Incoming, so Both scans the two. A component whose fragment is empty is skipped. A component
     * modified on both sides appears once because the result is a set.
     */
    public Set<ItemId<IComponent>> getModifiedComponents(FlowType flowType) {
        HashSet<ItemId<IComponent>> result = NewCollection.hashSet();
        if (flowType != FlowType.Outgoing) {
            for (Entry<ItemId<IComponent>, ComponentSyncReportFragment> next : incoming.getComponentModifications().entrySet()) {
                if (!next.getValue().isEmpty()) {
                    result.add(next.getKey());
                }
            }
        }
        if (flowType != FlowType.Incoming) {
            for (Entry<ItemId<IComponent>, ComponentSyncReportFragment> next : outgoing.getComponentModifications().entrySet()) {
                if (!next.getValue().isEmpty()) {
                    result.add(next.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Groups component changes by repository so a caller can act per server. When only one
     * fragment has a repository, or both have the same one, every change is keyed by it. When both
     * are null, the key is null.
     */
    public Map<ITeamRepository, SetDiff<ItemId<IComponent>>> getComponentChangesPerRepo(FlowType flowType) {
    	Map<ITeamRepository, SetDiff<ItemId<IComponent>>> result = new HashMap<ITeamRepository, SetDiff<ItemId<IComponent>>>();

        ITeamRepository repository;
        if (incoming.getRepository() == null) {
        	repository = outgoing.getRepository();
        } else if (outgoing.getRepository() == null) {
        	repository = incoming.getRepository();
        } else if (outgoing.getRepository().equals(incoming.getRepository())) {
        	repository =incoming.getRepository(); 
        } else {
        	repository = null;
        }
		// This branch is reached only when both repositories are non-null and unequal, because a
		// single null one was replaced by the other above. For Both it then stores each side's
		// single-flow changes under its own repository instead of the merged view.
		if (repository == null && (incoming.getRepository() != null || outgoing.getRepository() != null)) {
			//Incoming and outgoing repositories differ
			if (flowType == FlowType.Incoming || flowType == FlowType.Both) {
				result.put(incoming.getRepository(), getComponentChanges(FlowType.Incoming));
			}
			if (flowType == FlowType.Outgoing || flowType == FlowType.Both) {
				result.put(outgoing.getRepository(), getComponentChanges(FlowType.Outgoing));
			}
		} else {
			// Here the merged or single-flow view from getComponentChanges is stored under the one
			// chosen repository, which may be null.
			result.put(repository, getComponentChanges(flowType));
		}
		return result;
	}

    /**
     * Incoming and Outgoing return a fragment's own diff unchanged. Any other flow merges the two
     * from the outgoing side's point of view.
     */
    public SetDiff<ItemId<IComponent>> getComponentChanges(FlowType flowType) {
        if (flowType == FlowType.Incoming) {
            return incoming.getComponentChanges();
        } else if (flowType == FlowType.Outgoing) {
            return outgoing.getComponentChanges();
        }

        // The incoming diff is mirrored while merging: its removals become additions and its
        // additions become removals. Example: component A exists only locally, so the incoming
        // diff lists A as a removal, and component B was added in the outgoing diff. The merged
        // additions are then {A, B}.
        Set<ItemId<IComponent>> outgoingAdditions = new HashSet<ItemId<IComponent>>();
        Set<ItemId<IComponent>> outgoingRemovals = new HashSet<ItemId<IComponent>>();
        SetDiff<ItemId<IComponent>> incomingChanges = incoming.getComponentChanges();
        SetDiff<ItemId<IComponent>> outgoingChanges = outgoing.getComponentChanges();
        outgoingAdditions.addAll(incomingChanges.getRemovals());
        outgoingRemovals.addAll(incomingChanges.getAdditions());
        outgoingAdditions.addAll(outgoingChanges.getAdditions());
        outgoingRemovals.addAll(outgoingChanges.getRemovals());
        // The removals set is passed first, in the same order createFrom uses when it passes
        // componentsOnlyInLocal first for the remote fragment.
        return SetDiff.create(outgoingRemovals, outgoingAdditions);
    }

    /**
     * Only Incoming selects the incoming fragment, so Both falls through to the outgoing one.
     */
    public SnapshotSyncReportFragment get(FlowType type) {
        if (type == FlowType.Incoming) {
            return getIncoming();
        } else {
            return getOutgoing();
        }
    }

    /**
     * This is the union of both fragments' affected components, and a component affected on both
     * sides appears once.
     */
    public Set<ItemId<IComponent>> getAffectedComponents() {
        HashSet<ItemId<IComponent>> result = NewCollection.hashSet();
        result.addAll(incoming.getAffectedComponents());
        result.addAll(outgoing.getAffectedComponents());
        return result;
    }

    /**
     * Compute the sync report between the two sets of change sets.
     * 
     * @param repo The repository from which the ChangeSet can be fetched
     * @param incomingChangeSets All incoming change sets to be synced
     * @param outgoingChangeSets All outgoing change sets to be synced
     * @param monitor The progress monitor
     * @return The computed sync report
     * @throws TeamRepositoryException
     */
    public static SnapshotSyncReport generateSyncReport(ITeamRepository repo, List<ItemId<IChangeSet>> incomingChangeSets,      		
            List<ItemId<IChangeSet>> outgoingChangeSets, IProgressMonitor monitor) throws TeamRepositoryException {

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Both id lists are turned into locators against the same repository namespace, so equal
        // ids from the two lists compare equal in the set below.
        List<ItemLocator<IChangeSet>> incomingChangeSetIds = ItemLocator.idsToLocators(RepositoryNamespace.create(repo), incomingChangeSets);
        List<ItemLocator<IChangeSet>> outgoingChangeSetIds = ItemLocator.idsToLocators(RepositoryNamespace.create(repo), outgoingChangeSets);
        // A change set listed on both sides is fetched only once, because the locators are pooled
        // in one set before the single fetch call.
        Set<ItemLocator<IChangeSet>> changeSetsToFetch = NewCollection.hashSet();
        changeSetsToFetch.addAll(incomingChangeSetIds);
        changeSetsToFetch.addAll(outgoingChangeSetIds);
        Map<ItemLocator<IChangeSet>, IChangeSet> changeSets = ItemFetcher.fetchCurrents(changeSetsToFetch, false, progress.newChild(10));
        
        // Each fragment is built from the shared fetch result, taken through that side's own
        // locator list, so the incoming and outgoing fragments each see only their own change
        // sets.
        SnapshotSyncReportFragment incomingReport = SnapshotSyncReportFragment.createFromChangeSets(CollectionUtil.reorderValues(changeSets, incomingChangeSetIds));
        SnapshotSyncReportFragment outgoingReport = SnapshotSyncReportFragment.createFromChangeSets(CollectionUtil.reorderValues(changeSets, outgoingChangeSetIds));
        return new SnapshotSyncReport(incomingReport, outgoingReport);
    }
    
    /**
     * Two snapshots count as directly comparable only when both have a history reference and they
     * either share a repository id or the second one is a WorkspaceSnapshot. A missing reference
     * returns false before either repository is touched.
     */
    private static boolean areSnapshotsDirectlyComparable(ISnapshot snapshot1, ISnapshot snapshot2) {
		IHistoryReference reference1 = snapshot1.getHistoryReference();
		IHistoryReference reference2 = snapshot2.getHistoryReference();
    	if (reference1 == null || reference2 == null) {
    		return false;
    	}
    	ITeamRepository sourceRepo = snapshot1.getRepository();
    	ITeamRepository targetRepo = snapshot2.getRepository();
        if (sourceRepo.getId().equals(targetRepo.getId())) {
        	return true;
        }
    	if (snapshot2 instanceof WorkspaceSnapshot) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * This returns true when either argument is a BaselineSetSnapshot, whichever order they come
     * in.
     */
    private static boolean shouldHideEmptyBases (ISnapshot snapshot1, ISnapshot snapshot2) {
    	if ((snapshot1 instanceof BaselineSetSnapshot) || (snapshot2 instanceof BaselineSetSnapshot)) {
			return true; //Only show non empty baselines if comparing baseline set to baseline
		} 
    	return false; 
    }
    
    /**
     * Compute the sync report between the two snapshots.
     * 
     * @param snapshot1
     * @param snapshot2
     * @param componentHandles The components to compare
     * @param monitor The progress monitor
     * @return The computed sync report
     * @throws TeamRepositoryException
     */
    public static SnapshotSyncReport compare(ISnapshot snapshot1, ISnapshot snapshot2, List<? extends IComponentHandle> componentHandles, IProgressMonitor monitor) throws TeamRepositoryException {
    	// Comparable snapshots are compared on the server through compareHistories, using the
    	// source repository's workspace manager. Other pairs fall through to the
    	// component-by-component comparison below.
    	if (areSnapshotsDirectlyComparable(snapshot1, snapshot2)) {
			IHistoryReference reference1 = snapshot1.getHistoryReference();
			IHistoryReference reference2 = snapshot2.getHistoryReference();
			// The flags start at 1. Bit 0x200 is OR-ed in when shouldHideEmptyBases holds, and bit
			// 0x80 when a component list is given. With both, the value is 0x281.
			int compareFlags = 1;
			if (shouldHideEmptyBases(snapshot1, snapshot2)) {
				compareFlags |= 0x200;
			}
	        // Despite its name, this list carries a copy of the caller's component list when one
	        // is given, and an empty list otherwise.
	        List<IComponentHandle> excludedComponents = null;
	        if(componentHandles==null){
	            excludedComponents = Collections.emptyList();
	        } else {
		        compareFlags |= 0x80;
	        	excludedComponents = new ArrayList<IComponentHandle>(componentHandles);
	        } 
	        ITeamRepository sourceRepo = snapshot1.getRepository();
	        ITeamRepository targetRepo = snapshot2.getRepository();
	        
			IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(sourceRepo);
			IChangeHistorySyncReport syncReport = wm.compareHistories(reference1, reference2, compareFlags, excludedComponents, monitor);
			// The resolver maps a repository id back to one of the two snapshots' repositories and
			// returns null for any other id. createFrom uses its default, the source repository,
			// as the local fragment's repository.
			IRepositoryResolver repoResolver = new IRepositoryResolver() {

				@Override
				public ITeamRepository getRepoFor(String repositoryURI, UUID repositoryId) throws TeamRepositoryException {
					if (repositoryId.equals(sourceRepo.getId())) {
						return sourceRepo;
					}
					
					if (repositoryId.equals(targetRepo.getId())) {
						return targetRepo;
					}
					return null;
				}

				@Override
				public ITeamRepository getDefaultRepository() {
					return sourceRepo;
				}
			};
			return SnapshotSyncReport.createFrom(syncReport, repoResolver, snapshot1.getName(), snapshot2.getName());
    	}
    	// In this fallback path the monitor is split 20 and 20 for loading contexts and 40 for the
    	// per-component loop.
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	Map<ItemId<IComponent>, IItemContext> otherContexts = snapshot2.getContexts(progress.newChild(20));
    	Map<ItemId<IComponent>, IItemContext> localContexts = snapshot1.getContexts(progress.newChild(20));
    	Set<ItemId<IComponent>> allComponents = NewCollection.hashSet();
    	// The caller's handles are matched by item UUID against the components present in either
    	// snapshot. Listed components that neither snapshot contains are dropped, and with no list
    	// every component from both sides is compared.
    	if (componentHandles != null) {
    		Set<UUID> set = new HashSet<UUID>();
    		for (IComponentHandle componentHandle : componentHandles) {
				set.add(componentHandle.getItemId());
			}
    		for (ItemId<IComponent> component : otherContexts.keySet()) {
				if (set.contains(component.getItemUUID())) {
					allComponents.add(component);
				}
			}
    		for (ItemId<IComponent> component : localContexts.keySet()) {
				if (set.contains(component.getItemUUID())) {
					allComponents.add(component);
				}
			}
    	} else {
    		allComponents.addAll(otherContexts.keySet());
    		allComponents.addAll(localContexts.keySet());
    	}
    	
    	Set<ItemId<IComponent>> componentsOnlyInRemote = NewCollection.hashSet();
    	Set<ItemId<IComponent>> componentsOnlyInLocal = NewCollection.hashSet();
    	Map<ItemId<IComponent>, ComponentSyncReportFragment> incomingFragments = NewCollection.hashMap();
    	Map<ItemId<IComponent>, ComponentSyncReportFragment> outgoingFragments = NewCollection.hashMap();

    	// Each component gets one unit of loop progress. That unit is split 25 and 25 for loading
    	// each side's change sets and 50 for the comparison.
    	SubMonitor loopProgress = progress.newChild(40).setWorkRemaining(allComponents.size());
    	for (ItemId<IComponent> next : allComponents) {
    		SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100); 
    		IItemContext localContext = localContexts.get(next);
    		// A component present on only one side is recorded for the add/remove diff. It gets no
    		// per-component fragment, since there is nothing to compare it against.
    		if (localContext == null) { 
    			// Components only in remote
    			componentsOnlyInRemote.add(next);
    			continue;
    		}
    		IItemContext otherContext = otherContexts.get(next);
    		if (otherContext == null) {
    			// Components only in the local
    			componentsOnlyInLocal.add(next);
    			continue;
    		}
    		try {
    			EraDescriptor localChangeSets = localContext.getChangeSets(iterationProgress.newChild(25));
    			EraDescriptor remoteChangeSets = otherContext.getChangeSets(iterationProgress.newChild(25));
    			// The local descriptor is the receiver, so the era report's incoming part
    			// describes what the other snapshot has, and its outgoing part what the local one
    			// has.
    			EraSyncReport syncReport = localChangeSets.compare(remoteChangeSets, iterationProgress.newChild(50));
    			incomingFragments.put(next, ComponentSyncReportFragment.createFrom(syncReport.getIncoming()));
    			outgoingFragments.put(next, ComponentSyncReportFragment.createFrom(syncReport.getOutgoing()));
    		} catch (PermissionDeniedException e) {
    			continue;
    		}
    	}
    	// This path has no baseline information, so both fragments get an empty basis map. The
    	// remote fragment takes snapshot2's repository and name and becomes the incoming side.
    	SnapshotSyncReportFragment remoteFragment = new SnapshotSyncReportFragment(SetDiff.create(
    			componentsOnlyInLocal, componentsOnlyInRemote), incomingFragments, Collections.<ItemId<IComponent>, ItemId<IBaseline>> emptyMap(), snapshot2.getRepository(), snapshot2.getName());
    	SnapshotSyncReportFragment localFragment = new SnapshotSyncReportFragment(SetDiff.create(
    			componentsOnlyInRemote, componentsOnlyInLocal), outgoingFragments, Collections.<ItemId<IComponent>, ItemId<IBaseline>> emptyMap(), snapshot1.getRepository(), snapshot1.getName());
    	
    	
    	return new SnapshotSyncReport(remoteFragment, localFragment);
    }
    
	/**
	 * This delegates with no context names, so both fragments are created with null names.
	 */
	public static SnapshotSyncReport createFrom(IChangeHistorySyncReport syncReport, IRepositoryResolver resolver) {
		return createFrom(syncReport, resolver, null, null);
    }

    public static SnapshotSyncReport createFrom(IChangeHistorySyncReport syncReport, IRepositoryResolver resolver, String localContextName, String remoteContextName) {
        List<ItemId<IComponent>> localComponents = ItemLists.handlesToIds(syncReport.localComponents());
        List<ItemId<IComponent>> remoteComponents = ItemLists.handlesToIds(syncReport.remoteComponents());
        // The code treats the diff's removals as components only in the local list and its
        // additions as components only in the remote list.
        SetDiff<ItemId<IComponent>> componentDiff = SetDiff.computeDiff(localComponents, remoteComponents);
        Set<ItemId<IComponent>> componentsOnlyInLocal = componentDiff.getRemovals();
        Set<ItemId<IComponent>> componentsOnlyInRemote = componentDiff.getAdditions();

        // The incoming fragment takes its basis map from the remote bases, and the outgoing
        // fragment from the local bases.
        Map<ItemId<IComponent>, ItemId<IBaseline>> incomingBaselines = getBasisMap(syncReport.remoteBases());
        Map<ItemId<IComponent>, ItemId<IBaseline>> outgoingBaselines = getBasisMap(syncReport.localBases());

        Map<ItemId<IComponent>, ComponentSyncReportFragment> incomingReports = NewCollection.hashMap();
        // The local list is iterated while local-only components are skipped, so incoming
        // fragments are built only for components present on both sides.
        for (Iterator<ItemId<IComponent>> iterator = localComponents.iterator(); iterator.hasNext();) {
            ItemId<IComponent> localComponent = iterator.next();
            if (componentsOnlyInLocal.contains(localComponent)) {
                continue;
            }
            IComponentHandle componentHandle = (IComponentHandle) localComponent.toHandle();
            // A missing common baseline becomes the null baseline ItemId rather than null, so the
            // fragment always receives a value.
            ItemId<IBaseline> commonBaseline = getBaselineHandle(syncReport.commonBaseline(componentHandle));
            List<ItemId<IBaseline>> differentBaselines = ItemLists.handlesToIds(syncReport.incomingBaselines(componentHandle));
            List<ItemId<IChangeSet>> incomingAfterBasis = ItemLists.handlesToIds(syncReport.incomingChangeSetsAfterBasis(componentHandle));
            List<ItemId<IChangeSet>> allIncomingChangeSets = ItemLists.handlesToIds(syncReport.incomingChangeSets(componentHandle));
            incomingReports.put(localComponent, new ComponentSyncReportFragment(differentBaselines, commonBaseline,  new EraSyncReportFragment(incomingAfterBasis), allIncomingChangeSets));
        }

        Map<ItemId<IComponent>, ComponentSyncReportFragment> outgoingReports = NewCollection.hashMap();
        // The remote list is iterated while remote-only components are skipped, so this loop
        // covers the same shared components as the incoming loop, this time with outgoing data.
        for (Iterator<ItemId<IComponent>> iterator = remoteComponents.iterator(); iterator.hasNext();) {
            ItemId<IComponent> remoteComponent = iterator.next();
            if (componentsOnlyInRemote.contains(remoteComponent)) {
                continue;
            }
            IComponentHandle componentHandle = (IComponentHandle) remoteComponent.toHandle();
            ItemId<IBaseline> commonBaseline = getBaselineHandle(syncReport.commonBaseline(componentHandle));
            List<ItemId<IBaseline>> differentBaselines = ItemLists.handlesToIds(syncReport.outgoingBaselines(componentHandle));
            List<ItemId<IChangeSet>> outgoingChangeSets = ItemLists.handlesToIds(syncReport.outgoingChangeSetsAfterBasis(componentHandle));
            List<ItemId<IChangeSet>> allOutgoingChangeSets = ItemLists.handlesToIds(syncReport.outgoingChangeSets(componentHandle));
            outgoingReports.put(remoteComponent, new ComponentSyncReportFragment(differentBaselines, commonBaseline, new EraSyncReportFragment(outgoingChangeSets), allOutgoingChangeSets));
        }
        // The remote repository is looked up by id only, with a null URI. A missing descriptor, a
        // null resolver or a failed lookup leaves it null, and the report is still built.
        IRepositoryDescriptor remoteRepositoryInfo = syncReport.getRemoteRepositoryInfo();
        ITeamRepository remoteRepo = null;
        if (remoteRepositoryInfo != null && resolver != null) {
        	try {
        		remoteRepo = resolver.getRepoFor(null, remoteRepositoryInfo.getRepositoryId());
			} catch (TeamRepositoryException e) {
			}
        }
        SnapshotSyncReportFragment remoteFragment = new SnapshotSyncReportFragment(SetDiff.create(
                componentsOnlyInLocal, componentsOnlyInRemote), incomingReports, incomingBaselines, remoteRepo, remoteContextName);

        // The local fragment's repository is the resolver's default. Without a resolver it is
        // null, which getComponentChangesPerRepo then uses as its map key.
        ITeamRepository localRepo = resolver != null ? resolver.getDefaultRepository() : null;
        SnapshotSyncReportFragment localFragment = new SnapshotSyncReportFragment(SetDiff.create(
                componentsOnlyInRemote, componentsOnlyInLocal), outgoingReports, outgoingBaselines, localRepo, localContextName);

        return new SnapshotSyncReport(remoteFragment, localFragment);

    }
    
    /**
     * This converts an optional baseline handle, mapping null to the null baseline ItemId for
     * IBaseline.ITEM_TYPE.
     */
    private static ItemId<IBaseline> getBaselineHandle(IBaselineHandle commonBaseline) {
        if (commonBaseline == null) {
            return ItemId.getNullItem(IBaseline.ITEM_TYPE);
        }
        return ItemId.create(commonBaseline);
    }

    /**
     * Despite the parameter name, this is also used for the local bases. Each component handle
     * becomes an ItemId key, so handles that yield the same ItemId overwrite one another and the
     * last entry iterated wins.
     */
    private static Map<ItemId<IComponent>, ItemId<IBaseline>> getBasisMap(Map<IComponentHandle, IBaselineHandle> remoteBases) {
        Map<ItemId<IComponent>, ItemId<IBaseline>> result = NewCollection.hashMap();
        for (Entry<IComponentHandle, IBaselineHandle> nextEntry : remoteBases.entrySet()) {
            result.put(new ItemId<IComponent>(nextEntry.getKey()), new ItemId<IBaseline>(nextEntry.getValue()));
        }
        return result;
    }

    /**
     * The fragment hash codes are combined with the usual 31-multiplier scheme, with a null
     * fragment counting as 0. Example: hash codes 1 and 2 give 31 × (31 × 1 + 1) + 2 = 994.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((incoming == null) ? 0 : incoming.hashCode());
        result = prime * result + ((outgoing == null) ? 0 : outgoing.hashCode());
        return result;
    }

    /**
     * Only objects of exactly the same class can be equal. Each fragment must then match, with two
     * null fragments also counting as a match, which keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SnapshotSyncReport other = (SnapshotSyncReport) obj;
        if (incoming == null) {
            if (other.incoming != null) return false;
        } else if (!incoming.equals(other.incoming)) return false;
        if (outgoing == null) {
            if (other.outgoing != null) return false;
        } else if (!outgoing.equals(other.outgoing)) return false;
        return true;
    }
}
