/*
 * Computes a digest and byte count of content as it is written, and on close compares them with an
 * expected hash and size to correct the content-changed flag of the matching item in the sandbox's
 * copy file area. The comparison runs only after the superclass has closed, so the final digest
 * and content size cover every written byte. Updates happen under the copy file area lock, which
 * is always released through endBatching. Finalization closes a stream left open and logs that it
 * happened.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;
import com.ibm.team.scm.common.ContentHash;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;

/**
 * This is a utility stream that tracks changes between the revision being written to and the one on disk,
 * and updates the copy file area when done.
 */
public class ChangeTrackingOutputStream extends DigestComputingOutputStream {
	/**
	 * Hash and size of the revision the written bytes are compared against; together they decide
	 * whether the item counts as modified.
	 */
	final ContentHash targetHash;
	final IFileItemHandle handle;
	private final Share share;
	final ManagedFileStore managed;
	final long targetSize;

	/**
	 * Makes close idempotent, so a second close or finalization does not repeat the copy file area
	 * update.
	 */
	boolean closed = false;

	public ChangeTrackingOutputStream(MessageDigest digest, OutputStream out, ManagedFileStore managed, IFileItemHandle handle, Share share, ContentHash targetHash, long targetSize) {
		super(digest, out);
		this.managed = managed;
		this.handle = handle;
		this.share = share;
		this.targetHash = targetHash;
		this.targetSize = targetSize;
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		// Set before any work, so a failure later in close still leaves the stream marked closed.
		closed = true;
		super.close();
		ISharingDescriptor desc = share.getSharingDescriptor();
		try {
			AbstractLock lock = CFALockUtil.lockExistingForUpdate(share.getSandbox().getRoot(), desc.getConnectionHandle(), desc.getComponent(), null);
			// Without a lock the copy file area is not touched and the stream closes silently.
			if (lock == null)
				return;
			try {
				CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(share.getSandbox().getRoot());
				IRelativeLocation path = cfa.getLocalPathFor(handle, share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), null);
				if (path != null) {
					FileItemInfo fiInfo = cfa.getItemInfo(path);
					Assert.isTrue(fiInfo.getVersionableHandle().sameItemId(handle));
					// A size match alone registers the item with the managed store, even when the
					// hash later differs.
					if (targetSize == getContentSize()) {
						managed.addDatelessItem(handle, share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), null);
					}
					ContentHash hash = ContentHash.valueOf(getFinalDigest());
					// Example: target 100 bytes with hash H; writing 100 bytes with hash H2 gives
					// modified true, and writing 99 bytes also gives true whatever the hash.
					boolean modified = !hash.equals(targetHash) || targetSize != getContentSize();
					// Metadata is rewritten only when the computed state disagrees with the
					// recorded flag; the new modification stamp is taken from the file on disk,
					// and all other fields are copied from the existing info.
					if (modified != fiInfo.isContentChanged()) {
						// Correct the content-changed status in the copy file area
						long modStamp = new Shareable(share.getSandboxRoot(), path, ResourceType.FILE).getFileStorage().getModificationStamp();
						cfa.setItemMetaData(path, new FileItemInfo(fiInfo.getVersionableHandle(), 
																   modified, 
																   modStamp, 
																   fiInfo.getParent(), 
																   fiInfo.getName(),
																   fiInfo.isLoadedWithAnotherName(),
																   fiInfo.getHash(),
																   fiInfo.getContentLength(),
																   fiInfo.getOriginalLineDelimiter(),
																   fiInfo.getLineDelimiter(),
																   fiInfo.getOriginalContentType(),																   
																   fiInfo.getContentType(),
																   fiInfo.getStoredPredecessorHintHash(),
																   fiInfo.getStoredSize(),
																   fiInfo.getStoredEncoding(),
																   fiInfo.getStoredHash(),
																   fiInfo.getStoredNumLineDelimiters(),
																   fiInfo.isExecutable(),
																   fiInfo.isOriginalExecutable(),
																   fiInfo.isDirectoryLink(),
																   fiInfo.isOriginalDirectoryLink(),
																   fiInfo.getExternalLinks(),
																   fiInfo.getOriginalExternalLinks()), 
											  ICopyFileArea.PropertyUpdate.PRESERVE, null, null);
					}
				}
			} finally {
				CFALockUtil.endBatching(lock, null);
			}
		} catch (FileSystemException e) {
			// Lock or path failures are logged, not thrown, so close still completes for the
			// caller.
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.client", "Error aquiring path for shareable", e));
		}
	}

	@Override
	protected void finalize() throws IOException {
		// Ensures the copy file area check still runs for a stream that was dropped without being
		// closed.
		if (!closed) {
			// This stream was never closed!
			this.close();
			LoggingHelper.log("com.ibm.team.filesystem.client", new FileSystemException("Stream finalized without beind close()ed"));
		}
	}
}
