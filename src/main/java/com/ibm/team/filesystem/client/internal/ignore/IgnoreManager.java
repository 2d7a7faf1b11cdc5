package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.utils.ILRUCache;
import com.ibm.team.filesystem.client.internal.utils.LRUCache;
import com.ibm.team.filesystem.client.internal.utils.SynchronizedLRUCache;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of {@link IIgnoreManager}
 */
public class IgnoreManager implements IIgnoreManager {

	public final static Object IGNORE_FILES_CHANGED_JOB = "IgnoreFilesChangedJob"; //$NON-NLS-1$
	/**
	 * Coalesces ignore-file change notifications and hands them to the default provider in batches
	 * after a delay of at least MINIMUM_DELAY milliseconds.
	 */
	public static class IgnoreFilesChangedJob extends Job {

		private static final long MINIMUM_DELAY = 100;
		/**
		 * Set whenever a change is queued; a run that finds it set only clears it and reschedules,
		 * so processing waits until notifications stop for one delay period.
		 */
		private boolean changeQueuedSinceLastCheck = false;
		private Set<IShareable> ignoreFilesChangedQueue = new HashSet<IShareable>();

		public IgnoreFilesChangedJob() {
			super(Messages.IgnoreManager_1);
			setSystem(false);
		}

		/**
		 * Hands the queued changed ignore files to the default ignore provider.
		 */
		@Override
		protected IStatus run(final IProgressMonitor progress) {
			// Take a copy of the queued ignore files and clear the queue so that changes arriving
			// while we process are not blocked.
			List<IShareable> ignoreFiles;
			synchronized (ignoreFilesChangedQueue) {
				// A change arrived since the last run, so this run is skipped and the batch keeps
				// growing until a full delay passes with no new change.
				if (changeQueuedSinceLastCheck) {
					changeQueuedSinceLastCheck = false;
					// eat this instance and queue it up for the minimum delay if we have received notifications
					// during the delay
					this.schedule(MINIMUM_DELAY);
					return Status.OK_STATUS;
				}
				// The queue is copied and cleared while the lock is held, so changes queued during
				// processing start a new batch and are not lost.
				ignoreFiles = new ArrayList<IShareable>(ignoreFilesChangedQueue);
				ignoreFilesChangedQueue.clear();
			}
			final SubMonitor monitor = SubMonitor.convert(progress, 2);

			final DefaultIgnoreProvider dip = (DefaultIgnoreProvider)
					SharingManager.getInstance().getIgnoreManager()
							.getIgnoreProvider("default", monitor.newChild(1)); //$NON-NLS-1$
			// The default provider is fetched on every run rather than held; getIgnoreProvider
			// throws IllegalStateException if no provider is registered as "default".
			final IStatus filesChangedResult = dip.ignoreFilesChanged(ignoreFiles, monitor.newChild(1));
			if (! filesChangedResult.isOK()) {
				return filesChangedResult;
			}

			// Reschedule ourselves; the job only runs again if more changes were queued.
			this.schedule(MINIMUM_DELAY);
			return Status.OK_STATUS;
		}

		/**
		 * Add the passed files to the set of ignore files that have changed and queue up the job to process this
		 * request.
		 * @param changedIgnoreFiles
		 */
		public void queueIgnoreFileChanges(final Collection<IShareable> changedIgnoreFiles) {
			synchronized (ignoreFilesChangedQueue) {
				ignoreFilesChangedQueue.addAll(changedIgnoreFiles);

				// Mark that there is a change in the queue and then try to schedule ourselves (multiple calls
				// should trigger only one follow-up execution).
				changeQueuedSinceLastCheck = true;
				// Scheduling a job that is already waiting does not add a second run, so repeated
				// calls still produce one pending execution.
				this.schedule(MINIMUM_DELAY);
			}
		}

		/**
		 * Runs only while there are queued ignore file changes.
		 */
		@Override
		public boolean shouldRun() {
			synchronized (ignoreFilesChangedQueue) {
				return ! ignoreFilesChangedQueue.isEmpty();
			}
		}

		/**
		 * Exposes Job's default shouldRun, which the override above hides.
		 */
		public boolean shouldSchedule() {
			return super.shouldRun();
		}

