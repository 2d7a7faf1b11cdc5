// Stand-in for the file system common library: a file state: its content, content type, executable bit and timestamp.
package com.ibm.team.filesystem.common;

import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FileItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemType;
import com.ibm.team.scm.common.IVersionable;

import java.util.Date;

public interface IFileItem extends IVersionable, IFileItemHandle {
	IItemType ITEM_TYPE = new ItemType<>("FileItem", "com.ibm.team.filesystem", ItemType.UNMANAGED, FileItemHandle::new, FileItem::new); //$NON-NLS-1$ //$NON-NLS-2$

	/** @return the content, or null while none was set */
	IFileContent getContent();

	void setContent(IFileContent content);

	/** @return the MIME type of the content */
	String getContentType();

	void setContentType(String contentType);

	boolean isExecutable();

	void setExecutable(boolean executable);

	/** @return the time the file was last changed on disk */
	Date getFileTimestamp();

	void setFileTimestamp(Date timestamp);
}
