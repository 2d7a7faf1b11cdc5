// Stand-in for the source-control common library: a reference to a workspace or stream.
package com.ibm.team.scm.common;

public interface IWorkspaceHandle extends IContextHandle, IFlowNodeHandle, IHistoryReference {
}
