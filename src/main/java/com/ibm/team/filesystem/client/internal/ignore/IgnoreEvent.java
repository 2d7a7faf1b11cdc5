/*
 * Carries one change to an ignore file's rules, tagged with a change type (ignore, unignore or
 * unknown), event categories and the changed rules. getChanged works out lazily which shareables
 * changed state by walking the rules with IgnoreUtils.findIgnoresForRules and asking the source
 * manager for each candidate, then caches the result in the changed field.
 * getOptimalKnownTraversalRoots returns that cache when it exists and otherwise the ignore file's
 * parent folder. isInEffectFor uses the same rules to decide how far below that folder the event
 * reaches.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.repository.client.util.IEventSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Event fired when the rules of an ignore file change.
 */
public class IgnoreEvent implements IDefaultIgnoreProviderEvent {

    private final IShareable ignoreFile;
    
	private final String type;
	
    /**
     * Filled on the first getChanged call and reused after that; null until then, for unknown
     * events, or when an unignore event has no rules.
     */
    private Collection<IShareable> changed;
    
    private final IIgnoreManager source;
    
    /** Event categories, always including {@link #type} */
    private final List<Object> categories;

	private Collection<? extends IIgnoreProvider.IIgnoreRule> rules;
    
    /**
     * If categories already holds type, the caller's list is kept as is; otherwise a new list is
     * built with type first, e.g. type "ignore" with ["x"] becomes ["ignore", "x"].
     */
    public IgnoreEvent(IIgnoreManager source, IShareable ignoreFile, String type, List categories, Collection<? extends IIgnoreProvider.IIgnoreRule> rules) {
        this.source= source;
        this.ignoreFile = ignoreFile;
        this.type= type;
        // must always have the exact categories
        if (categories.contains(type)) {
        	this.categories = categories;
        } else {
        	this.categories = new ArrayList<Object>(categories.size() + 1);
        	this.categories.add(type);
        	this.categories.addAll(categories);
        }
        this.rules = rules;
    }
    
    public String getChangeType() {
    	return this.type;
    }
    
    /**
     * With a recursive scope, every shareable under the root counts (root /a matches /a/b/c).
     * Otherwise only direct children count, so /a/b matches but /a/b/c does not.
     */
    public boolean isInEffectFor(IShareable shareable) {
    	if (hasRecursiveRule()) {
			return getRoot().getLocalPath().isPrefixOf(shareable.getLocalPath());
		}
		return getRoot().getLocalPath().equals(shareable.getLocalPath().getParent());
    }

	/**
	 * Null rules count as recursive, which gives unknown rule sets the widest scope. A single
	 * global or recursive rule is enough to return true.
	 */
	private boolean hasRecursiveRule() {
		if (rules == null) {
			return true;
		}
		for(IIgnoreProvider.IIgnoreRule rule : rules) {
			if (rule.isGlobal() || rule.isRecursive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unknown events reset the cache to null on every call. Other types compute the list once, and
	 * later calls return that same collection. The empty list must exist before gathering because
	 * the visitors add to it. Any other type throws IllegalStateException.
	 */
	public Collection<IShareable> getChanged(IProgressMonitor progress) throws FileSystemException {
    	if (UNKNOWN.equals(getChangeType())) {
            this.changed= null;
        } else if (this.changed== null) {
        	this.changed= new LinkedList<IShareable>();
        	if (IGNORE.equals(getChangeType())) {
        		gatherNewlyIgnored(progress);
        	}
        	else if (UNIGNORE.equals(getChangeType())) {
        		gatherNewlyUnignored(progress);
        	}
        	else {
        		throw new IllegalStateException(NLS.bind(Messages.IgnoreEvent_0, getChangeType()));
        	}
        }
        return this.changed;
    }
    
    private void gatherNewlyIgnored(IProgressMonitor progress)
			throws FileSystemException {
    	Assert.isTrue(IGNORE.equals(getChangeType()));
    	progress.subTask(NLS.bind(Messages.IgnoreEvent_1, getRoot().getLocalPath()));
    	
		IgnoreUtils.findIgnoresForRules(rules, new IgnoreUtils.IIgnoredShareablesVisitor() {
			public void visitShareableIgnoredByRule(IIgnoreProvider.IIgnoreRule rule,
					IShareable shareable, IProgressMonitor monitor) {
				IgnoreEvent.this.changed.add(shareable);
			}
			
			public boolean shouldSkip(IIgnoreProvider.IIgnoreRule rule, IShareable shareable,
					IProgressMonitor progress) throws FileSystemException {
				// A shareable ignored only through other rules already had that state before this
				// rule, so it is left out.
				IIgnoreManager.IIgnoreReason reason = source.findIgnoreReasons(shareable,
						progress);
				// Skip shareable if it is ignored, but not by this rule
				if (reason != null && !reason.getRules().contains(rule)) {
					return true;
				}
				return false;
			}
		}, progress);
	}
    
    private void gatherNewlyUnignored(IProgressMonitor progress) throws FileSystemException {
    	Assert.isTrue(UNIGNORE.equals(getChangeType()));
    	// without the changed rules, the unignored shareables can't be determined
    	if (this.rules == null) {
    		// Leaving the cache null makes a later getChanged call try again and return null.
    		this.changed = null;
    		return;
    	}
    	
    	progress.subTask(NLS.bind(Messages.IgnoreEvent_2, getRoot().getLocalPath()));

    	IgnoreUtils.findIgnoresForRules(rules, new IgnoreUtils.IIgnoredShareablesVisitor() {
			public void visitShareableIgnoredByRule(IIgnoreProvider.IIgnoreRule rule,
					IShareable shareable, IProgressMonitor monitor) {
				changed.add(shareable);
			}
			
			public boolean shouldSkip(IIgnoreProvider.IIgnoreRule rule, IShareable shareable,
					IProgressMonitor monitor) {
				// Shareables the manager still ignores, for instance through another rule, did not
				// change state and are skipped.
				return source.shouldBeIgnored(shareable, monitor);
			}
		}, progress);
	}

	/**
	 * Before getChanged runs, or when it yields null, this falls back to the ignore file's parent
	 * folder.
	 */
	public Collection<IShareable> getOptimalKnownTraversalRoots() {
		if (this.changed != null) {
			return this.changed;
		}
    	return Collections.singletonList(getRoot());
	}
	
	public IShareable getRoot() {
		// Requires the ignore file to be a Shareable. The root is the folder that contains it.
		return ((Shareable)getIgnoreFile()).getParent();
	}
    
    public ISandbox getSandbox() {
    	return getIgnoreFile().getSandbox();
    }

	public Collection<? extends IIgnoreProvider.IIgnoreRule> getRules() {
		return this.rules;
	}

	public List getCategories() {
		return this.categories;
	}

	public IEventSource getEventSource() {
		return this.source;
	}

	public String getEventType() {
		return this.type;
	}
	
	public IShareable getIgnoreFile() {
		return ignoreFile;
	}
	
	public String toString() {
		// Labels the event GLOBAL whenever hasRecursiveRule is true, which includes events with
		// null rules.
		return new StringBuilder("IgnoreEvent(").append(hasRecursiveRule() ? "GLOBAL" : "LOCAL") //$NON-NLS-1$ //$NON-NLS-2$
						.append(", [").append(getIgnoreFile().getLocalPath()) //$NON-NLS-1$
					    .append("], type:").append(getEventType()) //$NON-NLS-1$
				      .append(")").toString(); //$NON-NLS-1$
	}
}
