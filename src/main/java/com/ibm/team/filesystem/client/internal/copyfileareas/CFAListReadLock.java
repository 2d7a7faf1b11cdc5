/*
 * Defines the one shared lock for listing CFAs. It answers the containment, conflict and promotion
 * questions that BatchingLock asks about held and requested locks. Multi-locks are split into
 * children: containment and promotion need every child to pass, while a conflict needs only one.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 * Lock for listing CFAs.
 * <p>
 * Conflicts with {@link CFACreateLock}, {@link CFARemoveLock} and {@link GlobalLock}.
 */
public final class CFAListReadLock extends AbstractLock {

    public static final CFAListReadLock INSTANCE = new CFAListReadLock();

    private CFAListReadLock() {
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
        if (rule == CFACreateLock.INSTANCE)
            return true;
        if (rule == GlobalLock.INSTANCE)
            return true;
        // Conflicts with a remove lock on any CFA path, unlike CFAReadLock, which conflicts only
        // with a remove lock on its own path.
        if (rule instanceof CFARemoveLock)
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
        // Only itself and per-CFA read locks may be taken on top. For example, asking for
        // CFACreateLock.INSTANCE while this is the thread's base lock makes checkRule throw
        // IllegalStateException.
        if (contains(rule))
            return true;
        if (rule instanceof CFAReadLock)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return "ListReadLock"; //$NON-NLS-1$
    }
}
