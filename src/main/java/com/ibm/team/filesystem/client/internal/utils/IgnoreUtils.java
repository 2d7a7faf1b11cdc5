/*
 * Finds the shareables that ignore rules or ignore events mark as ignored, and reduces a batch of
 * ignore events to a set of non-overlapping shareables to refresh. A rule search builds a
 * FileStorageIgnoreVisitor. It sorts the rules into global, recursive-by-root and local-by-root
 * groups, picks traversal roots from those groups, walks each root's file storage and reports
 * matches to an IIgnoredShareablesVisitor. An event search instead asks the event's IIgnoreManager
 * about each shareable. In both searches the first FileSystemException raised inside a visit is
 * stored, every later visit returns false at once, and the exception is rethrown after all roots
 * are walked.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IFileStorageVisitor;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager.IIgnoreReason;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider.IIgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class IgnoreUtils {

	//TODO - should add the context and parents to the event
	public static void findIgnoresForEvent(final IIgnoreEvent event, final IIgnoredShareablesVisitor visitor, IProgressMonitor monitor) throws FileSystemException {
		// A one-element array lets the anonymous visitor record an exception, because it can only
		// capture final locals. Once a slot is set, visits stop recording, so only the first
		// FileSystemException is kept.
		final Exception[] exception = new Exception[1];
		
		IIgnoreManager localManager = null;
		try {
			// The event source has to be the ignore manager. Any other source type is reported as
			// an IllegalStateException rather than escaping as a ClassCastException.
			localManager = (IIgnoreManager) event.getEventSource();
		}
		catch (ClassCastException e) {
			throw new IllegalStateException("Could not cast an ignore event to be an IIgnoreManager", e);
		}
		final IIgnoreManager manager = localManager;
		
		// Each traversal root is cast to Shareable to reach its file storage, and the largest int
		// is passed as the depth limit.
		for (IShareable root : event.getOptimalKnownTraversalRoots()) {
			//TODO: This should be a more intelligent visit method.  
			((Shareable)root).getFileStorage().accept(new IFileStorageVisitor() {
				public boolean visit(IFileStorage storage, IProgressMonitor progress) {
					// After a failure, every remaining node returns false at once, the same value
					// used for nodes whose subtree is not entered.
					if (exception[0] != null) return false;
					
					// The three ticks cover shouldSkip, shouldBeIgnored and the report. done() in
					// the finally block uses up any ticks left by an early return.
					SubMonitor monitor = SubMonitor.convert(progress, 3);
					try {
						if (monitor.isCanceled()) throw new OperationCanceledException();
						
						IShareable shareable = storage.getShareable(); 
						// Shareables outside the event's scope are neither checked nor descended
						// into.
						if (!event.isInEffectFor(shareable)) return false;
						
						//TODO: pass in context
						if (visitor.shouldSkip(null, shareable, monitor.newChild(1))) return false;
						
						// A shareable that is not ignored returns true so its children are
						// visited. An ignored one is reported once and returns false, so its
						// descendants are not reported on their own.
						if (!manager.shouldBeIgnored(shareable, monitor.newChild(1))) return true;

						//TODO: pass in context
						visitor.visitShareableIgnoredByRule(null, shareable, monitor.newChild(1));
						return false;
					}
					catch (FileSystemException e) {
						// Only checked FileSystemException is caught here;
						// OperationCanceledException passes out of accept to the caller.
						exception[0] = e;
						return false;
					}
					finally {
						monitor.done();
					}
				}
			}, Integer.MAX_VALUE, monitor);
		}
		if (exception[0] != null) {
			// The cast holds because only FileSystemException is ever stored in the slot.
			throw (FileSystemException) exception[0];
		}
		
	}
	
	/**
	 * Gathers into collection each shareable some rule would ignore, leaving out shareables that
	 * already report shouldBeIgnored. The result is therefore the shareables that would become
	 * ignored.
	 */
	public static void findIgnoresForRules(Collection rules, final Collection collection, IProgressMonitor progress) throws FileSystemException {
		findIgnoresForRules(rules, new IIgnoredShareablesVisitor() {

			public void visitShareableIgnoredByRule(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) {
				collection.add(shareable);
			}

			// Called once per rule that applies to this shareable. Returning true drops that rule
			// for this shareable, and when every rule is dropped the walk does not descend unless
			// the shareable is a local rule's root.
			public boolean shouldSkip(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor)
					throws FileSystemException {

				//Currently ignored rules
				return  shareable.shouldBeIgnored(monitor);
			}

		}, progress);
	}

	/**
	 * Same as the two-argument form, except that visitCurrentlyIgnored set to true makes
	 * shouldSkip always false, so shareables that are already ignored are collected too.
	 */
	public static void findIgnoresForRules(Collection rules, final boolean visitCurrentlyIgnored, final Collection collection, IProgressMonitor progress) throws FileSystemException {
		findIgnoresForRules(rules, new IIgnoredShareablesVisitor() {

			public void visitShareableIgnoredByRule(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) {
				collection.add(shareable);
			}

			public boolean shouldSkip(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
				if (visitCurrentlyIgnored) {
					return false;
				} else {
					//Currently ignored rules
					return  shareable.shouldBeIgnored(monitor);
				}
			}

		}, progress);
	}

	
	/**
	 * Holds the rules sorted into three groups, decides which shareables to start from, and acts
	 * as the storage visitor that tests each visited shareable against the rules that reach it.
	 */
	private static class FileStorageIgnoreVisitor implements IFileStorageVisitor {

		private final IIgnoredShareablesVisitor ignoreVistor;

		//Could have a more graceful way to deal with the exception (persisting a FileSystemException)
		private FileSystemException exception;
		
		/**
		 * Recursive rules keyed by root. They are considered for every shareable whose full path
		 * has the root's full path as a prefix.
		 */
		Map<IShareable, List<IIgnoreRule>> recursiveRulesByRoot = new HashMap<IShareable, List<IIgnoreRule>>();
		/**
		 * Non-recursive rules keyed by root. They are looked up by a visited shareable's parent,
		 * so they only reach that root's direct children.
		 */
		Map<IShareable, List<IIgnoreRule>> localRulesByRoot = new HashMap<IShareable, List<IIgnoreRule>>();
		/**
		 * Global rules are considered at every shareable and force the walk to start from every
		 * share root.
		 */
		List<IIgnoreRule> globalRules = new ArrayList<IIgnoreRule>();
		
		/**
		 * Rules are grouped in iteration order, and duplicates stay in their lists.
		 */
		FileStorageIgnoreVisitor(Collection<? extends IIgnoreRule> rules, IIgnoredShareablesVisitor ignoreVistor) {
			this.ignoreVistor = ignoreVistor;
			for (IIgnoreRule rule : rules) {
				if (rule.isGlobal()) {
					globalRules.add(rule);
				} else {
					IShareable root = rule.getRootShareable();
					Map<IShareable, List<IIgnoreRule>> rulesByRoot;
					if (rule.isRecursive()) {
						rulesByRoot = recursiveRulesByRoot;
					} else {
						rulesByRoot = localRulesByRoot;
					}
					
					List<IIgnoreRule> list = rulesByRoot.get(root);
					if (list == null) {
						list = new ArrayList<IIgnoreRule>();
						rulesByRoot.put(root, list);
					}
					list.add(rule);
				}
			}
		}
		
		public boolean visit(IFileStorage storage, IProgressMonitor progress) {
			if (exception != null) return false;
			
			// One tick is for gathering the rules and one for reporting a match.
			SubMonitor monitor = SubMonitor.convert(progress, 2);
			try {
				if (monitor.isCanceled()) throw new OperationCanceledException();
				IShareable shareable = storage.getShareable();
				
				Collection<IIgnoreRule> rulesToCheck = getRulesToCheckFor(shareable, monitor.newChild(1));
				if (rulesToCheck.isEmpty()) {
					// No rule applies here. The walk still descends when this shareable is a local
					// rule's root, because those rules only take effect on its children. For
					// example, with a local rule rooted at /a, visiting /a finds no rules yet must
					// return true to reach /a/b.
					return isRootOfLocalRule(shareable);
				}
				
				// The first rule that matches wins. The shareable is reported once with that rule,
				// and its subtree is not entered.
				for (IIgnoreRule rule : rulesToCheck) {
					if (rule.shouldBeIgnored(shareable)) {
						ignoreVistor.visitShareableIgnoredByRule(rule, shareable, monitor.newChild(1));
						return false;
					}
				}
				
				return true;
			} catch (FileSystemException e) {
				exception = e;
				return false;
			} finally {
				monitor.done();
			}
		}
		
		/**
		 * Scans the keys of localRulesByRoot with equals.
		 */
		private boolean isRootOfLocalRule(IShareable shareable) {
			for (Map.Entry<IShareable, List<IIgnoreRule>> entry : localRulesByRoot.entrySet()) {
				if (entry.getKey().equals(shareable)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Candidates are every global rule, every recursive rule whose root path is a prefix of
		 * this shareable's path, and the local rules rooted at its direct parent. Each candidate
		 * is then dropped if it is not effective below this shareable or if the client's
		 * shouldSkip says so. The same SubMonitor is passed to every shouldSkip call.
		 */
		private Collection<IIgnoreRule> getRulesToCheckFor(IShareable shareable, SubMonitor monitor) throws FileSystemException {
			List<IIgnoreRule> rules = new ArrayList<IIgnoreRule>(globalRules);
			
			for (Map.Entry<IShareable, List<IIgnoreRule>> entry : recursiveRulesByRoot.entrySet()) {
				//Check if this shareable should consider these rules
				if (entry.getKey().getFullPath().isPrefixOf(shareable.getFullPath())) {
					rules.addAll(entry.getValue());
				}
			}

			// Local rules are keyed by root, so looking up the parent yields the rules that apply
			// to this shareable as a direct child.
			IShareable parent = ((Shareable) shareable).getParent();
			List<IIgnoreRule> list = localRulesByRoot.get(parent);
			if (list != null) {
				rules.addAll(list);
			}
			
			for (Iterator<IIgnoreRule> iterator = rules.iterator(); iterator.hasNext();) {
				IIgnoreRule rule = iterator.next();
				if (rule.isEffectiveBelow(shareable)) {
					if (ignoreVistor.shouldSkip(rule, shareable, monitor)) {
						iterator.remove();
					}
				}
				else iterator.remove();
			}
		
			return rules;
		}
		
		/**
		 * A tenth of the work goes to choosing roots and the rest to the walks. A stored exception
		 * is rethrown only after every root has been walked.
		 */
		public void visitRoots(IProgressMonitor progress) throws FileSystemException {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			
			Collection<IShareable> roots = getTraversalRoots(monitor.newChild(10));
			for (IShareable root : roots) {
				((Shareable)root).getFileStorage().accept(this, Integer.MAX_VALUE, monitor.newChild(90));
			}

			if (exception != null) {
				throw exception;
			}
		}

		/*
		 *	maximal of (one or more)
		 *    - global roots
		 *    - recursive roots
		 *    - local roots that are not included in recursive roots' descendants
		 */
		private Collection<IShareable> getTraversalRoots(IProgressMonitor monitor) {
			// A single global rule means every share root must be searched, so the analysis of
			// rule roots is skipped.
			if (!globalRules.isEmpty()) {
				return getRootShareables(monitor);
			}
			
			List<IShareable> toVisit = new ArrayList<IShareable>();
			
			//Add the max recursive ones
			for (IShareable shareable : recursiveRulesByRoot.keySet()) {
				// Keeps only the outermost recursive roots. A new root that is a prefix of
				// existing entries removes them, and one under an existing entry is dropped. For
				// example, keys /a/b, then /a, then /a/c: /a/b is removed when /a arrives, and
				// /a/c is not added.
				boolean visit = true;
				ILocation shareablePath = shareable.getFullPath();
				for (Iterator iterator = toVisit.iterator(); iterator.hasNext();) {
					IShareable existing = (IShareable) iterator.next();
					ILocation existingPath = existing.getFullPath();
					
					if (shareablePath.isPrefixOf(existingPath)) {
						iterator.remove();
						continue;
					}
					
					if (existingPath.isPrefixOf(shareablePath)) {
						visit = false;
						break;
					}
				}
				
				if (visit) {
					toVisit.add(shareable);
				}
			}
			
			// Local roots under a kept recursive root are removed because that walk already
			// reaches them. The rest are added without checking them against each other.
			List<IShareable> localToVisit = new ArrayList<IShareable>(localRulesByRoot.keySet());
			//Filter out any local roots that are descendants of the recursive ones
			for (Iterator iterator = localToVisit.iterator(); iterator.hasNext();) {
				IShareable localShareable = (IShareable) iterator.next();
				ILocation localPath = localShareable.getFullPath();
				for (IShareable recursiveShareable : toVisit) {
					ILocation recursivePath = recursiveShareable.getFullPath();
					if (recursivePath.isPrefixOf(localPath)) {
						iterator.remove();
						break;
					}
				}
			}
			toVisit.addAll(localToVisit);
			
			return toVisit;
			
		}

	}
	
	/**
	 * A visitor for finding shareables ignored by a rule. 
	 */
	public static interface IIgnoredShareablesVisitor {
		/**
		 * Allows the client to perform an action on the matching shareables
		 * @param rule - the rule that ignores this shareable
		 * @param shareable - the shareable ignored by the rule
		 * @param monitor
		 * @throws FileSystemException
		 */
		void visitShareableIgnoredByRule(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) throws FileSystemException;
		/**
		 * Allows the client to easily filter all descendants of a parent 
		 * @param rule
		 * @param shareable
		 * @param monitor
		 * @return true if the descendants of the shareable should be skipped
		 * @throws FileSystemException
		 */
		boolean shouldSkip(IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) throws FileSystemException;
	}

	/**
	 * Null rules are rejected. An empty collection yields no traversal roots, so nothing is
	 * visited.
	 */
	public static void findIgnoresForRules(Collection<? extends IIgnoreRule> rules, IIgnoredShareablesVisitor visitor, IProgressMonitor progress) throws FileSystemException {
		if (rules == null) {
			throw new IllegalArgumentException("rules may not be null");
		}
		FileStorageIgnoreVisitor fileStorageVisitor = new FileStorageIgnoreVisitor(rules, visitor);
		fileStorageVisitor.visitRoots(progress);
	}

	/**
	 * Removes the rules whose defining file is itself ignored by one of the
	 * rules in the list.
	 * 
	 * @param localRules - list of <code>IgnoreRule</code>
	 */
	public static void removeContainedRules(List<IgnoreRule> localRules) {
		// Each rule is tested against every rule still in the list, itself included. A rule that
		// has already been removed is no longer considered as a parent for the rules after it.
		for (Iterator<IgnoreRule> iterator = localRules.iterator(); iterator.hasNext();) {
			IgnoreRule rule = iterator.next();
			IShareable ignoreFile = rule.getFile();
			
			boolean remove = false;
			for (IgnoreRule potentialParent : localRules) {
				if (ruleOccludes(potentialParent, ignoreFile)) {
					remove = true;
					break;
				}
			}
			
			if (remove) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Tests each ancestor path of the shareable from the rule's root down to its parent; the
	 * shareable itself is not tested. For root "a" and file "a/b/c/x" (4 segments), len runs 1 to
	 * 3 and removes 3, 2 and 1 segments, testing "a", "a/b" and "a/b/c".
	 */
	private static boolean ruleOccludes(IgnoreRule potentialParent, IShareable shareable) {
		IShareable effectiveFrom = potentialParent.getRootShareable();
		IRelativeLocation root = effectiveFrom.getLocalPath();
		IRelativeLocation shareablePath = shareable.getLocalPath();
		if (root.isPrefixOf(shareablePath)) {
			for (int len = root.segmentCount(); len < shareablePath.segmentCount(); ++len) {
				IRelativeLocation walker = shareablePath.removeLastSegments(shareablePath.segmentCount() - len);
				if (potentialParent.shouldBeIgnored(walker)) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes the union of the rules from all reasons; the HashSet removes duplicates by equals.
	 */
	public static HashSet<IIgnoreRule> extractRulesFromReasons(List<IIgnoreReason> reasons) {
		HashSet<IIgnoreRule> rules = new HashSet<IIgnoreRule>();
		for (IIgnoreReason reason : reasons) {
			rules.addAll(reason.getRules());
		}
		return rules;
	}

	public static String describeRule(IIgnoreRule rule) {
		return rule.getShortDescription();
	}

	/**
	 * If the shares cannot be listed, the failure is logged and an empty list is returned. A
	 * search with global rules then visits nothing instead of throwing.
	 */
	private static List<IShareable> getRootShareables(IProgressMonitor monitor) {
		IShare[] shares;
		try {
			shares = SharingManager.getInstance().allShares(monitor);
		}
		catch (FileSystemException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
			return Collections.emptyList();
		}
		ArrayList<IShareable> shareables = new ArrayList<IShareable>(shares.length);
		for (IShare share : shares) {
			shareables.add(share.getShareable());
		}
		return shareables;
	}

	/**
	 * Determines which <code>IShareables</code> need to be refreshed due to an
	 * events.  A hierarchy of events will be condensed, with one <code>IShareable</code>
	 * returned for each non-overlapping hierarchy.
	 * 
	 * @param events
	 * @param errors - An optional mulit-status that will capture errors converting 
	 * 	events into shareables for processing.  If no errors status is provided,
	 * 	then no errors will be captured and the first one will be thrown.
	 * @param progress
	 * @return A list of shareables that are correlated with the provided events.
	 * @throws FileSystemException 
	 */
	public static List<IShareable> findShareablesToRefresh(
			List<? extends IIgnoreEvent> events, MultiStatus errors,
			IProgressMonitor progress) 
			throws FileSystemException {
		
		// Two ticks are reserved per event, but only getChanged takes one, and only for events
		// that are not skipped.
		SubMonitor monitor = SubMonitor.convert(progress, events.size() * 2);
		
		List<IShareable> toRefresh = new ArrayList<IShareable>();
		
		// The comparator puts ancestor roots before their descendants. A parent event is therefore
		// handled first, and its descendants' events are skipped by isAlreadyIncludedInRefresh
		// without calling getChanged.
		SortedSet<IIgnoreEvent> sortedEvents = new TreeSet<IIgnoreEvent>(getIgnoreEventComparator());
		sortedEvents.addAll(events);
		
		for (IIgnoreEvent ignoreEvent : sortedEvents) {
			try {
				IShareable ignoreRoot = ignoreEvent.getRoot();
				if (isAlreadyIncludedInRefresh(ignoreRoot, toRefresh)) {
					continue;
				}

				Collection<IShareable> changed = ignoreEvent.getChanged(monitor.newChild(1));
				// A null change set means the whole event root is refreshed.
				if (changed == null) {
					changed = Collections.singletonList(ignoreRoot);
				}
				
				for (IShareable c : changed) {
					boolean shouldRefresh = true;
					// A changed shareable under an existing entry is not added. Otherwise entries
					// below it are removed before it is added. For example, with [/a/b, /c] and a
					// change at /a, /a/b is removed and the list becomes [/c, /a].
					for (Iterator iterator = toRefresh.iterator(); iterator.hasNext();) {
						IShareable shareable = (IShareable) iterator.next();
						if (shareable.getFullPath().isPrefixOf(c.getFullPath())) {
							shouldRefresh = false;
							break;
						}
						if (c.getFullPath().isPrefixOf(shareable.getFullPath())) {
							iterator.remove();
						}
					}
					if (shouldRefresh) {
						toRefresh.add(c);
					}
				}
			}
			catch (FileSystemException e) {
				// Without a MultiStatus, the first failure propagates. With one, the failure is
				// recorded and the next event is processed.
				if (errors == null) //Fail at the first error
				{
					throw e;
				}
				errors.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.IgnoreUtils_0, ignoreEvent.toString()), e));
			}
		}
		return toRefresh;
	}
	
	/**
	 * Orders events by root full path. A path that is a prefix of the other comes first, and
	 * unrelated paths fall back to string comparison.
	 */
	private static Comparator<? super IIgnoreEvent> getIgnoreEventComparator() {
		return new Comparator<IIgnoreEvent>() {
			public int compare(IIgnoreEvent o1, IIgnoreEvent o2) {
				ILocation l1 = o1.getRoot().getFullPath();
				ILocation l2 = o2.getRoot().getFullPath();
				if (l1.isPrefixOf(l2)) {
					return -1;
				} else if (l2.isPrefixOf(l1)) {
					return 1;
				} else
					return l1.toString().compareTo(l2.toString());
			}
		};
	}
	
	/**
	 * True when some chosen shareable's full path is a prefix of the event root's path.
	 */
	private static boolean isAlreadyIncludedInRefresh(
			IShareable ignoreRoot, List<IShareable> toRefresh) {
		for (IShareable shareable : toRefresh) {
			if (shareable.getFullPath().isPrefixOf(ignoreRoot.getFullPath())) {
				return true;
			}
		}
		return false;
	}
	
}
