/*
 * Keeps one process-wide model that listens to each team repository's statistics object, records
 * which service methods and item types have been reported, and returns figures for them measured
 * from a baseline taken at the last reset. The repository service drives addedRepository and
 * removedRepository, which add or drop a RepoStats entry keyed by the repository's IStatistics and
 * hook this object to its service-method and item-type events. handleEvents fills the nested maps
 * lazily, tracks the longest elapsed span seen per method and passes each event on to this model's
 * own listeners when any exist. The accessors subtract stored baselines from the cumulative
 * counters read live from IStatistics, so the reset actions record new baselines (and clear worst
 * times) instead of clearing the counters. The table methods turn those figures into strings,
 * dividing times by 1000.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.IItemType;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends EventSource so statistics events can be queued again to this model's own listeners; the
 * two listener interfaces bring in statistics events and repository add/remove notices.
 */
@SuppressWarnings("deprecation")
public class MetronomeModel extends EventSource implements IListener, ITeamRepositoryService.IRepositoryServiceListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor and init have finished.
     */
    private static volatile MetronomeModel INSTANCE;

    public static MetronomeModel getInstance() {

        if (INSTANCE == null) {
            synchronized (MetronomeModel.class) {
                if (INSTANCE == null) {
                    // init runs before the instance is published, so no caller sees a model whose
                    // existing repositories are not yet registered.
                    MetronomeModel result = new MetronomeModel();
                    result.init();
                    INSTANCE = result;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Adds the repository to the model if the model has already been created.
     * 
     * @param repository
     * @return the given repository
     */
    public static ITeamRepository watch(ITeamRepository repository) {
        // A null repository is passed straight back without touching the model.
        if (repository == null) {
            return null;
        }
        synchronized (MetronomeModel.class) {
            // Before the model exists nothing is recorded; when getInstance later runs, init
            // registers whatever the repository service lists at that moment.
            if (INSTANCE == null) {
                return repository;
            }
            // Locking on the class means this waits for a getInstance that is still building the
            // model.
            INSTANCE.addedRepository(repository);
            return repository;
        }
    }

    /**
     * Per-repository state: services keyed by the declaring class of each reported method, item
     * types reported so far, and baselines of the repository-wide totals taken at the last
     * service-method reset (0 until then).
     */
    private class RepoStats {
        final ConcurrentHashMap<Class<?>, ServiceStats> services;
        final ConcurrentHashMap<IItemType, ItemTypeStats> itemTypes;

        long totalCallCountWhenLastReset;
        long totalRetryCountWhenLastReset;
        long totalElapsedTimeWhenLastReset;

        RepoStats() {
            services = new ConcurrentHashMap<Class<?>, ServiceStats>();
            itemTypes = new ConcurrentHashMap<IItemType, ItemTypeStats>();
            totalCallCountWhenLastReset = 0L;
            totalRetryCountWhenLastReset = 0L;
            totalElapsedTimeWhenLastReset = 0L;
        }
    }

    private class ServiceStats {
        final ConcurrentHashMap<Method, MethodStats> methods;

        ServiceStats() {
            methods = new ConcurrentHashMap<Method, MethodStats>();
        }
    }

    /**
     * Baselines of one method's cumulative call, retry and elapsed counters; the worst time is
     * atomic so the compare-and-set loop in handleEvents can raise it without a lock.
     */
    private class MethodStats {
        final Method method;
        long callCountWhenLastReset;
        long retryCountWhenLastReset;
        long elapsedTimeWhenLastReset;
        final AtomicLong worstElapsedTimeSoFar;

        MethodStats(Method method) {
            this.method = method;
            this.callCountWhenLastReset = 0L;
            this.retryCountWhenLastReset = 0L;
            this.elapsedTimeWhenLastReset = 0L;
            this.worstElapsedTimeSoFar = new AtomicLong(0L);
        }
    }

    /**
     * Baselines of one item type's cumulative cache hit, miss and refresh counts, set by
     * resetItemTypeStats.
     */
    private class ItemTypeStats {
        final IItemType itemType;
        long cacheHitsWhenLastReset;
        long cacheMissesWhenLastReset;
        long cacheRefreshesWhenLastReset;

        ItemTypeStats(IItemType itemType) {
            this.itemType = itemType;
            this.cacheHitsWhenLastReset = 0L;
            this.cacheMissesWhenLastReset = 0L;
            this.cacheRefreshesWhenLastReset = 0L;
        }
    }

    /**
     * Keyed by the repository's IStatistics, not the repository, because handleEvents only has the
     * event source to find the entry.
     */
    private final ConcurrentHashMap<IStatistics, RepoStats> repoStatistics;

    private MetronomeModel() {
        super();
        repoStatistics = new ConcurrentHashMap<IStatistics, RepoStats>();
    }

    private void init() {
        // The listener is registered before the current repositories are listed so one added in
        // between is not missed; a repository seen twice is harmless because addedRepository adds
        // only once.
        ITeamRepositoryService rs = TeamPlatform.getTeamRepositoryService();
        rs.addRepositoryServiceListener(this);
        ITeamRepository[] repo = rs.getTeamRepositories();
        for (int i = 0; i < repo.length; i++) {
            addedRepository(repo[i]);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.client.ITeamRepositoryService.IRepositoryServiceListener#addedRepository(com.ibm.team.repository.client.ITeamRepository)
     */
    @Override
    public void addedRepository(ITeamRepository repository) {
        // Force MetronomeEventModel to get created before we process any statistics events.
        MetronomeEventModel.addRepositoryToInstance(repository);

        // containsKey is a cheap check; putIfAbsent below settles any race between threads adding
        // the same repository.
        IStatistics stats = repository.statistics();
        if (!repoStatistics.containsKey(stats)) {
            RepoStats rs = new RepoStats();
            // Only the thread that wins the putIfAbsent registers the listeners.
            if (repoStatistics.putIfAbsent(stats, rs) == null) {
                // These two event kinds feed the Method branch and the IItemType branch of
                // handleEvents.
                stats.addGenericListener("com.ibm.team.repository.statistics.serviceMethod", this); //$NON-NLS-1$
                stats.addGenericListener("com.ibm.team.repository.statistics.itemType", this); //$NON-NLS-1$
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.client.ITeamRepositoryService.IRepositoryServiceListener#removedRepository(com.ibm.team.repository.client.ITeamRepository)
     */
    @Override
    public void removedRepository(ITeamRepository repository) {
        IStatistics stats = repository.statistics();
        // Listeners are removed only when an entry was actually present; afterwards handleEvents
        // skips this source and the accessors return 0 or empty arrays.
        RepoStats rs = repoStatistics.remove(stats);
        if (rs != null) {
            stats.removeGenericListener("com.ibm.team.repository.statistics.serviceMethod", this); //$NON-NLS-1$
            stats.removeGenericListener("com.ibm.team.repository.statistics.itemType", this); //$NON-NLS-1$
        }
    }

    /**
     * Handles statistics events.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void handleEvents(List events) {
        // The raw list's elements are treated as IPropertyChangeEvent; another element type would
        // fail the cast.
        Iterator<IPropertyChangeEvent> it = events.iterator();
        while (it.hasNext()) {
            IPropertyChangeEvent event = it.next();
            // The source is the IStatistics that fired; events from a repository with no entry,
            // such as a removed one, are skipped.
            IStatistics stats = (IStatistics)event.getEventSource();
            RepoStats rs = repoStatistics.get(stats);
            if (rs == null)
                continue;

            Object obj = event.getObject();
            if (obj instanceof Method) {
                Method method = (Method)obj;
                // Methods are grouped by declaring class, the same key getServices and getMethods
                // use.
                Class<?> service = method.getDeclaringClass();
                ConcurrentHashMap<Class<?>, ServiceStats> services = rs.services;
                ServiceStats ss = services.get(service);
                if (ss == null) {
                    ss = new ServiceStats();
                    // putIfAbsent makes concurrent first events for one service share a single
                    // entry, keeping whichever was stored first.
                    ServiceStats old = services.putIfAbsent(service, ss);
                    if (old != null) {
                        ss = old;
                    }
                }

                ConcurrentHashMap<Method, MethodStats> methods = ss.methods;
                MethodStats ms = methods.get(method);
                if (ms == null) {
                    ms = new MethodStats(method);
                    MethodStats old = methods.putIfAbsent(method, ms);
                    if (old != null) {
                        ms = old;
                    }
                }

                //calculate the difference between the old and new time value passed
                //as part of the event and update the ms worstElapsedTimeSoFar
                //if the method took longer to run.
                Long timeBefore = (Long)event.getOldValue();
                // Both values must be non-null Longs, since unboxing null would throw.
                Long timeAfter = (Long)event.getNewValue();
                // The elapsed span is new minus old, e.g. old 1500 and new 1740 give 240.
                long elapsedTime = timeAfter - timeBefore;

                long worstSoFar;
                // Retry until the stored worst is at least the new span or the compare-and-set
                // succeeds; a failed set means another thread changed it first. With worst 200, a
                // span of 240 stores 240, while 150 exits without writing.
                do {
                    worstSoFar = ms.worstElapsedTimeSoFar.get();
                } while (worstSoFar < elapsedTime && !ms.worstElapsedTimeSoFar.compareAndSet(worstSoFar, elapsedTime));
            } else if (obj instanceof IItemType) {
                IItemType itemType = (IItemType)obj;
                ConcurrentHashMap<IItemType, ItemTypeStats> itemTypes = rs.itemTypes;
                // Item-type events only make sure an entry exists; the counts themselves are read
                // live from IStatistics later.
                if (!itemTypes.containsKey(itemType)) {
                    ItemTypeStats itemTypeStats = new ItemTypeStats(itemType);
                    itemTypes.putIfAbsent(itemType, itemTypeStats);
                }
            }

            // Every event from a tracked repository is queued, whatever its object type, but only
            // when this model has generic listeners.
            if (hasGenericListeners()) {
                queueEvent(event);
            }
        }
    }

    //=========================================================================
    // Convenience accessors for metronome
    //=========================================================================

    public Class<?>[] getServices(IStatistics statistics) {
        // An unknown statistics object yields an empty array rather than null.
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return new Class<?>[0];
        }
        // The array is a snapshot of the services reported so far, in no set order.
        Set<Class<?>> services = rs.services.keySet();
        return services.toArray(new Class<?>[services.size()]);
    }

    public Method[] getMethods(IStatistics statistics, Class<?> service) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return new Method[0];
        }

        // The service must be one returned by getServices for the same statistics, since its entry
        // is dereferenced directly.
        ServiceStats ss = rs.services.get(service);
        Set<Method> methods = ss.methods.keySet();
        return methods.toArray(new Method[methods.size()]);
    }

    public IItemType[] getItemTypes(IStatistics statistics) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return new IItemType[0];
        }

        Set<IItemType> itemTypes = rs.itemTypes.keySet();
        return itemTypes.toArray(new IItemType[itemTypes.size()]);
    }

    //=========================================================================
    // Metronome trim table
    //=========================================================================

    /**
     * Returns an array containing strings describing the name, count,
     * seconds, time ratio, average, worst and full name for a particular service.
     */
    public String[] getServiceData(IStatistics statistics, Class<?> service) {
        // Times are divided by 1000.0, turning milliseconds into seconds, e.g. 2500 becomes "2.5";
        // the ratio stays a whole percentage.
        long serviceCallCount = getServiceCallCount(statistics, service);
        double serviceElapstedTime = getServiceElapsedTime(statistics, service) / 1000.0;
        long serviceTimeRatio = getServiceTimeRatio(statistics, service);
        double serviceAverageTime = getServiceAverageTime(statistics, service) / 1000.0;
        double serviceWorstTime = getServiceWorstTime(statistics, service) / 1000.0;

        return new String[] {
            getServiceName(service),
            Long.toString(serviceCallCount),
            Double.toString(serviceElapstedTime),
            Long.toString(serviceTimeRatio),
            Double.toString(serviceAverageTime),
            Double.toString(serviceWorstTime),
            getFullServiceName(service)
        };
    }

    /**
     * Returns an array containing strings describing the name, count,
     * seconds, time ratio, average, worst and full name for a particular method.
     */
    public String[] getMethodData(IStatistics statistics, Class<?> service, Method method) {

        // Same seven columns as getServiceData, computed for one method.
        return new String[] {
            getMethodName(method),
            Long.toString(getMethodCallCount(statistics, service, method)),
            Double.toString(getMethodElapsedTime(statistics, service, method) / 1000.0),
            Long.toString(getMethodTimeRatio(statistics, service, method)),
            Double.toString(getMethodAverageTime(statistics, service, method) / 1000.0),
            Double.toString(getMethodWorstTime(statistics, service, method) / 1000.0),
            getFullMethodName(method)
        };
    }

    /**
     * Returns an array containing strings describing the name, count, size,
     * size ratio, hit count, miss count, and refresh count for a particular item
     * type.
     */
    public String[] getItemTypeData(IStatistics statistics, IItemType itemType) {

        // Count and size are absolute cache figures, while hits, misses and refreshes are counted
        // since the last item-type reset.
        return new String[] {
            getItemTypeName(itemType),
            Long.toString(getItemCount(statistics, itemType)),
            Long.toString(getItemSize(statistics, itemType)),
            Long.toString(getItemSizeRatio(statistics, itemType)),
            Long.toString(getItemHits(statistics, itemType)),
            Long.toString(getItemMisses(statistics, itemType)),
            Long.toString(getItemRefreshes(statistics, itemType))
        };
    }

    //=========================================================================
    // Accessors
    //=========================================================================

    public String getMethodName(Method method) {
        return method.getName();
    }

    public String getFullMethodName(Method method) {
        // Uses the declaring class, e.g. pkg.IService plus fetch gives "pkg.IService.fetch".
        return method.getDeclaringClass().getName() + "." + method.getName(); //$NON-NLS-1$
    }

    public String getServiceName(Class<?> service) {
        String fullServiceName = getFullServiceName(service);
        // With no dot lastIndexOf gives -1, so the whole name is kept; "pkg.Outer$Inner" becomes
        // "Outer$Inner".
        return fullServiceName.substring(fullServiceName.lastIndexOf('.') + 1);
    }

    private String getFullServiceName(Class<?> service) {
        return service.getName();
    }

    public long getServiceCallCount(IStatistics statistics, Class<?> service) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        // Sums per-method counts since reset; only methods already reported in events contribute.
        long count = 0L;
        ServiceStats ss = rs.services.get(service);
        for (Iterator<MethodStats> it = ss.methods.values().iterator(); it.hasNext();) {
            MethodStats ms = it.next();
            count += getMethodCallCount(statistics, ms);
        }
        return count;
    }

    public long getServiceRetryCount(IStatistics statistics, Class<?> service) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        // Retries are summed the same way as calls, each relative to its method's baseline.
        long count = 0L;
        ServiceStats ss = rs.services.get(service);
        for (Iterator<MethodStats> it = ss.methods.values().iterator(); it.hasNext();) {
            MethodStats ms = it.next();
            count += getMethodRetryCount(statistics, ms);
        }
        return count;
    }

    public long getServiceElapsedTime(IStatistics statistics, Class<?> service) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        // Sum of each method's elapsed time since its baseline, in the same unit as IStatistics
        // reports.
        long count = 0L;
        ServiceStats ss = rs.services.get(service);
        for (Iterator<MethodStats> it = ss.methods.values().iterator(); it.hasNext();) {
            MethodStats ms = it.next();
            count += getMethodElapsedTime(statistics, ms);
        }
        return count;
    }

    public long getServiceTimeRatio(IStatistics statistics, Class<?> service) {
        // Percentage of the repository's elapsed time since reset, rounded: 300 of 1200 gives 25.
        // A total of 0 makes the double division NaN or Infinity, which Math.round maps to 0 or
        // Long.MAX_VALUE.
        return Math.round((double) getServiceElapsedTime(statistics, service) / getTotalElapsedTime(statistics) * 100.0);
    }

    private double getServiceAverageTime(IStatistics statistics, Class<?> service) {
        // Mean time per call rounded to whole units, e.g. 1000 over 3 calls gives 333; zero calls
        // follows the same NaN or Infinity rounding.
        return Math.round((double) getServiceElapsedTime(statistics, service) / getServiceCallCount(statistics, service));
    }

    /**
     * Returns the worst time for a method within the service.
     */
    public long getServiceWorstTime(IStatistics statistics, Class<?> service) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ServiceStats ss = rs.services.get(service);

        // Starts at Long.MIN_VALUE so any method's value replaces it; it is returned unchanged
        // only when the service has no method entries.
        long worstSoFar = Long.MIN_VALUE;
        for (Iterator<MethodStats> it = ss.methods.values().iterator(); it.hasNext();) {
            MethodStats ms = it.next();
            long value = ms.worstElapsedTimeSoFar.get();
            if (worstSoFar < value) {
                worstSoFar = value;
            }
        }
        return worstSoFar;
    }

    /**
     * Service and method must already have entries for this statistics object, since both lookups
     * are dereferenced directly.
     */
    public long getMethodCallCount(IStatistics statistics, Class<?> service, Method method) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ServiceStats ss = rs.services.get(service);
        MethodStats ms = ss.methods.get(method);
        return getMethodCallCount(statistics, ms);
    }

    public long getMethodRetryCount(IStatistics statistics, Class<?> service, Method method) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ServiceStats ss = rs.services.get(service);
        MethodStats ms = ss.methods.get(method);
        return getMethodRetryCount(statistics, ms);
    }

    private long getMethodCallCount(IStatistics statistics, MethodStats ms) {
        // Live cumulative count minus the baseline: 57 now and 50 at reset give 7. Methods first
        // reported after a reset keep a 0 baseline and so show their full count.
        return statistics.getServiceMethodCallCount(ms.method) - ms.callCountWhenLastReset;
    }

    private long getMethodRetryCount(IStatistics statistics, MethodStats ms) {
        // Same baseline subtraction as the call count, for retries.
        return statistics.getServiceMethodRetryCount(ms.method) - ms.retryCountWhenLastReset;
    }

    public long getMethodElapsedTime(IStatistics statistics, Class<?> service, Method method) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ServiceStats ss = rs.services.get(service);
        MethodStats ms = ss.methods.get(method);
        return getMethodElapsedTime(statistics, ms);
    }

    private long getMethodElapsedTime(IStatistics statistics, MethodStats ms) {
        // Same baseline subtraction, applied to elapsed time.
        return statistics.getServiceMethodElapsedTime(ms.method) - ms.elapsedTimeWhenLastReset;
    }

    private long getMethodTimeRatio(IStatistics statistics, Class<?> service, Method method) {
        // This method's share of the repository total since reset, rounded the same way as
        // getServiceTimeRatio.
        return Math.round((double) getMethodElapsedTime(statistics, service, method) / getTotalElapsedTime(statistics) * 100.0);
    }

    private double getMethodAverageTime(IStatistics statistics, Class<?> service, Method method) {
        // Rounded mean time per call for this method since reset, with the same zero-call rounding
        // as the service average.
        return Math.round((double) getMethodElapsedTime(statistics, service, method) / getMethodCallCount(statistics, service, method));
    }

    public long getMethodWorstTime(IStatistics statistics, Class<?> service, Method method) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ServiceStats ss = rs.services.get(service);
        MethodStats ms = ss.methods.get(method);
        // Not baseline-relative: the worst time is set to 0 on reset, so it covers only events
        // since then.
        return ms.worstElapsedTimeSoFar.get();
    }

    public String getItemTypeName(IItemType itemType) {
        // Namespace URI and name joined by "#".
        return itemType.getNamespaceURI() + "#" + itemType.getName(); //$NON-NLS-1$
    }

    public long getItemCount(IStatistics statistics, IItemType itemType) {
        // Read straight from IStatistics with no baseline, so neither reset affects it.
        return statistics.getItemTypeCacheCount(itemType);
    }

    public long getItemSize(IStatistics statistics, IItemType itemType) {
        return statistics.getItemTypeCacheSize(itemType);
    }

    private long getItemSizeRatio(IStatistics statistics, IItemType itemType) {
        // Percentage of the total cache size, rounded; e.g. 40 of 160 gives 25.
        return Math.round((double) getItemSize(statistics, itemType) / getTotalCacheSize(statistics) * 100.0);
    }

    public long getItemHits(IStatistics statistics, IItemType itemType) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        // The item type must already have been reported in an item-type event, since its entry is
        // dereferenced directly.
        ItemTypeStats itemTypes = rs.itemTypes.get(itemType);
        return statistics.getItemTypeCacheHits(itemType) - itemTypes.cacheHitsWhenLastReset;
    }

    public long getItemMisses(IStatistics statistics, IItemType itemType) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ItemTypeStats itemTypes = rs.itemTypes.get(itemType);
        return statistics.getItemTypeCacheMisses(itemType) - itemTypes.cacheMissesWhenLastReset;
    }

    public long getItemRefreshes(IStatistics statistics, IItemType itemType) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }

        ItemTypeStats itemTypes = rs.itemTypes.get(itemType);
        return statistics.getItemTypeCacheRefreshes(itemType) - itemTypes.cacheRefreshesWhenLastReset;
    }

    public long getTotalMethodCount(IStatistics statistics) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }
        // Repository-wide totals are relative to the baselines taken by resetServiceMethodStats.
        return statistics.getTotalServiceCallCount() - rs.totalCallCountWhenLastReset;
    }

    public long getTotalMethodRetries(IStatistics statistics) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }
        return statistics.getTotalServiceRetryCount() - rs.totalRetryCountWhenLastReset;
    }

    /**
     * Returns total service elapsed time in milliseconds.
     */
    public long getTotalElapsedTime(IStatistics statistics) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return 0L;
        }
        return statistics.getTotalServiceElapsedTime() - rs.totalElapsedTimeWhenLastReset;
    }

    public long getTotalItemCount(IStatistics statistics) {
        // Absolute like getItemCount; no baseline is kept for cache totals.
        return statistics.getTotalCacheCount();
    }

    public long getTotalCacheSize(IStatistics statistics) {
        return statistics.getTotalCacheSize();
    }

    //=========================================================================
    // Actions
    //=========================================================================

    /**
     * Resets statistics for services and service methods.
     */
    public void resetServiceMethodStats(IStatistics statistics) {

        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return;
        }

        // Totals are captured first, then each known method, so right after a reset the per-method
        // and total figures read near 0.
        rs.totalCallCountWhenLastReset = statistics.getTotalServiceCallCount();
        rs.totalRetryCountWhenLastReset = statistics.getTotalServiceRetryCount();
        rs.totalElapsedTimeWhenLastReset = statistics.getTotalServiceElapsedTime();

        for (Iterator<ServiceStats> iServices = rs.services.values().iterator(); iServices.hasNext();) {
            ServiceStats ss = iServices.next();
            Map<Method, MethodStats> methods = ss.methods;
            for (Iterator<MethodStats> iMethods = methods.values().iterator(); iMethods.hasNext();) {
                MethodStats ms = iMethods.next();
                // Setting each baseline to the current cumulative value makes the accessors read 0
                // until new calls arrive.
                ms.callCountWhenLastReset = statistics.getServiceMethodCallCount(ms.method);
                ms.retryCountWhenLastReset = statistics.getServiceMethodRetryCount(ms.method);
                ms.elapsedTimeWhenLastReset = statistics.getServiceMethodElapsedTime(ms.method);
                // Cleared to 0 so the next reported span becomes the new worst.
                ms.worstElapsedTimeSoFar.set(0L);
            }
        }
    }

    /**
     * Only hits, misses and refreshes get new baselines; cache count and size are always absolute.
     */
    public void resetItemTypeStats(IStatistics statistics) {
        RepoStats rs = repoStatistics.get(statistics);
        if (rs == null) {
            return;
        }

        for (Iterator<ItemTypeStats> it = rs.itemTypes.values().iterator(); it.hasNext();) {
            ItemTypeStats is = it.next();
            is.cacheHitsWhenLastReset = statistics.getItemTypeCacheHits(is.itemType);
            is.cacheMissesWhenLastReset = statistics.getItemTypeCacheMisses(is.itemType);
            is.cacheRefreshesWhenLastReset = statistics.getItemTypeCacheRefreshes(is.itemType);
        }
    }
}
