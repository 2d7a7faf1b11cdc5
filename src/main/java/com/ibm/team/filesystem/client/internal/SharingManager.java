/*
 * Shares local sandboxes (copy file areas) with repository configurations, and answers queries
 * about which local paths hold which remote versionables. Most methods follow one pattern: lock a
 * copy file area through CFALockUtil for read or update, re-fetch it from
 * ICopyFileAreaManager.instance, read or change it, then end batching on the lock in a finally
 * block, with SubMonitor splitting the progress. Storage managers are loaded lazily from the
 * extension registry and chosen by each location's storage id; they supply load evaluators,
 * mutators, listeners and backup handlers. Two shared sets track sandbox listeners that have been
 * initialised and the sandbox roots a listener is watching, and register, share, forget and
 * deregister keep both in step while sandbox listening is enabled. A per-thread counter lets
 * doSilentChange bodies run with change monitoring off, which stops share from loading local
 * changes.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.IUnmodifiedInfo;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.NoOpChange;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Process-wide ISharingManager reached through getInstance; a subclass can be supplied by
 * contributing it to the sharingManager extension point, which is why several methods are left
 * non-final.
 */
public class SharingManager implements ISharingManager {

		/**
		 * Use the sharing manager singleton instance ({@link SharingManager#getInstance()})
		 * to retrieve the instance.
		 */
		protected SharingManager() {
		}




		/**
		 * Body for doSilentChange that takes no progress monitor and may throw only
		 * FileSystemException.
		 */
		public interface FileSystemAccessor {
			public void run() throws FileSystemException;
		}
		
		
		/**
		 * Body for doSilentChange that takes no progress monitor and may throw
		 * TeamRepositoryException.
		 */
		public interface FileSystemRunnable {
			public void run() throws TeamRepositoryException;

		}

		/**
		 * Body for doSilentChange that reports progress and throws only FileSystemException.
		 */
		public interface SilentOperation {
			public void run(IProgressMonitor monitor) throws FileSystemException;
		}

		/**
		 * Body for doSilentChange that reports progress and may throw TeamRepositoryException.
		 */
		public interface IChange {
			public void run(IProgressMonitor monitor) throws TeamRepositoryException;
		}
	
		

	/**
	 * Option bits for share. If both OVERWRITE and UPDATE are set, OVERWRITE wins and UPDATE is
	 * dropped; LOAD_CHANGES is checked on its own. NONE is also the counter value that means
	 * change monitoring is on.
	 */
	public static final int NONE = 0x0;
		public static final int OVERWRITE = 0x1;
		public static final int UPDATE = 0x2;

		/**
		 * Synchronize and load changes in one operation.
		 */
		public static final int LOAD_CHANGES = 0x4;


		/**
		 * Nesting depth of disableChangeMonitoring calls on the current thread, starting at 0 for
		 * each thread. Zero means monitoring is on, so disabling it on one thread does not affect
		 * any other thread.
		 */
		private static final ThreadLocal changeMonitoring = new ThreadLocal() {
			protected Object initialValue() {
				return new Integer(0x0);
			}
		};
		
	
		/**
		 * Volatile so the double-checked read in getInstance sees a fully built instance once
		 * another thread has published it.
		 */
		protected static volatile SharingManager instance;

		/**
		 * Extension point ids looked up in the registry under the filesystem client namespace.
		 */
		public static final String PT_SHARING_MANAGER = "sharingManager"; //$NON-NLS-1$
		public static final String PT_CONTENT_EXAMINER = "contentExaminer"; //$NON-NLS-1$
		public static final String PT_STORAGE_MANAGER = "storageManager"; //$NON-NLS-1$
		
