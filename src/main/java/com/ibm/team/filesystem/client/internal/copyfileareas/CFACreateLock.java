/*
 * Defines the one shared lock for creating items. BatchingLock calls a held lock's isConflicting
 * with the lock another thread requests, and calls the thread's base lock's mayPromoteTo for each
 * further lock that thread takes. A multi-lock is split into its children and each rule below is
 * applied per child.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 * Lock for creating items in a CFA.
 * <p>
 * This conflicts with itself, {@link CFAListReadLock} and {@link GlobalLock}.
 */
public final class CFACreateLock extends AbstractLock {

    public static final CFACreateLock INSTANCE = new CFACreateLock();

    private CFACreateLock() {
    }

    @Override
    public boolean contains(AbstractLock rule) {
        if (this == rule)
            return true;

        // A multi-lock is contained only if every child is this instance; one with no children
        // counts as contained.
        if (rule instanceof MultiLock) {
            MultiLock multi = (MultiLock) rule;
            AbstractLock[] children = multi.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (!contains(children[i]))
                    return false;
            }
            return true;
        }
        return false;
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
        // Matching is by identity, so only the shared instances conflict; any CFARemoveLock or
        // CFAReadLock does not.
        if (rule == this || rule == CFAListReadLock.INSTANCE || rule == GlobalLock.INSTANCE)
            return true;
        return false;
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
        // While holding the create lock, a thread may also take the list read lock or a read lock
        // on any CFA; a GlobalLock fails the check, and checkRule then throws
        // IllegalStateException.
        if (contains(rule))
            return true;
        if (rule == CFAListReadLock.INSTANCE)
            return true;
        if (rule instanceof CFAReadLock)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return "CreateLock"; //$NON-NLS-1$
    }
}
