// Stand-in for the repository client library: stores content in the in-memory repository and reads it back.
package com.ibm.team.repository.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerSession;
import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.common.utils.LineDelimiterVerifier;
import com.ibm.team.repository.common.utils.ReaderToInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class ContentManager implements IContentManager {
	private final TeamRepository repository;

	public ContentManager(TeamRepository repository) {
		this.repository = repository;
	}

	/** Copies the stream to the other until its end; closes neither. */
	public static void read(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	public IContent storeContent(String contentType, String encoding, LineDelimiter lineDelimiter, InputStream contents, UUID predecessor, IProgressMonitor monitor) throws TeamRepositoryException {
		checkCanceled(monitor);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			long delimiters = 0;
			if (lineDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
				read(contents, bytes);
			} else {
				FileLineDelimiter stored = lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM ? FileLineDelimiter.LINE_DELIMITER_LF : FileLineDelimiter.valueOf(lineDelimiter.name());
				LineDelimiterVerifier converter = new LineDelimiterVerifier(contents, encoding, stored, true);
				read(new ReaderToInputStream(converter), bytes);
				delimiters = converter.getLineDelimiterCount();
			}
			HashComputingInputStream hash = new HashComputingInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			read(hash, OutputStream.nullOutputStream());
			UUID id = repository.storeContent(bytes.toByteArray());
			return new Content(id, contentType, encoding, lineDelimiter, bytes.size(), hash.getChecksum(), predecessor, delimiters);
		} catch (IOException | ContentLineDelimiterError e) {
			throw new TeamRepositoryException(repository, e.getMessage(), e);
		}
	}

	public InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		checkCanceled(monitor);
		byte[] bytes = repository.readContent(content.getContentId());
		if (bytes == null) {
			throw new ItemNotFoundException(String.valueOf(content.getContentId()));
		}
		return new ByteArrayInputStream(bytes);
	}

	private static void checkCanceled(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/** Transfers run when they are asked for, so joining finds them done. */
	public IContentManagerSession createSession(String name, boolean cancelable, int transferCount, IProgressMonitor monitor) {
		return new IContentManagerSession() {
			public void retrieveContent(IContent content, IDownloadHandler handler) {
				if (isCanceled()) {
					return;
				}
				try (InputStream in = retrieveContentStream(content, null)) {
					handler.downloadStreamAcquired(content, in);
				} catch (TeamRepositoryException e) {
					handler.downloadFailed(content, e);
				} catch (IOException e) {
					handler.downloadFailed(content, new TeamRepositoryException(repository, e.getMessage(), e));
				}
			}

			public void decrementTransferCount(int count) {
			}

			public void join() {
			}

			public boolean isCanceled() {
				return cancelable && monitor != null && monitor.isCanceled();
			}
		};
	}
}
