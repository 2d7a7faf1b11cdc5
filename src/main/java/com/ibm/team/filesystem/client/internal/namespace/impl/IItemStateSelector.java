/*
 * Maps an item handle with no state to its current state UUID.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.util.ItemId;

public interface IItemStateSelector {

    UUID resolveState(ItemId statelessHandle);

}
