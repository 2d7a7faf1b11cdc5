/*
 * Presents one era of a non-live item context as a configuration. Children and the root folder are
 * read from the era descriptor, and the configuration comes from the era's change history when it
 * has one.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class EraSnapshot extends AbstractConfigurationWrapper {

    private IItemContext context;

    private EraDescriptor era;

    /**
     * Both arguments are required and the context must not be live; any violation throws
     * IllegalArgumentException with no message, so a built snapshot always wraps a historical
     * context.
     */
    public EraSnapshot(IItemContext context, EraDescriptor era) {
        if (context == null || era == null) {
            throw new IllegalArgumentException();
        }
        if (context.isLive()) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.era = era;
    }

    public IItemContext getContext() {
        return context;
    }

    public Map<String, ItemId<IVersionable>> fetchChildren(ItemId<IFolder>handle, IProgressMonitor monitor) throws TeamRepositoryException {
        return era.fetchChildren(handle, monitor);
    }

    public ItemId<IFolder> getRoot(IProgressMonitor monitor)
            throws TeamRepositoryException {
        return era.getRoot(monitor);
    }

	/**
	 * Yields null when the era has no change history, so callers must handle a snapshot that has
	 * no configuration.
	 */
	public IConfiguration getConfiguration() {
		IChangeHistory changeHistory = era.getChangeHistory();
		if (changeHistory != null) {
			return changeHistory.configuration(); 
		}
		return null;
	}

}
