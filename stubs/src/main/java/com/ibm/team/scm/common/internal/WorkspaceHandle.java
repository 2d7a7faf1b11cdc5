// Stand-in for the source-control common library: a reference to a workspace.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class WorkspaceHandle extends ItemHandle implements IWorkspaceHandle {
}
