/*
 * Decides whether shareables are ignored by reading the .jazzignore files in the folders along
 * each path, where the file in a path's top-level folder acts as the global file, and edits those
 * files when rules are added or removed. Loaded files sit in an LRU cache keyed by sandbox root
 * plus folder path, with fileAges recording each file's last-modified stamp and size so changed
 * files can be found and reloaded. Edits hold the sandbox tracking rule and put the file into
 * modifiedFiles while it is written. They then update the cache, refresh local changes and queue
 * IgnoreEvents. Share add and remove events resize the cache, and the shouldInvalidateCache flag,
 * guarded by the files lock, tells testers when cached ignore results must be recomputed.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IFileStorageVisitor;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.IgnoreFileAgeDBHM;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.client.internal.utils.LRUCache;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * An ignore provider that uses the <code>.jazzignore</code> mechanism
 * 
 * 
 * The ignore folder cache has a limit of 4* the number of active shares, or 150, whichever is larger.  
 * 
 * @noimplement
 */
public class DefaultIgnoreProvider extends IgnoreProvider implements ICopyFileAreaListener {

	/**
	 * Copy parameter read by createCopyInternal: a non-null result from useFilesystemAbstraction
	 * becomes the new provider's filesystem in place of a clone of the current one, and assertions
	 * reject two parameters that both supply one.
	 */
	public interface IDefaultIgnoreProviderCopyReason extends IIgnoreManager.ICopyParameter {
		/**
		 * Include this interface in your copy parameters if you want to provide a new way of accessing the .jazzignore files
		 * @param original The current IFilesystemAbstraction 
		 * @return The IFilesystemAbstraction to use, or null if you don't care.
		 */
		public IFilesystemAbstraction useFilesystemAbstraction(IFilesystemAbstraction original);
	}
	
	/**
	 * Callback for visitIgnoreFilesOnPath, which calls it once per ancestor folder, from the
	 * top-level folder down, until it returns false.
	 */
	private interface IIgnorePathVisitor {
		/**
		 * Visits ignore files on the path leading to a shareable
		 * @param onBehalfOf The shareable being tested
		 * @param ignoreFile The nearest ignoreFile to search.
		 * @param subMonitor progress monitor
		 * @return True if the iteration should continue, false otherwise.
		 */
		boolean visitIgnoreFiles(IShareable onBehalfOf, JazzIgnoreFile ignoreFile, SubMonitor subMonitor);
	}

	/**
	 * Receives the rule set of each ignore file that accept finds, plus the global file's rules
	 * when a root's walk met no global file.
	 */
	public interface IIgnoreVisitor {
		void visit(Collection<IgnoreRule> rules);
	}

	/**
	 * This object encapsulates all the fs operations.  By default it will be a pass-through.
	 */
	public interface IFilesystemAbstraction extends Cloneable {
		/**
		 * Returned by PassThroughFilesystemAbstraction.lastModified when the storage throws, and
		 * then stored in fileAges like any real stamp.
		 */
		static final IgnoreFileAgeDBHM.DateStamp NULL_MOD = new IgnoreFileAgeDBHM.DateStamp(0,-1);
		/**
		 * Returned by size when the storage reports -1, so an unknown size is still recorded and
		 * compared as a value.
		 */
		static final long NULL_SIZE = -2; 
		boolean exists(IShareable file, IProgressMonitor progress) throws FileSystemException;
		InputStream read(IShareable file, IProgressMonitor progress) throws FileSystemException, IgnoreFileLoader.FileInaccessibleException;
		void write(IShareable file, InputStream in, IProgressMonitor progress) throws FileSystemException;
		IgnoreFileAgeDBHM.DateStamp lastModified(IShareable file);
		long size(IShareable file, IProgressMonitor progress) throws FileSystemException;
		/** @return A clean copy of this object with all state removed. */
		Object clone();
	}
	
	/**
	 * Goes straight to the shareable's file storage. Every method casts to Shareable, so it only
	 * works with Shareable instances. It holds no state, so clone just builds a fresh instance.
	 */
	public static class PassThroughFilesystemAbstraction implements IFilesystemAbstraction {

		public boolean exists(IShareable file, IProgressMonitor progress) throws FileSystemException {
			return file.exists(progress);
		}

		/**
		 * The monitor has two ticks, one for the existence check and one for the read; a missing
		 * file yields null rather than an exception.
		 */
		public InputStream read(final IShareable file, IProgressMonitor progress) throws FileSystemException, IgnoreFileLoader.FileInaccessibleException {
			SubMonitor monitor = SubMonitor.convert(progress, 2);
			// One-element array so the anonymous IChange can hand the opened stream back to this
			// method.
			final InputStream[] stream = new InputStream[]{null};
			try {
				if(file.exists(monitor.newChild(1))) { 
					
					// The read runs inside SharingManager.doSilentChange, and any
					// TeamRepositoryException from it, including the wrapped FileSystemException
					// below, reaches the caller as FileInaccessibleException.
					SharingManager.getInstance().doSilentChange(new SharingManager.IChange() {
						
						public void run(IProgressMonitor progress) throws TeamRepositoryException {
							try {
								stream[0] = ((Shareable)file).getFileStorage().getContents(new FileOptions(true, (Shareable)file, monitor.newChild(1)));
							} catch (FileSystemException e) {
								throw new TeamRepositoryException(e);
							}
						}
					});
				}
			} catch (TeamRepositoryException e) {
				throw new IgnoreFileLoader.FileInaccessibleException();
			}
			
			return stream[0];
		}

		/**
		 * Existing files are overwritten through setContents and missing ones are created, so one
		 * call covers both first-time creation and later edits.
		 */
		public void write(IShareable file, InputStream in, IProgressMonitor progress) throws FileSystemException {
			IFileStorage store = ((Shareable)file).getFileStorage();
			final SubMonitor monitor = SubMonitor.convert(progress, 100);
			IFileOptions options = new FileOptions(false, (Shareable)file, monitor.newChild(1));
			if(file.exists(monitor.newChild(1))) {
				store.setContents(options, in, new Shed(null), monitor.newChild(99));
			} else {
				store.create(options, in, progress);
			}
		}

		/**
		 * Never throws: a storage failure becomes NULL_MOD, so fileAges comparisons still get a
		 * value.
		 */
		public IgnoreFileAgeDBHM.DateStamp lastModified(IShareable file) {
			try {
				return new IgnoreFileAgeDBHM.DateStamp( ((Shareable) file).getFileStorage());
			} catch (FileSystemException e) {
				return NULL_MOD;
			}
		}

		/**
		 * Change monitoring is re-enabled in the finally block, so it is restored even when
		 * getSize throws.
		 */
		public long size(IShareable file, IProgressMonitor progress) throws FileSystemException {
			try 
			{
				SharingManager.getInstance().disableChangeMonitoring(); //  We must do this or we'll get called back by us.
				long size = ((Shareable) file).getFileStorage().getSize(progress);
				if(size != -1)
				{
					return size;
				}
			} finally {
				SharingManager.getInstance().enableChangeMonitoring();
			}
			return NULL_SIZE;
		}

