/*
 * Serializable value object that pairs a component id with a connection id and also carries the
 * connection's type and type namespace. Equality and hashing use only the two ids, so objects that
 * differ only in type or namespace match in hash-based collections.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.io.Serializable;

/**
 * Represents a loaded component.
 */
public class LoadedComponent implements Serializable {
    private static final long serialVersionUID = 8305719349144695889L;
    protected String           componentId;
    protected String           connectionId;
    protected String           connectionType;
    protected String           connectionTypeNS;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionTypeNS() {
        return connectionTypeNS;
    }

    public void setConnectionTypeNS(String connectionTypeNS) {
        this.connectionTypeNS = connectionTypeNS;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LoadedComponent)) {
            return false;
        }
        LoadedComponent other = (LoadedComponent) obj;
        // Type and namespace are ignored here, in line with hashCode.
        if (other.componentId.equals(componentId) && other.connectionId.equals(connectionId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the two id hashes is symmetric, so swapping the component and connection ids
        // gives the same hash, while equals still tells the two apart.
        return connectionId.hashCode() ^ componentId.hashCode();
    }

    @Override
    public String toString() {
        // Formats as "type#namespace connectionId, component: componentId", for example "t#ns c1,
        // component: comp1".
        return new StringBuilder().append(connectionType).append("#").append(connectionTypeNS)
                .append(" ").append(connectionId).append(", component: ").append(componentId)
                .toString();
    }
}
