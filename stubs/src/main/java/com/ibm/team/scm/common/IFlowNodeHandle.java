// Stand-in for the source-control common library: a reference to something changes flow to or from.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IFlowNodeHandle extends IAuditableHandle {
}
