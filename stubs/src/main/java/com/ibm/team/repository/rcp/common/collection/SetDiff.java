// Stand-in for the repository rich client library: what was removed from and added to a set.
package com.ibm.team.repository.rcp.common.collection;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetDiff<T> {
	private final Set<T> removals;
	private final Set<T> additions;

	private SetDiff(Set<T> removals, Set<T> additions) {
		this.removals = removals;
		this.additions = additions;
	}

	public static <T> SetDiff<T> create(Set<T> removals, Set<T> additions) {
		return new SetDiff<>(removals, additions);
	}

	/** @return the elements only in before as removals, those only in after as additions */
	public static <T> SetDiff<T> computeDiff(Collection<T> before, Collection<T> after) {
		Set<T> removals = new LinkedHashSet<>(before);
		removals.removeAll(after);
		Set<T> additions = new LinkedHashSet<>(after);
		additions.removeAll(before);
		return new SetDiff<>(removals, additions);
	}

	public Set<T> getRemovals() {
		return removals;
	}

	public Set<T> getAdditions() {
		return additions;
	}

	public boolean isEmpty() {
		return removals.isEmpty() && additions.isEmpty();
	}
}
