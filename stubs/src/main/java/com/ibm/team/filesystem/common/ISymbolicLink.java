// Stand-in for the file system common library: a symbolic link state: its target, whether it links a directory, and its timestamp.
package com.ibm.team.filesystem.common;

import com.ibm.team.filesystem.common.internal.SymbolicLink;
import com.ibm.team.filesystem.common.internal.SymbolicLinkHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.IVersionable;

import java.util.Date;

public interface ISymbolicLink extends IVersionable, ISymbolicLinkHandle {
	IItemType ITEM_TYPE = new ItemType<>("SymbolicLink", "com.ibm.team.filesystem", ItemType.UNMANAGED, SymbolicLinkHandle::new, SymbolicLink::new); //$NON-NLS-1$ //$NON-NLS-2$

	/** @return the target, in repository form */
	String getTarget();

	void setTarget(String target);

	boolean isDirectoryLink();

	void setIsDirectoryLink(boolean directoryLink);

	Date getLinkTimestamp();

	void setLinkTimestamp(Date timestamp);
}
