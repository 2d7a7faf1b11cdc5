/*
 * Tracks, recomputes and reverts pending local changes, keeping one LocalChangeTracker per
 * component, connection and copy file area root in a process-wide singleton. Refresh requests
 * queue in toRefresh. doRefresh swaps that queue out and groups the requests by sandbox and share.
 * refreshSynchronously then takes the tracking scheduling rule, a copy file area update lock and
 * the tracker's monitor, computes and syncs changes, and fires cancel and occur notifications once
 * every lock is released. Undo collates the chosen changes per context into UndoChanges, validates
 * them, and reverts early deletions, then moves, then additions, then late deletions, inside a
 * file system lock and a workspace read lock, and finally releases exclusive file locks. A
 * thread-local scheduling rule lets ensureSchedulingRuleForThreadContains reject calls made
 * outside the held rule, and refresh callers answer that by retrying.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeListener;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.Trace;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SynchronizationTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Singleton reached through getInstance. The private constructor keeps outside code from building
 * a second tracker registry.
 */
public class LocalChangeManager implements ILocalChangeManager {
	
	/**
	 * Per-context bucket that sorts the changes chosen for undo by kind. The undo passes read its
	 * sets in a fixed order, and releaseLocks reads its item map.
	 */
	private final class UndoChanges {

		private final Set<LocalChange> deletions = new HashSet<LocalChange>();
		private final Set<LocalChange> additions = new HashSet<LocalChange>();
		/**
		 * Not final because setMoves replaces this set between passes of the multi-pass move undo
		 * loop.
		 */
		private Set<LocalChange> moves = new HashSet<LocalChange>();
		/**
		 * These paths represent where new data will be added
		 */
		private final Set<IRelativeLocation> resultingPathsForUndoDeleteCheck = new HashSet<IRelativeLocation>();
		/**
		 * Item id to handle, filled only for type 4 changes and for changes routed into moves.
		 * Additions never enter it, so releaseLocks considers only deleted and moved items.
		 */
		private final Map<UUID, IVersionableHandle> changes = new HashMap<UUID, IVersionableHandle>();

		/**
		 * Canceled changes are dropped at once. Type 4 goes to deletions, type 2 to additions,
		 * type 16 is replaced by its counterpart, and everything else goes to moves. Resulting
		 * paths are kept for additions and type 8 moves so that deletions restoring onto those
		 * paths can be held back.
		 */
		public void add(LocalChange change) {
			if (change.isCanceled())
				return;
			
			if (change.isType(4)) {
				deletions.add(change);
				changes.put(change.target.getItemId(), change.target);
			} else if (change.isType(2)) {
				additions.add(change);
				resultingPathsForUndoDeleteCheck.add(change.getResultingPath());
			} else if (change.isType(16)) {
				// the move to provides a duplicate of the actual move, and may have different paths
				// then the move from, so just use the move from.
				LocalChange counterPart = (LocalChange) change.getCounterpart();
				// Selecting both halves of a move yields the same counterpart twice, and the set
				// keeps a single entry for it.
				moves.add(counterPart);
				changes.put(counterPart.getTarget().getItemId(), counterPart.getTarget());
			} else {
				// Any change that is not type 4, 2 or 16 lands here, including type 8 and any
				// other kind the tracker reports.
				moves.add(change);
				changes.put(change.target.getItemId(), change.target);
				if (change.isType(8)) {
					// resulting paths are used to determine if there is a conflicting delete
					resultingPathsForUndoDeleteCheck.add(change.getResultingPath());
				}
			}
		}

		/**
		 * Counts deletions, additions and moves, and undoChanges sizes its progress share by this
		 * count. It does not count the item map.
		 */
		public int size() {
			return deletions.size() + additions.size() + moves.size();
		}

		public Map<UUID, IVersionableHandle> getChanges() {
			return changes;
		}
		
		/**
		 * Called after the tracker has been re-synced under the lock, because a change collected
		 * earlier may have been canceled by that sync.
		 */
		public void removeCanceled(){
			Iterator<LocalChange> deletionIterator = deletions.iterator();
			while (deletionIterator.hasNext()){
				if (deletionIterator.next().isCanceled())
					deletionIterator.remove();
			}
			Iterator<LocalChange> additionIterator = additions.iterator();
			while (additionIterator.hasNext()){
				if (additionIterator.next().isCanceled())
					additionIterator.remove();
			}
			Iterator<LocalChange> moveIterator = moves.iterator();
			while (moveIterator.hasNext()){
				if (moveIterator.next().isCanceled())
					moveIterator.remove();
			}
			
		}
		
		public Set<LocalChange> getDeletions() {
			return deletions;
		}
		
		/**
		 * Picks the deletions whose original path is a resulting path of an addition or type 8
		 * move being undone. Example: a/x was deleted and a new a/x was added; that deletion comes
		 * back only after undoAddition has removed the new a/x.
		 */
		public Set<LocalChange> getDeletionsToUndoLast(){
			Set<LocalChange> result = new HashSet<LocalChange>();
			for (LocalChange deletion : deletions){
				if (resultingPathsForUndoDeleteCheck.contains(deletion.getOriginalPath()))
					result.add(deletion);
			}
			return result;
		}
		
		/**
		 * Complement of getDeletionsToUndoLast. These deletions have no conflicting new occupant
		 * and are restored before any move or addition is undone.
		 */
		public Set<LocalChange> getDeletionstoUndoFirst() {
			Set<LocalChange> result = new HashSet<LocalChange>();
			result.addAll(deletions);
			result.removeAll(getDeletionsToUndoLast());
			return result;
		}
		
		public Set<LocalChange> getAdditions() {
			return additions;
		}
		
		public Set<LocalChange> getMoves() {
			return moves;
		}
		
		public void setMoves(Set<LocalChange> moves){
			this.moves = moves;
		}
		
		/**
		 * Returns a fresh union each call, so callers may iterate it while the underlying sets
		 * change.
		 */
		public Set<LocalChange> getAll() {
			Set<LocalChange> result = new HashSet<LocalChange>();
			result.addAll(moves);
			result.addAll(deletions);
			result.addAll(additions);
			return result;
		}
	}
	
	/** Avoid recursive start/end notification calls and only fire changed at end */
	private final Object avoidNotification = new Object();
	/**
	 * Nesting depth of beginAvoidNotify calls, guarded by avoidNotification. Notification is
	 * allowed only when the depth is zero.
	 */
	private int avoidNotificationCount = 0;
	
	/**
	 * Background job that drains the refresh queue through doRefresh. addToRefresh schedules it
	 * with a 500 ms delay.
	 */
	class RecomputePendingChangesJob extends Job {

		public RecomputePendingChangesJob() {
			super(Messages.LocalChangeManager_0);
		}

		/**
		 * Lets callers find or join every queued recompute job by
		 * RECOMPUTE_PENDING_CHANGES_FAMILY.
		 */
		public boolean belongsTo(Object family) {
			return RECOMPUTE_PENDING_CHANGES_FAMILY.equals(family);
		}

		@Override
        protected IStatus run(IProgressMonitor monitor) {
			long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0;
			// A canceled monitor stops the job before it takes any request off the queue, so the
			// queued requests stay for a later run.
			if (monitor.isCanceled()) throw new OperationCanceledException();
			try {
				doRefresh(monitor);
				return Status.OK_STATUS;
			} catch (FileSystemException e) {
				// Failures become the job's result status instead of propagating out of the job.
				return FileSystemStatusUtil.getStatusFor(e);
			} finally {
				if (Trace.LOG_ELAPSED_TIME) {
					Trace.endTrace(start, getClass().getName() + ":" + getName()); //$NON-NLS-1$
				}
			}
        }

	}

	/**
	 * Shared empty result returned when no tracker exists for a context.
	 */
	public final static ILocalChange[] NO_CHANGES = new ILocalChange[0];

	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile LocalChangeManager instance;

	/**
	 * The job family name is the recompute job's class name, which keeps belongsTo and external
	 * join calls in step.
	 */
	public static String RECOMPUTE_PENDING_CHANGES_FAMILY = RecomputePendingChangesJob.class.getName();

	/**
	 * Double-checked locking. The unsynchronized read serves every call after the first, and the
	 * synchronized second read keeps two racing threads from creating two instances.
	 */
	public static LocalChangeManager getInstance() {
		LocalChangeManager i = instance;
		if (i == null) {
			synchronized(LocalChangeManager.class) {
				i = instance;
				if (i == null) {
					instance = i = new LocalChangeManager();
				}
			}
		}
		return i;
	}


	private static final String LOCAL_CHANGE_TRACING = "jazz.scm.localchange.trace"; //$NON-NLS-1$
	/**
	 * Decided once, on the first trace call. A system property set later has no effect.
	 */
	private static boolean tracingStateInitialized = false;
	private static PrintStream traceStream = null;
	/**
	 * Writes nothing unless the system property is set. The value "true" prints to standard
	 * output; any other value is taken as a file path, and a file that cannot be opened is logged
	 * and leaves tracing off.
	 */
	public static void traceLocalChangeInfo(String info) {
		synchronized(LOCAL_CHANGE_TRACING){		
			if (!tracingStateInitialized){
				String toTrace = System.getProperty(LOCAL_CHANGE_TRACING);
				if ("true".equalsIgnoreCase(toTrace)){ //$NON-NLS-1$
					traceStream = System.out;
				} else if (toTrace != null){
					try {
						traceStream = new PrintStream(new File(toTrace));
					} catch (FileNotFoundException e) {
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
					}
				}
				tracingStateInitialized = true;
			}
			if (traceStream != null){
				traceStream.println(new Date().toString() + " " + info); //$NON-NLS-1$
			}
		}
	}

	
	/**
	 * Rule the current thread holds during refreshSynchronously. It is null outside a refresh, and
	 * ensureSchedulingRuleForThreadContains then accepts any request.
	 */
	private ThreadLocal<ISchedulingRule> schedulingRuleForThread = new ThreadLocal<ISchedulingRule>(){
			@Override
            protected ISchedulingRule initialValue(){
				// by default assume this thread is not in the context of other thread
				// so will be assumed to be not conflicting
				return null;
			};
		};
	
	/**
	 * Placeholder used when no tracking rule exists. Because contains always returns false, any
	 * ensureSchedulingRuleForThreadContains call made during such a refresh throws.
	 */
	private class OutsideSchedulingRule implements ISchedulingRule{

		public boolean contains(ISchedulingRule rule) {
			return false;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			return true;
		}
	}
	
