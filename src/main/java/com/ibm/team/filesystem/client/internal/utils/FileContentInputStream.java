package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.ReaderToInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * An <code>InputStream</code> implementation that reads a file's content
 * from the Team Repository.
 * 
 *
 */
public class FileContentInputStream extends InputStream {
	/**
	 * Opened lazily on the first read, skip or reset and released by close; a read after close
	 * reopens it.
	 */
	private InputStream underlyingInputStream = null;
	private ITeamRepository repository;
	private IFileItemHandle item;
	private IFileContent content;
	private FileLineDelimiter desiredLineDelimiter;
	private final IProgressMonitor monitor;
	private FileContentDilemmaHandler contentDilemmaHandler;
	
	/**
     * Creates a content input stream for the given <code>content</code> of the given <code>item</code>
     * 
     * @param repository
     * @param item
     * @param content
     * @param contentDilemmaHandler
     * @param monitor
     */
    public FileContentInputStream(ITeamRepository repository, IFileItemHandle item, IFileContent content, FileContentDilemmaHandler contentDilemmaHandler, final IProgressMonitor monitor) {
		this(repository, item, content, content.getLineDelimiter(), contentDilemmaHandler, monitor);
	}
    
    /**
     * Creates a line-delimiter converting content input stream for
     * the given <code>content</code> of the given
     * <code>item</code>.
     * If the <code>desiredLineDelimiter</code> is different from the 
     * content's line delimiter the input stream will convert line
     * delimiters to the <code>desiredLineDelimiter</code>.
     * 
     * @param repository
     * @param item
     * @param content
     * @param desiredLineDelimiter
     * @param contentDilemmaHandler default handler is used if null
     * @param monitor
     */
    public FileContentInputStream(ITeamRepository repository, IFileItemHandle item, IFileContent content, FileLineDelimiter desiredLineDelimiter,  FileContentDilemmaHandler contentDilemmaHandler, final IProgressMonitor monitor) {	
		this.repository = repository;
    	this.content = content;
    	this.desiredLineDelimiter = desiredLineDelimiter;
    	this.monitor = monitor;
    	this.item = item;
    	// A null handler falls back to the shared default, which makes deleted content an
    	// IOException.
    	this.contentDilemmaHandler = contentDilemmaHandler == null ? FileContentDilemmaHandler.getDefault() : contentDilemmaHandler;
	}
	
	
    /**
     * Returns the number of bytes that can be read from this input
     * stream without blocking.
     *
     * @return the number of bytes that can be read from this file input
     *         stream without blocking.		  
     */
	@Override
	public int available() throws IOException {
		// Reports 0 before the first read instead of opening the stream.
		if (underlyingInputStream == null)
			return 0;
		return underlyingInputStream.available();
	}
	
	/**
	 * Reads a single byte of data from this input stream.
	 * <p>
	 * This method blocks if no input is yet available.
	 *
	 * @return     the next byte of data, or <code>-1</code> if the end of the
	 *             stream is reached.
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		InputStream underlyingStream = getUnderlyingStream();
		
		int read = underlyingStream.read();
		return read;
	}

	// Opens the repository content stream on first use, converting line delimiters if needed.
	private InputStream getUnderlyingStream() throws IOException {
		if (underlyingInputStream == null) {
			try {
			underlyingInputStream = FileSystemCore.getContentManager(repository).retrieveContentStream(item, content,  monitor);
			} catch (TeamRepositoryException e) {
				// Failures other than deleted content are rewrapped as IOException with the
				// original as cause, since InputStream methods may only throw IOException.
				if (!DeletedContent.isRootCauseDeletedContent(e))
				{
					IOException ex = new IOException(e.getMessage());
					ex.initCause(e);
					throw ex;
				} else {
					int instruction = contentDilemmaHandler.versionedContentDeleted(item, content);
					
					if (instruction == 1)
						throw new OperationCanceledException();
					else if (instruction == 0) {
						underlyingInputStream = DeletedContent.getDeletedContentInputStream(content.getCharacterEncoding());
					} else {
						IOException ex = new IOException(e.getMessage());
						ex.initCause(e);
						throw ex;
					}
				}
			}
			// Conversion is skipped when the delimiters already match, when either side is
			// PLATFORM and the other equals the platform delimiter, or when NONE is requested. For
			// example content stored as PLATFORM with LF requested on a platform whose delimiter
			// is LF is passed through unchanged.
			if ((content.getLineDelimiter() != desiredLineDelimiter)
					&& (content.getLineDelimiter() != FileLineDelimiter.LINE_DELIMITER_PLATFORM || 
							FileLineDelimiter.getPlatformDelimiter() != desiredLineDelimiter)
					&& (desiredLineDelimiter != FileLineDelimiter.LINE_DELIMITER_PLATFORM || 
							content.getLineDelimiter() != FileLineDelimiter.getPlatformDelimiter())
							&& desiredLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
			    	// Wraps the raw stream in a decoding converter using the content's character
			    	// encoding, so the converted bytes are re-encoded rather than copied.
			    	underlyingInputStream = new ReaderToInputStream(
							LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(underlyingInputStream, content.getCharacterEncoding(),
									desiredLineDelimiter));
			}
		}
		InputStream underlyingStream = underlyingInputStream;
		return underlyingStream;
	}

	
	/**
	 * Reads up to <code>b.length</code> bytes of data from this input
	 * stream into an array of bytes.  This method blocks until some input
	 * is available.
	 * <p>
	 *
	 *
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of 
	 * 		   the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return getUnderlyingStream().read(b);
	}

	/**
	 *Reads up to <code>len</code> bytes of data from this input stream
	 * into an array of bytes. If <code>len</code> is not zero, the method
	 * blocks until some input is available; otherwise, no
	 * bytes are read and <code>0</code> is returned.
	 *
	 *
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.	 
	 * @exception  IOException  if an I/O error occurs.	 
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return getUnderlyingStream().read(b, off, len);
	}	
	
	/**
	 * Resets the underlying stream.
	 */
	@Override
	public synchronized void reset() throws IOException {
		// Delegates directly; whether reset works depends on the underlying or converting stream,
		// and this class does not override mark.
		getUnderlyingStream().reset();
	}
	
	/**
	 * Skips <code>n</code> bytes of input from this file input stream.	  
	 */
	@Override
	public long skip(long n) throws IOException {
		return getUnderlyingStream().skip(n);
	}

	/**
	 * Closes this file input stream.
	 * <p>
	 *
	 * If the underlying stream has been opened it is closed as well.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public void close() throws IOException {
		if (underlyingInputStream != null) {
			underlyingInputStream.close();
			underlyingInputStream = null;
		}
		super.close();
	}
}
