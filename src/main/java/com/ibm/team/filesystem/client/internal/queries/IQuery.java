package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An interface for queries.
 */
public interface IQuery {

	/**
	 * Execute the query and return the results.
	 * 
	 * @param mon The progress monitor to use.  May be null, but do expect 
	 * exceptions.
	 * @return The fetched items.
	 * @throws TeamRepositoryException If a communications error happens.
	 */
	public List compute(IProgressMonitor mon) throws TeamRepositoryException;

	/**
	 * Get an page query of this query.  The returned query, when run will
	 * return only the "page".  A page starting at <code>start</code> and
	 * running to <code>start + length</code>.  Page queries run over
	 * the results of calling compute() on the "parent" query.
	 * 
	 * @param start The start index (inclusive).
	 * @param length The length.
	 * @return The new query, which, if executed will obtain a subset of 
	 * the items in this query.
	 */
	public IQuery getPage(int start, int length);

}
