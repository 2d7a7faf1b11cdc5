/*
 * Tries to auto-resolve a conflict on one file, folder or symbolic link by comparing three
 * versions of it: current, proposed and a common ancestor, which may be null. mergeContent merges
 * file content into a temporary stream and, on success, works out the content type, encoding and
 * line delimiter. uploadContent stores that stream through a FileUploadHandler, whose completion
 * callback records the uploaded content. prepareCommit then builds a new state of the current item
 * that takes over the proposed changes, and queues its save through a ChangeSetChooser if anything
 * changed. That order matters: the new file uses merged content only if the upload has already
 * finished, and dispose releases the temporary stream afterwards.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileUploadHandler;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.checkin.ChangeSetChooser;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.SymbolicLink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.content.AbstractVersionedContentManagerInputStreamProvider;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This is used to set up and hold on to information gained from a conflict to attempt to auto resolve it.  When the
 * commit is prepared, a new item is created from the current state with the non-conflicting changes applied, so it
 * can be committed.
 *
 */
public class RemoteAutoResolver {
	
	private IWorkspaceConnection workspace;
	private IComponentHandle component;
	private AutoResolveOperation.AutoResolveRequest conflict;
	/**
	 * The three sides of the conflict. A null ancestor means there is no common base, so the
	 * checks then require current and proposed to agree.
	 */
	private IVersionable current;
	private IVersionable ancestor;
	private IVersionable proposed;
	
	/**
	 * Cleared by the three-way checks whenever both sides changed something differently;
	 * setCanResolve can overwrite it from outside.
	 */
	private boolean canResolve = true;
	/**
	 * Set whenever the proposed side adds something to the current state; prepareCommit commits
	 * only when it is true.
	 */
	private boolean hasChange = false;
	
	private IVersionable newCurrent;
	/**
	 * Temporary stream holding a successful merge result, kept until dispose or until the upload
	 * provider disposes it.
	 */
	private OutputStream mergedContent;
	private String mergedContentType;
	private String mergedEncoding;
	private FileLineDelimiter mergedLineDelimiter;
	/**
	 * Set by the upload handler's completion callback; non-null means createNewCurrent uses the
	 * merged content instead of copying the current content.
	 */
	private IFileContent uploadedContent;
	
	/**
	 * Created on the first merge failure with code 1001 or 1002; its default content type merger
	 * is reused when mergeContent runs again.
	 */
	private FailedAutoResolveRequest failureReport;
	
	public RemoteAutoResolver(IWorkspaceConnection workspace, AutoResolveOperation.AutoResolveRequest conflict, IComponentHandle component, IVersionable current, IVersionable ancestor, IVersionable proposed) {
		this.workspace = workspace;
		this.conflict = conflict;
		this.component = component;
		this.current = current;
		this.ancestor = ancestor;
		this.proposed = proposed;
	}
	
