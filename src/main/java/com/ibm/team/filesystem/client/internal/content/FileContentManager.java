/*
 * Adds character-encoding and line-delimiter handling for file content to the generic
 * versioned-content manager, for both download and upload. On download,
 * internalRetrieveContentStream wraps the raw server stream. With caller-supplied
 * FileContentProperties it converts to the requested delimiter; without them it converts only
 * content stored with the platform setting, and only when the client platform's delimiter is not
 * LF. On upload, wrapInputStreamForUpload converts text to the transmission delimiter and counts
 * delimiters, getStoreURI sends those settings as query parameters, and createVersionedContent
 * records them on the new content. One FileContentProperties object is shared across these upload
 * steps, and the verifying stream writes the delimiter count into it when it reaches end of input.
 */
package com.ibm.team.filesystem.client.internal.content;

import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileContentService;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.LineDelimiterVerifier;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.scm.client.content.AbstractVersionedContentManagerInputStreamProvider;
import com.ibm.team.scm.client.content.BasicVersionedContentManager;
import com.ibm.team.scm.client.internal.content.ContentDeletedEvent;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;
import org.eclipse.core.runtime.IProgressMonitor;

public final class FileContentManager extends BasicVersionedContentManager<FileContentProperties, FileContentProperties, IFileContentManagerSession> 
							implements IFileContentManager { 

	/* the line delimiter that the process running the server uses. If it's not platform,
	 * then the server's line delimiter should be used to convert files to the platform line delimiter.
	 */
	private static final FileLineDelimiter SERVER_PLATFORM_LINE_DELIMITER = FileLineDelimiter.LINE_DELIMITER_LF;	

	
	/**
	 * Reflective handle on the no-argument IFileContentService.storeContent, looked up once when
	 * the class loads; if the method is absent, class initialization fails with a
	 * RuntimeException.
	 */
	private static final Method storeMethod;
	
	static{try{ storeMethod = IFileContentService.class.getDeclaredMethod("storeContent");}catch(NoSuchMethodException e){throw new RuntimeException(e);}} 
	
	private static final String fileContentServiceName = IFileContentService.class.getName();	

	public FileContentManager(IClientLibraryContext context) {
		super(context);
	}

	/**
	 * Reports the same method for every store, whatever the length, hashes or properties.
	 */
	@Override
	protected Method getStoreMethodForStatistics(long length,
			ContentHash predecessorHintHash, ContentHash contentHashCode,
			FileContentProperties context) {
		return storeMethod;
	}

	@Override
	protected String getStoreServiceNameForStatistics(long length,
			ContentHash predecessorHintHash, ContentHash contentHashCode,
			FileContentProperties context) {
		return fileContentServiceName;
	}

	@Override
	public void retrieveContent(IFileItemHandle item, IFileContent content,
			OutputStream writeStream, IProgressMonitor mon)
			throws TeamRepositoryException {
		// Null properties make internalRetrieveContentStream use the content's own stored encoding
		// and delimiter setting.
		super.retrieveContent(item, content, writeStream, null, mon);
	}

	@Override
	protected InputStream internalRetrieveContentStream(IVersionableHandle item, IVersionedContent content, FileContentProperties context,
			IProgressMonitor mon) throws TeamRepositoryException {
		InputStream rawIn = super.internalRetrieveContentStream(item, content,
				context, mon);
		// The flag lets the finally block close the raw stream if setting up a conversion throws,
		// so on success the caller owns only the returned stream.
		boolean success = false;
		try{
			InputStream in;
			if(context != null){
				FileLineDelimiter alternativeDelimiter = context.lineDelimiter;
				// A PLATFORM request resolves to this client's platform delimiter, e.g. CRLF on a
				// CRLF platform.
				if (alternativeDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
					alternativeDelimiter = FileLineDelimiter.getPlatformDelimiter();
				// NONE returns the stored bytes unchanged, with no decoding.
				if (alternativeDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE) 
					in = rawIn;
				else{
					// The non-verifying converter decodes with the requested encoding and rewrites
					// every delimiter it finds to the requested one.
					try {
						in = new ReaderToInputStream(LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(rawIn, context.encoding, alternativeDelimiter));
					} catch (IOException e) {
						throw new TeamRepositoryException(teamRepository(),e.getMessage(), e);
					}
				}
			}else{
				// Without properties the content must be an IFileContent; any other implementation
				// fails this cast.
				IFileContent fscontent = (IFileContent)content;
				try {
					in = getConversionStream(rawIn, fscontent.getCharacterEncoding(), fscontent.getLineDelimiter());
				} catch (UnsupportedEncodingException e) {
					throw new TeamRepositoryException(teamRepository(),e.getMessage(), e);
				}catch(UnsupportedCharsetException ce){
					throw new TeamRepositoryException(teamRepository(),ce.getMessage(), ce);
				}					
			}
			success = true;
			return in;
		}finally{
			if(!success)
				try {
					rawIn.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Content is converted only when it was stored with the PLATFORM setting and this client's
	 * platform delimiter differs from the LF that PLATFORM uploads are sent as. Example: PLATFORM
	 * content read on a CRLF platform is wrapped in VerifyConvertToCRLFInputStream; on an LF
	 * platform it is returned raw. Explicit LF, CR or CRLF settings were uploaded in that form, so
	 * they pass through.
	 */
	private InputStream getConversionStream(InputStream inStream, String encoding, FileLineDelimiter lineDelimiter) throws UnsupportedEncodingException{
		if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM) {
			if (SERVER_PLATFORM_LINE_DELIMITER != FileLineDelimiter.getPlatformDelimiter()) {	
				switch (FileLineDelimiter.getPlatformDelimiter()) {				
				case LINE_DELIMITER_LF:
					return new ReaderToInputStream(new VerifyConvertToLFInputStream(inStream,encoding));						
				case LINE_DELIMITER_CR:
					return new ReaderToInputStream(new VerifyConvertToCRInputStream(inStream,encoding));						
				case LINE_DELIMITER_CRLF:
					return new ReaderToInputStream(new VerifyConvertToCRLFInputStream(inStream,encoding));
				// Any other platform value leaves the stream unconverted.
				default:
					return inStream;
				}
			}
		}
		return inStream;
	}

	@Override
	public InputStream retrieveContentStream(IFileItemHandle item,
			IFileContent content, IProgressMonitor mon)
			throws TeamRepositoryException {
		return super.retrieveContentStream(item, content, null, mon);
	}

	/**
	 * Passing properties sends internalRetrieveContentStream down the caller-chosen conversion
	 * path instead of the stored settings; no validation of the arguments happens here.
	 */
	public InputStream retrieveContentStream(IFileItemHandle item,
			IFileContent content, String alternativeEncoding,
			FileLineDelimiter alternativeDelimiter,
			IProgressMonitor mon) throws TeamRepositoryException{
		FileContentProperties prop = new FileContentProperties(alternativeEncoding, alternativeDelimiter);
		return super.retrieveContentStream(item, content, prop, mon);
	}
	
	/**
	 * Accepts only the five known settings; null or any other value gives false.
	 */
	static public boolean validLineDelimiter(FileLineDelimiter lineDelimiter) {

		if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE || lineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF || lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF || lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR || lineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
			return true;
		else
			return false;
	}
	
	/**
	 * Case-insensitive and ignores surrounding whitespace: " Text/Plain" is text,
	 * "application/xml" and null are not.
	 */
	private static boolean isTextType(String mediaType){
		if(mediaType != null && mediaType.trim().toLowerCase(Locale.ENGLISH).startsWith("text/"))
			return true;
		else
			return false;
	}

	@Override
	protected InputStream wrapInputStreamForUpload(InputStream in,
			FileContentProperties context) throws TeamRepositoryException, IOException {
		in = super.wrapInputStreamForUpload(in, context);
		// NONE content is uploaded as is and gets no delimiter count; every other setting is
		// verified, converted and counted. The context must not be null here.
		if(context.lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE){
			in = new LineDelimiterVerifyingStream(context, in);
		}
		return in;
	}

	/**
	 * PLATFORM is sent as LF; every other setting is sent unchanged.
	 */
	private static FileLineDelimiter getTransmissionLineDelimiter(
			FileLineDelimiter lineDelimiter) {
		if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
			return SERVER_PLATFORM_LINE_DELIMITER;
		else
			return lineDelimiter;		
	}


	@Override
	protected IVersionedContent createVersionedContent(ContentHash hash,
			ContentHash predecessorHintHash, long size,
			FileContentProperties context) {
		FileContent c = FilesystemFactory.eINSTANCE
				.createFileContent();
		c.setHash(hash);
		c.setPredecessorHint(predecessorHintHash);
		c.setSize(size);
		c.setCharacterEncoding(context.encoding);
		c.setLineDelimiterCount(context.getLineDelimiterCount());
		// Stores the caller's setting, e.g. PLATFORM, rather than the transmission delimiter;
		// getConversionStream relies on this to decide whether to convert on download.
		c.setLineDelimiterSetting(context.lineDelimiter.dbValue());
		return c;
	}

	public IFileContent storeContent(String characterEncoding,
			FileLineDelimiter lineDelimiter,
			AbstractVersionedContentManagerInputStreamProvider streamProvider,
			ContentHash predecessorHintHash, IProgressMonitor mon)
			throws TeamRepositoryException {
		// A null provider is rejected before anything is created or disposed.
		if(streamProvider == null)
			throw new IllegalArgumentException();
		// If building the properties throws, the provider is disposed so its resources are
		// released. Errors from disposal are swallowed so the original exception propagates.
		boolean success = false;
		FileContentProperties context = null;
		try{
			context = new FileContentProperties(characterEncoding, lineDelimiter);
			success = true;
		}finally{
			if(!success){
				try {
					streamProvider.dispose();
				} catch (IOException e) {
				} catch (TeamRepositoryException e) {
				}
			}
		}
		// The cast holds because createVersionedContent builds a FileContent.
		return (IFileContent)super.storeContent(streamProvider, predecessorHintHash, context, mon);
	}

	@Override
	protected URI getStoreURI(
			AbstractVersionedContentManagerInputStreamProvider in, long length,
			ContentHash predecessorHintHash, ContentHash contentHashCode,
			FileContentProperties context) throws TeamRepositoryException {
		URI uri;
		try {
			// The properties' own store checks run before the URI is built.
			context.validateForStore();
			uri = new URI(server.getRepositoryURL());

			// Example: hash H, no hint, length 100, PLATFORM, encoding UTF-8 and count 3 give
			// hashcode=H, then the LF query form of lineDelimiter, then encoding=UTF-8 and
			// lineDelimiterCount=3. length is added only above Integer.MAX_VALUE, encoding only
			// when not blank, and the count only when the delimiter is not NONE.
			String queryParms = "hashcode=" + contentHashCode.toString(); //$NON-NLS-1$
			if(predecessorHintHash != null)			
				queryParms += "&predecessorHintHash=" + predecessorHintHash.toString(); //$NON-NLS-1$
			if (length > Integer.MAX_VALUE)
				queryParms += "&length=" + Long.toString(length); //$NON-NLS-1$
			queryParms +="&lineDelimiter=" + getTransmissionLineDelimiter(context.lineDelimiter).asQuery();
			if(context.encoding != null && context.encoding.trim().length()>0)
				queryParms += "&encoding=" + context.encoding;
			if(context.lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE)
				queryParms += "&lineDelimiterCount=" + context.getLineDelimiterCount();
			
			// The repository URL's path is extended with service/<service class name>/content.
			String path = uri.getPath() + "service" + "/" + IFileContentService.class.getName() + "/" + "content";

			String existingQuery = uri.getQuery();
			// A non-blank query already on the repository URL is kept in front of the store
			// parameters.
			if (existingQuery != null && existingQuery.trim().length() != 0)
				queryParms = existingQuery.trim() + '&' + queryParms;
			// Null scheme and authority give a relative URI holding only path, query and fragment;
			// this constructor quotes characters that are illegal in those components.
			uri = new URI(
					null, // scheme
					null, // authority
					path, // path
					queryParms,
					uri.getFragment());
		} catch (URISyntaxException e1) {
			throw new TeamRepositoryException(teamRepository(), e1.getMessage(), e1);
		}
		return uri;
	}

	@Override
	protected void addServiceVersionHeaderForStore(HttpRequestBase rm,
			FileContentProperties context) {
		// The version header names the file content service; the properties are not used.
		super.addServiceVersionHeader(rm, IFileContentService.class.getName());	
	}

	@Override
	public ITeamRepository teamRepository() {
		return super.teamRepository();
	}

	@Override
	public IFileContentManagerSession createSession(int connections,
			boolean rollbackOnError, String name, long totalTransferSize,
			IProgressMonitor monitor) {
		return (IFileContentManagerSession)super.createSession(connections, rollbackOnError, name, totalTransferSize, monitor);
	}

	@Override
	public IFileContentManagerSession createSession(String name,
			boolean rollbackOnError, long totalTransferSize,
			IProgressMonitor monitor) {
		return (IFileContentManagerSession)super.createSession(name, rollbackOnError, totalTransferSize, monitor);
	}

	@Override
	protected IFileContentManagerSession createAsyncSession(int connections,
			boolean rollbackOnError, String name, long totalTransferSize,
			IProgressMonitor monitor) {
		return new AsyncFileContentManagerSession(connections, rollbackOnError, name, totalTransferSize, this, monitor);
	}

	@Override
	protected IFileContentManagerSession createSyncSession(
			boolean rollbackOnError, String name, long totalTransferSize,
			IProgressMonitor monitor) {
		return new SyncFileContentManagerSession(name, totalTransferSize, this, monitor);
	}	

	/**
	 * True under exactly the condition that makes getConversionStream convert, e.g. PLATFORM
	 * content on a CRLF client.
	 */
	public boolean convertDelimitersDuringRetrieval(IFileContent content) {
		if (content.getLineDelimiter() == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
			if (SERVER_PLATFORM_LINE_DELIMITER != FileLineDelimiter.getPlatformDelimiter()) 
				return true;	
		return false;
	}

	public static void validateArgumentsForUpload(String contentType, FileContentProperties context) {
		// A text media type needs a non-blank encoding; other media types pass with or without
		// one. The context must not be null.
		if(isTextType(contentType) && (context.encoding == null || context.encoding.trim().equals("")))
			throw new IllegalArgumentException("Character encoding must be supplied if media type is text");
	}
	
	/**
	 * Decodes the upload with the properties' encoding, verifies and converts delimiters to the
	 * transmission delimiter, and re-encodes through ReaderToInputStream. The constructor rejects
	 * NONE with IllegalArgumentException, which wrapInputStreamForUpload never passes.
	 */
	protected static class LineDelimiterVerifyingStream extends InputStream{
		
		final LineDelimiterVerifier verifier; 
		final InputStream in;
		final FileContentProperties properties;
		public LineDelimiterVerifyingStream(FileContentProperties context, InputStream inStream) throws IOException{
			properties = context;
			FileLineDelimiter lineDelimiter = getTransmissionLineDelimiter(context.lineDelimiter);
			if(lineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF)
				verifier = new VerifyConvertToLFInputStream(inStream, context.encoding);
			else if(lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF)
				verifier = new VerifyConvertToCRLFInputStream(inStream, context.encoding);
			else if(lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR)
				verifier = new VerifyConvertToCRInputStream(inStream, context.encoding);
			else
				throw new IllegalArgumentException();
			in = new ReaderToInputStream(verifier);
		}

		
		public int read() throws IOException {
			int result = in.read();
			// The count reaches the shared properties only when a read reports end of stream; a
			// consumer that stops earlier leaves it unset.
			if(result == -1)
				properties.setLineDelimiterCount(verifier.getLineDelimiterCount());
			return result;
		}

		
		public int read(byte[] b, int off, int len) throws IOException {
			int result = in.read(b, off, len);
			if(result == -1)
				properties.setLineDelimiterCount(verifier.getLineDelimiterCount());
			return result;
		}

		
		public long skip(long n) throws IOException {
			return in.skip(n);
		}

		
		public int available() throws IOException {
			return in.available();
		}

		
		public void close() throws IOException {
			in.close();
		}

		
		public void mark(int readlimit) {
			in.mark(readlimit);
		}

		
		public void reset() throws IOException {
			in.reset();
		}

		
		public boolean markSupported() {
			return in.markSupported();
		}
		
	}


	@Override
	public long getUnclaimedContentCleanupPeriod(IProgressMonitor monitor) throws 
	TeamRepositoryException {
		return super.getCleanupPeriod(monitor);
	}

	/**
	 * The ContentDeletedEvent is queued only after the deletion returns normally; the cast
	 * requires the repository to be a TeamRepository.
	 */
	public void deleteContent(ContentHash hash, boolean overrideActiveStoreOperationsCheck, IProgressMonitor monitor) throws TeamRepositoryException {
		super.deleteContent(hash, overrideActiveStoreOperationsCheck, monitor);
		TeamRepository repo = (TeamRepository) teamRepository();
		repo.queueEvent(new ContentDeletedEvent(repo, "content_deleted")); //$NON-NLS-1$
	}

	public void deleteContent(ContentHash hash, IProgressMonitor monitor) throws TeamRepositoryException {
		// By default the active-store-operations check is not overridden.
		deleteContent(hash, false, monitor);
	}
}
