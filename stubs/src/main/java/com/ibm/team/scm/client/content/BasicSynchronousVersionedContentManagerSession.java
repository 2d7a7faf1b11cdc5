// Stand-in for the source-control client library: a content manager session moving each content as it is asked for.
package com.ibm.team.scm.client.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

/**
 * @param <P> the properties content is retrieved with
 * @param <C> the properties content is stored with
 */
public class BasicSynchronousVersionedContentManagerSession<P, C> {
	private final String name;
	private final BasicVersionedContentManager<P, C, ?> manager;
	private final IProgressMonitor monitor;
	private long remaining;
	private final List<IStatus> errors = new ArrayList<>();

	public BasicSynchronousVersionedContentManagerSession(String name, long totalTransferSize, BasicVersionedContentManager<P, C, ?> manager, IProgressMonitor monitor) {
		this.name = name;
		this.remaining = totalTransferSize;
		this.manager = manager;
		this.monitor = monitor;
	}

	/** Runs the transfer; this session runs it at once. */
	void submit(Transfer transfer) throws TeamRepositoryException {
		transfer.run();
	}

	interface Transfer {
		void run() throws TeamRepositoryException;
	}

	public void retrieveContent(IVersionableHandle item, IVersionedContent content, AbstractDownloadHandler<P> handler, P properties) throws TeamRepositoryException {
		submit(() -> {
			try {
				if (isCanceled()) {
					handler.downloadCanceled(item, content, properties);
					throw new OperationCanceledException();
				}
				handler.downloadStart(item, content, properties);
				try (InputStream in = manager.retrieveContentStream(item, content, properties, monitor)) {
					handler.downloadStreamAcquired(item, content, properties, in);
				}
				handler.downloadCompleted(item, content, properties);
				decrementTransferCount(1);
			} catch (TeamRepositoryException | IOException | RuntimeException e) {
				if (!(e instanceof OperationCanceledException)) {
					handler.downloadFailed(item, content, properties, e);
				}
				fail(e);
			}
		});
	}

	public void storeContent(AbstractUploadHandler<C> handler) throws TeamRepositoryException {
		submit(() -> {
			while (true) {
				try {
					if (isCanceled()) {
						handler.uploadCanceled();
						throw new OperationCanceledException();
					}
					handler.uploadStart();
					IVersionedContent content = manager.storeContent(handler.getStreamProvider(), handler.getPredecessorHintHash(), handler.getContext(), monitor);
					handler.uploadCompleted(content);
					decrementTransferCount(1);
					return;
				} catch (TeamRepositoryException | RuntimeException e) {
					switch (e instanceof OperationCanceledException ? AbstractUploadHandler.UploadFailureDirection.FAIL : handler.uploadFailed(e, monitor)) {
					case RETRY:
						continue;
					case CONTINUE:
						// the handler has taken the failure over: no error of the session
						return;
					default:
						fail(e);
					}
				}
			}
		});
	}

	private void record(Exception e) {
		synchronized (errors) {
			errors.add(new Status(IStatus.ERROR, "com.ibm.team.scm.client", e.getMessage() == null ? String.valueOf(e) : e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	/** Records the failure and throws it on. */
	void fail(Exception e) throws TeamRepositoryException {
		record(e);
		if (e instanceof TeamRepositoryException t) {
			throw t;
		}
		if (e instanceof RuntimeException r) {
			throw r;
		}
		throw new TeamRepositoryException(e.getMessage(), e);
	}

	public synchronized void decrementTransferCount(long howMuch) {
		remaining -= howMuch;
	}

	public boolean isCanceled() {
		return monitor != null && monitor.isCanceled();
	}

	/** @return the failures so far, one status each */
	public IStatus[] getErrorStatus() {
		synchronized (errors) {
			return errors.toArray(new IStatus[0]);
		}
	}

	/** Waits for the transfers asked for; this session has done them already. */
	public void join() throws TeamRepositoryException {
	}

	@Override
	public String toString() {
		return name + " (" + remaining + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
