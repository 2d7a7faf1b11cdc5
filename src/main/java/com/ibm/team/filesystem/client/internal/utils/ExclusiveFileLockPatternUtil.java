/*
 * Works out which files in local sandboxes should be read-only under a stream's exclusive-lock
 * file patterns, and which repository locks the logged-in user holds, still needs, or shares with
 * others. getDefaultFlowConnection resolves a workspace's default deliver target, and
 * getPatternsToMatch turns that target's comma-separated patterns into matchers. The lock queries
 * search the target stream and return single-entry maps that pair a stream lock report with its
 * connection. updateComponentLocks, getLocksHeldByOtherUsers and getLocksToAcquire filter those
 * maps, which then go to acquireLocks/releaseLocks or to refreshFileAttributes, which toggles
 * write permission on matching files. All members are static, and most lookups return null instead
 * of throwing when no default flow can be resolved.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.operations.LockOperation;
import com.ibm.team.filesystem.client.internal.operations.UnlockOperation;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOp;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockPageFetchDescriptor;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult2;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.dto.impl.ComponentReport;
import com.ibm.team.scm.common.internal.util.LockSearchUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Utility class providing methods that indicate which resources are under exclusive Write locks
 */
public class ExclusiveFileLockPatternUtil {

    /**
     * Separator between the patterns stored on the deliver target, as split in getPatternsToMatch.
     */
    public static final String patternDelimiter = ","; //$NON-NLS-1$

    /**
     * Helper method to return the default deliver flow connection for the specified workspace connection
     * @param workspaceConnection the specified workspace connection
     * @param progress a monitor that reports progress
     * @return the default deliver flow connection for the specified workspace connection or null
     * 			if there is no default flow
     * @throws TeamRepositoryException
     */
    public static IWorkspaceConnection getDefaultFlowConnection(IWorkspaceConnection workspaceConnection, IProgressMonitor progress) throws TeamRepositoryException {
        IFlowTable flowTable = workspaceConnection.getFlowTable();
        // A workspace with no default deliver flow yields null here, and every caller below treats
        // that null as "nothing to do".
        IFlowEntry flowEntry = flowTable.getDefaultDeliverFlow();
        if (flowEntry == null) {
            return null;
        }
        // By default the target lives in the same repository as the workspace. When the flow entry
        // carries a remote repository URI, the repository for that URI is looked up and used
        // instead.
        ITeamRepository targetRepo = workspaceConnection.teamRepository();
        String targetRepoUri = flowEntry.getRemoteRepositoryURI();
        if (targetRepoUri != null) {
            targetRepo = TeamPlatform.getTeamRepositoryService().getTeamRepository(targetRepoUri);
        }
        IFlowNodeHandle flowNodeHandle = flowEntry.getFlowNode();
        // The flow node is cast to a workspace handle, so the target is opened as a workspace or
        // stream connection in the chosen repository. The progress monitor is passed straight
        // through.
        IWorkspaceConnection flowConnection = SCMPlatform.getWorkspaceManager(targetRepo).getWorkspaceConnection((IWorkspaceHandle) flowNodeHandle, progress);
        return flowConnection;
    }

