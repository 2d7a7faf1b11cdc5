/*
 * Data holder that adds a local parent id, a local name and a map of remote children, keyed by
 * String to ValidationItemHandle, to what ForwardInfo holds. It only stores and returns these
 * values and does no checks.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.util.Map;

public class InverseInfo extends ForwardInfo
{
    private static final long serialVersionUID = -5752576632805925506L;

    protected String localParentId;

    protected String localName;

    protected Map<String, ValidationItemHandle> remoteChildren;

    public InverseInfo()
    {
    }

    public String getLocalParentId()
    {
        return localParentId;
    }

    public String getLocalName()
    {
        return localName;
    }

    public Map<String, ValidationItemHandle> getRemoteChildren()
    {
        return remoteChildren;
    }

    public void setLocalParentId(String localParentId)
    {
        this.localParentId = localParentId;
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show through
     * getRemoteChildren.
     */
    public void setRemoteChildren(Map<String, ValidationItemHandle> remoteChildren)
    {
        this.remoteChildren = remoteChildren;
    }
}
