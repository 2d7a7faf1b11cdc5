/*
 * Converts item handles to and from text: an item ID alone, or an item ID and a state ID joined by
 * '|'. toString writes this form and fromString reads it back with the given item type.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class ItemHandleHelper {
	public static IItemHandle fromString(IItemType itemType, String handleAsString) {
		if (handleAsString == null)
			return null;
		// With no separator the handle gets no state ID. Otherwise the text before and after the
		// first '|' is parsed as item ID and state ID.
		int separatorPos = handleAsString.indexOf('|');
		if (separatorPos == -1) {
			return itemType.createItemHandle(UUID.valueOf(handleAsString), null);
		} else {
			UUID itemId = UUID.valueOf(handleAsString.substring(0, separatorPos));
			UUID stateId = UUID.valueOf(handleAsString
					.substring(separatorPos + 1));
			return itemType.createItemHandle(itemId, stateId);
		}
	}

	public static String toString(IItemHandle itemHandle) {
		StringBuffer sb = new StringBuffer(itemHandle.getItemId().getUuidValue());
		if (itemHandle.hasStateId()) {
			sb.append('|');
			sb.append(itemHandle.getStateId().getUuidValue());
		}
		return sb.toString();
	}
}
