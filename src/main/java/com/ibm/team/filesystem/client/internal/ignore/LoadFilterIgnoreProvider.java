/*
 * Decides whether a path is ignored by applying the load filter of the share that contains it:
 * each segment of the path, taken relative to the share root, is tested against the filter, and
 * any rejected segment marks the path ignored. getFilterFor first reuses the most recently used
 * rule when that rule covers the shareable. Otherwise it looks in an LRU cache keyed by the
 * share's full path, and on a miss it builds a rule from the share's sharing descriptor. Each
 * copy-file-area change event flushes the cache, drops the last rule and raises the invalidate
 * flag, which cacheInvalidated lowers again. The filters cache object is the lock for all of this
 * shared state.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.internal.utils.LRUCache;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class LoadFilterIgnoreProvider extends IgnoreProvider implements IIgnoreProvider, IIgnoreProvider.IIgnoreTester, ICopyFileAreaListener{
	/**
	 * Starts true, so the first caller is told to invalidate its cache; change sets it back to
	 * true and cacheInvalidated sets it to false.
	 */
	private boolean shouldInvalidateCache = true;
	private final LRUCache<ILocation /*share local path*/, LoadFilterIgnoreRule> filters = new LRUCache<ILocation, LoadFilterIgnoreProvider.LoadFilterIgnoreRule>(100);
	
	/**
	 * The most recently used filter.
	 */
	private LoadFilterIgnoreRule lastFilter;
	
	/**
	 * Registering here means change events from the SharingManager flush this instance's cached
	 * rules; nothing in the class removes the listener.
	 */
	public LoadFilterIgnoreProvider(){
		SharingManager sm = SharingManager.getInstance();
		sm.addListener(this);
	}	
	
	
	@Override
	public IIgnoreTester getTester(IShareable shareable) {
		// One tester serves every shareable, because the share-specific rule is resolved on each
		// call in getFilterFor.
		return this;
	}

	@Override
	public void flushInAbsenceOfEvents(Collection<IShareable> roots,
			IProgressMonitor progress) throws FileSystemException {
		//Do nothing
	}

	@Override
	protected IgnoreProvider createCopyInternal(
			Collection<IIgnoreManager.ICopyParameter> params, IIgnoreManager ignoreManager,
			IProgressMonitor progress) {
		// The copy ignores params and ignoreManager and starts with empty caches; its constructor
		// also registers it as a listener.
		return new LoadFilterIgnoreProvider();
	}

	@Override
	public boolean shouldInvalidateCache(IShareable shareable,
			IProgressMonitor monitor) {
		synchronized(filters){
			return shouldInvalidateCache;
		}
	}

	@Override
	public void cacheInvalidated(IShareable shareable) {
		synchronized(filters){
			shouldInvalidateCache = false;
		}
	}

	@Override
	public boolean shouldBeIgnored(IShareable toCheck, IRelativeLocation path,
			IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		LoadFilterIgnoreRule filter = getFilterFor(toCheck, progress.newChild(1));
		if(filter == null) return false;
		// The path is resolved to a folder shareable in the same sandbox as toCheck, and that
		// folder is then tested against the share's filter.
		return filter.shouldBeIgnored(toCheck.getSandbox().findShareable(path, ResourceType.FOLDER));
	}

	/**
	 * Returns the load filter rule for the share of the given shareable.
	 * <br>May be called on the root shareable.
	 */
	private LoadFilterIgnoreRule getFilterFor(IShareable toCheck, IProgressMonitor monitor) {
		try {
			synchronized(filters){
				// A hit returns without the getShare lookup; a miss clears lastFilter so that a
				// rule for a different share is never returned.
				if(lastFilter != null)
					if(lastFilter.isEffectiveBelow(toCheck))
						//Do this BEFORE getting the share.
						return lastFilter;
					else
						lastFilter = null;
			}
			
			// When there is no share, control falls through to a rule with a null filter, which
			// ignores nothing.
			IShare share = toCheck.getShare(monitor);
			
			if(share != null){
				ILocation shareLocation = share.getFullPath();
				LoadFilterIgnoreRule filter;
				
				//Get the filter from the LRU cache; may be null.
				synchronized(filters){
					filter = filters.get(shareLocation);
				}
				
				//There was a cache miss :(
				if(filter == null){
					//Construct the filter
					LoadFilter lf = LoadFilter.getFilter(share.getSharingDescriptor());
					// The lock is released while the rule is built, so concurrent misses for the
					// same share may each build a rule, and the last put replaces the earlier one.
					filter = new LoadFilterIgnoreRule(share.getShareable(), lf);
					
					//Store the filter in the LRU cache.
					synchronized(filters){
						filters.put(shareLocation, filter);	
					}
				}
				synchronized(filters){
					//Always save in last used
					lastFilter = filter;
				}
				//Return the newly acquired filter.
				return filter;
			}			
		} catch (FileSystemException e) {
			//Log
			LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
		} catch (IOException e) {
			//Wrap
			TeamRepositoryException tre = new TeamRepositoryException(e);
			tre.fillInStackTrace();
			//Log
			LoggingHelper.log("com.ibm.team.filesystem.client", tre); //$NON-NLS-1$
		}
		//Fall through; no share or exception was encountered. No sharing, no filtering :)
		return new LoadFilterIgnoreRule(toCheck, null);
	}

	@Override
	public List findIgnoreReasons(IShareable shareable,
			IRelativeLocation path, IProgressMonitor monitor) {
		if(shouldBeIgnored(shareable, path, monitor)){
			// This second lookup is normally answered by lastFilter, which the shouldBeIgnored
			// call just set; the whole share rule is reported as the single reason.
			LoadFilterIgnoreRule filter = getFilterFor(shareable, monitor);
			return Collections.singletonList(filter);
		}else{
			return Collections.EMPTY_LIST;
		}
	}

	@Override
	public void change(ICopyFileAreaEvent[] events) {
		synchronized(filters){
			// All three resets happen under one lock, so no reader can see a flushed cache
			// together with a stale lastFilter.
			this.shouldInvalidateCache = true;
			this.filters.flush();
			lastFilter = null;
		}
	}
	
	/**
	 * root is the share's root shareable. A rule with a null filter ignores nothing.
	 */
	private class LoadFilterIgnoreRule implements IIgnoreProvider.IIgnoreRule {

		private final ILoadFilter filter;
		private final IShareable root;

		public LoadFilterIgnoreRule(IShareable share, ILoadFilter filter) {
			this.root = share;
			this.filter = filter;
		}

		@Override
		public boolean shouldBeIgnored(IShareable shareable) {
			if(filter == null) return false;
			// Example: root /proj and shareable /proj/a/b give a/b; "a" and then "b" are tested,
			// so if the filter excludes "a", then a/b and everything under it are ignored.
			IRelativeLocation relativeLocation = shareable.getFullPath().getLocationRelativeTo(root.getFullPath());
			for(int i = 0; i < relativeLocation.segmentCount(); i++){
				if(!filter.include(relativeLocation.segment(i)))
					return true;
			}
			return false;
		}

		@Override
		public boolean isEffectiveBelow(IShareable shareable) {
			// The rule covers its own root and every shareable whose full path starts with it,
			// which is what lets getFilterFor reuse it.
			return root.getFullPath().isPrefixOf(shareable.getFullPath());
		}

		@Override
		public boolean isGlobal() {
			return false;
		}

		@Override
		public boolean isRecursive() {
			// Reported as recursive because every descendant of the root is tested segment by
			// segment.
			return true;
		}

		@Override
		public IShareable getRootShareable() {
			return root;
		}

		@Override
		public IIgnoreProvider getProvider() {
			return LoadFilterIgnoreProvider.this;
		}

		@Override
		public String getShortDescription() {
			return NLS.bind(Messages.LoadFilterIgnoreProvider_0, root.getFullPath().toOSString());
		}
	}

}