		@Override
		public Object clone() {
			return new PassThroughFilesystemAbstraction();
		}
	}

	/**
	 * Casts to Shareable, so the argument must be one; the result is null for a shareable with no
	 * parent.
	 */
	private IShareable getParentFor(IShareable shareable) {
		return ((Shareable)shareable).getParent();
	}
	
	public static final String EVENT_EXTERNAL_CHANGE = "external_change";
	private static final List CATEGORY_EXTERNAL_CHANGE = Collections.singletonList(EVENT_EXTERNAL_CHANGE);
	public static final double FILE_CACHE_RATIO = 4; // we'll allocate 4 per share
	private static final int FILE_CACHE_MIN = 150; // lowest allocation limit on the cache
	/**
	 * Share count assumed until the constructor's job counts the real shares, which gives an
	 * initial cache limit of 300 * 4 = 1200 folders.
	 */
	private static final int FILE_CACHE_NO_DEFAULT_CFA = 300;
	/**
	 * Maps (sandbox root, folder path) to that folder's parsed ignore file. A present key with a
	 * null value records that the folder has no ignore file, so containsKey and get must both be
	 * checked. Its monitor also guards shareCount, fileAges and shouldInvalidateCache.
	 */
	private final LRUCache<PathPair, JazzIgnoreFile> files;
	/**
	 * Current share count estimate that drives the cache limit, changed only by updateSize.
	 */
	private int shareCount;
	/**
	 * Per-folder stamp and size of the ignore file as last cached, used by shouldReload to spot
	 * files changed on disk.
	 */
	private IgnoreFileAgeDBHM fileAges = new IgnoreFileAgeDBHM();
	/**
	 * Read by the tester's shouldInvalidateCache and cleared by its cacheInvalidated, always under
	 * the files lock.
	 */
	private boolean shouldInvalidateCache = false; // set when cached ignore results have to be recomputed
	/**
	 * Source of exists, lastModified and size for the ignore files, and passed to the loader by
	 * accept; copies of the provider get their own through createCopyInternal.
	 */
	private IFilesystemAbstraction filesystem;
	public static final String IGNORE_FILE_NAME = ".jazzignore";
	
	
	/**
	 * Returns the default ignore provider 
	 * @param progress progress monitor
	 * @return The default ignoreprovider.
	 */
	public static DefaultIgnoreProvider getDefault(IProgressMonitor progress) {
		// Looks up the provider registered under "default" with the ignore manager and casts it,
		// so it fails if another provider type is registered there.
		return (DefaultIgnoreProvider) SharingManager.getInstance().getIgnoreManager().getIgnoreProvider("default", progress);
	}
	
	public DefaultIgnoreProvider() {
		this(new PassThroughFilesystemAbstraction());
	}
	
