// Stand-in for the file system common library: the differences between two workspaces, as the server reports them.
package com.ibm.team.filesystem.common;

public interface IWorkspaceCompareReport {
}
