// Stand-in for the repository client library: counters of a repository's service calls and item cache.
package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IItemType;

import java.lang.reflect.Method;

/**
 * Changes are told as property change events of type "com.ibm.team.repository.PropertySet" to the
 * listeners of the categories "com.ibm.team.repository.statistics.serviceMethod" (object: the
 * method, property "serviceMethodElapsedTime"), "serviceMethodCallCount" (property of that name)
 * and "com.ibm.team.repository.statistics.itemType" (object: the item type).
 */
public interface IStatistics extends IEventSource {
	ITeamRepository teamRepository();

	long getServiceMethodCallCount(Method method);

	long getServiceMethodRetryCount(Method method);

	/** @return the milliseconds spent in calls of the method */
	long getServiceMethodElapsedTime(Method method);

	long getTotalServiceCallCount();

	long getTotalServiceRetryCount();

	long getTotalServiceElapsedTime();

	long getItemTypeCacheHits(IItemType itemType);

	long getItemTypeCacheMisses(IItemType itemType);

	long getItemTypeCacheRefreshes(IItemType itemType);

	/** @return the number of shared items of the type */
	long getItemTypeCacheCount(IItemType itemType);

	/** @return the number of shared states of the type; the cache keeps one per item */
	long getItemTypeCacheSize(IItemType itemType);

	long getTotalCacheCount();

	long getTotalCacheSize();
}
