// Stand-in for the source-control common library: a reference to a component.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IComponentHandle extends IAuditableHandle {
}
