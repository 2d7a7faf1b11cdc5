// Stand-in for the source-control common library: makes the model objects the client fills itself.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IFolder;

public class ScmFactory {
	public static final ScmFactory eINSTANCE = new ScmFactory();

	/** @return a handle of the change history type, with no item id yet */
	public ChangeHistoryHandle createChangeHistoryHandle() {
		return (ChangeHistoryHandle) ChangeHistoryHandle.ITEM_TYPE.createItemHandle(null, null);
	}

	public Folder createFolder() {
		return (Folder) IFolder.ITEM_TYPE.createItem();
	}
}
