package com.ibm.team.filesystem.client.internal;

/**
 * Marks an element as corrupt; the message and throwable describe why.
 */
public interface ICorruptible {
    /**
     * Sets a flag to indicate if this element is corrupt
     * @param corrupt true indicates that this element should be marked as corrupt, false clears the corrupt flag
     */
    public void setCorrupt(boolean corrupt, String message, Throwable t);
    /**
     * Indicate if this element has been marked as being corrupt
     */
    public boolean isCorrupted();
}
