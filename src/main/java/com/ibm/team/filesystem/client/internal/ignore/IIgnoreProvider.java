package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.repository.client.util.EventSource;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Note that you should use
 * {@link IIgnoreManager#addIgnoreProvider(String, IIgnoreProvider, IProgressMonitor)} to
 * add any of these.
 */
public interface IIgnoreProvider {
	/**
	 * Per-shareable view of a provider that answers ignore queries and tracks cache validity for
	 * that shareable.
	 */
	public interface IIgnoreTester {
		
		/**
		 * Determines whether cached ignore decisions for the given shareable should be invalidated.
		 * 
		 * @param shareable The object being ignored or not ignored
		 */
		boolean shouldInvalidateCache(IShareable shareable, IProgressMonitor monitor);
		
		/**
		 * Notify the tester that cache has been invalidated.
		 * @param shareable The shareable whose ignore cache was invalidated
		 */
		void cacheInvalidated(IShareable shareable);

		/**
		 * @param relativeLocation The path of the shareable relative to the relevant mirror in the config
		 * @param progress The progress monitor
		 * @return <code>true</code> if <code>shareable</code> is ignored (has rules pointing to it)
		 */
		boolean shouldBeIgnored(IShareable shareable, IRelativeLocation relativeLocation, IProgressMonitor progress);

		/**
		 * All paths are relative to the relevant mirror in the config
		 * @return A List of {@link IIgnoreRule}s which matched, these are what cause {@link IIgnoreProvider.IIgnoreTester#shouldBeIgnored(IShareable, IRelativeLocation, IProgressMonitor)} to return <code>true</code>
		 */
		List findIgnoreReasons(IShareable shareable, IRelativeLocation relativeLocation,
				IProgressMonitor progress);
	}
	
	/**
	 * A single ignore pattern; global or recursive rules reach all descendants of the root, other
	 * rules only its immediate children.
	 */
	public interface IIgnoreRule {
		/** Determines if the given shareable should be ignored by this rule.
		 * 
		 * @param shareable The shareable being matched
		 * @return <code>true</code> if <code>shareable</code> should be ignored
		 */
		boolean shouldBeIgnored(IShareable shareable);

		/** Determines if this rule may ignore shareables below the given shareable.
		 * 
		 * @param shareable The tree being scanned for descendants which would match this rule.
		 * @return <code>true</code> if this rule might ignore a shareable under <code>shareable</code>.
		 */
		boolean isEffectiveBelow(IShareable shareable);

		/**
		 * @return <code>true</code> if the rule is global
		 */
		boolean isGlobal();

		/**
		 * @return <code>true</code> if the rule applies to all descendants of its root, and not only to its immediate children.
		 */
		boolean isRecursive();

		/** 
		 * @return The shareable (usually a folder) from which the rule descends.
		 */
		IShareable getRootShareable();
		
		/**
		 * @return The provider that added the rule.
		 */
		IIgnoreProvider getProvider();
		/**
		 * @return A short description form..
		 */
		String getShortDescription();
	}

	/**
	 * Obtain a way to check a shareable in terms of whether it is ignored with respect to this IIgnoreProvider instance.
	 */
	public IIgnoreTester getTester(IShareable shareable);
	
	
    /**
     * Called when the provider is attached to a manager; events for that manager go to the given
     * event source.
     */
    public void setIgnoreManager(IIgnoreManager manager, EventSource eventSource, IProgressMonitor monitor);
    
    /**
     * Releases what the provider holds for this manager; the manager is passed because copies can
     * share one provider.
     */
    public void deallocate(IIgnoreManager manager);
    
    /**
     * @see IIgnoreManager#createCopy(Collection, IProgressMonitor)
     * 
     * Creates a copy of this IIgnoreProvider for use with a copied ignore manager.
     */
    IIgnoreProvider createCopy(Collection<IIgnoreManager.ICopyParameter> copyParams, IProgressMonitor monitor);
	
	/**
	 * Validates caches for the given list of shareables.  If there are ever cases where we know the underlying
	 * file system has changed, then we can flush caches without generating any events.
	 */
	public void flushInAbsenceOfEvents(Collection<IShareable> nonupdates, IProgressMonitor monitor) throws FileSystemException;
}
