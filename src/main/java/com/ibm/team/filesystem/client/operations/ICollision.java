package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

/**
 * A collision occurs when more than one loadtime exists for the same shareable.
 * If a shareable ends up colliding, then the only way to fix the collision
 * is to remove the share from the collision detected during SyncOptions, where
 * it will occur. If after removing the shares from the collection there later
 * exists a shareable that still collides, it is because the collision occurred 
 * between a new shareable and another load location, most likely a shared load location.
 * In this case, if the conflict is resolved, then only the shallow locations would be valid to
 * be types for this collision.
 */
public interface ICollision {
    /**
     * The collision detected during SyncOptions.
     * This is likely the outgoing changes sharing, but may be another share
     * if a connected to a shared change and is loading it into an outgoing change
     * 
     * 
     * @return the share that conflicted during SyncOptions.
     */
    public IShare getShare();
    
    /** @return the shareable that collided */
    public IShareable getShareable();

    /** @return the status associated with this collision */
    public IStatus getStatus();

    /**
     * @param resolve the location that caused the collision
     */
    public void setLoadLocation(ILoadLocation resolve);
    /** @return the location given to solve the collision */
    public ILoadLocation getLoadLocation();
    /** @return the collection of load locations that were used as part of this collision */
    public Collection<ILoadLocation> getLocations();
    
    /** @return true if the outgoing conflict that is preventing prepare has collided with existing content in the sandbox */
    public boolean collidedWithExistingContent();

}
