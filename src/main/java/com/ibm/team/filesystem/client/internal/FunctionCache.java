package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.common.collection.SoftValueMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Caches the results of remote functions in a soft value map.
 */
public class FunctionCache {

    /**
     * Guards every read and write of the soft value map, which is not synchronized by itself.
     */
    private Object changeSetMutex =  new Object();
    /**
     * Keys are the function objects, so hits depend on their equals and hashCode. Values are soft,
     * so entries may vanish under memory pressure.
     */
    private SoftValueMap<IRemoteFunction<?>, Object> cachedRemoteFunctions = new SoftValueMap<IRemoteFunction<?>, Object>();
    
    /**
     * One process-wide instance, created eagerly when the class loads.
     */
    private static FunctionCache instance = new FunctionCache();

    public static FunctionCache getDefault() {
        return instance;
    }

    /**
     * With refresh false, a cached value is returned without recomputing. A cached null looks like
     * a miss here, so null results are always recomputed. Compute itself runs outside the lock, so
     * two threads may compute the same function and the last put wins.
     */
    @SuppressWarnings("unchecked")
    public <T> T compute(IRemoteFunction<T> rootComputer, boolean refresh, IProgressMonitor monitor) throws
            TeamRepositoryException {
        if (!refresh) {
            T result = getCachedValue(rootComputer);
            if (result != null)
                return result;
        }
        T result = rootComputer.compute(monitor);
        addToCache(rootComputer, result);
        return result;
    }

    
    /**
     * May or may not return a value if the remote function has been computed already
     * @param <T> The result from calling compute on the remote function
     * @param rootComputer The rootComputer to get the cached value for.
     * @return value or null if value is not in cache
     */
    @SuppressWarnings("unchecked")
    public <T> T getCachedValue(IRemoteFunction<T> rootComputer) {
        synchronized (changeSetMutex) {
            T result = (T) cachedRemoteFunctions.get(rootComputer);
            // containsKey tells a stored null apart from an absent key; both end up returning
            // null.
            if (result != null || cachedRemoteFunctions.containsKey(rootComputer))
                return result;
        }
        return null;
    }


    public <T> void addToCache(IRemoteFunction<T> function, T result) {
        synchronized (changeSetMutex) {
            cachedRemoteFunctions.put(function, result);
        }
    }
}
