/*
 * Builds the queries callers need for an item's change sets. Each call makes a new query object,
 * and reuse comes from QueryCache matching equal queries.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

/**
 * A utility class to get instances of the required queries.
 */
public class QueryPool {

	/**
	 * Prevent instantiation.
	 */
	private QueryPool() {
		// Do nothing.
	}

	public static IQuery getChangeSetsForItemQuery(ITeamRepository repo, ItemId itemId) {
		return new ChangeSetsForItemQuery(repo, itemId);
	}

	/**
	 * Fetches all change sets for the state's item, then keeps those producing this exact state;
	 * the before-state variant below wraps an equal base query, so both share one cached fetch.
	 */
	public static IQuery getChangeSetsContainingAfterState(ITeamRepository repo, StateId itemState) {
		return new FilteredQuery(getChangeSetsForItemQuery(repo, itemState.getItemId()), new ChangeSetHasAfterStateFilter(itemState));
	}

	public static IQuery getChangeSetsContainingBeforeState(ITeamRepository repo, StateId itemState) {
		return new FilteredQuery(getChangeSetsForItemQuery(repo, itemState.getItemId()), new ChangeSetHasBeforeStateFilter(itemState));
	}

	public static IQuery getIntermediateChangeSetsForItemQuery(ITeamRepository repo, ItemId itemId) {
		return new ChangeSetsForItemQuery(repo, itemId, true);
	}

}
