// Stand-in for the source-control common library: a folder state.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.FolderHandle;

public interface IFolder extends IVersionable, IFolderHandle {
	IItemType ITEM_TYPE = new ItemType<>("Folder", "com.ibm.team.scm", ItemType.UNMANAGED, FolderHandle::new, Folder::new); //$NON-NLS-1$ //$NON-NLS-2$
}
