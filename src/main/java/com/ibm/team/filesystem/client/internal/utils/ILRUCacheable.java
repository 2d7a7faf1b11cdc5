/*
 * Lets an object report, as an int, how much room it takes in a cache.
 */
package com.ibm.team.filesystem.client.internal.utils;

public interface ILRUCacheable {
    public int getCacheFootprint();
}
