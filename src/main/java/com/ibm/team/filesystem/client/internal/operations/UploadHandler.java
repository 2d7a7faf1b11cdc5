package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileUploadHandler;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.magic.ContentProperties;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.LineDelimiterVerifier;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.content.AbstractUploadHandler;
import com.ibm.team.scm.client.content.AbstractVersionedContentManagerInputStreamProvider;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This object provides the information required to upload a resource.
 */
public abstract class UploadHandler extends FileUploadHandler {

	/**
	 * Holds the state for one versionable's upload. Most fields are filled lazily by init(), which
	 * runs before any stream is opened.
	 */
	private final IComponentHandle component;
	private final IWorkspaceConnection workspace;
	private final IVersionableHandle versionable;		// The versionable being uploaded
	private final UUID itemId;							// Preserve the item id for later
	private final IShareable shareable;
	private final CheckinUploadData uploadData;
	private boolean inited;								// Has lazy initialization been performed?
	
	private IFileStorage file;
	private ContentHash predecessorHintHash;
	private String predecessorEncoding;
	private IContentProperties contentProperties;		// From file system abstraction
	/**
	 * Only an inferred delimiter may be silently replaced by LINE_DELIMITER_NONE in uploadFailed.
	 * A delimiter the user specified is reported back instead.
	 */
	private boolean inferredLineDelimiter;				// If true then the line delimiter was inferred so it's okay to override it with an essentially binary "no delimiters" option if needed
	private LineDelimiterVerifier delimiterVerifier;	// Check line delimiters in input stream
	private FileLineDelimiter expectedLineDelimiter;	// Expected line delimiter from input stream
	private FileLineDelimiter propsLineDelimiter;		// The line delimiter specified for server transactions
	private FileLineDelimiter foundLineDelimiter;		// Final determination of line delimiter in the content
	private DigestComputingInputStream contents;
	/**
	 * Also used as the size hint for the temporary stream and for progress totals in convert, so
	 * it must be set by uploadCompleted first.
	 */
	private long uploadSize;							// Total size of upload (available after uploadCompleted() is called)
	private LineDelimiterUploadFailure overrideLineDelimiter;
	private boolean forceConsistentDelimiters;
	private final CancellationMonitor cMon;
	
	// Used to return data from getAdditionalFileInfo
	protected class AdditionalFileInfo {
		public ContentHash predecessorHintHash;
		public String predecessorEncoding;
		public FileLineDelimiter specifiedLineDelimiter;
		public Map<String, String> properties;
	}
	
	private final AbstractVersionedContentManagerInputStreamProvider inProvider = new AbstractVersionedContentManagerInputStreamProvider() {

		public InputStream wrapInputStream(InputStream in) throws IOException,
			TeamRepositoryException {
			return UploadHandler.this.wrapInputStream(in);
		}

		public InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
			return UploadHandler.this.getInputStream(flags);
		}