		@Override
        public boolean belongsTo(Object family) {
			// Compared by identity, so only this exact constant matches the family, not an equal
			// string.
			if (family == IGNORE_FILES_CHANGED_JOB) {
				return true;
			}
			return false;
		}
	}

	/** Singleton. */
	private static IgnoreManager instance;

	public static synchronized IIgnoreManager getInstance() {
		if (instance == null) {
			instance = new IgnoreManager();
		}
		return instance;
	}

	private final Object providersLock = new Object();
	HashMap<String, IIgnoreProvider> providers = new HashMap<String, IIgnoreProvider>();
	private boolean providersLoadedFromExtensionPoint = false;
	protected EventSource eventSource = new EventSource();
	/**
	 * Maps a sandbox root and relative path to whether that path is ignored; it is flushed
	 * whenever any tester asks for invalidation.
	 */
	ILRUCache<PathPair, Boolean> cache;
	private IgnoreFilesChangedJob ignoreFilesChangedJob;

	private static String PT_IGNORE_PROVIDER = "ignoreProvider"; //$NON-NLS-1$
	private static String ATTR_CLASS = "class";                  //$NON-NLS-1$
	private static String ATTR_NAME = "name";                    //$NON-NLS-1$

	private IgnoreManager() {
		super();
		// Holds at most 400 entries; the synchronized wrapper allows concurrent shouldBeIgnored
		// callers.
		cache = new SynchronizedLRUCache<PathPair, Boolean>(new LRUCache<PathPair, Boolean>(400));
		ignoreFilesChangedJob = new IgnoreFilesChangedJob();
	}

