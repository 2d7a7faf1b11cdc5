/*
 * Defines a read lock tied to one CFA location. Two read locks on different paths never contain
 * each other, and a read lock conflicts only with removal of its own path or with the global lock.
 * Equality, hashing and containment all go through the path's equals, so separate instances built
 * for equal locations act as one lock. Those methods dereference the path, so it must not be null.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;

/**
 * Read lock on a single CFA.
 * <p>
 * The lock conflicts with a {@link CFARemoveLock} on the same cfa and with {@link GlobalLock}.
 * It may be promoted to {@link CFAListReadLock}, other {@link CFAReadLock}s, {@link ComponentLock}s
 * and {@link GlobalCFALock}s.
 */
public final class CFAReadLock extends AbstractLock {
    /**
     * Package-visible path, compared with other read locks' paths in contains and equals.
     */
    final ILocation cfaPath;

    public CFAReadLock(ILocation path) {
        this.cfaPath = path;
    }

    @Override
    public boolean contains(AbstractLock rule) {
        if (this == rule)
            return true;

        if (rule instanceof MultiLock) {
            MultiLock multi = (MultiLock) rule;
            AbstractLock[] children = multi.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (!contains(children[i]))
                    return false;
            }
            return true;
        }

        // For example, a lock on path a contains another read lock on an equal path a, but not one
        // on path b, nor a lock of another type.
        if (!(rule instanceof CFAReadLock))
            return false;

        CFAReadLock other = (CFAReadLock) rule;
        // cfas must be equal for containment
        return cfaPath.equals(other.cfaPath);
    }

    @Override
    public boolean isConflicting(AbstractLock rule) {
        if (rule instanceof MultiLock) {
            MultiLock multi = (MultiLock) rule;
            for (AbstractLock child : multi.getChildren()) {
                if (isConflicting(child))
                    return true;
            }
            return false;
        }
        if (rule == GlobalLock.INSTANCE)
            return true;
        if (!(rule instanceof CFARemoveLock))
            return false;

        // Another thread's remove lock on path b does not block this read lock on path a; only an
        // equal path does.
        CFARemoveLock w = (CFARemoveLock) rule;
        // conflicts with a remove lock on the same cfa
        return w.cfaPath.equals(this.cfaPath);
    }

    @Override
    public int hashCode() {
        return cfaPath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof CFAReadLock))
            return false;

        CFAReadLock other = (CFAReadLock) o;

        return cfaPath.equals(other.cfaPath);
    }

    @Override
    public boolean mayPromoteTo(AbstractLock rule) {
        if (rule instanceof MultiLock) {
            MultiLock multi = (MultiLock) rule;
            AbstractLock[] children = multi.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (!mayPromoteTo(children[i]))
                    return false;
            }
            return true;
        }
        // Beyond locks it contains, a thread holding this lock may take the list read lock, a read
        // lock on any path, component locks and global CFA locks; CFACreateLock is refused.
        if (contains(rule))
            return true;
        if (rule == CFAListReadLock.INSTANCE)
            return true;
        if (rule instanceof CFAReadLock)
            return true;
        if (rule instanceof ComponentLock)
            return true;
        if (rule instanceof GlobalCFALock)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return "CFAReadLock(" + cfaPath + ')'; //$NON-NLS-1$
    }
}
