// Stand-in for the source-control common library: a reference to a folder.
package com.ibm.team.scm.common;

public interface IFolderHandle extends IVersionableHandle {
}