	/**
	 * Builds newCurrent attribute by attribute. Rule 1: if current still equals the ancestor, take
	 * the proposed value. Rule 2: if proposed still equals the ancestor or already equals current,
	 * keep current. Anything else clears canResolve.
	 */
	private void createNewCurrent() {
		String name = current.getName();
		// Without an ancestor the names must simply match; the canResolve guard stops an earlier
		// false from being turned back to true.
		if (ancestor == null) {
			if (canResolve) {
				canResolve = name.equals(proposed.getName());
			} 
		} else if (current.getName().equals(ancestor.getName())) { // Rule 1
			if (!proposed.getName().equals(name)) {
				name = proposed.getName();
				hasChange = true;
			}
		} else if (proposed.getName().equals(ancestor.getName()) || proposed.getName().equals(current.getName())) { // Rule 2
			// no changes to make
		} else {
			// Both sides renamed the item, and to different names.
			canResolve = false;
		}
		
		IFolderHandle parent = current.getParent();
		// A null parent skips every parent check, and the new item keeps the null parent.
		if (parent != null) {
			if (ancestor == null) {
				if (canResolve) {
					canResolve = parent.sameItemId(proposed.getParent());
				}
			} else if (current.getParent().sameItemId(ancestor.getParent())) { // Rule 1
				if (!proposed.getParent().sameItemId(parent)) {
					parent = proposed.getParent();
					hasChange = true;
				}
			} else if (proposed.getParent().sameItemId(ancestor.getParent()) || proposed.getParent().sameItemId(current.getParent())) { // Rule 2
				// no changes to make
			} else {
				canResolve = false;
			}
		}
		
		Map<String, String> commonProperties;
		// With no ancestor, every proposed property counts as a change against an empty common
		// map.
		if (ancestor == null) {
			commonProperties = new HashMap<String, String>();
		} else {
			commonProperties = ancestor.getUserProperties();
		}
		Map<String, String> proposedProperties = proposed.getUserProperties();
		// A copy, so the merge edits never touch the current item's own map.
		Map<String, String> currentProperties = new HashMap<String, String>(current.getUserProperties());
		MetadataProperties proposedDelta = new MetadataProperties(commonProperties, proposedProperties);
		for (Map.Entry<String, String> proposedEntry : proposedDelta.getChangedProperties().entrySet()) {
			String propertyName = proposedEntry.getKey();
			String proposedValue = proposedEntry.getValue();
			String currentValue = currentProperties.get(propertyName);
			
			// If both sides already hold the same value, nothing needs doing.
			if (!proposedValue.equals(currentValue)) {
				// The proposed value differs from the current value
				String commonValue = commonProperties.get(propertyName);
				// Added on the proposed side only. Example: proposed adds "k"="v", ancestor and
				// current lack "k", so "k"="v" is added.
				if (commonValue == null && currentValue == null) {
					// Rule 2
					currentProperties.put(propertyName, proposedValue);
					hasChange = true;
				} else if (commonValue != null && commonValue.equals(currentValue)) {
					// Rule 1
					currentProperties.put(propertyName, proposedValue);
					hasChange = true;
				} else {
					// Current also changed or deleted this property, so the two sides disagree.
					canResolve = false;
				}
			}
		}
		// A removal is taken over only if current still holds the ancestor's value; if current
		// already lacks the property there is nothing to do, and if current changed it the sides
		// disagree.
		for (String propertyName : proposedDelta.getRemovedProperties()) {
			String currentValue = currentProperties.get(propertyName);
			if (currentValue != null) {
				String commonValue = commonProperties.get(propertyName);
				if (!currentValue.equals(commonValue)) {
					canResolve = false;
				} else {
					currentProperties.remove(propertyName);
					hasChange = true;
				}
			}
		}
		
		// Each branch creates a fresh item with initNew but keeps the current item id, so the
		// saved state belongs to the same item.
		if (current instanceof IFolderHandle) {
			Folder folder = ScmFactory.eINSTANCE.createFolder();
			folder.initNew();
			folder.setItemId(current.getItemId());
			folder.setParent(parent);
			folder.setName(name);
			folder.getProperties().putAll(currentProperties);
			newCurrent = folder;
		} else if (current instanceof IFileItemHandle) {
			IFileItem currentFile = (IFileItem)current;
			IFileItem proposedFile = (IFileItem)proposed;
			// Casting a null ancestor gives null, which the checks below treat as having no base.
			IFileItem ancestorFile = (IFileItem)ancestor;
			FileItem file = (FilesystemFactory.eINSTANCE.createFileItem());
			file.initNew();
			file.setItemId(current.getItemId());
			file.setParent(parent);
			file.setName(name);
			file.getProperties().putAll(currentProperties);
			
			// Starts from the current flag; only Rule 1 replaces it with the proposed flag.
			file.setExecutable(currentFile.isExecutable());
			if (ancestorFile == null) {
				if (canResolve) {
					canResolve = currentFile.isExecutable() == proposedFile.isExecutable();
				} 
			} else if (currentFile.isExecutable() == proposedFile.isExecutable()) { // Rule 2
				// no changes to make
			} else if (ancestorFile.isExecutable() == currentFile.isExecutable()) {
				// Rule 1.
				file.setExecutable(proposedFile.isExecutable());
				hasChange = true;
			} else {
				// Only the current side changed, keep it.
			}

			// The new file state is always stamped with the present time.
			file.setFileTimestamp(new Date());
			
			// Set only if uploadContent finished before this call; the content type then comes
			// from rememberMergedContent.
			if (uploadedContent != null) {
				file.setContent(uploadedContent);
				file.setContentType(mergedContentType);
			} else {
				// Create a copy of the current file content.
				FileContent currentContent = (FileContent) currentFile.getContent();
				FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
				content.setPredecessorHint(currentContent.getPredecessorHintHash());
				content.setLineDelimiter(currentContent.getLineDelimiter());
				content.setSize(currentContent.getSize());
				content.setCharacterEncoding(currentContent.getCharacterEncoding());
				content.setHash(currentContent.getHash());
				content.setLineDelimiterCount(currentContent.getLineDelimiterCount());
				content.setOriginalContainingState(currentContent.getOriginalContainingState());
				file.setContent(content);
				
				file.setContentType(currentFile.getContentType());
				// Without an ancestor and without merged content, the file cannot be resolved,
				// even when every other attribute matched.
				if (ancestorFile == null) {
					canResolve = false;
				} else if (proposedFile.getContentType().equals(currentFile.getContentType()) || proposedFile.getContentType().equals(ancestorFile.getContentType())) { // Rule 2
					// no changes to make
				} else if (ancestorFile != null && !proposedFile.getContentType().equals(ancestorFile.getContentType()) && currentFile.getContentType().equals(ancestorFile.getContentType())) {
					// Rule 1.
					file.setContentType(proposedFile.getContentType());
					hasChange = true;
				} else {
					// Neither of the changes match the prior or each other, can't resolve.
					canResolve = false;
				}
			}
			
			newCurrent = file;
		} else if (current instanceof ISymbolicLinkHandle) {
			ISymbolicLink currentLink = (ISymbolicLink)current;
			ISymbolicLink proposedLink = (ISymbolicLink)proposed;
			ISymbolicLink ancestorLink = (ISymbolicLink)ancestor;
			SymbolicLink symbolicLink = (FilesystemFactory.eINSTANCE.createSymbolicLink());
			symbolicLink.initNew();
			symbolicLink.setItemId(current.getItemId());
			symbolicLink.setParent(parent);
			symbolicLink.setName(name);
			symbolicLink.setLinkTimestamp(new Date());
			symbolicLink.getProperties().putAll(currentProperties);
			symbolicLink.setTarget(currentLink.getTarget());
			symbolicLink.setIsDirectoryLink(currentLink.isDirectoryLink());
			// Without an ancestor, target and directory flag must both match on the two sides.
			if (ancestorLink == null) {
				if (canResolve) {
					canResolve = currentLink.getTarget().equals(proposedLink.getTarget()) && currentLink.isDirectoryLink() == proposedLink.isDirectoryLink();
				} 
			} else if (proposedLink.getTarget().equals(ancestorLink.getTarget())) {
				if (proposedLink.isDirectoryLink() == ancestorLink.isDirectoryLink()) {
					// Rule 1.
					// They're the same, no change to make
				} else if (ancestorLink.isDirectoryLink() == currentLink.isDirectoryLink()){
					// Rule 1.
					symbolicLink.setIsDirectoryLink(proposedLink.isDirectoryLink());
					hasChange = true;
				}
			} else if (currentLink.getTarget().equals(ancestorLink.getTarget())) { // Rule 1
				symbolicLink.setTarget(proposedLink.getTarget());
				symbolicLink.setIsDirectoryLink(proposedLink.isDirectoryLink());
				hasChange = true;
			} else if (currentLink.getTarget().equals(proposedLink.getTarget())) { // Rule 2
				// no change to make				
			} else {
				// The target was changed differently on both sides,
				// we can't resolve this conflict.
				canResolve = false;
			}
			
			newCurrent = symbolicLink;
		}
	}
	
