// Stand-in for the source-control client library: shared and exclusive locks on workspaces and their components, held by this client.
package com.ibm.team.scm.client;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/**
 * Locks added are taken all together by {@link #acquire(IProgressMonitor)}, waiting while a lock
 * held by another thread overlaps one of them (same context, and the whole context or the same
 * component) with either exclusive, and given back by {@link #release()}. A thread's own locks
 * never block it, so an operation may lock again what an enclosing one holds.
 */
public class ContextLock {
	private static final List<ContextLock> HELD = new ArrayList<>();

	private record Lock(UUID context, UUID component, boolean exclusive) {
		boolean blocks(Lock other) {
			return (exclusive || other.exclusive) && context.equals(other.context)
					&& (component == null || other.component == null || component.equals(other.component));
		}
	}

	private final List<Lock> locks = new ArrayList<>();
	private Thread holder;

	public void addShared(IContextHandle context) {
		locks.add(new Lock(context.getItemId(), null, false));
	}

	public void addExclusive(IContextHandle context) {
		locks.add(new Lock(context.getItemId(), null, true));
	}

	public void addShared(IContextHandle context, IComponentHandle component) {
		locks.add(new Lock(context.getItemId(), component.getItemId(), false));
	}

	public void addExclusive(IContextHandle context, IComponentHandle component) {
		locks.add(new Lock(context.getItemId(), component.getItemId(), true));
	}

	/** Waits until none of the locks is blocked, then holds them all. */
	public void acquire(IProgressMonitor monitor) {
		synchronized (HELD) {
			while (blocked()) {
				if (monitor != null && monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				try {
					HELD.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new OperationCanceledException();
				}
			}
			holder = Thread.currentThread();
			HELD.add(this);
		}
	}

	private boolean blocked() {
		for (ContextLock held : HELD) {
			for (Lock mine : locks) {
				for (Lock theirs : held.locks) {
					if (held.holder != Thread.currentThread() && mine.blocks(theirs)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void release() {
		synchronized (HELD) {
			HELD.remove(this);
			HELD.notifyAll();
		}
	}
}
