// Stand-in for the source-control common library: makes the points in history the client names itself.
package com.ibm.team.scm.common.internal.dto2;

public class ScmDto2Factory {
	public static final ScmDto2Factory eINSTANCE = new ScmDto2Factory();

	public WorkspaceComponentState createWorkspaceComponentState() {
		return new WorkspaceComponentState();
	}
}
