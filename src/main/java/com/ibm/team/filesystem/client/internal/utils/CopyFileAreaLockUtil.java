package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * A utility that provides methods to lock a CopyFileArea and methods to run code with the CopyFileArea fully lock.
 *
 */
public class CopyFileAreaLockUtil {

    /**
     * Lock the copy file area for the given connections and any other that are
     * currently present. This will return once the lock is acquired.
     * 
     * @param connections
     *            the connections to lock
     * @param monitor
     *            progress monitor
     * @return the lock
     */
    public static ISchedulingRule getCopyFileAreaLock(final CopyFileAreaStore store, final Collection connections, IProgressMonitor monitor) throws FileSystemClientException {
        // A one-element array lets the anonymous operation hand the acquired rule back to this
        // method.
        final ISchedulingRule rules[] = new ISchedulingRule[1];
        CopyFileAreaStore.IOperation<RuntimeException> op = new CopyFileAreaStore.IOperation<RuntimeException>() {
            
            public void execute(IProgressMonitor monitor) throws FileSystemClientException {
                List<ISchedulingRule> objectRules = new ArrayList<ISchedulingRule>();
                // Copied into a set for fast lookups; requested connections already loaded are
                // skipped so the same rule is not added twice.
                Set<ConfigurationDescriptor> existing = new HashSet<ConfigurationDescriptor>(store.allLoadedComponents(monitor));
                for (ConfigurationDescriptor desc : existing) {
                    objectRules.add(CopyFileAreaStore.getSchedulingRule(desc.connectionHandle, desc.componentHandle));
                }
                for (ConfigurationDescriptor desc : (Collection<ConfigurationDescriptor>)connections) {
                    if (!existing.contains(desc)) {
                        objectRules.add(CopyFileAreaStore.getSchedulingRule(desc.connectionHandle, desc.componentHandle));
                    }
                }
                // A null result means the lock could not be taken right away; the caller's loop
                // then reruns this whole operation, so the loaded components are read again on
                // every attempt.
                rules[0] = store.beginBatchingNoWait(MultiRule.combine(objectRules.toArray(new ISchedulingRule[objectRules.size()])));
            }
        };
     
        final SubMonitor progress = SubMonitor.convert(monitor);
        
        while (true) {
            // The remaining work is reset on every pass, so the monitor never runs out. Each
            // attempt takes 95 of the 100 units, and a retry spreads its 100 units over the 5 that
            // were left.
            progress.setWorkRemaining(100);
            store.run(op, progress.newChild(95));
            if (rules[0] != null) {
                progress.done();
                return rules[0];
            }
            // Gives other threads a chance to release conflicting rules. There is no limit or
            // sleep, so this spins until the lock is granted.
            Thread.yield();
        }
    }