		/**
		 * More than one contribution is an error. A single contribution is built from its "class"
		 * attribute; if that fails, the CoreException is logged and a plain SharingManager is
		 * returned, the same as when nothing is contributed.
		 */
		private static SharingManager doGetInstance() {
			final IConfigurationElement[] elements = RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_SHARING_MANAGER); //$NON-NLS-1$
			if (elements.length > 1)
				throw new IllegalStateException("Only one sharing manager implementation can be registered"); //$NON-NLS-1$
			if (elements.length == 1)
				try {
					return (SharingManager) elements[0].createExecutableExtension("class"); //$NON-NLS-1$
				} catch (CoreException e) {
					LoggingHelper.log(e);
				}
			return new SharingManager();
		}
		
	
		/**
		 * Double-checked locking: the volatile field is read once into a local, then checked again
		 * under the class lock, so only one thread ever calls doGetInstance.
		 */
		public static SharingManager getInstance() {
			SharingManager sm = instance;
			if (sm == null)
				synchronized (SharingManager.class) {
					if ((sm = instance) == null)
						instance = sm = doGetInstance();
				}
			return sm;
		}
		
		
		/**
		 * Storage id to storage manager; null until loadStorageManagers first runs, and after that
		 * it is never replaced.
		 */
		private Map<String, IStorageManager> storageManagers = null;

		
		/**
		 * Listeners are kept by the copy file area manager; this class holds no list of its own.
		 */
		public final void addListener(ICopyFileAreaListener listener) {
			ICopyFileAreaManager.instance.addListener(listener);
		}

	
		public final void removeListener(ICopyFileAreaListener listener) {
			ICopyFileAreaManager.instance.removeListener(listener);
		}

		
		/**
		 * Builds one evaluator per distinct storage id, taken from that id's storage manager, so
		 * sandboxes sharing an id share one entry. For example, sandboxes on ids x, x and y give a
		 * map {x, y} with two entries. A single sandbox yields an unmodifiable singleton map, and
		 * an empty collection yields an empty HashMap, since its size is not 1.
		 */
		public final Map<String, ILoadEvaluator> getLoadEvaluators(Collection<ISandbox> sandboxes) {
			Map<String, ILoadEvaluator> result = null;
			if (sandboxes.size() != 1) {
				result = new HashMap<String, ILoadEvaluator>();
				for (ISandbox entry : sandboxes) {
					String storageId = entry.getRoot().getStorageId();
					if (!result.containsKey(storageId))
						result.put(storageId, getStorageManager(entry.getRoot()).getLoadEvaluator());
				}
			} else {
				ISandbox entry = sandboxes.iterator().next();
				result = Collections.singletonMap(entry.getRoot().getStorageId(), getStorageManager(entry.getRoot()).getLoadEvaluator());
			}
			return result;
		}

		
		/**
		 * The mutator comes from the storage manager that matches the sandbox root's storage id.
		 */
		public final ILoadMutator getLoadMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler) {
			return getStorageManager(sandbox.getRoot()).getLoadMutator(sandbox, loadProblemHandler);

		}

		/**
		 * Returns an empty array without locking when no copy file area exists at the root.
		 * Otherwise the read lock costs 1 tick and end batching 1 tick, and the rest of the 100 is
		 * closed by done. Because the return sits inside try, the finally still ends batching.
		 */
		public final IShare[] allShares(final ILocation copyFileAreaRoot, final IProgressMonitor monitor) throws FileSystemException {
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (cfaMgr.copyFileAreaExists(copyFileAreaRoot, 1)) {
				final AbstractLock lock = CFALockUtil.createAndLockForReading(copyFileAreaRoot, true, progress.newChild(1));
				try {
					final Collection<IShare> shares = cfaMgr.getExistingCopyFileArea(copyFileAreaRoot).allShares();
					return shares.toArray(new IShare[shares.size()]);
				} finally {
					CFALockUtil.endBatching(lock, progress.newChild(1));
					progress.done();
				}
			} else {
				progress.done();
				return new IShare[0];
			}
		}
		
		
		/**
		 * Gives each known copy file area one tick, split into lock and end-batching halves. Areas
		 * whose lock comes back null are skipped, so the result can be empty even when areas are
		 * registered.
		 */
		public final IShare[] allShares(final IProgressMonitor monitor) throws FileSystemException {
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final Collection<ICopyFileArea> copyFileAreas = cfaMgr.getAllCopyFileAreas();
			final ArrayList<IShare> shares = new ArrayList<IShare>();
			
			SubMonitor progress = SubMonitor.convert(monitor, copyFileAreas.size());
			for (final ICopyFileArea cfa : copyFileAreas) {			
				SubMonitor subProgress = progress.newChild(1);
				subProgress.setWorkRemaining(2);
				final AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), subProgress.newChild(1));
				if (lock != null) {
					try {
						// The area is fetched again after locking rather than using the loop
						// variable, so shares are read from the instance that matches the lock.
						shares.addAll(ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot()).allShares());
					} finally {
						CFALockUtil.endBatching(lock, subProgress.newChild(1));
					}
				}
			}
			return shares.toArray(new IShare[shares.size()]);
		}

		
		/**
		 * Same as the root-only variant, except the copy file area does the context and component
		 * filtering itself and is given 98 ticks for it.
		 */
		public final IShare[] allShares(final ILocation copyFileAreaRoot, IContextHandle context, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (cfaMgr.copyFileAreaExists(copyFileAreaRoot, 1)) {
				final AbstractLock lock = CFALockUtil.createAndLockForReading(copyFileAreaRoot, true, progress.newChild(1));
				try {
					final Collection<IShare> shares = cfaMgr.getExistingCopyFileArea(copyFileAreaRoot).allShares(context, component, progress.newChild(98));
					return shares.toArray(new IShare[shares.size()]);
				} finally {
					CFALockUtil.endBatching(lock, progress.newChild(1));
					progress.done();
				}
			} else {
				progress.done();
				return new IShare[0];
			}
		}

		
		/**
		 * Both arguments are required. Shares are kept when their sharing descriptor's connection
		 * handle has the same item id as the context, and the component is not checked.
		 */
		public final IShare[] allShares(final ILocation copyFileAreaRoot, IContextHandle context, final IProgressMonitor monitor) throws FileSystemException {
			if (copyFileAreaRoot == null)
				throw new IllegalArgumentException();
			if (context == null)
				throw new IllegalArgumentException();
			
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (cfaMgr.copyFileAreaExists(copyFileAreaRoot, 1)) {
				final AbstractLock lock = CFALockUtil.createAndLockForReading(copyFileAreaRoot, true, progress.newChild(1));
				try {
					final Collection<IShare> shares = cfaMgr.getExistingCopyFileArea(copyFileAreaRoot).allShares();
					Collection<IShare> filtered = new ArrayList<IShare>();
					for (Iterator i = shares.iterator(); i.hasNext();) {
						IShare share = (IShare) i.next();
						if (context.sameItemId(share.getSharingDescriptor().getConnectionHandle()))
								filtered.add(share);
					}
					return filtered.toArray(new IShare[filtered.size()]);
				} finally {
					CFALockUtil.endBatching(lock, progress.newChild(1));
					progress.done();
				}
			} else {
				progress.done();
				return new IShare[0];
			}
		}
		
		
		/**
		 * Only builds a Shareable from its parts; no lock is taken and nothing on disk is checked.
		 */
		public final Shareable findShareable(final ISandbox sandbox, final IRelativeLocation path, final ResourceType resourceTypeHint) {
			return new Shareable(sandbox, path, resourceTypeHint);
		}
		
		
		/**
		 * All four arguments are required, and the call may block, so ThreadCheck must allow long
		 * operations on this thread. The update lock is scoped to the connection and component.
		 * The result is null when no copy file area exists or the versionable has no local path
		 * there, and the resource type comes from the versionable rather than from disk.
		 */
		public final IShareable findShareable(final ILocation copyFileAreaRoot, final IContextHandle connection, final IComponentHandle component, final IVersionableHandle versionable, final IProgressMonitor monitor) throws FileSystemException {
			if (versionable == null)
				throw new IllegalArgumentException();
			if (component == null)
				throw new IllegalArgumentException();
			if (connection == null)
				throw new IllegalArgumentException();
			if (copyFileAreaRoot == null)
				throw new IllegalArgumentException();

			ThreadCheck.checkLongOpsAllowed();
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (cfaMgr.copyFileAreaExists(copyFileAreaRoot, 1)) {
				final AbstractLock lock = CFALockUtil.createAndLockForUpdate(copyFileAreaRoot, connection, component, progress.newChild(1));
				try {
					final ICopyFileArea cfa = cfaMgr.getExistingCopyFileArea(copyFileAreaRoot);
					final IRelativeLocation path = cfa.getLocalPathFor(connection, component, versionable, progress.newChild(98));
					if (path != null)
						return new Shareable(copyFileAreaRoot, path, ResourceType.getResourceType(versionable));
				} finally {
					CFALockUtil.endBatching(lock, progress.newChild(1));
					progress.done();
				}
			}
			progress.done();
			return null;
		}
		
		
		/**
		 * Searches every known copy file area and adds one Shareable for each area where the
		 * versionable has a local path. Areas that cannot be locked are skipped, and each area's
		 * tick is split 1 for the lock, 98 for the lookup and 1 for end batching.
		 */
		public final Collection<IShareable> findShareables(IContextHandle connection, IComponentHandle component, IVersionableHandle versionable, IProgressMonitor progress) throws FileSystemException {
			if (versionable == null)
				throw new IllegalArgumentException();
			if (component == null)
				throw new IllegalArgumentException();
			if (connection == null)
				throw new IllegalArgumentException();

			ThreadCheck.checkLongOpsAllowed();
			final ArrayList<IShareable> result = new ArrayList<IShareable>();
			final Collection<ICopyFileArea> allCopyFileAreas = ICopyFileAreaManager.instance.getAllCopyFileAreas();
			
			final SubMonitor monitor = SubMonitor.convert(progress, allCopyFileAreas.size());
			for (ICopyFileArea cfa : allCopyFileAreas) {
				final SubMonitor subProgress = monitor.newChild(1);
				subProgress.setWorkRemaining(100);				
				final AbstractLock lock = CFALockUtil.lockExistingForUpdate(cfa.getRoot(), connection, component, subProgress.newChild(1));
				if (lock != null) {
					try {
						cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot());
						IRelativeLocation path = cfa.getLocalPathFor(connection, component, versionable, subProgress.newChild(98));
						if (path != null)
							result.add(new Shareable(cfa.getRoot(), path, ResourceType.getResourceType(versionable)));
					} finally {
						CFALockUtil.endBatching(lock, subProgress.newChild(1));
					}
				}
			}
			return result;
		}

		/**
		 * Finds the enclosing copy file area by path alone, with no lock, and makes the path
		 * relative to its root. Returns null when the path lies in no known area.
		 */
		public final IShareable findShareable(final ILocation fullPath, final ResourceType resourceTypeHint) {
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(fullPath);
			if (cfa != null) {
				final ILocation cfaPath = cfa.getRoot();
				final IRelativeLocation relativePath = fullPath.getLocationRelativeTo(cfaPath);
				return new Shareable(cfaPath, relativePath, resourceTypeHint);
			}
			return null;
		}
		

		
		/**
		 * Returns null, not an exception, when the copy file area does not exist, because
		 * lockExistingForRead then gives null.
		 */
		public final IShare getShare(final ILocation cfaRoot, final IRelativeLocation path, final IProgressMonitor monitor) throws FileSystemException {
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(cfaRoot, progress.newChild(1));
			if (lock == null) {
				progress.done();
				return null;								
			}
			try {
				final ICopyFileArea cfa = cfaMgr.getExistingCopyFileArea(cfaRoot);
				final IShare result = cfa.getShare(path);
				progress.worked(98);
				return result;
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
				progress.done();
			}
		}

		/**
		 * Same lock pattern as the path variant, but the share is looked up by connection,
		 * component and versionable.
		 */
		public final IShare getShare(final ILocation cfaRoot, final IContextHandle connection, final IComponentHandle component, final IVersionableHandle versionable, final IProgressMonitor monitor) throws FileSystemException {
			final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(cfaRoot, progress.newChild(1));
			if (lock == null) {
				progress.done();
				return null;								
			}
			try {
				final ICopyFileArea cfa = cfaMgr.getExistingCopyFileArea(cfaRoot);
				final IShare result = cfa.getShare(connection, component, versionable, progress.newChild(98));
				return result;
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
				progress.done();
			}
		}
		
		
		/**
		 * The sharing descriptor's root versionable must carry a state id, or
		 * IllegalArgumentException is thrown. Progress is split 1 for the lock, 13 for the share
		 * itself, 1 for end batching, 70 for loading changes and 15 for provider registration. The
		 * Share is built after the lock is released, from values captured inside it.
		 */
		public final IShare share(IShareableInternal shareable, ISharingDescriptor descriptor, FileItemInfo fileItemInfo, MetadataProperties properties, int options, final IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 100);

			final IRelativeLocation sharePath = shareable.getLocalPath();
			if (!descriptor.getRootVersionable().hasStateId())
				throw new IllegalArgumentException(sharePath + " cannot be shared. Root has no state id"); //$NON-NLS-1$
			
			int cfaOptions = ICopyFileArea.NONE;

			if ((options & OVERWRITE) == OVERWRITE)
				cfaOptions |= ICopyFileArea.OVERWRITE;
			else if ((options & UPDATE) == UPDATE)
				cfaOptions |= ICopyFileArea.UPDATE;

			// A null properties object keeps the existing metadata properties (PRESERVE); any
			// non-null object replaces them (REPLACE).
			final ICopyFileArea.PropertyUpdate direction = properties == null ? ICopyFileArea.PropertyUpdate.PRESERVE : ICopyFileArea.PropertyUpdate.REPLACE;
			
			ILocation cfaRoot = shareable.getSandbox().getRoot();
			final AbstractLock lock = CFALockUtil.createAndLockForReading(cfaRoot, true, progress.newChild(1));
			final boolean caseSensitive;
			try {
				ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
				// From here on the root reported by the copy file area is used for the Share and
				// for the listener lookup, instead of the sandbox's own root object.
				cfaRoot = copyFileArea.getRoot();
				copyFileArea.share(shareable.getLocalPath(), descriptor, fileItemInfo, direction, properties, cfaOptions, progress.newChild(13));
				caseSensitive = copyFileArea.isCaseSensitive();
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
			final IShare share = new Share(cfaRoot, sharePath, caseSensitive, descriptor);
			// Local changes are loaded only when the caller asked for them and this thread is not
			// inside a doSilentChange body.
			if ((options & LOAD_CHANGES) == LOAD_CHANGES
					&& isChangeMonitoringEnabled())
				LocalChangeManager.getInstance().loadChanges(share, progress.newChild(70));

		
			final IFileStorage fileStorage = shareable.getFileStorage();
			if (fileStorage != null)
				fileStorage.registerRepositorProvider(progress.newChild(15));

			// The listener hears about the new share only if its root is already being watched.
			// The membership check and addShare both run under the set's monitor, so they cannot
			// interleave with register or deregister.
			final ISandboxListener listener = getSandboxListener(cfaRoot);
			synchronized (sandboxesWithListener) {
				if ((listener != null) && 
						sandboxesWithListener.contains(cfaRoot)) {
					try {
						listener.addShare(share.getSandbox().getRoot(), share.getPath());
					} catch (CoreException e) {
						LoggingHelper.log(e);
					}
				}
			}			
			progress.done();
			return share;
		}
		
		/**
		 * Returns null when the storage manager has no listener. The first time a listener is seen
		 * it is initialised and recorded. It is added in finally, so a listener whose init threw
		 * is still recorded and init is not tried again.
		 */
		private ISandboxListener getSandboxListener(ILocation cfaRoot) {
			IStorageManager stgManager = getStorageManager(cfaRoot);
			ISandboxListener listener = stgManager.getSandboxListener();
			if (listener == null)
				return null;
			synchronized(listeners) {
				if (!listeners.contains(listener)) {
					try {
						listener.init();
					} catch (CoreException e) { 
						LoggingHelper.log(e);
					} finally {
						listeners.add(listener);
					}
				}
			}			
			return listener;
		}
		
		/**
		 * Disposes every initialised listener, logging any that fail, then empties both sets. The
		 * monitors are taken in the same order as in initSandboxListening, which calls
		 * getSandboxListener while holding sandboxesWithListener.
		 */
		protected void shutDown() throws FileSystemException {
			synchronized (sandboxesWithListener) {
				synchronized(listeners) {
					for (ISandboxListener listener : listeners) {
						try {
							listener.dispose();
						} catch (CoreException e) {
							LoggingHelper.log(e);
						}
					}
					listeners.clear();
				}
				sandboxesWithListener.clear();
			}
		}

		/**
		 * Does nothing if no instance has been created, so shutting down never builds a
		 * SharingManager just to dispose it.
		 */
		public static void conditionalShutDown() throws FileSystemException {
			SharingManager sm = instance;
			if (sm != null)
				sm.shutDown();
		}
		
		/**
		 * Uses 101 ticks: 1 lock, 10 share lookup, 60 forget, 4 per folder share removed from the
		 * listener, 1 end batching and 25 provider deregistration. The update lock is scoped to
		 * the shareable's local path, and a null lock means there is nothing to forget, so the
		 * method returns.
		 */
		public final void forget(final IShareableInternal shareable, final IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 101);

			final AbstractLock lock = CFALockUtil.createAndLockForUpdate(
					shareable.getSandbox().getRoot(), shareable.getLocalPath(), true, progress.newChild(1));
			if (lock == null)
				return;
			final boolean unshare;
			try {
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(shareable.getSandbox().getRoot());
				shareable.getShare(progress.newChild(10));
				// forget reports whether a share was actually removed. Only then are the listener
				// and the repository provider told.
				unshare = cfa.forget(shareable.getLocalPath(), progress.newChild(60));
				if (unshare) {
					/* Tell the sandbox listener to forget the unshared folder paths */
					ILocation cfaRoot = cfa.getRoot();
					final ISandboxListener listener = getSandboxListener(cfaRoot);
					synchronized (sandboxesWithListener) {
						if ((listener != null) && sandboxesWithListener.contains(cfaRoot)) {
							// The cast needs the existing area to be a CopyFileArea. This collects
							// every share path under the forgotten path so that nested shares
							// leave the listener too.
							final Collection<IRelativeLocation> allSharePaths = ((CopyFileArea)cfa).allSharePaths(shareable.getLocalPath());
							List<IRelativeLocation> allShareRoots = new ArrayList<IRelativeLocation>();
							allShareRoots.addAll(allSharePaths);
							
							/* Order from most segments to least segments (longest paths first) so that
							 * all sub-paths are removed prior to their parent.
							 */
							Collections.sort(allShareRoots, new Comparator<IRelativeLocation> (){
								@Override
								public int compare(IRelativeLocation o1, IRelativeLocation o2) {
									return o2.segmentCount() - o1.segmentCount();
								}});

							for (IRelativeLocation location : allShareRoots) {
								IShare localShare = cfa.getShare(location);
								IShareable localShareable = localShare.getShareable();
								ResourceType type = localShareable.getResourceType(progress.newChild(4));
								// Only folder shares are removed from the listener, matching the
								// folder check in the other forget.
								if (type == ResourceType.FOLDER) {
									try {
										listener.removeShare(localShareable.getSandbox().getRoot(), localShare.getPath());
									} catch (CoreException e) {
										LoggingHelper.log(e);
									}
								}
							}
						}
					}
				}
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}

			// The provider is deregistered after the lock has been released, and only when forget
			// reported an unshare.
			if (unshare) {
				final IFileStorage fileStorage = shareable.getFileStorage();
				fileStorage.deregisterRepositoryProvider(progress.newChild(25));
			}
			progress.done();
		}

		/**
		 * Returns false when no copy file area exists at the root, instead of failing.
		 */
		public final boolean isConnectionShared(final ILocation copyFileAreaRoot, final IContextHandle connection, final IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(copyFileAreaRoot, progress.newChild(1));
			if (lock == null) {
				progress.done();
				return false;								
			}
			try {
				final ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot);
				final boolean result = cfa.isConnectionShared(connection);
				progress.worked(98);
				return result;
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
				progress.done();
			}			
		}

		/**
		 * Each call raises this thread's depth by one, so nested calls need the same number of
		 * enableChangeMonitoring calls before monitoring is on again.
		 */
		public final void disableChangeMonitoring() {
			changeMonitoring.set(new Integer((Integer)changeMonitoring.get() + 1));
		}

		
		/**
		 * An enable without a matching disable finds depth 0 and throws IllegalStateException
		 * rather than going negative.
		 */
		public final void enableChangeMonitoring() {
			int level = (Integer)changeMonitoring.get();
			if (level == NONE)
				throw new IllegalStateException();
			changeMonitoring.set(new Integer(level - 1));				
		}

	
		/**
		 * Monitoring is on only when no disable is outstanding on the current thread.
		 */
		public final boolean isChangeMonitoringEnabled() {
			return ((Integer)changeMonitoring.get()) == NONE;
		}

		public final ILocalChangeManager getLocalChangeManager() {
			return LocalChangeManager.getInstance();
		}

		
		public LocalConflictManager getLocalConflictManager()
		{
			return LocalConflictManager.getInstance();
		}

		/**
		 * Returns null for an ignored resource, and otherwise the pending change or
		 * NoOpChange.NO_OP when there is none. Callers can therefore tell "ignored" (null) from
		 * "unchanged" (NO_OP).
		 */
		public final ILocalChange getChange(Shareable shareable, IProgressMonitor progress) throws FileSystemException {
			final SubMonitor monitor = SubMonitor.convert(progress, 2);
			if (shareable.shouldBeIgnored(monitor.newChild(1))) {
				monitor.done();
				return null;
			}
			final ILocalChange pendingChange = LocalChangeManager.getInstance().getPendingChange(shareable, monitor.newChild(1));
			return pendingChange == null ? NoOpChange.NO_OP : pendingChange;
		}

	
		/**
		 * The finally block restores monitoring even when the body throws. Since the counter is
		 * static and per thread, nesting doSilentChange calls on one thread works.
		 */
		public final void doSilentChange(FileSystemRunnable runnable) throws TeamRepositoryException {
			getInstance().disableChangeMonitoring();
			try {
				runnable.run();
			} finally {
				getInstance().enableChangeMonitoring();
			}
		}

		
		/**
		 * Same as the TeamRepositoryException variant, for bodies that throw only
		 * FileSystemException.
		 */
		public final void doSilentChange(FileSystemAccessor runnable) throws FileSystemException {
			getInstance().disableChangeMonitoring();
			try {
				runnable.run();
			} finally {
				getInstance().enableChangeMonitoring();
			}	
		}

		/**
		 * Same as the other variants, for bodies that take a progress monitor; none is reported to.
		 */
		public final void doSilentChange(SilentOperation operation) throws FileSystemException {
			getInstance().disableChangeMonitoring();
			try {
				operation.run(new NullProgressMonitor());
			} finally {
				getInstance().enableChangeMonitoring();
			}
		}

		/**
		 * Like the SilentOperation variant, but the body may throw TeamRepositoryException.
		 */
		public final void doSilentChange(IChange change) throws TeamRepositoryException {
			getInstance().disableChangeMonitoring();
			try {
				change.run(new NullProgressMonitor());
			} finally {
				getInstance().enableChangeMonitoring();
			}
		}
		
		/**
		 * Searches every copy file area under a global update lock, collects every local path
		 * mapped to the versionable, and keeps only the paths whose on-disk resource type matches
		 * it. Areas that cannot be locked are skipped.
		 */
		public final Collection<IShareable> findShareables(IVersionableHandle versionable, final IProgressMonitor monitor) throws FileSystemException {
			if (versionable == null)
				throw new IllegalArgumentException();

			ThreadCheck.checkLongOpsAllowed();
			final List<IShareable> shareables = new ArrayList<IShareable>();
			final Collection<ICopyFileArea> copyFileAreas = ICopyFileAreaManager.instance.getAllCopyFileAreas();
			
			SubMonitor progress = SubMonitor.convert(monitor, copyFileAreas.size());
			for (ICopyFileArea cfa : copyFileAreas) {	
				SubMonitor subProgress = progress.newChild(1);
				subProgress.setWorkRemaining(100);
				
				final AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(cfa.getRoot(), subProgress.newChild(1));
				if (lock != null) {
					try {
						cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot());
						final Collection<IRelativeLocation> paths = cfa.getLocalPathsFor(versionable, progress.newChild(97));
						shareables.addAll(getShareablesForPaths(cfa.getRoot(), paths, versionable, progress.newChild(1)));
					} finally {
						CFALockUtil.endBatching(lock, subProgress.newChild(1));
					}
				}
			}
			progress.done();
			return shareables;
		}


		
		/**
		 * Same as the versionable-only search, but restricted to the given component inside each
		 * copy file area.
		 */
		public final Collection<IShareable> findShareables(IComponentHandle component, IVersionableHandle versionable, final IProgressMonitor monitor) throws FileSystemException {
			if (versionable == null)
				throw new IllegalArgumentException();
			if (component == null)
				throw new IllegalArgumentException();
	
			ThreadCheck.checkLongOpsAllowed();
			final List<IShareable> shareables = new ArrayList<IShareable>();
			final Collection<ICopyFileArea> copyFileAreas = ICopyFileAreaManager.instance.getAllCopyFileAreas();
			
			SubMonitor progress = SubMonitor.convert(monitor, copyFileAreas.size());
			for (ICopyFileArea cfa : copyFileAreas) {
				SubMonitor subProgress = progress.newChild(1);
				subProgress.setWorkRemaining(100);
				final AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(cfa.getRoot(), subProgress.newChild(1));
				if (lock != null) {
					try {
						cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot());
						final Collection<IRelativeLocation> paths = cfa.getLocalPathsFor(component, versionable, subProgress.newChild(97));
						shareables.addAll(getShareablesForPaths(cfa.getRoot(), paths, versionable, progress.newChild(1)));
					} finally {
						CFALockUtil.endBatching(lock, subProgress.newChild(1));
					}
				}
			}
			progress.done();
			return shareables;
		}
		
		
		/**
		 * Keeps a path only when the file storage at that path reports the versionable's resource
		 * type. For example, if the versionable is a folder but a file now sits at the mapped
		 * path, that path is dropped. Each path costs one tick.
		 */
		private List getShareablesForPaths(ILocation copyFileAreaRoot, Collection<IRelativeLocation> paths, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, paths.size());
			List<IShareable> shareables = new ArrayList<IShareable>(paths.size());
			final ResourceType type = ResourceType.getResourceType(item);
			for (IRelativeLocation path : paths) {
				final Shareable shareable = new Shareable(copyFileAreaRoot, path, type);
				IFileStorage storage = shareable.getFileStorage();
				if (storage.getResourceType(progress.newChild(1)) != type)
					continue;
				shareables.add(shareable);
			}
			return shareables;
		}



		/**
		 * With exactly one copy file area, a single mutator gets the whole collection. Otherwise
		 * areas are grouped by storage id and each storage manager is asked once for only its
		 * areas. Example: A and B on id x and C on id y give two mutators, one for [A, B] and one
		 * for [C], in HashMap order. An empty collection yields an empty array.
		 */
		public final IUpdateMutator[] getUpdateMutator(
				IConnection connection,
				Collection<IComponentStateSummary> componentStatesBefore,
				Collection<IComponentStateSummary> componentStatesAfter,
				FileAreaUpdateReport2 updates,
				Collection<IItemUpdateReport> rawUpdates,
				Collection<ICopyFileArea> copyFileAreasToUpdate,
				UpdateDilemmaHandler dilemmaHandler,
				IDownloadListener downloadMonitor) {
			
			if (copyFileAreasToUpdate.size() == 1) {
				ICopyFileArea cfa = copyFileAreasToUpdate.iterator().next();
				IStorageManager stgManager = getStorageManager(cfa.getRoot());
				return new IUpdateMutator[] {stgManager.getUpdateMutator(connection, componentStatesBefore, componentStatesAfter, updates, rawUpdates,
					copyFileAreasToUpdate, dilemmaHandler, downloadMonitor)};
			}
			
			List<IUpdateMutator> mutators = new ArrayList<IUpdateMutator>(2);
			/*
			 * one update mutator per storage type
			 */
			Map<String, List<ICopyFileArea>> storageTypes = new HashMap<String, List<ICopyFileArea>>();
			for (Iterator i = copyFileAreasToUpdate.iterator(); i.hasNext();) {
				ICopyFileArea cfa = (ICopyFileArea) i.next();
				List<ICopyFileArea> cfas = storageTypes.get(cfa.getRoot().getStorageId());
				if (cfas == null) {
					cfas = new ArrayList<ICopyFileArea>();
					storageTypes.put(cfa.getRoot().getStorageId(), cfas);
				}
				cfas.add(cfa);
			}
			for (Iterator i = storageTypes.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, List<ICopyFileArea>> entry = (Map.Entry) i.next();
				mutators.add(getStorageManager(entry.getKey()).getUpdateMutator(connection, componentStatesBefore, componentStatesAfter, 
						updates, rawUpdates,
						entry.getValue(), dilemmaHandler, downloadMonitor));
			}
			return mutators.toArray(new IUpdateMutator[mutators.size()]);
		}


		public final IIgnoreManager getIgnoreManager() {
			return IgnoreManager.getInstance();
		}




	
		/**
		 * Corruption listeners are kept by the copy file area manager, separately from
		 * ICopyFileAreaListener registrations.
		 */
		public void addListener(ICorruptCopyFileAreaListener listener) {
			ICopyFileAreaManager.instance.addCorruptionListener(listener);
		}

		
		public void removeListener(ICorruptCopyFileAreaListener listener) {
			ICopyFileAreaManager.instance.removeCorruptionListener(listener);
		}
		
		
		/**
		 * This class returns no tracking rule; the method is not final, so a contributed subclass
		 * can supply one.
		 */
		public ISchedulingRule getTrackingRule(ILocation path) {
			return null;
		}
		/**
		 * Runs the body directly on the calling thread; the rule argument is not used here.
		 */
		public void runWithinFileSystemLock(IRunnableWithProgress runnableWithProgress, ISchedulingRule IDErule,
				IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			runnableWithProgress.run(monitor);
		}


		/**
		 * Returns one entry per ancestor report, in the same order. When no copy file area exists,
		 * every entry is null. The share list is read under a read lock that is released before
		 * the mapping, so the paths reflect the shares as they were at that moment.
		 */
		public List<IRelativeLocation> getPathRelativeToShares(ILocation copyFileAreaRoot, IContextHandle context, IComponentHandle component, List<List<INameItemPair>> ancestorReports, IProgressMonitor progress) throws FileSystemException {
			final SubMonitor monitor = SubMonitor.convert(progress, 100);
			final List<IRelativeLocation> result = new ArrayList<IRelativeLocation>(ancestorReports.size());

			final AbstractLock lock = CFALockUtil.lockExistingForRead(copyFileAreaRoot, monitor.newChild(1));
			if (lock == null) {
				monitor.done();
				for (List<INameItemPair> requests : ancestorReports)
					result.add(null);
				return result;
			}
			final Collection<IShare> shares;
			try {
				shares = ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot).allShares();
			} finally {
				CFALockUtil.endBatching(lock, monitor.newChild(1));
			}

			/* Only return paths we're sharing for the specified context and component */
			final HashMap<UUID, IRelativeLocation> shareRoots = new HashMap<UUID, IRelativeLocation>();
			for (IShare share : shares) {
				final ISharingDescriptor descriptor = share.getSharingDescriptor();
				if (descriptor.getConnectionHandle().sameItemId(context)) {
					if (descriptor.getComponent().sameItemId(component)) {
						final IRelativeLocation sharePath = share.getPath();
						shareRoots.put(descriptor.getRootVersionable().getItemId(), sharePath);
					}
				}
			}

			// The pairs are walked in order. The first pair whose item is a share root supplies
			// the path, and each later name is appended. Example: pairs (proj, P), (src, S),
			// (Main.java, M) with P shared at projA give projA/src/Main.java. With no matching
			// pair the entry is null.
			for (List<INameItemPair> ancestorReport : ancestorReports) {
				boolean shareRootFound = false;
				IRelativeLocation path = null;

				if (!shareRoots.isEmpty()) {
					for (INameItemPair pair : ancestorReport) {
						/*
						 * Once a share root is found, every following name is appended to its path.
						 */
						if (shareRootFound) {
							path = path.append(pair.getName());
							continue;
						}
						IRelativeLocation sharePath = shareRoots.get(pair.getItem().getItemId());
						if (sharePath != null) {
							shareRootFound = true;
							path = sharePath;
						}
					}
				}
				result.add(path);
			}
			monitor.done();
			return result;
		}
		
		


		
	

		
	

		
		/**
		 * Wraps the expected line delimiter, encoding and properties into FileOptions and
		 * delegates the write to RestoreVersionableOperation.
		 */
		public void restoreFile(IShareable file, InputStream in,
				FileLineDelimiter lineDelimeterExpected,
				String encodingExpected, Map<String, String> properties,
				IVersionableHandle handle, IProgressMonitor monitor)
				throws FileSystemException, IOException {
			RestoreVersionableOperation.restoreFile(file, in, new FileOptions(false, lineDelimeterExpected, encodingExpected, properties), handle, monitor);
		}
		public void restoreFolder(IShareable folder,
				Map<String, String> properties,
				IFolderHandle handle, IProgressMonitor monitor)
				throws FileSystemException {
			RestoreVersionableOperation.restoreFolder(folder, properties, handle, monitor);
		}
		public void restoreLink(IShareable shareable, String target,
				boolean isDirectory, Map<String, String> properties,
				ISymbolicLinkHandle handle, IProgressMonitor monitor)
				throws FileSystemException {
			RestoreVersionableOperation.restoreLink(shareable, target, isDirectory, properties, handle, monitor);
		}

		/**
		 * This class has no IDE work area root and returns null.
		 */
		public ILocation getIDEWorkAreaRoot() {
			return null;
		}

	
		/**
		 * Wraps every known copy file area in a new Sandbox; no locks are taken and nothing on
		 * disk is checked.
		 */
		public Collection<ISandbox> getRegisteredSandboxes() {
			Collection<ICopyFileArea> allCFA = ICopyFileAreaManager.instance.getAllCopyFileAreas();
			Collection<ISandbox> result = new ArrayList<ISandbox> (allCFA.size());
			for (ICopyFileArea cfa : allCFA)
				result.add(new Sandbox(cfa));
			return result;
		}

		public boolean isConnectionShared(IContextHandle connection) throws FileSystemException {
			return ICopyFileAreaManager.instance.isConnectionShared(connection);
		}
		
		
		/**
		 * Returns false when no copy file area exists at the sandbox root. Otherwise the copy file
		 * area answers for the configuration's connection and component.
		 */
		public boolean isConfigurationShared(ISandbox sandbox, final ConfigurationFacade configuration, final IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(sandbox.getRoot(), progress.newChild(1));
			if (lock == null)
				return false;
			try {
				final ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
				return copyFileArea.isConfigurationShared(configuration.getConnectionHandle(), configuration.getComponentHandle(), progress.newChild(98));
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		}

	
		/**
		 * Resolution is left to the storage manager that matches the storage's sandbox root.
		 */
		public final void resolveFileStorage(final FileStorageWrapper storage, final ResourceType resourceTypeHint) {
			ISandbox sandbox = storage.getShareable().getSandbox();
			getStorageManager(sandbox.getRoot()).resolveFileStorage(storage, resourceTypeHint);
		}

		
		/**
		 * Resolves through LocalFileStorage directly instead of the sandbox's storage manager. The
		 * cast requires the Shareable to hand out a FileStorageWrapper.
		 */
		public final IFileStorage getLocalFileStorage(final ISandbox sandbox, final IRelativeLocation localPath, final ResourceType resourceTypeHint) {
			final Shareable shareable = new Shareable(sandbox, localPath, resourceTypeHint);
			final IFileStorage storage = shareable.getFileStorage();
			LocalFileStorage.resolveLocalFileStorage((FileStorageWrapper)storage, resourceTypeHint);
			return storage;
		}

		/**
		 * Variant of forget keyed by versionable. findShareable takes and ends its own update lock
		 * on the same root inside this one. The share is fetched before forgetting so that its
		 * path is still known for the listener. As in the other forget, only folder shares are
		 * removed from the listener, and the provider is deregistered after the lock is released.
		 */
		public void forget(ILocation copyFileAreaRoot, IContextHandle connectionHandle,
				IComponentHandle component, IVersionableHandle item,
				IProgressMonitor progress) throws FileSystemException {
			
			final SubMonitor monitor = SubMonitor.convert(progress, 100);
			final AbstractLock lock = CFALockUtil.createAndLockForUpdate(copyFileAreaRoot, connectionHandle, component, monitor.newChild(1));
			final IShareable shareable;
			final boolean unshared;
			try {
				ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot);
				shareable = findShareable(copyFileAreaRoot, connectionHandle, component, item, monitor.newChild(80));
				final IShare share = shareable != null ? shareable.getShare(monitor.newChild(10)) :  null;
				unshared = copyFileArea.forget(connectionHandle, component, item, monitor);
				if (unshared && shareable != null && shareable.isShare(monitor.newChild(2))) {
					final ISandboxListener listener = getSandboxListener(copyFileAreaRoot);
					synchronized (sandboxesWithListener) {
						if ((listener != null) && sandboxesWithListener.contains(copyFileAreaRoot)) {
							final ResourceType type = shareable.getResourceType(monitor.newChild(1));
							if (type == ResourceType.FOLDER) {
								try {
									listener.removeShare(copyFileAreaRoot, share.getPath());
								} catch (CoreException e) {
									LoggingHelper.log(e);
								}
							}
						}
					}
				}
			} finally {
				CFALockUtil.endBatching(lock, monitor.newChild(1));
			}

			if (unshared && shareable != null) {
				final IFileStorage fileStorage = ((Shareable)shareable).getFileStorage();
				if (fileStorage != null)
					fileStorage.deregisterRepositoryProvider(monitor.newChild(5));				
			}
		}
		

		public int getNumShares(IContextHandle workspace, IComponentHandle component, final IProgressMonitor progress) throws FileSystemException {
			return ICopyFileAreaManager.instance.getNumShares(workspace, component, progress);
		}


		/**
		 * With registered true, returns null unless a copy file area exists (checked with option
		 * 0). With false, a Sandbox is built for any root without checking.
		 */
		public ISandbox getSandbox(ILocation copyFileAreaRoot, boolean registered) {
			if (registered && !ICopyFileAreaManager.instance.copyFileAreaExists(copyFileAreaRoot, 0))
				return null;
			
			return new Sandbox(copyFileAreaRoot);
		}
		
		/**
		 * Wraps each copy file area that the manager reports for the configuration in a new
		 * Sandbox.
		 */
		public Collection<ISandbox> getSandboxes(ConfigurationFacade configuration, IProgressMonitor monitor) throws FileSystemException {
			ArrayList<ISandbox> result = new ArrayList<ISandbox>();
			Collection<ICopyFileArea> copyFileAreas = ICopyFileAreaManager.instance.getCopyFileAreasForConfiguration(configuration, monitor);
			for (ICopyFileArea cfa : copyFileAreas) {
				result.add(new Sandbox(cfa));
			}
			return result;
		}


		/**
		 * Listeners whose init has been attempted; getSandboxListener adds them and shutDown
		 * empties the set.
		 */
		private final Set<ISandboxListener> listeners = 
			Collections.synchronizedSet(new HashSet<ISandboxListener>());
		/**
		 * Sandbox roots currently registered with their storage's listener. Although the set is
		 * synchronized, each check-then-act and each iteration also locks the set object
		 * explicitly.
		 */
		private final Set<ILocation> sandboxesWithListener = 
			Collections.synchronizedSet(new HashSet<ILocation>());
		/**
		 * Serialises enable and disable. The volatile flag is also read without this lock by
		 * isSandboxListeningEnabled and initSandboxListening.
		 */
		private Object sandboxListeningEnabledLock = new Object();
		private volatile boolean sandboxListeningEnabled= false;

		
		/**
		 * Does nothing if listening is already off. The flag is cleared first, so a register that
		 * runs during teardown skips listening. The roots are copied under the set's lock and torn
		 * down afterwards, and listeners get a false event at the end.
		 */
		public void disableSandboxListening(IProgressMonitor monitor) throws FileSystemException {
			synchronized(sandboxListeningEnabledLock) {
				if (!sandboxListeningEnabled)
					return;
				sandboxListeningEnabled= false;
				List<ISandbox> sandboxesToDisableListening= new ArrayList<ISandbox>();
				synchronized (sandboxesWithListener) {
					for (ILocation sandboxLoc : sandboxesWithListener) {
						sandboxesToDisableListening.add(new Sandbox(sandboxLoc));
					}
				}
				disableSandboxListeners(sandboxesToDisableListening, monitor);
				ICopyFileAreaManager.instance.sendSandboxListeningEvent(false);
			}
		}

		
		/**
		 * The flag must be set before the loop, since initSandboxListening returns at once while
		 * it is false. Each known copy file area gets one tick, and a true event is sent when
		 * done.
		 */
		public void enableSandboxListening(IProgressMonitor monitor) throws FileSystemException {
			synchronized (sandboxListeningEnabledLock) {
				if (sandboxListeningEnabled)
					return;
				sandboxListeningEnabled= true;
				Collection<ICopyFileArea> cfas = ICopyFileAreaManager.instance.getAllCopyFileAreas();
				SubMonitor progress = SubMonitor.convert(monitor, cfas.size());
				for (ICopyFileArea cfa : cfas) {
					Sandbox sandbox = new Sandbox(cfa);
					initSandboxListening(sandbox, cfa, progress.newChild(1));
				}

				ICopyFileAreaManager.instance.sendSandboxListeningEvent(true);
			}
		}
		
		
		public boolean isSandboxListeningEnabled() {
			return sandboxListeningEnabled;
		}

		

		/**
		 * With mustExist, a missing copy file area (checked with option 1) is a
		 * FileSystemException; otherwise a missing one is created. Progress is 10 ticks for
		 * creation and 100 for listening, which is a no-op while listening is disabled.
		 */
		public void register(ISandbox sandbox, boolean mustExist, IProgressMonitor monitor)
				throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, 110);
			final ILocation root = sandbox.getRoot();
			if (mustExist && !ICopyFileAreaManager.instance.copyFileAreaExists(root, 1))
				throw new FileSystemException(NLS.bind(Messages.SharingManager_InvalidSandbox, root.toOSString()));					
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(root);
			if (cfa == null)
				cfa = ICopyFileAreaManager.instance.createCopyFileArea(root, progress.newChild(10));
			if (cfa != null) {
				initSandboxListening(sandbox, cfa, progress.newChild(100));
			}
		}


		/**
		 * Does nothing while listening is disabled. Shares are read before the set's lock is
		 * taken, because allShares locks the copy file area. A root that is already watched is
		 * skipped, so repeated registration notifies the listener only once.
		 */
		private void initSandboxListening(ISandbox sandbox, ICopyFileArea cfa, SubMonitor progress) throws FileSystemException {
			if (!sandboxListeningEnabled)
				return;

			IShare[] shares = sandbox.allShares(progress.newChild(1));

			synchronized (sandboxesWithListener) {
				if (sandboxesWithListener.contains(sandbox.getRoot()))
					return;
				ILocation root = sandbox.getRoot();
				final ISandboxListener listener = getSandboxListener(root);

				final IStorageManager stgManager = getStorageManager(root);
				// Sandbox storage is created even when the storage has no listener; only the
				// listener steps below depend on one.
				stgManager.createSandboxStorage(sandbox.getRoot());

				if (listener == null)
					return;

				// The root is recorded before the listener calls. If one of them throws, the
				// CoreException is logged and the root stays recorded.
				sandboxesWithListener.add(root);

				Date lastSandboxListenerEvent = null;
				try {
					lastSandboxListenerEvent = cfa.getLastSandboxListenerEvent();
				} catch (FileSystemException e) {
					// A failure to read the last event date is logged and treated like a missing
					// date.
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, e.getMessage(), e));
				}

				try {
					listener.addSandbox(root);

					for (IShare share : shares) {
						listener.addShare(sandbox.getRoot(), share.getPath());
					}

					// With no recorded previous listener event, the shares are added and a new
					// event date is recorded, but no refresh is computed.
					if (lastSandboxListenerEvent == null) {
						cfa.markSandboxListenerEvent(new Date());
						return;
					}
					// Asks the storage manager which shares may have changed since the last
					// recorded event, then records a new date. Only those shares get an
					// asynchronous refresh that also recomputes known changes.
					IShare[] sharesToRecompute = stgManager.findSharesToRefresh(lastSandboxListenerEvent, shares, progress.newChild(99));
					cfa.markSandboxListenerEvent(new Date());

					/*
					 * Refresh the local changes of shares that may have changed since the last sandbox listener event.
					 */
					if (sharesToRecompute.length > 0)
						LocalChangeManager.getInstance().refreshChangesAsync(sharesToRecompute, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN);

				}  catch (CoreException e) {
					LoggingHelper.log(e);
				}			
			}
		}


		/**
		 * Creates all copy file areas in one call, then starts listening on each. Work is 10 plus
		 * 10 per sandbox; for example, 3 sandboxes give 40.
		 */
		public void register(List<ISandbox> sandboxes, IProgressMonitor progress) throws FileSystemException {
			SubMonitor monitor = SubMonitor.convert(progress, 10 + 10 * sandboxes.size());
			ArrayList<ILocation> paths = new ArrayList<ILocation>(sandboxes.size());
			for (ISandbox sandbox : sandboxes)
				paths.add(sandbox.getRoot());
			ICopyFileAreaManager.instance.createCopyFileAreas(paths, monitor.newChild(10));
			for (ISandbox sandbox : sandboxes) {
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
				initSandboxListening(sandbox, cfa, monitor.newChild(10));
			}
		}

		public void deregister(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
			deregister(sandbox, false, monitor);
		}
		
		/**
		 * When the storage has a listener, its shares are read first. A failure there is logged,
		 * and then only the sandbox itself is removed from the listener. Under the set's lock each
		 * share path and then the sandbox are removed, and the root is dropped from the set. If
		 * the listener throws, the root stays in the set. The copy file area is deregistered last
		 * in every case, deleting its metadata when delete is true.
		 */
		public void deregister(ISandbox sandbox, boolean delete, IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 2);
			
			ILocation cfaRoot = sandbox.getRoot();
			final ISandboxListener listener= getSandboxListener(cfaRoot);
			IShare[] shares= null;
			if (listener != null) {
				try {
					shares= sandbox.allShares(progress.newChild(1));
				} catch (FileSystemException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				}
				synchronized (sandboxesWithListener) {
					if (sandboxesWithListener.contains(cfaRoot)) {
						try {
							if (shares != null) {
								for (IShare share : shares) {
									listener.removeShare(cfaRoot, share.getPath());
								}
							}
							listener.removeSandbox(cfaRoot);
							sandboxesWithListener.remove(cfaRoot);
						} catch (CoreException e) {
							LoggingHelper.log(e);
						}
					}
				}
			}
			ICopyFileAreaManager.instance.deregister(sandbox.getRoot(), delete, progress.newChild(1));
		}

		
		/**
		 * Same as deregister with delete set to true.
		 */
		public void eraseSandboxMetadata(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
			deregister(sandbox, true, monitor);
		}

	
		/**
		 * This class supplies no IDE scheduling rules, so all three variants return null.
		 */
		public ISchedulingRule makeSchedulingRuleForIDE() {
			return null;
		}

		
		public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables) {
			return null;
		}

		
		public ISchedulingRule makeSchedulingRuleForIDE(Collection<IShareable> shareables, RuleKind kind) {
			return null;
		}


		
		/**
		 * known true is passed to copyFileAreaExists as option 0 and false as option 1.
		 */
		public boolean isExistingCopyFileArea(ILocation copyFileAreaRoot, boolean known) {
			final int options = known ? 0 : 1;
			return ICopyFileAreaManager.instance.copyFileAreaExists(copyFileAreaRoot, options);
		}
		
		/**
		 * Synchronized on this instance. The examiner comes from the storage manager that matches
		 * the shareable's full path.
		 */
		public final synchronized IContentExaminer getContentExaminer(IShareable shareable) {
			IStorageManager storageManager = getStorageManager(shareable.getFullPath());
			return storageManager.getContentExaminer(shareable);
		}
		
		
		private final IStorageManager getStorageManager(ILocation location) {
			return getStorageManager(location.getStorageId());
		}


		/**
		 * Loads the managers on first use. An id with no registered manager is an
		 * IllegalStateException rather than a null result.
		 */
		public final IStorageManager getStorageManager(String storageId) {
			loadStorageManagers();
			IStorageManager result = storageManagers.get(storageId);
			if (result == null)
				throw new IllegalStateException("Unsupported storage type " + storageId); //$NON-NLS-1$
			return result;
		}

	
		/**
		 * Read-only view of the loaded ids; the map's key set backs it.
		 */
		public final Set<String> getStorageManagerIds() {
			loadStorageManagers();
			return Collections.unmodifiableSet(storageManagers.keySet());
		}

		/**
		 * Synchronized and guarded by the null check, so the registry is read only once.
		 * Contributions that fail to instantiate are logged and skipped, and a duplicate storageId
		 * throws IllegalStateException out of this method.
		 */
		protected final synchronized void loadStorageManagers() {
			if (storageManagers != null)
				return;
			final IConfigurationElement[] elements = RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_STORAGE_MANAGER); //$NON-NLS-1$
			storageManagers = new HashMap<String, IStorageManager>(elements.length);
			for (IConfigurationElement config : elements) {
				try {
					IStorageManager storageManager = (IStorageManager) config.createExecutableExtension("class"); //$NON-NLS-1$
					String id = config.getAttribute("storageId"); //$NON-NLS-1$
					if (storageManagers.containsKey(id))
						throw new IllegalStateException("Only one of a particular type of storage manager can be registered: " + id); //$NON-NLS-1$
					storageManagers.put(id, storageManager);
				} catch (CoreException e) {
					LoggingHelper.log(e);
				}
			}
			// When no contribution claims this id, the built-in StorageManager singleton is
			// registered under it, so this id always resolves once loading has finished.
			if (storageManagers.get("com.ibm.team.filesystem.hfs") == null) //$NON-NLS-1$
				storageManagers.put("com.ibm.team.filesystem.hfs", StorageManager.getInstance()); //$NON-NLS-1$
		}

		
		/**
		 * The external tool argument is not used; the same default merger is returned.
		 */
		public IFileContentMerger getFileContentMerger(String externalTool) {
			 return getFileContentMerger();
		}
		
		
		/**
		 * Each call returns a new merger that does no merging. Both performAutoMerge variants
		 * return an ERROR status with code 1001 and the SharingManager_0 message, and
		 * convertLineDelimiter leaves the file untouched.
		 */
		public IFileContentMerger getFileContentMerger() {
			return new IFileContentMerger() {

				public IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestorItem, IFileItem proposedItem,
						IShareable shareable, String contentTypeForMerge, Shed backupShed, IProgressMonitor progress)
						throws FileSystemException, IOException, TeamRepositoryException {
					return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", 1001,  //$NON-NLS-1$
							Messages.SharingManager_0, null);
				}

				public void convertLineDelimiter(IShareable shareable, IFileItem proposedItem, FileLineDelimiter lineDelimiter,
					Shed backupShed, IProgressMonitor progress) throws FileSystemException {
					// do nothing
				}

				public IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestorItem,
						IFileItem proposedItem, IFileItem localItem, OutputStream resultStream,
						IPath localPath, String contentTypeId, IProgressMonitor monitor){
					return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", 1001,  //$NON-NLS-1$
							Messages.SharingManager_0, null);
				}
			};
		}


		/**
		 * Asks the manager which copy file areas relate to the connection, using 1 tick, then
		 * resets the remaining work to one per area plus one. Inside each area only shares whose
		 * descriptor is associated with the connection are kept. Areas that cannot be locked are
		 * skipped.
		 */
		public Collection<IShare> getShares(IConnection connection, IProgressMonitor progress) throws FileSystemException {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			
			List<IShare> shares = new ArrayList<IShare>();

			ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			Collection<ICopyFileArea> copyFileAreas = cfaMgr.getCopyFileAreasForConnection(connection, monitor.newChild(1));
			monitor.setWorkRemaining(copyFileAreas.size() + 1);
			for (final ICopyFileArea cfa : copyFileAreas) {
				final AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), monitor.newChild(1));
				if (lock != null) {
					try {
						Collection<IShare> allShares = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot()).allShares();
						for (IShare share : allShares) {
							if (share.getSharingDescriptor().isAssociatedWithConnection(connection))
								shares.add(share);
						}
					} finally {
						CFALockUtil.endBatching(lock, monitor.newChild(1));
					}
				}
			}
			return shares;
		}
		
		/**
		 * Hash key made from a context and component pair. Equality compares item ids, and the
		 * hash XORs the two item ids' hashes. A descriptor's connection handle and a
		 * configuration's context handle therefore meet when their item ids match.
		 */
		private final static class ConfigFinderKey {

			final IContextHandle context;
			final IComponentHandle component;

			public ConfigFinderKey(ISharingDescriptor desc) {
				this.context = desc.getConnectionHandle();
				this.component = desc.getComponent();
			}

			public ConfigFinderKey(ConfigurationFacade config) {
				this.context = config.getContextHandle();
				this.component = config.getComponentHandle();
			}

			@Override
			public boolean equals(Object o) {
				if (o == null)
					return false;
				if (o == this)
					return true;
				if (!(o instanceof ConfigFinderKey))
					return false;
				ConfigFinderKey other = (ConfigFinderKey)o;
				if (!component.sameItemId(other.component))
					return false;
				if (!context.sameItemId(other.context))
					return false;
				return true;
			}

			@Override
			public int hashCode() {
				return component.getItemId().hashCode() ^ context.getItemId().hashCode();
			}
		}

		/**
		 * Helper class to quickly map a share to a configuration by its context and component.
		 */
		private final static class ConfigFinder {

			/**
			 * Sized at twice the number of configurations to limit rehashing. Two configurations
			 * with the same key leave only the later one.
			 */
			private final Map<ConfigFinderKey, ConfigurationFacade> values;

			public ConfigFinder(Collection<ConfigurationFacade> configurations) {
				values = new HashMap<ConfigFinderKey, ConfigurationFacade>(configurations.size() *2);
				for (ConfigurationFacade c : configurations) 
					values.put(new ConfigFinderKey(c), c);
			}

			public ConfigurationFacade findConfig(ISharingDescriptor desc) {
				return values.get(new ConfigFinderKey(desc));
			}
		}
		

		/**
		 * First groups configurations by copy file area root, so an area used by several
		 * configurations is locked and read only once. Each share is then given to the
		 * configuration that matches its context and component. Example: C1 and C2 both in root R
		 * lock R once and split R's shares between them. A configuration with no shares gets no
		 * entry at all, not an empty list.
		 */
		public Map<ConfigurationFacade, Collection<IShare>> getShares(Collection<ConfigurationFacade> configurations, IProgressMonitor progress) throws FileSystemException {
			SubMonitor monitor = SubMonitor.convert(progress, 2 * configurations.size());

			Map<ConfigurationFacade, Collection<IShare>> result = new HashMap<ConfigurationFacade, Collection<IShare>>();
			
			ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			/* compute all the locations */
 			Map<ILocation, Collection<ConfigurationFacade>> configsByLocation = new HashMap<ILocation, Collection<ConfigurationFacade>>();
			for (ConfigurationFacade c : configurations) {
				Collection<ICopyFileArea> copyFileAreas = cfaMgr.getCopyFileAreasForConfiguration(c, monitor.newChild(1));
				for (ICopyFileArea cfa : copyFileAreas) {
					ILocation root = cfa.getRoot();
					Collection<ConfigurationFacade> forThisLocation = configsByLocation.get(root);
					if (forThisLocation == null) {
						forThisLocation = new ArrayList<ConfigurationFacade>();
						configsByLocation.put(root,  forThisLocation);
					}
					forThisLocation.add(c);
				}
			}
			monitor.setWorkRemaining(configsByLocation.size() * 2);
			/* now lock each location and compute the shares */
			for (Map.Entry<ILocation, Collection<ConfigurationFacade>> entry : configsByLocation.entrySet()) {
				ILocation root = entry.getKey();
				Collection<ConfigurationFacade> forThisLocation = entry.getValue();
				ConfigFinder finder = new ConfigFinder(forThisLocation);

				final AbstractLock lock = CFALockUtil.lockExistingForRead(root, monitor.newChild(1));
				if (lock != null) {
					Collection<IShare> allShares;
					try {
						allShares = ICopyFileAreaManager.instance.getExistingCopyFileArea(root).allShares();
					} finally {
						CFALockUtil.endBatching(lock, monitor.newChild(1));
					}
					for (IShare share : allShares) {
						final ISharingDescriptor descriptor = share.getSharingDescriptor();

						/*
						 * If this share belongs to one of our configurations, add it to that configuration's list of shares.
						 */
						ConfigurationFacade c = finder.findConfig(descriptor);
						if (c != null) {
							Collection<IShare> forConfig = result.get(c);
							if (forConfig == null) {
								forConfig = new ArrayList<IShare>();
								result.put(c, forConfig);
							}
							forConfig.add(share);
						}
					}					
				}
			}

			return result;

		}

		
		/**
		 * Keeps only shares whose descriptor matches the configuration's connection handle and
		 * component by item id. Areas that cannot be locked are skipped.
		 */
		public Collection<IShare> getShares(ConfigurationFacade configuration, IProgressMonitor progress) throws FileSystemException {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			
			List<IShare> shares = new ArrayList<IShare>();

			ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			Collection<ICopyFileArea> copyFileAreas = cfaMgr.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1));
			monitor.setWorkRemaining(copyFileAreas.size() * 2);
			for (final ICopyFileArea cfa : copyFileAreas) {
				final AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), monitor.newChild(1));
				if (lock != null) {
					try {
						Collection<IShare> allShares = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot()).allShares();
						for (IShare share : allShares) {
							final ISharingDescriptor descriptor = share.getSharingDescriptor();
							if (descriptor.getConnectionHandle().sameItemId(configuration.getConnectionHandle())
									&& descriptor.getComponent().sameItemId(configuration.getComponentHandle()))
								shares.add(share);
						}
					} finally {
						CFALockUtil.endBatching(lock, monitor.newChild(1));
					}
				}
			}
			return shares;
		}


	
		/**
		 * Returns false when no copy file area exists at the root.
		 */
		public boolean isCorruptedCopyFileArea(final ILocation copyFileAreaRoot, IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(copyFileAreaRoot, progress.newChild(1));
			if (lock == null) {
				return false;								
			}
			try {
				final ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot);
				return copyFileArea.isCorrupted();
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		}


	
		/**
		 * Returns the immutable empty list when no copy file area exists, so callers must not add
		 * to it.
		 */
		public Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(final ILocation copyFileAreaRoot, final IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, 100);
			final AbstractLock lock = CFALockUtil.lockExistingForRead(copyFileAreaRoot, progress.newChild(1));
			if (lock == null) {
				return Collections.EMPTY_LIST;
			}		
			try {
				final ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot);
				return copyFileArea.allLoadedConfigurations(progress.newChild(98));
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		}

	
		/**
		 * Caches per root in the caller's map. A null map disables caching; a miss computes the
		 * value and stores it; a hit returns the stored collection without locking. For example, a
		 * second call for the same root within one operation reads the map only. A null root is
		 * rejected.
		 */
		public Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(ILocation cfaRoot, Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, IProgressMonitor monitor) throws FileSystemException {
			if (cfaRoot == null)
				throw new IllegalArgumentException(Messages.SharingManager_ErrorFetchingConfiguration);			
			final SubMonitor progress = SubMonitor.convert(monitor, 100);

			if (cfaRootToLoadedComponentConfigurations == null)
				return allLoadedConfigurations(cfaRoot, progress.newChild(100));
			
			Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = cfaRootToLoadedComponentConfigurations.get(cfaRoot);
			if (loadedComponentConfigurations == null) {
				loadedComponentConfigurations = allLoadedConfigurations(cfaRoot, progress.newChild(100));
				cfaRootToLoadedComponentConfigurations.put(cfaRoot, loadedComponentConfigurations);
			} else
				progress.done();

			return loadedComponentConfigurations;
		}


		
		/**
		 * Each of these three answers comes from the storage manager that matches the location's
		 * storage id.
		 */
		public final boolean hasEFSSupport(ILocation location) {
			return (getStorageManager(location)).hasEFSSupport();
		}

	
		public IBackupHandler getShed(ISandbox sandbox, BackupDilemmaHandler backupDilemmaHandler) {
			return getStorageManager(sandbox.getRoot()).getBackupHandler(sandbox, backupDilemmaHandler);
		}

		
		public final boolean transformsContentsSet(ISandbox sandbox) {			
			return getStorageManager(sandbox.getRoot()).transformsContentsSet();
		}


		/**
		 * Looks up the listener through getSandboxListener, which initialises it on first sight.
		 * The root does not need to be watched, and nothing happens when the storage has no
		 * listener. endAvoidSandboxListening is the matching call.
		 */
		public void beginAvoidSandboxListening(ISandbox sandbox, IComponentHandle component) {
			ILocation cfaRoot = sandbox.getRoot();
			final ISandboxListener listener = getSandboxListener(cfaRoot);
			if (listener != null)
				listener.beginAvoidNotify(cfaRoot, component);
		}

	
		public void endAvoidSandboxListening(ISandbox sandbox, IComponentHandle component) {
			ILocation cfaRoot = sandbox.getRoot();
			final ISandboxListener listener = getSandboxListener(cfaRoot);
			if (listener != null)
				listener.endAvoidNotify(cfaRoot, component);
		}


		/*
		 * Asks the sandbox listener to track the share, if the share's sandbox has a listener.
		 */
		public void remindSandboxListener(IShare share) {
			// The watched-root check and addShare run under the set's lock, so the share is not
			// added for a root that deregister is removing.
			synchronized (sandboxesWithListener) {
				ILocation sandboxRoot = share.getSandbox().getRoot();
				if (!sandboxesWithListener.contains(sandboxRoot))
					return;
				final ISandboxListener listener = getSandboxListener(sandboxRoot);
				if ((listener != null)) {
					try {
						listener.addShare(sandboxRoot, share.getPath());
					} catch (CoreException e) {
						LoggingHelper.log(e);
					}
				}
			}			
		}

		
		/**
		 * A single contains call on the synchronized set, so no explicit lock is needed.
		 */
		public boolean hasSandboxListener(ISandbox sandbox) {
			ILocation sandboxRoot = sandbox.getRoot();
			return sandboxesWithListener.contains(sandboxRoot);
		}

		
		/**
		 * Only checks whether the storage manager offers a listener; the listener is not
		 * initialised here.
		 */
		public boolean canSupportSandboxListener(ISandbox sandbox) {
			IStorageManager stgManager = getStorageManager(sandbox.getRoot());
			if (stgManager.getSandboxListener() != null)
				return true;
			return false;
		}
		
		
		/**
		 * Takes the listener straight from the storage manager, so no init happens. For each
		 * sandbox, its share paths and then the sandbox are removed, and the root is dropped from
		 * the set. A CoreException is logged and the loop moves on, but a FileSystemException from
		 * allShares leaves the method. Each sandbox is budgeted 2 ticks, of which the share read
		 * uses 1.
		 */
		private void disableSandboxListeners(Collection<ISandbox> sandboxes, IProgressMonitor monitor) throws FileSystemException {
			final SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size() * 2);

			for (ISandbox sandbox : sandboxes) {
				ILocation cfaRoot = sandbox.getRoot();
				IStorageManager mgr = getStorageManager(cfaRoot);
				ISandboxListener listener = mgr.getSandboxListener();
				try {
					if (listener != null) {
						IShare[] shares = sandbox.allShares(progress.newChild(1));
						synchronized(sandboxesWithListener) {
							for (IShare share : shares) {
								listener.removeShare(cfaRoot, share.getPath());
							}
							listener.removeSandbox(cfaRoot);
							sandboxesWithListener.remove(cfaRoot);
						}
					}
				} catch (CoreException e) {
					LoggingHelper.log(e);
				}
			}
		}


		
		/**
		 * All three arguments are required. Each copy file area is searched under a global update
		 * lock, and one UnmodifiedInfo is returned for every area holding item info for the
		 * versionable in that context and component. Areas that cannot be locked or have no info
		 * add nothing.
		 */
		public Collection<IUnmodifiedInfo> findUnmodifiedInfoFor(
				IContextHandle ctx, IComponentHandle component,
				IVersionableHandle versionable, IProgressMonitor progress) throws FileSystemException {
			if (ctx == null) throw new IllegalArgumentException();
			if (component  == null) throw new IllegalArgumentException();
			if (versionable == null) throw new IllegalArgumentException();

			ThreadCheck.checkLongOpsAllowed();			
			final Collection<ICopyFileArea> copyFileAreas = ICopyFileAreaManager.instance.getAllCopyFileAreas();
			List<IUnmodifiedInfo> toReturn = new ArrayList<IUnmodifiedInfo>(copyFileAreas.size());
			
			SubMonitor monitor = SubMonitor.convert(progress, copyFileAreas.size() * 3);
			for (ICopyFileArea cfa : copyFileAreas) {
				final AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(cfa.getRoot(), monitor.newChild(1));
				if (lock != null) {
					try {
						cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfa.getRoot());
						InverseFileItemInfo info = cfa.getItemInfo(versionable, component, ctx, false);
						if (info != null)
							toReturn.add(new UnmodifiedInfo(new Sandbox(cfa), ctx, component, info));
					} finally {
						CFALockUtil.endBatching(lock, monitor.newChild(1));
					}
				}
			}
			monitor.done();
			return toReturn;
		}

		
		/**
		 * Takes one of two routes over 4 ticks. If the parent is in no share, the child path
		 * itself may be a share root, and that share's root versionable is looked up. Otherwise
		 * the parent's remote is found, the child is looked up by name in the parent's item info,
		 * and the child's info is returned. A missing share, remote, copy file area, lock or child
		 * gives null.
		 */
		public IUnmodifiedInfo findUnmodifiedInfoForChild(IShareable parent, String childName, IProgressMonitor progress) throws FileSystemException {
			ThreadCheck.checkLongOpsAllowed();			
			SubMonitor mon = SubMonitor.convert(progress, NLS.bind("Finding metadata for {0}", childName), 4); //$NON-NLS-1$
			IShare share = parent.getShare(mon.newChild(1)); // the share the parent belongs to
			if (share == null) {
				// the child itself may be the root of a share
				Shareable childShareable = findShareable(parent.getSandbox(), parent.getLocalPath().append(childName), ResourceType.FILE);
				share = childShareable.getShare(null);
				if (share == null)
					return null;
				ISharingDescriptor desc = share.getSharingDescriptor();
				IComponentHandle comp = desc.getComponent();
				IContextHandle ctx = desc.getConnectionHandle();
				IVersionableHandle rootVersionable = desc.getRootVersionable();				
				if (rootVersionable == null)
					return null;
				
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(share.getFullPath());
				if (cfa == null)
					return null;

				final AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(cfa.getRoot(), mon.newChild(1));
				if (lock == null)
					return null;

				try {
					final InverseFileItemInfo parentInfo = cfa.getItemInfo(rootVersionable, comp, ctx, false);
					return new UnmodifiedInfo(new Sandbox(cfa), ctx, comp, parentInfo);
				} finally {
					CFALockUtil.endBatching(lock, mon.newChild(1));
				}

			}

			// From here the parent is known to be inside a share, whose descriptor supplies the
			// component and context for the item info lookups.
			ISharingDescriptor desc = share.getSharingDescriptor();
			IComponentHandle comp = desc.getComponent();
			IContextHandle ctx = desc.getConnectionHandle();

			IVersionableHandle parentRemote = parent.getRemote(mon.newChild(1));
			if (parentRemote == null)
				return null;
			
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(share.getShareable().getFullPath());
			if (cfa == null)
				return null;

			{
				final AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(cfa.getRoot(), mon.newChild(1));
				if (lock == null)
					return null;
				
				try {
					final InverseFileItemInfo parentInfo = cfa.getItemInfo(parentRemote, comp, ctx, false);
					if (parentInfo == null)
						return null;
					// The child is found by name in the parent's recorded info, not on disk, so a
					// child that exists only locally gives null.
					final IVersionableHandle childVersionable = parentInfo.getRemoteChild(childName);
					if (childVersionable == null)
						return null;

					final InverseFileItemInfo childInfo = cfa.getItemInfo(childVersionable, comp, ctx, false);
					return new UnmodifiedInfo(new Sandbox(cfa), ctx, comp, childInfo);
				} finally {
					CFALockUtil.endBatching(lock, mon.newChild(1));
				}
			}
		}
}
