package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Manages lists of ignore providers and associates them with sandboxes.
 * Has some nifty event notification mechanisms too.
 */
public interface IIgnoreManager extends IEventSource {
	
	/**
	 * Parameters used in the copying constructor
	 */
	interface ICopyParameter {}

	/**
	 * Indicates a new ignore manager should be used (instead of the original one being modified)
	 */
	interface IIgnoreManagerCopyParameter extends ICopyParameter {
		/**
		 * The manager that receives the copied state instead of this one.
		 */
		IIgnoreManager getNewIgnoreManager();
		/**
		 * Queue on which the copy delivers its events.
		 */
		EventSource getEventQueue();
	}
	
	/**
	 * Creates a copy of this ignore manager, configured by the given copy parameters.
	 * 
	 * @param copyParams The parameters of the copy
	 * @param monitor The progress monitor
	 */
	IIgnoreManager createCopy(Collection<? extends ICopyParameter> copyParams, IProgressMonitor monitor);

	/**
	 * Same as the parameterised createCopy without extra copy parameters.
	 */
	IIgnoreManager createCopy(IProgressMonitor monitor);

	/**
	 * Name under which the default .jazzignore provider is registered.
	 */
	static public final String DEFAULT_PROVIDER = "default"; //$NON-NLS-1$
	
	/**
	 * @see #getIgnoreProvider(String, IProgressMonitor)
	 * 
	 * Adds a new ignore provider to be managed.  This new provider (as well as
	 * all other providers) will be queried for each shareable's ignore state, and
	 * they are used in determining which shareables are ignored.
	 */
	void addIgnoreProvider(String type, IIgnoreProvider provider, IProgressMonitor monitor) throws FileSystemException;				

	/**
	 * Removes an existing ignore provider.
	 * There is no guarantee that its ignore files aren't queried again right away when a new provider is added.
	 * @param name The name the provider was added under.
	 * @throws NoSuchElementException
	 */
	void removeIgnoreProvider(String name) throws NoSuchElementException;

	/**
	 * Query the provider by name.
	 * @param name The name under which the provider was inserted
	 * @return The provider in place or <code>null</code> if no such provider exists.
	 */
	IIgnoreProvider getIgnoreProvider(String name, IProgressMonitor monitor);
	
	/**
	 * Returns whether the specific shareable should be ignored or not.
	 * Of course, ancestors could be ignored so children would be too.
	 */
	boolean shouldBeIgnored(IShareable shareable, IProgressMonitor monitor);

	/**
	 * @return The reasons {@code shareable} was ignored, or <code>null</code> if it wasn't
	 */
	IIgnoreManager.IIgnoreReason findIgnoreReasons(IShareable shareable, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Why a shareable is ignored: either its own matching rules, or the rules of the ancestor
	 * returned by inheritsFrom when inherited is true.
	 */
	interface IIgnoreReason {
		IShareable inheritsFrom();
		boolean inherited();
		List<IIgnoreProvider.IIgnoreRule> getRules();
	}

	/**
	 * Adds a listener for the given event types.
	 */
	public void addGenericListener(Object[] events, IListener listener);
	/**
	 * Must be given the same event types used in addGenericListener to detach the listener fully.
	 */
	public void removeGenericListener(Object[] events, IListener listener);
	
	/**
	 * Whether this ignore manager will fire more events in its lifetime
	 */
	public boolean hasUndeliveredEvents();
	
	/**
	 * Release resources used by this ignore manager
	 */
	public void deallocate();
	
	/**
	 * Validates caches for the given list of shareables.  If there are ever cases where we know the underlying
	 * file system has changed, then we can flush caches without generating any events.
	 */
	public void flushInAbsenceOfEvents(
		Collection<IShareable> nonupdates, 
		IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Notifies the manager that the given ignore files have changed.
	 */
	public void ignoreFilesChanged(List<IShareable> ignoredFiles);
}