	public boolean canBeResolved() {
		return canResolve;
	}
	
	/**
	 * Create the updated item and, if it has changes, queue its save op for commit through the
	 * change set chooser.
	 * @param changeSetChooser
	 * @param monitor
	 * @return True if a changeset was generated and should be attempted.
	 * @throws TeamRepositoryException 
	 */
	public boolean prepareCommit(ChangeSetChooser changeSetChooser, IProgressMonitor monitor) throws TeamRepositoryException {
		// createNewCurrent runs only here, so call this after any merge and upload. hasChange may
		// already be true from a successful mergeContent.
		createNewCurrent();
		if (hasChange) {
			IWorkspaceConnection.IConfigurationOpFactory opFactory = workspace.configurationOpFactory();
			// The save op for newCurrent is handed to the chooser, which groups it into a change
			// set for the component.
			changeSetChooser.toCommit(component, newCurrent, opFactory.save(newCurrent), monitor);
			
		}
		return hasChange;
	}
	
	/**
	 * Get the logical change that encapsulates the conflict so it can be reported.
	 * @return
	 */
	public ILogicalChange getLogicalChange() {
		return conflict.getLogicalChange();
	}
	
	/**
	 * Attempt to auto-merge the content between the proposed and current items.  If the merge succeeds, then 
	 * add the resulting content to be copied in the new item, so it can be committed as a change set.  If
	 * the merge does not succeed, record the reason and finish processing so the handler can create the
	 * conflict and continue processing.
	 * @param fileContentMerger
	 * @param monitor
	 * @throws FileSystemException 
	 */
	public boolean mergeContent(IFileContentMerger fileContentMerger, IProgressMonitor monitor) throws FileSystemException, IOException {
		// Only files have content to merge; folders and links return false.
		if (!(proposed instanceof IFileItem)) {
			return false;
		}
		IFileItem proposedFile = (IFileItem)proposed;
		IFileItem ancestorFile = (IFileItem)ancestor;
		IFileItem currentFile = (IFileItem)current;
		// The proposed side left the content unchanged, so the current content stays and no merge
		// is needed.
		if ((ancestorFile != null) && sameContent(proposedFile.getContent(), ancestorFile.getContent())) {
			return false;
		}
		// The proposed raw length serves as a size estimate when picking the temporary stream.
		OutputStream outputStream = getTempOutputStream(proposedFile.getContent().getRawLength());
		boolean keepStream = false;
		try {
			IPath path = PathUtils.getPath(conflict.getLogicalChange().getPathHint());
			String contentTyeForMerge = null;
			// A retry after a 1001 or 1002 failure passes the recorded default content type merger
			// to the merger.
			if (failureReport != null) {
				contentTyeForMerge = failureReport.getDefaultContentTypeMerger();				
			}
			IStatus result = fileContentMerger.performAutoMerge(workspace.teamRepository(), ancestorFile, proposedFile, currentFile, outputStream, path, contentTyeForMerge, monitor);
			// Closed before use so the merged output is complete when it is kept or read.
			outputStream.close();
			if (result.isOK()) {
				hasChange = true;
				keepStream = true;
				rememberMergedContent(outputStream);
				return true;
			} else if ((failureReport== null) && (result.getCode() == 1002)) {
				failureReport = new FailedAutoResolveRequest(conflict, 1002, null, new RelativeLocation(path.segments()), component, (IVersionableHandle) current.getItemHandle(), true, this);
			} else if ((failureReport == null) && (result.getCode() == 1001)) {
				failureReport = new FailedAutoResolveRequest(conflict, 1001, null, new RelativeLocation(path.segments()), component, (IVersionableHandle) current.getItemHandle(), true, this);
			} else {
				canResolve = false;
			}
		} finally {
			// Runs on exceptions too, so the stream is released unless a successful merge kept it.
			if (!keepStream) {
				cleanUpTempStreams(outputStream);
			}
		}
		return false;
	}
		
