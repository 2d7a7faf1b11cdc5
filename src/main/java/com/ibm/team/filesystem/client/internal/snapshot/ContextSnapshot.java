/*
 * Snapshots that can also report the repository context handle behind them.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.scm.common.IContextHandle;

public abstract class ContextSnapshot extends AbstractSnapshot {
	public abstract IContextHandle getContextHandle();
}
