// Stand-in for the file system common library: the content of a file state, as set by the client or the repository.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Plain fields with getters and setters for a file's content. getEstimatedConvertedLength adds one
 * per counted delimiter only for a platform delimiter on a CRLF platform: size 100 with 5
 * delimiters gives 105. The count -1 gives size alone.
 */
public class FileContent implements IFileContent, Cloneable {
	private ContentHash hash;
	private ContentHash predecessorHint;
	private long size;
	private String characterEncoding;
	private FileLineDelimiter lineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
	private long lineDelimiterCount = -1;
	private IVersionableHandle originalContainingState;

	public ContentHash getHash() {
		return hash;
	}

	public void setHash(ContentHash hash) {
		this.hash = hash;
	}

	public ContentHash getPredecessorHintHash() {
		return predecessorHint;
	}

	public void setPredecessorHint(ContentHash predecessorHint) {
		this.predecessorHint = predecessorHint;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getRawLength() {
		return size;
	}

	public long getEstimatedConvertedLength() {
		if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM && lineDelimiterCount > 0 && FileLineDelimiter.getPlatformDelimiter() == FileLineDelimiter.LINE_DELIMITER_CRLF) {
			// stored with LF, loaded with CRLF
			return size + lineDelimiterCount;
		}
		return size;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public FileLineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}

	public void setLineDelimiter(FileLineDelimiter lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

	/** Sets the delimiter from its stored value, see {@link FileLineDelimiter#dbValue()}. */
	public void setLineDelimiterSetting(int dbValue) {
		this.lineDelimiter = FileLineDelimiter.getLineDelimiter(dbValue);
	}

	public long getLineDelimiterCount() {
		return lineDelimiterCount;
	}

	public void setLineDelimiterCount(long lineDelimiterCount) {
		this.lineDelimiterCount = lineDelimiterCount;
	}

	/** @return the file state this content was first stored with, or null */
	public IVersionableHandle getOriginalContainingState() {
		return originalContainingState;
	}

	public void setOriginalContainingState(IVersionableHandle originalContainingState) {
		this.originalContainingState = originalContainingState;
	}

	public FileContent copy() {
		try {
			return (FileContent) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
