/*
 * Base for local changes. The constructor records the context, the current and original relative
 * paths, the target handle and its parent folder, after checking that target and parent are
 * non-null handles without full state. Subclasses supply getType as a bit mask; getTypeString
 * shows 1 as content, 2 as addition, 4 as deletion, 8 as move-to, 16 as move-from and 32 as
 * attributes, and isType tests those bits. Each change keeps a back reference to its
 * LocalChangeNode. Cancelling also marks any counterpart change.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * Base class for local changes.
 */
public abstract class LocalChange implements ILocalChange {

    /**
     * Set only by cancel; it takes part in equals and adds " (canceled)" to toString.
     */
    private boolean canceled;
    /**
     * Set by setWild; nothing shown here clears it again.
     */
    private boolean inTheWild;
    protected LocalChangeNode node;
    protected IVersionableHandle target;
    protected IFolderHandle targetParent;
    protected IRelativeLocation path;
    protected IRelativeLocation originalPath;
    protected LocalChangeContext context;

    public LocalChange(LocalChangeContext context, IRelativeLocation path, IRelativeLocation originalPath, IVersionableHandle target,
        IFolderHandle targetParent) {
        // Validation runs before any field is assigned, and it calls the overridable
        // validateTargetState during this constructor. Subclass overrides therefore run before
        // their own fields are initialised and must not depend on them.
        validateTarget(target);
        validateTargetParent(targetParent, context, path, originalPath);
        this.context = context;
        this.path = path;
        this.originalPath = originalPath;
        this.target = target;
        this.targetParent = targetParent;
    }

    protected void validateTarget(IVersionableHandle target) {
        Assert.isNotNull(target);
        Assert.isTrue(!target.hasFullState());
        validateTargetState(target);
    }

    protected void validateTargetParent(IFolderHandle targetParent, LocalChangeContext context, IRelativeLocation path,
        IRelativeLocation originalPath) {

        // A null parent always throws. The message uses path, falling back to originalPath, and
        // uses a root-only message when both are null.
        if (targetParent == null) {
            if (path == null) {
                path = originalPath;
            }

            if (path == null) {
                throw new IllegalArgumentException(NLS.bind(Messages.LocalChange_TargetParentAndPathMissing, context.getRoot()));
            }
            throw new IllegalArgumentException(NLS.bind(Messages.LocalChange_TargetParentMissing, path.toString(), context.getRoot()));
        }
        Assert.isTrue(!targetParent.hasFullState());
    }

    protected void validateTargetState(IVersionableHandle target) {
        // The base rule requires a state id; LocalAddition overrides this for items that have none
        // yet.
        Assert.isTrue(target.hasStateId());
    }

    /**
     * The counterpart's flag is set directly, so cancelling either side of a pair marks both. The
     * base getCounterpart returns null, so only subclasses that override it affect a second
     * change.
     */
    final void cancel() {
        canceled = true;
        LocalChange counterpart = (LocalChange) getCounterpart();
        if (counterpart != null) {
            counterpart.canceled = true;
        }
    }

    final boolean isWild() {
        return inTheWild;
    }

    final void setWild() {
        inTheWild = true;
    }

    public IComponentHandle getComponent() {
        return context == null ? null : context.getComponent();
    }

    public ILocalChange getCounterpart() {
        return null;
    }

    final UUID getItemId() {
        return target == null ? null : target.getItemId();
    }

    LocalChangeNode getNode() {
        return node;
    }

    public final ILocation getCfaRoot() {
        return context.getRoot();
    }

    public final IRelativeLocation getPath() {
        return path;
    }

    public IRelativeLocation getResultingPath() {
        return path;
    }

    public IRelativeLocation getOriginalPath() {
        return originalPath;
    }

    public ILocation getSandboxRoot() {
        return context.getRoot();
    }

    public IShareable getShareable() {
        Assert.isNotNull(path);
        Assert.isNotNull(target);
        Assert.isNotNull(context);

        // a move-from change is found at its resulting path
        IRelativeLocation path;
        // isType(16) holds for every move-from type (16, 17, 48, 49), and those changes are looked
        // up at their resulting path.
        if (!isType(16)) {
            path = getPath();
        } else {
            path = getResultingPath();
        }

        SharingManager sm = SharingManager.getInstance();
        ISandbox sandbox = sm.getSandbox(context.getRoot(), false);
        return sandbox.findShareable(path, ResourceType.getResourceType(getTarget()));
    }