    /**
     * Unchecked and private, so only this class's refresh paths catch it, to retry the refresh.
     */
    private class SchedulingRuleViolationException extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public SchedulingRuleViolationException(){
			super("Scheduling rule violation"); //$NON-NLS-1$
		}
	}
	/**
	 * Pending refresh requests, guarded by refreshLock. doRefresh replaces the set rather than
	 * clearing it, so requests added during a refresh wait for the next one.
	 */
	private Set<RefreshRequest> toRefresh = new HashSet<RefreshRequest>();
	private final Object refreshLock = new Object();
	/**
	 * One tracker per context. Every read and write holds the map's own monitor, and slow work
	 * such as loading or shutdown happens outside it.
	 */
	private final Map<LocalChangeContext, LocalChangeTracker> trackers = new HashMap<LocalChangeContext, LocalChangeTracker>();
	private final LocalChangeNotifier notifier = new LocalChangeNotifier();
	/**
	 * A single reusable job instance. Scheduling it again while it is pending does not create a
	 * second job object.
	 */
	private final RecomputePendingChangesJob recomputeJob = new RecomputePendingChangesJob();

	private LocalChangeManager() {
		// Singleton
	}

	public void addLocalChangeListener(ILocalChangeListener listener) {
		notifier.addListener(listener);
	}
	
	/**
	 * Branch order matters. An addition whose target is a file gets the same message as a
	 * modification, and only non-file additions reach the third branch. Unknown change classes are
	 * logged as warnings and get a generic message.
	 */
	public String getProgressDescription(ILocalChange change) {
		if ((change instanceof LocalModification || change instanceof LocalAddition) && change.getTarget() instanceof IFileItemHandle) {
			return NLS.bind(Messages.LocalChangeManager_3, change.getPath());
		} else if (change instanceof LocalDeletion) {
			return NLS.bind(Messages.LocalChangeManager_4, change.getPath());
		} else if (change instanceof LocalAddition) {
			return NLS.bind(Messages.LocalChangeManager_5, change.getPath());
		} else if (change instanceof LocalMoveFrom) {
			return NLS.bind(Messages.LocalChangeManager_7, change.getPath());
		} else if (change instanceof LocalMoveTo) {
			return NLS.bind(Messages.LocalChangeManager_8, change.getResultingPath());
		} else {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.LocalChangeManager_9, getClass().getName())));
			return Messages.LocalChangeManager_10;
		}
	}
	
	/**
	 * Cancels the changes the tracker reports under the share's path. Nothing happens when no
	 * tracker is registered or loaded for the share's context.
	 */
	public void cancelChanges(IShare share, IProgressMonitor monitor) {	
		
		LocalChangeTracker tracker = findTracker(share, monitor);

		if (tracker != null) {
			tracker.cancelChanges(tracker.getPendingChanges(share.getPath(), false));
		}
	}

	private LocalChangeTracker findTracker(IShare share, IProgressMonitor monitor) {
		ISharingDescriptor desc = share.getSharingDescriptor();
		IContextHandle conn = desc.getConnectionHandle();
		IComponentHandle comp = desc.getComponent();

		return findTracker(conn, comp, share.getSandbox().getRoot(), monitor);
	}

	/**
	 * Groups changes by their tracker context. Changes whose context is null are dropped, and the
	 * cast means every element must be a LocalChange.
	 */
	private Map<LocalChangeContext, List<ILocalChange>> getChangesMap(ILocalChange[] changes){
		Map<LocalChangeContext, List<ILocalChange>> changesMap = new HashMap<LocalChangeContext, List<ILocalChange>>();
		for (ILocalChange c : changes) {
			LocalChangeContext ctx = ((LocalChange) c).context;
			if (ctx != null) {
				List<ILocalChange> changesList = changesMap.get(ctx);
				if (changesList == null) {
					changesList = new ArrayList<ILocalChange>();
					changesMap.put(ctx, changesList);
				}
				changesList.add(c);
			}
		}
		return changesMap;
	}

	/**
	 * Each context's tracker gets one call with its changes, and every context consumes one
	 * progress tick whether or not a tracker was found.
	 */
	public void cancelChanges(ILocalChange[] canceled, IProgressMonitor monitor) {
		// Divide by context
		Map<LocalChangeContext, List<ILocalChange>> changes = getChangesMap(canceled);

		// Process by context
		SubMonitor progress = SubMonitor.convert(monitor, changes.size());
		for (Map.Entry<LocalChangeContext, List<ILocalChange>> entry : changes.entrySet()) {
			
			LocalChangeTracker tracker = findTracker(entry.getKey(), progress.newChild(1));
			
			if (tracker != null) {
				tracker.cancelChanges(entry.getValue().toArray(new ILocalChange[entry.getValue().size()]));
			}
		}
		progress.done();
	}

	/**
	 * Removes the tracker under the map lock but cancels its changes after the lock is released,
	 * so listeners run without holding trackers.
	 */
	public void clearPendingChanges(IContextHandle connection, IComponentHandle component, ILocation cfaRoot) {
		LocalChangeTracker tracker = null;
		synchronized (trackers) {
			tracker = trackers.remove(new LocalChangeContext(component, connection, cfaRoot));
		}

		if (tracker != null) {
			tracker.cancelAllChanges();
		}
	}
	
	/**
	 * Drops every tracker rooted at cfaRoot, whatever its component or connection. Shutdown runs
	 * only after the map lock is released.
	 */
	public void clearPendingChanges(ILocation cfaRoot) {
		List<LocalChangeTracker> removed = new ArrayList<LocalChangeTracker>();
		
		synchronized (trackers) {
			Iterator<Map.Entry<LocalChangeContext, LocalChangeTracker>> i = trackers.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<LocalChangeContext, LocalChangeTracker> entry = i.next();
				LocalChangeContext c = entry.getKey();
				if (c.getRoot().equals(cfaRoot)) {
					removed.add(entry.getValue());
					i.remove();
				}
			}
		}
		for(LocalChangeTracker lct: removed) {
			lct.shutdown();
		}
	}

	/**
	 * Like cancelChanges, grouped by context, but calls confirmChanges on each tracker.
	 */
	public void commitChanges(ILocalChange[] committed, IProgressMonitor monitor) {
		
		// Divide by context
		Map<LocalChangeContext, List<ILocalChange>> changes = getChangesMap(committed);

		// Process by context
		SubMonitor progress = SubMonitor.convert(monitor, changes.size());
		for (Map.Entry<LocalChangeContext, List<ILocalChange>> entry : changes.entrySet()) {
			LocalChangeTracker tracker = findTracker(entry.getKey(), progress.newChild(1));
			
			if (tracker != null) {
				tracker.confirmChanges(entry.getValue().toArray(new ILocalChange[entry.getValue().size()]));
			}
		}

		progress.done();
	}

	/**
	 * Refreshes one subtree. Change notification stays off while work is done, and listeners are
	 * told about the old changes (canceled) and the new ones (occurred) only after the rule, the
	 * lock and the tracker monitor are all released. An early return skips both notifications.
	 */
	protected void refreshSynchronously(IShareable refreshRoot, RefreshType traversalType, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0;
		
		// Paired with enableChangeNotification in the outermost finally, so an exception cannot
		// leave notification disabled.
		LocalChangeNotifier.disableChangeNotification();
		ILocalChange[] existingChanges = null;
		ILocalChange[] newChanges = null;
		LocalChangeContext context = null;

		try {
			// Step 1 : Get a tracker

			// Sandbox lock preempts the other domains
			ISchedulingRule trackingRule = SharingManager.getInstance().getTrackingRule(refreshRoot.getSandbox().getRoot());
			try{
				// The thread-local rule must be set before beginRule so that nested calls on this
				// thread can check against it. It is removed in the same finally that ends the
				// rule.
				if (trackingRule == null){
					schedulingRuleForThread.set(new OutsideSchedulingRule());
				} else {
					schedulingRuleForThread.set(trackingRule);
				}

				// The tracking rule is taken before the copy file area lock. The sandbox-wide
				// refresh uses the same order, which keeps the two paths from acquiring in
				// opposite orders.
				Job.getJobManager().beginRule(trackingRule, monitor.newChild(1));

				// Lock domains
				AbstractLock rule = null;
				try {
					// Locks the subtree of refreshRoot for update within its sandbox root. A null
					// result means the wait for the lock was canceled.
					rule = CFALockUtil.createAndLockForUpdate(refreshRoot.getSandbox().getRoot(), refreshRoot.getLocalPath(), true, monitor.newChild(1));
				} catch (IllegalStateException e) {
					// We could not find a backup for the cfa.
					addToRefresh(refreshRoot, traversalType);
					// Re-queues through the two-argument addToRefresh, which also schedules the
					// background job, so the refresh is retried later instead of lost.
					return;
				}
				//may be cancelled while trying to lock
				if (rule == null){
					return;
				}

				try {

					IShare share = refreshRoot.getShare(monitor.newChild(1));
					if (share == null) {
						return;
					}
					// Tracker creation needs the share's descriptor. A share that is not yet
					// loaded yields no tracker, and the refresh ends silently.
					LocalChangeTracker tracker = getInstance().getTracker(share, monitor.newChild(1));

					if (tracker == null) {
						return;
					}
					
					// The tracker's monitor keeps the existing-changes snapshot, the computation
					// and the sync consistent with other readers of the same tracker.
					synchronized(tracker){
						// Step 2 : Compute the pending changes
										
						existingChanges = tracker.getPendingChanges(true);
						// Static because computation is driven by the shareable's own context; the
						// tracker only receives the results through syncChanges.
						LocalChangeTracker.computePendingChanges(refreshRoot, traversalType, monitor.newChild(92));
		
						// Step 3 : Synchronize the pending changes
						tracker.syncChanges(rule, monitor.newChild(5));
						newChanges = tracker.getPendingChanges();
					}
					// Captured outside the lock so the notifications below can be fired after
					// every lock is released.
					context = tracker.getContext();
				} finally {
					// Ends the copy file area batch even when computing fails.
					if (rule != null)
						CFALockUtil.endBatching(rule, monitor.newChild(1));
				}
			} finally {
				// endRule must pair with beginRule on this thread, even when beginRule ran with a
				// placeholder thread-local rule.
				Job.getJobManager().endRule(trackingRule);
				schedulingRuleForThread.remove();
			}
		} finally {
			LocalChangeNotifier.enableChangeNotification();
			if (Trace.LOG_ELAPSED_TIME) {
				Trace.endTrace(start, getClass().getSimpleName() + ":" + "refreshSynchronously(IShareable)");  //$NON-NLS-1$//$NON-NLS-2$ 
			}
		}
		// Fires cancellation of the full pre-refresh set, then occurrence of the full post-refresh
		// set, rather than a difference between them.
		notifier.changesCanceled(context, existingChanges);
		notifier.changesOccurred(context, newChanges);
		monitor.done();
	}


