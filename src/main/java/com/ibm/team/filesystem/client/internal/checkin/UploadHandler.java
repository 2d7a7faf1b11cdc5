/*
 * Prepares one shared file's contents for upload during check-in and follows up on the local file
 * afterwards. Along the way it verifies or converts line delimiters, contracts keywords, and
 * hashes both the uploaded bytes and the local content. The upload framework reads through
 * getStreamProvider, which calls getInputStream. init loads the file storage, content properties,
 * delimiter handling and the subclass's extra information once, then applies any overrides that
 * uploadFailed recorded. uploadCompleted copies results out of the streams through updateFields
 * and reports them to CheckinUploadData; convert and expandKeywords then rewrite the local file
 * and report its new length, hash and modification stamp.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileUploadHandler;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.KeywordContractionInputStream;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.internal.magic.ContentProperties;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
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
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Subclasses supply getAdditionalFileInfo and may override wrapInputStream. The state is filled in
 * stages by init, getInputStream, updateFields and the failure handlers, so one instance serves
 * one file across retries.
 */
public abstract class UploadHandler extends FileUploadHandler {
	
	/**
	 * Values a subclass returns from getAdditionalFileInfo, which init copies into the handler
	 * once. A non-null specifiedLineDelimiter is used only under DEFAULT delimiter handling, and
	 * null properties leave any map set through setInitialProperties in place.
	 */
	public class AdditionalFileInfo {
		public ContentHash predecessorHintHash;
		public String predecessorEncoding;
		public FileLineDelimiter specifiedLineDelimiter;
		public boolean requiresKeywordContraction;
		public Map<String, String> properties;
	}

	private final IComponentHandle component;
	private final IWorkspaceConnection workspace;
	private final IVersionableHandle versionable;
	private final UUID itemId;
	private final IShareable shareable;
	private final CheckinUploadData uploadData;
	/**
	 * Set only after init completes without an exception, so a failed init runs again on the next
	 * call.
	 */
	private boolean initialized;
	private IFileStorage file;
	/**
	 * When true, getPredecessorHintHash returns null instead of the hint; set through
	 * allowUploadWithDeletedPredecessorContent.
	 */
	private boolean useNullPredecessorHashHint;
	private ContentHash predecessorHintHash;
	private String predecessorEncoding;
	private IContentProperties contentProperties;
	private LineDelimiterVerifier delimiterVerifier;
	/**
	 * Delimiter the uploaded stream is checked or converted against; getInputStream resolves
	 * PLATFORM to a concrete delimiter here, and it equals NONE when delimiters are not handled.
	 */
	private FileLineDelimiter expectedLineDelimiter;
	/**
	 * Delimiter from the stored properties, a preset or the subclass; forced to NONE under
	 * non-DEFAULT handling or when a failure override drops delimiter handling.
	 */
	private FileLineDelimiter propsLineDelimiter;
	/**
	 * Delimiter the verifier actually met, copied by updateFields; stays null if none was
	 * recorded.
	 */
	private FileLineDelimiter foundLineDelimiter;
	/**
	 * Hashing wrapper around the last stream given to the uploader; updateFields takes its size
	 * and then drops it.
	 */
	private DigestComputingInputStream contents;
	/**
	 * Byte count of the stream as uploaded; convert and expandKeywords use it to size temporary
	 * storage and scale progress.
	 */
	private long uploadSize;
	private final CancellationMonitor cMon;
	/**
	 * Pending override from a line delimiter failure; the next init applies it and clears it.
	 */
	private LineDelimiterUploadFailure overrideLineDelimiter;
	/**
	 * When true, line endings are normalized without verification and uploadCompleted always
	 * reports that conversion is needed.
	 */
	private boolean forceConsistentDelimiters;
	/**
	 * Set by the keyword contraction stream; expandKeywords returns early unless it is true.
	 */
	private boolean keywordsWereEncountered;
	
