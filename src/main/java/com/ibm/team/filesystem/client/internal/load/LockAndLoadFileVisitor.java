/*
 * Fetches the exclusive-lock patterns and the current user's held locks once per workspace and
 * keeps them in two instance maps. Both maps are keyed by the connection's context item id, so
 * isEnabledFor and repeated visitLoadedFiles calls on one instance reuse the results. Each loaded
 * file whose item id is not in the user's lock set for its component is handed to the pattern
 * utility.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.operations.LoadedFileVisitor;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Used to mark files read only if they match the lock and load pattern for the workspace, and the file is not locked by the current user.
 */
public class LockAndLoadFileVisitor extends LoadedFileVisitor {

    /**
     * Workspace context id, then component item id, to the item ids the current user holds locks
     * on; filled on first need and never cleared within this class.
     */
    private Map<UUID, Map<UUID, Set<UUID>>> workspaceToComponentToLockedByUserMap = new HashMap<UUID, Map<UUID, Set<UUID>>>();

    /**
     * Patterns per workspace; an empty list is stored as well, so a workspace without patterns is
     * not queried again.
     */
    private Map<UUID, List<StringMatcher>> workspaceToPatternsMap = new HashMap<UUID, List<StringMatcher>>();

    @Override
    public void visitLoadedFiles(IConnection connection, IComponent component, List<IShareable> shareables, IProgressMonitor progress) throws TeamRepositoryException {
        // One unit for patterns, one for locks and one per shareable; three shareables give five
        // units.
        SubMonitor subProgress = SubMonitor.convert(progress, shareables.size() + 2);
        if (shareables.isEmpty()) {
            return;
        }

        // Patterns come first so a workspace with none never costs a lock query.
        List<StringMatcher> matchers = getPatterns(connection, subProgress.newChild(1));
        if (matchers.size() == 0) {
            // Nothing matches the pattren so return
            return;
        }

        Set<UUID> versionablesLockedByUser = getIdsOfVersionablesLockedByUser(connection, component, subProgress.newChild(1));
        for (IShareable shareable : shareables) {
            // A null entry still uses up its unit so the progress total stays consistent.
            if (shareable == null) {
                // something is wrong here but should be noted and ignored.
                subProgress.worked(1);
                continue;
            }

            // Resolving the versionable uses this shareable's unit; files the user already holds a
            // lock on are left writable.
            if (versionablesLockedByUser.contains(shareable.getVersionable(subProgress.newChild(1)).getItemId())) {
                continue;
            }

            ExclusiveFileLockPatternUtil.makeFileReadOnly(shareable, matchers);
        }

        subProgress.done();
    }

    private List<StringMatcher> getPatterns(IConnection connection, IProgressMonitor monitor) {
        // Two connections with the same context handle share one cache entry.
        List<StringMatcher> patterns = workspaceToPatternsMap.get(connection.getContextHandle().getItemId());

        if (patterns == null) {
            patterns = ExclusiveFileLockPatternUtil.getPatternsToMatch(connection, monitor);
            workspaceToPatternsMap.put(connection.getContextHandle().getItemId(), patterns);
        }
        return patterns;
    }

    private Set<UUID> getIdsOfVersionablesLockedByUser(IConnection connection, IComponent component, IProgressMonitor monitor) throws TeamRepositoryException {
        Map<UUID, Set<UUID>> componentToVersionablesLockedByUser = workspaceToComponentToLockedByUserMap.get(connection.getContextHandle().getItemId());
        if (componentToVersionablesLockedByUser == null) {
            componentToVersionablesLockedByUser = ExclusiveFileLockPatternUtil.getLocksHeldByUser(connection, monitor);
            workspaceToComponentToLockedByUserMap.put(connection.getContextHandle().getItemId(), componentToVersionablesLockedByUser);
        }

        Set<UUID> lockedVersionables = componentToVersionablesLockedByUser.get(component.getItemId());
        // A component with no locks by this user gives an empty set, so the contains check in
        // visitLoadedFiles needs no null test.
        if (lockedVersionables == null) {
            return Collections.emptySet();
        }

        return lockedVersionables;
    }

    /**
     * Also fills the pattern cache, so a following visitLoadedFiles for the same workspace does
     * not fetch patterns again.
     */
    @Override
    public boolean isEnabledFor(IConnection connection, IProgressMonitor monitor) {
        List<StringMatcher> matchers = getPatterns(connection, monitor);
        return !matchers.isEmpty();
    }
}