		public void dispose() throws IOException, TeamRepositoryException {
			// Nothing to dispose
		}
	};
	private EncodingUploadFailure overrideEncoding;
	private boolean atomicCommitRequired;
	private String propContentType;
	private Map<String, String> properties;
	private DigestComputingInputStream changeTrackingContents;
	private long localSize;
	private ContentHash localHashcode;
	


	/**
	 * Nothing here touches the file; all file access is deferred to init() so construction stays
	 * cheap.
	 */
	public UploadHandler(IShareable shareable, IWorkspaceConnection workspace, IComponentHandle component, IVersionableHandle versionable,
			boolean atomicCommitRequired, final CheckinUploadData uploadData, CancellationMonitor cMon) throws FileSystemException {
		this.shareable = shareable;
		this.versionable = versionable;
		this.itemId = versionable.getItemId();
		this.overrideLineDelimiter = null;
		this.component = component;
		this.workspace = workspace;
		this.atomicCommitRequired = atomicCommitRequired;
		this.uploadData = uploadData;
		this.cMon = cMon;
		inited = false;
		
	}

	public IWorkspaceConnection getWorkspace() {
		return workspace;
	}
	
	public IComponentHandle getComponent() {
		return component;
	}
	
	public IVersionableHandle getVersionable() {
		return versionable;
	}

	public IProgressMonitor getCancellationMonitor() {
		return cMon;
	}

	@Override
	protected String getEncoding() throws TeamRepositoryException {
		init();
		return contentProperties.getEncoding();
	}
	
	@Override
	protected String getContentType() throws TeamRepositoryException {
		// If a subclass set the content type through setInitialContentType, it is returned without
		// triggering lazy initialization.
		if (propContentType != null) {
			return propContentType;
		}
		init();
		return propContentType;
	}

	@Override
	protected FileLineDelimiter getLineDelimiter() throws TeamRepositoryException {
		// If a subclass set the delimiter, it is returned without init(). A later retry may still
		// change it, because init() applies pending overrides on every call.
		if (propsLineDelimiter != null) {
			return propsLineDelimiter;
		}
		init();
		return propsLineDelimiter;
	}
	
	
	public ContentHash getPredecessorHintHash() throws TeamRepositoryException{
		init();
		return predecessorHintHash;
	}

	public AbstractVersionedContentManagerInputStreamProvider getStreamProvider() throws TeamRepositoryException {
		return inProvider;
	}
	
	/**
	 * Lets subclasses wrap the input stream.
	 */
	InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException {
		return in;
	}

	/**
	 * Copies the results out of the consumed streams and then drops the streams, so a later
	 * getInputStream builds fresh ones. For example, after a 10 KB file is read, uploadSize is
	 * taken from contents before contents is cleared.
	 */
	private void updateFields() {
		if (delimiterVerifier != null) {
			foundLineDelimiter = delimiterVerifier.getLineDelimiter();
			delimiterVerifier = null;
		}
		// SIZE
		if (contents != null) {
			uploadSize = contents.getContentSize();
			contents = null;
		}
		if (changeTrackingContents != null) {
			localSize = changeTrackingContents.getContentSize();
			localHashcode = ContentHash.valueOf(changeTrackingContents.getFinalDigest());
			changeTrackingContents = null;
		}
	}

	/**
	 * Bit 2 of flags means a repeat open whose caller does not need fresh tracking. When that bit
	 * is set and a tracking stream already exists, it is not rebuilt, so the first digest and size
	 * are kept.
	 */
	InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
		init();

		try {
			// This disable is to stop what might otherwise be an infinite loop
			SharingManager.getInstance().disableChangeMonitoring();
			IFileOptions options = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(), properties);
			InputStream in;
			try {
				// HASH & SIZE CALCULATIONS
				if ((flags & 2) != 0 && changeTrackingContents != null) {
					// This is the second time this has been opened and the consumer doesn't want to
					//   use changeTrackingContents so proceed without tracking it
					in = file.getContents(options);
				}
				else {
					// This is the first time this has been opened or the consumer wants to use changeTrackingContents
					//   so construct it
					in = file.getLocalChangeDetectionStream(options);
					// The change-detection stream is hashed separately from the upload stream.
					// This gives the local size and hash used to recognise the file later, which
					// can differ from the converted upload content.
					changeTrackingContents = ContentHash.getDigestComputingStream(in);
					in = file.getContents(options, changeTrackingContents);
				}
			} catch (FileSystemException e) {
				throw new TeamRepositoryException(e); 
			}
			// With no delimiter the content is uploaded as raw bytes, and no verifier is created.
			// foundLineDelimiter then stays null, which uploadCompleted accepts only for this
			// case.
			if (propsLineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE) {
				delimiterVerifier = null;
				expectedLineDelimiter = propsLineDelimiter;
				// HASH & SIZE CALCULATIONS (do them on the binary input stream)
				if ((flags & 2) != 0 && contents != null) {
					// This is the second time this has been opened and the consumer doesn't want
					//   to use contents so proceed without tracking it any further
					return in;
				}
				// This is the first time this has been opened or the consumer wants to use contents
				//   so construct it
				contents = ContentHash.getDigestComputingStream(in);
				return contents;
			}
			// It should actually be impossible to have a NO_DELIMITERS setting here because the case above
			//   should have been hit first
			// Need to cover LINE_DELIMITER_PLATFORM just in case
			if (propsLineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM) {
				// The platform delimiter is resolved to a concrete one because the verifier
				// streams below exist only for LF, CRLF and CR.
				expectedLineDelimiter = FileLineDelimiter.getPlatformDelimiter();
			}
			else {
				expectedLineDelimiter = propsLineDelimiter;
			}
			if (forceConsistentDelimiters) {
				// DELIMITER CHECKING (Do Nothing Form)
				delimiterVerifier = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(in, contentProperties.getEncoding(), expectedLineDelimiter);
			}
			else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF) {
				// DELIMITER CHECKING (LF)
				delimiterVerifier = new VerifyConvertToLFInputStream(in, contentProperties.getEncoding());
			}
			else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF) {
				// DELIMITER CHECKING (CRLF)
				delimiterVerifier = new VerifyConvertToCRLFInputStream(in, contentProperties.getEncoding());
			}
			else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR) {
				// DELIMITER CHECKING (CR)
				delimiterVerifier = new VerifyConvertToCRInputStream(in, contentProperties.getEncoding());
			}
			else {
				// This is something that should never happen
				throw new IllegalStateException();
			}
			// HASH & SIZE CALCULATIONS
			if ((flags & 2) != 0 && contents != null) {
				// This repeat open does not replace contents, so uploadSize still comes from the
				// first digest stream.
				return new ReaderToInputStream(delimiterVerifier);
			}
			contents = ContentHash.getDigestComputingStream(new ReaderToInputStream(delimiterVerifier));
			return contents;
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}

	/**
	 * Only the upload streams are dropped. changeTrackingContents is kept, so a later open with
	 * flag 2 reuses it.
	 */
	public void uploadCanceled() throws TeamRepositoryException {
		// Drop the streams of the canceled upload
		delimiterVerifier = null;
		contents = null;
	}

	public void uploadCompleted(IFileContent content) throws TeamRepositoryException {
		// This must run first so that foundLineDelimiter and the sizes reflect the stream that was
		// just read.
		updateFields();
		boolean needsConversion = false;
		if (forceConsistentDelimiters) {
			needsConversion = true;
		}
		else {
			if (foundLineDelimiter == null) {
				if (expectedLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
					// Should always have found a delimiter UNLESS explicitly told not to look (e.g. binary)
					throw new IllegalStateException();
				}
			}
			else {
				// If the content has no delimiters at all, it is treated as matching. Only a
				// concrete delimiter different from the expected one triggers conversion.
				if (foundLineDelimiter != expectedLineDelimiter && foundLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
					// We'll assume this is okay if it's binary
					needsConversion = true;
				}
			}
		}
		String uploadedContentType = getContentType();
		FileContent uploadedContent = (FileContent)content;
		uploadData.setUploadInfo(this, localSize, localHashcode, uploadedContent, uploadedContentType, shareable, needsConversion);
	}

	/**
	 * This is only valid after uploadCompleted reported needsConversion. Otherwise the checks
	 * below throw IllegalStateException.
	 */
	public void convert(Shed backupShed, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// uploadCompleted must have determined that conversion was required.
		if (!forceConsistentDelimiters) {
			if (foundLineDelimiter == null) {
				// Line delimiters should have been found
				throw new IllegalStateException();
			}
			// If the expected line delimiter was not found and the found delimiter is not the
			//   NO DELIMITERS code (which happens with binary files)...
			if (foundLineDelimiter == expectedLineDelimiter || foundLineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE) {
				// A conversion wasn't needed... that's very strange.
				throw new IllegalStateException();
			}
		}
		// Okay, if we got here we're good to proceed with the conversion.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			SharingManager.getInstance().disableChangeMonitoring();
			// If the file is read-only and can't be made writable it isn't converted;
			// only its size and digest are recorded.
			boolean canWrite = true;
			// Progress budget: 1 + 1 for the writable check, 50 for the copy, 24 for reopening the
			// temporary stream and 25 for the write. That totals 101, against the 100 declared.
			if (file.isReadOnly(progress.newChild(1))) {
				canWrite = file.setWritable(true, progress.newChild(1));
			}
			if (canWrite) {
				TemporaryOutputStream tmpOut = null;
				InputStream fileIn = null;
				InputStream tmpIn = null;
				try {
					IFileOptions optionsForRead = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(), properties);
					fileIn = file.getContents(optionsForRead);
					LineDelimiterVerifier conversionStream;
					if (forceConsistentDelimiters) {
						conversionStream = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(fileIn, contentProperties.getEncoding(), expectedLineDelimiter);
					}
					else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF) {
						conversionStream = new VerifyConvertToLFInputStream(fileIn, contentProperties.getEncoding());
					}
					else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF) {
						conversionStream = new VerifyConvertToCRLFInputStream(fileIn, contentProperties.getEncoding());
					}
					else if (expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR) {
						conversionStream = new VerifyConvertToCRInputStream(fileIn, contentProperties.getEncoding());
					}
					else {
						// This is something that should never happen
						throw new IllegalStateException();
					}
					InputStream in = new ReaderToInputStream(conversionStream);
					SubMonitor subProgress = progress.newChild(50);
					int work = 1000;
					int worked = 0;
					// The total counts each byte twice, once for reading and once for writing. For
					// example, with uploadSize 2000 and 1000 bytes read, worked reaches 250 after
					// the read and 500 after the write.
					long total = uploadSize * 2;
					long transferred = 0;
					subProgress.setWorkRemaining(work);
					// The converted content goes to a temporary stream first, then back into the file
					byte[] buffer = new byte[4096];
					// The content is converted into a temporary stream rather than written in
					// place, because the file is still being read from.
					tmpOut = TemporaryOutputStream.getTemporaryOutputStream(uploadSize);
					for (int numbytes = in.read(buffer); numbytes != -1; numbytes = in.read(buffer)) {
						transferred += numbytes;
						// Deliberately truncated to whole units of work
						int newWorked = (int)((double)transferred / total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
						tmpOut.write(buffer, 0, numbytes);
						transferred += numbytes;
						newWorked = (int)((double)transferred / total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
					}
					subProgress.done();
					// The source must be closed before setContentsCalcMeta rewrites the same file.
					fileIn.close();
					fileIn = null;
					tmpOut.close();
					tmpIn = tmpOut.getInputStream(progress.newChild(24));
					// The file is written with the expected delimiter, so the stored copy matches
					// what was uploaded.
					IFileOptions optionsForWrite = new FileOptions(false, expectedLineDelimiter, contentProperties.getEncoding(), properties);
					ContentMeta contentSetting = file.setContentsCalcMeta(optionsForWrite, tmpIn, backupShed, progress.newChild(25));
					tmpIn.close();
					tmpIn = null;
					tmpOut.dispose();
					tmpOut = null;
					// The recorded length, hash and stamp describe the rewritten file, so later
					// change detection does not see the conversion as a user edit.
					uploadData.setConvertInfo(component, itemId, contentSetting.getLength(), contentSetting.getHash(), file.getModificationStamp());
				} catch (FileSystemException e) {
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_9, file.getIDEPath()), e);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_10, file.getIDEPath()), e);
				} finally {
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (IOException e) {
							// This will happen both here and in the try block if there is a failure above
							//   so just silently swallow this one.
						}
					}
					if (tmpIn != null) {
						try {
							tmpIn.close();
						} catch (IOException e) {
							// This will happen both here and in the try block if there is a failure above
							//   so just silently swallow this one.
						}
					}
					if (tmpOut != null) {
						try {
							tmpOut.close();
							tmpOut.dispose();
						} catch (IOException e) {
							// This will happen both here and in the try block if there is a failure above
							//   so just silently swallow this one.
						}
					}
				}
			}
			else {
				// Read only conversion... calculate cached size and digest instead
				SubMonitor subProgress = progress.newChild(50);
				int work = 1000;
				int worked = 0;
				// This budget is also doubled, but each byte is counted once here, so progress
				// stops near half of the 1000 units.
				long total = uploadSize * 2;
				long transferred = 0;
				subProgress.setWorkRemaining(work);
				InputStream fileIn = null;
				try {
					IFileOptions optionsForRead = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(), properties);
					fileIn = file.getLocalChangeDetectionStream(optionsForRead);
					DigestComputingInputStream hashCalculator = ContentHash.getDigestComputingStream(fileIn);
					InputStream contentForRepo = file.getContents(optionsForRead, hashCalculator);
					byte[] buffer = new byte[4096];
					for (int numbytes = contentForRepo.read(buffer); numbytes != -1; numbytes = contentForRepo.read(buffer)) {
						transferred += numbytes;
						// Deliberately truncated to whole units of work
						int newWorked = (int)((double)transferred / total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
					}
					// SIZE
					localSize = hashCalculator.getContentSize();
					// HASH
					localHashcode = ContentHash.valueOf(hashCalculator.getFinalDigest());
					uploadData.setConvertInfo(component, itemId, localSize, localHashcode, file.getModificationStamp());
					fileIn.close();
					fileIn = null;
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.CheckinUploadHandler_0, file.getIDEPath()), e);
				} finally {
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (IOException e) {
							// Already failing, so just silently swallow this one.
						}
					}
				}
			}
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}

	/**
	 * The stream references are dropped first so that a RETRY rebuilds them from the adjusted
	 * settings.
	 */
	public AbstractUploadHandler.UploadFailureDirection uploadFailed(Exception e, IProgressMonitor monitor) {
		delimiterVerifier = null;
		contents = null;
		try {
			SharingManager.getInstance().disableChangeMonitoring();
			// TeamRepositoryException wrappers are peeled off so the checks below see the
			// underlying error type.
			Throwable rootCause = getRootCause(e);
			if (rootCause instanceof ContentLineDelimiterError) {
				// Content binary, need to specify no line delimiter
				if (inferredLineDelimiter) {
					// This wasn't a user specified delimiter so we can override it with "NO DELIMITERS" and try again
					// Changing this setting will allow the getInputStream method to construct its processing stream
					propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
					return AbstractUploadHandler.UploadFailureDirection.RETRY;
				}
				else {
					// This is a user specified delimiter so we're not going to override it - just report an error
					overrideLineDelimiter = new LineDelimiterUploadFailure(shareable, this, propsLineDelimiter, rootCause);
					uploadData.lineDelimiterFailure(overrideLineDelimiter);
					return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
				}
			}
			else if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException) {
				// The declared encoding is unknown
				overrideEncoding = new EncodingUploadFailure(shareable, contentProperties.getEncoding(), predecessorEncoding, true, false, this, rootCause);
				uploadData.encodingUploadFailure(overrideEncoding);
				// The user will have a chance to override by providing an alternative encoding
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			}
			else if (rootCause instanceof CharacterCodingException) {
				// The content doesn't match the decoder
				overrideEncoding = new EncodingUploadFailure(shareable, contentProperties.getEncoding(), predecessorEncoding, false, true, this, rootCause);
				uploadData.encodingUploadFailure(overrideEncoding);
				// The user will have a chance to override by providing an alternative encoding
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			}
			else if (rootCause instanceof OperationCanceledException) {
				// Cancellation is the only case that fails the whole upload. Every other failure
				// either retries or continues and is reported separately.
				return AbstractUploadHandler.UploadFailureDirection.FAIL;
			}
			else {
				// Let the file source have a crack at it
				CheckinUploadData.IRetryRequest retryHandler = file.recoverFromUploadFailure(e, monitor);
				if (retryHandler != null) {
					uploadData.addRetryRequest(retryHandler, this);
					return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
				}
				else {
					// No idea what it is, just report the failure
					UploadFailure uploadFailure = new UploadFailure(shareable, this, e);
					uploadData.uploadFailure(uploadFailure);
					return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
				}
			}
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}
	
	private Throwable getRootCause(Throwable rootCause) {
		int paranoiaCount = 0;
		while (rootCause instanceof TeamRepositoryException) {
			// Paranoia check (make sure we don't loop forever)
			if (paranoiaCount >= 50) {
				break;
			}
			paranoiaCount++;
			Throwable t = ((TeamRepositoryException)rootCause).getCause();
			if (t == null) {
				break;
			}
			rootCause = t;
		}
		return rootCause;
	}

	public void uploadStart() throws TeamRepositoryException {
		// NOOP
	}

	/**
	 * The one-time setup is marked done only after it completes. If it throws, the next call tries
	 * again from the start.
	 */
	private void init() throws TeamRepositoryException {
		if (!inited) {
			try {
				// This disable is to stop what might otherwise be an infinite loop
				SharingManager.getInstance().disableChangeMonitoring();
				// Record the modification stamp at the time we access the file
				file = ((Shareable)shareable).getFileStorage();
				Long modStamp = file.getModificationStamp();
				// The stamp is recorded before any content is read, so a change made during the
				// upload can be detected.
				uploadData.setModTime(component, itemId, modStamp);
				contentProperties = SharingManager.getInstance().getContentExaminer(shareable).findStoredProperties(shareable, cMon);
				if (contentProperties == null) {
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_16, file.getIDEPath()));
				}
				else {
					if (propContentType == null) {
						propContentType = contentProperties.getMimeType();
					}
					if (propsLineDelimiter == null) {
						propsLineDelimiter = contentProperties.getLineDelimiter();
						inferredLineDelimiter = true;
					}
				}
				AdditionalFileInfo info = getAdditionalFileInfo(cMon);
				if (info != null) {
					predecessorEncoding = info.predecessorEncoding;
					predecessorHintHash = info.predecessorHintHash;
					if (info.specifiedLineDelimiter != null) {
						// A delimiter from getAdditionalFileInfo counts as specified, so a later
						// line delimiter error is reported rather than retried as binary.
						inferredLineDelimiter = false;
						propsLineDelimiter = info.specifiedLineDelimiter;
					}
					if (info.properties != null) {
						properties = info.properties;
					}
				}
				inited = true;
			} catch (FileSystemException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.NewCheckInOperation_17, shareable.getLocalPath()), e);
			} finally {
				SharingManager.getInstance().enableChangeMonitoring();
			}
		}
		// We need to apply any results from uploadFailed calls back into the object
		//    This means an exception must have been thrown and caught and then these
		//    two fields were set and then retried.         
		if (overrideLineDelimiter != null) {
			if (overrideLineDelimiter.isForceConsistentDelimiters()) {
				forceConsistentDelimiters = true;
			}
			else {
				propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
				inferredLineDelimiter = false;
				forceConsistentDelimiters = false;
			}
			overrideLineDelimiter = null;
		}
		if (overrideEncoding != null) {
			if (overrideEncoding.isIgnoreEncoding()) {
				propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
				inferredLineDelimiter = false;
				forceConsistentDelimiters = false;
			}
			else {
				// This keeps the current content type and delimiter and swaps only the encoding
				// used by later reads.
				contentProperties = new ContentProperties(overrideEncoding.getAlternativeEncoding(), propContentType, propsLineDelimiter);
			}
			overrideEncoding = null;
		}
	}
	
	protected abstract AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor cancellationMonitor) throws FileSystemException;
	
	public boolean isAtomicCommitRequired() {
		return atomicCommitRequired;
	}
	
	public IShareable getShareable() {
		return shareable;
	}
	
	protected void setInitialLineDelimiter(FileLineDelimiter lineDelimiter) {
		propsLineDelimiter = lineDelimiter;
		inferredLineDelimiter = false;
	}
	
	protected void setInitialContentType(String contentType) {
		propContentType = contentType;
	}
	
	protected void setInitialProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
