/*
 * Wraps another query and keeps only the results a filter accepts, in their original order. The
 * wrapped query runs through QueryCache, so several filtered queries over the same base share one
 * fetch; equals and hashCode combine both parts so the filtered result is itself cacheable.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.IFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A wrapper query that executes another query, then performs filtering
 * on the results.
 */
public final class FilteredQuery extends AbstractQuery {

	private IQuery toFilter;
	private IFilter toApply;

	public FilteredQuery(IQuery toFilter, IFilter toApply) {
		this.toFilter = toFilter;
		this.toApply = toApply;
	}

	public boolean equals(Object obj) {
		if (obj instanceof FilteredQuery) {
			FilteredQuery fq = (FilteredQuery) obj;
			if (fq.toApply.equals(this.toApply)) {
				if (fq.toFilter.equals(this.toFilter)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		return toFilter.hashCode() + toApply.hashCode();
	}
	
	/**
	 * An empty base result gives an empty list; a new list is always built, so the cached base
	 * list is left untouched.
	 */
	public List compute(IProgressMonitor mon) throws TeamRepositoryException {
		List unfiltered = QueryCache.execute(toFilter, mon);
		ArrayList filtered = new ArrayList();
		for (Iterator iter = unfiltered.iterator(); iter.hasNext();) {
			Object next = iter.next();
			if (toApply.select(next)) {
				filtered.add(next);
			}
		}
		return filtered;
	}

}
