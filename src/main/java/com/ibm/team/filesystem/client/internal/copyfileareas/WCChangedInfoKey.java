/*
 * Serializable map key identifying an item by its uuid, component id and connection id, with an
 * integer type code carried alongside. Equality and hashing use only the three strings, so two
 * keys that differ only in type count as the same entry.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.io.Serializable;

public class WCChangedInfoKey implements Serializable {
    private static final long serialVersionUID = -2167003381401496217L;
    protected String uuid;
    protected String component;
    protected String connection;
    private final int type;

    public WCChangedInfoKey(String componentId, String connectionId, String uuid, int type) {
        this.uuid = uuid;
        this.type = type;
        this.component = componentId;
        this.connection = connectionId;
    }

    public String getComponent() {
        return component;
    }

    public String getConnection() {
        return connection;
    }

    public String getItemId() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // XOR of the three string hashes; all three fields must be non-null or this throws
        // NullPointerException.
        return uuid.hashCode() ^ component.hashCode() ^ connection.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WCChangedInfoKey)) {
            return false;
        }
        WCChangedInfoKey other = (WCChangedInfoKey) obj;
        if (other.uuid.equals(uuid) && other.component.equals(component) && other.connection.equals(connection)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {

        return getTypeString() + ":" + uuid;//$NON-NLS-1$
    }

    /**
     * Unlike ValidationItemHandle, any code other than 0 or 1, such as 5, reads as "link" instead
     * of "unknown".
     */
    public String getTypeString() {
        return type == 1 ? "folder" : type == 0 ? "file" : "link";//$NON-NLS-1$
    }

}
