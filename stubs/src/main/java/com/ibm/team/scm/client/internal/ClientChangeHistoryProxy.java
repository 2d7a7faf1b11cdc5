// Stand-in for the source-control client library: the change history of a past era named by its id, seen through a connection.
package com.ibm.team.scm.client.internal;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;

public class ClientChangeHistoryProxy extends ChangeHistory {
	/** @param era the era, named by the id of the baseline ending it */
	public ClientChangeHistoryProxy(Connection connection, IComponentHandle component, ChangeHistoryHandle era) {
		super(connection, component.getItemId(), era.getItemId());
	}
}
