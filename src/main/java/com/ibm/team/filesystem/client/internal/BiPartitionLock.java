/*
 * Lets any number of part 1 holders, or any number of part 2 holders, hold the lock, but never
 * both groups at once. Acquire blocks until the other part's count drops to zero, and the try
 * variants return at once. Every acquire needs a matching release of the same part.
 */
package com.ibm.team.filesystem.client.internal;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public class BiPartitionLock {
	
	
	/**
	 * Part 1 and part 2 exclude each other; each part may be held by several holders at once.
	 * A positive state counts part 1 holders, a negative state counts part 2 holders.
	 */
	static final class BiPartitionSync extends AbstractQueuedSynchronizer {
		private static final long serialVersionUID = -3004750439878718463L;

        /**
         * Type 0 selects part 1, and any other value selects part 2. The loop retries the
         * compare-and-set while the sign still allows entry. For example, for part 1, state 2
         * becomes 3, but state -1 returns -1 and the caller waits.
         */
        protected int tryAcquireShared(int type) {
            if (type == 0) {
            	for(;;) {
	                int cnt = getState();
	                if (cnt < 0) return -1;
	                if (compareAndSetState(cnt, cnt + 1)) return 1;
            	}
            } else {
            	for(;;) {
	                int cnt = getState();
	                if (cnt > 0) return -1;
	                if (compareAndSetState(cnt, cnt - 1)) return 1;
            	}
            }
        }

        /**
         * Returns true only when the count reaches zero, which lets queued threads of the other
         * part proceed. Releasing a part that is not held throws IllegalMonitorStateException.
         */
        protected boolean tryReleaseShared(int type) {
            if (type == 0) {
            	for(;;) {
	                int cnt = getState();
	                if (cnt <= 0) throw new IllegalMonitorStateException();
	                int next = cnt - 1;
	                if(compareAndSetState(cnt, next)) {
	                	return next == 0;
	                }
            	}
            } else {
            	for(;;) {
	                int cnt = getState();
	                if (cnt >= 0) throw new IllegalMonitorStateException();
	                int next = cnt + 1;
	                if(compareAndSetState(cnt, next)) {
	                	return next == 0;
	                }
            	}
            }
        }
	}
	
	private final BiPartitionSync sync = new BiPartitionSync();
	public void acquirePart1() {
		sync.acquireShared(0);
	}
	
	/**
	 * Calls tryAcquireShared directly, so it never blocks or joins the wait queue.
	 */
	public boolean tryAcquirePart1() {
		if (sync.tryAcquireShared(0) >= 0) {
			return true;
		}
		return false;
	}

	public void releasePart1() {
		sync.releaseShared(0);
	}

	public void acquirePart2() {
		sync.acquireShared(1);
	}

	public boolean tryAcquirePart2() {
		if (sync.tryAcquireShared(1) >= 0) {
			return true;
		}
		return false;
	}

	public void releasePart2() {
		sync.releaseShared(1);
	}

}
