/*
 * Serializable value describing a loaded component by its component id, connection id, connection
 * type and type namespace, with a getter and setter for each. Equality and hashing use only the
 * two ids.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.io.Serializable;

public class LoadedComponent implements Serializable
{
    private static final long serialVersionUID = 8305719349144695889L;

    protected String componentId;

    protected String connectionId;

    protected String connectionType;

    protected String connectionTypeNS;

    public LoadedComponent()
    {
    }

    public String getComponentId()
    {
        return componentId;
    }

    public void setComponentId(String componentId)
    {
        this.componentId = componentId;
    }

    public String getConnectionId()
    {
        return connectionId;
    }

    public void setConnectionId(String connectionId)
    {
        this.connectionId = connectionId;
    }

    public String getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(String connectionType)
    {
        this.connectionType = connectionType;
    }

    public String getConnectionTypeNS()
    {
        return connectionTypeNS;
    }

    public void setConnectionTypeNS(String connectionTypeNS)
    {
        this.connectionTypeNS = connectionTypeNS;
    }

    /**
     * Equal when both component and connection ids match; connection type and namespace are
     * ignored. The other object's ids must be non-null, since its fields are dereferenced.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LoadedComponent))
            return false;
        LoadedComponent other = (LoadedComponent) obj;
        if (other.componentId.equals(componentId) && other.connectionId.equals(connectionId))
            return true;
        return false;
    }

    /**
     * Combines only the two ids, matching equals; both must be non-null or this throws
     * NullPointerException.
     */
    @Override
    public int hashCode()
    {
        return connectionId.hashCode() ^ componentId.hashCode();
    }

    /**
     * Example: type T, namespace N, connection C and component X give "T#N C, component: X"; unset
     * fields print as null.
     */
    @Override
    public String toString()
    {
        return connectionType + "#" + connectionTypeNS + " " + connectionId + ", component: " + componentId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
