package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.RelatedArtifacts;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * A shareable given as a local file below the root of its sandbox. It answers as the shareable at
 * the file's path relative to the root, a folder when the file is a directory.
 */
public class ShareableFile implements IShareable {

	private final File file;
	private final Shareable shareable;

	public ShareableFile(IPath root, File file) {
		IPath path = new Path(file.getAbsolutePath());
		if (!root.isPrefixOf(path))
			throw new IllegalArgumentException(NLS.bind(Messages.ShareableFile_0, file, root));
		this.file = file;
		this.shareable = new Shareable(new Sandbox(new PathLocation(root)), new RelativeLocation(path.removeFirstSegments(root.segmentCount()).segments()),
				file.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE);
	}

	public File getFile() {
		return file;
	}

	public IFileStorage getFileStorage() {
		return shareable.getFileStorage();
	}

	public void forget(IProgressMonitor monitor) throws FileSystemException {
		shareable.forget(monitor);
	}

	@Override
	public Object getAdapter(Class adapter) {
		return adapter.isInstance(file) ? file : shareable.getAdapter(adapter);
	}

	@Override
	public boolean shouldBeIgnored(IProgressMonitor monitor) throws FileSystemException {
		return shareable.shouldBeIgnored(monitor);
	}

	@Override
	public IShare getShare(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getShare(monitor);
	}

	@Override
	public boolean isShare(IProgressMonitor monitor) throws FileSystemException {
		return shareable.isShare(monitor);
	}

	@Override
	public IVersionableHandle getRemote(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getRemote(monitor);
	}

	@Override
	public IVersionableHandle getVersionable(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getVersionable(monitor);
	}

	@Override
	public boolean isPresentInRepository(IProgressMonitor monitor) throws FileSystemException {
		return shareable.isPresentInRepository(monitor);
	}

	@Override
	public int getState(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getState(monitor);
	}

	@Override
	public IRelativeLocation getLocalPath() {
		return shareable.getLocalPath();
	}

	@Override
	public ILocation getFullPath() {
		return shareable.getFullPath();
	}

	@Override
	public ISandbox getSandbox() {
		return shareable.getSandbox();
	}

	@Override
	public ILocalChange getChange(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getChange(monitor);
	}

	@Override
	public FileLineDelimiter getOriginalLineDelimiter(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getOriginalLineDelimiter(monitor);
	}

	@Override
	public FileLineDelimiter getLineDelimiter(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getLineDelimiter(monitor);
	}

	@Override
	public ExternalLinks getExternalLinks(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getExternalLinks(monitor);
	}

	@Override
	public ExternalLinks getOriginalExternalLinks(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getOriginalExternalLinks(monitor);
	}

	@Override
	public RelatedArtifacts getRelatedArtifacts(String relatedArtifactQuery, IProgressMonitor monitor) throws FileSystemException {
		return shareable.getRelatedArtifacts(relatedArtifactQuery, monitor);
	}

	@Override
	public String getOriginalContentType(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getOriginalContentType(monitor);
	}

	@Override
	public String getContentType(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getContentType(monitor);
	}

	@Override
	public IMetadataProperties getMetadataProperties(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getMetadataProperties(monitor);
	}

	@Override
	public boolean isExecutable(IProgressMonitor monitor) throws FileSystemException {
		return shareable.isExecutable(monitor);
	}

	@Override
	public boolean exists(IProgressMonitor monitor) throws FileSystemException {
		return shareable.exists(monitor);
	}

	@Override
	public ResourceType getResourceType(IProgressMonitor monitor) throws FileSystemException {
		return shareable.getResourceType(monitor);
	}

	@Override
	public int hashCode() {
		return shareable.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ShareableFile && shareable.equals(((ShareableFile) obj).shareable);
	}

	@Override
	public String toString() {
		return shareable.toString();
	}
}
