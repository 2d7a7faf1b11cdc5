/*
 * Returns a window of another query's results, chosen by position after the wrapped query runs
 * through QueryCache. Paging a page folds into one page over the same wrapped query, so nested
 * pages still share the base fetch.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A class to represent a page of a given query.
 */
public final class QueryPage extends AbstractQuery implements IQuery {

	private IQuery toWrap;
	private int start;
	private int length;

	/**
	 * Creates a new query page with the specified start and length.
	 */
	public QueryPage(IQuery toWrap, int start, int length) {
		this.start = start;
		this.length = length;
		this.toWrap = toWrap;
	}

	public IQuery getPage(int start, int length) {
		// Offsets are relative to this page and the length is clipped to what remains: with start
		// 10 and length 5, getPage(2, 10) gives start 12, length min(10, 3) = 3, and getPage(7, 3)
		// gives length 0, an empty page.
		return new QueryPage(toWrap, this.start + start, Math.min(length, Math.max(0, this.length - start)));
	}

	public boolean equals(Object obj) {
		if (obj instanceof QueryPage) {
			QueryPage page = (QueryPage) obj;
			if (page.start == this.start) {
				if (page.length == this.length) {
					if (page.toWrap.equals(this.toWrap)) {
						return true;
					} else {
						return false;
					}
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
		return this.start + this.toWrap.hashCode();
	}

	public List compute(IProgressMonitor mon) throws TeamRepositoryException {
		List unfiltered = QueryCache.execute(toWrap, mon);
		List filtered = new ArrayList();
		int counter = 0;
		// The whole base list is walked and positions start to start + length - 1 are kept; with
		// start 2 and length 3 that is items 2, 3 and 4, and a short base list yields a shorter
		// page.
		for (Iterator iter = unfiltered.iterator(); iter.hasNext();) {
			Object next = iter.next();
			if ((counter >= start) && (counter < start + length)) {
				filtered.add(next);
			}
			counter++;
		}
		return filtered;
	}

}
