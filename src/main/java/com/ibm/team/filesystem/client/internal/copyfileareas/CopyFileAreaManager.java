/*
 * Keeps the single registry of copy file areas (CFAs), which maps each root location to its
 * CopyFileArea, and loads one metadata factory per storage type from the Eclipse extension
 * registry on first use. Changes to the registry take two locks in a fixed order: first a
 * BatchingLock rule (create, remove or global), then part 1 of cfaListLock around the map update.
 * Queries take part 2 of cfaListLock so they read a consistent set of CFAs. Create and delete
 * events are queued on the batching lock, which is given this manager as its flush operation, and
 * they come back through flush to the notifier. Corruption listeners are kept in a list and copied
 * onto the metadata of existing CFAs and of each CFA created later.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.BiPartitionLock;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Implements IFlushOperation so that the batching lock can hand its queued events back to flush.
 * Every acquire in this class passes this manager as that operation.
 */
public class CopyFileAreaManager implements ICopyFileAreaManager, IFlushOperation<ICopyFileAreaEvent> {

    /**
     * The only instance, because the constructor is private. Every caller shares the same map,
     * locks and notifier.
     */
    public static final CopyFileAreaManager instance = new CopyFileAreaManager();

    /**
     * Lock used to serialize CFA operations and batch the change events they produce
     */
    protected final BatchingLock batchingLock = new BatchingLock();
    
    /**
     * Map of all current CFAs. This is a map of CFA root to CopyFileArea instance.
     */
    protected final Map<ILocation, CopyFileArea> cfas = new ConcurrentHashMap<ILocation, CopyFileArea>();
    
    /**
     * Notification manager, used to send out notifications to interested parties
     */
    protected final CopyFileAreaNotifier notifier = new CopyFileAreaNotifier();
    
    /**
     * Guards changes to the CFA map (part 1) against readers of the map (part 2)
     */
    protected final BiPartitionLock cfaListLock = new BiPartitionLock();
    
    /**
     * The list of listeners for corrupt CFAs. They are kept here so that they can be added to and removed from
     * the metadata of every CFA, including CFAs created later.
     */
    protected final ListenerList corruptionListenerList = new ListenerList();
    
    /**
     * Extension identifier
     */
    private static final String PT_METADATA_MANAGER = "sharingMetadataManager";
    
    /**
     * Built lazily on the first call to getMetadataFactory and read only inside that synchronized
     * method. It is keyed by each extension's storageId attribute, and once built it is never
     * reloaded, so factories registered after the first lookup are not seen.
     */
    private Map<String, ISharingMetadataFactory> sharingMetadataFactory = null;