	/**
	 * Adapter the upload framework reads from. It delegates back to this handler so every stream
	 * reflects the current state, and dispose is empty because the handler keeps its own stream
	 * fields.
	 */
	private final AbstractVersionedContentManagerInputStreamProvider inProvider = new AbstractVersionedContentManagerInputStreamProvider() {

		public InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException {
			return UploadHandler.this.wrapInputStream(in);
		}

		public InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
			return UploadHandler.this.getInputStream(flags);
		}

		@Override
		public void dispose() throws IOException, TeamRepositoryException {
			// do nothing
		}
		
	};

	/**
	 * Pending override from an encoding failure; the next init applies it and clears it.
	 */
	private EncodingUploadFailure overrideEncoding;
	private boolean atomicCommitRequired;
	private String propContentType;
	private Map<String, String> properties;
	/**
	 * Digest over the local change-detection stream; updateFields turns it into localSize and
	 * localHashcode.
	 */
	private DigestComputingInputStream changeTrackingContents;
	private long localSize;
	private ContentHash localHashcode;
	private boolean keywordContractionRequired;
	
	public UploadHandler(IShareable shareable, IWorkspaceConnection workspace, IComponentHandle component,
			IVersionableHandle versionable, boolean atomicCommitRequired, CheckinUploadData uploadData,
			CancellationMonitor cMon) throws FileSystemException {
		this.shareable = shareable;
		this.versionable = versionable;
		itemId = versionable.getItemId();
		overrideLineDelimiter = null;
		this.component = component;
		this.workspace = workspace;
		this.atomicCommitRequired = atomicCommitRequired;
		this.uploadData = uploadData;
		this.cMon = cMon;
		// Nothing is read from disk here; init loads storage and properties lazily on first use.
		initialized = false;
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
		// init may have replaced contentProperties with an alternative encoding after an encoding
		// failure, so the encoding is read from the current properties.
		init();
		return contentProperties.getEncoding();
	}
	
	@Override
	protected String getContentType() throws TeamRepositoryException {
		// A type preset through setInitialContentType is returned without loading anything;
		// otherwise init fills it from the stored properties.
		if(propContentType != null){
			return propContentType;
		}
		
		init();
		return propContentType;
	}

	@Override
	protected FileLineDelimiter getLineDelimiter() throws TeamRepositoryException {
		// Same shortcut as getContentType: a preset delimiter is returned without running init, so
		// changes init would make only appear once init has run elsewhere.
		if(propsLineDelimiter != null){
			return propsLineDelimiter;
		}
		init();
		return propsLineDelimiter;
	}

	public ContentHash getPredecessorHintHash() throws TeamRepositoryException {
		init();
		// The flag takes precedence over any hint from the subclass, letting the upload go ahead
		// without referencing the predecessor content.
		if (useNullPredecessorHashHint) {
			return null;
		}
		return predecessorHintHash;
	}

	public AbstractVersionedContentManagerInputStreamProvider getStreamProvider()
			throws TeamRepositoryException {
		return inProvider;
	}

	// This method can be overriden by subclasses
	// uploadHandlers need to fully initialize the input stream including post processing wrapInputstreams
	// getInputStream is called by the base class and returns the final, fully initialized stream
	InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException {
		// The default passes the stream through unchanged.
		return in;
	}

	// Copies the found fields (line delimiter, lengths and local hash) from the streams into the
	// UploadHandler so subsequent calls get the correct state (i.e. they don't reverify the
	// delimiter on each call).
	private void updateFields() {
		// Each source is read once and then nulled, so a later call keeps the values already
		// copied instead of reading a used stream again.
		if(delimiterVerifier != null){
			foundLineDelimiter = delimiterVerifier.getLineDelimiter();
			delimiterVerifier = null;
		}
		if(contents != null){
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
	 * Builds the stream the uploader reads. It reads local content with a digest, then verifies or
	 * converts delimiters, optionally contracts keywords, and adds a digest over the result. With
	 * flag bit 2 set and an earlier stream present, the hashing wrappers are not rebuilt, so the
	 * hashes from the first pass are kept.
	 */
	InputStream getInputStream(int flags) throws IOException, TeamRepositoryException {
		init();
		try {
			// Reading the file must not count as a local change; the finally block turns
			// monitoring back on even if stream setup throws.
			SharingManager.getInstance().disableChangeMonitoring();
			IFileOptions options = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(),properties);
			InputStream in;
			try {
				// With bit 2 set after an earlier pass, the local digest already exists, so only
				// plain contents are read; otherwise the change-detection stream is wrapped in a
				// new digest that is passed to getContents with the options.
				if ((flags & 2) != 0 && changeTrackingContents != null) {
					in = file.getContents(options);
				} else {
					in = file.getLocalChangeDetectionStream(options);
					changeTrackingContents = ContentHash.getDigestComputingStream(in);
					in = file.getContents(options, changeTrackingContents);
				}
			} catch (FileSystemException e) {
				// Rethrown as TeamRepositoryException because that is what the stream provider may
				// throw.
				throw new TeamRepositoryException(e);
			}
			// NONE sends the bytes as they are with no verifier, so updateFields leaves
			// foundLineDelimiter untouched and uploadCompleted sees null.
			if (propsLineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE){
				delimiterVerifier = null;
				expectedLineDelimiter = propsLineDelimiter;
				
				// we have already done the conversion, we can return the stream directly.
				if ((flags & 2) != 0 && contents != null) {
					return in;
				}
				
				// we haven't done the conversion or we need the hash.  In either case, return the 
				// in that is wrapped for hash features
				contents = ContentHash.getDigestComputingStream(in);
				return contents;
			}
			
			// Normal line delimited source.  Need to check for line delimiter changes
			if(propsLineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM){
				// PLATFORM has no verifier of its own, so it is resolved to the running platform's
				// delimiter before one is chosen below.
				expectedLineDelimiter = FileLineDelimiter.getPlatformDelimiter();
			} else {
				expectedLineDelimiter = propsLineDelimiter;
			}
			
			// Forced mode converts every line ending without verifying. Otherwise a verifying
			// stream for the expected delimiter is used, which records the delimiter it finds for
			// updateFields to read later.
			if(forceConsistentDelimiters){
				delimiterVerifier = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(in, contentProperties.getEncoding(), expectedLineDelimiter);
			} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF) {
				delimiterVerifier = new VerifyConvertToLFInputStream(in,contentProperties.getEncoding());
			} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF) {
				delimiterVerifier = new VerifyConvertToCRLFInputStream(in,contentProperties.getEncoding());
			} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR) {
				delimiterVerifier = new VerifyConvertToCRInputStream(in, contentProperties.getEncoding());
			} else {
				// Any other expected delimiter has no matching verifier.
				throw new IllegalStateException();
			}

			// The verifiers produce characters, so they are turned back into bytes for the
			// uploader.
			InputStream inputStream = new ReaderToInputStream(delimiterVerifier);
			
			// Contraction is applied after delimiter conversion, so the uploaded bytes are both
			// converted and contracted.
			if (keywordContractionRequired) {
				inputStream = wrapWithKeywordContractionStream(inputStream);
			}
			
			// we have already done the conversion, we can return the stream directly.
			if ((flags & 2) != 0 && contents != null) {
				return inputStream;
			}
			
			// we haven't done the conversion or we need the hash.  In either case, return the 
			// in that is wrapped for hash features
			contents = ContentHash.getDigestComputingStream(inputStream);
			return contents;
			
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}

	/**
	 * Only the per-pass stream fields are dropped; changeTrackingContents and any delimiter
	 * already found stay as they were.
	 */
	public void uploadCanceled() throws TeamRepositoryException {
		delimiterVerifier = null;
		contents = null;		
	}

	@Override
	public void uploadCompleted(IFileContent content) throws TeamRepositoryException {
		// Must run first so that foundLineDelimiter, uploadSize and the local size and hash
		// describe the stream just uploaded.
		updateFields();
		boolean needsConversion = false;
		// Forced mode always needs conversion. Otherwise, for example, expected CRLF with found LF
		// gives needsConversion true, while found CRLF or NONE gives false.
		if(forceConsistentDelimiters){
			needsConversion = true;
		} else if(foundLineDelimiter == null){
			// if we get here we didn't encounter the line delimiter.  This can either be a binary delimited
			// file or a line delimited file that only has 1 line (with no ending character so we didn't encounter)
			// it.  Since we told the stream to verify it should be unchanged in the expected delimiter.
			if(expectedLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE){
				// Reached when a verifier was in use but recorded no delimiter, which contradicts
				// the case described above.
				throw new IllegalStateException();
			}
		} else if(foundLineDelimiter != expectedLineDelimiter && foundLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE){
			// the file's delimiter differs from the expected one
			needsConversion = true;
		}
		// init has already run by now, so this returns the loaded or preset type.
		String uploadedContentType = getContentType();
		FileContent uploadedContent = (FileContent) content;
		// localSize and localHashcode describe the file as read from disk, while uploadedContent
		// describes what was sent; both are handed over together.
		uploadData.setUploadInfo(this,localSize, localHashcode, uploadedContent, uploadedContentType, shareable, needsConversion, keywordsWereEncountered);
	}

	/**
	 * Rewrites the local file in the expected delimiter after uploadCompleted reported
	 * needsConversion, then records the new length, hash and stamp. If a read-only file cannot be
	 * made writable, only the local content is hashed and reported.
	 */
	public void convert(Shed backupShed, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Same test as uploadCompleted; calling convert when that reported no conversion throws
		// IllegalStateException.
		if(forceConsistentDelimiters || foundLineDelimiter != null && foundLineDelimiter != expectedLineDelimiter && foundLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE){
			// conversion is required
		} else {
			// conversion is not required
			throw new IllegalStateException();
		}
		
		// The work is split as 1 unit for the read-only check, 1 for making the file writable, 50
		// for conversion into temporary storage, 24 for reopening that storage and 25 for writing
		// the file.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// conversion is required
		try {
			SharingManager.getInstance().disableChangeMonitoring();

			boolean canWrite = true;
			if(file.isReadOnly(progress.newChild(1))){
				canWrite = file.setWritable(true, progress.newChild(1));
			}
			if(canWrite){
				TemporaryOutputStream tmpOut = null;
				InputStream fileIn = null;
				InputStream tmpIn = null;
				try{	
					// put converted contents from file into temporary store
					IFileOptions optionsForRead = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(),properties);
					fileIn = file.getContents(optionsForRead);
					LineDelimiterVerifier conversionStream;	
					
					if(forceConsistentDelimiters){
						conversionStream = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(fileIn, contentProperties.getEncoding(), expectedLineDelimiter);
					} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF) {
						conversionStream = new VerifyConvertToLFInputStream(fileIn,contentProperties.getEncoding());
					} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF) {
						conversionStream = new VerifyConvertToCRLFInputStream(fileIn,contentProperties.getEncoding());
					} else if(expectedLineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR) {
						conversionStream = new VerifyConvertToCRInputStream(fileIn, contentProperties.getEncoding());
					} else {
						throw new IllegalStateException();
					}	
					InputStream in = new ReaderToInputStream(conversionStream);
						
					SubMonitor subProgress = progress.newChild(50);
					int work = 1000;
					int worked = 0;
					// Each chunk is counted once when read and again when written, so the total is
					// twice uploadSize. For example, uploadSize 8192 read in two 4096-byte chunks
					// reports 250, 500, 750 and then 1000 of the 1000 units.
					long total = uploadSize * 2;
					long transferred = 0;
					subProgress.setWorkRemaining(work);
					byte [] buffer = new byte[4096];
					int numbytes;
					int newWorked;
						
					tmpOut = TemporaryOutputStream.getTemporaryOutputStream(uploadSize);
					while((numbytes = in.read(buffer)) != -1){
						transferred += numbytes;
						newWorked = (int)(((double)transferred)/(double)total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
						tmpOut.write(buffer, 0, numbytes);
						transferred += numbytes;
						newWorked = (int)(((double)transferred)/(double)total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
					}
					subProgress.done();
					
					// The source is closed before setContentsCalcMeta writes to the same file.
					fileIn.close();
					fileIn = null;
					// tmpOut must be closed before its data can be read back through
					// getInputStream.
					tmpOut.close();
						
					// take temporary store (filtered version of file) and put it back into the file system.
					tmpIn = tmpOut.getInputStream(progress.newChild(24));
					// Written with expectedLineDelimiter, already resolved from PLATFORM, so the
					// options match the converted content.
					IFileOptions optionsForWrite = new FileOptions(false, expectedLineDelimiter, contentProperties.getEncoding(), properties);
					// backupShed is passed for any backup made before overwriting; the returned
					// meta carries the length and hash of what was written.
					ContentMeta contentSetting = file.setContentsCalcMeta(optionsForWrite, tmpIn, backupShed, progress.newChild(25));
					tmpIn.close();
					tmpIn = null;
					tmpOut.dispose();
					tmpOut = null;
						
					// set information in UploadData
					uploadData.setConvertInfo(component, itemId, contentSetting.getLength(), contentSetting.getHash(), file.getModificationStamp());
				} catch(FileSystemException e){
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_9, file.getIDEPath()),e);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_10, file.getIDEPath()),e);
				} finally {
					// Releases whatever is still open after a failure; close errors are swallowed
					// so they do not replace the exception being thrown.
					if(fileIn != null){
						try {
						   fileIn.close();
						} catch (IOException e) {
							// ignore
						}
					}
					if(tmpIn != null){
						try {
							tmpIn.close();
						} catch (IOException e) {
							// ignore
						}
					}
					if(tmpOut != null){
						try {
							tmpOut.close();
							tmpOut.dispose();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			} else {
				// file is read only.  We just need to compute the hash - can't convert.
				SubMonitor subProgress = progress.newChild(50);
				int work = 1000;
				int worked = 0;
				long total = uploadSize * 2;
				long transferred = 0;
				subProgress.setWorkRemaining(work);
				InputStream fileIn = null;
				try {
					IFileOptions optionsForRead = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(),properties);
					// The change-detection stream with a digest makes the recorded hash match the
					// unconverted file on disk.
					fileIn = file.getLocalChangeDetectionStream(optionsForRead);
					DigestComputingInputStream hashCalculator = ContentHash.getDigestComputingStream(fileIn);
					InputStream contentForRepo = file.getContents(optionsForRead, hashCalculator);
					byte [] buffer = new byte[4096];
					int numbytes;
					int newWorked;
					// The bytes are discarded; reading to the end is what drives the digest.
					while((numbytes = contentForRepo.read(buffer)) != -1){
						transferred += numbytes;
						newWorked = (int)(((double)transferred)/(double)total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
					}
					localSize = hashCalculator.getContentSize();
					localHashcode = ContentHash.valueOf(hashCalculator.getFinalDigest());
					// Recorded as convert info even though nothing was rewritten, so uploadData
					// holds the on-disk state.
					uploadData.setConvertInfo(component, itemId, localSize, localHashcode, file.getModificationStamp());
					fileIn.close();
					fileIn = null;
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.CheckinUploadHandler_0, file.getIDEPath()),e);
				} finally {
					if(fileIn != null){
						try {
						   fileIn.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}

	
	/**
	 * Classifies the failure by its root cause and records it in uploadData; every case except
	 * cancellation returns CONTINUE. Delimiter and encoding failures are also stored as overrides
	 * that the next init applies, so a retry uploads with the adjusted settings.
	 */
	public AbstractUploadHandler.UploadFailureDirection uploadFailed(Exception e, IProgressMonitor monitor) {
		delimiterVerifier = null;
		contents = null;
		try {
			SharingManager.getInstance().disableChangeMonitoring();
			// Only TeamRepositoryException layers are unwrapped; the DeletedContent check below is
			// given the original exception.
			Throwable rootCause = getRootCause(e);
			if(rootCause instanceof ContentLineDelimiterError) {
				overrideLineDelimiter = new LineDelimiterUploadFailure(shareable, this, propsLineDelimiter, rootCause);
				uploadData.lineDelimiterFailure(overrideLineDelimiter);
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			} else if (rootCause instanceof UnsupportedEncodingException  || rootCause instanceof UnsupportedCharsetException) {
				// The two flags are (true, false) for an unsupported encoding and (false, true)
				// for content that fails to decode in it.
				overrideEncoding = new EncodingUploadFailure(shareable, contentProperties.getEncoding(), predecessorEncoding, true, false, this, rootCause);
				uploadData.encodingUploadFailure(overrideEncoding);
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			} else if (rootCause instanceof CharacterCodingException){
				overrideEncoding = new EncodingUploadFailure(shareable, contentProperties.getEncoding(), predecessorEncoding, false, true, this, rootCause);
				uploadData.encodingUploadFailure(overrideEncoding);
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			} else if (rootCause instanceof OperationCanceledException) {
				// Cancellation is the only case that stops the upload instead of continuing.
				return AbstractUploadHandler.UploadFailureDirection.FAIL;
			} else if (DeletedContent.isRootCauseDeletedContent(e)) {
				DeletedPredecessorUploadFailure deletedPredecessorFailure = new DeletedPredecessorUploadFailure(shareable, this, e);
				uploadData.predecessorDeletedFailure(deletedPredecessorFailure);	
				return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
			} else {
				// The storage gets a chance to recover: a non-null request is queued for retry
				// with this handler, and otherwise a generic failure is recorded.
				IRetryRequest retryHandler = file.recoverFromUploadFailure(e, monitor);
				if (retryHandler != null) {
					uploadData.addRetryRequest(retryHandler, this);
					return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
				} else {
					UploadFailure uploadFailure = new UploadFailure(shareable, this, e);
					uploadData.uploadFailure(uploadFailure);	
					return AbstractUploadHandler.UploadFailureDirection.CONTINUE;
				}
			}
		} finally {
			SharingManager.getInstance().enableChangeMonitoring();
		}
	}

	/**
	 * Follows getCause through nested TeamRepositoryException wrappers and returns the first cause
	 * of another type, or the last wrapper if its cause is null. The counter allows at most 50
	 * unwraps, so a cyclic cause chain still ends.
	 */
	private Throwable getRootCause(Throwable rootCause) {
		// Find the root cause in multiple layers of TeamRepositoryException
		int paranoiaCount = 0;
		while(rootCause instanceof TeamRepositoryException){
            Throwable t = ((TeamRepositoryException) rootCause).getCause();
            if(t == null || paranoiaCount++ >= 50 ) {
                break;
            }
            rootCause = t;
        }
		return rootCause;
	}

	/**
	 * Nothing to prepare here; init runs lazily from the getters and getInputStream.
	 */
	public void uploadStart() throws TeamRepositoryException {
	}

	/**
	 * Initialize the upload handler on first use, then apply any pending line delimiter
	 * or encoding overrides.
	 * @throws TeamRepositoryException 
	 */
	private void init() throws TeamRepositoryException {
		if(!initialized){
			try {
				SharingManager.getInstance().disableChangeMonitoring();
	
				// First-call work loads the storage, records its modification stamp in uploadData,
				// and then reads the stored properties and delimiter handling.
				file = ((Shareable)shareable).getFileStorage();
				
				Long modStamp = file.getModificationStamp();
				uploadData.setModTime(component, itemId, modStamp);
				
	
				contentProperties = SharingManager.getInstance().getContentExaminer(shareable).findStoredProperties(shareable, cMon);
				
				if (contentProperties == null) {
					// Thrown as FileSystemException and rewrapped below as TeamRepositoryException
					// naming the local path; initialized stays false.
					throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_16, file.getIDEPath()));
				}
				
				if(propContentType == null){
					propContentType = contentProperties.getMimeType();
				}

				LineDelimiterHandlingEnum handling = workspace.getLineDelimiterHandling(component, cMon);

				// Only DEFAULT handling keeps a delimiter, and a preset from
				// setInitialLineDelimiter beats the stored one; any other handling uploads with
				// NONE.
				if (handling == LineDelimiterHandlingEnum.DEFAULT) {
					if (propsLineDelimiter == null) {
						propsLineDelimiter = contentProperties.getLineDelimiter();
					}
				} else {
					propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
				}
	
				// Get additional file specific information from subclass
				AdditionalFileInfo additionalFileInfo = getAdditionalFileInfo(cMon);
				if (additionalFileInfo != null) {
					predecessorEncoding = additionalFileInfo.predecessorEncoding;
					predecessorHintHash = additionalFileInfo.predecessorHintHash;
					// A subclass delimiter replaces even a preset, but never overrides non-DEFAULT
					// handling.
					if (additionalFileInfo.specifiedLineDelimiter != null  && handling == LineDelimiterHandlingEnum.DEFAULT) {
						propsLineDelimiter = additionalFileInfo.specifiedLineDelimiter;
					}
					if (additionalFileInfo.properties != null) {
						properties = additionalFileInfo.properties; 
					}
					if (additionalFileInfo.requiresKeywordContraction) {
						keywordContractionRequired = true;
					}
				}
				initialized = true;
			} catch (FileSystemException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.NewCheckInOperation_17, shareable.getLocalPath()), e);
			} finally{
				SharingManager.getInstance().enableChangeMonitoring();
			}
		}
		// Overrides are checked on every call, not only the first, so a failure recorded after
		// init takes effect on the retry; each is cleared once applied.
		if(overrideLineDelimiter != null){
			// Forced mode keeps the delimiter and normalizes line endings; otherwise the file is
			// uploaded with NONE, without verification.
			if(overrideLineDelimiter.isForceConsistentDelimiters()){
				forceConsistentDelimiters = true;
			} else {
				propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
				forceConsistentDelimiters = false;
			}
			overrideLineDelimiter = null;
		}
		if(overrideEncoding != null){
			// Ignoring the encoding also sets NONE and clears forced mode; otherwise the
			// properties are rebuilt with the alternative encoding and the current type and
			// delimiter.
			if(overrideEncoding.isIgnoreEncoding()){
				propsLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
				forceConsistentDelimiters = false;
			} else {
				contentProperties = new ContentProperties(overrideEncoding.getAlternativeEncoding(), propContentType, propsLineDelimiter);
			}
			overrideEncoding = null;
		}
	}

	/**
	 * Called once from init with change monitoring disabled; returning null leaves the predecessor
	 * hint, encoding, properties and keyword flag unset.
	 */
	protected abstract AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor cMon) throws FileSystemException;

	public boolean isAtomicCommitRequired() {
		return atomicCommitRequired;
	}

	public IShareable getShareable() {
		return shareable;
	}
	
	/**
	 * Preset that init keeps under DEFAULT handling in place of the stored delimiter; a delimiter
	 * from the subclass still replaces it.
	 */
	protected void setInitialLineDelimiter(FileLineDelimiter lineDelimiter){
		propsLineDelimiter = lineDelimiter;
	}

	/**
	 * Preset returned directly by getContentType; init fills the type only when this is null.
	 */
	protected void setInitialContentType(String contentType){
		propContentType = contentType;
	}

	/**
	 * Preset options map; init replaces it only with a non-null map from the subclass.
	 */
	protected void setInitialProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	// Allows the upload to succeed when the predecessor file content is deleted
	public void allowUploadWithDeletedPredecessorContent(boolean allow) {
		useNullPredecessorHashHint = allow;
	}

	/**
	 * Notes when any keyword is contracted, so expandKeywords knows the local file must be
	 * rewritten.
	 */
	private InputStream wrapWithKeywordContractionStream(final InputStream inputStream) {
		return new KeywordContractionInputStream(inputStream) {
			@Override
			protected int handleKeyword(int keywordPosition, byte[] buffer,
					int offset, int length) {
				keywordsWereEncountered = true;
				return super.handleKeyword(keywordPosition, buffer, offset, length);
			}
		};
	}

	/**
	 * After upload, rewrites the local file with keywords expanded for the new state in report. It
	 * does nothing when no keyword was contracted or no context is given. A read-only file is made
	 * writable and restored afterwards; if it cannot be made writable, a warning is logged
	 * instead.
	 */
	public void expandKeywords(IKeywordExpansionContext keywordExpansionContext,
			IItemUpdateReport report, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		if(!keywordsWereEncountered || keywordExpansionContext == null)
			return;
		
		boolean makeReadOnly = false;
		try{
			SharingManager.getInstance().disableChangeMonitoring();
			boolean canWrite = true;
			if(file.isReadOnly(progress.newChild(1))){
				canWrite = file.setWritable(true, progress.newChild(1));
				makeReadOnly = canWrite;
			}
			if(canWrite){
				TemporaryOutputStream tmpOut = null;
				InputStream fileIn = null;
				InputStream tmpIn = null;
				try{	
					// put keyword-expanded contents from file into temporary store
					IFileOptions optionsForRead = new FileOptions(false, propsLineDelimiter, contentProperties.getEncoding(),properties);
					fileIn = file.getContents(optionsForRead);
					// The new current state from report is the item the expansion stream expands
					// keywords for.
					InputStream in = keywordExpansionContext.wrapWithKeywordExpansionStream((IFileItemHandle)report.getNewCurrentState(), fileIn);
						
					SubMonitor subProgress = progress.newChild(50);
					int work = 1000;
					int worked = 0;
					// Read and write are both counted per chunk, so the total is twice uploadSize,
					// as in convert.
					long total = uploadSize * 2;
					long transferred = 0;
					subProgress.setWorkRemaining(work);
					byte [] buffer = new byte[4096];
					int numbytes;
					int newWorked;
						
					tmpOut = TemporaryOutputStream.getEstimatedSizeTemporaryOutputStream(uploadSize);
					while((numbytes = in.read(buffer)) != -1){
						transferred += numbytes;
						newWorked = (int)(((double)transferred)/(double)total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
						tmpOut.write(buffer, 0, numbytes);
						transferred += numbytes;
						newWorked = (int)(((double)transferred)/(double)total * work);
						subProgress.worked(newWorked - worked);
						worked = newWorked;
					}
					subProgress.done();
					
					fileIn.close();
					fileIn = null;
					tmpOut.close();
						
					// take temporary store (filtered version of file) and put it back into the file system.
					tmpIn = tmpOut.getInputStream(progress.newChild(24));
					IFileOptions optionsForWrite = new FileOptions(false, expectedLineDelimiter, contentProperties.getEncoding(), properties);
					// A new Shed with the default dilemma handler is used here, since no backup
					// shed is passed in.
					Shed noBackup = new Shed(BackupDilemmaHandler.getDefault());
					ContentMeta contentSetting = file.setContentsCalcMeta(optionsForWrite, tmpIn, noBackup, progress.newChild(25));
					tmpIn.close();
					tmpIn = null;
					tmpOut.dispose();
					tmpOut = null;
						
					// set information in UploadData
					uploadData.setConvertInfo(component, itemId, contentSetting.getLength(), contentSetting.getHash(), file.getModificationStamp());
				} catch(TeamRepositoryException e){
					throw new FileSystemException(NLS.bind(Messages.UploadHandler_0, file.getIDEPath()),e);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.UploadHandler_0, file.getIDEPath()),e);
				} finally {
					if(fileIn != null){
						try {
						   fileIn.close();
						} catch (IOException e) {
							// ignore
						}
					}
					if(tmpIn != null){
						try {
							tmpIn.close();
						} catch (IOException e) {
							// ignore
						}
					}
					if(tmpOut != null){
						try {
							tmpOut.close();
							tmpOut.dispose();
						} catch (IOException e) {
							// ignore
						}
					}
				}				
			} else {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind("Could not expand keywords in read only file {0}", shareable.getFullPath())));
			}
		} finally {
			try {
				// Only undoes the writable change this method made; the inner finally re-enables
				// change monitoring even if restoring read-only throws.
				if (makeReadOnly) {
					file.setWritable(false, progress.newChild(1));
				}
			} finally {
				SharingManager.getInstance().enableChangeMonitoring();
			}
		}

	}

	public Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * Falls back to the current time when the storage cannot report a modification stamp.
	 */
	public long getFileTimestamp() {
		try {
			return file.getModificationStamp();
		} catch (FileSystemException e) {
			return new Date().getTime();
		}
	}
}
