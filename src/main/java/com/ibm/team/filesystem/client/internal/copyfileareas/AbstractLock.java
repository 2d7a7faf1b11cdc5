package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 * A lock that can be acquired through a {@link BatchingLock}.
 */
public abstract class AbstractLock {
    /**
     * True if holding this lock already covers otherLock, so acquiring it needs no conflict check.
     */
    public abstract boolean contains(AbstractLock otherLock);

    public abstract boolean isConflicting(AbstractLock resource);

    /**
     * Return true if otherLock may be acquired while this lock is held
     */
    public abstract boolean mayPromoteTo(AbstractLock otherLock);
}