	/**
	 * The cache starts sized for FILE_CACHE_NO_DEFAULT_CFA shares, and the job then applies the
	 * difference to the real count. The difference is computed under the lock from the current
	 * shareCount, so share events handled while the job ran are kept. Example: 10 real shares give
	 * sizeChange 10 - 300 = -290, then shareCount 10 and limit max(150, 40) = 150.
	 */
	public DefaultIgnoreProvider(final IFilesystemAbstraction fs) {
		this.filesystem = fs;
		final SharingManager sm = SharingManager.getInstance();
		shareCount = FILE_CACHE_NO_DEFAULT_CFA;
		sm.addListener(this);
		files = new LRUCache<PathPair, JazzIgnoreFile>(computeFileCacheSize(shareCount));
		final Object lock = files;
		// calculate the real share count asynchronously
		final Job setSize = new Job(Messages.DefaultIgnoreProvider_2) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// If counting shares fails, the job gives up and the initial estimate stays in
					// force.
					final int numShares = sm.allShares(monitor).length;
					synchronized (lock) {
						final int sizeChange = numShares - shareCount;
						updateSize(sizeChange, null);
					}
				} catch (FileSystemException e) {
					// Give up - this job is not essential
				}
				return Status.OK_STATUS;
			}
		};
		setSize.schedule();
	}
	
	/**
	 * Adds one per share-added event and subtracts one per share-removed event, collecting the
	 * removed share paths. A net change of zero returns before updateSize runs, so no cache
	 * entries are purged for that batch.
	 */
	public void change(ICopyFileAreaEvent events[]) {
		int sizeChange = 0;
		List<IRelativeLocation> removed = null;
		for (ICopyFileAreaEvent event : events) {
			switch(event.getReason())
			{
			case 1: // share added
				sizeChange++;
				break;
			case 2: // share removed
				if(removed == null) removed = new LinkedList<IRelativeLocation>();
				removed.add(event.getPath());
				sizeChange--;
				break;
			}
		}
		// we only care about the size of this so no need to synchronize.
		if(sizeChange == 0) return;
		updateSize(sizeChange, removed);
	}

	/**
	 * Applies the share delta, resets the cache limit and drops every cached folder whose inner
	 * path lies under a removed share path. Keys are matched on inner path only, whatever their
	 * sandbox root. Any removal also sets shouldInvalidateCache so testers recompute.
	 */
	void updateSize(final int sizeChange, List<IRelativeLocation> removed) {
		synchronized(files) {
			shareCount = shareCount + sizeChange;
			final int desiredCacheSize = computeFileCacheSize(shareCount);
			files.setSpaceLimit(desiredCacheSize);
			// Update the cache
			if(removed != null) {
				for (IRelativeLocation removedSharePath : removed) {
					Iterator<PathPair> keys = files.keys();
					while (keys.hasNext()) {
						final IRelativeLocation key = keys.next().getInnerPath();
						if(removedSharePath.isPrefixOf(key)) {
							keys.remove();
						}
					}
				}
				shouldInvalidateCache = true;
			}
		}
	}

	/**
	 * Example: 20 shares give 20 * 4 = 80, which is raised to the 150 minimum, while 50 shares
	 * give 200.
	 */
	private static int computeFileCacheSize(int shareCount) {
		final int desiredCacheSize = (int)Math.max(FILE_CACHE_MIN, shareCount * FILE_CACHE_RATIO);
		return desiredCacheSize;
	}
	
	/**
	 * A global rule goes in the top-level folder's .jazzignore as a recursive rule; a local rule
	 * goes in the parent folder's .jazzignore. Both use the item's own name as the pattern.
	 * Example: /proj/src/bin ignored locally adds pattern "bin" to /proj/src/.jazzignore.
	 */
	public IgnoreRule getIgnoreRuleFor(IShareable toIgnore, boolean isGlobal) {
		final IRelativeLocation path = toIgnore.getLocalPath();
		final String lastSegment = path.getName();
		if(isGlobal) {
			return new RecursiveIgnoreRule(getGlobalIgnoreShareable(toIgnore), this, lastSegment, false, false);
		} else {
			return new LocalIgnoreRule(getIgnoreShareableForFolder(toIgnore.getSandbox(), path.getParent()), this, lastSegment, false, false);
		}
	}

	/**
	 * Duplicate installation points collapse through the HashSet, so each distinct point gets one
	 * rule in its own folder's .jazzignore, not its parent's. The result follows HashSet iteration
	 * order.
	 */
	public List<IgnoreRule> getIgnoreRulesFor(String name, List<? extends IShareable> installationPoints, boolean isGlobal) {
		// first remove duplicates
		final HashSet roots = new HashSet();
		for(IShareable shareable : installationPoints) {
			roots.add(shareable);
		}
		// now create a rule for each one
		final List<IgnoreRule> rules = new ArrayList<IgnoreRule>(roots.size());
		for(Iterator i = roots.iterator(); i.hasNext(); ) {
			final IShareable root = (IShareable) i.next();
			IgnoreRule rule = null;
			if(isGlobal) {
				rule = new RecursiveIgnoreRule(getIgnoreShareableForFolder(root.getSandbox(), root.getLocalPath()), this, name, false, false);
			} else {
				rule = new LocalIgnoreRule(getIgnoreShareableForFolder(root.getSandbox(), root.getLocalPath()), this, name, false, false);
			}
			rules.add(rule);
		}
		return rules;
	}

	/**
	 * Fails with FileSystemException when the shareable is outside a share, has no parent or
	 * cannot be ignored. Otherwise it adds a local rule to the parent folder's file, which takes
	 * 98 of the 100 ticks.
	 */
	public IIgnoreRule ignore(IShareable shareable, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IShare share = shareable.getShare(monitor.newChild(1));
		if(share == null) throw new FileSystemException(Messages.DefaultIgnoreProvider_3 + shareable.getLocalPath().toString());
		final IShareable parent = getParentFor(shareable);
		if(parent == null) throw new FileSystemException(NLS.bind(Messages.DefaultIgnoreProvider_4, shareable.getLocalPath()
				.toString()));
		if(!canIgnore(shareable, monitor.newChild(1))) throw new FileSystemException(NLS.bind(Messages.DefaultIgnoreProvider_5, 
				shareable.getLocalPath().toString()));
		IgnoreRule rule = getIgnoreRuleFor(shareable, false);  
		addIgnoreRule(rule, monitor.newChild(98));
		return rule;
	}

	/**
	 * Only a direct reason can be undone: a missing or inherited reason throws, and otherwise each
	 * of the reason's rules is removed from its file, one tick each.
	 */
	public void unignore(IShareable shareable, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress);
		try {
			final IIgnoreManager.IIgnoreReason reason = getIgnoreManager().findIgnoreReasons(shareable, progress); 
			if(reason == null) {
				throw new FileSystemException(NLS.bind(Messages.DefaultIgnoreProvider_6, shareable.getLocalPath())); //Return an error
			}
			// if this is inherited complain
			if(reason.inherited()) throw new FileSystemException(NLS.bind(Messages.DefaultIgnoreProvider_7, shareable.getLocalPath())); //Return an error
			monitor.setWorkRemaining(reason.getRules().size());
			for (IIgnoreRule externalRule : reason.getRules()) {
				IgnoreRule rule = (IgnoreRule) externalRule;
				removeIgnoreRule(rule, monitor.newChild(1));
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns false for items outside a share, for single-segment paths such as a top-level
	 * folder, and for items already ignored.
	 */
	public boolean canIgnore(IShareable shareable, IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, 2);
		// Actionable items
		if(shareable.getShare(monitor.newChild(1)) == null) return false;
		final IRelativeLocation path = shareable.getLocalPath();
		if(path.segmentCount() <= 1) return false;
		if(getIgnoreManager().shouldBeIgnored(shareable, monitor.newChild(1))) return false;
		return true;
	}

	/**
	 * Walks each root's storage to unlimited depth and hands the rules of every loaded .jazzignore
	 * to the visitor. Load failures are collected and thrown together after all roots, and
	 * inaccessible files are skipped. Each root gets 10 ticks, 9 for the walk and 1 for the
	 * global-file fallback.
	 */
	public void accept(Collection<IShareable> roots, IIgnoreVisitor visitor, IFilesystemAbstraction fs, IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, roots.size() *10);
		final MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 4, Messages.DefaultIgnoreProvider_8, null);
		final IFilesystemAbstraction filesystem = fs == null ? this.filesystem : fs;
		for (final IShareable root : roots) {
			// Per-root flag held in an array so the anonymous storage visitor can set it.
			final boolean[] visitedGlobalIgnoreFile = new boolean[]{false};
			((Shareable)root).getFileStorage().accept(new IFileStorageVisitor() {
				public boolean visit(IFileStorage visited, IProgressMonitor progress) {
					JazzIgnoreFile file = null;
					if(IGNORE_FILE_NAME.equals(visited.getName())) {
						try {
							file = IgnoreFileLoader.getInstance().load(filesystem, DefaultIgnoreProvider.this, visited.getShareable(), false, progress);
						} catch (FileSystemException e) {
							multi.add(FileSystemStatusUtil.getStatusFor(e));
							return true;
						} catch (IgnoreFileLoader.FileInaccessibleException e) {
							// the file wasn't available.  Not a problem.
							return true;
						}
						if(file == null) return true;
						if(file.isGlobal()) visitedGlobalIgnoreFile[0] = true;
						visitor.visit(file.getRules());
					}
					return true;
				}
			}, Integer.MAX_VALUE, monitor.newChild(9));
			// When the walk met no global file, the top-level folder's file from
			// getGlobalIgnoreFile is visited instead, so global rules are still reported.
			if(!visitedGlobalIgnoreFile[0]) {
				visitor.visit(getGlobalIgnoreFile(root, monitor.newChild(1)).getRules());
			}
		}
		if(multi.getChildren().length > 0) throw new FileSystemStatusException(multi);
	}

	/**
	 * Does nothing if the rule's folder has no ignore file. The cache is updated before
	 * stopModifyingFile unmarks the file, so the ignoreFilesChanged call it makes finds fileAges
	 * already holding the rewritten file's stamp and size.
	 */
	private void removeRule(IIgnoreRule passedRule, IProgressMonitor progress) throws FileSystemException {
		if((passedRule instanceof IgnoreRule) == false) throw new IllegalArgumentException(NLS.bind(Messages.DefaultIgnoreProvider_9, passedRule.getClass().getSimpleName()));
		IgnoreRule rule = (IgnoreRule) passedRule;
		final SubMonitor monitor = SubMonitor.convert(progress, Messages.DefaultIgnoreProvider_REMOVING_ITEM_FROM_FILE, 5);
		final JazzIgnoreFile file = getIgnoreFileForFolder(rule.getFile().getSandbox(), rule.getRootShareableLocalPath(), false, monitor.newChild(1));
		if(file == null) return;
		monitor.setTaskName(NLS.bind(Messages.DefaultIgnoreProvider_REMOVING_ITEM_FROM_FILE_WITH_NAME, file.getFile()
				.getLocalPath().toString()));
		// Tracking rule of the file's sandbox, taken so edits to ignore files in the same sandbox
		// do not overlap.
		final ISchedulingRule sr = findSchedulingRuleFor(rule.getFile(), monitor.newChild(1));
		try {
			Job.getJobManager().beginRule(sr, monitor.newChild(1));
			startModifyingFile(rule.getFile());
			try {
				JazzIgnoreFile newFile = file.removeRules(Collections.singleton(rule), monitor.newChild(1));
				updateCacheFor(new PathPair(rule), newFile);
			} finally {
				stopModifyingFile(rule.getFile(), monitor.newChild(1));
			}
		} finally {
			Job.getJobManager().endRule(sr);
			monitor.done();
		}
	}
	
	@Override
	public IIgnoreTester getTester(IShareable shareable) {
		return new DefaultIgnoreTester(shareable);
	}
	
	/**
	 * Holds no state of its own: the shareable passed in is unused and every method works on the
	 * provider's cache and flag.
	 */
	private class DefaultIgnoreTester implements IIgnoreTester {
		public DefaultIgnoreTester(IShareable shareable) {
			
		}
		/**
		 * Returns true at once while the provider flag is set. Otherwise it asks each ignore file
		 * on the path whether it is stale, evicts stale ones from the cache and reports their
		 * shareables to the ignore manager. An error from isStale is logged and stops the walk,
		 * but stale files found before it are still reported.
		 */
		public boolean shouldInvalidateCache(IShareable shareable, IProgressMonitor monitor) {
			synchronized(files) {
				if(shouldInvalidateCache) return true;
			}
			final List[] changedIgnoreFiles = new List[]{null};
			IIgnorePathVisitor v = new IIgnorePathVisitor() {
				public boolean visitIgnoreFiles(IShareable onBehalfOf, JazzIgnoreFile ignoreFile, SubMonitor subMonitor) {
					boolean isStale;
					try {
						isStale = ignoreFile.isStale(subMonitor);
					} catch (FileSystemException e) {
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
						// there's been an issue getting ignore stale file information
						// bail.  Can't render judgment.
						return false;
					}
					if (isStale) {
						// Same (sandbox root, folder) key that getIgnoreFileForFolder stores
						// under, so the eviction hits the cached copy.
						final PathPair path = new PathPair(onBehalfOf.getSandbox().getRoot(), ignoreFile.getRootPath());
						synchronized(files) {
							files.removeKey(path);
						}
						if(changedIgnoreFiles[0] == null) changedIgnoreFiles[0] = new ArrayList();
						changedIgnoreFiles[0].add(ignoreFile.getFile());
					}
					return true;
				}
			};
			visitIgnoreFilesOnPath(shareable, shareable.getLocalPath(), v, true, monitor);
			if(changedIgnoreFiles[0] == null) return false;
			// At least one ignore file was found to be stale; notify the ignore manager.
			SharingManager.getInstance().getIgnoreManager()
				.ignoreFilesChanged(changedIgnoreFiles[0]);
			return true;
		}
		/**
		 * Clears the flag that shouldInvalidateCache reports, under the same lock that sets it.
		 */
		public void cacheInvalidated(IShareable shareable) {
			synchronized(files) {
				shouldInvalidateCache = false;
			}
		}
		/**
		 * Paths of fewer than two segments are never ignored. Recursive rules apply from any
		 * ancestor's file, local rules only from the direct parent's file, and the walk stops at
		 * the first match. Example: /p/a/b visits /p and /p/a; a local rule in /p/.jazzignore
		 * matches only direct children of /p.
		 */
		public boolean shouldBeIgnored(IShareable shareable, final IRelativeLocation path, IProgressMonitor progress) {
			final int segmentCount = path.segmentCount();
			if(segmentCount < 2) return false;
			final boolean[] result = new boolean[] {false};
			IIgnorePathVisitor v = new IIgnorePathVisitor() {
				public boolean visitIgnoreFiles(IShareable onBehalfOf, JazzIgnoreFile ignoreFile, SubMonitor mon) {
					// The parent folder's path is one segment shorter than the tested path, which
					// is how local rules are limited to direct children.
					boolean isCurrentDir = ignoreFile.getRootPath().segmentCount() == segmentCount-1;
					for (IgnoreRule rule : ignoreFile.getRules()) {
						if((rule.isRecursive() || isCurrentDir) && rule.shouldBeIgnored(path)) {
							result[0] = true;
							return false;
						}
					}
					return true;
				}
			};
			visitIgnoreFilesOnPath(shareable, path, v, true, progress);
			return result[0];
		}
		
		/**
		 * Collects every matching rule from the nearest-to-root ignore file that has any, then
		 * stops the walk, so later files add nothing. Short paths get the shared immutable empty
		 * list.
		 */
		public List<IIgnoreRule> findIgnoreReasons(final IShareable shareable, final IRelativeLocation path, IProgressMonitor progress) {
			final int segmentCount = path.segmentCount();
			if(segmentCount < 2) return Collections.EMPTY_LIST;
			final ArrayList<IIgnoreRule> result = new ArrayList<IIgnoreRule>(2);
			IIgnorePathVisitor v = new IIgnorePathVisitor() {
				public boolean visitIgnoreFiles(IShareable onBehalfOf, JazzIgnoreFile ignoreFile, SubMonitor mon) {
					boolean isCurrentDir = ignoreFile.getRootPath().segmentCount() == segmentCount-1;
					for (IgnoreRule rule : ignoreFile.getRules()) {
						if((rule.isRecursive() || isCurrentDir) && rule.shouldBeIgnored(path)) {
							result.add(rule);
						}
					}
					return result.isEmpty();
				}
			};
			visitIgnoreFilesOnPath(shareable, path, v, true, progress);
			return result;
		}
		
	}
	
	
	/**
	 * Visits segments 1 to segmentCount - 1, the ancestor folders but not the path itself. The
	 * one-segment ancestor uses the global file, deeper ones the folder's cached or loaded file.
	 * Load errors are swallowed, leaving null, which is skipped when skipNullIgnoreFiles is set; a
	 * visitor returning false ends the walk.
	 */
	private void visitIgnoreFilesOnPath(IShareable onBehalfOf, IRelativeLocation currentPath, IIgnorePathVisitor visitor, boolean skipNullIgnoreFiles, IProgressMonitor progress) {
		final int segmentCount = currentPath.segmentCount();
		SubMonitor mon = SubMonitor.convert(progress, segmentCount);
		// walk from the root to the leaf and see what we hit
		for (int i = 1; i < segmentCount; i++) {
			final IRelativeLocation walker = currentPath.uptoSegment(i);
			JazzIgnoreFile ignoreFile = null;
			try {
				if(walker.segmentCount() == 1) {
					ignoreFile = getGlobalIgnoreFile(onBehalfOf, mon.newChild(1));
				} else {
					ignoreFile = getIgnoreFileForFolder(onBehalfOf.getSandbox(), walker, false, mon.newChild(1));
				}
			} catch (FileSystemException e) {
				// We'll pretend the ignore file doesn't exist.
			}
			if(skipNullIgnoreFiles && ignoreFile == null) continue;
			boolean keepGoing = visitor.visitIgnoreFiles(onBehalfOf, ignoreFile, mon.newChild(1));
			if(!keepGoing) {
				mon.done();
				return;
			}
		}
	}

	public IFilesystemAbstraction getFilesystem() {
		return filesystem;
	}
	
	/**
	 * First segment of the shareable's path, e.g. /proj/src/a gives /proj.
	 */
	private IRelativeLocation getGlobalIgnoreRoot(IShareable shareable) {
		return shareable.getLocalPath().uptoSegment(1);
	}
	
	/**
	 * Uses the cached or loaded file of the top-level folder. If there is none it takes one from
	 * IgnoreFileLoader.createGlobalIgnoreFile, which is not put in the cache here.
	 */
	private JazzIgnoreFile getGlobalIgnoreFile(IShareable shareable, SubMonitor monitor) throws FileSystemException {
		JazzIgnoreFile file = getIgnoreFileForFolder(shareable.getSandbox(), getGlobalIgnoreRoot(shareable), false, monitor);
		if(file == null) {
			file = IgnoreFileLoader.getInstance().createGlobalIgnoreFile(this, shareable);
		}
		return file;
	}
	
	/**
	 * Looks up the .jazzignore in the shareable's top-level folder as a FILE shareable.
	 */
	private IShareable getGlobalIgnoreShareable(IShareable shareable) {
		final IRelativeLocation rootPath = getGlobalIgnoreRoot(shareable).append(IGNORE_FILE_NAME );
		return shareable.getSandbox().findShareable(rootPath, ResourceType.FILE);
	}

	/**
	 * A cached non-null file is returned at once, and a cached null returns null unless create is
	 * set. Otherwise the loader reads the file outside the lock, so concurrent callers can load
	 * the same folder twice and the last put wins. The result, null included, is cached with its
	 * stamp and size taken from filesystem.
	 */
	public JazzIgnoreFile getIgnoreFileForFolder(ISandbox sandbox, IRelativeLocation folderPath, boolean create, IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, 100);
		final PathPair fullFolderPath = new PathPair(sandbox.getRoot(), folderPath);
		synchronized(files) {
			JazzIgnoreFile existingIgnoreFile = getExistingIgnoreFile(fullFolderPath);
			if(existingIgnoreFile != null)
			{
				return existingIgnoreFile;
			}
			// a cached null entry means the folder has no ignore file.
			// We're not supposed to create so I'll return null.
			if(files.containsKey(fullFolderPath) && !create) return  null;
		}
		final IShareable ignoreFile = getIgnoreShareableForFolder(sandbox, fullFolderPath.getInnerPath());
		JazzIgnoreFile file;
		try {
			file = IgnoreFileLoader.getInstance().load(this, ignoreFile, create, monitor.newChild(80));
		} catch (IgnoreFileLoader.FileInaccessibleException e) {
			// the file can't be read; fall back to the cached copy, if any.
			synchronized(files) {
				// Nothing non-null was cached at the first check, so this returns null unless
				// another thread stored an entry while the load ran.
				return files.get(fullFolderPath);
			}
		}
		synchronized (files) {
			// A null result is cached too, recording that the folder has no ignore file.
			files.put(fullFolderPath, file);
			if(file == null)
			{
				fileAges.remove(fullFolderPath);
			} else {
				final IgnoreFileAgeDBHM.DateStamp lastModified = filesystem.lastModified(ignoreFile);
				final long size = filesystem.size(ignoreFile, monitor.newChild(10));
				fileAges.put(fullFolderPath, lastModified, size);
			}
		}
		return file;
	}

	/**
	 * Returns the cached ignore file for the folder, or null if none is cached.
	 */
	public JazzIgnoreFile getExistingIgnoreFile(final PathPair fullFolderPath) {
		// first we'll try to read from the cache to avoid I/O
		synchronized(files) {
			// A missing key and a cached null both give null here; only containsKey on files tells
			// them apart.
			final JazzIgnoreFile file = files.get(fullFolderPath);
			if(file != null) return file;
		}
		return null;
	}
	
	/**
	 * Builds folderPath/.jazzignore and looks it up in the sandbox as a FILE shareable.
	 */
	private IShareable getIgnoreShareableForFolder(ISandbox sandbox, final IRelativeLocation folderPath) {
		final IRelativeLocation ignoreFilePath = folderPath.append(IGNORE_FILE_NAME);
		return sandbox.findShareable(ignoreFilePath, ResourceType.FILE);
	}
	
	/**
	 * Builds one event per changed file that needs one, then refreshes the affected shareables and
	 * queues the events. Errors from both steps are gathered, so the result is OK_STATUS only when
	 * nothing failed.
	 */
	public IStatus ignoreFilesChanged(List<IShareable> ignoreFiles, IProgressMonitor progress) {
		final SubMonitor monitor = SubMonitor.convert(progress, 2);
		final MultiStatus errors = new MultiStatus("com.ibm.team.filesystem.client", -1, Messages.DefaultIgnoreProvider_10, null);
		final List<IgnoreEvent> events = createEventsForIgnoreFileChanges(ignoreFiles, errors, monitor.newChild(1));
		// send out our events. 
		if(!events.isEmpty()){
			try {
				refreshAndQueue(events, errors, monitor.newChild(1));
			} catch (FileSystemException e) {
				errors.add(FileSystemStatusUtil.getStatusFor(e));
			}
		}
		if(errors.getChildren().length > 0) return errors;
		return Status.OK_STATUS;
	}

	/**
	 * Each file is handled under an IDE scheduling rule made for that file alone, and a failure on
	 * one file is recorded without stopping the rest.
	 */
	private List<IgnoreEvent> createEventsForIgnoreFileChanges(List<IShareable> ignoreFiles, final MultiStatus errors, IProgressMonitor progress) {
		final SubMonitor monitor = SubMonitor.convert(progress, ignoreFiles.size() * 2);
		final ISharingManager sm = SharingManager.getInstance();
		final List<IgnoreEvent> events = new ArrayList<IgnoreEvent>();
		for(IShareable shareable: ignoreFiles) {
			try {
				ISchedulingRule rule = sm.makeSchedulingRuleForIDE(Collections.singleton(shareable));
				try {
					Job.getJobManager().beginRule(rule, monitor.newChild(1));
					IgnoreEvent event = ignoreFileChanged(shareable, monitor.newChild(1));
					if(event != null) {
						events.add(event);
					}
				} finally {
					Job.getJobManager().endRule(rule);
				}
			} catch (FileSystemException e) {
				errors.add(FileSystemStatusUtil.getStatusFor(e));
			}
		}
		return events;
	}
	
	/**
	 * With a null errors status the first failure is rethrown and ends the loop. Otherwise it is
	 * recorded against the shareable's path and the loop goes on.
	 */
	private void refreshShareables(final List<IShareable> toRefresh, final MultiStatus errors, final IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, toRefresh.size() * 2);
		for (IShareable shareable : toRefresh) {
			try {
				final IShare share = shareable.getShare(monitor.newChild(1));
				// it may have fallen out of the share since the event was fired.
				if(share == null) continue;
				LocalChangeManager.getInstance().refreshChanges(shareable, monitor);
			} catch (FileSystemException e) {
				if(errors == null) throw e;
				errors.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.DefaultIgnoreProvider_1, shareable.getLocalPath()), e));
			}
		}
	}

	/**
	 * Returns null, meaning no event, while this provider is writing the file, when fileAges shows
	 * no change, or when the file is outside a share, has no parent or sits in an ignored folder.
	 * Otherwise it sets shouldInvalidateCache, reconciles the cache entry of the parent folder and
	 * returns an event typed "ignore", "unignore" or "unknown".
	 */
	private IgnoreEvent ignoreFileChanged(IShareable shareable, IProgressMonitor progress) throws FileSystemException {
		Assert.isTrue(shareable.getLocalPath().getName().equals(IGNORE_FILE_NAME));
		final SubMonitor monitor = SubMonitor.convert(progress, 5);
		// if this provider is the one modifying the file, it is responsible for 
		// maintaining its cache so there's no need to reload the file.
		if(isBeingModifiedByProvider(shareable)) return null;
		if(!shouldReloadIgnoreFile(shareable, monitor.newChild(1))) return null;
		final IShare share = shareable.getShare(monitor.newChild(1));
		// if the file fell out of share since the event was fired, just return
		if(share == null) return null;
		// if this file is in a folder which is ignored it should not cause an ignore change event
		// it won't affect the controlled set.
		final IShareable parent = getParentFor(shareable);
		if(parent == null) return null;
		if(parent.shouldBeIgnored(monitor.newChild(1))) return null;
		final PathPair parentPath = new PathPair(shareable.getSandbox().getRoot(), parent.getLocalPath());
		final boolean exists = shareable.exists(monitor.newChild(1));
		String type = null;
		JazzIgnoreFile currentFile = null;
		boolean containsKey;
		JazzIgnoreFile cachedFile;
		// Presence and value are read under one lock hold so they describe the same entry.
		synchronized(files) {
			containsKey = files.containsKey(parentPath);
			cachedFile = files.get(parentPath);
			shouldInvalidateCache = true;
		}
		if(containsKey) {
			if(exists) {
				if(cachedFile == null) {
					// The cached null must go first; otherwise getIgnoreFileForFolder would return
					// null from its cached-absence check without loading the new file.
					synchronized(files) {
						files.removeKey(parentPath);
					}
					// The file was added.
					currentFile = getIgnoreFileForFolder(shareable.getSandbox(), parent.getLocalPath(), false, monitor.newChild(1));
					if(currentFile == null) {
						// the file was loaded but didn't give an ignore file.
						// It's no different here then that it doesn't exist.
						synchronized(files) {
							files.removeKey(parentPath);
							fileAges.remove(parentPath);
						}
						type = "unignore";
					} else {
						// The file is not null
						type = "ignore";
					}
				} else {
					// The cached file was modified; reload it.
					type = "unknown";
					// The stale copy is evicted so getIgnoreFileForFolder goes to the loader
					// instead of returning it.
					synchronized(files) {
						files.removeKey(parentPath);
					}
					currentFile = getIgnoreFileForFolder(shareable.getSandbox(), parent.getLocalPath(), false, monitor.newChild(1));
				}
			} else {
				// the file has been deleted.  This now un-ignores all its contents
				type = "unignore";
				synchronized(files) {
					files.removeKey(parentPath);
					fileAges.remove(parentPath);
				}
			}
		} else {
			// With no cache entry the change type cannot be told from the cache, so an existing
			// file is reported as "unknown" and a missing one as "unignore", and the folder is
			// loaded fresh.
			type = exists ? "unknown" : "unignore";
			currentFile = getIgnoreFileForFolder(shareable.getSandbox(), parent.getLocalPath(), false, monitor.newChild(1));
		}
		// The event carries the reloaded file's rules, or null when the folder now has no ignore
		// file.
		final Set<IgnoreRule> rules = currentFile == null ? null :currentFile.getRules();
		final IgnoreEvent event = new IgnoreEvent(getIgnoreManager(), shareable, type, CATEGORY_EXTERNAL_CHANGE, rules);
		return event;
	}

	/**
	 * Returns true if this provider is currently modifying this file
	 */
	private boolean isBeingModifiedByProvider(IShareable shareable) {
		synchronized(modifiedFiles) {
			return modifiedFiles.contains(shareable);
		}
	}

	/**
	 * The key is the file's parent folder, matching the cache keys. Example: /proj/src/.jazzignore
	 * has three segments, so its deletion triggers a reload even when fileAges sees no difference,
	 * while /proj/.jazzignore has two and relies on fileAges alone.
	 */
	private boolean shouldReloadIgnoreFile(final IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		final SubMonitor progress = SubMonitor.convert(monitor, 2);
		final PathPair pair = new PathPair(shareable.getSandbox().getRoot(), shareable.getLocalPath().getParent());
		final boolean exists = filesystem.exists(shareable, progress.newChild(1));
		final IgnoreFileAgeDBHM.DateStamp lastModified = filesystem.lastModified(shareable);
		final long size = filesystem.size(shareable, progress.newChild(1));
		synchronized (files) {
			if(fileAges.shouldReload(pair, exists, lastModified, size)) return true;
		}
		// a missing ignore file below the top level folder is always reloaded.
		if(!exists && shareable.getLocalPath().segments().length > 2) return true; 
		return false;		
	}

	/**
	 * Rejects null rules, rules of another provider and rules that are not IgnoreRule with
	 * IllegalArgumentException.
	 */
	private void verifyRule(IIgnoreRule rule) {
		if (rule == null) {
			throw new IllegalArgumentException(Messages.DefaultIgnoreProvider_12);
		}
		if (rule.getProvider() != this)
			throw new IllegalArgumentException(Messages.DefaultIgnoreProvider_13);
		if ((rule instanceof IgnoreRule) == false) {
			throw new IllegalArgumentException(Messages.DefaultIgnoreProvider_14);
		}
	}

	/**
	 * Every rule is checked before any file is touched, so one bad rule rejects the whole batch
	 * unwritten.
	 */
	private void verifyRules(Collection<? extends IIgnoreRule> rules) {
		for (IIgnoreRule rule: rules) {
			verifyRule(rule);
		}
	}

	public void addIgnoreRule(IIgnoreRule externalRule, IProgressMonitor progress) throws FileSystemException {
		addIgnoreRules(Collections.singleton(externalRule), progress);
	}
	
	/**
	 * Caches the ignore file for the folder and records its age.
	 */
	private void updateCacheFor(PathPair parentPath, JazzIgnoreFile file) {
		synchronized(files) {
			files.put(parentPath, file);
			if(file == null)
			{
				fileAges.remove(parentPath);
			} else {
				// The recorded age comes from the JazzIgnoreFile itself, not from filesystem as in
				// getIgnoreFileForFolder.
				fileAges.put(parentPath, file.getLastModified(), file.getSize());
			}
		}
	}

	/**
	 * Null when the shareable is outside a share; otherwise the tracking rule for the share's
	 * sandbox root.
	 */
	private ISchedulingRule findSchedulingRuleFor(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		final IShare share = shareable.getShare(monitor);
		if(share == null) return null;
		return SharingManager.getInstance().getTrackingRule(share.getSandbox().getRoot()); 
	}

	/**
	 * Groups rules by owning file, creating missing files, and writes each file under its sandbox
	 * tracking rule while it is marked as modified. Each file's cache entry is updated and the
	 * flag set, then an "ignore" event is refreshed and queued. The event lists every requested
	 * rule for that file, and a refresh failure propagates, leaving later files unwritten.
	 */
	public void addIgnoreRules(Collection<? extends IIgnoreRule> allRules, final IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = 
			SubMonitor.convert(progress, 100);
		monitor.setTaskName(Messages.DefaultIgnoreProvider_15);
		verifyRules(allRules);
		Map<JazzIgnoreFile, Collection<IgnoreRule>> rulesByOwner = groupRulesByOwner(allRules, monitor.newChild(10)); 
		// 100 ticks go to 10 for grouping and then six per owning file.
		monitor.setWorkRemaining(rulesByOwner.size() * 6);
		for (Iterator<Map.Entry<JazzIgnoreFile,Collection<IgnoreRule>>> i = rulesByOwner.entrySet().iterator(); i.hasNext();) {
			Map.Entry<JazzIgnoreFile,Collection<IgnoreRule>> entry = i.next();
			final JazzIgnoreFile file = entry.getKey();
			final Collection<IgnoreRule> rules = entry.getValue();
			// Only the rules computeComplement returns are written; when it returns none the file
			// is left untouched and no event is sent for it.
			final Collection<IgnoreRule> added = file.computeComplement(rules);
			if(added.isEmpty()) continue;
			final IShareable shareable = file.getFile();
			final ISchedulingRule rule = findSchedulingRuleFor(shareable, monitor.newChild(1));
			try
			{
				Job.getJobManager().beginRule(rule, monitor.newChild(1));
				startModifyingFile(shareable);
				JazzIgnoreFile newFile;
				try {
					newFile = file.addRules(added, monitor.newChild(1));
					updateCacheFor(new PathPair(file.getRootShareable()), newFile);
					synchronized(files) {
						shouldInvalidateCache = true;
					}
				} finally {
					stopModifyingFile(shareable, monitor.newChild(1));
				}
			} finally {
				Job.getJobManager().endRule(rule);
			}
			final IgnoreEvent event = new IgnoreEvent(getIgnoreManager(), file.getFile(), "ignore", Collections.EMPTY_LIST, (Collection)rules);
			refreshAndQueue(Collections.singletonList(event), null, monitor.newChild(1));
		}

	}

	/**
	 * create is true, so a folder without a .jazzignore still gets a file object to collect its
	 * rules. Rules whose owners are equal as map keys are written to that file together.
	 */
	private Map<JazzIgnoreFile, Collection<IgnoreRule>> groupRulesByOwner(Collection<? extends IIgnoreRule> rules, SubMonitor monitor) throws FileSystemException {
		final HashMap<JazzIgnoreFile,Collection<IgnoreRule>> grouping = new HashMap<JazzIgnoreFile, Collection<IgnoreRule>>();
		monitor.beginTask(Messages.DefaultIgnoreProvider_CATEGORIZING_IGNORE_RULES_BY_FILENAME, rules.size());
		for (IIgnoreRule externalRule : rules) {
			final IgnoreRule rule = (IgnoreRule) externalRule;
			final JazzIgnoreFile owner = getIgnoreFileForFolder(rule.getFile().getSandbox(), rule.getRootShareableLocalPath(), true, monitor.newChild(1));
			Collection<IgnoreRule> associatedWithFile = grouping.get(owner);
			if(associatedWithFile == null) grouping.put(owner, associatedWithFile = new LinkedList<IgnoreRule>());
			associatedWithFile.add(rule);
		}
		monitor.done();
		return grouping;
	}

	/**
	 * The "unignore" event for the rule is refreshed and queued even when removeRule returned
	 * early because the folder had no ignore file.
	 */
	public <T extends IIgnoreRule> void removeIgnoreRule(T externalRule, IProgressMonitor progress) throws FileSystemException {
		verifyRule(externalRule);
		IgnoreRule rule = (IgnoreRule) externalRule;
		final SubMonitor monitor = SubMonitor.convert(progress, 4);
		removeRule(rule, monitor.newChild(1));
		synchronized(files) {
			shouldInvalidateCache = true;
		}
		IgnoreEvent event = new IgnoreEvent(getIgnoreManager(), rule.getFile(), "unignore", Collections.EMPTY_LIST, Collections.singletonList(rule));
		refreshAndQueue(Collections.singletonList(event), null, monitor.newChild(1));
		monitor.done();
	}

	/**
	 * Each rule is removed with its own event and refresh, so a failure stops the rules after it
	 * while earlier removals stay.
	 */
	public void removeIgnoreRules(final List<? extends IIgnoreRule> externalRules, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, externalRules.size());
		for(IIgnoreRule rule : externalRules) {
			removeIgnoreRule(rule, monitor.newChild(1));
		}
		monitor.done();
		
	}
	
	/**
	 * Marks a file as being modified by this provider.  Marking a file 
	 * that is already marked is a programming error. 
	 * @param file
	 */
	private void startModifyingFile(IShareable file)
	{
		// A second mark on a file already marked throws RuntimeException, so two edits of one file
		// must not overlap.
		synchronized(modifiedFiles) {
			if(!modifiedFiles.add(file))
				throw new RuntimeException(NLS.bind(Messages.DefaultIgnoreProvider_16, file));
		}
	}
	
	/**
	 * Ignore files this provider is writing, guarded by their own monitor rather than the files
	 * lock; ignoreFileChanged skips any file in the set.
	 */
	Set<IShareable> modifiedFiles = new HashSet<IShareable>();
	/**
	 * Unmarks a file that was being modified by this provider and processes its changes.
	 * Unmarking a file that isn't marked is a programming error.
	 * @param file
	 * @param monitor 
	 */
	private void stopModifyingFile(IShareable file, SubMonitor monitor) {
		// After unmarking, the file goes through ignoreFilesChanged like an external change, and
		// the status it returns is dropped.
		synchronized(modifiedFiles) {
			if(!modifiedFiles.remove(file))
				throw new RuntimeException(NLS.bind(Messages.DefaultIgnoreProvider_17, file));
		}
		ignoreFilesChanged(Collections.singletonList(file), monitor);

	}
	
	
	/**
	 * Drops every cached file and age and sets the flag, so every folder is reloaded and testers
	 * recompute.
	 */
	public void clearFileCache() {
		synchronized(files) {
			files.flush();
			fileAges.clear();
			shouldInvalidateCache = true;
		}
	}

	/**
	 * The copy gets the abstraction a copy parameter supplies, or else a clone of this one. Being
	 * a new DefaultIgnoreProvider, it registers its own listener and starts its own share-count
	 * job.
	 */
	@Override
	protected IgnoreProvider createCopyInternal(Collection<IIgnoreManager.ICopyParameter> params, IIgnoreManager ignoreManager, IProgressMonitor progress) {
		IFilesystemAbstraction abs = null;
		for (IIgnoreManager.ICopyParameter param : params) {
			if(param instanceof IDefaultIgnoreProviderCopyReason) {
				IDefaultIgnoreProviderCopyReason myReason = (IDefaultIgnoreProviderCopyReason) param;
				final IFilesystemAbstraction preferred = myReason.useFilesystemAbstraction(filesystem);
				if(preferred != null) {
					// The assertion only runs with assertions enabled; without it the last
					// parameter to supply an abstraction wins.
					assert abs == null : "IFilesystemAbstraction set twice. Original: " + abs + " new: " + preferred; 
					abs = preferred;
				}
			}
		}
		if(abs == null) abs = (IFilesystemAbstraction) filesystem.clone();
		return new DefaultIgnoreProvider(abs);
	}

	/**
	 * Events are queued only after the refresh finishes, so when the refresh throws (errors is
	 * null) none of them is queued.
	 */
	private void refreshAndQueue(List<IgnoreEvent> events, MultiStatus errors, IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, 2);
		// find the shareables affected by the events
		List<IShareable> toRefresh = IgnoreUtils.findShareablesToRefresh(events, errors, monitor.newChild(1));
		refreshShareables(toRefresh, errors, monitor.newChild(1));
		queueEvents(events);
	}
	
	private void queueEvents(List<IgnoreEvent> events) {
		for (IgnoreEvent ignoreEvent : events) {
			queueEvent(ignoreEvent);
		}
	}
	
	/**
	 * Only a one-segment path, a top-level folder, may take global patterns. Patterns become
	 * file-less rules in a TreeSet ordered by IgnoreRuleComparator, so patterns the comparator
	 * sees as equal collapse to one before the loader serializes them.
	 */
	public byte[] getIgnoreFileContents(IRelativeLocation path, Collection<String> globalPatterns, Collection<String> localPatterns) throws FileSystemException {
		boolean isGlobal = path.segmentCount() == 1;
		if(!isGlobal && globalPatterns != null) throw new IllegalArgumentException(Messages.DefaultIgnoreProvider_19);
		final SortedSet<IgnoreRule> rules = new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE);
		if(globalPatterns != null) {
			for (String pattern : globalPatterns) {
				rules.add(new RecursiveIgnoreRule(null, this, pattern, false, false));
			}
		}
		if(localPatterns != null) {
			for (String pattern : localPatterns) {
				rules.add(new LocalIgnoreRule(null, this, pattern, false, false));
			}
		}
		return IgnoreFileLoader.getInstance().asBytes(path.append(DefaultIgnoreProvider.IGNORE_FILE_NAME), rules);
	}

	public Collection<IgnorePattern> getDefaultIgnorePatterns(IRelativeLocation path) {
		// A path of zero segments has nowhere to put a .jazzignore, so it is rejected.
		if(path.segmentCount() < 1) throw new IllegalArgumentException();
		return IgnoreFileLoader.getInstance().getDefaultIgnorePatterns(path.append(DefaultIgnoreProvider.IGNORE_FILE_NAME));
	}

	@Override
	public void deallocate(IIgnoreManager ignoreManager) {
		// Unregisters from SharingManager so share events no longer resize this provider's cache.
		super.deallocate(ignoreManager);
		SharingManager.getInstance().removeListener(this);
	}
	/**
	 * Reports the cache's limit, not the number of entries it holds.
	 */
	public int getFileCacheSize() {
		synchronized (files) {
			return files.getSpaceLimit();
		}
	}
	/**
	 * A null collection flushes the file cache, leaving fileAges and the flag as they are.
	 * Otherwise, for each shareable with a path of at least two segments that is not itself a
	 * share, cached keys under it are kept only if fileAges, compared with its parent's current
	 * state, needs no reload. The whole pass, I/O included, holds the files lock.
	 */
	@Override
	public void flushInAbsenceOfEvents(Collection<IShareable> shareables, IProgressMonitor progress) throws FileSystemException {
		synchronized (files) {
			// cache nuke approach
			if(shareables == null) {
				files.flush();
				return;
			}
			// Budgets one tick for the share check and one per cached entry for each shareable.
			SubMonitor monitor = SubMonitor.convert(progress, shareables.size() * files.getCurrentSpace() * 2);
			for( IShareable shareable : shareables) {
				if(shareable == null || shareable.getLocalPath().segmentCount() < 2 || shareable.isShare(monitor.newChild(1))) {
					monitor.worked(files.getCurrentSpace());
					continue;
				}
				IShareable parent = null;
				final PathPair rootPair = new PathPair(shareable);
				for(Iterator<PathPair> i = files.keys(); i.hasNext(); ) {
					final PathPair loc = i.next();
					// this one's under the root.  Drop it if it's out of date.
					if(rootPair.isPrefixOf(loc)) {
						if(parent == null) parent = ((Shareable)shareable).getParent();
						boolean remove = true;
						
						try {
							final long size = filesystem.size(parent, monitor.newChild(1));
							if(!fileAges.shouldReload(loc, filesystem.exists(parent, monitor.newChild(1)), filesystem.lastModified(parent), size)) {
								remove = false;
							}
						} catch (FileSystemException e) {
							// For whatever reason we can't access the file.  Make sure 
							// we don't keep holding a bum copy
							remove = true;
						}
						if(remove) i.remove();
					} else {
						monitor.worked(1);
					}
				}
			}
		}
	}
	/**
	 * Records a .jazzignore's current stamp and size under its parent folder's key, e.g.
	 * /proj/src/.jazzignore under (root, /proj/src), without touching the file cache; other files
	 * are ignored.
	 */
	public void recordIgnoreFileTimestamp(IShareable file, IProgressMonitor monitor) throws FileSystemException {
		// only record if this is an ignore file
		if(file.getLocalPath().getName().equals(IGNORE_FILE_NAME)) {
			synchronized (files) {
				final IgnoreFileAgeDBHM.DateStamp lastModified = filesystem.lastModified(file);
				final long size = filesystem.size(file, monitor);
				fileAges.put(new PathPair(file.getSandbox().getRoot(), file.getLocalPath().removeLastSegments(1)), lastModified, size);
			}
		}
	}
	
	/**
	 * Files not named .jazzignore count as modified. Otherwise the current stamp and size, taken
	 * as existing, are compared with fileAges, and an access error is logged and also counts as
	 * modified.
	 */
	public boolean isIgnoreFileModified(IShareable file, IProgressMonitor monitor) {
		try {
			if(file.getLocalPath().getName().equals(DefaultIgnoreProvider.IGNORE_FILE_NAME) == false)
			{
				return true;
			}
			synchronized(files) {
				final IgnoreFileAgeDBHM.DateStamp currentModified = filesystem.lastModified(file);
				final long currentSize = filesystem.size(file, monitor);
				return fileAges.shouldReload(new PathPair(file.getSandbox().getRoot(), file.getLocalPath().removeLastSegments(1)), true, currentModified, currentSize);
			}
		} catch (FileSystemException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
			return true;
		}
	}
}
