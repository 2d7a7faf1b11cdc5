package com.ibm.team.filesystem.client;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/** This interface represents a set of changes 
 * 
 */
public interface ILocalChangeBatch {

	/**
	 * Changes grouped in this batch; all share one context and component.
	 */
	ILocalChange[] getBatchedChanges();
	/**
	 * Workspace or change set shared by every batched change.
	 */
	IContextHandle getConnection();
	public IComponentHandle getComponent();
}
