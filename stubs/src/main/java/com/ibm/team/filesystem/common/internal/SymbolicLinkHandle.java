// Stand-in for the file system common library: a reference to a symbolic link.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.ItemHandle;

public class SymbolicLinkHandle extends ItemHandle implements ISymbolicLinkHandle {
}
