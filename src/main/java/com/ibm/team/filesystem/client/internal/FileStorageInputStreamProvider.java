/*
 * Adapts an IFileStorage to IInputStreamProvider so its content can be opened as a stream on
 * demand. getInputStream first asks the storage for its resource type. For a symbolic link it
 * returns the link target's bytes in the platform default charset; otherwise it returns the
 * storage contents read with the stored options. Equality and hash code depend only on the
 * storage, so two providers for the same storage with different options are equal.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.repository.common.utils.IInputStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileStorageInputStreamProvider implements IInputStreamProvider{
	
	private IFileStorage fileStorage;
	private IFileOptions options;
	
	private FileStorageInputStreamProvider(IFileOptions  options, IFileStorage fileStorage){
		this.options = options;
		this.fileStorage = fileStorage;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileStorage == null) ? 0 : fileStorage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileStorageInputStreamProvider other = (FileStorageInputStreamProvider) obj;
		if (fileStorage == null) {
			if (other.fileStorage != null)
				return false;
		} else if (!fileStorage.equals(other.fileStorage))
			return false;
		return true;
	}

	public static FileStorageInputStreamProvider create(IFileOptions options, IFileStorage fileStorage){
		return new FileStorageInputStreamProvider(options, fileStorage);
	}
	
	/**
	 * Builds a provider with null options, which getInputStream does not consult when the storage
	 * is a symbolic link.
	 */
	public static FileStorageInputStreamProvider createLink(IFileStorage fileStorage) {
		return new FileStorageInputStreamProvider(null, fileStorage);
	}
	
	public InputStream getInputStream(IProgressMonitor monitor) throws IOException {
		try {
			// Two units: one for the resource type check and one for the link target lookup.
			final SubMonitor progress = SubMonitor.convert(monitor, 2);
			if(fileStorage.getResourceType(progress.newChild(1)) == ResourceType.SYMBOLIC_LINK) {
				final String targetString = fileStorage.getLinkInfo(progress.newChild(1)).getTarget();

				return new ByteArrayInputStream(targetString.getBytes(Charset.defaultCharset().name()));
			} else {
				return fileStorage.getContents(options);
			}
		} catch (FileSystemException e) {
			// The interface method may only throw IOException, so the FileSystemException is kept
			// as its cause.
			IOException ioException = new IOException();
			ioException.initCause(e);
			throw ioException;
		}
		
	}
}
