package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.filesystem.client.internal.namespace.impl.MruCache;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A class to handle caching of queries.
 */
public class QueryCache implements IQueryCache {

	private static QueryCache queryCache = new QueryCache();

	private MruCache cache = new MruCache();

	/**
	 * The lock is per entry, so different queries compute in parallel while duplicate requests for
	 * one query wait and reuse the result.
	 */
	private static final class CacheEntry {
		List result;

		/**
		 * Get the result for this query.
		 * 
		 * @param query The query to execute.
		 * @param mon The progress monitor to use.  May be null.
		 * @return The result of the query.
		 * @throws TeamRepositoryException To communicate any failure.
		 */
		public synchronized List getResult(IQuery query, IProgressMonitor mon) throws TeamRepositoryException {
			// A failed compute leaves result null, so the next call retries. A null list returned
			// by compute is never cached.
			if (result != null) {
				return result;
			} else {
				result = query.compute(mon);
				return result;
			}
		}

	}

	/**
	 * Execute the passed query and return the results.
	 * 
	 * @param toExecute The query to run.
	 * @param mon The progress monitor to use.  May be null.
	 * @return The list of results.
	 * @throws TeamRepositoryException If there is a communications error, or
	 * if the query did not contain enough information to run.
	 */
	public static List execute(IQuery toExecute, IProgressMonitor mon) throws TeamRepositoryException {
		return getDefault().compute(toExecute, mon);
	}

	/**
	 * Get the shared query cache.
	 * 
	 * @return The cache.
	 */
	public static QueryCache getDefault() {
		return queryCache;
	}

	/**
	 * Execute the passed query.
	 * 
	 * @param query The query to execute.
	 * @param mon The progress monitor to use.  May be null.
	 * @return The results of the query.
	 * @throws TeamRepositoryException If there is a communications error or
	 * if not enough information was provided to the query to run.
	 */
	public List compute(IQuery query, IProgressMonitor mon) throws TeamRepositoryException {
		// The map lock is held only for lookup and insert, never during the slow compute.
		CacheEntry result;
		synchronized (cache) {
			result = (CacheEntry) cache.get(query);
			if (result == null) {
				result = new CacheEntry();
				cache.put(query, result);
			}
		}
		// Results are kept until flushed or evicted by the MRU cache. Callers share the same list
		// instance.
		return result.getResult(query, mon);
	}

	/**
	 * Remove a given query from the cache.
	 * 
	 * @param toFlush The query to flush.
	 */
	public void flush(IQuery toFlush) {
		synchronized (cache) {
			cache.remove(toFlush);
		}

	}

	/**
	 * Flush the entire cache.
	 */
	public void flushAll() {
		synchronized (cache) {
			cache.clear();
		}

	}

}
