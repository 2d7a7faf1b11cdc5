// Stand-in for the repository client library: counts a repository's service calls and item cache use, and tells listeners.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IItemType;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Statistics extends EventSource implements IStatistics {
	private static final String PROPERTY_SET = "com.ibm.team.repository.PropertySet"; //$NON-NLS-1$
	private static final String SERVICE_METHOD = "com.ibm.team.repository.statistics.serviceMethod"; //$NON-NLS-1$
	private static final String ITEM_TYPE = "com.ibm.team.repository.statistics.itemType"; //$NON-NLS-1$
	private static final String CALL_COUNT = "serviceMethodCallCount"; //$NON-NLS-1$

	/** Indexes of the counters kept per method and per item type. */
	private static final int CALLS = 0, RETRIES = 1, ELAPSED = 2, HITS = 0, MISSES = 1, REFRESHES = 2;

	private final TeamRepository repository;
	private final Map<Method, long[]> methods = new ConcurrentHashMap<>();
	private final Map<IItemType, long[]> itemTypes = new ConcurrentHashMap<>();

	public Statistics(TeamRepository repository) {
		this.repository = repository;
	}

	public ITeamRepository teamRepository() {
		return repository;
	}

	/** Counts a call of a service method that took the given milliseconds. */
	public void recordServiceCall(Method method, long elapsed, boolean retried) {
		long[] counts = methods.computeIfAbsent(method, m -> new long[3]);
		long calls, time;
		synchronized (counts) {
			calls = ++counts[CALLS];
			counts[RETRIES] += retried ? 1 : 0;
			time = counts[ELAPSED] += elapsed;
		}
		queueEvent(SERVICE_METHOD, new PropertyChangeEvent(this, PROPERTY_SET, method, "serviceMethodElapsedTime", time - elapsed, time)); //$NON-NLS-1$
		queueEvent(CALL_COUNT, new PropertyChangeEvent(this, PROPERTY_SET, method, CALL_COUNT, calls - 1, calls));
	}

	/** Counts a look-up of the item cache: a hit, a miss or a refresh. */
	void recordCacheUse(IItemType itemType, boolean hit, boolean refresh) {
		long[] counts = itemTypes.computeIfAbsent(itemType, t -> new long[3]);
		int index = refresh ? REFRESHES : hit ? HITS : MISSES;
		long value;
		synchronized (counts) {
			value = ++counts[index];
		}
		queueEvent(ITEM_TYPE, new PropertyChangeEvent(this, PROPERTY_SET, itemType, refresh ? "itemTypeCacheRefreshes" : hit ? "itemTypeCacheHits" : "itemTypeCacheMisses", value - 1, value)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static long get(Map<?, long[]> map, Object key, int index) {
		long[] counts = map.get(key);
		if (counts == null) {
			return 0;
		}
		synchronized (counts) {
			return counts[index];
		}
	}

	private long total(int index) {
		long total = 0;
		for (Method method : methods.keySet()) {
			total += get(methods, method, index);
		}
		return total;
	}

	public long getServiceMethodCallCount(Method method) {
		return get(methods, method, CALLS);
	}

	public long getServiceMethodRetryCount(Method method) {
		return get(methods, method, RETRIES);
	}

	public long getServiceMethodElapsedTime(Method method) {
		return get(methods, method, ELAPSED);
	}

	public long getTotalServiceCallCount() {
		return total(CALLS);
	}

	public long getTotalServiceRetryCount() {
		return total(RETRIES);
	}

	public long getTotalServiceElapsedTime() {
		return total(ELAPSED);
	}

	public long getItemTypeCacheHits(IItemType itemType) {
		return get(itemTypes, itemType, HITS);
	}

	public long getItemTypeCacheMisses(IItemType itemType) {
		return get(itemTypes, itemType, MISSES);
	}

	public long getItemTypeCacheRefreshes(IItemType itemType) {
		return get(itemTypes, itemType, REFRESHES);
	}

	public long getItemTypeCacheCount(IItemType itemType) {
		return repository.itemManager().sharedItemCount(itemType);
	}

	public long getItemTypeCacheSize(IItemType itemType) {
		return getItemTypeCacheCount(itemType);
	}

	public long getTotalCacheCount() {
		return repository.itemManager().sharedItemCount(null);
	}

	public long getTotalCacheSize() {
		return getTotalCacheCount();
	}
}
