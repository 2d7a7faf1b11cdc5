// Stand-in for the source-control client library: a content manager session moving contents on a pool of threads until joined.
package com.ibm.team.scm.client.content;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Future;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * @param <P> the properties content is retrieved with
 * @param <C> the properties content is stored with
 */
public class BasicAsyncVersionedContentManagerSession<P, C> extends BasicSynchronousVersionedContentManagerSession<P, C> {
	private final ExecutorService pool;
	private final boolean allowFailures;
	private final List<Future<?>> pending = new ArrayList<>();

	/** @param allowFailures true to let {@link #join()} return though transfers failed */
	public BasicAsyncVersionedContentManagerSession(int numThreads, boolean allowFailures, String name, long totalTransferSize, BasicVersionedContentManager<P, C, ?> manager, IProgressMonitor monitor) {
		super(name, totalTransferSize, manager, monitor);
		this.allowFailures = allowFailures;
		ThreadPoolExecutor threads = new ThreadPoolExecutor(Math.max(1, numThreads), Math.max(1, numThreads), 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread thread = new Thread(r, "Content transfer " + name); //$NON-NLS-1$
			thread.setDaemon(true);
			return thread;
		});
		threads.allowCoreThreadTimeOut(true);
		this.pool = threads;
	}

	@Override
	synchronized void submit(Transfer transfer) {
		pending.add(pool.submit(() -> {
			transfer.run();
			return null;
		}));
	}

	/** Waits for every transfer; throws the first failure unless failures are allowed. */
	@Override
	public void join() throws TeamRepositoryException {
		List<Future<?>> all;
		synchronized (this) {
			all = new ArrayList<>(pending);
			pending.clear();
		}
		Throwable first = null;
		for (Future<?> f : all) {
			try {
				f.get();
			} catch (ExecutionException e) {
				first = first == null ? e.getCause() : first;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				first = first == null ? e : first;
			}
		}
		if (first != null && !allowFailures) {
			if (first instanceof TeamRepositoryException t) {
				throw t;
			}
			if (first instanceof RuntimeException r) {
				throw r;
			}
			throw new TeamRepositoryException(first.getMessage(), first);
		}
	}
}
