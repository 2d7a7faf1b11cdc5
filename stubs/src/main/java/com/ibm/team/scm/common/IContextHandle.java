// Stand-in for the source-control common library: a reference to a workspace or baseline whose components are loaded.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IContextHandle extends IAuditableHandle {
}
