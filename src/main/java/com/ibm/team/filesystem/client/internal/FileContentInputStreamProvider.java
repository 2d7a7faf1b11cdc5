/*
 * Supplies a new stream over one stored version of a file's content on each getInputStream call,
 * bundling the repository, the item handle and the content descriptor with a handler that
 * FileContentInputStream is given for content problems. Two providers are equal when their content
 * hashes, item states and repositories match, and hashCode reads the same parts, so providers can
 * serve as set or map keys.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.FileContentDilemmaHandler;
import com.ibm.team.filesystem.client.internal.utils.FileContentInputStream;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.utils.IInputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class FileContentInputStreamProvider implements IInputStreamProvider {
	private ITeamRepository repo;
	private IFileItemHandle item;
	private IFileContent content;
	private FileContentDilemmaHandler contentDilemmaHandler;

	/**
	 * Streams file content.
	 * @param repo 
	 * @param item
	 * @param content
	 */
	public FileContentInputStreamProvider(ITeamRepository repo, IFileItemHandle item, IFileContent content) {
		// Passing null makes the four-argument constructor fall back to
		// FileContentDilemmaHandler.getDefault().
		this(repo, item, content, null);
	}
	
	/**
	 * Streams file content.
	 * @param repo
	 * @param item
	 * @param content
	 * @param contentDilemmaHandler
	 */
	public FileContentInputStreamProvider(ITeamRepository repo, IFileItemHandle item, IFileContent content, FileContentDilemmaHandler contentDilemmaHandler) {
		// The handle must carry a state id, because hashCode reads it and equals compares it; a
		// handle without one is rejected with IllegalArgumentException before any field is set.
		if (!item.hasStateId())
			throw new IllegalArgumentException();
		this.repo = repo;
		this.item = item;
		this.content = content;
		this.contentDilemmaHandler = (contentDilemmaHandler==null)?FileContentDilemmaHandler.getDefault():contentDilemmaHandler;
	}
	public InputStream getInputStream(IProgressMonitor monitor) throws IOException {
		// A null monitor is swapped for a NullProgressMonitor, so the stream always receives a
		// usable one.
		if (monitor == null)
			monitor = new NullProgressMonitor();
		// A fresh stream is built per call, so one provider can be read more than once.
		return new FileContentInputStream(repo, item, content, contentDilemmaHandler, monitor);
	}
	public String toString() {
		return new StringBuilder("FileContent(").append(content.getHash()).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the content hash, item id, item state id and repository with the usual multiplier
		// of 31; a null content or item contributes 0 for its part.
		result = prime * result + ((content == null) ? 0 : content.getHash().hashCode());
		result = prime * result + ((item == null) ? 0 : item.getItemId().hashCode());
		result = prime * result + ((item == null) ? 0 : item.getStateId().hashCode());
		result = prime * result + ((repo == null) ? 0 : repo.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileContentInputStreamProvider other = (FileContentInputStreamProvider) obj;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (other.content == null || !content.getHash().equals(other.content.getHash()))
			return false;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.sameStateId(other.item))
			return false;
		if (repo == null) {
			if (other.repo != null)
				return false;
		} else if (!repo.equals(other.repo))
			return false;
		return true;
	}
	public IFileContent getContent() {
		return content;
	}
}
