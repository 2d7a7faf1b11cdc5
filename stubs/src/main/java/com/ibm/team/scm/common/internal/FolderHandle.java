// Stand-in for the source-control common library: a reference to a folder.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IFolderHandle;

public class FolderHandle extends ItemHandle implements IFolderHandle {
}
