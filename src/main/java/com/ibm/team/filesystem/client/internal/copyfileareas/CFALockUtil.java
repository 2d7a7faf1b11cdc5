/*
 * Acquires and queries locks on copy file areas through the single batching lock owned by
 * CopyFileAreaManager.instance, using read, global, component and remove locks and combinations of
 * them. The lock-taking methods share one pattern: look up (or create) the area, lock something
 * keyed on its root, then look the area up again while holding the lock, and if it has vanished or
 * its root has changed, release and retry on the new root. Update locks for paths are found in two
 * phases: share descriptors are gathered under a read lock that is then released, and the
 * component locks taken afterwards are validated by recomputing the descriptors under them. Every
 * lock handed back must later be passed to endBatching; LockResult carries a code explaining why
 * no lock was obtained.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Utility class used to obtain locks on copy file areas.
 */
public final class CFALockUtil
{
	
	/**
	 * Orders relative locations by segment count, shallowest first, so an array sorted with it can
	 * be scanned from the end to meet the deepest share first. Equal depths compare as 0, and
	 * since Arrays.sort on objects is stable they keep their original order.
	 */
	public static final Comparator<IRelativeLocation> RelativeLocationComparator = new Comparator<IRelativeLocation>() {

		public int compare(IRelativeLocation location1, IRelativeLocation location2) {
			return location1.segmentCount() - location2.segmentCount();
		}};

	private CFALockUtil() { }
	
	/**
	 * Delegates the check to CopyFileAreaManager.instance; nothing is acquired or released here.
	 */
	public static boolean isLocked(AbstractLock lock) {
		 return CopyFileAreaManager.instance.isLocked(lock);
	}


	/**
	 * Returns false when no area is registered for cfaRoot. Otherwise the lock to test is built on
	 * cfa.getRoot() rather than cfaRoot, because the acquiring methods key their locks on the
	 * area's own root.
	 */
	public static boolean isLockedForUpdate(ILocation cfaRoot, IComponentHandle component, IContextHandle connection) {
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if (cfa == null) {
			return false;
		}
		return isLocked(new ComponentLock(cfa.getRoot(), connection, component));
	}

	
	/**
	 * Locks for update the component owning the share at rootRelativePath, or returns null when
	 * the area or that share does not exist. The descriptor is read under a read lock that is
	 * released before the component lock is taken; after each acquisition the area, its root and
	 * the descriptor's component and connection are checked again, and any change releases the
	 * lock and loops. Progress: 20 for the read lock, 30 per acquisition, 1 per release.
	 */
	public static AbstractLock lockExistingForUpdate(ILocation cfaRoot, IRelativeLocation rootRelativePath, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// lockExistingForRead waits for its lock, so null here means no area exists for cfaRoot.
		AbstractLock lock = lockExistingForRead(cfaRoot, progress.newChild(20));
		if (lock == null) {
			progress.done();
			return null;
		}
		// While success is false a lock is outstanding, and the finally block releases it if an
		// exception or return leaves the method.
		boolean success = false;
		try {
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
			// The descriptor is read under the read lock but may change once it is released, which
			// is why it is compared again inside the loop.
			ISharingDescriptor desc = cfa.findSharingDescriptor(rootRelativePath);
			//Must unlock so that the CFA can be removed below if necessary
			endBatching(lock, progress.newChild(1));
			success = true;
			if (desc == null) {
				progress.done();
				return null;
			}
			ILocation rootPath = cfa.getRoot();
			while(true) {
				lock = beginBatching(new ComponentLock(rootPath, desc.getConnectionHandle(), desc.getComponent()), true, progress.newChild(30));
				success = false;
				// Looked up again after acquiring, since the area may have been removed or
				// re-rooted while the component lock was awaited.
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if (cfa == null) {
					endBatching(lock, progress.newChild(1));
					progress.done();
					success = true;
					return null;
				}
				ILocation newRoot = cfa.getRoot();
				// A different root means the lock was taken on a stale root; release and loop to
				// lock the new one, keeping the old descriptor for comparison.
				if (!newRoot.equals(rootPath)) {
					rootPath = newRoot;
				} else {
					ISharingDescriptor newDesc = cfa.findSharingDescriptor(rootRelativePath);
					if (newDesc == null) {
						endBatching(lock, progress.newChild(1));
						progress.done();
						success = true;
						return null;
					}
					// Item ids are compared rather than descriptor objects, so a freshly fetched
					// descriptor naming the same component and connection counts as unchanged and
					// the held lock is returned.
					if (newDesc.getComponent().sameItemId(desc.getComponent()) && newDesc.getConnectionHandle().sameItemId(desc.getConnectionHandle())) {
						progress.done();
						success = true;
						return lock;
					}
					desc = newDesc;
				}
				endBatching(lock, progress.newChild(1));
				success = true;
				// Each retry restarts at 79: 100 minus the 20 spent on the read lock and the 1
				// spent releasing it.
				progress.setWorkRemaining(79);
			}
		} finally {
			if (!success) {
				//Must unlock so that the CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
			}
		}
	}
	
	
	/**
	 * Read-locks the area registered for cfaRoot, or returns null if there is none. Because the
	 * lock is keyed on a root read before locking, the area is looked up again under the lock: a
	 * removed area releases the lock and returns null, and a changed root releases it and retries
	 * on that root.
	 */
	public static AbstractLock lockExistingForRead(ILocation cfaRoot, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			progress.done();
			return null;
		}
		ILocation rootPath = cfa.getRoot();
		
