package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/**
 * An event indicating that one or more in sync associations transitioned between conflict states.
 * 
 */
public interface ILocalConflictChangeEvent {

  /**
   * Identifies the context/component pair whose conflict state changed.
   */
  public IContextHandle getContextHandle();
  public IComponentHandle getComponentHandle();
}