/**
 * Makes sure that the thread we are on is in the specified scheduling context
 * @param rule
 * @throws SchedulingRuleViolationException
 */
	public void ensureSchedulingRuleForThreadContains(ISchedulingRule rule) throws SchedulingRuleViolationException{
		// Read from the thread-local set by refreshSynchronously. On a thread that is not
		// refreshing this is null and every rule is accepted.
		ISchedulingRule ruleInPlace = schedulingRuleForThread.get();
		// it is fine if this thread is not in any scheduling rule at all,
		// or if the rule in place contains the requested one
		if (ruleInPlace == null || ruleInPlace.contains(rule)){
			return;
		}
		// Caught by doRefresh, which retries with the IDE-wide rule, and by the single-shareable
		// refreshChanges, which retries the same call.
		throw new SchedulingRuleViolationException();
	}
	/**
	 * Batched refresh of several shares in one sandbox. It takes one IDE-level rule for all
	 * shares, then a tracker, a lock and a compute/sync per distinct tracker, and fires
	 * notifications per context at the end.
	 */
	protected void refreshSynchronously(ISandbox sandbox, Map<IShare, Collection<RefreshRequest>> toRefresh, boolean lockEntireIDEOverride, IProgressMonitor progress) throws FileSystemException {
		// Budget of 19 ticks per share plus one for beginRule. Example: 3 shares give 58 ticks,
		// spent as one per tracker lookup and 17 per tracker for locking, computing, syncing and
		// unlocking.
		SubMonitor monitor = SubMonitor.convert(progress, (toRefresh.size() * 19) + 1);

		long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0;

		Map<LocalChangeContext, List<ILocalChange>> existingChanges = new HashMap<LocalChangeContext, List<ILocalChange>>();
		Map<LocalChangeContext, List<ILocalChange>> newChanges = new HashMap<LocalChangeContext, List<ILocalChange>>();
		LocalChangeNotifier.disableChangeNotification();

		try {
			ISchedulingRule trackingRule = null;
			Set shareables = new HashSet();
			boolean lockEntireIDE = lockEntireIDEOverride;
			// Scans the requests only when no override was given. Once any request asks for an
			// IDE-wide lock, the labelled continue skips the rest of that share's requests, but
			// later shares are still added to shareables.
			if (lockEntireIDE == false){
				outer: for (Map.Entry<IShare, Collection<RefreshRequest>> entry : toRefresh.entrySet()) {
					shareables.add(entry.getKey().getShareable());
					if (lockEntireIDE){
						continue;
					}
					for (RefreshRequest refreshRequest : entry.getValue()) {
						if (refreshRequest.isLockEntireIDE()){
							lockEntireIDE = true;
							continue outer;
						}
					}
				}
			}
			// With the IDE-wide flag the rule covers the whole IDE; otherwise it covers only the
			// shareables collected above.
			if (lockEntireIDE){
				// Sandbox lock preempts the other domains
				trackingRule = SharingManager.getInstance().makeSchedulingRuleForIDE();
			} else {
				// local locks preempt locks in other domains.
				trackingRule = SharingManager.getInstance().makeSchedulingRuleForIDE(shareables);
			}
			
			try {
				if (trackingRule == null){
					schedulingRuleForThread.set(new OutsideSchedulingRule());
				} else {
					schedulingRuleForThread.set(trackingRule);
				}

				// The comment on the single-shareable refresh about rule order applies here as
				// well; the rule covers every tracker processed below.
				Job.getJobManager().beginRule(trackingRule, monitor.newChild(1));

				// Step 1 : Get a tracker
				Map<LocalChangeTracker, Collection<RefreshRequest>> trackerToRequests = new HashMap<LocalChangeTracker, Collection<RefreshRequest>>();
				// Several shares can map to the same context, and so to the same tracker. Grouping
				// gives each tracker a single lock and sync for all its requests.
				for (Map.Entry<IShare, Collection<RefreshRequest>> entry : toRefresh.entrySet()) {
					IShare share = entry.getKey();
					LocalChangeTracker tracker = getInstance().getTracker(share, monitor.newChild(1));

					if (tracker == null) {
						continue;
					}
					Collection<RefreshRequest> trackerRequests = trackerToRequests.get(tracker);
					if (trackerRequests == null) {
						trackerRequests = new ArrayList<RefreshRequest>();
						trackerToRequests.put(tracker, trackerRequests);
					}

					trackerRequests.addAll(entry.getValue());
				}

				for (Map.Entry<LocalChangeTracker, Collection<RefreshRequest>> entry : trackerToRequests.entrySet()) {
					LocalChangeTracker tracker = entry.getKey();
					AbstractLock rule = null;

					// Collects the root paths of every request for this tracker so one lock call
					// covers them all.
					List<IRelativeLocation> rootShares = new ArrayList<IRelativeLocation>();
					for ( RefreshRequest req : entry.getValue()) {
						rootShares.add(req.getRootShareable().getLocalPath());
					}

					// Step 1.5 : Lock domains
					try {
						// Failing to find the copy file area backup re-queues each request for the
						// background job and skips this tracker.
						rule = CFALockUtil.createAndLockForUpdate(sandbox.getRoot(), rootShares, true, monitor.newChild(1));
					} catch (IllegalStateException e) {
						// We could not find a backup for the cfa.
						for ( RefreshRequest req : entry.getValue()) {
							addToRefresh(req.getRootShareable(), req.getTraversalType());
						}
						continue;
					}
					//may be cancelled while trying to lock
					if (rule == null){
						continue;
					}

					try {

						// Step 2 : Compute the pending changes
						if (! CFALockUtil.isLockedForUpdate(tracker.getContext().getRoot() ,tracker.getContext().getComponent() ,tracker.getContext().getConnection())){
							// Skips the tracker when the lock taken does not cover its component
							// and connection for update. No notification is recorded for that
							// context.
							continue;
						}
						List<ILocalChange> existing;
						List<ILocalChange> updated;
						
						// Holding the tracker monitor across every request's computation and the
						// single sync keeps overlapping requests in one consistent change tree.
						synchronized(tracker){							
							existing = Arrays.asList(tracker.getPendingChanges(true));
							SubMonitor monitor2 = SubMonitor.convert(monitor.newChild(10), entry.getValue().size());
							for ( RefreshRequest request : entry.getValue()) {
								LocalChangeTracker.computePendingChanges(request.getRootShareable(), request.getTraversalType(), monitor2.newChild(1));
							}
							monitor2.done();
							// Step 3 : Synchronize the pending changes
							tracker.syncChanges(rule, monitor.newChild(5));
							updated = Arrays.asList(tracker.getPendingChanges());
						}
						existingChanges.put(tracker.getContext(), existing);
						newChanges.put(tracker.getContext(), updated);
					} finally {
						if (rule != null) {
							CFALockUtil.endBatching(rule, monitor.newChild(1));
						}
					}
				}
			} finally {
				Job.getJobManager().endRule(trackingRule);
				schedulingRuleForThread.remove();
			}
		} finally {
			LocalChangeNotifier.enableChangeNotification();
		}
		// Runs after notification is re-enabled and all rules are ended. Canceled sets for every
		// context are sent before any occurred set.
		for (Map.Entry<LocalChangeContext, List<ILocalChange>> entry : existingChanges.entrySet()) {
			notifier.changesCanceled(entry.getKey(), entry.getValue().toArray(new ILocalChange[0]));
		}
		for (Map.Entry<LocalChangeContext, List<ILocalChange>> entry : newChanges.entrySet()) {
			notifier.changesOccurred(entry.getKey(), entry.getValue().toArray(new ILocalChange[0]));
		}
		if (Trace.LOG_ELAPSED_TIME) {
			Trace.endTrace(start, getClass().getSimpleName() + ":" + "refreshSynchronously(ISandbox)");  //$NON-NLS-1$//$NON-NLS-2$
		}
		monitor.done();
	}

	/**
	 * Number of doRefresh calls in progress, guarded by refreshLock. joinRefresh waits until it
	 * reaches zero and the queue is empty.
	 */
	private int refreshesRunning = 0;

	/**
	 * Drains the whole queue, including requests added by other callers, and refreshes each
	 * sandbox in a batch. The counter is raised before the empty check so the finally can always
	 * lower it.
	 */
	public void doRefresh(IProgressMonitor monitor) throws FileSystemException {
		long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0;

		try {
			Set<RefreshRequest> snapshot;

			synchronized (refreshLock) {
				refreshesRunning++;
				if (toRefresh.isEmpty()) {
					return;
				}
				// Takes the current set and installs a new one under the lock. Requests added
				// while this refresh runs go into the new set.
				snapshot = toRefresh;
				toRefresh = new HashSet<RefreshRequest>();
			}

			// Two ticks per request: one for resolving its share and one reserved for the
			// per-sandbox refresh.
			SubMonitor progress = SubMonitor.convert(monitor, Messages.LocalChangeManager_11, snapshot.size() * 2);
			
			// have to request the shares for each sandbox in a batch
			Map<ISandbox, Map<IShare, Collection<RefreshRequest>>> organizedRequests = new HashMap<ISandbox, Map<IShare, Collection<RefreshRequest>>>();
			// Requests whose shareable has no share are dropped without any retry.
			for (RefreshRequest r : snapshot) {
				IShareable s = r.getStartingPoint();
				
				IShare share = s.getShare(progress.newChild(1));
				if (share == null) {
					continue;
				}
				ISandbox sandbox = share.getSandbox();
				Map<IShare, Collection<RefreshRequest>> requestsByShare = organizedRequests.get(sandbox);
				if (requestsByShare == null) {
					requestsByShare = new HashMap<IShare, Collection<RefreshRequest>>();
					organizedRequests.put(sandbox, requestsByShare);
				}
				Collection<RefreshRequest> requests = requestsByShare.get(share);
				if (requests == null) {
					requests = new ArrayList<RefreshRequest>();
					requestsByShare.put(share, requests);
				}

				requests.add(r);
			}
			long currentTime = System.currentTimeMillis();
			try{
				// Each sandbox is refreshed independently. An exception from one sandbox stops the
				// loop, and later sandboxes' requests are not re-queued.
				for (Map.Entry<ISandbox, Map<IShare, Collection<RefreshRequest>>>  e : organizedRequests.entrySet()){
					try{
						refreshSynchronously(e.getKey(), e.getValue(), false, progress.newChild(1));
					} catch (SchedulingRuleViolationException ex) {
						// Retry with the IDE-wide rule after a thread-local rule violation, so the
						// second attempt holds a rule wide enough for nested checks.
						refreshSynchronously(e.getKey(), e.getValue(), true, progress.newChild(1));
					}
				}
		} finally{
			progress.done();
		}
			traceLocalChangeInfo("Finished recompute in " + (int)((System.currentTimeMillis() - currentTime)/1000) + " seconds."); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			synchronized (refreshLock) {
				refreshesRunning--;
				// Wakes joinRefresh waiters so they recheck the queue and the running count
				// without waiting out their poll interval.
				refreshLock.notifyAll();
			}
			if (Trace.LOG_ELAPSED_TIME) {
				Trace.endTrace(start, getClass().getSimpleName() + ":" + "doRefresh()");  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
	}

	/**
	 * Returns a registered tracker, or null when no copy file area exists at the context's root.
	 * Otherwise it delegates to getTracker, which may load and register a new tracker.
	 */
	private LocalChangeTracker findTracker(LocalChangeContext ctx, IProgressMonitor monitor) {
		synchronized (trackers) {
			LocalChangeTracker tracker = trackers.get(ctx);
			if  (tracker != null) {
				return tracker;
			}

			// Checked under the map lock so a context whose area is gone never gets a tracker
			// created for it.
			if (!ICopyFileAreaManager.instance.copyFileAreaExists(ctx.getRoot(), 0)) {
				return null;
			}
		}

		// Runs outside the map lock because getTracker may load the context, and getTracker locks
		// the map again itself.
		return getTracker(ctx.getConnection(), ctx.getComponent(), ctx.getRoot(),SharingManager.getInstance().getTrackingRule(ctx.getRoot()), monitor);
	}

	public LocalChangeTracker findTracker(IContextHandle connection, IComponentHandle component, ILocation cfaRoot, IProgressMonitor monitor) {
		return findTracker(new LocalChangeContext(component, connection, cfaRoot), monitor);
	}

	/**
	 * Splits progress 50/25/25 over resolving the share, resolving the versionable and the tracker
	 * lookup. A shareable outside any share yields the no-op change, not null.
	 */
	public ILocalChange getPendingChange(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IShare share = shareable.getShare(progress.newChild(50));
		if (share == null) {
			return NoOpChange.NO_OP;
		}

		return getPendingChange(share, shareable.getVersionable(progress.newChild(25)), progress.newChild(25));
	}

	public ILocalChange getPendingChange(IShare share, IVersionableHandle versionable) {
		return getPendingChange(share, versionable, null);
	}

	/**
	 * Returns the no-op change when no tracker can be found or created for the share's context.
	 */
	public ILocalChange getPendingChange( IShare share,  IVersionableHandle versionable, IProgressMonitor monitor) {
    	LocalChangeTracker tracker = findTracker(share.getSharingDescriptor().getConnectionHandle(), 
    			share.getSharingDescriptor().getComponent(), share.getSandbox().getRoot(),  monitor);
		
		if (tracker == null) {
			return NoOpChange.NO_OP;
		} else {
			return tracker.getPendingChange(versionable);
		}
	}
	
	/**
	 * Syncs the tracker's computed changes only when a tracker exists; otherwise nothing happens.
	 */
	public void syncPendingChanges(IContextHandle connection, IComponentHandle component, ISandbox sandbox, IProgressMonitor monitor) {
    	LocalChangeTracker tracker = findTracker(connection, component, sandbox.getRoot(), monitor);
		
		if (tracker != null) {
			tracker.syncChanges(monitor);
		} 
	}
	
	public ILocalChange[] getPendingChanges(IContextHandle connection, IComponentHandle component, ISandbox sandbox) {
		return getPendingChanges(connection, component, sandbox, null);
	}
	
	/**
	 * Returns every pending change of the context's tracker, or the shared empty array when there
	 * is no tracker.
	 */
	public ILocalChange[] getPendingChanges(IContextHandle connection, IComponentHandle component, ISandbox sandbox , IProgressMonitor monitor) {
    	LocalChangeTracker tracker = findTracker(connection, component, sandbox.getRoot(), monitor);
		
		if (tracker == null) {
			return NO_CHANGES;
		} else {
			return tracker.getPendingChanges();
		}
	}

	/**
	 * Groups the shareables by context so each tracker is looked up once. Shareables without a
	 * share are skipped, and each context consumes one tick for its lookup.
	 */
	public ILocalChange[] getPendingChanges(IShareable[] startingPoints, IProgressMonitor monitor) throws FileSystemException {
		Map<LocalChangeContext, List<IShareable>> shareableMap = new HashMap<LocalChangeContext, List<IShareable>>();
		
		// Generate a context/get shareables by context
		SubMonitor progress = SubMonitor.convert(monitor, startingPoints.length * 2);
		for (IShareable s : startingPoints) {
			IShare share = s.getShare(progress.newChild(1));
			
			if (share != null) {
				ISharingDescriptor desc = share.getSharingDescriptor();
				LocalChangeContext ctx = new LocalChangeContext(desc.getComponent(), desc.getConnectionHandle(), s.getSandbox().getRoot());
		
				List<IShareable> shareablesForContext = shareableMap.get(ctx);
				if (shareablesForContext == null) {
					shareablesForContext = new ArrayList<IShareable>();
					shareableMap.put(ctx, shareablesForContext);
				}

				shareablesForContext.add(s);	
			}
		}

		// Get changes by context/starting point
		List<ILocalChange> result = new ArrayList<ILocalChange>();
		for (Map.Entry<LocalChangeContext,  List<IShareable>> entry : shareableMap.entrySet()) {
			
			// Find the tracker
			LocalChangeTracker tracker = findTracker(entry.getKey(), progress.newChild(1));
			if (tracker == null) continue;

			// Get the top-level changes by shareable.  We use the IMPL of "getPendingChanges"
			// to ensure the changes on all the shareables are computed "together" so that if there
			// are overlaps, they are computed in the context of the same ChangeNode tree.
			for (IShareable s : entry.getValue()) {  
				result.addAll(Arrays.asList(tracker.getPendingChanges(s.getLocalPath(),false)));
			}
		}

		return result.toArray(new ILocalChange[result.size()]);
	}
	
	/**
	 * Optimistic lookup, then the possibly slow isLoaded check outside the lock, then
	 * lookup-or-create under the lock. Concurrent callers thus end up sharing one tracker for a
	 * context.
	 */
	public LocalChangeTracker getTracker(IContextHandle connection, IComponentHandle component, ILocation cfaRoot, ISchedulingRule schedulingRule, IProgressMonitor monitor) {
		LocalChangeContext context = new LocalChangeContext(component, connection, cfaRoot);
		synchronized (trackers) {
			LocalChangeTracker tracker = trackers.get(context);
			if (tracker != null) {
				return tracker;
			}
		}

		// If the change context is not loaded, then we can't register the tracker
		if (!context.isLoaded(monitor)) return null;

		// The second lookup is required because another thread may have registered a tracker while
		// isLoaded ran.
		LocalChangeTracker tracker;
		synchronized (trackers) {
			LocalChangeTracker existingTracker = trackers.get(context);
			if (existingTracker == null) {
				existingTracker = new LocalChangeTracker(notifier, context, schedulingRule);
				trackers.put(context, existingTracker);
			}
			tracker = existingTracker;
		}
		return tracker;
	}

	/**
	 * Convenience overload that uses the sandbox's tracking rule as the new tracker's scheduling
	 * rule.
	 */
	public LocalChangeTracker getTracker(IShare share, IProgressMonitor monitor) {
		return getInstance().getTracker(share.getSharingDescriptor().getConnectionHandle(), 
				share.getSharingDescriptor().getComponent(), share.getSandboxRoot(), 
				SharingManager.getInstance().getTrackingRule(share.getSandboxRoot()), monitor);
	}

	/**
	 * Computes the changes of the whole share under the tracking rule only. It takes no copy file
	 * area lock and does no tracker sync or notification, so results reach listeners only on a
	 * later sync.
	 */
	public void loadChanges(IShare share, IProgressMonitor monitor) throws FileSystemException {
		IShareable rootShareable = share.getSandbox().findShareable(share.getPath(), ResourceType.getResourceType(share.getSharingDescriptor().getRootVersionable()));
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ISchedulingRule trackingRule = SharingManager.getInstance().getTrackingRule(share.getSandbox().getRoot());
		try{
			// CFA file rule preempts the other domains
			Job.getJobManager().beginRule(trackingRule, progress.newChild(5));
			LocalChangeTracker.computePendingChanges(rootShareable, RefreshType.TRAVERSE_ALL_KNOWN, progress.newChild(95));
		}finally{
			Job.getJobManager().endRule(trackingRule);
			progress.done();
		}
	}

	/**
	 * Queues every known share with a full traversal and drains the queue on the calling thread.
	 */
	public void refreshAllChanges(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IShare[] shares = SharingManager.getInstance().allShares(progress.newChild(1));
		refreshChanges(shares, RefreshType.TRAVERSE_ALL_KNOWN, monitor);
		progress.done();
	}
	
	/*
	 * This can only be used for getting changes, not incoming changes, since incoming changes
	 * requires the cfa and connection references which are not used here
	 */
	public void computeChanges(IShareable shareable, IProgressMonitor monitor) throws FileSystemException{
		LocalChangeTracker.computePendingChanges(shareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, monitor);
	}

	public void refreshChanges(Collection<IShareable> shareables, IProgressMonitor progress) throws FileSystemException {
		refreshChanges(shareables, RefreshType.TRAVERSE_ALL_KNOWN, progress);
	}

	/**
	 * Queues without scheduling the background job, then drains on the calling thread. The drain
	 * also picks up requests other callers queued earlier.
	 */
	public void refreshChanges(Collection<IShareable> shareables, RefreshType type, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress);

		for (IShareable shareable : shareables) {
			addToRefresh(shareable, type, false, false);
		}

		doRefresh(monitor);
	}

	/**
	 * Queues each shareable and schedules the background job, returning before any change is
	 * computed.
	 */
	public void refreshChangesAsync(Collection<IShareable> shareables, RefreshType type) throws FileSystemException {
		for (IShareable shareable : shareables) {
			addToRefresh(shareable, type);
		}
	}

	/**
	 * Single-shareable variant that still goes through the shared queue, so other pending requests
	 * are processed too.
	 */
	public void refreshChanges(IShareable startingPoint, IProgressMonitor monitor) throws FileSystemException {		
		addToRefresh(startingPoint, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, false, false);
		doRefresh(monitor);
	}

	/**
	 * Refreshes the changes of a single shareable synchronously.
	 * @param shareable
	 * @param refreshType
	 * @param progress
	 * @throws FileSystemException
	 */
	public void refreshChanges(IShareable shareable, RefreshType refreshType,
    IProgressMonitor progress) throws FileSystemException {
		// Bypasses the queue and refreshes only this shareable, timing the work for the trace
		// output.
		SubMonitor monitor = SubMonitor.convert(progress);
		long currentTime = System.currentTimeMillis();
		traceLocalChangeInfo("Recomputing changes for individual shareable:" + shareable.getLocalPath()); //$NON-NLS-1$
		try{
			// A scheduling rule violation on the first attempt triggers one retry with the same
			// arguments; a second violation propagates.
			refreshSynchronously(shareable, refreshType, monitor);
		} catch (SchedulingRuleViolationException e){
			// ignore the boost for thread scheduling rule collision, and try again.
			refreshSynchronously(shareable, refreshType, monitor);
		}
		traceLocalChangeInfo("Finished recompute in " + (int)((System.currentTimeMillis() - currentTime)/1000) + " seconds."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each share's sandbox listener is reminded before its request is queued. The IDE-wide flag
	 * travels in each request to refreshSynchronously.
	 */
	public void refreshChanges(IShare[] shares, RefreshType traversalType, boolean lockEntireIDE, IProgressMonitor monitor) throws FileSystemException {
		for (int i = 0; i < shares.length; i++) {
			SharingManager.getInstance().remindSandboxListener(shares[i]);
			addToRefresh(shares[i].getShareable(), traversalType, lockEntireIDE, false);
		}

		doRefresh(monitor);
	}

	public void refreshChanges(IShare[] shares, RefreshType traversalType, IProgressMonitor monitor) throws FileSystemException {
		refreshChanges(shares, traversalType, false, monitor);
	}

	public void refreshChangesAsync(IShare[] shares, RefreshType traversalType) {
		for (int i = 0; i < shares.length; i++) {
			SharingManager.getInstance().remindSandboxListener(shares[i]);
			addToRefresh(shares[i].getShareable(), traversalType);
		}
	}

	/**
	 * Matches shares by item id on both component and connection, queues all matches and drains
	 * the queue with 99 of the 100 ticks.
	 */
	public void refreshChanges(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		IShare[] allShares = SharingManager.getInstance().allShares(progress.newChild(1));
		for (int i = 0; i < allShares.length; i++) {
			ISharingDescriptor sharingDescriptor = allShares[i].getSharingDescriptor();
			if (sharingDescriptor.getComponent().sameItemId(component) 
					&& sharingDescriptor.getConnectionHandle().sameItemId(connection)) {
				addToRefresh(allShares[i].getShareable(), ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, false, false);
			}
		}
		
		doRefresh(progress.newChild(99));
		progress.done();
	}

	public void undoChanges(
		ILocalChange[] toUndo,
		IRepositoryResolver repositoryResolver,
		UndoDilemmaHandler problemHandler,
		IProgressMonitor monitor)
		throws FileSystemException, TeamRepositoryException {
		undoChanges(toUndo,repositoryResolver,false,problemHandler,monitor);
	}
	
	/**
	 * Undoes the given changes. It collates them per context, takes a workspace read lock on the
	 * affected configurations, then runs the undo inside the file system lock. Changes whose share
	 * can no longer be found only have their stored metadata removed afterwards.
	 */
	public void undoChanges(
			final ILocalChange[] toUndo,
			final IRepositoryResolver repositoryResolver,
			final boolean autoReleaseLocks,
			final UndoDilemmaHandler problemHandler,
			IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		// A null handler falls back to the default, and a null resolver to EXISTING_SHARED, so
		// callers may pass null for either.
		final UndoDilemmaHandler undoDilemmaHandler = problemHandler == null ? UndoDilemmaHandler.getDefault_2() : problemHandler;

		if (toUndo.length == 0)
			return; // Nothing to do

		final SharingManager mgr = SharingManager.getInstance();

		final IRepositoryResolver resolver = repositoryResolver == null ? IRepositoryResolver.EXISTING_SHARED : repositoryResolver;

		// First collate all the local changes
		final Map<LocalChangeContext, UndoChanges> changesMap = new HashMap<LocalChangeContext, UndoChanges>();
		final Map<LocalChangeContext, ITeamRepository> repoMap = new HashMap<LocalChangeContext, ITeamRepository>();

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// One tick per change, spent on the share lookup for changes whose context has no
		// repository yet.
		SubMonitor subProgress = progress.newChild(1);
		subProgress.setWorkRemaining(toUndo.length);
		
		// Changes whose share cannot be found, keyed by copy file area root, so each root is
		// locked once when their metadata is removed.
		Map<ILocation, Collection<LocalChange>> sharelessChanges = new HashMap<ILocation, Collection<LocalChange>>();
		final Map<UUID, IComponentHandle> affectedComponents = new HashMap<UUID, IComponentHandle>();
		
		for (ILocalChange c : toUndo) {
			LocalChange ch = (LocalChange)c;
			// The repository is cached per context, so only the first change of a context pays for
			// the share and repository lookup. A context whose share is missing is never cached,
			// and each of its changes repeats the lookup.
			ITeamRepository repo = repoMap.get(ch.context);
			if (repo == null) {
				Share share = (Share)mgr.getShare(ch.context.getRoot(), ch.getPath(), subProgress.newChild(1));
				if (share == null) {
					// The context must have been unregistered
					Collection<LocalChange> changesForContext = sharelessChanges.get(ch.context.getRoot());
					if (changesForContext == null){
						changesForContext = new ArrayList<LocalChange>();
						sharelessChanges.put(ch.context.getRoot(), changesForContext);
					}
					changesForContext.add(ch);
					continue;
				}

				// The resolver may prompt or connect. The component is recorded so sandbox
				// listening can be suspended for it during the undo.
				repo = resolver.getRepoFor(null, share.getSharingDescriptor().getRepositoryId());
				repoMap.put(ch.context, repo);				
				
				IComponentHandle component = share.getSharingDescriptor().getComponent();				
				affectedComponents.put(component.getItemId(), component);
				
			}

			UndoChanges changesForContext = changesMap.get(ch.context);
			if (changesForContext == null) {
				changesForContext = new UndoChanges();
				changesMap.put(ch.context, changesForContext);
			}
			changesForContext.add(ch);
		}
		
		subProgress.done();
		// Built only from contexts that have a repository, so shareless changes take no workspace
		// lock.
		Collection<ConfigurationFacade> affectedConfigurations = getConfigurationsAffected(changesMap,repoMap,repositoryResolver,progress.newChild(1));
		FlowNodeLock workspaceLock =WorkspaceLockUtil.acquireReadForConfigurations(affectedConfigurations,progress.newChild(1));

		try {
			// The runnable reports failures through InvocationTargetException; the catch blocks
			// below unwrap them.
			mgr.runWithinFileSystemLock(new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// One tick per change plus 20 spare, shared among connection lookups, the
					// in-sync check, tracker lookups and lock release.
					SubMonitor progress = SubMonitor.convert(monitor, toUndo.length + 20);

					// One backup shed serves every tracker's undo, so files displaced during the
					// undo are backed up through the same handler.
					Shed backupShed = new Shed(undoDilemmaHandler.getBackupDilemmaHandler());

					try {
						// All affected configurations are verified as in sync before any local
						// file is touched, so an out-of-sync dilemma stops the undo before it
						// starts.
						IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(undoDilemmaHandler.getOutOfSyncDilemmaHandler());
						
						for (Iterator<ConfigurationFacade> iter = affectedConfigurations.iterator(); iter.hasNext();) {
							ConfigurationFacade configuration = iter.next();
							verifyOp.addToVerify(configuration.getConnection(progress.newChild(1)),configuration.getComponentHandle());
						}

						verifyOp.run(progress.newChild(4));
	
						// Each context is undone separately. A context whose tracker has
						// disappeared is skipped without error.
						for (Map.Entry<LocalChangeContext, UndoChanges> e : changesMap.entrySet()) {
							
							LocalChangeTracker tracker = findTracker(e.getKey(), progress.newChild(1));
							if (tracker == null) {
								continue;
							}
							
							UndoChanges undoPerTracker = e.getValue();
							ITeamRepository repo = repoMap.get(e.getKey());
								
							undoChanges(tracker, repo, undoPerTracker, resolver, affectedComponents, undoDilemmaHandler, backupShed, progress.newChild(undoPerTracker.size()));	
						}
						
						// Runs only after every context's undo has succeeded; an exception earlier
						// skips the lock release.
						releaseLocks(autoReleaseLocks,progress);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
				
				// Groups the item handles of each context's item map by workspace connection and
				// remembers each item's component. It then releases the user's exclusive locks for
				// each connection and makes files read-only again when they match a lock pattern
				// and are no longer locked.
				private void releaseLocks(boolean autoReleaseLocks,SubMonitor progress) throws TeamRepositoryException{
					Map<IWorkspaceConnection, Map<UUID, IVersionableHandle>> unLockVersionables = new HashMap<IWorkspaceConnection, Map<UUID,IVersionableHandle>>(); 
					Map<UUID,IComponentHandle> versionablesToComponent = new HashMap<UUID,IComponentHandle>();

					for (Map.Entry<LocalChangeContext, UndoChanges> e : changesMap.entrySet()) {

						IWorkspaceConnection cnx = SCMPlatform.getWorkspaceManager(repoMap.get(e.getKey())).getWorkspaceConnection(
								(IWorkspaceHandle) e.getKey().getConnection(), progress.newChild(1));

						Map<UUID, IVersionableHandle> versionableHandles = unLockVersionables.get(cnx);
						if (versionableHandles == null) {
							versionableHandles = new HashMap<UUID, IVersionableHandle>();
							unLockVersionables.put(cnx, versionableHandles);
						}

						Map<UUID, IVersionableHandle> changes = e.getValue().getChanges();
						for (Map.Entry<UUID, IVersionableHandle> entry : changes.entrySet()) {
							versionableHandles.put(entry.getKey(), entry.getValue());
							versionablesToComponent.put(entry.getKey(), e.getKey().getComponent());
						}
					}
					
					for (Map.Entry<IWorkspaceConnection, Map<UUID, IVersionableHandle>> entry : unLockVersionables.entrySet()) {
						List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(entry.getKey(), progress.newChild(1));
						
						// Without lock patterns for the workspace there is nothing to release or
						// protect, and the read-only pass is skipped too.
						if (matchers.size() == 0){
							// nothing to do
							continue;
						}

						if (entry.getValue().isEmpty()) {
							// no versionable changed
							continue;
						}

						List<UUID> versionablesLockedByUser = new ArrayList<UUID>();
						Map<IStreamLockReport, IWorkspaceConnection> locksHeld = ExclusiveFileLockPatternUtil.getLocksHeldByUser(entry.getKey(), 
																							entry.getValue(), progress.newChild(50));
						
						// With no held locks, versionablesLockedByUser stays empty and the
						// read-only pass below treats every matched item as unlocked.
						if (locksHeld != null && locksHeld.size() > 0){
							Map<IStreamLockReport, IWorkspaceConnection> locksHeld2 = ExclusiveFileLockPatternUtil.updateComponentLocks(entry.getKey(), 
									locksHeld, progress.newChild(10));
							
							// Also skips the read-only pass when the component lock update leaves
							// nothing held.
							if (locksHeld2 == null || locksHeld2.size() == 0) {
								continue; //no locks held
							}

							Map<IStreamLockReport, IWorkspaceConnection> locksToRelease;
							// Auto release takes every held lock; otherwise the handler picks
							// which of the held locks to release.
							if (autoReleaseLocks){
								locksToRelease = locksHeld2;
							}else{
								locksToRelease = undoDilemmaHandler.locksToRelease(locksHeld2);
							}
							
							if (!locksToRelease.isEmpty()){
								ExclusiveFileLockPatternUtil.releaseLocks(locksToRelease,undoDilemmaHandler.getLockDilemmaHandler(), progress.newChild(10));
								// After releasing, only items still locked stay exempt from
								// becoming read-only.
								versionablesLockedByUser = getLocksHeld(locksHeld, locksToRelease);
							}else{
								versionablesLockedByUser = getLocksHeld(locksHeld, null);
							}
						}
						
						refreshFileAttributes(new HashSet<ConfigurationFacade>(affectedConfigurations),entry.getKey() ,entry.getValue() ,versionablesToComponent, versionablesLockedByUser, matchers ,progress.newChild(1));
					}
				}
				
				/**
				 * Return locks held by the user
				 * @param locksHeld
				 * @param locksReleased
				 * @return
				 */
				private List<UUID> getLocksHeld(Map<IStreamLockReport, IWorkspaceConnection> locksHeld, Map<IStreamLockReport, IWorkspaceConnection> locksReleased) {
					// Reads the component locks of the first report in each map. Example: held
					// items {A, B, C} and released {B} return {A, C}; a null or empty released map
					// returns all held items.
					List<UUID> versionablesLocked = new ArrayList<UUID>();

					IStreamLockReport lockReport = locksHeld.keySet().iterator().next();
					for (IComponentLockReport componentLockReport : lockReport.getComponentLocks()) {
						for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
							versionablesLocked.add(versionableLock.getVersionable().getItemId());
						}
					}
					
					if (locksReleased == null || locksReleased.size() == 0){
						return versionablesLocked;
					}
					
					List<UUID> versionablesUnlocked = new ArrayList<UUID>();
					lockReport = locksReleased.keySet().iterator().next();
					for (IComponentLockReport componentLockReport : lockReport.getComponentLocks()) {
						for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
							versionablesUnlocked.add(versionableLock.getVersionable().getItemId());
						}
					}
					
					for (Iterator<UUID> iterator = versionablesLocked.iterator(); iterator.hasNext();) {
						UUID versionableItemId = iterator.next();
						if (versionablesUnlocked.contains(versionableItemId)){
							iterator.remove();
						}
					}
					return versionablesLocked;
				}
				
				/**
				 * Sets read-only flag of the files that were not undone
				 * @param affectedConfigurations
				 * @param workspaceConnection
				 * @param versionables
				 * @param versionablesToComponent
				 * @param versionablesLockedByUser
				 * @param matchers
				 * @param monitor
				 * @throws TeamRepositoryException
				 */
				private void refreshFileAttributes(HashSet<ConfigurationFacade> affectedConfigurations,
						IWorkspaceConnection workspaceConnection, Map<UUID, IVersionableHandle> versionables,
						Map<UUID, IComponentHandle> versionablesToComponent, List<UUID> versionablesLockedByUser,
						List<StringMatcher> matchers, SubMonitor monitor) throws TeamRepositoryException {

					// Resolves which sandboxes the affected configurations are loaded in. With
					// none loaded there is no local file to change.
					Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = ExclusiveFileLockPatternUtil.getCopyFileAreasAffected(affectedConfigurations, monitor.newChild(1));
					
					if (affectedAreas == null || affectedAreas.size() == 0){
						// nothing to do.
						return;
					}
				
					// A connection whose workspace has no sandbox among them leaves its files
					// untouched.
					ISandbox sandbox = ExclusiveFileLockPatternUtil.getSandbox(affectedAreas, workspaceConnection, monitor.newChild(1));
					if (sandbox == null){
						return;
					}

					for (IVersionableHandle versionable : versionables.values()) {
						IShareable shareable = sandbox.findShareable(workspaceConnection.getContextHandle(),
								versionablesToComponent.get(versionable.getItemId()), versionable, monitor.newChild(1));
					
						if (shareable == null){
							continue;
						}
						
						// Files the user still has locked keep their current writability.
						if (versionablesLockedByUser.contains(versionable.getItemId())){
							//locked no need to bother
							continue;
						}
						
						// Only shareables matching one of the lock patterns are changed by
						// makeFileReadOnly.
						ExclusiveFileLockPatternUtil.makeFileReadOnly(shareable, matchers);
					}
					
				}
			},
			null /* no lock for actual update*/, progress.newChild(95));
		} catch (InvocationTargetException e) {
			// Unwraps the runnable's failure so callers see the original TeamRepositoryException
			// or FileSystemException; anything else is wrapped in a TeamRepositoryException.
			Throwable cause = e.getCause();
			if (cause instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) cause;
			} else if (cause instanceof FileSystemException) {
				throw (FileSystemException) cause;
			}
			throw new TeamRepositoryException(Messages.LocalChangeManager_12, cause);
		} catch (InterruptedException e) {
			throw new OperationCanceledException();
		}finally{
			// Released on every path, including cancellation and failure.
			WorkspaceLockUtil.release(workspaceLock);
		}
		
		// Shareless changes are handled after the main undo and outside the workspace lock. Each
		// root is locked for global update and the stored metadata of each change's shareable is
		// deleted.
		if (!sharelessChanges.isEmpty()){
			progress.setWorkRemaining(sharelessChanges.size() * 10);
			for (Map.Entry<ILocation, Collection<LocalChange>> entry : sharelessChanges.entrySet()) {
				AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(entry.getKey(), progress.newChild(1));
				SubMonitor inner = progress.newChild(8);
				inner.setWorkRemaining(entry.getValue().size());
				try {
					for (LocalChange ch : entry.getValue()) {
						IShareable shareable = ch.getShareable();
						if (shareable != null) {
							try {
								forget(shareable,inner.newChild(1));
							} catch (FileSystemException e) {
								// not as bad as it seems, the object may have legit been removed already
								// so let's not flag it.
							}
						}
					}
				} finally {
					if (lock != null) {
						CFALockUtil.endBatching(lock, progress.newChild(1));
					}
				}
			}
		}
		progress.done();
	}

	/**
	 * Builds one configuration per context with a known repository; the set removes duplicates.
	 */
	private HashSet<ConfigurationFacade> getConfigurationsAffected(Map<LocalChangeContext, UndoChanges> changesMap,
    Map<LocalChangeContext, ITeamRepository> repoMap, IRepositoryResolver repositoryResolver, SubMonitor progress) throws TeamRepositoryException {

		HashSet<ConfigurationFacade> configurationsAffected = new HashSet<ConfigurationFacade>();
		for (Map.Entry<LocalChangeContext, UndoChanges> e : changesMap.entrySet()) {
	
			LocalChangeContext context = e.getKey();
	
			ITeamRepository repo = repoMap.get(context);
			if (repo != null)
				configurationsAffected.add(new ConfigurationFacade(repo, context.getConnection(), context.getComponent()));
			
		}
		
	
		return configurationsAffected;
    }

	/**
	 * Undoes one context's changes under its tracking rule and copy file area lock. A null
	 * repository or tracker makes it a no-op.
	 */
	private void undoChanges(LocalChangeTracker tracker, ITeamRepository repo, UndoChanges toUndo,
	    IRepositoryResolver resolver, Map<UUID, IComponentHandle> affectedComponents, UpdateDilemmaHandler problemHandler, Shed backupShed,	    
	    IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {

		if (repo == null) {
			return;
		}
		
		if (tracker == null) {
			return;
		}
	
		// Tracking rule first, then the copy file area lock, matching the order used by
		// refreshSynchronously.
		ISchedulingRule rule = SharingManager.getInstance().getTrackingRule(tracker.getContext().getRoot());
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ISandbox sandbox = null;
		try {
			Job.getJobManager().beginRule(rule, progress.newChild(1));
	
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(tracker.getContext().getRoot());

			// Sandbox listening is suspended for every affected component, including components of
			// other contexts, and the outer finally resumes it.
			sandbox = SharingManager.getInstance().getSandbox(cfa.getRoot(), true);
			if ( sandbox != null){
				for (IComponentHandle component : affectedComponents.values()) {
					SharingManager.getInstance().beginAvoidSandboxListening(sandbox, component);
				}
			}
			AbstractLock cfaRule;
			// share root moves or deletes need an update lock at the cfa level.
			if (hasShareRootMoveOrDelete(cfa,toUndo,progress.newChild(1))) {
				cfaRule = CFALockUtil.lockExistingForGlobalUpdate(tracker.getContext().getRoot(), progress.newChild(1));
			} else {
				// Otherwise only this context's component and connection are locked.
				cfaRule = CFALockUtil.lockExistingForUpdate(tracker.getContext().getRoot(), tracker.getContext().getConnection(), tracker.getContext().getComponent(), progress.newChild(1));
			}
			
			// A canceled or failed lock wait returns early; the finally blocks still resume
			// listening and end the rule.
			if (cfaRule == null){
				return;
			}
			
			try {
				// Collected across all passes and reported once at the end by
				// handleInaccessibleDeletedContent.
				List<IShareable> contentsDeletedFromRepo = new ArrayList<IShareable>(0);
				List<IShareable> inaccessible = new ArrayList<IShareable>(0);
	
				// recompute local changes
				tracker.syncChanges(progress.newChild(1));

				// The sync just above may cancel changes that were collected earlier; undoing them
				// would act on stale state.
				toUndo.removeCanceled();
				
				// Runs after the sync so validation sees the tracker's current pending changes.
				validateUndoPrereq(tracker, cfa, toUndo, progress.newChild(1));
				
				IConnection connection;
				// Baseline contexts get a baseline connection, and every other context is treated
				// as a workspace.
				if (tracker.getContext().getConnection() instanceof IBaselineHandle) {
					connection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection((IBaselineHandle) tracker.getContext().getConnection(), progress.newChild(1));
				} else {
					connection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection((IWorkspaceHandle) tracker.getContext().getConnection(), progress.newChild(1));
				}
				FileSystemServiceProxy fileSystemService = ((FileSystemManager) FileSystemCore.getFileSystemManager(repo)).getFileSystemService();
	
				SubMonitor subProgress = progress.newChild(93);
				subProgress.setWorkRemaining(toUndo.size());
				
				// Deletions with no conflicting new occupant are restored first, as one server
				// call for the whole set.
				undoDeletion(toUndo.getDeletionstoUndoFirst(), tracker, cfa, connection, fileSystemService, problemHandler, inaccessible, subProgress.newChild(1));
	
				// Starts as the number of moves and additions and drops by one for each move
				// undone; progress is rescaled to it whenever a move is deferred.
				int remaining = toUndo.getAdditions().size() + toUndo.getMoves().size();
								
				// multi-pass the changes for cycle detection
				while (true) {
					// Each pass tries every remaining move. A move whose current path is a prefix
					// of its old path is deferred to the next pass. Example: moves m1 and m2 where
					// m2 returns false; the second pass retries only m2.
					Set<LocalChange> changesToUndo= new HashSet<LocalChange>();
					for (LocalChange c : toUndo.getMoves()) {
						if (!undoChange(c,tracker,cfa,connection,backupShed,contentsDeletedFromRepo,inaccessible,subProgress.newChild(1))){
							changesToUndo.add(c);
							subProgress.setWorkRemaining(remaining);
						}else{
							remaining--;
						}
					}
					if (changesToUndo.isEmpty()){
						break;
					}
					// If no move succeeded in a pass, none will in the next one either, so the
					// loop fails instead of spinning forever.
					if (toUndo.getMoves().size() == changesToUndo.size()) {
						StringBuilder message = new StringBuilder(Messages.LocalChangeManager_13);
						boolean first = true;
						for (LocalChange c : changesToUndo) {
							if (!first) {
								message.append(", "); //$NON-NLS-1$
							} else {
								first = false;
							}
							message.append(c.toString());
							if (c.isType(8)) {
								message.append(" - ").append(c.getCounterpart().toString()); //$NON-NLS-1$
							}
						}

						// deadlock
						throw new IllegalStateException(message.toString());
					}
					// Only the deferred moves are carried into the next pass.
					toUndo.setMoves(changesToUndo);
				}
				// Additions are removed after all moves, so a move back into a removed addition's
				// path has already happened first.
				for (LocalChange c : toUndo.getAdditions()) {
					undoAddition(c,tracker,cfa,connection,backupShed,subProgress.newChild(1));
				}
	
				// Late deletions are restored only after the additions and moves occupying their
				// paths have been undone.
				undoDeletion(toUndo.getDeletionsToUndoLast(), tracker, cfa, connection, fileSystemService, problemHandler, inaccessible, subProgress.newChild(1));
				// Raised only after all file work for this context has been done, so one dialog
				// covers every affected file.
				handleInaccessibleDeletedContent(contentsDeletedFromRepo,inaccessible, problemHandler);
				subProgress.done();
			} finally {
				// Ends the copy file area batch even if validation or an undo step throws.
				CFALockUtil.endBatching(cfaRule, progress.newChild(1));
			}
		} finally {
			try {
				if (sandbox != null){
					for (IComponentHandle component : affectedComponents.values()) {
						SharingManager.getInstance().endAvoidSandboxListening(sandbox, component);
					}
				}
			} finally {
				Job.getJobManager().endRule(rule);
				progress.done();
			}
		}
    }

	/**
	 * For each list, handler instruction 1 cancels the operation, 0 accepts and continues, and any
	 * other value raises a warning status naming each affected path.
	 */
	private void handleInaccessibleDeletedContent(List<IShareable> contentsDeletedFromRepo, List<IShareable> inaccessible,
			UpdateDilemmaHandler problemHandler) throws FileSystemStatusException {
		if (!contentsDeletedFromRepo.isEmpty()) {
			int instruction = problemHandler.deletedContent(contentsDeletedFromRepo);
			if (instruction == 1) {
				throw new OperationCanceledException();
			}
			if (instruction != 0) {
				// One deleted item gives a single status; several are wrapped in a MultiStatus
				// with a count message.
				if (contentsDeletedFromRepo.size() == 1) {
					throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.LocalChangeManager_1, contentsDeletedFromRepo.get(0).getLocalPath().toString())));
				} else {
					IStatus[] errors = new IStatus[contentsDeletedFromRepo.size()];
					Iterator<IShareable> iter = contentsDeletedFromRepo.iterator();
					for (int j = 0; j < errors.length; j++) {
						errors[j] = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.LocalChangeManager_2, iter.next().getLocalPath().toString()));
					}
					MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, errors, NLS.bind(Messages.LocalChangeManager_6, Integer.valueOf(errors.length)), null); //$NON-NLS-1$
					throw new FileSystemStatusException(status);
				}
			}
		}
		
		if (!inaccessible.isEmpty()) {
			int instruction = problemHandler.inaccessibleForUpdate(inaccessible);
			if (instruction == 1) {
				throw new OperationCanceledException();
			}
			if (instruction != 0) {
				IStatus[] errors = new IStatus[inaccessible.size()];
				Iterator<IShareable> iter = inaccessible.iterator();
				for (int j = 0; j < errors.length; j++) {
					errors[j] = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.LocalChangeManager_14, iter.next().getLocalPath().toString()));
				}
				MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, errors, NLS.bind(Messages.LocalChangeManager_15, Integer.valueOf(errors.length)), null); //$NON-NLS-1$
				throw new FileSystemStatusException(status);
			}
		}
	}
	
	/**
	 * True when any share path lies at or below location, or the share found at location is nested
	 * inside another.
	 */
	private boolean checkNestedShare(CopyFileArea cfa, IRelativeLocation location) throws FileSystemException{
		// be sure that the path does not contain any shares
		if (!cfa.allSharePaths(location).isEmpty())
			return true;
		Share share = cfa.getShare(location);
		if (share != null && CopyFileAreaUtil.isNestedShare(cfa.getRoot(), share.getPath()))
			return true;						
		return false;
	}
	
	/**
	 * Look for share root move or delete for changes to be undone
	 * @param cfa
	 * @param toUndo
	 * @param monitor
	 * @return true if share root moved or deleted
	 * @throws FileSystemException 
	 */
	private boolean hasShareRootMoveOrDelete(CopyFileArea cfa, UndoChanges toUndo, SubMonitor monitor) throws FileSystemException {
	
		// Takes its own read lock for the scan and ends it before returning. A null lock, from
		// canceled waiting, counts as no share root involvement.
		monitor.setWorkRemaining(2);
		AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), monitor.newChild(1));
		if (lock == null){
			return false;
		}
		
		try{	
			for (Iterator iterator = toUndo.getAll().iterator(); iterator.hasNext();) {
				LocalChange localChange = (LocalChange) iterator.next();
				// Only type 8 and type 4 changes whose target is a share root count at this step.
				if (localChange.isType(8) || localChange.isType(4)){
					if (cfa.isShareRoot(localChange.getTarget(),localChange.getComponent(), localChange.getConnection())){
						return true;
					}
				}
	
				IRelativeLocation path = localChange.getPath();
				// Type 4 changes are checked at their original path, since the deleted item must
				// be restored there.
				if (localChange.isType(4)) {
					path = localChange.getOriginalPath();
				}
				if (path != null) {
					if (checkNestedShare(cfa,path)) {
						return true;
					}
				}
			}
		}finally{
			CFALockUtil.endBatching(lock, monitor.newChild(1));
		}
		return false;
	}

	/**
	 * Rejects undos that would overwrite changes not being undone. It checks, in turn, what sits
	 * at each deletion's path, what sits at each move's return path, each non-share-root move's
	 * parent chain, and the subtree under each undone addition.
	 */
	private void validateUndoPrereq(final LocalChangeTracker tracker, CopyFileAreaStore cfa, final UndoChanges toUndo, IProgressMonitor monitor) throws FileSystemException {
		// First, ensure that if we are deleting in this change set that we
		// haven't added something at the current location.  In particular,
		// we want to ensure we aren't attempting an undo that overwrites
		// a local change that is not being undone
		for (LocalChange c : toUndo.getDeletions()) {
			// Anything pending at a deletion's path must itself be undone: an addition must be in
			// additions, a type 8 move in moves, and any other change must be this deletion.
			ILocalChange[] pending = tracker.getPendingChangesAt(c.getPath());
			for (ILocalChange ch : pending) {
				if (ch.isType(2)) {
					if (!toUndo.getAdditions().contains(ch)) {
						throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_16, c.getPath(), ch.getResultingPath()));
					}
				} else if (ch.isType(8)) {					
					if (!toUndo.getMoves().contains(ch)) {
						throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_17, c.getPath(), ch.getResultingPath()));
					}
				} else if (!ch.equals(c)) {					
					throw new IllegalStateException(NLS.bind(Messages.LocalChangeManager_18, ch, c));
				}
			}
		}

		IComponentHandle component = tracker.getContext().getComponent();
		IContextHandle connection = tracker.getContext().getConnection();

		// Consider each move we need to undo
		SubMonitor progress = SubMonitor.convert(monitor, toUndo.getMoves().size());
		// Moves that are not type 8 consume a progress tick and skip every check below.
		for (LocalChange c : toUndo.getMoves()) {
			if (!c.isType(8)) {
				progress.worked(1);
				continue;
			}

			SubMonitor subProgress = progress.newChild(1);
			subProgress.setWorkRemaining(2);

			// ensure we don't attempt to undo a move which has a conflicting
			// pending change
				
			String name = c.getCounterpart().getPath().getName();
			// Where the item returns to. A share root goes back beside its current location under
			// the counterpart's name; any other item goes under the local path of the
			// counterpart's target parent.
			IRelativeLocation targetPath;
			if (cfa.isShareRoot(c.getTarget(), c.getComponent(), c.getConnection())) {
				targetPath = c.getPath().getParent().append(name);
			} else {
				// A parent with no local path gives a null target path, and the check at that path
				// is skipped.
				IFolderHandle parent = c.getCounterpart().getTargetParent();
				targetPath = cfa.getLocalPathFor(parent, component, connection, subProgress.newChild(1));
				if (targetPath != null) {
					targetPath = targetPath.append(name);
				}
			}
			if (targetPath != null) {
				// A pending change at the return path must itself be undone. Any kind other than
				// type 2 or type 8 is treated as an inconsistent tracker state.
				ILocalChange[] pending = tracker.getPendingChangesAt(targetPath);
				for (ILocalChange ch : pending) {
					if (ch.isType(2)) {
						if (!toUndo.getAdditions().contains(ch)) {
							throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_19, c.getResultingPath(), ch.getResultingPath()));
						}
					} else if (ch.isType(8)) {					
						if (!toUndo.getMoves().contains(ch)) {
							throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_20, c.getResultingPath(), ch.getResultingPath()));
						}
					} else {
						throw new IllegalStateException(NLS.bind(Messages.LocalChangeManager_21, ch, c));
					}
				} 
			}

			if (cfa.isShareRoot(c.getTarget(), c.getComponent(), c.getConnection())) {
				// shares can move anywhere, they don't need to respect parent/child relations
				subProgress.done();
				continue;			
			}

			// ensure that the remote parent - with all renames applied, matches the current
			// remote parents (that are not being renamed); we also need to account
			// for containment consistency with the renames (i.e. X -> a/X, Y-> a, so move Y, then undo rename)

			IFolderHandle parent = c.getCounterpart().getTargetParent();

			// Walks from the item's remote parent up to the share root, choosing remote or local
			// parents depending on whether each ancestor's change is being undone. seenItems
			// detects a walk that loops.
			List<IFolderHandle> parents = new ArrayList<IFolderHandle>();
			Set<UUID> seenItems = new HashSet<UUID>();
			seenItems.add(c.getTarget().getItemId());
			ILocalChange lastUndoMove = c;
			while (!cfa.isShareRoot(parent, c.getComponent(), c.getConnection())) {
				parents.add(parent);
				
				InverseFileItemInfo info;
				try {
					// Inverse metadata is needed to step to the next parent; when it is missing
					// the error names the shareable's local path.
					info = cfa.getItemInfo(parent, c.getComponent(), c.getConnection(), true);
				} catch (IllegalStateException e) {
					throw new IllegalStateException(NLS.bind(Messages.LocalChangeManager_InverseMetadataMissing, c.getShareable().getLocalPath()), e);
				}
				
				// A type 4 ancestor must be part of this undo and is followed remotely. An undone
				// addition ends the walk. An undone type 8 move is followed remotely and recorded
				// as the last undo move. Any other ancestor is followed locally.
				ILocalChange parentChange = tracker.getPendingChange(parent);
				if (parentChange.isType(4)) {
					// the deletion must be part of the undo
					if (!toUndo.getDeletions().contains(parentChange)) {
						throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_22, lastUndoMove.getResultingPath(), parentChange.getPath()));
						
					}
					parent = info.getParent();
				} else if (parentChange.isType(2)) {
					// We can stop following the parent chain, if the addition
					// is being undone, and only if it is being undone.  We
					// have already verified that the pending change occurs
					// after the undo occurs
					if (toUndo.getAdditions().contains(parentChange)) {
						break;
					} 
					// not being undone, continue with local namespace
					parent = info.getLocalParent();
				} else if (parentChange.isType(8)) {
					if (toUndo.getMoves().contains(parentChange)) { 
						// This is an actual pending move
						// we need to ensure that :
						// 1) either the current state should match the state prior to undoing the moves as they exist 
						// 2) or all dependencies have been undone, i.e. if e.g. X -> a/X, Y-> a, remote is : a a/Y and we are undoing a rename on Y then
						//    state is b/X a/Y 
						parent = info.getParent();
						// Remembered so a later deleted-ancestor error names the move that depends
						// on it.
						lastUndoMove = parentChange;
					} else { //not being undone
						// continue with local namespace
						parent = info.getLocalParent();
					}
				} else {
					// if no pending change, we may not have cached change localized, so use local, or remote if not found
					parent = info.getLocalParent();
					// Without a local parent the remote parent is used; that happens when no
					// localized change is cached for the ancestor.
					if (parent == null) {
						parent = info.getParent();
					}
				}
				
				// now we consider that if we have a cycle, the only moves allowed are 
				// related to all dependencies and either rename or cycle moves themselves
				
				if (seenItems.contains(parent.getItemId())) {
					//we have cycle, let's make sure all dependencies are being undone
					parents.add(parent);
					// Entered when the walk revisits an item. Each ancestor in the loop is
					// examined, and moves being undone are checked so that every remote ancestor
					// they depend on was already visited.
					subProgress.setWorkRemaining(parents.size());

					// Capacities are sized so the maps hold every parent without rehashing under
					// the default 0.75 load factor.
					Map<UUID, IFolderHandle> parentSet = new HashMap<UUID, IFolderHandle>((int)(parents.size()/0.75));
					Set<UUID> seenParents = new HashSet<UUID>((int)(parents.size()/0.75));
					// check all parents to confirm everything is valid
					while (true) {
						for (int i = 0; i < parents.size(); i ++) {
							IFolderHandle ancestor = parents.get(i);
							ILocalChange ancestorChange = tracker.getPendingChange(ancestor);
							seenParents.add(ancestor.getItemId());

							if (ancestorChange.isType(8)) {
								if (toUndo.getMoves().contains(ancestorChange)) {
									Set<UUID> toSearch = new HashSet<UUID>(parentSet.keySet());
									while (true) {
										// Repeatedly asks the area for a remote ancestor of this
										// ancestor among the recorded non-undone moves, removing
										// each hit from toSearch so the loop ends.
										UUID ancestorId = cfa.getRemoteAncestor(toSearch, ancestor, c.getComponent(), c.getConnection(), subProgress.newChild(1));
										if (ancestorId == null) {
											break;
										}

										ILocalChange depChange = tracker.getPendingChange(parentSet.get(ancestorId));
										IFolderHandle depRemoteParent = depChange.getCounterpart().getTargetParent();

										// The dependency's target parent must be among the
										// ancestors already seen in this walk; otherwise the undo
										// order cannot be satisfied.
										if (!seenParents.contains(depRemoteParent.getItemId())) {
											throw new FileSystemException(NLS.bind(Messages.LocalChangeManager_23, ancestorChange.getResultingPath(), depChange.getResultingPath()));
										}
										toSearch.remove(ancestorId);
									}
									continue;
								}
								parentSet.put(ancestor.getItemId(), ancestor);
							}
						}

						// Reached after every ancestor has been examined without an earlier throw,
						// so any cycle found in the parent chain ends in an exception.
						throw new IllegalStateException(Messages.LocalChangeManager_24);
					}
				}
				// Recorded after the cycle check so the next step can detect a return to this
				// parent.
				seenItems.add(parent.getItemId());
			}
			subProgress.done();
		}

		// Finally, for all additions that are being undone, we need to ensure that all children
		// that live as adds are also being deleted
		final FileSystemException[] failure = new FileSystemException[1];
		// The tracker monitor keeps the change node tree stable while each addition's subtree is
		// visited.
		synchronized (tracker) {
			for (final LocalChange c : toUndo.getAdditions()) {
				// Walk all children - it is not enough to walk the local children because the
				// local children may be missing.  Local children may have incoming changes (deletions)
				// as well
				c.getNode().basicAccept(new LocalChangeNode.IVisitor() {
					// Inside an undone addition's subtree, additions and type 8 moves must be
					// undone too, and type 4 deletions are allowed. The visitor cannot throw a
					// checked exception, so failures are stored in the array.
					public boolean visit(LocalChange toVisit) {
						if (toVisit == c) {
							return true;
						} else if (toVisit.isType(2)) {
							// The addition must be undone
							if (!toUndo.getAdditions().contains(toVisit)) {
								failure[0] = new FileSystemException(NLS.bind(Messages.LocalChangeManager_25, c.getResultingPath(), toVisit.getResultingPath()));
							}
						} else if (toVisit.isType(8)) {
							// The move must be undone
							if (!toUndo.getMoves().contains(toVisit)) {
								failure[0] = new FileSystemException(NLS.bind(Messages.LocalChangeManager_26, c.getResultingPath(), toVisit.getResultingPath()));
							}						
						} else if (!toVisit.isType(4)) {
							// Only deletions are expected otherwise
							throw new IllegalStateException(NLS.bind(Messages.LocalChangeManager_27, toVisit, c));
						}

						// Returns true only for the addition itself and false for every other
						// node.
						return false;
					}
				});
			
				// Only the last failure recorded during a visit is thrown.
				if (failure[0] != null) {
					throw failure[0];
				}
			}
		}

		progress.done();
    }

	
	/**
	 * Restores deleted items through one server call. It filters the returned updates, applies
	 * them through update mutators, and records items the server reported inaccessible.
	 */
	private void undoDeletion(Set<LocalChange> toUndo, LocalChangeTracker tracker, CopyFileArea cfa, IConnection connection,
	    FileSystemServiceProxy fileSystemService, UpdateDilemmaHandler updateDilemmaHandler, List<IShareable> inaccessible, 
	    IProgressMonitor mon) throws FileSystemException, TeamRepositoryException {
		
		SubMonitor progress = SubMonitor.convert(mon, 100);
		ArrayList<IVersionableHandle> versionablesToUndo = new ArrayList<IVersionableHandle>(toUndo.size());
		for (ILocalChange toUndoChange : toUndo) {
			// Share roots are always sent to the server; other items need their parent to have a
			// local path.
			boolean isShare = cfa.isShareRoot(toUndoChange.getTarget(), toUndoChange.getComponent(), toUndoChange.getConnection());
			IRelativeLocation parentPath = cfa.getLocalPathFor(toUndoChange.getTargetParent(), 
					toUndoChange.getComponent(), toUndoChange.getConnection(), progress.newChild(1));
			// Without a local parent path there is nowhere to restore into, so only the stored
			// metadata is removed.
			if (parentPath == null && !isShare) {
				// The parent must have already been deleted in the local file system, thus moot
				forget(toUndoChange.getShareable(), progress.newChild(1));
				continue;
			}
			versionablesToUndo.add(toUndoChange.getTarget());
		}
		
		if (!versionablesToUndo.isEmpty()) {
			// Passes the live progress monitor, not a child; the worked(50) and setWorkRemaining
			// calls below rescale what is left.
			LocalChangeUndoReport updates = fileSystemService.localChangeUndo(connection, tracker.getContext().getComponent(), versionablesToUndo.toArray(new IVersionableHandle[versionablesToUndo.size()]), null, progress);
			// Must run before the mutators are built, so remote changes unrelated to the undo are
			// not applied.
			filterUpdates(toUndo, tracker, updates);
	
			SharingManager mgr = SharingManager.getInstance();
	
			progress.worked(50);
			progress.setWorkRemaining(100);
	
			// generate the list of mutators, sending it the updates
			ComponentStateSummary stateSummary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
			// The summary carries the configuration time from the report and is passed as both
			// state summaries to getUpdateMutator.
			stateSummary.setComponent(tracker.getContext().getComponent());
			stateSummary.setConfigurationState(((SynchronizationTime)updates.getConfigurationState()).getTime());
			List<IComponentStateSummary> stateSummaries = Collections.singletonList((IComponentStateSummary) stateSummary);
			IUpdateMutator[] mutators = mgr.getUpdateMutator(
					connection,
					stateSummaries,
					stateSummaries,
					updates.getUpdates(),
					Collections.EMPTY_LIST,
					Collections.singletonList(cfa),
					updateDilemmaHandler,
					null);
			// 100 ticks per mutator and 2 per inaccessible request.
			progress.setWorkRemaining((mutators.length * 100) + (updates.getInaccessible().getRequests().size() * 2));
	
			for (IUpdateMutator mutator : mutators) {
				mutator.run(progress.newChild(100));
			}
			
			// Inaccessible items are matched back to their changes by item id, reported to the
			// caller, and forgotten in the area.
			if (!updates.getInaccessible().getRequests().isEmpty()) {
				Map<UUID, ILocalChange> inaccessibleLocalChanges = new HashMap<UUID, ILocalChange>();
				for (ILocalChange change : toUndo) {
					inaccessibleLocalChanges.put(change.getTarget().getItemId(), change);
				}
				for (IVersionableHandle inaccessibleToUndo : updates.getInaccessible().getRequests()) {
					ILocalChange change = inaccessibleLocalChanges.get(inaccessibleToUndo.getItemId());
					inaccessible.add(change.getShareable());
					forget(cfa, change, progress);
				}
			}
		}
	
		progress.done();
    }

	/**
	 * When the area reports that forgetting the item unshared it, the item's file storage also
	 * drops its repository provider.
	 */
	private void forget(CopyFileArea cfa, ILocalChange change, SubMonitor progress) throws FileSystemException {
		boolean unshared = cfa.forget(change.getConnection(), change.getComponent(), change.getTarget(), progress.newChild(1));
		if (unshared) {
			IFileStorage fileStorage = ((Shareable) change.getShareable()).getFileStorage();
			if (fileStorage != null) {
				fileStorage.deregisterRepositoryProvider(progress.newChild(1));
			}
		}
	}

	/**
	 * Removes add updates that would bring in items with their own pending changes, plus
	 * everything whose parent was excluded earlier in the iteration. Items being undone are kept.
	 */
	private void filterUpdates(Set<LocalChange> toUndo, LocalChangeTracker tracker, LocalChangeUndoReport updates) throws TeamRepositoryException {		
		Set<UUID> undoItemIds = new HashSet<UUID>();
		for (LocalChange change : toUndo) {
			undoItemIds.add(change.getTarget().getItemId());
		}
		
		// Filter out unwanted remote-add updates	
		Set<UUID> excludedParents = new HashSet<UUID>();
		for (Iterator<FileAreaUpdate> iUpdate = updates.getUpdates().getAdds().iterator(); iUpdate.hasNext();) {
			FileAreaUpdate update = iUpdate.next();
			// Updates of type 32 skip the excluded-parent test, so a deleted parent that is not
			// loaded can still be supplied.
			if (!update.isChangeType(32)) { // if we have a deletion with an unloaded parent, then we need to provide that deleted parent
				if (excludedParents.contains(update.getDestinationParent().getItemId())){
					// child of a parent anticipated to be excluded from loaded changes, so
					// exclude entire branch
					excludedParents.add(update.getItem().getItemId());
					iUpdate.remove();
					continue;
				}
			}
			// ensure we don't pick up any additional remote changes
			if (!undoItemIds.contains(update.getItem().getItemId()) && tracker.getPendingChange(update.getItem()).getType() != 0) {
				// The item is excluded as a parent as well, so its children that come later in the
				// iteration are dropped.
				iUpdate.remove();
				excludedParents.add(update.getItem().getItemId());
			}
		}
	}

	
	/**
	 * Suffix appended to a displaced item's name when it is moved out of the way during a move
	 * undo.
	 */
	final private static String BACKUP_NAME = "#apo"; //$NON-NLS-1$
	
	/**
	 * Moves the existing storage aside to a free sibling name. Example: a.txt becomes a.txt plus
	 * BACKUP_NAME; if that is taken, the same name with 2 appended, then 3, and so on.
	 */
	private void preserve(IFileStorage storage, IProgressMonitor monitor) throws FileSystemException {
		IFileStorage parent = ((Shareable)storage.getShareable().getParent()).getFileStorage();
		String baseName = storage.getName() + BACKUP_NAME;
		int i = 2;
		String name = baseName;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Each probe consumes a tick, and work is reset to 100 so the budget is not exhausted
		// however many names are taken.
		while (parent.getChild(name, progress.newChild(1)) != null) {
			name = baseName + Integer.toString(i++);
			progress.setWorkRemaining(100);
		}
		
		Share share = (Share)storage.getShareable().getShare(progress.newChild(18));
		ResourceType hint = storage.getResourceType(progress.newChild(1));
		// Without a stored resource type, the type is taken from the shareable's versionable.
		if (hint == null) {
			hint = ResourceType.getResourceType(storage.getShareable().getVersionable(progress.newChild(1)));
		}
		
		// The target lives under the same parent within the share's sandbox root.
		IShareable target = new Shareable(share.getSandboxRoot(), parent.getShareable().getLocalPath().append(name), hint);
		storage.move(target.getSandbox(), target.getLocalPath(), progress.newChild(80));
		
		progress.done();
    }
	
	/**
	 * Returns false if encountered an overlap
	 * @param c
	 * @param tracker
	 * @param cfa
	 * @param connection
	 * @param backupShed
	 * @param contentsDeletedFromRepo - the contents pointed to by an undone move might have been deleted from the repo. We collect them
	 * for now and ask about them all at the end.
	 * @param inaccessible 
	 * @param mon
	 * @throws FileSystemException
	 */
	private boolean undoChange(LocalChange c, LocalChangeTracker tracker, CopyFileArea cfa, IConnection connection, Shed backupShed,
	    List<IShareable> contentsDeletedFromRepo, List<IShareable> inaccessible, IProgressMonitor mon) throws FileSystemException, TeamRepositoryException {

		// Returns false only when a type 8 move cannot run yet because its current path is a
		// prefix of its old path. Otherwise it moves the item back, restores stored properties for
		// type 32, and reloads content or the link target for type 1 or when a reload is forced.
		SubMonitor progress = SubMonitor.convert(mon, 100);
		// Current local path of the target, used to find the shareable to move or update.
		IRelativeLocation localPath = cfa.getLocalPathFor(c.getTarget(), c.getComponent(), c.getConnection(), progress.newChild(1));
		
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = sm.getSandbox(c.context.getRoot(), false);
		IShareable shareable = sm.findShareable(sandbox, localPath, ResourceType.getResourceType(c.getTarget()));

		if (c.isType(8)) {
			// Share of the 100 ticks for the move depends on whether a content reload (type 1)
			// follows.
			SubMonitor subProgress = progress.newChild(c.isType(1) ? 19 : 99);
			subProgress.setWorkRemaining(100);

			IRelativeLocation oldPath;
			// Share roots return to the counterpart's path; other items go under the local path of
			// the counterpart's parent with the counterpart's name.
			if (cfa.isShareRoot(c.getTarget(), c.getComponent(), c.getConnection())) {
				oldPath = c.getCounterpart().getPath();
			} else {
				oldPath = cfa.getLocalPathFor(c.getCounterpart().getTargetParent(), c.getComponent(), c.getConnection(), subProgress.newChild(20)).append(c.getCounterpart().getPath().getName());
			}

			// we validated there were no inbound moves to a destination in the paths not being undone
			// so this requires that we are attempting to undo a sequence which moves on the same path,
			// e.g. a/b/c -> a/c, a/b -> a/c, so we need to do this in order of the second move first

			if (localPath.isPrefixOf(oldPath)) {
				// Example: an item now at a that must return to a/b cannot move into its own
				// subtree, so it is deferred until other moves clear the way.
				subProgress.done();
				progress.done();

				
				return false;
			}

			// The old location may already hold another item, which is displaced below before the
			// move.
			Shareable targetShareable = sm.findShareable(sandbox, oldPath, ResourceType.getResourceType(c.getTarget()));
			
			//try to preserve the deleted child
			IFileStorage target = targetShareable.getFileStorage();
			IFileStorage existingChild;
			
			// For a share root the old location itself is checked; for other items the parent is
			// asked for a child with the target's name.
			if (cfa.isShareRoot(c.getTarget(), c.getComponent(), c.getConnection())) {
				if(targetShareable.exists(subProgress)) {
					existingChild = targetShareable.getFileStorage();
				} else {
					existingChild = null;
				}
			} else {
				existingChild = ((Shareable)targetShareable.getParent()).getFileStorage().getChild(target.getName(), subProgress.newChild(1));
			}
						
			
			
			if (existingChild != null) {
				// But don't cause the file to move to a ".apo" one if the file is only moved to a name differing by the case of the name segment.
				boolean processMove = true;
				// On a case-insensitive sandbox, a rename that only changes case would find the
				// item itself at the old path, so nothing is preserved.
				if (!sandbox.isCaseSensitive() && isSamePathWithCaseChangeInName(oldPath,localPath) ) {
					processMove = false;
				}
				if (processMove) {
					preserve(existingChild, subProgress.newChild(19));
				}
			}
			
			// Example: returning to x while the item now lives at x/y; after preserve moved x
			// aside, the item's current path changed and must be recomputed.
			if (oldPath.isPrefixOf(localPath)) {
				// Our local path was obstructed by our old name, so we must
				// recompute the local path
				localPath = cfa.getLocalPathFor(c.getTarget(), c.getComponent(), c.getConnection(), subProgress.newChild(20));
				shareable = sm.findShareable(sandbox, localPath, ResourceType.getResourceType(c.getTarget()));
			}

			subProgress.setWorkRemaining(40);
			((Shareable) shareable).getFileStorage().move(targetShareable.getSandbox(), targetShareable.getLocalPath(), subProgress.newChild(40));
			// Later steps act on the restored location.
			localPath = oldPath;
			shareable = targetShareable;
			subProgress.done();
		}

		FileItemInfo oldInfo = null;
		boolean forceContentReload = false;
		// Restores stored properties, not content. Folders keep their last check stamp, files get
		// the original executable flag back, and links keep their target but get the original
		// directory flag.
		if (c.isType(32)) {
			progress.setWorkRemaining(1);
			if (oldInfo == null) {
				oldInfo = cfa.getItemInfo(localPath);
			}

			if (oldInfo != null) {			
				long modificationStamp;
				if (oldInfo.getVersionableHandle() instanceof IFolderHandle) {
					modificationStamp = oldInfo.getLastContentChangeCheckStamp();
				} else if (oldInfo.getVersionableHandle() instanceof IFileItemHandle) {
					IFileStorage storage = ((Shareable) shareable).getFileStorage();
					storage.setExecutable(oldInfo.isOriginalExecutable(), progress.newChild(1));
					modificationStamp = storage.getModificationStamp();
				} else {
					// links only get their directory flag reset; the link target is kept
					IFileStorage storage = ((Shareable) shareable).getFileStorage();
					modificationStamp = storage.getModificationStamp();
					storage.setTarget(backupShed, storage.getLinkInfo(progress.newChild(1)).getTarget(),
									  oldInfo.isOriginalDirectoryLink(),
									  progress.newChild(1));
				}
	
				// Current values are reset to the stored originals and the content-changed flag is
				// cleared, with the fresh modification stamp.
				FileItemInfo newInfo = new FileItemInfo(oldInfo.getVersionableHandle(), 
						false, /* content changed */ 
						modificationStamp,
						oldInfo.getParent(),
						oldInfo.getName(),
						oldInfo.isLoadedWithAnotherName(),
						oldInfo.getHash(), /* content hash not changed */
						oldInfo.getContentLength(),
						oldInfo.getOriginalLineDelimiter(),
						oldInfo.getOriginalLineDelimiter(), /* reset current to original */
						oldInfo.getOriginalContentType(),
						oldInfo.getOriginalContentType(), /* reset current to original */
						oldInfo.getStoredPredecessorHintHash(),
						oldInfo.getStoredSize(),
						oldInfo.getStoredEncoding(),
						oldInfo.getStoredHash(),
						oldInfo.getStoredNumLineDelimiters(),
						oldInfo.isOriginalExecutable(),
						oldInfo.isOriginalExecutable(), /* reset current to original */
						oldInfo.isOriginalDirectoryLink(),
						oldInfo.isOriginalDirectoryLink(), /* reset current to original */
						oldInfo.getOriginalExternalLinks(),
						oldInfo.getOriginalExternalLinks() /* reset current to original */
				);
				// CANCEL_CHANGES tells the area this write cancels local property changes, unlike
				// the PRESERVE writes used after a reload.
				cfa.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.CANCEL_CHANGES,null,progress.newChild(1));
			}

			// A file in a sandbox that transforms contents is also reloaded, so its bytes match
			// the original after the property reset.
			if (oldInfo != null && oldInfo.getVersionableHandle() instanceof IFileItemHandle && SharingManager.getInstance().transformsContentsSet(shareable.getSandbox())) {
				// the contents are reloaded when the sandbox transforms contents
				forceContentReload = true;
			}
		}
        
		// Work is reset so the reload gets a full budget even after the move and the property
		// reset.
		if (c.isType(1) || forceContentReload) {
			progress.setWorkRemaining(100);
			oldInfo = cfa.getItemInfo(localPath);
			// No stored info at the path means nothing to reload, and the change counts as done.
			if (oldInfo == null) {
				return true;
			}
			
			if (oldInfo.getVersionableHandle() instanceof IFileItemHandle) {
				IFileStorage storage = ((Shareable) shareable).getFileStorage();
	
				// Generate the content to restore
				FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
				// The content descriptor is rebuilt from stored values so the server returns
				// exactly the stored version.
				ContentHash prev = oldInfo.getStoredPredecessorHintHash();
				content.setPredecessorHint(prev);
				content.setLineDelimiter(oldInfo.getOriginalLineDelimiter());
				content.setSize(oldInfo.getStoredSize());
				content.setCharacterEncoding(oldInfo.getStoredEncoding());
				content.setHash(oldInfo.getStoredHash());
				content.setLineDelimiterCount(oldInfo.getStoredNumLineDelimiters());
						
				// Current executable and content type are kept, not the originals, and written
				// into the new info below.
				boolean isExecutable = oldInfo.isExecutable();
				boolean isOriginalExecutable = oldInfo.isOriginalExecutable();
				String contentType = oldInfo.getContentType();
				String originalContentType = oldInfo.getOriginalContentType();

				// retrieve and restore the content
				IFileContentManager contentManager = FileSystemCore.getContentManager(connection.teamRepository());
				InverseFileItemInfo inverse = cfa.getItemInfo(c.getConnection(), c.getComponent(), oldInfo.getVersionableHandle(), true);
		
				// Content is written with the stored line delimiter and encoding and the item's
				// original properties.
				IFileOptions options = new FileOptions(false, content.getLineDelimiter(), content.getCharacterEncoding(), inverse.getOriginalProperties());
				try {
					InputStream is = contentManager.retrieveContentStream((IFileItemHandle) c.getTarget(), content, progress.newChild(68));
					ContentMeta stats = storage.setContentsCalcMeta(options, is, backupShed, new CancellationMonitor(progress));
	
					boolean contentChanged = false; // reset change flag of cfa, since no change to be undone			
					FileItemInfo newInfo = new FileItemInfo(oldInfo.getVersionableHandle(), contentChanged, storage.getModificationStamp(), 
							oldInfo.getParent(),
							oldInfo.getName(),
							oldInfo.isLoadedWithAnotherName(),
							stats.getHash(),
							stats.getLength(),
							content.getLineDelimiter(),
							content.getLineDelimiter(),
							originalContentType,
							contentType,
							content.getPredecessorHintHash(),
							content.getSize(),
							content.getCharacterEncoding(),
							content.getHash(),
							content.getLineDelimiterCount(),
							isExecutable,
							isOriginalExecutable,
							false,
							false,
							oldInfo.getOriginalExternalLinks(),
							oldInfo.getOriginalExternalLinks()
					);
					// PRESERVE keeps the area's other recorded properties while the content
					// metadata is replaced.
					cfa.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.PRESERVE,null, progress.newChild(1));
					oldInfo = newInfo;
				} catch (VersionedContentDeleted e) {
					// Content deleted in the repository is replaced with a placeholder stream in
					// the stored encoding, and the stored hash and size are kept.
					InputStream is = DeletedContent.getDeletedContentInputStream(content.getCharacterEncoding());
					storage.setContentsCalcMeta(options, is, backupShed, new CancellationMonitor(progress));
					
					ContentMeta stats = new ContentMeta(content.getHash(), content.getSize());
					boolean contentChanged = true; // Replace the file on the file system, but keep the incoming change bit on in the cfa
					// Collected so the caller is asked once about all deleted contents.
					contentsDeletedFromRepo.add(shareable);
					FileItemInfo newInfo = new FileItemInfo(oldInfo.getVersionableHandle(), contentChanged, storage.getModificationStamp(), 
						oldInfo.getParent(),
						oldInfo.getName(),
						oldInfo.isLoadedWithAnotherName(),
						stats.getHash(),
						stats.getLength(),
						content.getLineDelimiter(),
						content.getLineDelimiter(),
						originalContentType,
						contentType,
						content.getPredecessorHintHash(),
						content.getSize(),
						content.getCharacterEncoding(),
						content.getHash(),
						content.getLineDelimiterCount(),
						isExecutable,
						isOriginalExecutable,
						false,
						false,
						oldInfo.getOriginalExternalLinks(),
						oldInfo.getOriginalExternalLinks());
					cfa.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.PRESERVE,null, progress.newChild(1));
					oldInfo = newInfo;
				} catch (VersionablePermissionDeniedException e) {
					// Without permission the local copy is deleted through the backup shed and the
					// item is forgotten in the area.
					inaccessible.add(shareable);
					if (localPath != null) {
						((Shareable) shareable).getFileStorage().delete(backupShed, progress.newChild(1));
					}
					forget(cfa, c, progress.newChild(1));
				}
			} else if (oldInfo.getVersionableHandle() instanceof ISymbolicLinkHandle) {
					try {
						// A link's target and directory flag are fetched from the repository,
						// since the area does not hold the link's state.
						ISymbolicLink item = (ISymbolicLink) SCMPlatform.getWorkspaceManager(connection.teamRepository()).versionableManager().fetchCompleteState(
								oldInfo.getVersionableHandle(), 
								progress.newChild(1));
	
						String target = item.getTarget();
						boolean isDirectory = item.isDirectoryLink();

						IFileStorage storage = ((Shareable) shareable).getFileStorage();
						
						// Repository targets are converted to the sandbox's local form before
						// being written.
						target = storage.convertTargetIntoLocalForm(target);

						storage.setTarget(backupShed, target, isDirectory, progress.newChild(1));
						
						FileItemInfo newInfo = new FileItemInfo((ISymbolicLinkHandle) oldInfo.getVersionableHandle(), false,
								oldInfo.getParent(), oldInfo.getName(), oldInfo.isLoadedWithAnotherName(),
								oldInfo.getHash(),
								oldInfo.getStoredHash(),
								oldInfo.isDirectoryLink(),
								oldInfo.isOriginalDirectoryLink());
						cfa.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.PRESERVE,null, progress.newChild(1));
						oldInfo = newInfo;
					} catch (VersionablePermissionDeniedException e) {
						if (localPath != null) {
							((Shareable) shareable).getFileStorage().delete(backupShed, progress.newChild(1));
						}
						forget(cfa, c, progress.newChild(1));
					}
				}
			}

		progress.done();
		return true;
	}

	/**
	 * 
	 * @param oldPath
	 * @param localPath
	 * @return true if localPath and oldPath both have the same parent, and the same name except the case
	 */
	private boolean isSamePathWithCaseChangeInName(IRelativeLocation oldPath, IRelativeLocation localPath) {
		// Example: Docs/readme and Docs/README match; Docs/readme and Other/README do not, because
		// their parents differ.
		if (oldPath.segmentCount() == localPath.segmentCount()) {
			if (oldPath.getParent().equals(localPath.getParent())) {
				// now compare names in upper case
				if (oldPath.getName().toUpperCase().equals(localPath.getName().toUpperCase())) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Removes an added item's local storage through the backup shed. An item with no local path is
	 * already gone, and nothing is done.
	 */
	private void undoAddition(LocalChange c, LocalChangeTracker tracker, CopyFileAreaStore cfa, IConnection connection,
	    Shed backupShed, IProgressMonitor mon) throws FileSystemException, TeamRepositoryException {
			
		SubMonitor progress = SubMonitor.convert(mon, 100);
		IRelativeLocation localPath = cfa.getLocalPathFor(c.getTarget(), c.getComponent(), c.getConnection(), progress.newChild(1));
		if (localPath == null) {
			progress.done();
			return;
		}
			
		SharingManager sm = SharingManager.getInstance();
		ISandbox sandbox = sm.getSandbox(c.context.getRoot(),false);
		Shareable shareable = sm.findShareable(sandbox, localPath, ResourceType.getResourceType(c.getTarget()));
		shareable.getFileStorage().delete(backupShed, progress.newChild(99));
		progress.done();
    }

	public void removeLocalChangeListener(ILocalChangeListener listener) {
		notifier.removeListener(listener);
	}

	/**
	 * Requests are deduplicated by RefreshRequest equality. With scheduleJob the background job
	 * runs after 500 ms; without it the caller is expected to call doRefresh.
	 */
	private void addToRefresh(IShareable root, ILocalChangeManager.RefreshType traversalType, boolean lockEntireIDE, boolean scheduleJob) {
		synchronized (refreshLock) {
			toRefresh.add(new RefreshRequest(root, traversalType, lockEntireIDE));
			if (scheduleJob) {
				recomputeJob.schedule(500L);
			}
		}
	}

	/**
	 * Public entry that always schedules the background job.
	 */
	public void addToRefresh(IShareable root, ILocalChangeManager.RefreshType traversalType) {
		addToRefresh(root, traversalType, false, true);
	}
	
	/**
	 * Immutable queue entry. Equality covers all three fields, so the same shareable with a
	 * different traversal type or lock flag is queued separately.
	 */
	public static final class RefreshRequest {
		private final IShareable startingPoint;
		private final ILocalChangeManager.RefreshType traversalType;
		private final boolean lockEntireIDE;

		private RefreshRequest(IShareable startingPoint, ILocalChangeManager.RefreshType traversalType, boolean lockEntireIDE) {
			Assert.isNotNull(startingPoint);
			this.startingPoint = startingPoint;
			this.traversalType = traversalType;
			this.lockEntireIDE = lockEntireIDE;
		}
		
		/**
		 * Returns the same field as getStartingPoint; callers use either name.
		 */
		public IShareable getRootShareable() {
			return startingPoint;
		}

		public IShareable getStartingPoint() {
			return startingPoint;
		}

		public RefreshType getTraversalType() {
			return traversalType;
		}
		
		private boolean isLockEntireIDE() {
			return lockEntireIDE;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof RefreshRequest)) return false;
			
			RefreshRequest other = (RefreshRequest) o;
			if (startingPoint.equals(other.startingPoint) && traversalType.equals(other.traversalType) && lockEntireIDE == other.lockEntireIDE) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			// Built from the same three fields equals compares, so equal requests hash alike.
			return 17 + 7 * startingPoint.hashCode() + 7 * traversalType.hashCode() + (lockEntireIDE ? 0 : 1);
		}
	}
	
	/**
	 * Nests with endAvoidNotify. Example: begin, begin, end leaves the count at 1 and nothing is
	 * scheduled; the final end brings it to 0 and schedules notification.
	 */
	public void beginAvoidNotify() {
		synchronized (avoidNotification) {
			avoidNotificationCount++;
		}
    }


	public void endAvoidNotify() throws FileSystemException {
		synchronized (avoidNotification) {
			avoidNotificationCount--;
			// An unmatched end trips the assertion, and the count is clamped back to zero when
			// assertions do not throw.
			Assert.isTrue(avoidNotificationCount >= 0, "Unmatched start/end notification");
			if (avoidNotificationCount < 0) {
				avoidNotificationCount = 0;
			}
			if (avoidNotificationCount == 0) {
	    		notifier.scheduleNotification();
	        }
        }
    }

	
	public boolean isNotificationEnabled() {
		synchronized (avoidNotification) {
	        return avoidNotificationCount == 0;
        }
    }

	public ILocalChange[] getPendingChanges(IShare[] startingPoints) {
		return getPendingChanges(startingPoints, null);
	}
	
	/**
	 * Shares or descriptors that are null are skipped. Paths are grouped by context so each
	 * tracker is looked up once.
	 */
	public ILocalChange[] getPendingChanges(IShare[] startingPoints, IProgressMonitor monitor) {
		Map<LocalChangeContext, List<IRelativeLocation>> pathMap = new HashMap<LocalChangeContext, List<IRelativeLocation>>();

		// Generate a context/get paths by context
		for (IShare share : startingPoints) {
			if (share == null) continue;
			
			ISharingDescriptor desc = share.getSharingDescriptor();
			if (desc == null) continue;
			
			LocalChangeContext ctx = new LocalChangeContext(desc.getComponent(), desc.getConnectionHandle(), share.getSandbox().getRoot());
	
			List<IRelativeLocation> paths = pathMap.get(ctx);
			if (paths == null) {
				paths = new ArrayList<IRelativeLocation>();
				pathMap.put(ctx, paths);
			}
			paths.add(share.getPath());
		}

		// Get changes by context/path
		List<ILocalChange> result = new ArrayList<ILocalChange>();
		for (Map.Entry<LocalChangeContext, List<IRelativeLocation>> entry : pathMap.entrySet()) {
			LocalChangeTracker tracker = findTracker(entry.getKey(), monitor);
			if (tracker == null) continue;

			// Get the top-level changes by relative location.  We use the IMPL of "getPendingChanges"
			// to ensure the changes on all the paths are computed "together" so that if there
			// are overlaps, they are computed in the context of the same ChangeNode tree.
			for (IRelativeLocation path : entry.getValue()) {
				result.addAll(Arrays.asList(tracker.getPendingChanges(path, false)));
			}
		}

		return result.toArray(new ILocalChange[result.size()]);
	}
	
	/*
	 * Returns true if the shareable content is dirty: the content in the cfa has the dirty flag.
	 */
	public boolean isContentDirty(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		// Dirty means the stored item is a file whose content is flagged as changed, or a stored
		// file that is now a folder on disk.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock lock = CFALockUtil.lockExistingForRead(shareable.getSandbox().getRoot(), progress.newChild(10));
		if(lock == null) {
			// Unlike other lookups, a missing area here is reported as a caller error.
			throw new IllegalArgumentException("The cfa must exist");
		}
		
		try {
			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(shareable.getSandbox().getRoot());
			FileItemInfo itemInfo = cfa.getItemInfo(shareable.getLocalPath());
			if (itemInfo == null) {
				return false;
			}
			// Items recorded as folders are never reported as dirty.
			if (itemInfo.isFolder()) {
				return false;
			}
			if(shareable.getResourceType(progress.newChild(1)) ==  ResourceType.FOLDER) {
				return true;
			}
			return itemInfo.isContentChanged();
		} finally {
			CFALockUtil.endBatching(lock, progress.newChild(10));
		}
	}

	/**
	 * Turns a deletion plus an addition of the same component and workspace into one item. The
	 * added tree takes over the deleted item's metadata, and changes are re-synced before and
	 * after.
	 */
	public void combineDeleteAdd(final IRepositoryResolver resolver, ILocalChange deletion, ILocalChange addition, IProgressMonitor monitor) throws TeamRepositoryException {
		if (deletion == null || !deletion.isType(4))
			throw new IllegalArgumentException();
		if (addition == null || !addition.isType(2))
			throw new IllegalArgumentException();
			
		if (!deletion.getConnection().sameItemId(addition.getConnection()))
			throw new IllegalArgumentException("Changes must be in the same workspace"); //$NON-NLS-1$
		if (!deletion.getComponent().sameItemId(addition.getComponent()))
			throw new IllegalArgumentException("Changes must be in the same component"); //$NON-NLS-1$
		
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final SharingManager mgr = SharingManager.getInstance();

		IShareable del = deletion.getShareable();
		if (del == null)
			throw new IllegalArgumentException();
		IShareable add = addition.getShareable();
		if (add == null)
			throw new IllegalArgumentException();
		// Both changes must live under the same sandbox root, because one area lock covers the
		// whole operation.
		if (!del.getSandbox().getRoot().equals(add.getSandbox().getRoot()))
			throw new IllegalArgumentException("Changes have different roots"); //$NON-NLS-1$
		
		final IVersionableHandle item = deletion.getTarget();
		if (item == null)
			throw new IllegalArgumentException("No versionable"); //$NON-NLS-1$
		
		IShare share = del.getShare(progress.newChild(1));
		if (share == null)
			throw new IllegalArgumentException();

		final ITeamRepository repo = resolver.getRepoFor(null, share.getSharingDescriptor().getRepositoryId());
		final ISandbox sandbox = ((Share) share).getSandbox();

		ConfigurationFacade desc = new ConfigurationFacade(repo, addition.getConnection(), addition.getComponent());
		// Read lock on the one configuration involved, released in the finally.
		FlowNodeLock workspaceLock =WorkspaceLockUtil.acquireReadForConfigurations(Collections.singleton(desc),progress.newChild(1));

		try {
			// The runnable cannot throw FileSystemException, so the failure is parked here and
			// rethrown after the run.
			final FileSystemException[] failure = new FileSystemException[1];
			mgr.runWithinFileSystemLock(new IRunnableWithProgress() {
	
				public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
					SubMonitor mon = SubMonitor.convert(progress, 100);
					
					try {
						LocalChangeTracker tracker = findTracker(((LocalChange) addition).context, mon.newChild(1));
						
						if (tracker == null) {
							throw new FileSystemException("The tracker has been unregistered");
						}
						
						ISchedulingRule rule = SharingManager.getInstance().getTrackingRule(tracker.getContext().getRoot());
						try {
							Job.getJobManager().beginRule(rule, mon.newChild(1));
							
							// Lock order: tracking rule, then the area update lock for this
							// component and connection.
							AbstractLock lock = CFALockUtil.lockExistingForUpdate(tracker.getContext().getRoot(), tracker.getContext().getConnection(),tracker.getContext().getComponent(), mon.newChild(1));
							
							if (lock == null){
								throw new FileSystemException("The CFA has been unregistered");
							}
							
							try {
								// refresh the pending changes so that the change is in the change tracker
								syncPendingChanges(addition.getConnection(), addition.getComponent(), sandbox, mon.newChild(1));
								
								// since syncPendingChanges is forgiving with canceled changes, check addition/deletion cancel status.
								if (addition.isCanceled()){
									// The sync may cancel either change, and combining a canceled
									// change would use stale state.
									throw new FileSystemException("addition cancelled");
								}
								if (deletion.isCanceled()){
									throw new FileSystemException("deletion cancelled");
								}

								CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(tracker.getContext().getRoot());
								// Gets 95 of the runnable's 100 ticks.
								combineDeleteAddInternal(cfa, item, deletion, addition, mon.newChild(95));
								
								// refresh the pending changes after the combination
								syncPendingChanges(addition.getConnection(), addition.getComponent(), sandbox, mon.newChild(1));
							} finally {
								CFALockUtil.endBatching(lock, mon.newChild(1));
							}
						} finally {
							Job.getJobManager().endRule(rule);
						}
					} catch (FileSystemException e) {
						failure[0] = e;
					}
					mon.done();
				}
				
			}, null, progress.newChild(98));

			// Only FileSystemException failures reach the caller. Invocation and interruption
			// failures below are logged and swallowed.
			if (failure[0] != null)
				throw failure[0];
		} catch (InvocationTargetException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
		} catch (InterruptedException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
		}finally{
			WorkspaceLockUtil.release(workspaceLock);			
		}
	}
	
	/**
	 * Walks the added tree depth-first beside the deleted item's remote tree, copying the old
	 * item's inverse metadata onto each matching local path. Example: added folder new with
	 * children a and b, where the old item has child a only; new and new/a get old metadata, and
	 * new/b keeps its own.
	 */
	private void combineDeleteAddInternal(CopyFileArea cfa, IVersionableHandle oldItem, ILocalChange deletion, ILocalChange addition, IProgressMonitor monitor) throws FileSystemException {
		IComponentHandle comp = deletion.getComponent();
		IContextHandle conn = deletion.getConnection();
		Shareable newRoot = (Shareable) ((LocalChange) addition).getShareable();

		// Parallel stacks: each shareable is paired with the remote item at the same position.
		LinkedList<Shareable> resources = new LinkedList<Shareable>();
		LinkedList<IVersionableHandle> oldItems = new LinkedList<IVersionableHandle>();

		resources.add(newRoot);
		oldItems.add(oldItem);
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		while (!resources.isEmpty()){
			assert !oldItems.isEmpty();
			progress.setWorkRemaining(resources.size() + 4);
			Shareable resource = resources.removeFirst();
			IVersionableHandle item = oldItems.removeFirst();

			// The old item's metadata is written at the new path with PRESERVE.
			InverseFileItemInfo itemInfo = cfa.getItemInfo(item, comp, conn, true);
			cfa.setItemMetaData(resource.getLocalPath(), itemInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, progress.newChild(1));

			Map<String, IVersionableHandle> remoteChildren = itemInfo.getRemoteChildren();
			IFileStorage storage = resource.getFileStorage();
			Collection<IFileStorage> localChildren = storage.getChildren(true, progress.newChild(1));
			SubMonitor subProgress = progress.newChild(1);
			subProgress.setWorkRemaining(localChildren.size());
			for (IFileStorage childStorage : localChildren) {
				Shareable childShareable = childStorage.getShareable();
				assert childShareable.exists(subProgress.newChild(1));

				// Local children are matched to remote children by name; unmatched ones keep their
				// own metadata.
				IVersionableHandle childItem = remoteChildren.get(childStorage.getName());
				if (childItem == null) {
					continue;
				}
				// addFirst keeps the traversal depth-first and the two stacks in step.
				resources.addFirst(childShareable);
				oldItems.addFirst(childItem);
			}
			
			// Non-folders are refreshed synchronously, so their pending state reflects the new
			// metadata at once.
			if (resource.getResourceType(progress.newChild(1)) != ResourceType.FOLDER) {
				refreshChanges(resource, progress.newChild(10));
			}
		}
		assert oldItems.isEmpty();
		progress.done();
    }

	/**
	 * Collects every share of the given sandboxes and refreshes them with the IDE-wide lock flag
	 * set.
	 */
	public void refreshChanges(ISandbox[] sandboxes, RefreshType type, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100 + sandboxes.length);
		List<IShare> allShares = new ArrayList<IShare>();
		for (ISandbox sandbox : sandboxes) {
			IShare[] shares = sandbox.allShares(progress.newChild(1));
			for (IShare share : shares) {
				SharingManager.getInstance().remindSandboxListener(share);
			}
			allShares.addAll(Arrays.asList(shares));
		}
		if (!allShares.isEmpty()) {
			refreshChanges(allShares.toArray(new IShare[allShares.size()]), type, true, progress.newChild(100));
		}
	}
	
	/**
	 * Removes metadata for the item
	 * @param shareable
	 * @param monitor
	 * @throws FileSystemException
	 */
	private void forget(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		// Deletes the stored metadata tree at the shareable's path under a global update lock; a
		// null lock means there is nothing to do.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ILocation copyFileAreaRoot = shareable.getSandbox().getRoot();
		AbstractLock lock = CFALockUtil.lockExistingForGlobalUpdate(copyFileAreaRoot, progress.newChild(1));
		if (lock == null){
			return;
		}
		try {
			CopyFileArea cfa = (CopyFileArea) ICopyFileAreaManager.instance.getExistingCopyFileArea(copyFileAreaRoot);
			// Uses 74 of the 100 ticks; the rest go to locking and ending the batch.
			cfa.deleteTreeInfo(shareable.getLocalPath(), true, progress.newChild(74));
		} finally {
			CFALockUtil.endBatching(lock,  progress.newChild(1));		
			progress.done();
		}
	}

	/**
	 * Waits until no refresh is pending or running.
	 *
	 * @param millisToWait
	 * @param prog
	 * @return false if the timeout expired or the monitor was cancelled
	 */
	public boolean joinRefresh(int millisToWait, IProgressMonitor prog) {
		// Polls every 200 ms and also wakes on notifyAll from doRefresh. Example: 5000 ms gives 25
		// progress ticks.
		long endTime = System.currentTimeMillis() + millisToWait;
		final int POLL_TIME = 200;
		SubMonitor monitor = SubMonitor.convert(prog, millisToWait / POLL_TIME);

		synchronized (refreshLock) {
			while (true) {
				try {
					// Done only when the queue is empty and no doRefresh call is running.
					if (toRefresh.size() <= 0 && refreshesRunning <= 0) {
						return true;
					}
					if (endTime < System.currentTimeMillis()) {
						return false;
					}
					if (monitor.isCanceled()) {
						return false;
					}
					// wait releases refreshLock while sleeping, so doRefresh can update its
					// counter and notify.
					refreshLock.wait(POLL_TIME);
					monitor.worked(1);
				} catch (InterruptedException e) {
					// keep waiting
				} finally {
					monitor.done();
				}
			}
		}
	}
}
