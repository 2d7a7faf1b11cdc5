/*
 * Wraps a workspace component state as a snapshot: its name and history reference come from a
 * server-side description of that state, while namespace and context queries are delegated to the
 * snapshot of the state's workspace. The factory fetches the description, limited to the state's
 * single component, and leaves the workspace snapshot unset; the first query resolves and caches
 * it. Item handles and other references are routed by the factory to other snapshot types instead.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class HistoryReferenceSnapshot extends AbstractSnapshot {
    private ITeamRepository repository;
    private IHistoryReferenceDescription description;
    private ISnapshot workspaceSnapshot;

    private HistoryReferenceSnapshot(IHistoryReferenceDescription description,
                                     ISnapshot workspaceSnapshot,
                                     ITeamRepository repository) {
        // Only component-state descriptions are accepted, because getWorkspaceSnapshot later casts
        // the reference to WorkspaceComponentState to find its workspace.
        if (!(description.getHistoryReference() instanceof WorkspaceComponentState)) {
            throw new IllegalArgumentException();
        }
        this.description = description;
        this.repository = repository;
        this.workspaceSnapshot = workspaceSnapshot;
    }

    public static ISnapshot create(IHistoryReference reference, ITeamRepository repository, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Handle-based references, such as workspaces or baseline sets, are resolved through their
        // snapshot ids rather than wrapped in this class.
        if (reference instanceof IItemHandle) {
            SnapshotId snapshotId = SnapshotId.getSnapshotId(repository, (IItemHandle) reference);
            return snapshotId.getSnapshot(monitor);
        }

        if (reference instanceof WorkspaceComponentState) {
            IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repository);
            WorkspaceComponentState wcs = (WorkspaceComponentState) reference;
            // The filter limits the fetched description to the state's own component.
            IComponentHandle [] filter = { wcs.getComponent() };
            IHistoryReferenceDescription historyDescription = mgr.getHistoryDescription(reference, filter, monitor);
            return new HistoryReferenceSnapshot(historyDescription, null, repository);
        }
        return SnapshotId.createEmptyId(repository).getSnapshot(monitor);
    }

    @Override
    public IHistoryReference getHistoryReference() {
        return description.getHistoryReference();
    }

    @Override
    public Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException {
        // Two units of work: one for resolving the workspace snapshot, one for the delegated
        // query; the other two delegating methods split progress the same way.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        ISnapshot snapshot = getWorkspaceSnapshot(progress.newChild(1));
        return snapshot.getNamespaces(progress.newChild(1));
    }

    @Override
    public ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor)
            throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        ISnapshot snapshot = getWorkspaceSnapshot(progress.newChild(1));
        return snapshot.getNamespaceFor(component, progress.newChild(1));
    }

    @Override
    public Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        ISnapshot snapshot = getWorkspaceSnapshot(progress.newChild(1));
        return snapshot.getContexts(progress.newChild(1));
    }

    @Override
    public String getName() {
        // The description's date is a millisecond timestamp; it is wrapped in a Date so the
        // message pattern can format it beside the name.
        Date date = new Date(description.getDate());
        return NLS.bind(Messages.HistoryReference_NAME_DATE, description.getName(), new Object[] { date });
    }

    @Override
    public ITeamRepository getRepository() {
        return repository;
    }

    private ISnapshot getWorkspaceSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
        // Resolved once and cached in the field, so later queries reuse the same workspace
        // snapshot; done() runs whether or not a lookup happened, completing the child monitor's
        // unit either way.
        if (workspaceSnapshot == null) {
            WorkspaceComponentState wcs = (WorkspaceComponentState) description.getHistoryReference();
            workspaceSnapshot = WorkspaceId.create(repository, wcs.getWorkspace()).getSnapshot(monitor);
        }
        monitor.done();
        return workspaceSnapshot;
    }
}
