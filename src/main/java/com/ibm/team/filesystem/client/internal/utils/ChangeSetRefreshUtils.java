/*
 * Finds the local shareables in sandboxes that are touched by change sets, conflicts, logical
 * changes or baselines, and either returns them or passes them to an IFilesystemRefresher. The
 * addition and removal entry points differ only in which state of each change they pick. A
 * VersionableExtractor carries that choice into refreshLocalFor. That method fetches the change
 * sets, refreshes each changed item by id, and adds conflicted items from the affected components.
 * It then fetches the full states it collected so it can also refresh whatever sits at each item's
 * name under its parent (the "evil twin"). The baseline methods refresh whole components instead,
 * and every path splits its work with SubMonitor.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.operations.IFilesystemRefresher;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class ChangeSetRefreshUtils {

    /**
     * Chooses which state of a change drives the refresh. A null result makes refreshLocalFor skip
     * the change entirely: the item is not refreshed by id and is not a twin candidate.
     */
    private static interface VersionableExtractor {
        public IVersionableHandle extract(IChange change);
    }

    /**
     * Find all the local shareables in the given sandboxes that correspond to
     * the given logical changes
     *
     * @param sandboxes
     * @param workspaceConnection the workspace
     * @param requiredElements the changes to check
     * @param monitor
     * @return the shareables that correspond to the changes
     * @throws FileSystemException
     */
    public static Collection<IShareable> refreshLocalForLogicalChanges(IWorkspaceConnection workspaceConnection,
            Set<ISandbox> sandboxes, Collection<ILogicalChange> requiredElements, IProgressMonitor monitor)
            throws TeamRepositoryException, FileSystemException {

        // Work is sized per change and sandbox pair. For example, 2 changes over 3 sandboxes gives
        // 18 ticks, and each pair draws one tick for the item lookup and one for the parent
        // lookup.
        SubMonitor progress = SubMonitor.convert(monitor, 3 * requiredElements.size() * sandboxes.size());
        // A set, because the same shareable can be reached both by item id and by the hinted name,
        // and it should be returned once.
        HashSet<IShareable> result = new HashSet<IShareable>();
        IContextHandle context = workspaceConnection.getContextHandle();
        for (ILogicalChange change : requiredElements) {
            IComponentHandle component = change.component();
            IVersionableHandle item = change.item();
            for (ISandbox sandbox : sandboxes) {
                // Looks up the item by component and item id in this sandbox's context. A null
                // result only means this sandbox has no local copy.
                IShareable shareable = sandbox.findShareable(context, component, item, progress.newChild(1));
                if (shareable != null) {
                    result.add(shareable);
                }
                IShareable parent = sandbox.findShareable(context, component, change.parent(), progress.newChild(1));
                // Without a local parent there is no path to look for the twin under, so the name
                // lookup is skipped for this sandbox.
                if (parent == null) continue;

                // Find the "evil twin" item with the hinted name under the parent
                String name = null;
                List<INameItemPair> hint;
                // The hint depends on the change type: type 32 gets no hint, type 8 uses the new
                // ancestor path hint, and all other types use the current ancestor path hint.
                if (change.isChangeType(32)) {
                    hint = null;
                } else if (change.isChangeType(8)) {
                    hint = change.getNewAncestorPathHint();
                } else {
                    hint = change.getAncestorPathHint();
                }
                // At least two entries are needed, and the last entry's name is taken as the
                // item's name under the parent. For example, a hint ending in an entry named
                // Foo.java makes the lookup at the parent's local path plus Foo.java.
                if (hint != null && hint.size() > 1) {
                    name = hint.get(hint.size() - 1).getName();

                    // The lookup goes by path, not item id, so it finds whatever occupies that
                    // name locally, even if it is a different item from the changed one.
                    shareable = sandbox.findShareable(parent.getLocalPath().append(name),
                            ResourceType.getResourceType(item));

                    if (shareable != null) {
                        result.add(shareable);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rationalize the given {@link IShareable shareables} per sandbox using a
     * {@link RationalizingTree}. The input collection is unchanged.
     *
     * @param shareables
     *            a collection of {@link IShareable}s
     * @return a List of the rationalized {@link IShareable}s
     */
    public static List<IShareable> rationalizeRefreshTree(Collection<IShareable> shareables) {
        // One tree per sandbox, so local paths are only rationalized against other paths from the
        // same sandbox.
        HashMap<ISandbox, RationalizingTree<String, IShareable>> rationalized = new HashMap<ISandbox, RationalizingTree<String, IShareable>>();
        for (IShareable shareable : shareables) {

            RationalizingTree<String, IShareable> tree = rationalized.get(shareable.getSandbox());
            if (tree == null) {
                tree = new RationalizingTree<String, IShareable>();
                rationalized.put(shareable.getSandbox(), tree);
            }

            // Keyed by path segments. The result contains only what the tree returns when
            // iterated.
            tree.put(shareable.getLocalPath().segments(), shareable);
        }

        ArrayList<IShareable> toReturn = new ArrayList<IShareable>(shareables.size());
        // Sandboxes are visited in HashMap order, so the order of groups in the result is
        // unspecified.
        for (RationalizingTree<String, IShareable> tree : rationalized.values()) {
            for (IShareable shareable : tree) {
                toReturn.add(shareable);
            }
        }
        return toReturn;
    }

    /**
     * Refresh all of the shareables which are related to the provided change
     * sets.
     *
     * @param refresher
     * @param affectedAreas
     * @param workspaceConnection the change sets belong to this workspace
     * @param changeSetHandles - the handles of the change sets
     * @param monitor
     * @throws FileSystemException
     */
    public static void refreshLocalForAddition(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
            IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSetHandles, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
        // Uses the workspace's own repository to fetch the change sets and states.
        refreshLocalForAddition(refresher, affectedAreas, workspaceConnection.teamRepository(), workspaceConnection, changeSetHandles, monitor);
    }

    /**
     * Refresh all of the shareables which are related to the provided change
     * sets.
     *
     * @param refresher
     * @param affectedAreas
     * @param repo - the team repo in which the change sets and the workspace version reside
     * @param workspaceConnection
     * @param changeSetHandles - the handles of the change sets
     * @param monitor
     * @throws FileSystemException
     */
    public static void refreshLocalForAddition(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, ITeamRepository repo,
            IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSetHandles, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
        // Addition prefers the after state and falls back to the before state when the after state
        // is null, so a change with only one state still counts.
        refreshLocalFor(
                new VersionableExtractor() {
                    public IVersionableHandle extract(IChange change) {
                        IVersionableHandle refreshState = change.afterState();
                        if (refreshState == null) {
                            refreshState = change.beforeState();
                        }
                        return refreshState;
                    }
                }, repo, workspaceConnection, changeSetHandles, refresher, affectedAreas, monitor);
    }

    /**
     * Refresh all of the shareables which are related to the provided change
     * sets.
     *
     * @param refresher
     * @param affectedAreas
     * @param workspaceConnection
     * @param changeSetHandles
     * @param monitor
     * @throws FileSystemException
     */
    public static void refreshLocalForRemoval(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IWorkspaceConnection workspaceConnection,
            List<? extends IChangeSetHandle> changeSetHandles, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {

        // Removal mirrors addition: it prefers the before state and falls back to the after state.
        refreshLocalFor(
                new VersionableExtractor() {
                    public IVersionableHandle extract(IChange change) {
                        IVersionableHandle refreshState = change.beforeState();
                        if (refreshState == null) {
                            refreshState = change.afterState();
                        }
                        return refreshState;
                    }
                }, workspaceConnection, changeSetHandles, refresher, affectedAreas, monitor);
    }

    /**
     * Common worker method to refresh change sets
     *
     * @param versionableExtractor - method for getting the correct versionable handle to refresh from the given change
     * @param workspaceConnection - the workspace in which change sets occurred and in which to find other internal refresh targets
     * @param changeSetHandles - change sets to refresh
     * @param refresher
     * @param affectedAreas
     * @param monitor
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    private static void refreshLocalFor(VersionableExtractor versionableExtractor,
            IWorkspaceConnection workspaceConnection,
            List<? extends IChangeSetHandle> changeSetHandles,
            IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
            IProgressMonitor monitor) throws TeamRepositoryException,
            FileSystemException {
        // Fetches from the workspace's own repository.
        refreshLocalFor(versionableExtractor, workspaceConnection.teamRepository(), workspaceConnection, changeSetHandles, refresher, affectedAreas, monitor);
    }

    /**
     * Common worker method to refresh change sets
     *
     * @param versionableExtractor - method for getting the correct versionable handle to refresh from the given change
     * @param repo - the team repo in which the change sets and the workspace version reside
     * @param workspaceConnection - the workspace in which change sets occurred and in which to find other internal refresh targets
     * @param changeSetHandles - change sets to refresh
     * @param refresher
     * @param affectedAreas
     * @param monitor
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    private static void refreshLocalFor(VersionableExtractor versionableExtractor,
            ITeamRepository repo,
            IWorkspaceConnection workspaceConnection,
            List<? extends IChangeSetHandle> changeSetHandles,
            IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
            IProgressMonitor monitor) throws TeamRepositoryException,
            FileSystemException {
        // Five equal slices, in order: fetch change sets, per-change lookups, conflicts, fetch
        // full states, and the twin lookups.
        SubMonitor progress = SubMonitor.convert(monitor, 5);

        List<IChangeSet> cses = repo.itemManager().fetchCompleteItems(changeSetHandles, 0, progress.newChild(1));

        // These lists grow in step: entry i of evilTwinCandidates belongs to evilTwinComp entry i.
        // The twin loop later reads the fetched states by the same index, so every add here must
        // add to both lists.
        List<IVersionableHandle> evilTwinCandidates = new LinkedList<IVersionableHandle>();
        List<IComponentHandle> evilTwinComp = new ArrayList<IComponentHandle>();

        Collection<ISandbox> sandboxes = affectedAreas.keySet();
        // SUPPRESS_BEGINTASK keeps the null task name below from replacing the caller's task name;
        // the slice is then split one unit per change set.
        SubMonitor csMonitor = progress.newChild(1, SubMonitor.SUPPRESS_BEGINTASK);
        csMonitor.beginTask(null, cses.size());

        for (IChangeSet cs : cses) {
            SubMonitor changeMonitor = csMonitor.newChild(1);
            changeMonitor.beginTask(null, 2);

            for (IChange change : cs.changes()) {
                // A null state skips the change before anything is recorded, so the parallel lists
                // stay aligned.
                IVersionableHandle refreshState = versionableExtractor.extract(change);
                if (refreshState == null) {
                    continue;
                }
                evilTwinCandidates.add(refreshState);
                // The change set's component is paired with the candidate, because sandbox lookups
                // need a component as well as the item.
                evilTwinComp.add(cs.getComponent());

                // The direct refresh goes by change.item(), the item id, whichever state was
                // extracted.
                Collection<IShareable> shareables = getAllShareablesFor(workspaceConnection.getContextHandle(), cs.getComponent(), change.item(),
                        sandboxes, changeMonitor.newChild(1));
                refresher.addToRefresh(shareables);
            }
        }

        SubMonitor compMonitor = progress.newChild(1);
        // And all the conflicts
        Collection<IComponentHandle> comps = findComponentsIn(affectedAreas, workspaceConnection);
        compMonitor.setWorkRemaining(comps.size());
        for (IComponentHandle comp : comps) {
            SubMonitor conflictMonitor = compMonitor.newChild(1);
            // One conflict report request per component.
            Collection<IItemConflictReport> conflicts = workspaceConnection.conflictReport(comp).conflicts();
            conflictMonitor.setWorkRemaining(conflicts.size());
            for (IItemConflictReport conflict : conflicts) {
                // Only a proposed state becomes a twin candidate, but the conflicted item itself
                // is refreshed by id either way.
                IVersionableHandle after = conflict.getProposedContributorState();
                if (after != null) {
                    evilTwinCandidates.add(after);
                    evilTwinComp.add(conflict.getComponent());
                }
                Collection<IShareable> shareables = getAllShareablesFor(workspaceConnection.getContextHandle(), conflict.getComponent(), conflict.item(),
                        sandboxes, conflictMonitor.newChild(1));
                refresher.addToRefresh(shareables);
            }
        }

        // Gather evil-twins
        List<IVersionable> fullEvilTwinCandidates = SCMPlatform.getWorkspaceManager(repo).versionableManager()
                .fetchCompleteStates(evilTwinCandidates, progress.newChild(1));
        // A null fetched state still gets a null parent and an empty name, so the indexes stay
        // aligned with evilTwinComp and fullEvilTwinCandidates. A null parent makes the loop below
        // skip that candidate.
        ArrayList<IVersionableHandle> evilTwinParents = new ArrayList<IVersionableHandle>(fullEvilTwinCandidates.size());
        ArrayList<String> evilTwinNames = new ArrayList<String>(fullEvilTwinCandidates.size());
        for (IVersionable evilTwinCandidate : fullEvilTwinCandidates) {
            if (evilTwinCandidate != null) {
                evilTwinParents.add(evilTwinCandidate.getParent());
                evilTwinNames.add(evilTwinCandidate.getName());
            } else {
                evilTwinParents.add(null);
                evilTwinNames.add("");
            }
        }
        SubMonitor evilTwinMonitor = progress.newChild(1);
        // One unit per candidate, including candidates that are later skipped.
        evilTwinMonitor.setWorkRemaining(evilTwinCandidates.size());
        for (int i = 0; i < evilTwinCandidates.size(); i++) {
            SubMonitor sandboxMonitor = evilTwinMonitor.newChild(1);
            sandboxMonitor.setWorkRemaining(affectedAreas.size());
            for (ISandbox sb : affectedAreas.keySet()) {
                IVersionableHandle evilTwinParent = evilTwinParents.get(i);
                // Checked per sandbox; the candidate's fetched state had no parent, or no state
                // was fetched for it.
                if (evilTwinParent == null) {
                    continue;
                }
                // The parent is found by item id in this sandbox, using the component recorded
                // with the candidate at the same index.
                IShareable parent = sb.findShareable(workspaceConnection.getContextHandle(), evilTwinComp.get(i),
                        evilTwinParent, evilTwinMonitor.newChild(1));
                if (parent == null) {
                    continue;
                }
                // The twin is found by path: the parent's local path plus the fetched state's
                // name, with the resource type taken from that same state.
                IShareable evilTwin = sb.findShareable(parent.getLocalPath().append(evilTwinNames.get(i)),
                        ResourceType.getResourceType(fullEvilTwinCandidates.get(i)));

                // In a case-insensitive sandbox the file on disk may differ in case from the
                // versionable name. If the disk name differs, for example Readme.txt versus
                // README.txt, the shareable at the disk name is refreshed instead, so the refresh
                // hits the real file.
                if (!sb.isCaseSensitive()) {

                    if (evilTwin.exists(evilTwinMonitor.newChild(1))) {
                        // The cast requires the sandbox to return the internal Shareable class,
                        // which is where the on-disk name is read from.
                        String diskName = ((Shareable) evilTwin).getFileStorage().getActualName();
                        if (!diskName.equals(evilTwin.getLocalPath().getName())) {
                            evilTwin = sb.findShareable(parent.getLocalPath().append(diskName),
                                    ResourceType.getResourceType(fullEvilTwinCandidates.get(i)));
                        }
                    }
                }

                refresher.addToRefresh(evilTwin);
            }
        }
    }

    public static void refreshForBaselineChange(IFilesystemRefresher refresher, Collection<ISandbox> sandboxes,
            IWorkspaceConnection wsConn, List<IBaselineHandle> blHandles, IProgressMonitor progress)
            throws FileSystemException, TeamRepositoryException {
        // Fetches the baselines from the workspace's own repository.
        refreshForBaselineChange(refresher, sandboxes, wsConn, wsConn.teamRepository(), blHandles, progress);
    }

    public static void refreshForBaselineChange(IFilesystemRefresher refresher, Collection<ISandbox> sandboxes,
            IWorkspaceConnection wsConn, ITeamRepository repo, List<IBaselineHandle> blHandles, IProgressMonitor progress)
            throws FileSystemException, TeamRepositoryException {
        // Returns before any fetch or progress setup when there are no baselines.
        if (blHandles.isEmpty()) {
            return;
        }
        SubMonitor monitor = SubMonitor.convert(progress);
        // Two units per baseline: half goes to the bulk fetch and one unit goes to each component
        // refresh. For example, 3 baselines give 6 units, 3 for the fetch and 1 for each refresh.
        monitor.setWorkRemaining(2 * blHandles.size());
        List<IBaseline> baselines = repo.itemManager().fetchCompleteItems(blHandles, 0,
                monitor.newChild(blHandles.size()));

        for (IBaseline bl : baselines) {
            // Refreshes the baseline's whole component across all given sandboxes, not individual
            // items.
            refresher.addToRefresh(sandboxes, wsConn.getContextHandle(), bl.getComponent(), monitor.newChild(1));
        }
    }

    /**
     * Refresh the components of the baselines referenced by the given
     * descriptors, grouped by repository.
     *
     * @param refresher
     * @param sandboxes
     * @param wsConn
     * @param descriptors - descriptors whose connection handles are baselines
     * @param progress
     * @throws FileSystemException
     */
    public static void refreshForBaselineConnectionDescriptorChange(IFilesystemRefresher refresher, Collection<ISandbox> sandboxes,
            IWorkspaceConnection wsConn, List<ConnectionFacade> descriptors, IProgressMonitor progress)
            throws FileSystemException, TeamRepositoryException {

        // Returns before any grouping or progress setup when there are no descriptors.
        if (descriptors.isEmpty()) {
            return;
        }

        SubMonitor monitor = SubMonitor.convert(progress);
        // Each repository group below draws one unit from this budget.
        monitor.setWorkRemaining(descriptors.size() * 2);

        // Partition by repository
        Map<ITeamRepository, List<IBaselineHandle>> baselinesByRepo = new HashMap<ITeamRepository, List<IBaselineHandle>>();
        Iterator<ConnectionFacade> descriptorIterator = descriptors.iterator();
        while (descriptorIterator.hasNext()) {
            ConnectionFacade descriptor = descriptorIterator.next();
            ITeamRepository repo = descriptor.getTeamRepository();
            List<IBaselineHandle> baselines = baselinesByRepo.get(repo);
            if (baselines == null) {
                baselines = new ArrayList<IBaselineHandle>();
            }
            // Requires each descriptor's connection handle to be a baseline handle; any other
            // handle fails the cast.
            baselines.add((IBaselineHandle) descriptor.connectionHandle);
            // The put is repeated for each descriptor, which registers a list only the first time
            // a repository appears.
            baselinesByRepo.put(repo, baselines);
        }

        // Do the lookups in bulk
        Iterator<ITeamRepository> repoKeyIterator = baselinesByRepo.keySet().iterator();
        while (repoKeyIterator.hasNext()) {
            ITeamRepository repo = repoKeyIterator.next();
            List<IBaselineHandle> itemHandles = baselinesByRepo.get(repo);
            // One bulk baseline fetch and refresh per repository, instead of one per descriptor.
            refreshForBaselineChange(refresher, sandboxes, wsConn, repo, itemHandles, monitor.newChild(1));
        }
    }

    /**
     * Collects the components that descriptors in any sandbox name and that the workspace also
     * holds, matched by item id. The map is keyed by item id so repeats across sandboxes collapse
     * to one entry, and the descriptor's handle is kept, with the last match winning. The
     * comparison is a nested scan of descriptors times workspace components.
     */
    private static Collection<IComponentHandle> findComponentsIn(Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IWorkspaceConnection workspaceConnection)
            throws TeamRepositoryException {

        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        List<IComponentHandle> componentHandles = workspaceConnection.getComponents();
        for (Set<ConfigurationFacade> descriptors : affectedAreas.values()) {
            comploop: for (ConfigurationFacade desc : descriptors) {

                for (Iterator<IComponentHandle> iterator = componentHandles.iterator(); iterator.hasNext();) {
                    IComponentHandle componentHandle = iterator.next();
                    if (componentHandle.getItemId().equals(desc.getComponentHandle().getItemId())) {
                        components.put(desc.getComponentHandle().getItemId(), desc.getComponentHandle());
                        // Moves on to the next descriptor after the first matching workspace
                        // component.
                        continue comploop;
                    }
                }

            }
        }
        return components.values();
    }

    private static Collection<IShareable> getAllShareablesFor(IContextHandle ctx, IComponentHandle comp,
            IVersionableHandle versionable, Collection<ISandbox> sandboxes, SubMonitor monitor) throws FileSystemException {

        ArrayList<IShareable> shareables = new ArrayList<IShareable>(sandboxes.size());
        // One unit per sandbox. Sandboxes without a local copy are left out, so the result can be
        // empty.
        monitor= SubMonitor.convert(monitor, sandboxes.size());
        for (ISandbox sb : sandboxes) {
            IShareable shareable = sb.findShareable(ctx, comp, versionable, monitor.newChild(1));
            if (shareable != null) {
                shareables.add(shareable);
            }
        }

        return shareables;
    }

}