	/**
	 * Register an {@link IIgnoreProvider} that will participate in determining if a given path
	 * should be ignored or not.
	 * <p>
	 * Only one provider for each name can be registered.  Attempts to register a provider with the name of
	 * a provider already registered will result in an IllegalStateException.
	 * </p>
	 */
	@Override
	public void addIgnoreProvider(String name, IIgnoreProvider provider, IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress);
		synchronized (providersLock) {
			if (providers.containsKey(name)) {
				throw new IllegalStateException(NLS.bind(Messages.IgnoreManager_0, name));
			}
			// Copy-on-write: the map handed out by getProviders is never changed in place, so
			// callers can iterate it without the lock.
			providers = (HashMap<String, IIgnoreProvider>) providers.clone();
			providers.put(name, provider);
			// Runs under the lock; a provider that was already attached throws
			// IllegalStateException here even though it is already in the map.
			provider.setIgnoreManager(this, eventSource, monitor);
		}
	}

	/**
	 * Unregister an {@link IIgnoreProvider} so that it no longer participates in determining if a given
	 * resource should be ignored or not.
	 * @throws NoSuchElementException if no provider is registered under the given name
	 */
	@Override
	public void removeIgnoreProvider(String name) throws NoSuchElementException {
		synchronized (providersLock) {
			// Copy-on-write, same as addIgnoreProvider; the map is replaced only after the removal
			// succeeds.
			final HashMap<String, IIgnoreProvider> newProviders = (HashMap<String, IIgnoreProvider>) providers.clone();
			final IIgnoreProvider removed = newProviders.remove(name);
			if (removed == null) {
				throw new NoSuchElementException();
			}
			providers = newProviders;
		}
	}

	private Map<String, IIgnoreProvider> getProviders(IProgressMonitor monitor) {
		synchronized (providersLock) {
			loadProvidersFromExtensionPoint(monitor);
			return providers;
		}
	}

	/** See {@link IConfigurationElement#createExecutableExtension(String)} */
	private final void loadProvidersFromExtensionPoint(IProgressMonitor progress) {
		try {
		// Loading runs once under the lock, and the flag is set before any provider is created so
		// a nested getProviders call does not restart loading.
		synchronized (providersLock) {
			if (providersLoadedFromExtensionPoint) {
				return;
			}
			providersLoadedFromExtensionPoint = true;
			final SubMonitor monitor = SubMonitor.convert(progress, Messages.IgnoreManager_INITIALIZING_PLUGIN_CLASS, 1);
			final IConfigurationElement[] configs = RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_IGNORE_PROVIDER); //$NON-NLS-1$
			monitor.setWorkRemaining(configs.length);
			for (IConfigurationElement config : configs) {
				final String name = config.getAttribute(ATTR_NAME);
				monitor.subTask(NLS.bind(Messages.IgnoreManager_INITIALIZING_PLUGIN_NAMED, name));
				try {
					// A provider that fails to load or attach is logged and skipped, so one bad
					// contribution does not block the rest.
					final IIgnoreProvider provider = (IIgnoreProvider) config.createExecutableExtension(ATTR_CLASS);
					addIgnoreProvider(name, provider, monitor.newChild(1));
				} catch (IllegalStateException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.IgnoreManager_ALREADY_LOADED, name), e));
				} catch (FileSystemException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.IgnoreManager_PROBLEM_STARTING, name), e));
				} catch (CoreException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.IgnoreManager_PLUGIN_LOAD_FAILED, name), e));
				}
			}
		}
		} finally {
			// The caller's monitor is finished even when loading was already done and the method
			// returns early.
			if (progress != null) {
				progress.done();
			}
		}
	}

	/**
	 * Obtain all the reasons why the given shareable is considered ignored.
	 *
	 * @param shareable The shareable to examine.
	 * @param monitor
	 * @return The reasons why the resource was ignored or null if it is
	 * not ignored.
	 */
	@Override
	public IIgnoreReason findIgnoreReasons(final IShareable shareable, final IProgressMonitor monitor) {
		final SubMonitor progress = SubMonitor.convert(monitor, NLS.bind(Messages.IgnoreManager_FIND_WHY_FILE_OR_FOLDER_IS_IGNORED, shareable.getLocalPath().toString()), 3);
		final boolean shouldBeIgnored = shouldBeIgnored(shareable, progress.newChild(1));
		if (!shouldBeIgnored) {
			return null;
		}
		final PathPair fullPath = new PathPair(shareable);
		final ISandbox sandbox = shareable.getSandbox();
		final IgnoreProvider.IIgnoreTester[] testers = getIgnoreTesters(shareable, progress.newChild(1));
		// One unit of work per segment for each tester; for example a 3-segment path with 2
		// testers gives 6 units.
		progress.setWorkRemaining(fullPath.getInnerPath().segmentCount() * testers.length);
		IRelativeLocation walker = new RelativeLocation(new String[0]);
		final String[] segments = fullPath.getInnerPath().segments();
		final List<IIgnoreProvider.IIgnoreRule> allRules = new ArrayList<IIgnoreProvider.IIgnoreRule>();
		// Walks from the sandbox root downwards and stops at the first prefix where any tester
		// reports rules, so the closest-to-root reason wins.
		for (int i = 0; i < segments.length; i++) {
			walker = walker.append(segments[i]);
			for (IgnoreProvider.IIgnoreTester tester : testers) {
				final List<IIgnoreProvider.IIgnoreRule> rules = tester.findIgnoreReasons(shareable, walker, progress.newChild(1));
				Assert.isNotNull(rules);
				allRules.addAll(rules);
			}
			if (allRules.size() > 0) {
				IShareable inheritsFrom = null;
				// A match on a prefix shorter than the full path means the rule belongs to an
				// ancestor folder, and that folder is recorded as the source.
				if (i < segments.length -1) {
					// the rules apply to an ancestor folder
					inheritsFrom = sandbox.findShareable(walker, ResourceType.FOLDER);
				}
				return new IgnoreReason(shareable, allRules, inheritsFrom);
			}
		}
		return null;
	}

	private IgnoreProvider.IIgnoreTester[] getIgnoreTesters(final IShareable shareable, IProgressMonitor monitor) {
		final Map<String, IIgnoreProvider> myProviders = getProviders(monitor);
		final IgnoreProvider.IIgnoreTester[] testers = new IgnoreProvider.IIgnoreTester[myProviders.size()];
		int i = 0;
		for (IIgnoreProvider provider : myProviders.values()) {
			testers[i++] = provider.getTester(shareable);
		}
		return testers;
	}

	/**
	 * When any tester reports that its state changed, the whole shared cache is flushed and each
	 * such tester is notified, even if a later tester throws.
	 */
	private void checkForCacheInvalidation(final IgnoreProvider.IIgnoreTester[] testers, final IShareable shareable, final IProgressMonitor monitor) {
		final List<IgnoreProvider.IIgnoreTester> requiresInvalidation = new ArrayList<IgnoreProvider.IIgnoreTester>();
		try {
			for (final IgnoreProvider.IIgnoreTester tester : testers) {
				if (tester.shouldInvalidateCache(shareable, monitor)) {
					requiresInvalidation.add(tester);
				}
			}
		} finally {
			if (!requiresInvalidation.isEmpty()) {
				try {
					cache.flush();
				} finally {
					for (final IgnoreProvider.IIgnoreTester tester : requiresInvalidation) {
						try {
							// A failing callback is logged so the other testers are still
							// notified.
							tester.cacheInvalidated(shareable);
						} catch (Throwable t) {
							LoggingHelper.log(FileSystemStatusUtil.getStatusFor(t));
						}
					}
				}
			}
		}
	}

	@Override
	public boolean shouldBeIgnored(final IShareable shareable, final IProgressMonitor monitor) {
		final SubMonitor progress = SubMonitor.convert(monitor, NLS.bind(Messages.IgnoreManager_IS_FILE_OR_FOLDER_IGNORED, shareable.getLocalPath().toString()), 5);
		final IgnoreProvider.IIgnoreTester[] testers = getIgnoreTesters(shareable, progress.newChild(1));
		// Runs before the cache lookup so stale answers are flushed first.
		checkForCacheInvalidation(testers, shareable, progress.newChild(1));

		final ILocation cfaRoot = shareable.getSandbox().getRoot();
		IRelativeLocation relativePath = shareable.getLocalPath();
		progress.setWorkRemaining(relativePath.segmentCount() * 2);
		// search for something in the cache, working up the path from the inside out
		// question: Is there a rule on this specific folder which means I should be ignored?
		// AND
		// Is there a rule on a parent folder IN THIS SAME SANDBOX which means I should be ignored?
		final List<String> segments = new ArrayList<String>(relativePath.segmentCount());
		Boolean shouldIgnore = null;
		// Moves up from the full path until a cached answer is found or the path is empty; the
		// removed segments are kept innermost first.
		while (!relativePath.isEmpty() && shouldIgnore == null) {
			final PathPair key = new PathPair(cfaRoot, relativePath);
			shouldIgnore = cache.get(key);
			if (shouldIgnore == null) {
				// we don't actually have the item in the cache yet, let's work our way up the path
				// a bit
				segments.add(relativePath.segment(relativePath.segmentCount() -1));
				relativePath = relativePath.removeLastSegments(1);
			}
		}
		if (shouldIgnore != null) {
			// An empty segment list means the full path itself was cached, so that answer is
			// returned directly.
			if (segments.isEmpty()) {
				return shouldIgnore;
			} else if (shouldIgnore) {
				cache.put(new PathPair(shareable), true);
				return true;
			}
		}

		// if we've gotten here, it means that there were no parents who were ignored, so build down!
		progress.setWorkRemaining(segments.size());
		IRelativeLocation walker = relativePath;
		// Walks back down from the deepest cached or empty prefix, appending segments outermost
		// first.
		for (int i = segments.size() -1; i >= 0; i--) {
			walker = walker.append(segments.get(i));
			shouldIgnore = Boolean.FALSE;
			for (final IgnoreProvider.IIgnoreTester tester : testers) {
				// Uses a non-short-circuiting OR, so every tester is consulted and one true result
				// is enough to ignore the path.
				shouldIgnore |= tester.shouldBeIgnored(shareable, walker, progress.newChild(1));
			}
			final PathPair key = new PathPair(cfaRoot, walker);
			// Note: _do_ put shouldBeIgnored here because we computed it rather than obtaining it from the cache
			cache.put(key, shouldIgnore);
			if (shouldIgnore) {
				// The first ignored prefix decides the answer, so deeper segments are not
				// evaluated or cached.
				cache.put(new PathPair(shareable), true);
				return true;
			}
		}
		return false;
	}

	public void addGenericListener(Object category, IListener listener)
	{
		eventSource.addGenericListener(category, listener);
	}


	@Override
	public void addGenericListener(Object[] categories, IListener listener)
	{
		for (Object category : categories) {
			addGenericListener(category, listener);
		}
	}

	public void purgeGenericListener(IListener listener)
	{
		eventSource.purgeGenericListener(listener);
	}

	@Override
	public void removeGenericListener(Object[] categories, IListener listener)
	{
		for (Object category : categories) {
			eventSource.removeGenericListener(category, listener);
		}
	}

	public void removeGenericListener(Object category, IListener listener)
	{
		eventSource.removeGenericListener(category, listener);
	}

	/** Blocks until the event source has delivered all queued events. */
	public void waitForEventsToDrain() {
		// Polls every 4 ms; an interrupt is swallowed and polling continues.
		while (eventSource.internalIsBusy()) {
			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	@Override
	public IIgnoreProvider getIgnoreProvider(String name, IProgressMonitor monitor) {
		synchronized (providersLock) {
			loadProvidersFromExtensionPoint(monitor);
			if (!providers.containsKey(name)) {
				throw new IllegalStateException(NLS.bind(Messages.IgnoreManager_5, name));
			}
			return providers.get(name);
		}
	}

	@Override
	public boolean hasUndeliveredEvents() {
		return eventSource.internalIsBusy();
	}

	@Override
	public IIgnoreManager createCopy(final Collection<? extends ICopyParameter> originalCopyParameters, IProgressMonitor progress) {
		// The copy gets its own event source, an unbounded cache, and an empty provider map before
		// the providers are copied into it.
		final IgnoreManager copy = new IgnoreManager();
		copy.eventSource = new EventSource();
		copy.cache = new SynchronizedLRUCache<PathPair, Boolean>(new LRUCache<PathPair, Boolean>());
		copy.providers = new HashMap<String, IIgnoreProvider>();
		final List<ICopyParameter> paramWithIgnoreManager = new ArrayList<ICopyParameter>();
		paramWithIgnoreManager.addAll(originalCopyParameters);

		// Each provider copy finds the new manager and event queue through this parameter;
		// IgnoreProvider.createCopy fails without it.
		paramWithIgnoreManager.add(new IIgnoreManagerCopyParameter() {
			@Override
			public IIgnoreManager getNewIgnoreManager() {
				return copy;
			}
			@Override
			public EventSource getEventQueue() {
				return copy.eventSource;
			}
		});

		final SubMonitor monitor = SubMonitor.convert(progress, 5);
		Set<Map.Entry<String, IIgnoreProvider>> providers;
		synchronized (providersLock) {
			// Getting the providers here also loads the extension point, so the copy's loaded flag
			// is read after loading and the copy does not load again.
			providers = getProviders(monitor.newChild(1)).entrySet();
			copy.providersLoadedFromExtensionPoint = providersLoadedFromExtensionPoint;
		}
		monitor.setWorkRemaining(providers.size());
		// Iterates a snapshot that copy-on-write keeps stable even though the lock has been
		// released.
		for (Map.Entry<String, IIgnoreProvider> entry : providers) {
			final IIgnoreProvider provider = entry.getValue().createCopy(paramWithIgnoreManager, monitor.newChild(1));
			copy.providers.put(entry.getKey(), provider);
		}
		return copy;
	}

	@Override
	public IIgnoreManager createCopy(IProgressMonitor progress) {
		return createCopy(Collections.EMPTY_LIST, progress);
	}

	@Override
	public void deallocate() {
		synchronized (providersLock) {
			for (IIgnoreProvider provider : providers.values()) {
				provider.deallocate(this);
			}
			providers.clear();
		}
	}

	@Override
	public void flushInAbsenceOfEvents(Collection<IShareable> roots, IProgressMonitor progress) throws FileSystemException {
		synchronized (providersLock) {
			final SubMonitor monitor = SubMonitor.convert(progress, providers.size());
			for (IIgnoreProvider provider : providers.values()) {
				provider.flushInAbsenceOfEvents(roots, monitor.newChild(1));
			}
		}
		// Flushed after all providers have updated, so cached answers cannot outlive the state
		// they were computed from.
		cache.flush();
	}

	@Override
	public void ignoreFilesChanged(List<IShareable> ignoreFiles) {
		ignoreFilesChangedJob.queueIgnoreFileChanges(ignoreFiles);
	}

}
