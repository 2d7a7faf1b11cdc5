/*
 * Combines several AbstractLocks into one composite lock, so a batch can be checked and handled as
 * a unit. The combine factories flatten nested composites and drop any lock that another kept lock
 * contains, keeping first-seen order. Both factories return null for no locks and return the lone
 * lock itself when one remains. Conflict, containment and promotion checks delegate member by
 * member to the children, and equality is mutual containment.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MultiLock extends AbstractLock {

    /**
     * Always holds two or more members, because both factories return null or the lone lock for
     * smaller inputs.
     */
    private final AbstractLock[] locks;

    private MultiLock(AbstractLock[] locks) {
        this.locks = locks;
    }

    /**
     * Wraps the given component locks as they are, without the flattening and containment pruning
     * that combine applies.
     */
    protected static AbstractLock create(List<ComponentLock> componentLocks) {
        if (componentLocks.isEmpty()) {
            return null;
        }
        if (componentLocks.size() == 1) {
            return componentLocks.get(0);
        }
        return new MultiLock(componentLocks.toArray(new AbstractLock[componentLocks.size()]));
    }

    public static AbstractLock combine(AbstractLock... locks) {
        return combine(Arrays.asList(locks));
    }

    /**
     * Flattening runs first, so the size check sees the reduced set: combining A with A yields A
     * itself, and A with MultiLock(A, B) yields MultiLock(A, B) when A and B do not contain each
     * other.
     */
    public static AbstractLock combine(Collection<? extends AbstractLock> locks) {
        Collection<AbstractLock> flattened = flatten(locks);
        if (flattened.isEmpty()) {
            return null;
        }
        int size = flattened.size();
        if (size == 1) {
            return flattened.iterator().next();
        }
        return new MultiLock(flattened.toArray(new AbstractLock[size]));
    }

    private static Collection<AbstractLock> flatten(Collection<? extends AbstractLock> locks) {
        // Initial capacity is the input count divided by the default load factor, to limit
        // rehashing; LinkedHashSet keeps first-seen order for the member array.
        Set<AbstractLock> result = new LinkedHashSet<AbstractLock>(locks.size() * 4 / 3);
        for (AbstractLock l : locks) {
            if (l instanceof MultiLock) {
                // Members of a nested composite are gathered apart and added after its scan, so
                // siblings from the same composite are tested against the locks kept so far but
                // not against each other.
                Set<AbstractLock> mlAdditions = new LinkedHashSet<AbstractLock>();
                for (AbstractLock memberLock : ((MultiLock) l).locks) {
                    if (result.contains(memberLock)) {
                        continue;
                    }
                    boolean add = true;
                    // A kept lock that contains the candidate rejects it, and a kept lock that the
                    // candidate contains is removed. Removals made before a covering lock is found
                    // still stand even when the candidate is then rejected.
                    for (Iterator<AbstractLock> it = result.iterator(); it.hasNext();) {
                        AbstractLock lk = it.next();
                        if (lk.contains(memberLock)) {
                            add = false;
                            break;
                        } else if (memberLock.contains(lk)) {
                            it.remove();
                        }
                    }
                    if (add) {
                        mlAdditions.add(memberLock);
                    }
                }
                result.addAll(mlAdditions);
            } else if (l != null && !result.contains(l)) {
                boolean add = true;
                for (Iterator<AbstractLock> i = result.iterator(); i.hasNext();) {
                    AbstractLock lk = i.next();
                    if (lk.contains(l)) {
                        add = false;
                        break;
                    } else if (l.contains(lk)) {
                        i.remove();
                    }
                }
                if (add) {
                    result.add(l);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConflicting(AbstractLock lock) {
        // Null never conflicts; otherwise any own member conflicting with the argument, or with
        // any member of a composite argument, is enough.
        if (lock == null) {
            return false;
        }
        if (lock instanceof MultiLock) {
            for (AbstractLock innerLock : ((MultiLock) lock).locks) {
                for (AbstractLock ownLock : this.locks) {
                    if (ownLock.isConflicting(innerLock)) {
                        return true;
                    }
                }
            }
        } else {
            for (AbstractLock ownLock : this.locks) {
                if (ownLock.isConflicting(lock)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean contains(AbstractLock lock) {
        // A null argument counts as contained. A composite argument is contained only if each of
        // its members is contained by some own member. A single lock needs just one own member
        // that contains it.
        if (lock == this) {
            return true;
        }
        if (lock == null) {
            return true;
        }
        if (lock instanceof MultiLock) {
            loop: for (AbstractLock innerLock : ((MultiLock) lock).locks) {
                for (AbstractLock ownLock : this.locks) {
                    if (ownLock.contains(innerLock)) {
                        continue loop;
                    }
                }
                return false;
            }
        } else {
            for (AbstractLock ownLock : this.locks) {
                if (ownLock.contains(lock)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public AbstractLock[] getChildren() {
        return locks;
    }

    @Override
    public int hashCode() {
        // XOR makes the hash independent of member order.
        int code = 0;
        for (AbstractLock ownLock : this.locks) {
            code ^= ownLock.hashCode();
        }
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractLock)) {
            return false;
        }
        AbstractLock l = (AbstractLock) obj;
        // Two locks are equal when each contains the other, so a composite can equal a
        // non-composite lock.
        if (l.contains(this) && contains(l)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean mayPromoteTo(AbstractLock rule) {
        // A composite target is promotable only if each of its members is promotable from this
        // lock.
        if (rule instanceof MultiLock) {
            MultiLock multi = (MultiLock) rule;
            AbstractLock[] children = multi.getChildren();
            for (int i = 0; i < children.length; i++) {
                boolean childPromotable = mayPromoteTo(children[i]);
                if (!childPromotable) {
                    return false;
                }
            }
            return true;
        }
        // For a single target, an own member that contains it settles the answer as true at once;
        // otherwise every own member must allow promotion.
        boolean mayPromote = true;
        for (AbstractLock ownLock : this.locks) {
            if (ownLock.contains(rule)) {
                return true;
            }
            if (!ownLock.mayPromoteTo(rule)) {
                mayPromote = false;
            }
        }
        return mayPromote;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MultiLock("); //$NON-NLS-1$
        // Relies on at least one member, which the factories ensure; two members print as
        // "MultiLock(A, B)".
        int top = locks.length - 1;
        for (int i = 0; i != top; ++i) {
            buf.append(locks[i].toString());
            buf.append(", "); //$NON-NLS-1$
        }
        buf.append(locks[top].toString());
        buf.append(')');
        return buf.toString();
    }

}