	public FailedAutoResolveRequest getFailureReport() {
		return failureReport;
	}
	
	/**
	 * Two contents count as equal only if hash, line delimiter and encoding all match.
	 */
	private boolean sameContent(IFileContent content1, IFileContent content2) {
		if (!content1.getHash().equals(content2.getHash())) {
			return false;
		}
		if (!content1.getLineDelimiter().equals(content2.getLineDelimiter())) {
			return false;
		}
		if (!equalEncodings(content1.getCharacterEncoding(), content2.getCharacterEncoding())) {
			return false;
		}

		return true;
	}
	
	/**
	 * Starts from the current type, encoding and delimiter, then applies the same rules to each.
	 * Example: ancestor UTF-8, current UTF-8, proposed UTF-16 gives UTF-16 by Rule 1.
	 */
	private void rememberMergedContent(OutputStream outputStream) {
		mergedContent = outputStream;
		IFileItem proposedFile = (IFileItem)proposed;
		IFileItem ancestorFile = (IFileItem)ancestor;
		IFileItem currentFile = (IFileItem)current;
		mergedContentType = currentFile.getContentType();
		mergedEncoding = currentFile.getContent().getCharacterEncoding();
		mergedLineDelimiter = currentFile.getContent().getLineDelimiter();

		// Without an ancestor, all three attributes must match on the two sides.
		if (ancestorFile == null) {
			if (!currentFile.getContentType().equals(proposedFile.getContentType())) {
				canResolve = false;
			}
			if (!equalEncodings(proposedFile.getContent().getCharacterEncoding(), currentFile.getContent().getCharacterEncoding())) {
				canResolve = false;
			}
			if (!proposedFile.getContent().getLineDelimiter().equals(currentFile.getContent().getLineDelimiter())) {
				canResolve = false;
			}
		} else {
			if (!proposedFile.getContentType().equals(ancestorFile.getContentType())) {
				if (currentFile.getContentType().equals(ancestorFile.getContentType())) {
					// Rule 1.
					mergedContentType = proposedFile.getContentType();
				} else if (!currentFile.getContentType().equals(proposedFile.getContentType())) {
					canResolve = false;
				}
			}
			if (!equalEncodings(proposedFile.getContent().getCharacterEncoding(), ancestorFile.getContent().getCharacterEncoding())) {
				if (equalEncodings(ancestorFile.getContent().getCharacterEncoding(), currentFile.getContent().getCharacterEncoding())) {
					// Rule 1.
					mergedEncoding = proposedFile.getContent().getCharacterEncoding();
				} else if (!equalEncodings(proposedFile.getContent().getCharacterEncoding(), currentFile.getContent().getCharacterEncoding())) {
					canResolve = false;
				}
			}	
			if (!proposedFile.getContent().getLineDelimiter().equals(ancestorFile.getContent().getLineDelimiter())) {
				if (ancestorFile.getContent().getLineDelimiter().equals(currentFile.getContent().getLineDelimiter())) {
					// Rule 1.
					mergedLineDelimiter = proposedFile.getContent().getLineDelimiter();
				} else if (!proposedFile.getContent().getLineDelimiter().equals(currentFile.getContent().getLineDelimiter())) {
					canResolve = false;
				}
			}
		}
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and a single null never equals anything.
	 */
	private boolean equalEncodings(String encoding1, String encoding2) {
		if (encoding1 == encoding2) {
			return true;
		}
		if ((encoding1 == null) || (encoding2 == null)) {
			return false;
		}
		return encoding1.equals(encoding2);
	}
	
	/**
	 * Releases the merged stream; call it once uploading and committing are done.
	 */
	public void dispose() {
		if (mergedContent != null) {
			cleanUpTempStreams(mergedContent);
		}
	}
	
	/**
	 * If no temporary stream can be created, the error is logged and an in-memory buffer is used
	 * instead.
	 */
	private static OutputStream getTempOutputStream(long estimatedSize) {
		try {
			return TemporaryOutputStream.getEstimatedSizeTemporaryOutputStream(estimatedSize);
		} catch (IOException e) {
			LoggingHelper.log(FileSystemStatusUtil
					.getStatusFor(e));
			return new ByteArrayOutputStream();
		}
	}
	
	/**
	 * Re-reads merged output: a byte buffer is copied into a new input stream, a stream provider
	 * opens its own input stream, and any other stream type throws IllegalStateException.
	 */
	private static InputStream getTempInputStream(OutputStream out, IProgressMonitor monitor) throws IOException {
		if (out instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
			baos.close();
			return new ByteArrayInputStream(baos.toByteArray());
		} else if (out instanceof IInputStreamProvider) {
			IInputStreamProvider isp = (IInputStreamProvider) out;
			return isp.getInputStream(monitor);
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only TemporaryOutputStream holds resources to dispose; byte buffers are left alone.
	 */
	private static void cleanUpTempStreams(OutputStream outputStream) {
		if (outputStream instanceof TemporaryOutputStream) {
			TemporaryOutputStream tos = (TemporaryOutputStream) outputStream;
			try {
				tos.dispose();
			} catch (IOException e) {
				LoggingHelper.log(FileSystemStatusUtil
						.getStatusFor(e));
			}
		}
	}
	
	/**
	 * True only after a successful mergeContent.
	 */
	public boolean hasContentToUpload() {
		if (mergedContent != null) {
			return true;
		}
		return false;
	}
	
	public void uploadContent(IFileContentManagerSession session) throws TeamRepositoryException {
		// On success the handler's completion callback sets uploadedContent, which the later
		// prepareCommit builds into the new file.
		session.storeContent(getUploadHandler());
	}

    private FileUploadHandler getUploadHandler() {
        FileUploadHandler h = new FileUploadHandler() {
            @Override
            public AbstractVersionedContentManagerInputStreamProvider getStreamProvider() throws TeamRepositoryException {
                return new AbstractVersionedContentManagerInputStreamProvider() {
    				@Override
    				public InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException {
    					return in;
    				}
    				@Override
    				public InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
    					// Each call reopens the merged output, so the content can be read more
    					// than once.
    					return getTempInputStream(mergedContent, SubMonitor
    							.convert(null));
    				}
    				@Override
    				public void dispose() throws IOException, TeamRepositoryException {
                        // Disposing the provider releases the merged stream, which dispose() then
                        // releases a second time.
                        cleanUpTempStreams(mergedContent);
                    }
                };
            }

            @Override
            public ContentHash getPredecessorHintHash() throws TeamRepositoryException {
				// The current content's hash serves as predecessor hint for the uploaded content.
				return ((IFileItem)current).getContent().getHash();
            }

            @Override
            protected FileLineDelimiter getLineDelimiter() throws TeamRepositoryException {
                return mergedLineDelimiter;
            }

            @Override
            protected String getEncoding() throws TeamRepositoryException {
                return mergedEncoding;
            }

            @Override
            protected String getContentType() throws TeamRepositoryException {
                return mergedContentType;
            }

            @Override
            protected void uploadCompleted(IFileContent content) throws TeamRepositoryException {
                // Recording the stored content here lets createNewCurrent attach it to the new
                // file.
                uploadedContent = content;
            }
        };
        return h;		
	}

	/**
	 * Lets a caller override the outcome of the automatic checks.
	 */
	public void setCanResolve(boolean canResolve) {
		this.canResolve = canResolve;
	}
	
	public ILogicalConflictReport getLogicalConflictReport() {
		return conflict.getLogicalConflictReport();
	}
	
}