    /**
     * Lock the copy file area for the given connection and any shared components that are
     * currently present. This will return once the lock is acquired.
     * 
     * @param connection
     *            the connection to lock
     * @param monitor
     *            progress monitor
     * @return the lock
     * @throws TeamRepositoryException if the components of a workspace connection cannot be fetched
     */
    public static ISchedulingRule getCopyFileAreaLock(final CopyFileAreaStore store, final IConnection connection, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemClientException {
        final ISchedulingRule rules[] = new ISchedulingRule[1];
        final TeamRepositoryException exception[] = new TeamRepositoryException[1];
        CopyFileAreaStore.IOperation<RuntimeException> op = new CopyFileAreaStore.IOperation<RuntimeException>() {
            
            public void execute(IProgressMonitor monitor) throws FileSystemClientException {
                List<ISchedulingRule> objectRules = new ArrayList<ISchedulingRule>();
                Set<ConfigurationDescriptor> existing = new HashSet<ConfigurationDescriptor>(store.allLoadedComponents(monitor));
                for (ConfigurationDescriptor desc : existing) {
                    objectRules.add(CopyFileAreaStore.getSchedulingRule(desc.connectionHandle, desc.componentHandle));
                }
                if (connection instanceof IWorkspaceConnection) {
                    IWorkspaceConnection wc = (IWorkspaceConnection)connection;
                    IWorkspace workspace = wc.getResolvedWorkspace();
                    try {
                        List<IComponentHandle> components = wc.getComponents();
                        for (IComponentHandle componentHandle : components) {
                            ConfigurationDescriptor desc = new ConfigurationDescriptor(wc, componentHandle);
                            if (!existing.contains(desc)) {
                                // The rule is built from the resolved workspace. Adding desc to
                                // the set keeps a component listed twice from adding a second
                                // rule.
                                objectRules.add(CopyFileAreaStore.getSchedulingRule(workspace, componentHandle));
                                existing.add(desc);
                            }
                        }
                    } catch (TeamRepositoryException e) {
                        // execute cannot throw a TeamRepositoryException, so it is stored here and
                        // rethrown by the caller's loop. rules[0] stays null, so no lock is taken.
                        exception[0] = e;
                        return;
                    }
                } else if (connection instanceof IBaselineConnection) {
                    IBaselineConnection bc = (IBaselineConnection)connection;
                    ConfigurationDescriptor desc = new ConfigurationDescriptor(bc);
                    if (!existing.contains(desc)) {
                        objectRules.add(CopyFileAreaStore.getSchedulingRule(desc.connectionHandle, desc.componentHandle));
                    }
                } else {
                    // Only workspace and baseline connections are supported.
                    throw new IllegalArgumentException();
                }
                rules[0] = store.beginBatchingNoWait(MultiRule.combine(objectRules.toArray(new ISchedulingRule[objectRules.size()])));
            }
        };
     
        final SubMonitor progress = SubMonitor.convert(monitor);

        while (true) {
            progress.setWorkRemaining(100);
            store.run(op, progress.newChild(95));
            if (rules[0] != null) {
                progress.done();
                return rules[0];
            }
            // Without this check, a failed component fetch would leave rules[0] null and the loop
            // would never end.
            if (exception[0] != null) {
                throw exception[0];
            }
            Thread.yield();
        }
    }

    /**
     * Blocking variant. It waits inside beginBatching rather than retrying, and it covers only the
     * given descriptors, not the other loaded components.
     */
    public static ISchedulingRule getWorkspaceComponentLock(CopyFileAreaStore store, Collection streams, IProgressMonitor monitor) {
        List<ISchedulingRule> objectRules = new ArrayList<ISchedulingRule>();
        for (ConfigurationDescriptor desc : (Collection<ConfigurationDescriptor>)streams) {
            objectRules.add(CopyFileAreaStore.getSchedulingRule(desc.connectionHandle, desc.componentHandle));
        }
        return store.beginBatching(MultiRule.combine(objectRules.toArray(new ISchedulingRule[objectRules.size()])), monitor);
    }

    /**
     * Lock the copy file area for the given shareables. This will return once the lock is acquired.
     *
     * @param shareables collection of IShareable
     * @param monitor progress monitor
     * @return the lock
     */
    public static ISchedulingRule getCopyFileAreaLockForShareables(final CopyFileAreaStore store, final Collection shareables, IProgressMonitor monitor) throws FileSystemClientException {
        final ISchedulingRule rules[] = new ISchedulingRule[1];
        CopyFileAreaStore.IOperation<RuntimeException> op = new CopyFileAreaStore.IOperation<RuntimeException>() {
            
            public void execute(IProgressMonitor monitor) throws FileSystemClientException {
                List<ISchedulingRule> objectRules = new ArrayList<ISchedulingRule>();
                for (IShareable shareable : (Collection<IShareable>)shareables) {
                    objectRules.add(CopyFileAreaStore.getSchedulingRule(shareable));
                }
                // Covers only the given shareables. Loaded components that are not listed are not
                // locked.
                rules[0] = store.beginBatchingNoWait(MultiRule.combine(objectRules.toArray(new ISchedulingRule[objectRules.size()])));
            }
        };
     
        final SubMonitor progress = SubMonitor.convert(monitor);
        
        while (true) {
            progress.setWorkRemaining(100);
            store.run(op, progress.newChild(95));
            if (rules[0] != null) {
                progress.done();
                return rules[0];
            }
            Thread.yield();
        }
    }
    
    /**
     * Runs the given runnable with an acquired lock. 
     * Write locks on all loaded components are taken first, then the current thread begins the rule
     * <code>copyFileAreaLock</code> and a lock over the whole copy file area gets aquired. If the state of the
     * copy file area changes while this lock is being obtained, a retry is performed.
     * 
     * <code>
     * 
     * CopyFileAreaLockUtil.doFullyLocked(<CopyFileAreaStore>,<ISchedulingRule>, <Runnable>,<progressMonitor>);
     * 
     * 
     * </code>
     * 
     * 
     * @param store the copy file area store
     * @param copyFileAreaLock the rule the current thread begins while running
     * @param runnable the code to run while locked
     * @param monitor progress monitor
     * @throws FileSystemClientException
     */
    public static void doFullyLocked(final CopyFileAreaStore store, ISchedulingRule copyFileAreaLock, Runnable runnable, IProgressMonitor monitor) throws FileSystemClientException {
        // Order matters: component write locks, then the caller's rule, then the copy file area
        // lock. They are released in reverse order by the nested finally blocks. The work runs
        // only if the components and shares seen before locking are unchanged; otherwise
        // everything is released and the steps are repeated.
        final SubMonitor progress = SubMonitor.convert(monitor);
        boolean retry[] = new boolean[] { true };
        while (retry[0]) {
            // Six units per pass, one for each newChild(1) below plus a spare, reset on each
            // retry.
            progress.setWorkRemaining(6);
            final Collection components = store.allLoadedComponents(progress.newChild(1));
            final IPath[] shares = store.allSharePaths();
            // A new lock is built each pass because the set of loaded components may have changed
            // since the last attempt.
            final FlowNodeLock flowLock = new FlowNodeLock();
            for (Iterator i = components.iterator(); i.hasNext();) {
                flowLock.toWriteLock((ConfigurationDescriptor)i.next());
            }
            flowLock.acquire();
            try {
                try {
                    // This sits inside the try so endRule is called even if beginRule throws,
                    // which the job manager requires.
                    Job.getJobManager().beginRule(copyFileAreaLock, progress.newChild(1));
                    ISchedulingRule allCopyFileAreaLock = CopyFileAreaLockUtil.getCopyFileAreaLock(store, components, progress.newChild(1));
                    try {
                        verify: {
                            Collection currentComponents = store.allLoadedComponents(progress.newChild(1));
                            // Together with the containment loop below, this catches components
                            // that were added or removed while the locks were being taken.
                            if (currentComponents.size() != components.size()) {
                                retry[0] = true;
                                break verify;
                            }
                            for (Iterator i = currentComponents.iterator(); i.hasNext();) {
                                if (!components.contains(i.next())) {
                                    retry[0] = true;
                                    break verify;
                                }
                            }
                            // compare the current shares with those seen before locking
                            IPath[] currentShares = store.allSharePaths();
                            Set currSharesSet = new HashSet();
                            for (int i = 0, n = currentShares.length; i < n; i++) {
                                currSharesSet.add(currentShares[i]);
                            }
                            for (int i = 0, n = shares.length; i < n; i++) {
                                // Removing matches means anything left in the set afterwards is a
                                // share that was added. A failed removal means a share is gone.
                                if (!currSharesSet.remove(shares[i])) {
                                    retry[0] = true;
                                    break verify;
                                }
                            }
                            //verify nothing was added to the current copy file area sharing
                            if (currSharesSet.size() > 0) {
                                retry[0] = true;
                                break verify;
                            }
                            // Cleared before running, so once verification passes the runnable
                            // runs exactly once. If it throws, the locks are still released and
                            // the exception ends the loop.
                            retry[0] = false;
                            runnable.run();
                            progress.done();
                        }
                    } finally {
                        store.release(allCopyFileAreaLock, progress.newChild(1));
                    }
                } finally {
                    Job.getJobManager().endRule(copyFileAreaLock);
                }
            } finally {
                flowLock.release();
            }
            // Yields only when verification failed, before trying again.
            if (retry[0]){
                Thread.yield();
            }
        }

    }
}