    /**
     * Helper method to return a list of <code>StringMatcher</code> to be used to determine which
     * resources are under exclusive Write locks
     *
     * @param connection The specified repository connection
     * @param progress a monitor that reports progress
     * @return a list of file/folder patterns to be matched
     */
    public static List<StringMatcher> getPatternsToMatch(IConnection connection, IProgressMonitor progress) {
        // Stays empty when a workspace has no resolvable target or no patterns, so callers can
        // test size() == 0 to skip pattern work.
        List<StringMatcher> matchers = new ArrayList<StringMatcher>();
        if (connection instanceof IWorkspaceConnection) {
            IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) connection;
            IWorkspaceConnection flowConnection = null;
            // A failure to resolve the deliver target is swallowed and treated the same as having
            // no target, giving an empty matcher list.
            try {
                flowConnection = getDefaultFlowConnection(workspaceConnection, progress);
            } catch (TeamRepositoryException e1) {
            }
            if (flowConnection != null) {
                String patterns = flowConnection.getExclusiveFileLockPatterns();
                // Null and empty pattern strings both mean the target defines no exclusive-lock
                // patterns, so an empty list is returned.
                if (patterns != null && patterns.length() > 0) {
                    // Each segment is trimmed before it is compiled. For example "*.doc, *.xls"
                    // becomes the matchers "*.doc" and "*.xls". Java's split drops trailing empty
                    // segments, so "*.doc," yields a single matcher.
                    for (String pattern : patterns.split(patternDelimiter)) {
                        StringMatcher matcher = new StringMatcher(pattern.trim(), true, false);
                        matchers.add(matcher);
                    }
                    return matchers;
                }
            }
        } else {
            // A connection that is not a workspace connection gets one wildcard matcher, so every
            // file name matches.
            StringMatcher matcher = new StringMatcher("*", true, false); //$NON-NLS-1$
            matchers.add(matcher);
        }
        return matchers;
    }

    /**
     * Makes the specified shareable read-only if its file name matches the exclusive Write locks matchers.
     *
     * @param shareable The specified shareable
     * @param matchers a list of file patterns that represent exclusive Write locks
     * @throws FileSystemException
     */
    public static void makeFileReadOnly(IShareable shareable, List<StringMatcher> matchers) throws FileSystemException {
        // The shareable is adapted to a java.io.File, and the shared private helper does the
        // pattern check and attribute change.
        File file = shareable.getAdapter(File.class);
        makeFileReadOnly(file, matchers, true);
    }

    /**
     * Makes the specified shareable read-write if its file name matches the exclusive Write locks matchers.
     *
     * @param shareable The specified shareable
     * @param matchers a list of file patterns that represent exclusive Write locks
     * @throws FileSystemException
     */
    public static void makeFileWriteable(IShareable shareable, List<StringMatcher> matchers) throws FileSystemException {
        File file = shareable.getAdapter(File.class);
        makeFileReadOnly(file, matchers, false);
    }

    /**
     * Changes only existing regular files whose name matches at least one matcher. Directories,
     * missing files and non-matching names are left untouched.
     */
    private static void makeFileReadOnly(File file, List<StringMatcher> matchers, boolean readonly) throws FileSystemException {
        if (patternMatches(file, matchers)) {
            if (readonly) {
                // Passing ownerOnly=false clears the write permission for every user, not just the
                // owner.
                file.setWritable(false, false);
            } else {
                // The single-argument form grants write permission to the owner only, so making a
                // file writeable does not restore write access for other users.
                file.setWritable(true);
            }
        }
    }

    private static boolean patternMatches(File file, List<StringMatcher> matchers) {
        // Only the last path element, the file name, is matched, never the full path.
        if(file.exists() && !file.isDirectory()) {
            return patternMatches(file.getName(), matchers);
        }
        return false;
    }

    /**
     * Returns true on the first matcher that accepts the name and false for an empty matcher list,
     * so an empty list disables all read-only handling.
     */
    private static boolean patternMatches(String fileName, List<StringMatcher> matchers) {
        boolean match = false;
        for (StringMatcher matcher : matchers) {
            if (matcher.match(fileName)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Removes the existence of locks of the specified change sets from component locks
     *
     * @param componentLocks the component locks where the locks of specified change sets exist
     * @param repository the team repository connection
     * @param outgoingChangeSetHandles the specified change sets whose locks should be removed
     * @param subMonitor a monitor that reports progress
     * @return a list of component lock reports after lock entries removed
     * @throws TeamRepositoryException
     */
    public static List<IComponentLockReport> updateComponentLocks(List<IComponentLockReport> componentLocks, ITeamRepository repository, List<IChangeSetHandle> outgoingChangeSetHandles, SubMonitor subMonitor) throws TeamRepositoryException {
        // The handles are resolved to full change sets because the versionables each set touches
        // are needed.
        IItemManager itemManager = repository.itemManager();
        List<IChangeSet> outgoingChangeSets = null;
        try {
            // A fetch failure is swallowed, leaves the list null, and the input locks are returned
            // unchanged below.
            outgoingChangeSets = itemManager.fetchCompleteItems(outgoingChangeSetHandles, 0, subMonitor);
        } catch (TeamRepositoryException e) {
        }
        if (outgoingChangeSets == null) {
            return componentLocks;
        }
        // Groups the item ids of every changed versionable by the component of its change set. The
        // same versionable can be listed twice if several change sets touch it, which only costs
        // extra entries for contains().
        Map<UUID, List<UUID>> compToOutgoingVersionables = new HashMap<UUID, List<UUID>>();
        for (IChangeSet outgoingChangeSet : outgoingChangeSets) {
            for (IChange change : outgoingChangeSet.changes()) {
                UUID compId = outgoingChangeSet.getComponent().getItemId();
                List<UUID> outgoingVersionables = compToOutgoingVersionables.get(compId);
                if (outgoingVersionables == null) {
                    outgoingVersionables = new ArrayList<UUID>(outgoingChangeSet.changes().size());
                    compToOutgoingVersionables.put(compId, outgoingVersionables);
                }
                outgoingVersionables.add(change.item().getItemId());
            }
        }

        // Rebuilds each component report with only the locks that are not on an outgoing
        // versionable. For example, if component A has locks on v1 and v2 and an outgoing change
        // set modifies v1 in A, the new report for A holds only v2.
        List<IComponentLockReport> updatedComponentLockReports = new ArrayList<IComponentLockReport>();
        for (IComponentLockReport componentLockReport : componentLocks) {
            List<UUID> outgoingCompVersionables = compToOutgoingVersionables.get(componentLockReport.getComponent().getItemId());
            List<IVersionableLock> updatedVersionableLocks = new ArrayList<IVersionableLock>();
            for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                // Components with no outgoing changes keep all their locks.
                if (outgoingCompVersionables == null || !(outgoingCompVersionables.contains(versionableLock.getVersionable().getItemId()))) {
                    updatedVersionableLocks.add(versionableLock);
                }
            }
            // A component whose locks were all removed is dropped from the result entirely, so the
            // returned list can be shorter than the input.
            if (updatedVersionableLocks.size() > 0) {
                updatedComponentLockReports.add(new ComponentReport(componentLockReport.getComponent(), updatedVersionableLocks));
            }
        }
        return updatedComponentLockReports;
    }

    /**
     * Removes the existence of locks of the outgoing change sets (found out by comparing the given flow connection with its delivery target) from locks
     *
     * @param workspaceConnection the specified flow connection whose given locks should be removed
     * @param lockReport the locks to be examined
     * @param monitor a monitor that reports progress
     * @return the locks after removal of existence of the outgoing change sets
     * @throws TeamRepositoryException
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> updateComponentLocks(IWorkspaceConnection workspaceConnection,
            Map<IStreamLockReport, IWorkspaceConnection> lockReport, SubMonitor monitor) throws TeamRepositoryException {
        // An empty report has nothing to filter and is returned as given.
        if (lockReport.size() == 0) {
            return lockReport;
        }
        IStreamLockReport streamLockReport = lockReport.keySet().iterator().next(); // There can be no more than 1 entry after getLocksHeldByUser();
        // The connection paired with the report is the stream the locks were found in. It becomes
        // the key's workspace in the rebuilt report at the end.
        IWorkspaceConnection targetWorkspaceConnection = lockReport.values().iterator().next();

        // Keying by item id removes duplicate component handles that refer to the same component.
        Map<UUID, IComponentHandle> componentHandles = new HashMap<UUID, IComponentHandle>();
        for (IComponentLockReport componentLockReport : streamLockReport.getComponentLocks()) {
            componentHandles.put(componentLockReport.getComponent().getItemId(), componentLockReport.getComponent());
        }

        if (componentHandles.size() == 0) {
            return lockReport;
        }

        // targetConnections caches one opened connection per deliver target id, so a target shared
        // by several components is opened only once. componentTargetConnections then groups
        // components by that cached connection.
        Map<UUID, IWorkspaceConnection> targetConnections = new HashMap<UUID, IWorkspaceConnection>();
        Map<IWorkspaceConnection, List<IComponentHandle>> componentTargetConnections = new HashMap<IWorkspaceConnection, List<IComponentHandle>>();
        for (IComponentHandle componentHandle : componentHandles.values()) {
            // A component-specific deliver flow takes precedence. Otherwise the workspace's
            // current deliver flow for all components is used, and components with neither are
            // left out of the comparison.
            IFlowEntry flowEntry = workspaceConnection.getFlowTable().getCurrentDeliverFlow(componentHandle);
            if (flowEntry == null) {
                flowEntry = workspaceConnection.getFlowTable().getCurrentDeliverFlow();
            }
            if (flowEntry != null) {
                IWorkspaceHandle deliverFlowHandle = (IWorkspaceHandle) flowEntry.getFlowNode();
                IWorkspaceConnection targetConnection = targetConnections.get(deliverFlowHandle.getItemId());
                if (targetConnection == null) {
                    String remoteRepoUri = flowEntry.getRemoteRepositoryURI();
                    ITeamRepository componentTargetRepo = remoteRepoUri != null ? TeamPlatform.getTeamRepositoryService().getTeamRepository(remoteRepoUri) : workspaceConnection.teamRepository();
                    // Opening a target consumes one tick of the monitor, and only on a cache miss.
                    IWorkspaceConnection componentTargetConnection = SCMPlatform.getWorkspaceManager(componentTargetRepo).getWorkspaceConnection(deliverFlowHandle, monitor.newChild(1));
                    targetConnections.put(deliverFlowHandle.getItemId(), componentTargetConnection);
                    targetConnection = componentTargetConnection;
                }
                // Because the same cached connection object is reused, every component flowing to
                // one target lands in the same list.
                List<IComponentHandle> targetComponentHandles = componentTargetConnections.get(targetConnection);
                if (targetComponentHandles == null) {
                    targetComponentHandles = new ArrayList<IComponentHandle>();
                    componentTargetConnections.put(targetConnection, targetComponentHandles);
                }
                targetComponentHandles.add(componentHandle);
            }
        }

        List<IChangeSetHandle> outgoingChangeSetHandles = new ArrayList<IChangeSetHandle>();
        List<IComponentHandle> workspaceComponentHandles = workspaceConnection.getComponents();
        for (Entry<IWorkspaceConnection, List<IComponentHandle>> entry : componentTargetConnections.entrySet()) {
            // for each delivery target, compare only the components delivering to it
            List<IComponentHandle> toExclude = new ArrayList<IComponentHandle>(workspaceComponentHandles);
            // Builds the exclusion list as every workspace component except those delivering to
            // this target. For example, with workspace components A, B, C and this target
            // receiving A and C, toExclude ends as [B]. The labelled continue moves on to the next
            // component as soon as its match is removed.
            nextString: for (IComponentHandle componentHandle : entry.getValue()) {
                for(Iterator<IComponentHandle> iterator = toExclude.iterator(); iterator.hasNext();){
                    IComponentHandle componentToMatch = iterator.next();
                    if (componentToMatch.getItemId().equals(componentHandle.getItemId())) {
                        iterator.remove();
                        continue nextString;
                    }
                }
            }
            // Sizes are equal only when none of this target's components is in the workspace
            // component list. In that case there is nothing to compare, and the server call is
            // skipped.
            if (workspaceComponentHandles.size() != toExclude.size()) {
                // Compares the workspace with this target while excluding the other components.
                // The outgoing change sets are those in the workspace that the target does not yet
                // have.
                IChangeHistorySyncReport syncReport = workspaceConnection.compareTo(entry.getKey(), 0, toExclude, monitor.newChild(5));
                outgoingChangeSetHandles.addAll(syncReport.outgoingChangeSets());
            }
        }
        // Without outgoing change sets no lock would be removed, so the original map is returned
        // unchanged.
        if (outgoingChangeSetHandles.size() == 0) {
            return lockReport;
        }
        // The components' lock list is copied before filtering. The list overload then removes
        // locks on versionables touched by the outgoing change sets.
        List<IComponentLockReport> componentLocks = ExclusiveFileLockPatternUtil.updateComponentLocks(
                new ArrayList<IComponentLockReport>(streamLockReport.getComponentLocks()),
                workspaceConnection.teamRepository(),
                outgoingChangeSetHandles,
                monitor.newChild(10));
        // Unlike the early returns above, which give back the input, null here means every lock
        // was on outgoing work and none remain.
        if (componentLocks.size() == 0) {
            return null;
        }
        Map<IStreamLockReport, IWorkspaceConnection> updatedLockReport = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // The surviving locks are wrapped in a new stream report for the same target stream and
        // paired with the same connection as the input.
        updatedLockReport.put(IStreamLockReport.FACTORY.createInstance(targetWorkspaceConnection.getResolvedWorkspace(), componentLocks), targetWorkspaceConnection);
        return updatedLockReport;
    }

    /**
     * Change the read-only attribute of the given files and folders under the specified configurations according to the specified patterns.
     *
     * @param affectedConfigurations the configurations whose files and folders are refreshed.
     * @param workspaceToDeliveredChangeSets if the configurations are changed by deliveries we refresh all the files in the change sets.
     *       Copying the file to the copy file area will have no effect because the update has already placed the file in the copy file area.
     * @param workspaceComponentOps if the configurations have change because of component operations (like new, delete or set active effects)
     *        we will copy any file that has changed since it was last copied
     * @param readonly
     * @param progress a monitor that reports progress
     * @throws TeamRepositoryException
     */
    public static void refreshFileAttributes(Collection<ConfigurationFacade> affectedConfigurations,
            Map<IWorkspaceConnection, List<IChangeSet>> workspaceToDeliveredChangeSets,
            Map<IWorkspaceConnection, List<IComponentOp>> workspaceComponentOps, boolean readonly, SubMonitor progress)
            throws TeamRepositoryException {
        // The collection is cast to a Set, so callers must pass a Set. Configurations with no copy
        // file area produce no sandbox, and the method returns early when none remain.
        Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = getCopyFileAreasAffected((Set<ConfigurationFacade>) affectedConfigurations, progress.newChild(1));
        if (affectedAreas == null || affectedAreas.size() == 0) {
            return;
        }
        // Caches matchers per workspace connection so the component-op pass and the delivery pass
        // do not fetch patterns twice. An empty matcher list is not cached, so it is looked up
        // again in the second pass.
        Map<IWorkspaceConnection, List<StringMatcher>> workspaceFileMatchers = new HashMap<IWorkspaceConnection, List<StringMatcher>>();
        if (workspaceComponentOps.size() > 0) {
            for (Entry<IWorkspaceConnection, List<IComponentOp>> entry : workspaceComponentOps.entrySet()) {
                ISandbox sandbox = getSandbox(affectedAreas, entry.getKey(), progress);
                if (sandbox == null) {
                    continue;
                }
                List<StringMatcher> matchers = workspaceFileMatchers.get(entry.getKey());
                if (matchers == null) {
                    matchers = getPatternsToMatch(entry.getKey(), progress);
                    // A workspace with no exclusive-lock patterns needs no attribute changes, so
                    // its ops are skipped.
                    if (matchers.size() == 0) {
                        continue;
                    }
                    workspaceFileMatchers.put(entry.getKey(), matchers);
                }
                // Shares are fetched once per workspace and scanned for each component op.
                IShare[] shares = sandbox.allShares(progress);
                for (IComponentOp componentOp : entry.getValue()) {
                    // Only component additions and replacements put new content on disk. Other
                    // component ops are ignored here.
                    if (!(componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) && !(componentOp instanceof IFlowNodeConnection.IComponentReplacementOp)) {
                        continue;
                    }
                    // looking for a specific component being added: O(n^2) but expected to be few shares and few components
                    for (IShare share : shares) {
                        ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                        if (sharingDescriptor != null) {
                            if (sharingDescriptor.getComponent().getItemId().equals(componentOp.getComponent().getItemId())) {
                                // Every file under the share root of the added or replaced
                                // component is walked recursively, and each name is matched
                                // against the patterns.
                                ExclusiveFileLockPatternUtil.refreshFileAttributes(new File(share.getFullPath().toString()), matchers, readonly);
                            }
                        }
                    }
                }
            }
        }
        // Deliveries refresh only the files named by the delivered change sets, not whole shares.
        if (workspaceToDeliveredChangeSets.size() > 0) {
            for (Entry<IWorkspaceConnection, List<IChangeSet>> entry : workspaceToDeliveredChangeSets.entrySet()) {
                ISandbox sandbox = getSandbox(affectedAreas, entry.getKey(), progress);
                if (sandbox == null) {
                    continue;
                }
                List<StringMatcher> matchers = workspaceFileMatchers.get(entry.getKey());
                if (matchers == null) {
                    matchers = getPatternsToMatch(entry.getKey(), progress);
                    if (matchers.size() == 0) {
                        continue;
                    }
                    workspaceFileMatchers.put(entry.getKey(), matchers);
                }
                // The change-set overload also skips versionables the user still holds a lock on.
                ExclusiveFileLockPatternUtil.refreshFileAttributes(sandbox, entry.getKey(), entry.getValue(), matchers, readonly, progress);
            }
        }
    }

    /**
     * Return the sandbox associated with the specified workspace connection.
     *
     * @param affectedAreas The specified sandbox and configuration.
     * @param workspaceConnection The specified workspace connection.
     * @param progress a monitor that reports progress
     * @return the sandbox associated with the specified workspace connection.
     * @throws TeamRepositoryException
     */
    public static ISandbox getSandbox(Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IWorkspaceConnection workspaceConnection, SubMonitor progress) throws TeamRepositoryException {
        // Scans every sandbox and configuration without stopping early, so when several sandboxes
        // load the same workspace, the last match found wins. Null means the workspace is loaded
        // in none of them.
        ISandbox sandbox = null;
        for (ISandbox sb : affectedAreas.keySet()) {
            for (ConfigurationFacade configFacade : affectedAreas.get(sb)) {
                // Each configuration resolves its connection using one tick of the caller's
                // monitor.
                IWorkspaceConnection connection = configFacade.getWorkspaceConnection(progress.newChild(1));
                if (connection != null && connection.equals(workspaceConnection)) {
                    sandbox = sb;
                }
            }
        }
        return sandbox;
    }

    /**
     * Refresh read-only attribute of the given file and its children according to the specified patterns.
     *
     * @param file the file to be examined
     * @param matchers file/folder matching patterns.
     * @param readonly read-only or not
     * @throws FileSystemException
     */
    public static void refreshFileAttributes(File file, List<StringMatcher> matchers,  boolean readonly) throws FileSystemException {
        // A path that no longer exists is ignored rather than treated as an error.
        if (!file.exists()) {
            return;
        }
        // Directories are descended into depth-first, and the write permission of directories
        // themselves is never changed.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                refreshFileAttributes(child, matchers, readonly);
            }
        } else {
            // Regular files go through the same pattern check as the shareable methods.
            makeFileReadOnly(file, matchers, readonly);
        }
        return;
    }

    /**
     * @param sandbox sandbox
     * @param connection repository connection
     * @param changeSets list of change sets
     * @param matchers file/folder matching patterns.
     * @param readonly read-only or not
     * @param progress a monitor that reports progress
     * @throws TeamRepositoryException
     */
    public static void refreshFileAttributes(ISandbox sandbox, IConnection connection, List<IChangeSet> changeSets,
            List<StringMatcher> matchers, boolean readonly, SubMonitor progress) throws TeamRepositoryException {
        // Only workspace connections have lock data to consult, so anything else is a no-op.
        if (!(connection instanceof IWorkspaceConnection)) {
            return;
        }
        IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) connection;
        // Locks already held by the user are gathered first, keyed by component id, so their files
        // can be left in their current state.
        Map<UUID, Set<UUID>> componentToVersionableLocks = getLocksHeldByUser(workspaceConnection, progress.newChild(10));

        // Records versionables already handled, so a file changed by several change sets is looked
        // up and updated only once.
        List<UUID> processedVersionables = new ArrayList<UUID>();
        for (IChangeSet changeSet : changeSets) {
            // The lock set is per component. A versionable counts as locked only if the lock is
            // recorded under the same component as the change set.
            Set<UUID> versionableLocks = componentToVersionableLocks.get(changeSet.getComponent().getItemId());
            for (IChange change : changeSet.changes()) {
                UUID versionableId = change.item().getItemId();
                if (!processedVersionables.contains(versionableId)) {
                    // Files the user holds a lock on are skipped, and only unlocked files have
                    // their write permission changed.
                    if (versionableLocks == null || !versionableLocks.contains(versionableId)) {
                    	processedVersionables.add(versionableId);
	                    // Locating the file on disk costs one progress tick, and a null result
	                    // means the item is not loaded in this sandbox.
	                    IShareable shareable = sandbox.findShareable(workspaceConnection.getContextHandle(), changeSet.getComponent(), change.item(), progress.newChild(1));
	                    if (shareable != null) {
	                        if (readonly) {
	                            makeFileReadOnly(shareable, matchers);
	                        } else {
	                            makeFileWriteable(shareable, matchers);
	                        }
	                    }
                	}
                }
            }
        }
    }

    /**
     * Helper method to return the exclusive locks currently held by the current user
     *
     * @param connection the specified repository connection
     * @param monitor a monitor that reports progress
     * @return the exclusive locks currently held by the current user
     * @throws TeamRepositoryException
     */
    public static Map<UUID, Set<UUID>> getLocksHeldByUser(IConnection connection, IProgressMonitor monitor) throws TeamRepositoryException {
        // Maps component item id to the item ids of versionables locked in it. The map is returned
        // empty for non-workspace connections and when there is no default outgoing flow.
        Map<UUID, Set<UUID>> componentToVersionableLocks = new HashMap<UUID, Set<UUID>>();
        if (connection instanceof IWorkspaceConnection) {
            IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) connection;

            // The stream to search comes from the default outgoing collaboration descriptor, whose
            // connection handle is treated as a workspace handle.
            ConnectionDescriptor defaultCollaboration = FlowTableUtil.getDefaultOutgoingCollaborationDescriptor(workspaceConnection);
            if (defaultCollaboration == null) {
                return componentToVersionableLocks;
            }
            IWorkspaceHandle defaultFlowHandle = (IWorkspaceHandle) defaultCollaboration.connectionHandle;

            IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(workspaceConnection.teamRepository());
            // The search is limited to that single stream and to locks owned by the logged-in
            // contributor.
            ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
            criteria.getStreams().add(defaultFlowHandle);
            criteria.setContributor(workspaceConnection.teamRepository().loggedInContributor());
            SubMonitor progress = SubMonitor.convert(monitor);
            // Results are paged 2048 entries at a time. The loop ends when the server returns no
            // next-page descriptor.
            ILockPageFetchDescriptor pageDescriptor = ILockPageFetchDescriptor.FACTORY.maxEntries(2048);
            while (pageDescriptor != null) {
                // Resetting the remaining work before each page keeps the monitor from running out
                // however many pages arrive. Each page consumes a third of what is left.
                progress.setWorkRemaining(3);
                ILockSearchResult2 searchResult = manager.searchLocks(criteria, pageDescriptor, progress.newChild(1));
                // The next-page descriptor is read before the reports are processed. The current
                // page's reports are still merged below.
                pageDescriptor = searchResult.getNextFetchDescriptor();
                for (IStreamLockReport lockReport : searchResult.getReports()) {
                    for (IComponentLockReport componentLockReport : lockReport.getComponentLocks()) {
                        // Locks from all pages and reports are merged into one set per component,
                        // so duplicates collapse.
                        Set<UUID> versionableLocks = componentToVersionableLocks.get(componentLockReport.getComponent().getItemId());
                        if (versionableLocks == null) {
                            versionableLocks = new HashSet<UUID>();
                            componentToVersionableLocks.put(componentLockReport.getComponent().getItemId(), versionableLocks);
                        }
                        for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                            versionableLocks.add(versionableLock.getVersionable().getItemId());
                        }
                    }
                }
            }
            progress.done();
            return componentToVersionableLocks;
        }
        return componentToVersionableLocks;
    }

    public static final Map<ISandbox, Set<ConfigurationFacade>> getCopyFileAreasAffected(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress) throws FileSystemException {
        // Each copy file area is wrapped in a new Sandbox, so grouping several configurations
        // under one key relies on Sandbox equality and hashing.
        Map<ISandbox, Set<ConfigurationFacade>> result = new HashMap<ISandbox, Set<ConfigurationFacade>>();
        // The monitor is sized to one tick per configuration, consumed by each copy-file-area
        // lookup.
        SubMonitor monitor = SubMonitor.convert(progress, affectedConfigurations.size());
        ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
        for (ConfigurationFacade configuration : affectedConfigurations) {
            Collection<ICopyFileArea> copyFileAreas = copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1));
            for (ICopyFileArea cfa : copyFileAreas) {
                ISandbox sandbox = new Sandbox(cfa);
                Set configurations = (Set) result.get(sandbox);
                if (configurations == null) {
                    configurations = new HashSet();
                    result.put(sandbox, configurations);
                }
                // A configuration loaded in several copy file areas is added under each of their
                // sandboxes.
                configurations.add(configuration);
            }
        }

        return result;
    }

    /**
     * Searches the locks on the given versionables held by any user in the given stream.
     */
    private static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByUsers(
        IWorkspaceConnection streamConnection, Map<UUID, IVersionableHandle> versionableHandles, SubMonitor progress) throws TeamRepositoryException {
        // A null contributor leaves the search unfiltered, so locks held by any user are returned.
        return getLocksHeldByUser(streamConnection, versionableHandles, null, progress);
    }

    /**
     * Searches the locks on the given versionables in the given stream, in batches of 512 versionables,
     * restricted to the given contributor when one is specified.
     */
    private static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByUser(
            IWorkspaceConnection streamConnection, Map<UUID, IVersionableHandle> versionableHandles, IContributorHandle contributorHandle, SubMonitor progress) throws TeamRepositoryException {
        // Empty input short-circuits to null before any server call, which also guarantees the
        // batching loop below runs at least once.
        if (versionableHandles.isEmpty()) {
            return null;
        }

        // Allocates one tick per batch of 512. For example, 1300 versionables give ceil(1300 /
        // 512.0) = 3 batches of 512, 512 and 276, and three ticks.
        progress = SubMonitor.convert(progress, (int) Math.ceil(versionableHandles.size() / 512.0));
        IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(streamConnection.teamRepository());

        ILockSearchResult2 searchResult = null;
        Iterator<IVersionableHandle> handles = versionableHandles.values().iterator();
        while (handles.hasNext()) {
            // A fresh criteria object is built for each batch, always naming this one stream plus
            // the optional contributor filter.
            ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
            criteria.getStreams().add(streamConnection.getResolvedWorkspace());
            if (contributorHandle != null) {
                criteria.setContributor(contributorHandle);
            }
            // Fills the batch until it holds 512 handles or the iterator is exhausted, so the
            // outer loop ends exactly when every handle has been sent.
            while (handles.hasNext() && criteria.getVersionables().size() < 512) {
                criteria.getVersionables().add(handles.next());
            }
            // Only the first page of up to 512 lock entries is fetched for each batch.
            ILockPageFetchDescriptor page = ILockPageFetchDescriptor.FACTORY.maxEntries(512);
            ILockSearchResult2 locks = workspaceManager.searchLocks(criteria, page, progress.newChild(1));

            // Each batch's page is merged into the running result, which starts as null before the
            // first batch.
            searchResult = LockSearchUtil.apppendLockPage(searchResult, locks);
        }

        // Null is returned rather than an empty map when no locks were found. Callers distinguish
        // "no locks" by null.
        Collection<IStreamLockReport> streamLockReports = searchResult.getReports();
        if (streamLockReports.isEmpty()){
            return null;
        }
        Map<IStreamLockReport, IWorkspaceConnection> locksHeld = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // Only the first stream report is kept, since each search named a single stream. It is
        // paired with the stream connection that was searched.
        locksHeld.put(streamLockReports.iterator().next(), streamConnection);

        return locksHeld;
    }

    /**
     * Returns the locks on the given versionables held by the logged in user in the default deliver flow.
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByUser(
        IWorkspaceConnection workspaceConnection, Map<UUID, IVersionableHandle> versionableHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        // The same 100-unit monitor is passed whole to the flow lookup, and the search then
        // receives one tick of it.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceConnection flowConnection = null;
        try {
            // A failure to resolve the default deliver target is swallowed and ends the query with
            // null, the same as having no target.
            flowConnection = getDefaultFlowConnection(workspaceConnection, progress);
        } catch (TeamRepositoryException e1) {
        }
        if (flowConnection == null) {
            return null;
        }

        // Restricts the search to locks owned by the logged-in user of the workspace's own
        // repository.
        IContributorHandle loggedInContributor = workspaceConnection.teamRepository().loggedInContributor();

        return getLocksHeldByUser(flowConnection, versionableHandles, loggedInContributor, progress.newChild(1));
    }

    /**
     * Returns the locks on the versionables of the given change sets held by the logged in user in the default deliver flow.
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByUser(
        IWorkspaceConnection workspaceConnection, Collection<IChangeSetHandle> changeSetHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceConnection flowConnection = null;
        try {
            flowConnection = getDefaultFlowConnection(workspaceConnection, progress);
        } catch (TeamRepositoryException e1) {
        }
        if (flowConnection == null) {
            return null;
        }

        // The handles are copied into a new list before fetching complete change sets. A null or
        // empty fetch result ends the query with null.
        List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(
                new ArrayList<IChangeSetHandle>(changeSetHandles),
                0,
                progress.newChild(10));
        if (changeSets == null || changeSets.size() == 0) {
            return null;
        }
        // Keying by item id means a versionable changed in several change sets is searched only
        // once.
        Map<UUID, IVersionableHandle> versionableHandles = new HashMap<UUID, IVersionableHandle>();
        for (IChangeSet changeSet : changeSets) {
            for (IChange change : changeSet.changes()) {
                versionableHandles.put(change.item().getItemId(), change.item());
            }
        }

        IContributorHandle loggedInContributor = workspaceConnection.teamRepository().loggedInContributor();
        // The search runs in the deliver target stream, not in the workspace itself.
        return getLocksHeldByUser(flowConnection, versionableHandles, loggedInContributor, progress.newChild(1));
    }

    /**
     * Returns the locks on the versionables of the given change sets held by any user in the default deliver flow.
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByUsers(
        IWorkspaceConnection workspaceConnection, List<IChangeSet> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceConnection flowConnection = null;
        try {
            flowConnection = getDefaultFlowConnection(workspaceConnection, progress);
        } catch (TeamRepositoryException e1) {
        }
        if (flowConnection == null) {
            return null;
        }

        // The deliver target is resolved before the change-set list is checked, so an unreachable
        // target returns null even for an empty list.
        if (changeSets == null || changeSets.size() == 0) {
            return null;
        }
        Map<UUID, IVersionableHandle> versionableHandles = new HashMap<UUID, IVersionableHandle>();
        for (IChangeSet changeSet : changeSets) {
            for (IChange change : changeSet.changes()) {
                versionableHandles.put(change.item().getItemId(), change.item());
            }
        }

        // Delegates to the unfiltered overload, so locks of every contributor on these
        // versionables are returned.
        return getLocksHeldByUsers(flowConnection, versionableHandles, progress.newChild(1));
    }
    
    /**
     * Filters the given locks down to those held by users other than the logged in user.
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> getLocksHeldByOtherUsers(
    	IWorkspaceConnection workspaceConnection, Map<IStreamLockReport, IWorkspaceConnection> locksHeld, IProgressMonitor monitor) throws TeamRepositoryException {
        // The whole caller monitor goes to the flow lookup. No other step in this method reports
        // progress.
        IWorkspaceConnection flowConnection = null;
        try {
        	flowConnection = getDefaultFlowConnection(workspaceConnection, monitor);
        } catch (TeamRepositoryException e1) {
        }
        if (flowConnection == null) {
            return null;
        }

        // The logged-in contributor is read from the target's repository, which can differ from
        // the workspace's repository when the flow is remote.
        IContributorHandle loggedInContributor = flowConnection.teamRepository().loggedInContributor();
        
        List<IComponentLockReport> componentLockReports = new ArrayList<IComponentLockReport>();
        if (locksHeld != null && !locksHeld.isEmpty()) {
	        // Only the first report of the input map is examined, matching the single-entry maps
	        // built by the query methods.
	        IStreamLockReport report = locksHeld.keySet().iterator().next();
	        for(IComponentLockReport componentLockReport : report.getComponentLocks()) {
	        	Set<IVersionableLock> versionablesHeld = new HashSet<IVersionableLock>();
	        	for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
	        		// Ownership is compared by contributor item id, and locks owned by the
	        		// logged-in user are dropped.
	        		if (!versionableLock.getContributor().getItemId().equals(loggedInContributor.getItemId())){
	        			versionablesHeld.add(versionableLock);
	        		}
	        	}
	        	// Components left with no foreign locks are omitted from the rebuilt report.
	        	if (versionablesHeld.size() > 0) {
	        		componentLockReports.add(new ComponentReport(componentLockReport.getComponent(), versionablesHeld));
	        	}
	        }
        }
        // Null covers all of these cases: no input, an empty input, or every lock belonging to the
        // current user.
        if (componentLockReports.size() == 0) {
        	return null;
        }

        Map<IStreamLockReport, IWorkspaceConnection> locksHeldByOtherUsers = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // The result is re-keyed to the deliver target's resolved workspace and paired with the
        // target connection, not with the connection given in the input map.
        locksHeldByOtherUsers.put(IStreamLockReport.FACTORY.createInstance(flowConnection.getResolvedWorkspace(), componentLockReports), flowConnection);
        return locksHeldByOtherUsers;
    }

    /**
     * Returns the locks the logged in user still needs for the versionables of the given change sets
     * whose names match the exclusive lock patterns.
     */
    public static Map<IStreamLockReport, IWorkspaceConnection> getLocksToAcquire(
        IWorkspaceConnection workspaceConnection, Map<IStreamLockReport, IWorkspaceConnection> locksHeldByUser, List<IChangeSet> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceConnection flowConnection = null;
        try {
            flowConnection = getDefaultFlowConnection(workspaceConnection, progress);
        } catch (TeamRepositoryException e1) {
        }
        if (flowConnection == null) {
            return null;
        }

        if (changeSets == null || changeSets.size() == 0) {
            return null;
        }

        // Collects the ids of versionables already locked, across all components of the first
        // report. A null or empty map means nothing is held.
        Set<UUID> versionablesHeld = new HashSet<UUID>();
        if (locksHeldByUser != null && !locksHeldByUser.isEmpty()) {
            IStreamLockReport report = locksHeldByUser.keySet().iterator().next();
            for(IComponentLockReport componentLockReport : report.getComponentLocks()) {
                for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                    versionablesHeld.add(versionableLock.getVersionable().getItemId());
                }
            }
        }

        // Groups not-yet-locked changed versionables by the component handle of their change set,
        // with an inner map keyed by item id to remove duplicates.
        Map<IComponentHandle, Map<UUID, IVersionableHandle>> versionablesToLock = new HashMap<IComponentHandle, Map<UUID, IVersionableHandle>>();
        for (IChangeSet changeSet : changeSets) {
            for (IChange change : changeSet.changes()) {
                if (!versionablesHeld.contains(change.item().getItemId())) {
                    Map<UUID, IVersionableHandle> versionableHandles = versionablesToLock.get(changeSet.getComponent());
                    if (versionableHandles == null) {
                        versionableHandles = new HashMap<UUID, IVersionableHandle>();
                        versionablesToLock.put(changeSet.getComponent(), versionableHandles);
                    }
                    versionableHandles.put(change.item().getItemId(), change.item());
                }
            }
        }
        // Null when every changed versionable is already locked by the user.
        if (versionablesToLock.size() == 0) {
            return null;
        }
        // Patterns come from the workspace's default deliver target. If it defines none, the
        // matcher list is empty, nothing matches below, and the method returns null.
        List<StringMatcher> matchers = getPatternsToMatch(workspaceConnection, progress.newChild(1));

        List<IComponentLockReport> componentLockReports = new ArrayList<IComponentLockReport>();
        for (Entry<IComponentHandle, Map<UUID, IVersionableHandle>> entry : versionablesToLock.entrySet()) {
            List<IVersionable> versionables = null;
            try {
                // Versionables are fetched through the component's configuration in the workspace,
                // with one progress tick per handle, so their names can be checked.
                IConfiguration configuration = workspaceConnection.configuration(entry.getKey());
                Collection<IVersionableHandle> versionableHandleValues = entry.getValue().values();
                versionables = configuration.fetchCompleteItems(new ArrayList<IVersionableHandle>(versionableHandleValues), progress.newChild(versionableHandleValues.size()));
            } catch (TeamRepositoryException e) {
                // A failed fetch is logged and only that component is skipped. The other
                // components are still processed.
                LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
            }
            if (versionables == null) {
                continue;
            }

            IContributorHandle loggedInContributor = flowConnection.teamRepository().loggedInContributor();
            List<IVersionableLock> lockableVersionableLocks = new ArrayList<IVersionableLock>();
            for (IVersionable versionable : versionables) {
            	// Null entries from the fetch are skipped. A lock is proposed only when the
            	// versionable's name matches an exclusive-lock pattern.
            	if (versionable != null && patternMatches(versionable.getName(), matchers)) {
                    IVersionableLock versionableLock = IVersionableLock.FACTORY.createInstance(loggedInContributor, versionable);
                    lockableVersionableLocks.add(versionableLock);
            	}
            }
            // Components with no matching names contribute no report.
            if (lockableVersionableLocks.size() > 0) {
            	componentLockReports.add(new ComponentReport(entry.getKey(), lockableVersionableLocks));
            }
        }
        if (componentLockReports.size() == 0) {
            return null;
        }
        Map<IStreamLockReport, IWorkspaceConnection> locksNotHeld = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // The proposed locks are reported against the deliver target stream, the place where they
        // must be acquired.
        locksNotHeld.put(IStreamLockReport.FACTORY.createInstance(flowConnection.getResolvedWorkspace(), componentLockReports), flowConnection);
        return locksNotHeld;
    }

    public static void releaseLocks(Map<IStreamLockReport, IWorkspaceConnection> locksHeld,
            LockDilemmaHandler lockDilemmaHandler, SubMonitor subMonitor) throws FileSystemException,
            TeamRepositoryException {
        // Uses a null workspace connection and passes it on to each unlock request.
        releaseLocks(locksHeld, null, lockDilemmaHandler, subMonitor);
    }

    public static void releaseLocks(Map<IStreamLockReport, IWorkspaceConnection> locksHeld,
            IWorkspaceConnection workspaceConnection, LockDilemmaHandler lockDilemmaHandler, SubMonitor subMonitor)
            throws FileSystemException, TeamRepositoryException {
        // One unlock operation is built with the given dilemma handler and used for every entry of
        // the map.
        IUnlockOperation unlockOperation = new UnlockOperation(lockDilemmaHandler);
        for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locksHeld.entrySet()) {
            for (IComponentLockReport componentLockReport : entry.getKey().getComponentLocks()) {
                IComponentHandle componentHandle = componentLockReport.getComponent();
                for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                    // Each lock is released for the contributor recorded on it, which is not
                    // necessarily the logged-in user. The workspace connection may be null when
                    // the short overload is used.
                    unlockOperation.unlock(workspaceConnection, entry.getValue(), componentHandle, versionableLock.getVersionable(), versionableLock.getContributor());
                }
            }
            // Queued unlocks run once per map entry, each taking one tick of the caller's monitor.
            unlockOperation.run(subMonitor.newChild(1));
        }
    }

    public static void acquireLocks(Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire,
            LockDilemmaHandler lockDilemmaHandler, SubMonitor subMonitor) throws FileSystemException,
            TeamRepositoryException {
        // Uses a null workspace connection and passes it on to each lock request.
        acquireLocks(locksToAcquire, null, lockDilemmaHandler, subMonitor);
    }

    public static void acquireLocks(Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire,
            IWorkspaceConnection workspaceConnection, LockDilemmaHandler lockDilemmaHandler, SubMonitor subMonitor)
            throws FileSystemException, TeamRepositoryException {
        // One lock operation is built with the given dilemma handler and used for every entry of
        // the map.
        ILockOperation lockOperation = new LockOperation(lockDilemmaHandler);
        for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locksToAcquire.entrySet()) {
            for (IComponentLockReport componentLockReport : entry.getKey().getComponentLocks()) {
                IComponentHandle componentHandle = componentLockReport.getComponent();
                for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                    // Unlike unlocking, no contributor is passed, so each lock is requested for
                    // the stream named by the entry's connection.
                    lockOperation.lock(workspaceConnection, entry.getValue(), componentHandle, versionableLock.getVersionable());
                }
            }
            // Queued lock requests run once per map entry, consuming one progress tick each.
            lockOperation.run(subMonitor.newChild(1));
        }
    }

    /**
     * Changes write permission only on files named by the given locks, within the sandbox that
     * loads the given workspace, and only when their names match the given matchers.
     */
    public static void refreshFileAttributes(Map<IStreamLockReport, IWorkspaceConnection> locks, Set<ConfigurationFacade> affectedConfigurations, IWorkspaceConnection workspaceConnection, List<StringMatcher> matchers, boolean readonly, SubMonitor subMonitor) throws TeamRepositoryException {
        // No affected sandbox means the locked files are not loaded locally, so there is nothing
        // to update.
        Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = getCopyFileAreasAffected(affectedConfigurations, subMonitor.newChild(1));
        if (affectedAreas == null || affectedAreas.size() == 0) {
            return;
        }
        for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
            // The sandbox is looked up with the method's workspace connection, not the entry's
            // connection. Locks in every entry are therefore resolved against the same sandbox.
            ISandbox sb = getSandbox(affectedAreas, workspaceConnection, subMonitor);
            if (sb == null) {
                continue;
            }
            for (IComponentLockReport componentLockReport : entry.getKey().getComponentLocks()) {
                IComponentHandle componentHandle = componentLockReport.getComponent();
                for (IVersionableLock versionableLock : componentLockReport.getLocks()) {
                    // Locating each locked file uses the workspace's context and the lock's
                    // component and versionable, with one tick each. Files not loaded return null
                    // and are skipped.
                    IShareable shareable = sb.findShareable(workspaceConnection.getContextHandle(), componentHandle, versionableLock.getVersionable(), subMonitor.newChild(1));
                    if (shareable != null) {
                        // The readonly flag is applied as given. A true value makes matching files
                        // read-only for all users, and false restores owner write access.
                        if (readonly) {
                            makeFileReadOnly(shareable, matchers);
                        } else {
                            makeFileWriteable(shareable, matchers);
                        }
                    }
                }
            }
        }
    }
}
