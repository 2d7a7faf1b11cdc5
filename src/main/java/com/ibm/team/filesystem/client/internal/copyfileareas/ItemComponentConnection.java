/*
 * Key made of a root item id plus the component and connection identity held by LoadedComponent.
 * Both filled constructors set the same five fields, using UUID strings for the ids and the item
 * type's name and namespace URI for the connection type. One reads them from a sharing descriptor
 * and the other from share root metadata. hashCode and equals combine the parent's identity with
 * the item id.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.core.SharingMetadata2;

/**
 * Key for mapping to base item and content sync points.
 */
public class ItemComponentConnection extends LoadedComponent {
	private static final long serialVersionUID = -2604871963680188764L;
	protected String itemId;

	/**
	 * Leaves itemId null; set it before the key is hashed or compared, since both dereference it.
	 */
	public ItemComponentConnection() {
	}

	public ItemComponentConnection(ISharingDescriptor desc) {
		setItemId(desc.getRootVersionable().getItemId().getUuidValue());
		setComponentId(desc.getComponent().getItemId().getUuidValue());
		setConnectionId(desc.getConnectionHandle().getItemId().getUuidValue());
		setConnectionType(desc.getConnectionHandle().getItemType().getName());
		setConnectionTypeNS(desc.getConnectionHandle().getItemType().getNamespaceURI());
	}

	public ItemComponentConnection(SharingMetadata2.ShareRoot configMetaData) {
		setItemId(configMetaData.getRootVersionable().getItemId().getUuidValue());
		setComponentId(configMetaData.getConnectionComponent().getComponent().getItemId().getUuidValue());
		setConnectionId(configMetaData.getConnectionComponent().getConnection().getItemId().getUuidValue());
		setConnectionType(configMetaData.getConnectionComponent().getConnection().getItemType().getName());
		setConnectionTypeNS(configMetaData.getConnectionComponent().getConnection().getItemType().getNamespaceURI());
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	@Override
	public int hashCode() {
		// XORs the parent's hash with the item id's hash, so keys that differ only in item id
		// usually land in different buckets.
		return super.hashCode() ^ itemId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A subclass instance can pass this check, as long as the parent's equals and the item id
		// also match.
		if (!(obj instanceof ItemComponentConnection))
			return false;

		if (!super.equals(obj))
			return false;

		ItemComponentConnection other = (ItemComponentConnection) obj;
		return other.itemId.equals(itemId);
	}
}
