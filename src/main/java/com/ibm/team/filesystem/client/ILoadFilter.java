package com.ibm.team.filesystem.client;

/**
 * A Load Filter filters certain paths from loading.
 */
public interface ILoadFilter {
    /**
     * @param fspath file system path to include
     * @return
     *      true if the filter will include the path in a load operation.
     */
    boolean include (String fspath);
    
    /**
     * @param filter
     * @return
     *      true if this filter contains the same set of information as the
     *      given filter.
     */
    boolean sameFilter (ILoadFilter filter);
}
