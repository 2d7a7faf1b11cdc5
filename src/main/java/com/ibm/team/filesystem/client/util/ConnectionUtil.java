/*
 * Static helpers that open SCM workspace connections through each repository's SCMPlatform
 * workspace manager and turn SCM handles and infos into ItemId values. The batch methods take a
 * map from repository to workspace handles, call the workspace manager once per repository and
 * concatenate the results, leaving out repositories that report not being logged in. The remaining
 * methods are independent lookups on a connection, configuration or info object, and the class
 * keeps no state between calls. resolvePaths is the most involved: it removes duplicate inputs,
 * asks the configuration for ancestor reports, and pairs each report with a handle by position.
 */
package com.ibm.team.filesystem.client.util;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentInfo;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.IPastComponentInfo;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ConnectionUtil {

    /**
     * Passes the monitor straight to the workspace manager.
     */
    public static IWorkspaceConnection getConnection(
            ITeamRepository repository, IWorkspaceHandle workspace,
            IProgressMonitor mon) throws TeamRepositoryException {
        return SCMPlatform.getWorkspaceManager(repository)
                .getWorkspaceConnection(workspace, mon);
    }

    /**
     * Same as the handle overload, but takes a full IWorkspace.
     */
    public static IWorkspaceConnection getConnection(
            ITeamRepository repository, IWorkspace workspace, IProgressMonitor monitor) throws TeamRepositoryException {
        return SCMPlatform.getWorkspaceManager(repository).getWorkspaceConnection(
                workspace, monitor);
    }

    /**
     * The result can hold fewer connections than the handles requested, because a repository that
     * throws NotLoggedInException adds nothing. Any other TeamRepositoryException stops the whole
     * call.
     */
    public static List<IWorkspaceConnection> getConnections(
            Map<ITeamRepository, List<IWorkspaceHandle>> requests,
            IProgressMonitor monitor)
            throws TeamRepositoryException {
        List<IWorkspaceConnection> connections =
                new ArrayList<IWorkspaceConnection>();

        Iterator i = requests.keySet().iterator();
        while (i.hasNext()) {
            ITeamRepository repo = (ITeamRepository) i.next();

            List<IWorkspaceHandle> wsHandles = requests.get(repo);
            try {
                connections.addAll(SCMPlatform.getWorkspaceManager(repo)
                        .getWorkspaceConnections(wsHandles, monitor));
            }
            catch (NotLoggedInException e) {
                //Skip repositories that are not logged in
            }
        }

        return connections;
    }

    /**
     * Unlike getConnections, this first fetches the workspaces with a permission-aware fetch and
     * builds connections only from the items that fetch retrieved. Handles that were not retrieved
     * get no connection, and no error is raised for them.
     */
    public static List<IWorkspaceConnection> getAccessibleConnections(
            Map<ITeamRepository, List<IWorkspaceHandle>> requests,
            IProgressMonitor monitor)
            throws TeamRepositoryException {
        List<IWorkspaceConnection> connections = new ArrayList<IWorkspaceConnection>();

        Iterator i = requests.keySet().iterator();
        while (i.hasNext()) {
            ITeamRepository repo = (ITeamRepository) i.next();

            List<IWorkspaceHandle> wsHandles = requests.get(repo);
            try {
                IFetchResult permissionAwareResults =
                        repo.itemManager().fetchCompleteItemsPermissionAware(wsHandles, 0, monitor);
                connections.addAll(SCMPlatform.getWorkspaceManager(repo)
                                              .getWorkspaceConnections(permissionAwareResults.getRetrievedItems(),
                                                                       monitor));
            }
            catch (NotLoggedInException e) {
                // Skip repositories that are not logged in
            }
        }

        return connections;
    }

    /**
     * Compares ItemId values, so the result depends on ItemId equality and not on the handle
     * objects the connection returns.
     */
    public static boolean hasComponent(IWorkspaceConnection stream,
            ItemId<IComponent> targetComponent) throws TeamRepositoryException {
        boolean hasComponent = false;
        List<IComponentHandle> components = stream.getComponents();
        List<ItemId<IComponent>> componentIds = ItemLists.handlesToIds(components);
        if(componentIds.contains(targetComponent)) {
            hasComponent = true;
        }
        return hasComponent;
    }

    public static List<ItemId<IChangeSet>> getActiveChangeSets(IWorkspaceConnection wc, ItemId<IComponent> component) {
        return ItemLists.handlesToIds(wc.activeChangeSets((IComponentHandle)component.toHandle()));
    }

    /**
     * Asks the current component info first. Only a ComponentNotInWorkspaceException falls back to
     * the past component infos, and every other exception is rethrown. Example: a component no
     * longer in the workspace whose past info reports 3 returns 3; one found in neither place
     * returns 0.
     */
    public static long getNumBasisInHistory(IWorkspaceConnection connection,
            ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try {
            ICurrentComponentInfo info =
                connection.getComponentInfo((IComponentHandle) component.toHandle());
            return info.numBasisInHistory();
        }
        catch (TeamRepositoryException e) {
            if (e instanceof ComponentNotInWorkspaceException) {
                monitor.worked(10);
                List<IPastComponentInfo> pastComponentInfos =
                    connection.getPastComponentInfos(progress.newChild(50));
                for(IPastComponentInfo next : pastComponentInfos) {
                    ItemId<IComponent> nextComponent = new ItemId<IComponent>(next.component());
                    if(nextComponent.equals(component)) {
                        return next.numBasisInHistory();
                    }
                }
                // No past entry names this component.
                return 0;
            }
            throw e;
        }
    }

    public static IConfiguration getConfiguration(IWorkspaceConnection wc, ItemId<IComponent> component) throws TeamRepositoryException {
        return wc.configuration((IComponentHandle) component.toHandle());
    }

    public static ItemId<IComponent> getComponent(IBaselineConnection baseline) {
        return new ItemId<IComponent>(baseline.getComponent());
    }

    /**
     * Returns a null contributor ItemId instead of null when there is no owner, so the caller
     * always gets an ItemId.
     */
    public static ItemId getOwner(IWorkspaceConnection workspace) {
        IAuditableHandle handle = workspace.getOwner();
        if (handle == null) {
            return ItemId.getNullItem(IContributor.ITEM_TYPE);
        } else {
            return new ItemId(handle);
        }
    }
    
    public static List<ItemId<IComponent>> getComponents(IFlowNodeConnection connection) throws TeamRepositoryException {
    	List<IComponentHandle> components = connection.getComponents();
    	return ItemLists.handlesToIds(components);
    }

    /**
     * A component with no basis gives the null baseline ItemId instead of null.
     */
    public static ItemId<IBaseline> getBaseline(IComponentInfo info) {
        IBaselineHandle bh = info.basis();
        if ( bh == null ) {
            return ItemId.getNullItem(IBaseline.ITEM_TYPE);
        }
        return new ItemId<IBaseline>(info.basis());
    }
    
    public static ItemId<IComponent> getComponent(IChangeHistory history) {
        return ItemUtil.getComponent(history.getComponent());
    }

    public static ItemId<IChangeSet> getChangeSet(IChangeHistoryEntryChange chg) {
        return new ItemId<IChangeSet>(chg.changeSet());
    }

    /**
     * Collapses duplicate inputs into a set before the lookup, so the map has one entry per
     * distinct versionable. Example: inputs [a, b, a] become handles [a, b], reports [ra, rb] come
     * back, and the result is {a→path(ra), b→path(rb)}.
     */
    public static Map<ItemId<IVersionable>, VersionablePath> resolvePaths(IConfiguration config, Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {

        Map<ItemId<IVersionable>, VersionablePath> result = new HashMap<ItemId<IVersionable>, VersionablePath>();
        // Every path in the result is tagged with the component of this configuration.
        ItemId<IComponent> component = ItemUtil.getComponent(config.component());

        //create unique list of items to lookup
        Set<ItemId<IVersionable>> uniqueVersionables = CollectionUtil.asSet(versionables);
        // The order of this list must match the order of the reports returned below, because the
        // loop pairs them by position.
        List<IVersionableHandle> itemHandles = ItemLists.idsToHandles(uniqueVersionables);
        try {
            //do the lookup
            List<IAncestorReport> ancestorReports = config.determineAncestorsInHistory(itemHandles, monitor);
            
            //collect results
            Iterator<IVersionableHandle> nextVersionable = itemHandles.iterator();
            // The loop is driven by the reports, and the handle iterator advances once per report.
            for (IAncestorReport nextReport : ancestorReports) {
                VersionablePath nextPath = VersionablePath.create(nextReport, component);
                ItemId<IVersionable> nextId = ItemId.create(nextVersionable.next());
                result.put(nextId, nextPath);
            }
        } catch (ItemNotFoundException e) {
            //Items not found: give each an empty path
            for(ItemId<IVersionable> next: versionables) {
                // On ItemNotFoundException every original input, including duplicates that
                // overwrite the same key, gets an empty path tied to this component.
                result.put(next, VersionablePath.create(Collections.EMPTY_LIST, SiloedItemId.create(next, component), false, false));
            }
        }
        
        return result;
    }

    /**
     * Delegates to the handle overload, using the locator's repository and its handle cast to a
     * workspace handle.
     */
    public static IWorkspaceConnection getConnection(ItemLocator<IWorkspace> locator,IProgressMonitor monitor) throws TeamRepositoryException {
        return getConnection(locator.getRepository(), (IWorkspaceHandle) locator.toHandle(), monitor);
    }

}
