// Stand-in for the file system common library: a file state.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.scm.common.internal.Versionable;

import java.util.Date;

/**
 * A file state whose copy also copies FileContent content and the timestamp Date.
 */
public class FileItem extends Versionable implements IFileItem {
	private IFileContent content;
	private String contentType;
	private boolean executable;
	private Date fileTimestamp;

	public IFileContent getContent() {
		return content;
	}

	public void setContent(IFileContent content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	public Date getFileTimestamp() {
		return fileTimestamp;
	}

	public void setFileTimestamp(Date fileTimestamp) {
		this.fileTimestamp = fileTimestamp;
	}

	@Override
	public FileItem copy() {
		FileItem copy = (FileItem) super.copy();
		if (content instanceof FileContent) {
			copy.content = ((FileContent) content).copy();
		}
		if (fileTimestamp != null) {
			copy.fileTimestamp = (Date) fileTimestamp.clone();
		}
		return copy;
	}
}
