/*
 * Collects the contexts and configurations an operation needs, each marked for shared or exclusive
 * locking, and then obtains them all at once as a single ContextLock. Callers register items with
 * the toReadLock and toWriteLock overloads, call acquire once, and later call release. After
 * acquire has run, no item can be registered until release clears the state. A ReentrantLock
 * guards every field, so registration, acquire and release can come from different threads.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.ContextLock;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility class that manages access to the locks necessary for an operation to run
 */
public class FlowNodeLock {

    /**
     * Contexts are keyed by item id, so a second handle with the same id replaces the first rather
     * than adding an entry. Throws IllegalStateException after acquire, or if that id is already
     * queued for an exclusive lock.
     */
    public void toReadLock(final IContextHandle context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        lock.lock();
        try {
            if (hasLocked) {
                throw new IllegalStateException();
            }
            if (contextsToWriteLock != null && contextsToWriteLock.get(context.getItemId()) != null) {
                throw new IllegalStateException();
            }
            // The maps and sets are created only just before their first entry, so a non-null
            // collection always has at least one entry; needReadLocks and needWriteLocks rely on
            // this.
            if (contextsToReadLock == null) {
                contextsToReadLock = new HashMap<UUID, IContextHandle>();
            }
            contextsToReadLock.put(context.getItemId(), context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends every element, duplicates included; unlike the registration methods, it is still
     * accepted after acquire has run.
     */
    public void addDeterminants(Collection<? extends IAuditable> determinants) {
        if (determinants == null) {
            throw new IllegalArgumentException();
        }

        lock.lock();
        try {
            determinantsForLockDecisions.addAll(determinants);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Configurations are matched by the descriptor's equals and hashCode, not by item id, so an
     * equal descriptor already queued for writing throws IllegalStateException.
     */
    public void toReadLock(IConfigurationDescriptor configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException();
        }

        lock.lock();
        try {
            if (hasLocked) {
                throw new IllegalStateException();
            }
            if (configurationsToWriteLock != null && configurationsToWriteLock.contains(configuration)) {
                throw new IllegalStateException();
            }
            if (configurationsToReadLock == null) {
                configurationsToReadLock = new HashSet<IConfigurationDescriptor>();
            }
            configurationsToReadLock.add(configuration);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mirror of the shared-context case: rejects an id that is already queued for a shared lock,
     * and is refused once acquire has run.
     */
    public void toWriteLock(final IContextHandle context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        lock.lock();
        try {
            if (hasLocked) {
                throw new IllegalStateException();
            }
            if (contextsToReadLock != null && contextsToReadLock.get(context.getItemId()) != null) {
                throw new IllegalStateException();
            }
            if (contextsToWriteLock == null) {
                contextsToWriteLock = new HashMap<UUID, IContextHandle>();
            }
            contextsToWriteLock.put(context.getItemId(), context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mirror of the shared-configuration case, checking the read set for a conflicting descriptor.
     */
    public void toWriteLock(IConfigurationDescriptor configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException();
        }

        lock.lock();
        try {
            if (hasLocked) {
                throw new IllegalStateException();
            }
            if (configurationsToReadLock != null && configurationsToReadLock.contains(configuration)) {
                throw new IllegalStateException();
            }
            if (configurationsToWriteLock == null) {
                configurationsToWriteLock = new HashSet<IConfigurationDescriptor>();
            }
            configurationsToWriteLock.add(configuration);
        } finally {
            lock.unlock();
        }
    }

    /**
     * hasLocked is set before the ContextLock is built, so it stays true even if
     * ContextLock.acquire later throws; release must be called before registering or acquiring
     * again.
     */
    public void acquire(IProgressMonitor monitor) {
        ContextLock locksToObtain = null;
        boolean lockObtained = false;
        boolean success = false;
        try {
            lock.lock();
            try {
                if (hasLocked) {
                    throw new IllegalStateException();
                }
                hasLocked = true;
                // When both kinds are present, exclusive entries are added before shared ones. For
                // example, one context for writing and one configuration for reading give
                // addExclusive(context) followed by addShared(connection, component).
                if (this.needReadLocks() && this.needWriteLocks()) {
                    locksToObtain = new ContextLock();
                    this.populateWriteLock(locksToObtain, this.contextsToWriteLock, this.configurationsToWriteLock);
                    this.populateReadLock(locksToObtain, this.contextsToReadLock, this.configurationsToReadLock);
                } else if (this.needReadLocks()) {
                    locksToObtain = new ContextLock();
                    this.populateReadLock(locksToObtain, this.contextsToReadLock, this.configurationsToReadLock);
                } else if (this.needWriteLocks()) {
                    locksToObtain = new ContextLock();
                    this.populateWriteLock(locksToObtain, this.contextsToWriteLock, this.configurationsToWriteLock);
                }
            } finally {
                lock.unlock();
            }

            // ContextLock.acquire runs outside the guard, so a blocking wait does not hold up
            // other callers. If nothing was registered, locksToObtain is null and only hasLocked
            // changes.
            if (locksToObtain != null) {
                locksToObtain.acquire(monitor);
                lockObtained = true;

                //If we make it this far, we have successfully obtained all locks
                lock.lock();
                try {
                    // If locks is already set, this throws while success is still false, so the
                    // finally block releases the lock that was just obtained.
                    if (locks != null) {
                        throw new IllegalStateException();
                    }
                    locks = locksToObtain;
                    success = true;
                } finally {
                    lock.unlock();
                }
            }
        } finally {
            // The lock is released only when ContextLock.acquire returned but its result was not
            // stored. If acquire itself threw, lockObtained is false and nothing is released here.
            if (locksToObtain != null) {
                if (lockObtained && !success) {
                    locksToObtain.release();
                }
            }
        }
    }

    /**
     * Returns true when either write collection exists, which means at least one item was
     * registered for exclusive locking.
     */
    private boolean needWriteLocks() {
        if (configurationsToWriteLock == null &&
                contextsToWriteLock == null
                ) {
            return false;
        } else {
            return true;
        }
    }

    private boolean needReadLocks() {
        if (configurationsToReadLock == null &&
                contextsToReadLock == null
                ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The parameter named lock shadows the guard field. Configurations are locked by their
     * connection and component handle pair rather than by the descriptor itself.
     */
    private void populateReadLock(ContextLock lock, HashMap<UUID, IContextHandle> contextsToLock, HashSet<IConfigurationDescriptor> configurationsToLock) {
        if (contextsToLock != null) {
            for (Iterator<IContextHandle> iterator = contextsToLock.values().iterator(); iterator.hasNext();) {
                IContextHandle context = iterator.next();
                lock.addShared(context);
            }
        }

        if (configurationsToLock != null) {
            for (Iterator<IConfigurationDescriptor> iterator = configurationsToLock.iterator(); iterator.hasNext();) {
                IConfigurationDescriptor configuration = iterator.next();
                lock.addShared(configuration.getConnectionHandle(), configuration.getComponentHandle());
            }
        }
    }

    /**
     * Same traversal as populateReadLock, but every entry is added with addExclusive.
     */
    private void populateWriteLock(ContextLock lock, HashMap<UUID, IContextHandle> contextsToLock, HashSet<IConfigurationDescriptor> configurationsToLock) {
        if (contextsToLock != null) {
            for (Iterator<IContextHandle> iterator = contextsToLock.values().iterator(); iterator.hasNext();) {
                IContextHandle context = iterator.next();
                lock.addExclusive(context);
            }
        }

        if (configurationsToLock != null) {
            for (Iterator<IConfigurationDescriptor> iterator = configurationsToLock.iterator(); iterator.hasNext();) {
                IConfigurationDescriptor configuration = iterator.next();
                lock.addExclusive(configuration.getConnectionHandle(), configuration.getComponentHandle());
            }
        }
    }

    /**
     * Can be called when nothing is held. It clears hasLocked but keeps the registered items and
     * determinants, so the next acquire requests the same items again.
     */
    public void release() {
        lock.lock();
        try {
            if (locks != null) {
                locks.release();
                locks = null;
            }
            hasLocked = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Set by acquire and cleared by release; while it is true, any registration or second acquire
     * throws IllegalStateException.
     */
    private boolean hasLocked = false;
    private HashMap<UUID, IContextHandle> contextsToWriteLock;
    private HashMap<UUID, IContextHandle> contextsToReadLock;
    private HashSet<IConfigurationDescriptor> configurationsToWriteLock;
    private HashSet<IConfigurationDescriptor> configurationsToReadLock;
    /**
     * The ContextLock held after a successful acquire, or null when nothing is held.
     */
    private ContextLock locks;
    private Collection<IAuditable> determinantsForLockDecisions = new ArrayList<IAuditable>();
    /**
     * Guards every field above; ContextLock.acquire is never called while this is held.
     */
    private final ReentrantLock lock = new ReentrantLock();
}