    public final IVersionableHandle getTarget() {
        return target;
    }

    public IContextHandle getConnection() {
        return context == null ? null : context.getConnection();
    }

    public final boolean isCanceled() {
        return canceled;
    }

    public boolean isType(int mask) {
        // Every bit in mask must be set. For example, type 17 with mask 16 is true, type 16 with
        // mask 17 is false, and mask 0 always matches.
        if ((getType() & mask) == mask) {
            return true;
        }
        return false;
    }

    void setNode(LocalChangeNode node) {
        this.node = node;
    }

    /**
     * Combines item id, path, original path (0 when null) and type, all of which equals also
     * compares. Changes that are equal therefore hash equally.
     */
    public int hashCode() {
        int code;
        if (originalPath == null) {
            code = 0;
        } else {
            code = originalPath.hashCode();
        }
        return target.getItemId().hashCode() ^ path.hashCode() ^ code ^ getType();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LocalChange)) {
            return false;
        }

        LocalChange other = (LocalChange) o;
        if (originalPath == null) {
            if (other.originalPath != null) {
                return false;
            }
        } else if (!originalPath.equals(other.originalPath)) {
            return false;
        }
        if (canceled != other.canceled) {
            return false;
        }
        if (!equals(target, other.target)) {
            return false;
        }
        if (!equals(targetParent, other.targetParent)) {
            return false;
        }
        if (!path.equals(other.path)) {
            return false;
        }
        if (getType() != other.getType()) {
            return false;
        }
        // Contexts are compared by identity, not by value.
        if (context != other.context) {
            return false;
        }
        return true;
    }

    /**
     * Null equals only null. Otherwise both handles need the same item id and must both have or
     * both lack a state id, with matching state ids when present.
     */
    private static boolean equals(IVersionableHandle v1, IVersionableHandle v2) {
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        if (!v1.sameItemId(v2)) {
            return false;
        }
        if (v1.hasStateId() != v2.hasStateId()) {
            return false;
        }
        if (v1.hasStateId() && !v1.sameStateId(v2)) {
            return false;
        }

        return true;
    }

    public String toString() {
        return new StringBuilder(String.valueOf(getTypeString())).append(" ").append(path).append(" ").append(getItemId()).toString();
    }

    private String getTypeString() {
        String typeString;
        switch (getType()) {
        // Returns directly, so NO_CHANGE never gets the canceled suffix. Combined masks are listed
        // explicitly; for example, 41 = 8 + 32 + 1 is a move-to with content and attributes.
        case 0:
            return "NO_CHANGE";
        case 32:
            typeString = "ATTRIBUTES";
            break;
        case 2:
            typeString = "ADDITION";
            break;
        case 1:
            typeString = "CONTENT";
            break;
        case 4:
            typeString = "DELETION";
            break;
        case 8:
            typeString = "MOVE_TO";
            break;
        case 9:
            typeString = "MOVE_TO (content)";
            break;
        case 40:
            typeString = "MOVE_TO (attributes)";
            break;
        case 41:
            typeString = "MOVE_TO (content + attributes)";
            break;
        case 16:
            typeString = "MOVE_FROM";
            break;
        case 17:
            typeString = "MOVE_FROM (content)";
            break;
        case 48:
            typeString = "MOVE_FROM (attributes)";
            break;
        case 49:
            typeString = "MOVE_FROM (content + attributes)";
            break;
        case 33:
            typeString = "CONTENT + ATTRIBUTES";
            break;
        default:
            // For example, type 6 prints as "UNKNOWN(6)".
            typeString = new StringBuilder("UNKNOWN(").append(getType()).append(")").toString();
        }
        if (isCanceled()) {
            typeString = new StringBuilder(String.valueOf(typeString)).append(" (canceled)").toString();
        }
        return typeString;
    }

    public IFolderHandle getTargetParent() {
        return targetParent;
    }
}
