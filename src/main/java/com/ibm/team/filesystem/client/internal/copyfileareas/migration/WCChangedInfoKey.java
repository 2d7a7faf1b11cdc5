/*
 * Serializable key that identifies an item by its id together with its component and connection
 * ids, with value-based equality so it can serve as a hash map key.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.io.Serializable;

public class WCChangedInfoKey implements Serializable {
	
	private static final long serialVersionUID = -2167003381401496217L;
	
	protected String uuid;
	protected boolean isFolder;
	protected String component;
	protected String connection;

	public WCChangedInfoKey(String componentId, String connectionId, String uuid, boolean isFolder) {
		this.uuid = uuid;
		this.isFolder = isFolder;
		this.component = componentId;
		this.connection = connectionId;
	}
	
	public String getComponent() {
		return component;
	}

	public String getConnection() {
		return connection;
	}
	
	public String getItemId(){
		return uuid;
	}
	
	public boolean isFolder() {
		return isFolder;
	}
	
	@Override
	public int hashCode() {
		// The folder flag is left out of hashCode and equals, so keys differing only in isFolder
		// are equal. uuid, component and connection must be non-null or these methods throw
		// NullPointerException.
		return uuid.hashCode()^component.hashCode()^connection.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WCChangedInfoKey))
			return false;
		WCChangedInfoKey other = (WCChangedInfoKey) obj;
		if (other.uuid.equals(uuid) && other.component.equals(component) && other.connection.equals(connection))
			return true;
		return false;
			
	}

	@Override
	public String toString() {
		return (isFolder ? "folder " : "non-folder ") + uuid;
	}
}
