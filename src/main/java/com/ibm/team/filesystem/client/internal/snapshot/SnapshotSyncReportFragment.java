package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.era.EraSyncReportFragment;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One side (incoming or outgoing) of a snapshot sync report: the components added or removed,
 * the changes per component present on both sides, and the baselines of that side, together with
 * the repository and name of the snapshot the side comes from.
 */
public class SnapshotSyncReportFragment {

	private final SetDiff<ItemId<IComponent>> componentChanges;
	private final Map<ItemId<IComponent>, ComponentSyncReportFragment> componentModifications;
	private final Map<ItemId<IComponent>, ItemId<IBaseline>> baselines;
	private final ITeamRepository repository;
	private final String contextName;

	public SnapshotSyncReportFragment(SetDiff<ItemId<IComponent>> componentChanges,
			Map<ItemId<IComponent>, ComponentSyncReportFragment> componentModifications, Map<ItemId<IComponent>, ItemId<IBaseline>> baselines,
			ITeamRepository repository, String contextName) {
		this.componentChanges = componentChanges;
		// The maps and the diff are held as given, not copied, so changes by the caller show in
		// this fragment.
		this.componentModifications = componentModifications;
		this.baselines = baselines;
		this.repository = repository;
		this.contextName = contextName;
	}

	/**
	 * A side made of change sets only: they are grouped by component, keeping their order. The
	 * repository is the one the change sets came from (none for an empty list).
	 */
	public static SnapshotSyncReportFragment createFromChangeSets(Collection<? extends IChangeSet> changeSets) {
		Map<ItemId<IComponent>, List<ItemId<IChangeSet>>> byComponent = new LinkedHashMap<ItemId<IComponent>, List<ItemId<IChangeSet>>>();
		ITeamRepository repository = null;
		for (IChangeSet changeSet : changeSets) {
			// The repository comes from the first change set whose origin is a team repository.
			// Later origins are not checked. The repository stays null when no origin is a team
			// repository.
			if (repository == null && changeSet.getOrigin() instanceof ITeamRepository)
				repository = (ITeamRepository) changeSet.getOrigin();
			// Components keep the order they first appear in, and each component's change sets
			// keep their input order. For example, A in c1, B in c2, C in c1 gives c1: [A, C], c2:
			// [B].
			byComponent.computeIfAbsent(new ItemId<IComponent>(changeSet.getComponent()), c -> new ArrayList<ItemId<IChangeSet>>())
					.add(ItemId.forItem(changeSet));
		}
		Map<ItemId<IComponent>, ComponentSyncReportFragment> modifications = new LinkedHashMap<ItemId<IComponent>, ComponentSyncReportFragment>();
		for (Map.Entry<ItemId<IComponent>, List<ItemId<IChangeSet>>> entry : byComponent.entrySet())
			modifications.put(entry.getKey(), ComponentSyncReportFragment.createFrom(new EraSyncReportFragment(entry.getValue())));
		// A side built this way has no added or removed components, no baselines and no context
		// name.
		return new SnapshotSyncReportFragment(SetDiff.create(Collections.<ItemId<IComponent>> emptySet(), Collections.<ItemId<IComponent>> emptySet()),
				modifications, Collections.<ItemId<IComponent>, ItemId<IBaseline>> emptyMap(), repository, null);
	}

	public ITeamRepository getRepository() {
		return repository;
	}

	public SetDiff<ItemId<IComponent>> getComponentChanges() {
		return componentChanges;
	}

	public Map<ItemId<IComponent>, ComponentSyncReportFragment> getComponentModifications() {
		return componentModifications;
	}

	/**
	 * The components added or removed, and those present on both sides with a change.
	 */
	public Set<ItemId<IComponent>> getAffectedComponents() {
		// A hash set, so the order is lost. A component that is both added and modified appears
		// once.
		Set<ItemId<IComponent>> result = new HashSet<ItemId<IComponent>>();
		result.addAll(componentChanges.getAdditions());
		result.addAll(componentChanges.getRemovals());
		for (Map.Entry<ItemId<IComponent>, ComponentSyncReportFragment> entry : componentModifications.entrySet()) {
			// Components whose fragment is empty are left out, even though they have an entry.
			if (!entry.getValue().isEmpty())
				result.add(entry.getKey());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The repository is left out of the hash while equals compares it. This is allowed, since
		// equal fragments still hash alike.
		return Objects.hash(componentChanges, componentModifications, baselines, contextName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SnapshotSyncReportFragment))
			return false;
		SnapshotSyncReportFragment other = (SnapshotSyncReportFragment) obj;
		return Objects.equals(componentChanges, other.componentChanges) && Objects.equals(componentModifications, other.componentModifications)
				&& Objects.equals(baselines, other.baselines) && Objects.equals(repository, other.repository)
				&& Objects.equals(contextName, other.contextName);
	}
}