    /**
     * Creates or retrieves the registered sharing Metadata factory for the specified storage ID
     * @param storageId the storage ID to retrieve the sharing Metadata factory for
     * @return the sharing Metadata factory for the specified storage ID or 
     * throws IllegalStateException if there isn't one registered for this storage ID
     */
    private synchronized ISharingMetadataFactory getMetadataFactory(String storageId) {
        // The null check runs under the method's monitor, so concurrent first callers load the
        // registry only once.
        if (sharingMetadataFactory == null) {
            // Load the metadata factories extension registry.
            IExtensionRegistry registry = RegistryFactory.getRegistry();
            IConfigurationElement[] configs = registry.getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_METADATA_MANAGER);
            
            // Sized to the number of extensions. Duplicate or failed entries leave it with fewer
            // keys than that.
            sharingMetadataFactory = new HashMap<String, ISharingMetadataFactory>(configs.length);  
            for (IConfigurationElement element : configs) {
                try {
                    // Creation of a single extension that fails with a CoreException is logged in
                    // the catch below and skipped, so the other factories still load.
                    ISharingMetadataFactory factory = (ISharingMetadataFactory)element.createExecutableExtension("class");
                    String id = element.getAttribute("storageId");
                    // The first factory registered for an id is kept. A later duplicate is logged
                    // as a warning and dropped.
                    if (sharingMetadataFactory.get(id) != null) {
                        LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, 
                                NLS.bind("Trying to register metadata storage manager with id {0}, but storage manager already registered with this id, for storage type {1}", id, storageId), null));
                    } else {
                        sharingMetadataFactory.put(id, factory);
                    }
                } catch (CoreException e) {
                    LoggingHelper.log(e);
                }
            }
        }
        
        // An unknown or unregistered storage id throws an unchecked IllegalStateException. Every
        // caller that resolves a root's storage id through this method (the existence checks,
        // migration checks, repair and validate) propagates it.
        ISharingMetadataFactory factory = sharingMetadataFactory.get(storageId);
        if (factory == null) {
            throw new IllegalStateException(NLS.bind("Metadata storage manager for storage type {0} is not registered" ,storageId));
        }
        return factory;
    }
    
    /**
     * Private so that instance is the only manager.
     */
    private CopyFileAreaManager() {
        // private to prevent creation
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#addCorruptionListener(com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener)
     */
    public void addCorruptionListener(ICorruptCopyFileAreaListener listener) {
        // The listener is added to the shared list so that createSharingMetadata attaches it to
        // CFAs created later. The loop then attaches it to the metadata of each CFA already in the
        // map.
        corruptionListenerList.add(listener);
        for (CopyFileArea cfa : cfas.values()) {
            cfa.internalGetMetadata().addCorruptionListener(listener);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#removeCorruptionListener(com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener)
     */
    public void removeCorruptionListener(ICorruptCopyFileAreaListener listener) {
        // Mirrors addCorruptionListener: taking the listener out of the list keeps it off future
        // CFAs, and the loop detaches it from every current CFA.
        corruptionListenerList.remove(listener);
        for (CopyFileArea cfa : cfas.values()) {
            cfa.internalGetMetadata().removeCorruptionListener(listener);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#addListener(com.ibm.team.filesystem.client.ICopyFileAreaListener)
     */
    public void addListener(ICopyFileAreaListener listener) {
        notifier.addGlobalListener(listener);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#removeListener(com.ibm.team.filesystem.client.ICopyFileAreaListener)
     */
    public void removeListener(ICopyFileAreaListener listener) {
        notifier.removeGlobalListener(listener);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.IFlushOperation#flush(java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void flush(Collection<ICopyFileAreaEvent> set, IProgressMonitor monitor) throws FileSystemException {
        // Receives the events queued through batchingLock.addChange, such as the create and delete
        // events below, and fires them to the global listeners as one array.
        notifier.fireEvents(set.toArray(new ICopyFileAreaEvent[set.size()]));
    }
    
    /**
     * Returns whether the given lock is currently held in the batching lock
     * @param lockCheck the lock to check
     * @return true if the lock is currently held, false otherwise
     */
    public boolean isLocked(AbstractLock lockCheck) {
        // Delegates to the batching lock, which tracks every rule acquired through this manager.
        return batchingLock.isLocked(lockCheck);
    }

    /**
     * Returns the acquired lock as an opaque token. The caller must pass the same token to
     * endAvoidNotify, which casts it back to AbstractLock and releases it.
     */
    public Object beginAvoidNotify() {
        return batchingLock.acquire(BatchingLock.AVOID_NOTIFICATION_RULE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, null);
    }

    /**
     * The token must be the object returned by beginAvoidNotify; any other type fails the cast
     * with a ClassCastException.
     */
    public void endAvoidNotify(Object beginNotifyToken, IProgressMonitor monitor) throws FileSystemException {
        batchingLock.release((AbstractLock)beginNotifyToken, monitor);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#copyFileAreaExists(com.ibm.team.filesystem.client.ILocation, int)
     */
    public boolean copyFileAreaExists(ILocation root, int option) {
        // 1: sharing metadata exists, 2: any sharing metadata exists, 0: a CFA is registered for the root
        if (option == 1) {
            // Options 1 and 2 look at the metadata on disk through the storage type's factory,
            // whether or not a CFA is registered. Option 0 looks only at the in-memory map.
            return getMetadataFactory(root.getStorageId()).hasSharingMetadata(root);
        } else if (option == 2) {
            // The factory decides what counts as any sharing metadata, as opposed to the check in
            // option 1.
            return getMetadataFactory(root.getStorageId()).hasAnySharingMetadata(root);
        } else if (option == 0) {
            //The CFA may be registered under the given or the canonical form of the location
            if (cfas.containsKey(root)) {
                // Trying the location exactly as given first avoids computing the canonical form
                // when the caller already passed the registered key.
                return true;
            } else {
                root = root.getCanonicalForm();
                return cfas.containsKey(root);
            }
        }
        // Any option other than 0, 1 or 2 reports that no CFA exists.
        return false;
    }

    // Creates the sharing metadata for the root and registers the known corruption listeners on it
    private ISharingMetadata createSharingMetadata(ILocation root) throws FileSystemException {
        // A null root is rejected before the storage id lookup would dereference it.
        Assert.isLegal(root != null);
        ISharingMetadata md = getMetadataFactory(root.getStorageId()).getSharingMetadata(root);
        for (Object listener : corruptionListenerList.getListeners()) {
            // Each listener already registered through addCorruptionListener is attached, so a new
            // CFA reports corruption to the same listeners as the existing ones.
            md.addCorruptionListener((ICorruptCopyFileAreaListener)listener);
        }
        return md;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#createCopyFileAreas(java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void createCopyFileAreas(Collection<ILocation> roots, IProgressMonitor monitor) throws FileSystemException {
        
        //Check that the create lock may be acquired from here
        batchingLock.validateAcquire(CFACreateLock.INSTANCE);

        // Convert all locations to canonical form
        List<ILocation> canonicalized = new ArrayList<ILocation>(roots.size());
        // The keys of the map are canonical, so every later containsKey and nesting check uses
        // these canonical forms rather than the caller's locations.
        for (ILocation root : roots) {
            canonicalized.add(root.getCanonicalForm());
        }

        // Check that no pair of locations are nested under each other.
        for (ILocation root : canonicalized) {
            for (ILocation otherRoot : canonicalized) {
                // Equal entries are duplicates, not nesting, so they pass this check. The toAdd
                // map later collapses them into one CFA.
                if (root.equals(otherRoot)) {
                    continue;
                }
                // Every ordered pair is compared, so nesting in either direction is rejected
                // before any lock is taken. For example, /a and /a/b throw
                // IllegalArgumentException.
                if (root.isPrefixOf(otherRoot) || otherRoot.isPrefixOf(root)) {
                    throw new IllegalArgumentException("Cannot nest passed CFAs " + root + " and " + otherRoot);
                }
            }
        }

        // Now acquire the create lock
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Forty of the hundred progress units go to acquiring the create lock and forty to
        // releasing it in the finally block.
        AbstractLock lock = batchingLock.acquire(CFACreateLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));

        // Now we're under the lock, so create any CFAs we need to
        Map<ILocation, CopyFileArea> toAdd = new HashMap<ILocation, CopyFileArea>();
        // The create rule is taken before cfaListLock part 1. This is the same order used in
        // deregister, internalClear and shutdown.
        try {
            // Acquire lock since we're actually changing CFA state now
            cfaListLock.acquirePart1();
            try {
                // Check that none of the locations nest with existing CFAs or sharing metadata
                for (ILocation location : canonicalized) {
                    // Skip the check if we already have a CFA for this location
                    if (cfas.containsKey(location)) {
                        // A root that is already registered is accepted silently and is neither
                        // created again nor reported.
                        continue;
                    }
                    for (ILocation cfaRoot : cfas.keySet()) {
                        // The nesting checks are repeated here under the lock because another
                        // thread may have registered a CFA since the caller's list was checked.
                        if (cfaRoot.isPrefixOf(location) || location.isPrefixOf(cfaRoot)) {
                            throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
                                    NLS.bind(Messages.CopyFileAreaManager_0, location, cfaRoot)));
                        }
                    }
                    // A location that already has its own sharing metadata may stay where it is.
                    // Otherwise the loop walks up its ancestors and fails on the first one with
                    // metadata. For example, creating /x/y/z fails if /x has sharing metadata,
                    // unless /x/y/z has its own.
                    if (!copyFileAreaExists(location, 1)) {
                        // The walk stops when getParent yields an empty location, which ends the
                        // loop at the top of the path.
                        for (ILocation parent = location.getParent();!parent.isEmpty();parent = parent.getParent()) {
                            if (copyFileAreaExists(parent, 1)) {
                                throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
                                        NLS.bind(Messages.CopyFileAreaManager_1, location, parent)));
                            }
                        }
                    }
                }

                // No problems, so now create the CFA's
                boolean success = false;
                try {
                    for (ILocation location : canonicalized) {
                        // Only create if it doesn't already exist
                        if (!cfas.containsKey(location)) {
                            // createSharingMetadata can throw partway through the loop. In that
                            // case success stays false and the finally block releases the CFAs
                            // already built.
                            CopyFileArea newCopyFileArea = new CopyFileArea(location, createSharingMetadata(location));
                            toAdd.put(location, newCopyFileArea);
                        }
                    }
                    success = true;
                } finally {
                    // On any error, make sure we release any partially created CFAs
                    if (!success) {
                        for (Map.Entry<ILocation, CopyFileArea> entry : toAdd.entrySet()) {
                            // release(false) frees the partly created CFAs without erasing
                            // anything on disk. None of them has entered the map, so readers never
                            // see them.
                            entry.getValue().release(false);
                        }
                    }
                }
                // All new CFAs become visible together and only after every one of them has been
                // built, so readers holding part 2 see either none or all of them.
                cfas.putAll(toAdd);
                
            } finally {
                cfaListLock.releasePart1();
            }

            // Outside the list lock, queue creation events (9) for the new CFAs and flag those needing migration
            for (CopyFileArea cfa : toAdd.values()) {
                // Only the newly created CFAs get an event. Roots that already existed do not.
                batchingLock.addChange(new CopyFileAreaEvent(null, cfa, null, 9));
                // A CFA that still has old or interim metadata is marked corrupt right after it is
                // registered, and this reaches the corruption listeners attached in
                // createSharingMetadata.
                if (this.requiresMigration(cfa.getRoot())) {
                    cfa.internalGetMetadata().setCorrupt(true, "Metadata migration is required", null); //$NON-NLS-1$
                }
            }
        } finally {
            // The release sits in the outer finally, so the create lock is returned even when a
            // nesting check or metadata creation throws.
            batchingLock.release(lock, progress.newChild(40));
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#createCopyFileArea(com.ibm.team.filesystem.client.ILocation, org.eclipse.core.runtime.IProgressMonitor)
     */
    public CopyFileArea createCopyFileArea(ILocation root, IProgressMonitor monitor) throws FileSystemException {
        
        //Check that the create lock may be acquired from here
        batchingLock.validateAcquire(CFACreateLock.INSTANCE);
        
        // This fast path returns an existing CFA without taking any lock. It first tries the root
        // as given, then its canonical form.
        CopyFileArea toReturn = cfas.get(root);
        if (toReturn != null) {
            return toReturn;
        }
        
        //Next check canonicalized
        root = root.getCanonicalForm();
        toReturn = cfas.get(root);
        if (toReturn != null) {
            return toReturn;
        }
        
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // The same progress split as createCopyFileAreas: forty units to acquire the lock and
        // forty to release it.
        AbstractLock lock = batchingLock.acquire(CFACreateLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));

        try { 
            //Check again now that we have the lock
            root = root.getCanonicalForm();
            
            // The map is checked again under the create lock because another thread may have
            // created this root between the unlocked checks and the acquire.
            toReturn = cfas.get(root);
            if (toReturn != null) {
                return toReturn;
            }
            
            //Now check for permissible nesting
            for (ILocation cfaRoot : cfas.keySet()) {
                // Nesting in either direction with a registered root fails with a
                // FileSystemStatusException instead of the IllegalArgumentException used for
                // nesting inside a batch.
                if (cfaRoot.isPrefixOf(root) || root.isPrefixOf(cfaRoot)) {
                    throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
                            NLS.bind(Messages.CopyFileAreaManager_0, root, cfaRoot)));
                }
            }
            
            // The same ancestor metadata rule as in createCopyFileAreas: a root without its own
            // sharing metadata may not sit under an ancestor that has some.
            if (!copyFileAreaExists(root, 1)) {
                for (ILocation parent = root.getParent();!parent.isEmpty();parent = parent.getParent()) {
                    if (copyFileAreaExists(parent, 1)) {
                        throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
                                NLS.bind(Messages.CopyFileAreaManager_1, root, parent)));
                    }
                }
            }
            
            // The CFA and its metadata are built before cfaListLock is taken, so part 1 is held
            // only for the map put. If building throws, nothing has been registered.
            toReturn = new CopyFileArea(root, createSharingMetadata(root));
            
            //Acquire the lock for changing state
            cfaListLock.acquirePart1();
            try {
                cfas.put(root, toReturn);
            } finally {
                cfaListLock.releasePart1();
            }
            
            //Queue the creation event (9)
            batchingLock.addChange(new CopyFileAreaEvent(null, toReturn, null, 9));
            // The corrupt flag is set after the CFA is visible in the map and after its creation
            // event has been queued.
            if (this.requiresMigration(root)) {
                toReturn.internalGetMetadata().setCorrupt(true, "Metadata migration is required", null); //$NON-NLS-1$
            }
            return toReturn;
        } finally {
            // Returned in every case, including the early return for a CFA that was created
            // concurrently.
            batchingLock.release(lock, progress.newChild(40));
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#deregister(com.ibm.team.filesystem.client.ILocation, boolean, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void deregister(ILocation root, boolean eraseCopyFileArea, IProgressMonitor monitor) throws FileSystemException {

        // The hundred units are split into one for an implicit create, forty for the acquire and
        // forty for the release.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        // The lookup tries the given root and then the canonical one. From here on, root holds
        // whichever form is the registered key, or the canonical form if neither is.
        if (!cfas.containsKey(root)) {
            root = root.getCanonicalForm();
            if (!cfas.containsKey(root)) {
                if (!eraseCopyFileArea) {
                    //If no CFA, then nothing to do, so we don't need any exclusion
                    batchingLock.validateAcquire(new CFARemoveLock(root));
                    return;
                } else {
                    // When erasing is requested for an unregistered root, a CFA is created first
                    // so that the code below can erase its metadata through release(true). The
                    // creation event is queued before the deletion event.
                    createCopyFileArea(root, progress.newChild(1));
                }
            }
        }
        
        AbstractLock lock = batchingLock.acquire(new CFARemoveLock(root), this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));
        try {
            CopyFileArea cfa = cfas.get(root);
            // Another thread may have deregistered the root between the check above and this
            // acquire. In that case there is nothing to do and no event is sent.
            if (cfa == null) {
                return;
            }

            // Acquire lock since we're actually changing CFA state now
            cfaListLock.acquirePart1();
            try {
                try {
                    // If release throws, the inner finally still removes the CFA from the map. The
                    // exception then skips the deletion event below, so a failed release
                    // deregisters the CFA without notifying listeners.
                    cfa.release(eraseCopyFileArea);
                } finally {

                    // No matter what happened, we need to remove this CFA
                    cfas.remove(root);
                }
            } finally {
                cfaListLock.releasePart1();
            }

            // Outside the list lock, queue the deletion event (10) for the removed CFA
            batchingLock.addChange(new CopyFileAreaEvent(null, cfa, null, 10));
        } finally {
            batchingLock.release(lock, progress.newChild(40));
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#getAllCopyFileAreas()
     */
    public Collection<ICopyFileArea> getAllCopyFileAreas() {
        cfaListLock.acquirePart2();
        try {
            // The copy is taken under part 2, so callers get a snapshot that no create or remove
            // is halfway through. Later changes to the map do not affect it.
            return new ArrayList<ICopyFileArea>(cfas.values());
        } finally {
            cfaListLock.releasePart2();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public ICopyFileArea getCopyFileAreaForPath(ILocation location) {
        // The location is not canonicalized, while registered roots are, so a non-canonical path
        // may find no match. Creation rejects nested roots, so normally at most one root is a
        // prefix.
        for (ICopyFileArea cfa : getAllCopyFileAreas()) {
            if (cfa.getRoot().isPrefixOf(location)) {
                return cfa;
            }
        }
        return null;
    }

    /**
     * Counts one unit of progress per CFA. Part 2 is held for the whole scan, so CFAs cannot be
     * created or removed while their loaded configurations are read.
     */
    public Collection<ICopyFileArea> getCopyFileAreasForConnection(IConnection connection, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor);
        cfaListLock.acquirePart2();
        Collection<ICopyFileArea> toReturn;
        try {
            Collection<CopyFileArea> cfasCopy = cfas.values();
            toReturn = new ArrayList<ICopyFileArea>(cfasCopy.size());
            progress.setWorkRemaining(cfasCopy.size());
            for (CopyFileArea cfa : cfasCopy) {
                Collection<? extends IConfigurationDescriptor> loadedConfigurations;
                try {
                    // A CFA whose metadata cannot be read is logged and left out of the result
                    // instead of failing the whole query.
                    loadedConfigurations = cfa.internalAllLoadedContexts(progress.newChild(1));
                } catch (Exception e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
                    continue;
                }
                for (IConfigurationDescriptor config : loadedConfigurations) {
                    if (connection.getContextHandle().sameItemId(config.getConnectionHandle())) {
                        toReturn.add(cfa);
                        // The inner loop stops at the first matching configuration, so each CFA is
                        // added at most once.
                        break;
                    }
                }
            }
        } finally {
            cfaListLock.releasePart2();
        }
        progress.done();
        return toReturn;
    }
    
    public Collection<ICopyFileArea> getCopyFileAreasForConfiguration(IConfigurationDescriptor configuration, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor);
        cfaListLock.acquirePart2();
        List<ICopyFileArea> toReturn;
        try {
            Collection<CopyFileArea> cfasCopy = cfas.values();
            toReturn = new ArrayList<ICopyFileArea>(cfasCopy.size());
            progress.setWorkRemaining(cfasCopy.size());
            for (CopyFileArea cfa : cfasCopy) {
                try {
                    // The match is made on component and connection handles only. A CFA whose
                    // check throws is logged and excluded.
                    if (cfa.internalIsLoaded(configuration.getComponentHandle(), configuration.getConnectionHandle(), progress.newChild(1))) {
                        toReturn.add(cfa);
                    }
                } catch (Exception e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception while querying load state for " + cfa.getRoot(), e)); //$NON-NLS-1$
                }
            }
        } finally {
            cfaListLock.releasePart2();
        }
        progress.done();
        return toReturn;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#getExistingCopyFileArea(com.ibm.team.filesystem.client.ILocation)
     */
    public CopyFileArea getExistingCopyFileArea(ILocation root) {
        // No lock is taken, so this may run while a create or remove is in progress. The map is a
        // ConcurrentHashMap, so lookups are still safe to make concurrently.
        CopyFileArea cfa = cfas.get(root);
        if (cfa != null) {
            return cfa;
        }
        //Check canonicalized too
        return cfas.get(root.getCanonicalForm());
    }
    
    public int getNumShares(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor);
        int cnt = 0;
        cfaListLock.acquirePart2();
        try {
            Collection<CopyFileArea> cfasCopy = cfas.values();
            progress.setWorkRemaining(cfasCopy.size());
            for (CopyFileArea cfa : cfasCopy) {
                try {
                    // The counts are summed across CFAs, and a CFA that throws contributes
                    // nothing. For example, CFAs reporting 2 shares, an exception and 1 share give
                    // 3.
                    cnt += cfa.internalGetNumShares(component, connection, progress.newChild(1));
                } catch (Exception e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
                }
            }
        } finally {
            cfaListLock.releasePart2();
        }
        progress.done();
        return cnt;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#getSchedulingRule(com.ibm.team.filesystem.client.IShareable, org.eclipse.core.runtime.IProgressMonitor)
     */
    public AbstractLock getSchedulingRule(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        // The lock is scoped to the sandbox root plus the share's connection and component. A
        // shareable with no share returns null, meaning no rule.
        IShare share = shareable.getShare(monitor);
        if (share != null) {
            ISharingDescriptor desc = share.getSharingDescriptor();
            return new ComponentLock(shareable.getSandbox().getRoot(), desc.getConnectionHandle(), desc.getComponent());
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#isConnectionShared(com.ibm.team.scm.common.IContextHandle)
     */
    public boolean isConnectionShared(IContextHandle connection) throws FileSystemException {
        cfaListLock.acquirePart2();
        try {
            Collection<CopyFileArea> cfasCopy = cfas.values();
            for (CopyFileArea cfa : cfasCopy) {
                try {
                    // Returns at the first CFA that shares the connection, and part 2 is released
                    // in the finally block. Read errors are logged and count as not shared.
                    if (cfa.internalIsConnectionShared(connection)) {
                        return true;
                    }
                } catch (Exception e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
                }
            }
            return false;
        } finally {
            cfaListLock.releasePart2();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#lock(java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
     */
    public CopyFileAreasLock lock(Collection<ICopyFileAreaLockRequest> locksToObtain, IProgressMonitor progress) throws FileSystemException {
        // The returned lock has already been acquired for every request in the collection.
        CopyFileAreasLock lock = new CopyFileAreasLock(locksToObtain);
        lock.acquire(progress);
        return lock;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager#lockRequestFactory()
     */
    public CopyFileAreaLockRequestFactory lockRequestFactory() {
        return CopyFileAreaLockRequestFactory.instance;
    }
    
    public void internalClear() throws FileSystemException {
        // Waits up to thirty seconds for jobs that belong to this manager before taking the global
        // lock.
        waitForJobs(30000L);
        AbstractLock lock = batchingLock.acquire(GlobalLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, null);
        try {
            cfaListLock.acquirePart1();
            try {
                for (CopyFileArea cfa: cfas.values()) {
                    // Unlike shutdown, this passes true to release, so every CFA is released with
                    // erasing. No deletion events are queued.
                    cfa.release(true); 
                }
                cfas.clear();
            } finally {
                cfaListLock.releasePart1();
            }
        } finally {
            batchingLock.release(lock, null);
        }
    }
    
    public void shutdown(IProgressMonitor monitor) throws FileSystemException {
        // Waits up to 300000 ms (five minutes) for this manager's jobs, ten times longer than
        // internalClear.
        waitForJobs(300000L);
        List<IStatus> errors = new ArrayList<IStatus>();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        AbstractLock lock = batchingLock.acquire(GlobalLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(10));
        try {
            SubMonitor subProgress = progress.newChild(80);
            cfaListLock.acquirePart1();
            try {
                subProgress.setWorkRemaining(cfas.size());
                // deregister removes entries from the map during this loop. ConcurrentHashMap
                // iterators are weakly consistent, so this does not throw
                // ConcurrentModificationException.
                for (CopyFileArea cfa : cfas.values()) {
                    try {
                        // Each CFA is deregistered without erasing. A failure is collected as a
                        // status so that the remaining CFAs are still processed.
                        deregister(cfa.getRoot(), false, subProgress.newChild(1));
                    } catch (Exception e) {
                        errors.add(FileSystemStatusUtil.getStatusFor(e));
                    }
                }
                // The notifier is shut down while part 1 is still held, after every deregister has
                // queued its event.
                notifier.shutdown();
                subProgress.done();
            } finally {
                cfaListLock.releasePart1();
            }
        } finally {
            batchingLock.release(lock, progress.newChild(10));
        }
        final int size = errors.size();
        if (size != 0) {
            // The collected errors are thrown as one MultiStatus only after both locks have been
            // released.
            throw new FileSystemStatusException(new MultiStatus("com.ibm.team.filesystem.client", 0, errors.toArray(new IStatus[size]), Messages.SharingManager_2, null));
        }
    }
    
    /**
     * @param waitTimeInMillis how long to wait for jobs to complete before returning
     */
    private void waitForJobs(long waitTimeInMillis) {
    	try {
    		// Wait for all jobs belonging to this manager to complete
    		boolean needWait = true;
    		long start = System.currentTimeMillis();
    		while(needWait) {
    			needWait = false;
    			// The job manager is asked for jobs in this manager's family on each pass. The
    			// loop polls every 100 ms until none is in a state other than NONE.
    			Job[] jobs = Job.getJobManager().find(this);
    			jobs:
    			for(Job job:jobs) {
    				if(job.belongsTo(CopyFileAreaManager.this)) {
    					if(job.getState()!=Job.NONE) {
    						// Once the wait exceeds the limit, the first job still running is
    						// logged and the method returns without setting needWait. For example,
    						// with a 30000 ms limit the wait stops after about thirty seconds even
    						// if jobs remain.
    						if(System.currentTimeMillis()-start>waitTimeInMillis) {
    							LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind("Job {0} has been in state {1} for too long", job.getName(), job.getState()), null));   //$NON-NLS-1$
    							break jobs;
    						}
    						needWait = true;
    						break jobs;
    					}
    				}
    			}
    			if(needWait) {
    				// An interruption of this sleep is caught below and ends the wait early
    				// without logging.
    				Thread.sleep(100L);
    			}
    		}
    	} catch(InterruptedException ex) {
    		
    	}
    }

    public boolean hasOldMetaDataFolder(ILocation cfaRoot) {
        // The metadata factory for the root's storage type decides what counts as old metadata.
        return getMetadataFactory(cfaRoot.getStorageId()).hasOldSharingMetadata(cfaRoot);
    }
    
    /**
     * Check whether there is interim sharing metadata at the root of the CFA
     */
    public boolean hasInterumMetadataFolder(ILocation cfaRoot) {
        return getMetadataFactory(cfaRoot.getStorageId()).hasInterumSharingMetadata(cfaRoot);
    }

    /**
     * Check and see if we need to migrate the metadata for the CFA root
     */
    public boolean requiresMigration(ILocation root) {
        // Either the old or the interim layout means migration is needed. The create methods use
        // this result to mark a new CFA corrupt.
        if(hasOldMetaDataFolder(root)||hasInterumMetadataFolder(root) ) {
            return true;
        }
        return false;
    }
    
    public IMetadataRepairOperation getMetadataRepairOperation(ILocation cfaRoot,
            MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
        // The factory is chosen by the root's storage id, so an unregistered type throws
        // IllegalStateException instead of returning null.
        return getMetadataFactory(cfaRoot.getStorageId()).getMetadataRepairOperation(cfaRoot, dilemmaHandler, resolver);
    }
    
    public IMetadataValidateOperation getMetadataValidateOperation(ILocation cfaRoot) {
        return getMetadataFactory(cfaRoot.getStorageId()).getMetadataValidateOperation(cfaRoot);
    }

    public void sendSandboxListeningEvent(boolean listeningEnabled) {
        // 11: listening enabled, 12: listening disabled
        int code = listeningEnabled ? 11 : 12;
        // Unlike the create and delete events, this event bypasses the batching lock and goes
        // straight to the notifier, so it is not held back by any batch.
        notifier.fireEvents(new ICopyFileAreaEvent[] { new CopyFileAreaEvent(code) });
    }
    
    public void waitForAllEventsToFire() throws InterruptedException {
        // Blocks until the notifier reports that all events are delivered, and it can be
        // interrupted while waiting.
        notifier.waitForAllEventsToFire();
    }

    public void enableEventTracing() {
        // The flag is static, so tracing is switched on for every CopyFileAreaEvent in the
        // process, not only for this manager.
        CopyFileAreaEvent.TRACE = true;
    }

    public void disableEventTracing() {
        CopyFileAreaEvent.TRACE = false;
    }
}
