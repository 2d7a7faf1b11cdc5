/*
 * Selects change sets in which some change leaves an item at one given state, for use with
 * FilteredQuery; equals and hashCode follow that state, so equal filters make equal cache keys in
 * QueryCache.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.rcp.common.collection.IFilter;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Iterator;
import java.util.List;

/**
 * A filter on change sets that returns true only if the change set contains
 * a particular version of an item as an after state.
 */
public class ChangeSetHasAfterStateFilter implements IFilter {

	private StateId afterState;

	public ChangeSetHasAfterStateFilter(StateId desiredState) {
		this.afterState = desiredState;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ChangeSetHasAfterStateFilter) {
			ChangeSetHasAfterStateFilter other = (ChangeSetHasAfterStateFilter) obj;
			return other.afterState.equals(afterState);
		} else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		return afterState.hashCode();
	}

	/**
	 * Walks the changes in order and stops at the first whose after state equals the wanted one;
	 * anything that is not an IChangeSet, or a change set with no changes, gives false.
	 */
	public boolean select(Object toTest) {
		if (toTest instanceof IChangeSet) {
			IChangeSet changeSet = (IChangeSet) toTest;
			List changes = changeSet.changes();
			for (Iterator iter = changes.iterator(); iter.hasNext();) {
				IChange next = (IChange) iter.next();
				StateId afterState = ChangeSetUtil.getAfterState(next);
				if (afterState.equals(this.afterState))
					return true;
			}
		}
		return false;
	}

}
