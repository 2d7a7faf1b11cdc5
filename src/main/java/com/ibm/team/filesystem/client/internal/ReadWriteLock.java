package com.ibm.team.filesystem.client.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A reentrant lock with shared read and exclusive write access. A thread that writes may also
 * read. Each acquire is paired with one release, which gives back the most recent acquire of the
 * calling thread. Waiting writers hold back readers that do not hold the lock yet.
 */
public class ReadWriteLock {

	private Thread writer;
	private int writes;
	private int waitingWriters;
	private final Map<Thread, Integer> readers = new HashMap<Thread, Integer>();
	private final ThreadLocal<Deque<Boolean>> held = ThreadLocal.withInitial(ArrayDeque::new);

	public synchronized void acquireRead() {
		Thread thread = Thread.currentThread();
		// A thread that already holds read or write access re-enters without waiting, even while
		// writers wait, since otherwise it would wait on itself.
		boolean holds = writer == thread || readers.containsKey(thread);
		boolean interrupted = false;
		while (!holds && (writer != null || waitingWriters > 0))
			interrupted |= await();
		restore(interrupted);
		readers.merge(thread, 1, Integer::sum);
		held.get().push(Boolean.FALSE);
	}

	public synchronized void acquireWrite() {
		Thread thread = Thread.currentThread();
		boolean interrupted = false;
		// Counted before waiting so that new readers hold back, and undone in finally on every
		// exit.
		waitingWriters++;
		try {
			// The calling thread's own write and read holds never block it.
			while ((writer != null && writer != thread) || hasOtherReaders(thread))
				interrupted |= await();
		} finally {
			waitingWriters--;
		}
		restore(interrupted);
		writer = thread;
		writes++;
		held.get().push(Boolean.TRUE);
	}

	/**
	 * @return whether the acquire given back was a write one
	 */
	public synchronized boolean release() {
		Deque<Boolean> stack = held.get();
		if (stack.isEmpty())
			throw new IllegalStateException("Lock not held by " + Thread.currentThread()); //$NON-NLS-1$
		boolean write = stack.pop();
		if (write) {
			if (--writes == 0)
				writer = null;
		} else {
			// A count of 1 removes the thread, so a key in the map always means at least one read
			// is held.
			readers.computeIfPresent(Thread.currentThread(), (t, n) -> n == 1 ? null : n - 1);
		}
		// Readers and writers wait on the same monitor, so all of them are woken to recheck.
		notifyAll();
		return write;
	}

	/**
	 * @return how many write acquires the calling thread holds, 0 if it does not write
	 */
	public synchronized int threadWrites() {
		return writer == Thread.currentThread() ? writes : 0;
	}

	private boolean hasOtherReaders(Thread thread) {
		return readers.size() > (readers.containsKey(thread) ? 1 : 0);
	}

	/**
	 * Waits without giving up on interrupts; tells whether one came, so it can be restored once
	 * the lock is held.
	 */
	private boolean await() {
		try {
			wait();
			return false;
		} catch (InterruptedException e) {
			return true;
		}
	}

	private static void restore(boolean interrupted) {
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
