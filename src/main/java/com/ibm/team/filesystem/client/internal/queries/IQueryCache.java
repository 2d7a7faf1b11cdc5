package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An interface describing the methods offered by a query cache.  As well
 * as caching results, the cache queues up and executes queries, making sure
 * that only one instance of a query is run at a time.
 */
public interface IQueryCache {

	/**
	 * Execute the passed query and return the results.
	 * 
	 * @param query The query to run.
	 * @param mon The progress monitor to use, may be null.
	 * @return The results.
	 * @throws TeamRepositoryException If execution fails.
	 */
	public List compute(IQuery query, IProgressMonitor mon) throws TeamRepositoryException;

	/**
	 * Flush a particular query from the cache if it exists.
	 * 
	 * @param toFlush The query to flush.
	 */
	public void flush(IQuery toFlush);

	/**
	 * Flush the entire cache.
	 */
	public void flushAll();

}
