/*
 * Selects change sets in which some change lists one given state among its before states, the
 * counterpart of the after-state filter; the state also drives equals and hashCode, so equal
 * filters reach the same QueryCache entry.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.rcp.common.collection.IFilter;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A filter on change sets that returns true only if the change set contains
 * a particular version of an item as a before state.
 */
public class ChangeSetHasBeforeStateFilter implements IFilter {

	private StateId beforeState;

	public ChangeSetHasBeforeStateFilter(StateId desiredState) {
		this.beforeState = desiredState;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ChangeSetHasBeforeStateFilter) {
			ChangeSetHasBeforeStateFilter other = (ChangeSetHasBeforeStateFilter) obj;
			return other.beforeState.equals(beforeState);
		} else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		return beforeState.hashCode();
	}

	public boolean select(Object toTest) {
		if (toTest instanceof IChangeSet) {
			IChangeSet changeSet = (IChangeSet) toTest;
			List changes = changeSet.changes();
			for (Iterator iter = changes.iterator(); iter.hasNext();) {
				IChange next = (IChange) iter.next();
				// A change may have several before states, so the wanted state is looked up in the
				// collection rather than compared once; the first match returns true, and
				// non-change-sets or empty change sets give false.
				Collection beforeStates = ChangeSetUtil.getBeforeStates(next);
				if (beforeStates.contains(beforeState))
					return true;
			}
		}
		return false;
	}

}
