/*
 * Presents a baseline set as a snapshot by fetching the set once at creation and answering every
 * namespace and context query from the baselines it lists. The static factory resolves the locator
 * to the current set and keeps the locator's repository, so both fields are fixed afterwards.
 * Contexts come from baseline connections opened through the repository's workspace manager.
 * Namespaces are built per baseline, either for every baseline or for the one whose component
 * matches a request.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.EmptyNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.BaselineContext;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class BaselineSetSnapshot extends AbstractSnapshot {

    private ITeamRepository repository;
    private IBaselineSet snapshot;

    /**
     * Fetches the set once here; every later query reads the baseline list from this fetched copy
     * held in the snapshot field.
     */
    public static BaselineSetSnapshot create(ItemLocator<IBaselineSet> snapshotLocator, IProgressMonitor monitor) throws TeamRepositoryException {
        IBaselineSet snapshot = ItemFetcher.fetchCurrent(snapshotLocator, monitor);
        return new BaselineSetSnapshot(snapshotLocator.getRepository(), snapshot);
    }
    
    private BaselineSetSnapshot(ITeamRepository repository, IBaselineSet snapshot) {
        this.repository = repository;
        this.snapshot = snapshot;
    }

    public IBaselineSet getSnapshot() {
        return snapshot;
    }

    @Override
    public ITeamRepository getRepository() {
        return repository;
    }

    @Override
    public String getName() {
        return snapshot.getName();
    }

    @Override
    public IHistoryReference getHistoryReference() {
        // The baseline set's own item handle serves as the history reference of this snapshot.
        return (IHistoryReference) snapshot.getItemHandle();
    }
    
    @Override
    public Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor) throws TeamRepositoryException {
        List<IBaselineHandle> baselineList = snapshot.getBaselines();
        IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repository);
        
        Map<ItemId<IComponent>, IItemContext> result = NewCollection.hashMap();
        List<IBaselineConnection> baselineConnections = mgr.getBaselineConnections(baselineList, monitor);
        for (IBaselineConnection baselineConnection : baselineConnections) {
            result.put(ConnectionUtil.getComponent(baselineConnection), new BaselineContext(baselineConnection));
        }
        return result;
    }
    
    @Override
    public ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException {
        // Falls back to an empty namespace when no baseline in the set belongs to the component
        List<ItemId<IBaseline>> baselineHandles = ItemLists.handlesToIds(snapshot.getBaselines());
        // The component is read from the fetched baselines, not from their handles, so each call
        // fetches every baseline in the set, even when the first one turns out to match.
        Collection<IBaseline> baselines = 
                RepoFetcher.fetchCurrents(repository, baselineHandles, false, monitor).values();
        for (IBaseline next : baselines) {
            ItemId<IComponent> nextComponent = ItemUtil.getComponent(next);
            // The first fetched baseline whose component equals the requested id is used, in the
            // iteration order of the fetched map's values.
            if (nextComponent.equals(component)) {
                return BaselineNamespace.create(repository, next);
            }
        }
        return EmptyNamespace.create(repository, component);
    }
    
    @Override
    public Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException {
        List<IBaselineHandle> baselineHandles = snapshot.getBaselines();
        Set<ItemNamespace> result = NewCollection.hashSet();
        // Unlike getNamespaceFor, namespaces are created straight from the handles without
        // fetching the baselines first; an empty baseline list yields an empty set.
        for (IBaselineHandle next : baselineHandles) {
            result.add(BaselineNamespace.create(repository, next));
        }
        return result;
    }
}
