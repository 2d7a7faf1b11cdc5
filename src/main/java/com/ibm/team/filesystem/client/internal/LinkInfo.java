package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.Assert;

/**
 * A description of a symbolic link.
 */
public final class LinkInfo {
    /** The raw unresolved path target of a link */
    private String target;
    /** The type of a link */
    private LinkType type;
    /**
     * Constructs a link description
     * @param target the raw unresolved target of a link
     * @param type the type of the link
     */
    public LinkInfo(String target, LinkType type) {
        Assert.isNotNull(target);
        Assert.isNotNull(type);
        this.type = type;
        this.target = target;
    }
    public String getTarget() {
        return target;
    }
    public LinkType getType() {
        return type;
    }
    @Override
    public int hashCode() {
        // Built only from target and type, matching equals.
        return 17 + 7 * target.hashCode() + 7 * type.hashCode();
    }
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // The exact class is compared, so no subclass instance equals a LinkInfo.
        if (o == null || o.getClass() != LinkInfo.class)
            return false;
        LinkInfo otherInfo = (LinkInfo) o;
        if (!target.equals(otherInfo.target))
            return false;
        if (type != otherInfo.type)
            return false;
        return true;
    }
    boolean isAbsoluteTarget() {
        // this is valid for both Windows and POSIX-style paths
        return target.startsWith("/") || target.startsWith("\\") || target.length() > 1 && target.charAt(1) == ':' ;
    }
}
