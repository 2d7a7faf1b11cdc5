// Stand-in for the source-control common library: a reference to a snapshot (baseline set).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IBaselineSetHandle extends IAuditableHandle, IHistoryReference {
}
