/*
 * A tree of path segments in which each node holds a set of LocalChange objects and its children,
 * keyed by segment name. getNode walks or creates nodes one segment at a time. basicAccept visits
 * changes depth-first and removes child branches that turn out to hold nothing. The change set and
 * child map start as shared immutable empty collections, are replaced by a HashSet or HashMap on
 * the first insert, and the set goes back to the shared empty one when emptied.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.IRelativeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * A node in a tree that holds LocalChanges.
 */
public class LocalChangeNode {

    /**
     * Must only be filled through addChange, since the initial shared empty set cannot be
     * modified. getChanges returns this live set.
     */
    private Set<LocalChange> changes; // optimized for small #
    private Map<String, LocalChangeNode> children; // optimized for small #
    private LocalChangeNode parent;
    private String name;

    public LocalChangeNode(String name, LocalChangeNode parent) {
        this.name = name;
        this.parent = parent;
        this.changes = Collections.EMPTY_SET;
        this.children = Collections.EMPTY_MAP;
    }

    public static interface IVisitor {

        /**
         * @return true if the child of the visited node should be visited too
         */
        boolean visit(LocalChange change);
    }

    /**
     * Children are visited only when this node has no changes or the visitor returned true for at
     * least one of them. The result tells whether the subtree still holds anything, and children
     * reporting false are removed. For example, a child with no changes and no children returns
     * false and is dropped; if it was the only child of a change-free parent, the parent also
     * returns false.
     */
    public boolean basicAccept(IVisitor visitor) {
        boolean recurse, hasChange;
        if (!changes.isEmpty()) {
            recurse = false;
            hasChange = true;
            for (LocalChange change : changes) {
                if (visitor.visit(change)) {
                    recurse = true;
                }
            }
        } else {
            recurse = true;
            hasChange = false;
        }
        if (!recurse) {
            if (hasChange || !children.isEmpty()) {
                return true;
            }
            return false;
        }
        for (Iterator i = children.values().iterator(); i.hasNext();) {
            LocalChangeNode current = (LocalChangeNode) i.next();
            boolean hasChanges = current.basicAccept(visitor);
            if (!hasChanges) {
                i.remove();
            }
            hasChange |= hasChanges;
        }

        return hasChange;
    }

    /**
     * The visitor always returns true, so every node is reached and non-canceled changes are
     * gathered. Empty branches are pruned as a side effect.
     */
    public void collect(final Collection collected) {
        basicAccept(new IVisitor() {

            public boolean visit(LocalChange toVisit) {
                if (!toVisit.isCanceled()) {
                    collected.add(toVisit);
                }
                return true;
            }
        });
    }

    public Set<LocalChange> getChanges() {
        return changes;
    }

    public Collection getChildren() {
        return children.values();
    }

    public LocalChangeNode getNode(IRelativeLocation path, boolean create) {
        return internalGetNode(path, 0, create);
    }

    LocalChangeNode internalGetNode(IRelativeLocation path, int level, boolean create) {
        Assert.isTrue(level <= path.segmentCount());
        // sameLevel marks the last segment. For a/b from level 0 the code finds or creates child
        // "a", recurses at level 1 and returns that node's child "b".
        boolean sameLevel = (level == path.segmentCount() - 1);
        LocalChangeNode child = children.get(path.segment(level));
        if (child == null) {
            if (!create) {
                return null;
            }
            // The shared empty map cannot be written to, so a real map is created before the first
            // put.
            if (children.isEmpty()) {
                children = new HashMap<String, LocalChangeNode>();
            }
            children.put(path.segment(level), child = new LocalChangeNode(path.segment(level), this));
        }

        return sameLevel ? child : child.internalGetNode(path, level + 1, true);
    }

    public void addChange(LocalChange newChange) {
        Assert.isNotNull(newChange);
        // A change without a target is accepted only if it is already canceled.
        Assert.isTrue(newChange.isCanceled() || newChange.getTarget() != null);
        if (changes.isEmpty()) {
            changes = new HashSet<LocalChange>();
        }
        changes.add(newChange);
    }

    public void removeChange(LocalChange toRemove) {
        changes.remove(toRemove);
        if (changes.isEmpty()) {
            changes = Collections.EMPTY_SET;
        }
    }

    /**
     * Drops all changes and children of this node at once, leaving the parent link as it is.
     */
    public void prune() {
        changes = Collections.EMPTY_SET;
        children = Collections.EMPTY_MAP;
    }

}
