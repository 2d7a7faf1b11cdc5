/*
 * Presents a baseline as an item context that is not live. Its namespace is built from the
 * baseline connection, and its configuration is fetched once in the constructor. Change sets are
 * wrapped in a static era descriptor built on the first request and reused afterwards, while
 * getChangeHistory asks the connection on every call. Blame is delegated to the file system view
 * for the baseline's repository.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public final class BaselineContext extends AbstractConfigurationContext {

    private IBaselineConnection baseline;
    private IConfiguration configuration;
    /**
     * Filled lazily by getChangeSets. No code shown here clears it, and refresh only calls the
     * superclass.
     */
    private EraDescriptor cachedChangeSets;

    public BaselineContext(IBaselineConnection baseline) throws TeamRepositoryException {
        super(BaselineNamespace.create(baseline));
        this.baseline = baseline;
        // Read once here. getConfiguration returns this same object for the life of the context.
        this.configuration = baseline.configuration();
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public IConnection getConnection() {
        return baseline;
    }

    @Override
    public EraDescriptor getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
        // The first call builds the descriptor and later calls return that same instance. The
        // monitor is not used.
        if (cachedChangeSets == null) {
            cachedChangeSets = EraDescriptor.createStaticDescriptor(baseline.changeHistory());
        }
        return cachedChangeSets;
    }

    @Override
    public IChangeHistory getChangeHistory() {
        return baseline.changeHistory();
    }

    @Override
    public ItemId<IComponent> getComponent() {
        return ItemId.create(baseline.getComponent());
    }

    @Override
    public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
        super.refresh(monitor);
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public String getName() {
        return ContextNameUtil.getContextName(baseline);
    }

    @Override
    public List<ItemId<IChangeSet>> getBlame(StateId<IFileItem> fileItemHandle, ItemId<IChangeSet> changeSetHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        IFileSystemView fsview = FileSystemCore.getFileSystemManager(baseline.teamRepository()).getFileSystemView(baseline);
        // Converts the ids to handles for the view call and converts the result back to ItemIds.
        // The component always comes from the baseline, not from the arguments.
        return ItemLists.handlesToIds(fsview.getBlame(baseline.getComponent(), (IFileItemHandle)fileItemHandle.toHandle(), (IChangeSetHandle)changeSetHandle.toHandle(), monitor));
    }

    public ItemId<IBaseline> getBaselineId() {
        // Builds a new ItemId on each call from the baseline handle.
        return new ItemId<IBaseline>(baseline.getBaseline());
    }
}
