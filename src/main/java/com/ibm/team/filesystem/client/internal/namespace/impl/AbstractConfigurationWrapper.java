/*
 * Base for configuration wrappers that provides a name lookup and an adapter method that returns
 * null for every type.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.namespace.IConfigurationWrapper;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Abstract wrapper for configuration objects (Streams, Workspaces or Baselines).
 * 
 */
public abstract class AbstractConfigurationWrapper implements IConfigurationWrapper {
	
	/**
	 * {@inheritDoc}
	 */		
	public String getNameOf(ItemId handle, IProgressMonitor mon) throws TeamRepositoryException {
		SubMonitor rep = SubMonitor.convert(mon, 100);
		
		// Fetches the current full item through getContext without a refresh and uses only 25 of
		// the 100 progress units; the cast requires the handle to name a versionable.
		IVersionable item = (IVersionable) ItemFetcher.fetchCurrent(getContext(), handle, FetchProfile.createFullProfile(), false, rep.newChild(25));
		return item.getName();
	}
	
	 
    public Object getAdapter(Class adapter) {
        return null;
    }
}