		while(true) {
			AbstractLock lock = beginBatching(new CFAReadLock(rootPath), true, progress.newChild(50));
			
			boolean success = false;
			try {
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if(cfa == null) {
					// success is still false, so the finally block releases the lock before null
					// reaches the caller.
					return null;
				}
				ILocation newRootPath = cfa.getRoot();
				if (newRootPath.equals(rootPath)) {
					progress.done();
					success = true;
					return lock;
				}
				rootPath = newRootPath;
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					CopyFileAreaStore.endBatching(lock, progress.newChild(1));
				}
			}
			// Each retry resets the remaining work to 100, so the next acquisition again gets its
			// 50 units.
			progress.setWorkRemaining(100);
		}
	}

	/**
	 * Same lookup, lock and revalidate loop as lockExistingForRead, but with a GlobalCFALock on
	 * the area's root.
	 */
	public static AbstractLock lockExistingForGlobalUpdate(ILocation cfaRoot, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			progress.done();
			return null;
		}
		ILocation rootPath = cfa.getRoot();
		
		while(true) {
			AbstractLock lock = beginBatching(new GlobalCFALock(rootPath), true, progress.newChild(50));
			
			boolean success = false;
			try {
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if(cfa == null) {
					return null;
				}
				ILocation newRootPath = cfa.getRoot();
				if (newRootPath.equals(rootPath)) {
					progress.done();
					success = true;
					return lock;
				}
				rootPath = newRootPath;
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					CopyFileAreaStore.endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(100);
		}
	}
	
	/**
	 * Same loop as lockExistingForRead with a ComponentLock for the given connection and
	 * component; the component is not checked against the area's shares.
	 */
	public static AbstractLock lockExistingForUpdate(ILocation cfaRoot, IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			progress.done();
			return null;
		}
		ILocation rootPath = cfa.getRoot();
		
		while(true) {
			AbstractLock lock = beginBatching(new ComponentLock(rootPath, connection, component), true, progress.newChild(50));
			
			boolean success = false;
			try {
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if(cfa == null) {
					return null;
				}
				ILocation newRootPath = cfa.getRoot();
				if (newRootPath.equals(rootPath)) {
					progress.done();
					success = true;
					return lock;
				}
				rootPath = newRootPath;
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					CopyFileAreaStore.endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(100);
		}
	}

	
	/**
	 * Read-locks the area that getCopyFileAreaForPath finds for an arbitrary location, rather than
	 * one registered at an exact root. If that area is gone once the lock is held, the lock is
	 * released and the location is resolved again, since another area may now cover it; null is
	 * returned only when none does.
	 */
	public static AbstractLock lockExistingForReadForLocation(ILocation location, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ICopyFileArea cfa = CopyFileAreaManager.instance.getCopyFileAreaForPath(location);
		if(cfa == null) {
			progress.done();
			return null;
		}
		ILocation rootPath = cfa.getRoot();
		
		while(true) {
			AbstractLock lock = beginBatching(new CFAReadLock(rootPath), true, progress.newChild(50));
			
			boolean success = false;
			try {
				// Looked up by rootPath rather than location, because rootPath is what the held
				// lock covers.
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(rootPath);
				if(cfa == null) {
					// cfa has been removed since we found it above - retry to seek out someplace else
					CopyFileAreaStore.endBatching(lock, progress.newChild(1));
					success = true; // no need for unlocking on the way out
					cfa = CopyFileAreaManager.instance.getCopyFileAreaForPath(location);
					if (cfa == null) {
						// there is none at all
						progress.done();
						return null;
					}
					// found a different place for us
					rootPath = cfa.getRoot();
				} else {
					ILocation newRootPath = cfa.getRoot();
					if (newRootPath.equals(rootPath)) {
						progress.done();
						success = true;
						return lock;
					}
					rootPath = newRootPath;
				}
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					CopyFileAreaStore.endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(100);
		}
	}
	
	/**
	 * Acquires resourceRule on the manager's batching lock, passing the manager itself and
	 * BatchingLock.NULL_LOCK_PARTICIPANT. Callers treat a null result as the lock not being
	 * obtained and release the returned lock, not resourceRule, through endBatching.
	 */
	public static AbstractLock beginBatching(AbstractLock resourceRule, boolean waitForLock, IProgressMonitor monitor) {
		CopyFileAreaManager instance = CopyFileAreaManager.instance;
		
		return instance.batchingLock.acquire(resourceRule, instance, BatchingLock.NULL_LOCK_PARTICIPANT, waitForLock, monitor);
	}
	
	/**
	 * Releases on the same batching lock a lock that beginBatching returned.
	 */
	public static void endBatching(AbstractLock rule, IProgressMonitor monitor) throws FileSystemException {
		CopyFileAreaManager.instance.batchingLock.release(rule, monitor);
	}
	
	/**
	 * Ensures an area exists for cfaRoot, creating it if needed, and takes a CFARemoveLock on its
	 * root. If the area disappears while the lock is awaited, the lock is released and the area
	 * created again before retrying. Progress: 30 for the first creation, 20 per acquisition, 1
	 * per release or re-creation, and 70 remaining after each retry.
	 */
	public static AbstractLock createAndLockSuperExclusive(ILocation cfaRoot, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(30));
		}
		
		ILocation rootPath = cfa.getRoot();
		while(true) {
			AbstractLock lock = beginBatching(new CFARemoveLock(rootPath), true, progress.newChild(20));
			
			boolean success = false;
			try {
				// Looked up by rootPath, the root actually locked, rather than by cfaRoot.
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(rootPath);
				if(cfa != null) {
					ILocation newRootPath = cfa.getRoot();
					if (newRootPath.equals(rootPath)) {
						progress.done();
						success = true;
						return lock;
					}
					rootPath = newRootPath;
				} else {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
					success = true;
					// Recreated with no lock held; the next pass locks the new root and validates
					// it again.
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
					rootPath = cfa.getRoot();
				}
			} finally {
				if (!success) {
					//Must unlock so that the cfa can be removed below if necessary
					endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(70);
		}
	}

	/**
	 * Same create, lock and revalidate loop as createAndLockSuperExclusive but with a CFAReadLock.
	 * With waitForLock false, a null from beginBatching is returned directly, meaning the read
	 * lock could not be taken.
	 */
	public static AbstractLock createAndLockForReading(ILocation cfaRoot, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(30));
		}
		
		ILocation rootPath = cfa.getRoot();
		while(true) {
			AbstractLock lock = beginBatching(new CFAReadLock(rootPath), waitForLock, progress.newChild(20));
			if (lock == null)
				return null;
			
			boolean success = false;
			try {
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(rootPath);
				if(cfa != null) {
					ILocation newRootPath = cfa.getRoot();
					if (newRootPath.equals(rootPath)) {
						progress.done();
						success = true;
						return lock;
					}
					rootPath = newRootPath;
				} else {
					//Must unlock so that the cfa can be removed below if necessary
					endBatching(lock, progress.newChild(1));
					success = true;
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
					rootPath = cfa.getRoot();
				}
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(70);
		}
	}


	/**
	 * Gathers into a set the descriptor of the share containing each path plus the descriptors of
	 * every share beneath it. The set drops duplicates by the descriptors' equals and hashCode, so
	 * two paths inside one share contribute one entry. Callers invoke it while holding a lock on
	 * the area.
	 */
	private static Collection<ISharingDescriptor> getSharingDescriptors(CopyFileArea cfa, Collection<IRelativeLocation> rootRelativePaths) throws FileSystemException {
		Set<ISharingDescriptor> result = new HashSet<ISharingDescriptor>();
		for (IRelativeLocation rootRelativePath : rootRelativePaths) {
			ISharingDescriptor desc = cfa.findSharingDescriptor(rootRelativePath);
			if (desc != null) {
				result.add(desc);
			}
			// Also include the descriptors of the shares located beneath the path
			Collection<IRelativeLocation> allSharePaths = cfa.allSharePaths(rootRelativePath);
			if (allSharePaths.size() != 0) {
				for (IRelativeLocation location : allSharePaths) {
					Share share = cfa.getShare(location);
					if (share != null) {
						ISharingDescriptor childDesc = share.getSharingDescriptor();
						result.add(childDesc);
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * Wraps the single path in a one-element list and delegates.
	 */
	public static AbstractLock createAndLockForUpdate(ILocation cfaRoot, IRelativeLocation rootRelativePath, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		return createAndLockForUpdate(cfaRoot, Collections.singletonList(rootRelativePath), waitForLock, monitor);
	}

	
	/**
	 * Locks for update every component whose share contains or lies beneath one of
	 * rootRelativePaths; returns null when no share applies or a non-waiting acquisition fails.
	 * Descriptors are first read under a read lock that is then released; the loop then takes a
	 * combined component lock on the current root and recomputes the descriptors under it,
	 * retrying when the area vanished, its root moved or the descriptor set changed.
	 */
	public static AbstractLock createAndLockForUpdate(ILocation cfaRoot, Collection<IRelativeLocation> rootRelativePaths, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock lock = createAndLockForReading(cfaRoot, waitForLock, progress.newChild(20));
		if (lock == null) {
			return null;
		}
		boolean success = false;
		try {
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
			Collection<ISharingDescriptor> descriptors = getSharingDescriptors(cfa, rootRelativePaths);
			//Must unlock so that the CFA can be removed below if necessary
			endBatching(lock, progress.newChild(1));
			success = true;
			if (descriptors.isEmpty()) {
				progress.done();
				return null;
			}
			while(true) {
				ILocation rootPath = cfa.getRoot();
				// One ComponentLock per distinct component, merged so that beginBatching receives
				// them as a single lock.
				AbstractLock tempLock = createLock(rootPath, descriptors);
				if (tempLock == null) {
					return null;
				}
				lock = beginBatching(tempLock, waitForLock, progress.newChild(30));
				if (lock == null) {
					return null;
				}
				success = false;
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				// The area was removed while the lock was awaited: release, recreate it and retry
				// with the previous descriptors, which the next pass compares again.
				if (cfa == null) {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
					success = true;
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
					rootPath = cfa.getRoot();
				} else {
					ILocation newRoot = cfa.getRoot();
					if (!newRoot.equals(rootPath)) {
						rootPath = newRoot;
					} else {
						Collection<ISharingDescriptor> newDescriptors = getSharingDescriptors(cfa, rootRelativePaths);
						if (descriptors.isEmpty()) {
							endBatching(lock, progress.newChild(1));
							progress.done();
							success = true;
							return null;
						}
						// Unchanged descriptors mean the held lock covers exactly the required
						// components, so it is kept and returned.
						if (sameDescriptors(descriptors, newDescriptors)) {
							progress.done();
							success = true;
							return lock;
						}
						// Retry with the new set, so the next pass locks the components now found.
						descriptors = newDescriptors;
					}
					endBatching(lock, progress.newChild(1));
					success = true;
				}
				// 79 remains on each retry: 100 minus 20 for the read phase and 1 for its release.
				progress.setWorkRemaining(79);
			}
		} finally {
			if (!success) {
				//Must unlock so that the CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
			}
		}
	}

	
	/**
	 * Builds one ComponentLock per distinct component item id on rootPath and merges them with
	 * MultiLock.combine; returns null when descriptors is empty. Descriptors sharing a component
	 * but differing in connection lock only the first one iterated: (c1, X), (c2, X), (c1, Y)
	 * yield locks for X and Y, with X using whichever connection came first.
	 */
	private static AbstractLock createLock(ILocation rootPath, Collection<ISharingDescriptor> descriptors) {
		Set<UUID> componentsUUID = new HashSet<UUID>();
		AbstractLock tempLock = null;
		for (ISharingDescriptor desc : descriptors) {
			IComponentHandle component = desc.getComponent();
			UUID componentId = component.getItemId();
			if (tempLock != null) {
				if (! componentsUUID.contains(componentId)) {
					tempLock = MultiLock.combine(tempLock, new ComponentLock(rootPath, desc.getConnectionHandle(), component));
					componentsUUID.add(componentId);
				}
			} else {
				tempLock = new ComponentLock(rootPath, desc.getConnectionHandle(), component);
				componentsUUID.add(componentId);
			}
		}
		return tempLock;
	}


	/**
	 * Equal sizes plus every new descriptor being contained in the old collection, using the
	 * descriptors' equals. For duplicate-free sets such as getSharingDescriptors returns, that
	 * means both hold the same elements.
	 */
	private static boolean sameDescriptors(Collection<ISharingDescriptor> descriptors, Collection<ISharingDescriptor> newDescriptors) {
		if (descriptors.size() != newDescriptors.size())
			return false;
		for (ISharingDescriptor desc : newDescriptors) {
			if (! descriptors.contains(desc))
				return false;
		}
		return true;
	}

	
	/**
	 * Waiting form: delegates with waitForLock true.
	 */
	public static AbstractLock createAndLockForUpdate(ILocation cfaRoot, IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
		return createAndLockForUpdate(cfaRoot, connection, component, true, monitor);
	}

	
	/**
	 * Creates the area if needed and takes a ComponentLock for the given connection and component
	 * on its root, with the same recreate-and-retry validation as createAndLockForReading. The
	 * component is not matched against the area's shares.
	 */
	public static AbstractLock createAndLockForUpdate(ILocation cfaRoot, IContextHandle connection, IComponentHandle component, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if(cfa == null) {
			cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(30));
		}
		
		ILocation rootPath = cfa.getRoot();
		while(true) {
			AbstractLock lock = beginBatching(new ComponentLock(rootPath, connection, component), waitForLock, progress.newChild(20));
			
			boolean success = false;
			try {
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(rootPath);
				if(cfa != null) {
					ILocation newRootPath = cfa.getRoot();
					if (newRootPath.equals(rootPath)) {
						progress.done();
						success = true;
						return lock;
					}
					rootPath = newRootPath;
				} else {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
					success = true;
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
					rootPath = cfa.getRoot();
				}
			} finally {
				if (!success) {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(70);
		}
	}

	/**
	 * Normal locks on paths are created to isolate other threads from operations undertaken on those paths.
	 * Sometimes, you want to lock nodes only for their propensity to have _children_ replaced.  We will 
	 * allow such children to be manipulated however... that is, one should be able to create, delete and
	 * alter things beneath the nodes locked in this manner.
	 * It is simplest here to just check for such a lock, to be sure that no thread intends to touch children.
	 * Note also that we only require a read lock on the CopyFileArea.
	 * @param cfaRoot 
	 * @param rootRelativePath 
	 * @param monitor 
	 * @return whether the path is locked for update of its children
	 * @throws FileSystemException 
	 */
	public static boolean isLockedForUpdateOfChildren(ILocation cfaRoot, IRelativeLocation rootRelativePath, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		if (cfa == null) {
			progress.done();
			return false;
		}
		ILocation rootPath = cfa.getRoot();
		// A read lock on the root must already be held; without it the answer is false and no
		// shares are inspected.
		if (! isLocked(new CFAReadLock(rootPath))) {
			return false;
		}
		IRelativeLocation[] sharePaths = cfa.allSharePaths();
		// Both sides of every prefix test are put in canonical form for this area's case
		// sensitivity, so they are normalized the same way.
		IRelativeLocation convertedPath = rootRelativePath.getCanonicalForm(cfa.isCaseSensitive(), true);
		IShare containingShare = null;
		boolean parentOfShare = false;
		
		// The first share path, in allSharePaths order, that either contains the path or lies
		// beneath it decides the outcome; later share paths are not examined.
		for (IRelativeLocation sharePath : sharePaths) {
			IRelativeLocation shareRootPath = sharePath.getCanonicalForm(cfa.isCaseSensitive(), true);
			if (shareRootPath.isPrefixOf(convertedPath)) {
				containingShare = cfa.getShare(sharePath);
				if (containingShare == null) {
					// A share path with no share behind it makes the answer false.
					return false;
				}				
				break;
			}
			else if (convertedPath.isPrefixOf(shareRootPath)) {
				parentOfShare = true;
				break;
			}
		}
		
		ISharingDescriptor desc = null;
		if (containingShare != null) {
			desc = containingShare.getSharingDescriptor();
		}
		else if (!parentOfShare){
			return false;
		}
		
		// desc is null when the path only contains shares, or the containing share has no
		// descriptor, and then the root's GlobalCFALock is tested; otherwise the containing
		// share's component lock is.
		AbstractLock lock;
		if (desc == null) {
			lock = new GlobalCFALock(rootPath);
		}
		else {
			lock = new ComponentLock(rootPath, desc.getConnectionHandle(), desc.getComponent());
		}
		return isLocked(lock);
	}


	/**
	 * A (context, component) pair whose equality rests only on the item ids of both handles, so
	 * pairs from different descriptor objects for the same component and connection collapse to
	 * one set entry.
	 */
	private static class ComponentToLock {
		private IContextHandle context;
		private IComponentHandle component;

		ComponentToLock(IContextHandle context, IComponentHandle component) {
			this.context = context;
			this.component = component;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o instanceof ComponentToLock) {
				ComponentToLock other = (ComponentToLock) o;
				if (other.context.sameItemId(context) && other.component.sameItemId(component)) {
					return true;
				}
				return false;
			}
			return false;
		}
		
		/**
		 * Hashes the same two item ids that equals compares, combined with the multiplier 31.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + context.getItemId().hashCode();
			result = prime * result + component.getItemId().hashCode();
			return result;
		}
		
		public ComponentLock createLock(ILocation rootPath) {
			return new ComponentLock(rootPath, context, component);
		}
	}


	/**
	 * Snapshot of the components that must be locked to change children under a path. It is
	 * computed once at construction from the area's current shares, used to build the lock, and
	 * compared against a later snapshot to detect changes.
	 */
	private static class RequiredLocks {
		
		private ILocation cfaRoot;
		private IRelativeLocation rootRelativePath;
		private Set<ComponentToLock> toLock = new HashSet<ComponentToLock>();
		
		RequiredLocks(ILocation cfaRoot, IRelativeLocation rootRelativePath) throws FileSystemException {
			this.cfaRoot = cfaRoot;
			this.rootRelativePath = rootRelativePath;
			toLock = calculateComponentsToLock();
		}

		/**
		 * Adds one pair for each share path that contains the path or lies beneath it, comparing
		 * canonical forms. Example: shares at a and a/b/c with path a/b add both shares' pairs,
		 * while a share at d adds nothing. cfa is dereferenced without a null check, and callers
		 * construct RequiredLocks while holding a lock on the area.
		 */
		private Set<ComponentToLock> calculateComponentsToLock() throws FileSystemException {
			Set<ComponentToLock> result = new HashSet<ComponentToLock>();
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
			IRelativeLocation convertedPath = rootRelativePath.getCanonicalForm(cfa.isCaseSensitive(), true);
			IRelativeLocation[] allSharePaths = cfa.allSharePaths();
			if (allSharePaths.length != 0) {
				for (IRelativeLocation location : allSharePaths) {
					IRelativeLocation currentLocation = location.getCanonicalForm(cfa.isCaseSensitive(), true);
					if (currentLocation.isPrefixOf(convertedPath) || convertedPath.isPrefixOf(currentLocation)) {
						ISharingDescriptor desc = cfa.getSharingInfo(location);
						if (desc != null) {
							ComponentToLock componentToLock = new ComponentToLock(desc.getConnectionHandle(), desc.getComponent());
							result.add(componentToLock);
						}
					}
				}
			}
			else {
				// With no share paths reported, falls back to the share at the path itself and
				// keeps it only if its root is a prefix of the path.
				Share share = cfa.getShare(convertedPath);
				if (share != null) {
					IRelativeLocation shareRootPath = share.getPath().getCanonicalForm(cfa.isCaseSensitive(), true);
					if (shareRootPath.isPrefixOf(convertedPath)) {
						ISharingDescriptor desc = share.getSharingDescriptor();
						ComponentToLock componentToLock = new ComponentToLock(desc.getConnectionHandle(), desc.getComponent());
						result.add(componentToLock);
					}
				}
			}
			return result;
		}

		public boolean hasComponentsToLock() {
			return ! toLock.isEmpty();
		}

		/**
		 * Looks the area up again, so it must still exist for cfaRoot. With no pairs it returns
		 * the root's GlobalCFALock, otherwise a MultiLock of one ComponentLock per pair.
		 */
		public AbstractLock createLock() {
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
			ILocation rootPath = cfa.getRoot();
			if (! hasComponentsToLock()) {
				return new GlobalCFALock(rootPath);
			}
			List<ComponentLock> componentLocks = new ArrayList<ComponentLock>(toLock.size());
			for (ComponentToLock componentToLock : toLock) {
				componentLocks.add(componentToLock.createLock(rootPath));
			}
			return MultiLock.create(componentLocks);
		}

		/**
		 * True when both snapshots hold the same pairs, using ComponentToLock equality.
		 */
		public boolean matches(RequiredLocks other) {
			if (other.toLock.size() != toLock.size())
				return false;
			for (ComponentToLock componentToLock : toLock) {
				if (! other.toLock.contains(componentToLock))
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Outcome of a lock request: the lock with LOCK_OBTAINED on success, or a failure code with a
	 * null lock.
	 */
	public static class LockResult {
		public final AbstractLock lock;
		public final int code;
		
		public LockResult(AbstractLock lock) {
			super();
			this.code = LOCK_OBTAINED;
			this.lock = lock;
		}

		public LockResult(int code) {
			super();
			this.code = code;
			this.lock = null;
		}
		
		/**
		 * Classifies a failed acquisition: cancellation takes precedence, then a non-waiting
		 * request is reported as held by another thread, and anything else as a failed request.
		 */
		public LockResult(boolean waitForLock, SubMonitor progress) {
			super();
			this.lock = null;
			if (progress.isCanceled()) {
				this.code = LOCK_REQUEST_CANCELED;
			}
			else if (! waitForLock) {
				this.code = LOCK_HELD_BY_ANOTHER_THREAD;
			}
			else {
				this.code = LOCK_REQUEST_FAILED;
			}
		}
	}
	
	/**
	 * Values of LockResult.code; only LOCK_OBTAINED comes with a lock.
	 */
	public static final int LOCK_OBTAINED = 0;
	public static final int PATH_NOT_MANAGED = 1;
	public static final int LOCK_HELD_BY_ANOTHER_THREAD = 2;
	public static final int LOCK_REQUEST_CANCELED = 3;
	public static final int LOCK_REQUEST_FAILED = 4;
	

	/**
	 * Locks what is needed to change children under rootRelativePath: the components of every
	 * share containing or beneath it, as RequiredLocks computes. Returns PATH_NOT_MANAGED when no
	 * share applies and a failure code when a lock cannot be obtained. The requirements are
	 * computed under a read lock that is released, then the loop takes the required locks and
	 * returns only once the area, its root and the requirements are unchanged under them.
	 */
	public static LockResult createAndLockForUpdateOfChildren(ILocation cfaRoot, IRelativeLocation rootRelativePath, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock lock = createAndLockForReading(cfaRoot, waitForLock, progress.newChild(20));
		if (lock == null) {
			// The code is chosen from cancellation and waitForLock, as the LockResult constructor
			// describes.
			return new LockResult(waitForLock, progress);
		}
		boolean success = false;
		try {
			RequiredLocks requiredLocks = new RequiredLocks(cfaRoot, rootRelativePath);
			if (! requiredLocks.hasComponentsToLock()) {
				//Must unlock so that the CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
				success = true;
				progress.done();
				return new LockResult(PATH_NOT_MANAGED);
			}
			//Must unlock so that the CFA can be removed below if necessary
			endBatching(lock, progress.newChild(1));
			success = true;
			while(true) {
				// The area may have been removed after the read lock was released, and
				// RequiredLocks.createLock needs it to exist, so it is recreated first.
				CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if (cfa == null) {
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
				}
				ILocation rootPath = cfa.getRoot();
				
				lock = requiredLocks.createLock();
				
				lock = beginBatching(lock, waitForLock, progress.newChild(30));
				if (lock == null) {
					return new LockResult(waitForLock, progress);
				}
				
				
				success = false;
				cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				if (cfa == null) {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
					success = true;
					cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
					rootPath = cfa.getRoot();
				} else {
					ILocation newRoot = cfa.getRoot();
					if (!newRoot.equals(rootPath)) {
						rootPath = newRoot;
					} else {
						RequiredLocks newRequiredLocks = new RequiredLocks(cfaRoot, rootRelativePath);
						if (! newRequiredLocks.hasComponentsToLock()) {
							endBatching(lock, progress.newChild(1));
							success = true;
							progress.done();
							return new LockResult(PATH_NOT_MANAGED);
						}
						// Unchanged requirements mean the held lock already covers them.
						if (newRequiredLocks.matches(requiredLocks)) {
							progress.done();
							LockResult result = new LockResult(lock);
							success = true;
							return result;
						}
						requiredLocks = newRequiredLocks;
					}
					endBatching(lock, progress.newChild(1));
					success = true;
				}
				// 79 = 100 minus 20 for the read phase and 1 for its release.
				progress.setWorkRemaining(79);
			}
		} finally {
			if (!success) {
				//Must unlock so that the CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
			}
		}
	}
	

	/**
	 * Read-locks several areas at once, creating any that are missing, by combining one
	 * CFAReadLock per root into a single MultiLock. After acquiring, every area is looked up
	 * again; any that vanished is recreated, any whose root changed is re-pointed, the combined
	 * lock is released once, and the loop retries with the updated locks. Returns null when a
	 * non-waiting acquisition fails.
	 */
	public static AbstractLock createAndLockForReading(List<? extends ILocation> cfaRoots, boolean waitForLocks, IProgressMonitor monitor) throws FileSystemException {
		int size = cfaRoots.size();
		Assert.isTrue(size != 0);
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		ILocation[] cfas = new ILocation[size];
		// The 30 creation units are split one per root.
		SubMonitor createMonitor = progress.newChild(30);
		createMonitor.setWorkRemaining(size);
		int i = 0;
		AbstractLock[] readLocks = new AbstractLock[size];
		for (Iterator it = cfaRoots.iterator(); it.hasNext();) {
			ILocation cfaRoot = (ILocation) it.next();
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
			if (cfa == null) {
				cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, createMonitor.newChild(1));
			}
			ILocation root = cfa.getRoot();
			cfas[i] = root;
			readLocks[i] = new CFAReadLock(root);
			i++;
		}
		
		while (true) {
			AbstractLock lock = beginBatching(MultiLock.combine(readLocks), waitForLocks, progress.newChild(20));
			if (lock == null) {
				return null;
			}
			
			// unlocked records whether this pass has already released the combined lock, so it is
			// released at most once however many areas changed, and it tells finally not to
			// release it again.
			boolean unlocked = false;
			try {
				int i2 = 0;
				SubMonitor checkProgress = progress.newChild(1);
				// size+1 units: one for the single release plus one per area that may need
				// re-creating.
				checkProgress.setWorkRemaining(size+1);
				for (Iterator it = cfaRoots.iterator(); it.hasNext();) {
					ILocation cfaRoot = (ILocation) it.next();
					CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
					if (cfa != null) {
						ILocation newRootPath = cfa.getRoot();
						if (! newRootPath.equals(cfas[i2])) {
							if (! unlocked) {
								endBatching(lock, checkProgress.newChild(1));
								unlocked = true;
							}
							cfas[i2] = newRootPath;
							readLocks[i2] = new CFAReadLock(newRootPath);
						}
					}
					else {
						if (! unlocked) {
							endBatching(lock, checkProgress.newChild(1));
							unlocked = true;
						}
						cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, checkProgress.newChild(1));
						ILocation newRootPath = cfa.getRoot();
						cfas[i2] = newRootPath;
						readLocks[i2] = new CFAReadLock(newRootPath);
					}
					i2++;
				}
				checkProgress.done();
				// Nothing changed, so the combined lock is returned; setting unlocked stops
				// finally from releasing it.
				if (! unlocked) {
					progress.done();
					unlocked = true;
					return lock;
				}
			} finally {
				if (!unlocked) {
					//Must unlock so that the CFA can be removed below if necessary
					endBatching(lock, progress.newChild(1));
				}
			}
			progress.setWorkRemaining(70);
		}
	}
	
		
	/**
	 * Multi-area form of createAndLockForUpdateOfChildren: cfaRoots and rootRelativePaths pair up
	 * by position and must have the same non-zero length. Required locks live in tempLocks, keyed
	 * by area root and then by component item id, with globalUUID keying a root's GlobalCFALock;
	 * each attempt combines all of them into one lock. A path inside a share needs the most
	 * specific share's component lock, and a path in no share needs the root's GlobalCFALock.
	 */
	public static LockResult createAndLockForUpdateOfChildren(List<? extends ILocation> cfaRoots, List<? extends IRelativeLocation> rootRelativePaths, boolean waitForLock, IProgressMonitor monitor) throws FileSystemException {
		int size = cfaRoots.size();
		Assert.isTrue(size == rootRelativePaths.size());
		Assert.isTrue(size != 0);
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		AbstractLock lock = createAndLockForReading(cfaRoots, waitForLock, progress.newChild(20));
		if (lock == null) {
			return new LockResult(waitForLock, progress);
		}
		
		boolean success = false;
		
		Map<ILocation, Map<UUID, AbstractLock>>  tempLocks = new HashMap<ILocation, Map<UUID, AbstractLock> >();
		// Generated for this call and used in the per-root maps only as the key of the
		// GlobalCFALock entry, next to the component-keyed entries.
		UUID globalUUID = UUID.generate();
		try {
			ILocation[] paths = new ILocation[size];
			
			Iterator<? extends ILocation> cfaIt = cfaRoots.iterator();
			Iterator<? extends IRelativeLocation> pathIt = rootRelativePaths.iterator();
			for (int i = 0; i != size; i++) {
				ILocation cfaRoot = cfaIt.next();
				IRelativeLocation rootRelativePath = pathIt.next();
				CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				ILocation rootPath = cfa.getRoot();
				IRelativeLocation[] sharePaths = cfa.allSharePaths();
				// Sorting shallowest first lets getMostSpecificShares fall back to the deepest
				// share containing the path.
				Arrays.sort(sharePaths, RelativeLocationComparator);
				IRelativeLocation convertedPath = rootRelativePath.getCanonicalForm(cfa.isCaseSensitive(),true);
				IRelativeLocation[] mostSpecificShares = getMostSpecificShares(cfa, sharePaths, convertedPath);
				IShare containingShare = null;
				// Several entries can resolve to the same root, so its map is shared and each
				// component or global lock is added at most once per root.
				Map<UUID, AbstractLock> temp = tempLocks.get(rootPath);
				boolean assigningValue = false;
				if (mostSpecificShares != null) {				
					for (IRelativeLocation location : mostSpecificShares) {
						containingShare = cfa.getShare(location);
						// A listed share path with no share is only logged; if no share is found
						// for this entry, it falls to the global lock below.
						if (containingShare == null) {
							// log that we didn't find where we said we'd be
							LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.OK, NLS.bind("Expected share could not be found at \'\'{0}\'\'", location.toString())));
						}
						else {
							assigningValue = true;
							ISharingDescriptor desc = containingShare.getSharingDescriptor();
							IComponentHandle component = desc.getComponent();
							UUID componentId = component.getItemId();
							if (temp == null){
								temp = new HashMap<UUID, AbstractLock>();
								tempLocks.put(rootPath, temp);
							}
							if (temp.get(componentId) == null) {
								temp.put(componentId, new ComponentLock(rootPath, desc.getConnectionHandle(), component));
							}
						}
					}
				}
				// No share was found for this path, so the root's GlobalCFALock is required
				// instead.
				if (! assigningValue) {
					if (temp == null){
						temp = new HashMap<UUID, AbstractLock>();
						tempLocks.put(rootPath, temp);
					}
					if (temp.get(globalUUID) == null) {
						temp.put(globalUUID, new GlobalCFALock(rootPath));
					}
				}
				paths[i] = rootPath;
			}
			
			//Must unlock so that the CFAs can be removed below if necessary
			endBatching(lock, progress.newChild(1));
			success = true;
			while(true) {
		
				// Every entry of tempLocks, including those added on earlier passes, goes into the
				// single lock for this attempt.
				lock = beginBatching(combineLocks(tempLocks), waitForLock, progress.newChild(30));
				if (lock == null) {
					return new LockResult(waitForLock, progress);
				}
				
				
				success = false;
				cfaIt = cfaRoots.iterator();
				pathIt = rootRelativePaths.iterator();
				// goAgain requests another pass with the updated locks; noneContainShares stays
				// true only while no re-examined path has found a share.
				boolean goAgain = false;
				boolean noneContainShares = true;
				for (int i2 = 0; i2 != size; i2++) {
					ILocation cfaRoot = cfaIt.next();
					IRelativeLocation rootRelativePath = pathIt.next();
					CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
					// Area removed while waiting: release once (success guards against repeated
					// releases), recreate it and require its GlobalCFALock before retrying.
					if (cfa == null) {
						if (! success) {
							//Must unlock so that the CFA can be removed below if necessary
							endBatching(lock, progress.newChild(1));
							success = true;
						}
						cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaRoot, progress.newChild(1));
						ILocation rootPath = cfa.getRoot();
						Map<UUID, AbstractLock> locks = new HashMap<UUID, AbstractLock>();
						locks.put(globalUUID, new GlobalCFALock(rootPath));
						tempLocks.put(rootPath, locks);
						paths[i2] = rootPath;
						goAgain = true;
					} else {
						ILocation newRoot = cfa.getRoot();
						if (!newRoot.equals(paths[i2])) {
							paths[i2] = newRoot;
							if (tempLocks.get(newRoot) == null) {
								Map<UUID, AbstractLock> locks = new HashMap<UUID, AbstractLock>();
								locks.put(globalUUID, new GlobalCFALock(newRoot));
								tempLocks.put(newRoot, locks);
							}
							goAgain = true;
						} else {
							// Shares are re-examined only while the combined lock is still held;
							// once an earlier entry in this pass released it, later entries wait
							// for the next pass.
							if (! success) {
								IRelativeLocation[] sharePaths = cfa.allSharePaths();
								Arrays.sort(sharePaths, RelativeLocationComparator);
								IRelativeLocation convertedPath = rootRelativePath.getCanonicalForm(cfa.isCaseSensitive(),true);
								IRelativeLocation[] mostSpecificShares = getMostSpecificShares(cfa, sharePaths, convertedPath);
								IShare containingShare = null;
								Map<UUID, AbstractLock> map = tempLocks.get(newRoot);
								if (mostSpecificShares != null) {				
									for (IRelativeLocation location : mostSpecificShares) {
										containingShare = cfa.getShare(location);
										if (containingShare != null) {
											ISharingDescriptor newDesc = containingShare.getSharingDescriptor();
											noneContainShares = false;
											AbstractLock abstractLock = map.get(newDesc.getComponent().getItemId());
											ComponentLock componentLock = new ComponentLock(newRoot, newDesc.getConnectionHandle(), newDesc.getComponent());
											// A missing or different lock for this component id is
											// stored and forces a retry, so the next pass holds
											// it.
											if (abstractLock == null || ! abstractLock.equals(componentLock)) {
												map.put(newDesc.getComponent().getItemId(), componentLock);
												goAgain = true;
											}
										}
									}
								}
								// When the last most-specific share looked up is missing, or no
								// share contains the path, the root's GlobalCFALock is recorded.
								if (containingShare == null) {
									map.put(globalUUID, new GlobalCFALock(newRoot));
								}
							}
						}
					}
				}
				// A pass with no changes keeps and returns the lock, or releases it and returns
				// PATH_NOT_MANAGED when none of the paths lies in a share.
				if (! goAgain) {
					if (noneContainShares) {
						endBatching(lock, progress.newChild(1));
						success = true;
						progress.done();
						return new LockResult(PATH_NOT_MANAGED);
					}
					progress.done();
					LockResult result = new LockResult(lock);
					success = true;
					return result;
				}
				//Must unlock so that the parent CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
				success = true;
				// 79 = 100 minus 20 for the read-locking step and 1 for its release.
				progress.setWorkRemaining(79);
			}
		} finally {
			if (!success) {
				//Must unlock so that the CFA can be removed below if necessary
				endBatching(lock, progress.newChild(1));
			}
		}
	}

	
	/**
	 * Returns the shares the area reports beneath convertedPath if there are any. Otherwise, or if
	 * that query throws, it scans the shallowest-first sharePaths from the end and returns the
	 * deepest share whose canonical path is a prefix of convertedPath as a one-element array;
	 * sharePaths [a, a/b] with path a/b/c yield [a/b]. Returns null when no share relates to the
	 * path.
	 */
	private static IRelativeLocation[] getMostSpecificShares(CopyFileArea cfa, IRelativeLocation[] sharePaths, IRelativeLocation convertedPath) {
		try {
			Collection<IRelativeLocation> allSharePaths = cfa.allSharePaths(convertedPath);
			if (allSharePaths.size() != 0) {
				return allSharePaths.toArray(new IRelativeLocation[allSharePaths.size()]);
			}
		} catch (FileSystemException e) {
			// fall back to searching the sorted share paths below
		}
		for (int i = sharePaths.length - 1; i >= 0; i--) {
			IRelativeLocation canonicalForm = sharePaths[i].getCanonicalForm(cfa.isCaseSensitive(), true);
			if (canonicalForm.isPrefixOf(convertedPath)) {
				IRelativeLocation[] result = new IRelativeLocation[1];
				result[0] = sharePaths[i];
				return result;
			}
		}
		return null;
	}


	/**
	 * Flattens every per-root map into one list and merges it with MultiLock.combine.
	 */
	private static AbstractLock combineLocks(Map<ILocation, Map<UUID, AbstractLock>>  tempLocks) {
		List<AbstractLock> locks = new ArrayList<AbstractLock>();
		for (Map<UUID, AbstractLock> map : tempLocks.values()) {
			locks.addAll(map.values());
		}
		return MultiLock.combine(locks);
	}


	/**
	 * Releases only when the result carries a lock, so a LockResult with a failure code can be
	 * passed without effect.
	 */
	public static void endBatching(LockResult lock, SubMonitor monitor) throws FileSystemException {
		if (lock.code == LOCK_OBTAINED) {
			endBatching(lock.lock, monitor);
		}
	}
}
