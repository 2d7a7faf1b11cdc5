package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Manager that keeps track of what thread is holding the locks and
 * accumulates changes made as operations are run.
 *
 * <p>
 * This class provides some DEBUG tracing that can be enabled by setting the system property
 * {@code filesystem.debug.batchingLock} to {@code true}.
 * </p>
 */
@SuppressWarnings("nls")
public class BatchingLock<T> {

    public static final ILockParticipant NULL_LOCK_PARTICIPANT = new ILockParticipant() {


        @Override
        public AbstractLock locking(AbstractLock rule) {
            // no-op
            return rule;
        }


        @Override
        public void waiting() {
            // no op
        }
    };



    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final boolean DEBUG = System.getProperty("filesystem.debug.batchingLock", "false").equals("true");

    /**
     * Placeholder for a null rule. It never conflicts and contains only itself, so it is pushed on
     * the rule stack without touching the base rules or blocking.
     */
    static final AbstractLock NULL_SCHEDULING_RULE = new AbstractLock() {
        @Override
        public boolean contains(AbstractLock rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isConflicting(AbstractLock resource) {
            return false;
        }

        @Override
        public boolean mayPromoteTo(AbstractLock rule) {
            return true;
        }

        @Override
        public String toString() {
            return "NullLock";
        }
    };

    /**
     * Behaves like the null rule for locking; it is also pushed without a base rule and never
     * conflicts.
     */
    static final AbstractLock AVOID_NOTIFICATION_RULE = new AbstractLock() {
        @Override
        public boolean contains(AbstractLock rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isConflicting(AbstractLock resource) {
            return false;
        }

        @Override
        public boolean mayPromoteTo(AbstractLock rule) {
            return true;
        }

        @Override
        public String toString() {
            return "AvoidNotificationLock";
        }
    };

    /**
     * Per-thread state: the stack of acquired rules, the accumulated changes, and a parallel stack
     * of combined base rules, one entry per non-null rule.
     */
    private class ThreadInfo {

        private final ArrayList<T> changes = new ArrayList<T>();
        private final IFlushOperation<T> operation;
        private Job job;
        private final ArrayList<AbstractLock> rules = new ArrayList<AbstractLock>();
        /**
         * Each entry is the union of all non-null rules held at that depth, so the top entry is
         * what other threads are checked against.
         */
        private final ArrayList<AbstractLock> baseRule = new ArrayList<AbstractLock>();

        public ThreadInfo(IFlushOperation<T> operation) {
            this.operation = operation;
        }

        public AbstractLock pushRule(AbstractLock newRule) {
            checkRule(newRule);
            addRule(newRule);
            return newRule;
        }

        public void popRule(AbstractLock oldRule, IProgressMonitor monitor) throws FileSystemException {
            try {
                // Flush only when no other non-null rule remains held, so nested acquires batch
                // their changes into one flush.
                boolean doFlush = isFlushRequired(oldRule);
                if (doFlush) {
                    flush(monitor);
                }
            } finally {
                // In finally so the rule is popped even if the flush throws, keeping acquire and
                // release balanced.
                removeRule(oldRule);
            }
        }

        public boolean isNested() {
            return !rules.isEmpty();
        }

        public void addChange(T change) {
            changes.add(change);
        }

        public void flush(IProgressMonitor monitor) throws FileSystemException {
            try {
                if (operation != null) {
                    operation.flush(changes, monitor);
                }
            } catch (OutOfMemoryError e) {
                // rethrown without logging
                throw e;
            } catch (Error e) {
                handleAbortedFlush(e);
                throw e;
            } catch (RuntimeException e) {
                handleAbortedFlush(e);
                throw e;
            } finally {
                // Changes are dropped even when the flush fails; they are never retried.
                changes.clear();
            }
        }

        /**
         * Walks rules from the bottom. The first occurrence of the released rule is treated as
         * null; any other non-null rule means an outer lock remains, so no flush.
         */
        private boolean isFlushRequired(AbstractLock toRelease) {
            boolean requiresFlush = true;
            for (AbstractLock rule : rules) {
                if (rule == toRelease) {
                   toRelease = NULL_SCHEDULING_RULE;
                } else if (rule != NULL_SCHEDULING_RULE){
                    requiresFlush = false;
                    break;
                }
            }
            return requiresFlush;
        }

        private void handleAbortedFlush(Throwable t) {
            LoggingHelper
                    .error(
                            "com.ibm.team.filesystem.client", //$NON-NLS-1$
                            "Flush aborted", t); //$NON-NLS-1$
        }

        public void checkRule(AbstractLock lock) {
            // The null and avoid-notification rules may be pushed at any depth regardless of the
            // base rule.
            if (lock != NULL_SCHEDULING_RULE && lock != AVOID_NOTIFICATION_RULE) {
                int size = baseRule.size();
                if (size != 0) {
                    AbstractLock base = baseRule.get(size - 1);
                    if (!base.mayPromoteTo(lock)) {
                        throw new IllegalStateException("The rule " + lock + " is not promotable from the base rule " + base); //$NON-NLS-1$//$NON-NLS-2$
                    }
                }
            }
        }

        private void addRule(AbstractLock resource) {
            AbstractLock base = null;
            if (resource != NULL_SCHEDULING_RULE && resource != AVOID_NOTIFICATION_RULE) {
                int size = baseRule.size();
                if (size == 0) {
                    base = resource;
                } else {
                    // A rule already covered by the current base reuses that base, so the base
                    // stack still grows by exactly one entry per non-null rule.
                    if (ruleContained(resource)) {
                        base = baseRule.get(size - 1);
                    } else {
                        // push new base rule
                        base = MultiLock.combine(resource, baseRule.get(size - 1));
                    }
                }
            }
            // Synchronized on rules because other threads read baseRule and job through
            // ruleConflicts and the wait loop in acquire.
            synchronized (rules) {
                rules.add(resource);
                if (base != null)
                    baseRule.add(base);
                job = Job.getJobManager().currentJob();
            }
        }

        private void removeRule(AbstractLock rule) {
            int idx = -1; // assume invalid index
            int numNonNull = 0;
            // Searches from the top for the most recent matching entry, counting the non-null
            // rules stacked above it; each of those has its own base entry to rebuild.
            for (int i = rules.size() - 1; i >= 0; i--) {
                AbstractLock l = rules.get(i);
                if (l == rule) {
                    idx = i;
                    break;
                }
                if (l != NULL_SCHEDULING_RULE && l != AVOID_NOTIFICATION_RULE) {
                    numNonNull++;
                }
            }
            Assert
                    .isTrue(idx != -1,
                            "end for lock '" + rule + "' does not match any stacked rule"); //$NON-NLS-1$ //$NON-NLS-2$
            // compute new base rules
            ArrayList<AbstractLock> newBase = null;
            if (numNonNull != 0 && rule != NULL_SCHEDULING_RULE && rule != AVOID_NOTIFICATION_RULE) {
                newBase = new ArrayList<AbstractLock>(numNonNull);
                // Base in effect just below the released rule; the rules above it are recombined
                // onto it, leaving the released rule out. For example, with rules A, B, C and B
                // released, the bases A, A+B, A+B+C become A, A+C.
                AbstractLock base = baseRule.get(baseRule.size() - numNonNull - 1);
                int top = rules.size();
                for (int i = idx + 1; i < top; i++) {
                    AbstractLock l = rules.get(i);
                    if (l != NULL_SCHEDULING_RULE && l != AVOID_NOTIFICATION_RULE) {
                        base = MultiLock.combine(base, l);
                        newBase.add(base);
                    }
                }
            }
            synchronized (rules) {
                job = Job.getJobManager().currentJob();
                int baseSize = baseRule.size();
                if (rule != NULL_SCHEDULING_RULE && rule != AVOID_NOTIFICATION_RULE) {
                    // Wakes threads in acquire waiting on this monitor so they re-check conflicts
                    // against the reduced base.
                    rules.notifyAll();
                    // Drops the released rule's base entry and every entry above it; newBase then
                    // restores the ones above.
                    baseRule.subList(baseSize - 1 - numNonNull, baseSize).clear();
                    if (newBase != null)
                        baseRule.addAll(newBase);
                }
                rules.remove(idx);
            }
        }

        /**
         * Only the top base entry is checked, since it combines every non-null rule this thread
         * holds.
         */
        public boolean ruleConflicts(AbstractLock resource) {
            synchronized (rules) {
                int size = baseRule.size();
                if (size != 0) {
                    return baseRule.get(size - 1).isConflicting(resource);
                } else
                    return false;
            }
        }

        public boolean ruleContained(AbstractLock resource) {
            int size = baseRule.size();
            if (size == 0)
                return false;
            return baseRule.get(size - 1).contains(resource);
        }
    }

    private final LinkedHashMap<Thread, BatchingLock<T>.ThreadInfo> infos = new LinkedHashMap<Thread, BatchingLock<T>.ThreadInfo>();

    protected BatchingLock<T>.ThreadInfo getThreadInfo() {
        Thread thisThread = Thread.currentThread();
        BatchingLock<T>.ThreadInfo info;
        // The map is shared by all threads; only the lookup is synchronized, and the returned info
        // is used by its own thread.
        synchronized (infos) {
            info = infos.get(thisThread);
        }
        return info;
    }

    private AbstractLock getRuleForResoure(AbstractLock resourceRule) {
        return resourceRule == null ? NULL_SCHEDULING_RULE : resourceRule;
    }


    /**
     * Test if the specified rule is currently applied on this thread if acquired
     */
    public boolean isLocked(AbstractLock resourceRule) {
        AbstractLock rule = getRuleForResoure(resourceRule);
        // The null and avoid-notification rules are never reported as locked.
        if (rule == AVOID_NOTIFICATION_RULE || rule == NULL_SCHEDULING_RULE)
            return false;
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        if (info == null)
            return false;
        return info.ruleContained(rule);

    }

    /**
     * Throw an exception if the calling thread is not allowed to acquire the lock
     *
     * @param lock
     */
    public void validateAcquire(AbstractLock lock) {
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        if (info == null)
            return;
        info.checkRule(getRuleForResoure(lock));
    }

    /**
     * Acquires the rule. This blocks until the rule acquisition isn't conflicting with any other
     * rule being used by another thread or if the thread is holding the rule. This call must be
     * matched with a call to {@link #release(AbstractLock, IProgressMonitor)}, even if a null
     * rule is passed in
     *
     * @param resourceRule
     *            the rule to acquire
     * @param operation
     *            the flush operation
     * @param participant
     *            the participant that is asked for the rule to lock before acquiring and again
     *            after waiting, and is told when the calling thread has to wait
     * @param wait
     *            if true, wait for a conflicting lock held by another thread to be released,
     *            otherwise return null immediately if such a conflict exists
     * @param monitor
     *            the progress monitor to check for cancellation requests
     * @return the rule that was acquired (the participant's rule, or the null rule if that was null),
     * or null if the rule conflicts and waiting was not requested. The rule must be passed to the release(...) method.
     */
    public AbstractLock acquire(
            AbstractLock resourceRule,
            IFlushOperation operation,
            ILockParticipant participant,
            boolean wait,
            IProgressMonitor monitor) {
        if (monitor == null)
            monitor = new NullProgressMonitor();
        monitor.beginTask("", 1); //$NON-NLS-1$
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        boolean added = false;
        Thread thisThread = Thread.currentThread();
        if (info == null) {
            info = createThreadInfo(operation);
            synchronized (infos) {
                // Registered before the conflict scan so other threads can see this thread's
                // state.
                infos.put(thisThread, info);
            }
            // need to cleanup on failure
            added = true;
            if (DEBUG) {
                System.out.println("[" + thisThread.getName() + "] acquired batching lock on " + resourceRule); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        String conflictingThreadName = null;
        IProgressMonitorWithBlocking blockingMonitor = monitor instanceof IProgressMonitorWithBlocking ? (IProgressMonitorWithBlocking)monitor : null;
        // the long operation check is skipped
        boolean checkedThread = true;
        boolean acquired = false;
        try {
            // first ask the participant to update the resourceRule if needed
            resourceRule = participant.locking(resourceRule);
            AbstractLock rule = getRuleForResoure(resourceRule);
            while (true) {
                if (monitor.isCanceled())
                    throw new OperationCanceledException();
                if (rule == AVOID_NOTIFICATION_RULE || rule == NULL_SCHEDULING_RULE) {
                    AbstractLock result = info.pushRule(rule);
                    acquired = true;
                    return result;
               }
                if (!checkedThread) {
                    ThreadCheck.checkLongOpsAllowed();
                    checkedThread = true;
                }
                // Already covered by a rule this thread holds, so no other thread can conflict;
                // the rule is pushed without scanning.
                if (info.ruleContained(rule)) {
                    AbstractLock result = info.pushRule(rule);
                    acquired = true;
                    return result;
                }
                // Throws IllegalStateException if the new rule cannot be promoted from the current
                // base, before any waiting.
                info.checkRule(rule);
                // figure out which thread this conflicts with, if any
                BatchingLock<T>.ThreadInfo conflictingInfo = null;
                Thread conflictingThread = null;
                synchronized (infos) {
                    for (Iterator<Map.Entry<Thread, BatchingLock<T>.ThreadInfo>> it = infos.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Thread, BatchingLock<T>.ThreadInfo> e = it.next();
                        BatchingLock<T>.ThreadInfo otherInfo = e.getValue();
                        Thread thread = e.getKey();
                        if (thread == thisThread)
                            continue;
                        // Entries of dead threads are logged and dropped so their rules no longer
                        // block.
                        if (!thread.isAlive()) {
                            // thread exited without releasing lock
                            LoggingHelper
                            .error(
                                    "com.ibm.team.filesystem.client", //$NON-NLS-1$
                                    "Thread " + thread.getName() + " exited without releasing " + otherInfo.rules.toString(), null); //$NON-NLS-1$ //$NON-NLS-2$
                            it.remove();
                            continue;
                        }
                        if (otherInfo.ruleConflicts(rule)) {
                            conflictingInfo = otherInfo;
                            conflictingThread = e.getKey();
                            break;
                        }
                    }
                    // The push happens while holding the infos monitor, so two threads cannot both
                    // pass the scan with conflicting rules.
                    if (conflictingInfo == null) {
                        AbstractLock result = info.pushRule(rule);
                        acquired = true;
                        return result;
                    }
                }
                // there is a lock on another thread, so we will wait
                boolean notifiedOfWait = false;
                synchronized (conflictingInfo.rules) {
                    // wait until the rules no longer conflict or the thread exits, then loop around
                    if (!conflictingInfo.ruleConflicts(rule))
                            continue;
                    // Non-waiting callers get null; the finally block removes any thread info
                    // created by this call.
                    if (!wait)
                        return null;
                    do {
                        if (monitor.isCanceled())
                            throw new OperationCanceledException();
                        if (blockingMonitor != null) {
                            String name;
                            if (conflictingInfo.job != null) {
                                name = conflictingInfo.job.getName();
                            }
                            else {
                                name = conflictingThread.getName();
                            }
                            // The blocked status is replaced only when the blocking job or thread
                            // name changes.
                            if (!name.equals(conflictingThreadName)) {
                                String msg = NLS.bind(Messages.BatchingLock_0, name);
                                if (conflictingThreadName != null) {
                                    conflictingThreadName = null;
                                    blockingMonitor.clearBlocked();
                                }
                                blockingMonitor.setBlocked(new Status(
                                        IStatus.INFO, "com.ibm.team.filesystem.client", //$NON-NLS-1$
                                        IStatus.INFO, msg, null));
                                conflictingThreadName = name;
                            }
                        }

                        if (!notifiedOfWait) {
                            participant.waiting();
                            notifiedOfWait = true;
                        }
                        try {
                            // Timed wait, so cancellation and death of the other thread are
                            // noticed even without a notify from removeRule.
                            conflictingInfo.rules.wait(500);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    } while (conflictingInfo.ruleConflicts(rule) && conflictingThread.isAlive());
                }
                if (notifiedOfWait) {
                    // ask the participant again, the rule may have changed while waiting
                    resourceRule = participant.locking(resourceRule);
                    rule = getRuleForResoure(resourceRule);
                }
            }
        } finally {
            // Thread info created by this call is removed when no rule was pushed, so a failed or
            // cancelled acquire leaves no stale entry behind.
            if (!acquired && added) {
                // the lock was not acquired, so drop the thread info created for this call
                synchronized (infos) {
                    infos.remove(Thread.currentThread());
                }
            }
            if (conflictingThreadName != null)
                blockingMonitor.clearBlocked();
            monitor.done();
        }
    }

    protected BatchingLock<T>.ThreadInfo createThreadInfo(
            IFlushOperation operation) {
        return new ThreadInfo(operation);
    }



    /**
     * Release the specified rule on the calling thread. Accumulated changes are flushed
     * if no other non-null rule is held by the thread
     *
     * @param rule
     * @param monitor
     * @throws FileSystemException
     *             if the flush fails
     */
    public void release(AbstractLock rule, IProgressMonitor monitor)
            throws FileSystemException {
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        // Release without a matching acquire on this thread fails here.
        Assert.isNotNull(info, "Unmatched acquire/release."); //$NON-NLS-1$
        Assert.isTrue(info.isNested(), "Unmatched acquire/release."); //$NON-NLS-1$
        info.popRule(rule, monitor);
        // When the outermost rule is released, the thread's entry is removed so the map does not
        // keep finished threads.
        if (!info.isNested()) {
            // no longer holding any locks, so remove the state for this thread
            Thread thisThread = Thread.currentThread();
            if (DEBUG) {
                System.out.println("[" + thisThread.getName() + "] released batching lock"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            synchronized (infos) {
                infos.remove(thisThread);
            }
        }
    }

    /**
     * Add a change to be flushed at a later date when the rules are reduced sufficiently to flush
     * @param change
     */
    public void addChange(T change) {
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        // Changes can only be recorded while the calling thread holds a lock.
        Assert.isNotNull(info, "A change occurred without a lock being held"); //$NON-NLS-1$
        info.addChange(change);
    }

    /**
     * Flush all changes accumulated on the calling thread immediately.
     * @param monitor
     * @throws FileSystemException
     */
    public void flush(IProgressMonitor monitor) throws FileSystemException {
        BatchingLock<T>.ThreadInfo info = getThreadInfo();
        Assert.isNotNull(info, "Flush requested outside of resource lock"); //$NON-NLS-1$
        info.flush(monitor);
    }
}
