// Stand-in for the file system common library: a reference to a file.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.ItemHandle;

public class FileItemHandle extends ItemHandle implements IFileItemHandle {
}
