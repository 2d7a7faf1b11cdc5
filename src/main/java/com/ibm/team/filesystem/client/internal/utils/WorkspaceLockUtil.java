package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkspaceLockUtil {

    /**
     * Acquire exclusive write access to workspace
     * @param workspace
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(IConnection workspace, IProgressMonitor monitor) {
        // Every call builds a new lock, so two callers never share one instance.
        FlowNodeLock lock = new FlowNodeLock();
        // The whole workspace context is marked for writing, not just single components.
        lock.toWriteLock(workspace.getContextHandle());
        // Acquire runs only after all targets are marked, so everything is taken in one step; the
        // caller must pass the returned lock to release.
        lock.acquire(monitor);

        return lock;
    }

    /**
     * acquire write access to a component in a workspace
     * @param workspace
     * @param componentToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(IWorkspaceConnection workspace, IComponentHandle componentToLock, IProgressMonitor monitor) {
        // Delegates with an empty determinant list, so no determinants are added.
        return acquireWrite(workspace, componentToLock, Collections.EMPTY_LIST, monitor);
    }

    /**
     * acquire write access to a component in a workspace
     * @param workspace
     * @param componentToLock
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(IConnection workspace, IComponentHandle componentToLock,
            Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        FlowNodeLock lock = new FlowNodeLock();
        // The target is the triple of repository id, workspace context and component, so the same
        // component in another workspace or repository is a separate target.
        lock.toWriteLock(new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(), workspace.getContextHandle(), componentToLock));
        // Determinants are added before acquire, so they take part in the same acquisition as the
        // write targets.
        lock.addDeterminants(determinants);
        // Acquiring happens once, after the single target and the determinants are set.
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire write access to the components in a given workspace
     * @param workspace
     * @param componentsToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(IWorkspaceConnection workspace, Collection<IComponentHandle> componentsToLock, IProgressMonitor monitor) {
        // Delegates with an empty determinant list.
        return acquireWrite(workspace, componentsToLock, Collections.EMPTY_LIST, monitor);
    }

    /**
     * Acquire write access to the components in a given workspace
     * @param workspace
     * @param componentsToLock
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(IWorkspaceConnection workspace, Collection<IComponentHandle> componentsToLock,
            Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // One lock collects every component, so all of them are acquired together rather than one
        // at a time.
        FlowNodeLock lock = new FlowNodeLock();
        // With an empty component collection no write target is added, but acquire is still
        // called.
        for (IComponentHandle componentHandle : componentsToLock) {
            // Repository id and context are read again on each pass; only the component changes
            // between triples.
            lock.toWriteLock(new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(), workspace.getContextHandle(), componentHandle));
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire write access to configurations
     * @param configurationsToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(Collection<? extends IConfigurationDescriptor> configurationsToLock, IProgressMonitor monitor) {
        // Delegates with an empty determinant list.
        return acquireWrite(configurationsToLock, Collections.EMPTY_LIST, monitor);
    }

    /**
     * Acquire write access to configurations
     * @param configurationsToLock
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(Collection<? extends IConfigurationDescriptor> configurationsToLock,
            Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Every configuration goes into the same lock and is acquired in one call.
        FlowNodeLock lock = new FlowNodeLock();
        for (IConfigurationDescriptor configuration : configurationsToLock) {
            lock.toWriteLock(configuration);
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire write access to configurations and contexts
     * @param configurationsToLock
     * @param contexts
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWrite(Collection<? extends IConfigurationDescriptor> configurationsToLock,
            Collection<IContextHandle> contexts, Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Configurations and contexts share one lock, so both sets are acquired together.
        FlowNodeLock lock = new FlowNodeLock();
        for (IConfigurationDescriptor configuration : configurationsToLock) {
            lock.toWriteLock(configuration);
        }
        for (IContextHandle contextHandle : contexts) {
            lock.toWriteLock(contextHandle);
        }
        // Determinants are added after all write targets and before acquire.
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire read access to the workspace 
     * Locks this workspace out of concurrent write operations
     * @param workspace
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireRead(IConnection workspace, IProgressMonitor monitor) {
        // The workspace context is marked for reading, which holds off concurrent writers.
        FlowNodeLock lock = new FlowNodeLock();
        lock.toReadLock(workspace.getContextHandle());
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire read access to the components in a given workspace
     * @param workspace
     * @param componentsToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireRead(IWorkspaceConnection workspace, Collection<IComponentHandle> componentsToLock, IProgressMonitor monitor) {
        // Delegates with an empty determinant list.
        return acquireRead(workspace, componentsToLock, Collections.EMPTY_LIST, monitor);
    }

    /**
     * Acquire read access to the components in a given workspace
     * @param workspace
     * @param componentsToLock
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireRead(IWorkspaceConnection workspace, Collection<IComponentHandle> componentsToLock,
            Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Same triple keys as the write variant, but marked for reading.
        FlowNodeLock lock = new FlowNodeLock();

        for (IComponentHandle componentHandle : componentsToLock) {
            lock.toReadLock(new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(), workspace.getContextHandle(), componentHandle));
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire read access to configurations
     * @param configurationsToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireRead(Collection<? extends IConfigurationDescriptor> configurationsToLock, IProgressMonitor monitor) {
        // Delegates with an empty determinant list.
        return acquireRead(configurationsToLock, Collections.EMPTY_LIST, monitor);
    }

    /**
     * Acquire read access to configurations
     * @param configurationsToLock
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireRead(Collection<? extends IConfigurationDescriptor> configurationsToLock,
            Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Every configuration is marked for reading in one lock and acquired together.
        FlowNodeLock lock = new FlowNodeLock();
        for (IConfigurationDescriptor configuration : configurationsToLock) {
            lock.toReadLock(configuration);
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Refer to {@link FlowNodeLock#release()}
     * 
     * @param flowNodeLock
     *            - a lock acquired from a different method in this class
     */
    public static void release(FlowNodeLock flowNodeLock) {
        // Releases the given lock; a null argument throws NullPointerException here.
        flowNodeLock.release();
    }

    /**
     * Acquire specified locks.
     * 
     * @param contextsToRead
     * @param contextsToWrite
     * @param configurationsToRead
     * @param configurationsToWrite
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireLocks(Collection<? extends IContextHandle> contextsToRead,
            Collection<? extends IContextHandle> contextsToWrite, Collection<? extends IConfigurationDescriptor> configurationsToRead,
            Collection<? extends IConfigurationDescriptor> configurationsToWrite, IProgressMonitor monitor) {
        // Delegates with an empty determinant list.
        return acquireLocks(contextsToRead, contextsToWrite, configurationsToRead, configurationsToWrite, Collections.EMPTY_LIST, monitor);
    }

    /**
     * Acquire specified locks.
     * 
     * @param contextsToRead
     * @param contextsToWrite
     * @param configurationsToRead
     * @param configurationsToWrite
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireLocks(Collection<? extends IContextHandle> contextsToRead,
            Collection<? extends IContextHandle> contextsToWrite, Collection<? extends IConfigurationDescriptor> configurationsToRead,
            Collection<? extends IConfigurationDescriptor> configurationsToWrite, Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Read and write targets of both kinds go into one lock so that a single acquire covers
        // them all; any collection may be empty.
        FlowNodeLock lock = new FlowNodeLock();
        for (IContextHandle context : contextsToRead) {
            lock.toReadLock(context);
        }
        for (IContextHandle context : contextsToWrite) {
            lock.toWriteLock(context);
        }
        for (IConfigurationDescriptor configuration : configurationsToRead) {
            lock.toReadLock(configuration);
        }
        for (IConfigurationDescriptor configuration : configurationsToWrite) {
            lock.toWriteLock(configuration);
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire read access to the components of the given configurations
     * @param configurationsToLock
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireReadForConfigurations(Collection<ConfigurationFacade> configurationsToLock,
            IProgressMonitor monitor) {
        // No determinants are added in this variant.
        FlowNodeLock lock = new FlowNodeLock();

        for (ConfigurationFacade configuration : configurationsToLock) {
            // Each facade supplies its own repository id and connection, so the facades may come
            // from different workspaces.
            lock.toReadLock(new RepoIdConnectionComponentTriple(configuration.getRepositoryId(), configuration.getConnectionHandle(),
                    configuration.getComponentHandle()));
        }
        lock.acquire(monitor);

        return lock;
    }

    /**
     * Acquire write access to the components of the given configurations and to the given contexts
     * @param configurationsToLock
     * @param contexts
     * @param determinants
     * @param monitor
     * @return
     */
    public static FlowNodeLock acquireWriteForConfigurations(Collection<ConfigurationFacade> configurationsToLock,
            Collection<IContextHandle> contexts, Collection<? extends IAuditable> determinants, IProgressMonitor monitor) {
        // Component triples and contexts are all marked for writing in one lock.
        FlowNodeLock lock = new FlowNodeLock();

        for (ConfigurationFacade configuration : configurationsToLock) {
            lock.toWriteLock(new RepoIdConnectionComponentTriple(configuration.getRepositoryId(), configuration.getConnectionHandle(),
                    configuration.getComponentHandle()));
        }

        for (IContextHandle contextHandle : contexts) {
            lock.toWriteLock(contextHandle);
        }
        lock.addDeterminants(determinants);
        lock.acquire(monitor);

        return lock;
    }
}
