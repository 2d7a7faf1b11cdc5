package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.repository.client.util.IEvent;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;


/**
 * A change event in the ignore framework
 */
public interface IIgnoreEvent extends IEvent {

	/**
	 * The file IS being added to the ignore files
	 */
	static final String IGNORE= "ignore";	//$NON-NLS-1$
	/**
	 * The file is NOT being added to the ignore files
	 */
	static final String UNIGNORE= "unignore";		//$NON-NLS-1$
	/**
	 * We just don't know...
	 */
	static final String UNKNOWN= "unknown";			//$NON-NLS-1$

	/**
	 * Every change type an IIgnoreEvent can report; pass this to register a listener for all
	 * ignore events at once.
	 */
	static final String[] ALL_EVENTS = new String[] { IGNORE, UNIGNORE, UNKNOWN };


	/**
	 * One of IGNORE, UNIGNORE or UNKNOWN; IgnoreEvent throws IllegalStateException from getChanged
	 * for any other value.
	 */
	public abstract String getChangeType();

	/**
	 * Gather the list of files that were "ignored" or "unignored"
	 * @param progress The progress monitor
	 * @return The list of changed files (may be on the "unignore" side), or
	 * {@code null} if a change occured, we just don't know what it was.
	 * @throws FileSystemException
	 */
	public abstract Collection<IShareable> getChanged(IProgressMonitor progress) throws FileSystemException;

	/**
	 * @return The most relavent point from which the results of {@link #getChanged(IProgressMonitor)} can be traversed.  Traversal from here is guaranteed to find all files that transitioned from ignored to non-ignored / vice-versa.
	 */
	public IShareable getRoot();

	/**
	 * @return A set of shareables from which recursive traversal will yield all changes in ignored state, or <code>null</code> if the set of roots cannot be accurately determined (possibly due to limitations of the underlying IgnoreProvider).
	 */
	public Collection<IShareable> getOptimalKnownTraversalRoots();

	/**
	 * Returns true if the effect of this ignore event may manifest on the given shareable.
	 */
	public abstract boolean isInEffectFor(IShareable shareable);

	/**
	 * @return Returns the exact set of changed rules that precipitated this event.  May return <code>null</code> if the exact rules cannot be determined.
	 */
	public abstract Collection<? extends IIgnoreProvider.IIgnoreRule> getRules();

	/**
	 * The sandbox holding the ignore file whose rules changed.
	 */
	public abstract ISandbox getSandbox();
	
}
