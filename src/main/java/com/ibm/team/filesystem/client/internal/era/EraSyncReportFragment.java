package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A small fragment of an EraSyncReport that relates to a single component in a
 * workspace.
 */
public class EraSyncReportFragment {

	private List<ItemId<IChangeSet>> changeSets;
	private Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeStates;
	private Set<ItemId<IChangeSet>> closes;

	private EraSyncReportFragment() {
		super();
		changeSets = Collections.emptyList();
		activeChangeStates = Collections.emptyMap();
		closes = Collections.emptySet();
	}
	/**
	 * Shared instance built by the private constructor, so every fragment it hands out holds the
	 * same immutable empty collections.
	 */
	private static EraSyncReportFragment emptyReport = new EraSyncReportFragment();

	/**
	 * Only the list is kept; active states and closes are immutable empty collections. The list is
	 * stored as given, not copied.
	 */
	public EraSyncReportFragment(List<ItemId<IChangeSet>> changeSets) {
		this.changeSets = changeSets;
		this.activeChangeStates = Collections.emptyMap();
		this.closes = Collections.emptySet();
	}

	/**
	 * All three collections are stored as given. Passing null leaves isEmpty and getAfterStates to
	 * fail, although equals and hashCode tolerate null.
	 */
	public EraSyncReportFragment(List<ItemId<IChangeSet>> changeSets,
			Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeStates,
			Set<ItemId<IChangeSet>> closes) {
		super();
		this.changeSets = changeSets;
		this.activeChangeStates = activeChangeStates;
		this.closes = closes;
	}

	/**
	 * Get the change sets that contain all of the changes included in this
	 * report fragment.
	 * 
	 * @return the non-missing change sets
	 */
	public List<ItemId<IChangeSet>> getChangeSets() {
		return changeSets;
	}

	/**
	 * Get the state ids of the active change sets that included (but did not
	 * close) in this report fragment.
	 * 
	 * @return the active change sets
	 */
	public Map<ItemId<IChangeSet>, StateId<IChangeSet>> getActiveChangeStates() {
		return activeChangeStates;
	}

	/**
	 * Get the change sets that were included in this report fragment but
	 * represents change sets that have subsequently been closed and are not
	 * included in the outgoing change sets.
	 * 
	 * @return the set of change sets that are now closed
	 */
	public Set<ItemId<IChangeSet>> getCloses() {
		return closes;
	}

	/**
	 * Uses the same three fields as equals, so equal fragments hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((activeChangeStates == null) ? 0 : activeChangeStates
						.hashCode());
		result = prime * result
				+ ((changeSets == null) ? 0 : changeSets.hashCode());
		result = prime * result + ((closes == null) ? 0 : closes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EraSyncReportFragment other = (EraSyncReportFragment) obj;
		if (activeChangeStates == null) {
			if (other.activeChangeStates != null)
				return false;
		} else if (!activeChangeStates.equals(other.activeChangeStates))
			return false;
		if (changeSets == null) {
			if (other.changeSets != null)
				return false;
		} else if (!changeSets.equals(other.changeSets))
			return false;
		if (closes == null) {
			if (other.closes != null)
				return false;
		} else if (!closes.equals(other.closes))
			return false;
		return true;
	}

	/**
	 * Get the empty sync report.
	 * 
	 * @return the empty report
	 */
	public static EraSyncReportFragment emptyReport() {
		return emptyReport;
	}

	/**
	 * A fragment is empty only when all three collections are empty; a fragment with closes alone
	 * is not empty.
	 */
	public boolean isEmpty() {
		if (activeChangeStates.isEmpty() && closes.isEmpty()
				&& changeSets.isEmpty())
			return true;
		return false;
	}

	public Set<StateId<IVersionable>> getAfterStates(
			ITeamRepository repo, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Change sets with a recorded active state are fetched at that exact state, so they are
		// removed from the set fetched at their current state; a change set never appears in both
		// fetches. Any key of the active map that is absent from the change set list is still
		// fetched through the second call.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// fetch the change sets that may still be active and combine with the
		// rest
		Set<ItemId<IChangeSet>> inactiveChangeSets = new HashSet<ItemId<IChangeSet>>();
		inactiveChangeSets.addAll(getChangeSets());
		inactiveChangeSets.removeAll(getActiveChangeStates().keySet());
		Map<ItemId<IChangeSet>, IChangeSet> fetched = RepoFetcher
				.fetchCurrents(repo, inactiveChangeSets, progress.newChild(50));
		Map<StateId<IChangeSet>, IChangeSet> fetchedActive = RepoFetcher
				.fetchItems(repo, getActiveChangeStates().values(),
						progress.newChild(50));
		// The result is a set, so an after state produced by more than one change, or by a change
		// set seen twice, counts once. Each monitor child gets half of the 100 units.
		List<IChangeSet> changeSets = new ArrayList<IChangeSet>();
		changeSets.addAll(fetched.values());
		changeSets.addAll(fetchedActive.values());
		HashSet<StateId<IVersionable>> afterStates = new HashSet<StateId<IVersionable>>();
		for (IChangeSet next : changeSets) {
			for (IChange nextChange : next.changes()) {
				afterStates.add(ChangeSetUtil.getAfterState(nextChange));
			}
		}
		return afterStates;
	}

}
