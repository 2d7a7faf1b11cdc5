package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;

/**
 * Provides feedback about what downloads have started
 * 
 */
public interface IDownloadListener {
    /** A download has started. Does not mean it is complete yet.
     * 
     * @param absoluteLocation - based on the context location
     * @param relativeLocation
     * @param contentSize -1 indicates the content size is unknown
     */
    public void downloadStarted(ILocation absoluteLocation, IRelativeLocation relativeLocation, long contentSize);
}
