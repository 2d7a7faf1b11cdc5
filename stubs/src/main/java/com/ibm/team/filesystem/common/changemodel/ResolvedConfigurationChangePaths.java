// Stand-in for the file system common library: the paths of versionables before and after a configuration change.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Paths before the change come from the previous resolver, except for the versionables the change
 * moves, whose parent and name come from their initial state. Paths after the change follow the
 * final states of the changed versionables up to the root.
 */
public class ResolvedConfigurationChangePaths {
	private final IPathResolver previous;
	private final Map<SiloedItemId<IVersionable>, FileChange> changes = new HashMap<>();
	private final Map<SiloedItemId<IVersionable>, VersionablePath> previousPaths = new HashMap<>();
	private final Map<SiloedItemId<IVersionable>, VersionablePath> beforePaths = new HashMap<>();
	private final Map<SiloedItemId<IVersionable>, VersionablePath> afterPaths = new HashMap<>();

	private ResolvedConfigurationChangePaths(IPathResolver previous, ConfigurationChange change) {
		this.previous = previous;
		for (FileChange next : change.getChanges()) {
			changes.putIfAbsent(next.getSiloedItemId(), next);
		}
	}

	public static ResolvedConfigurationChangePaths resolve(IPathResolver previous, ConfigurationChange change, IProgressMonitor monitor) throws TeamRepositoryException {
		return resolve(previous, change, true, true, monitor);
	}

	/**
	 * @param before
	 *            whether to find now the paths of the changed versionables before the change
	 * @param after
	 *            whether to find now their paths after the change; paths not found now are found
	 *            when asked for
	 */
	public static ResolvedConfigurationChangePaths resolve(IPathResolver previous, ConfigurationChange change, boolean before, boolean after, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		ResolvedConfigurationChangePaths result = new ResolvedConfigurationChangePaths(previous, change);
		// the previous paths of the changed versionables and of their folders are asked for at once
		Set<SiloedItemId<IVersionable>> ids = new LinkedHashSet<>();
		for (FileChange next : result.changes.values()) {
			ids.add(next.getSiloedItemId());
			for (FileState state : new FileState[] { next.getInitial(), next.getFinal() }) {
				if (state.getPath() != null && !isRoot(state.getPath())) {
					ids.add(SiloedItemId.create(asVersionable(state.getPath().getParent()), next.getSiloedItemId().getComponent()));
				}
			}
		}
		result.lookUp(ids, progress.newChild(1));
		for (SiloedItemId<IVersionable> id : result.changes.keySet()) {
			if (before) {
				result.computePath(id, true, null);
			}
			if (after) {
				result.computePath(id, false, null);
			}
		}
		progress.done();
		return result;
	}

	private void lookUp(Collection<SiloedItemId<IVersionable>> ids, IProgressMonitor monitor) throws TeamRepositoryException {
		Set<SiloedItemId<IVersionable>> missing = new HashSet<>(ids);
		missing.removeAll(previousPaths.keySet());
		if (!missing.isEmpty()) {
			Map<SiloedItemId<IVersionable>, VersionablePath> found = previous.resolve(missing, monitor);
			for (SiloedItemId<IVersionable> id : missing) {
				VersionablePath path = found.get(id);
				previousPaths.put(id, path != null ? path : VersionablePath.create(Collections.emptyList(), id, false, false));
			}
		}
	}

	private static boolean isRoot(VersionablePathSegment segment) {
		return segment.getParent().getItemUUID().equals(ItemId.getNullItemUUID());
	}

	private static ItemId<IVersionable> asVersionable(ItemId<?> id) {
		return new ItemId<>(id.getItemType(), id.getItemUUID());
	}

	/**
	 * @param before
	 *            true for the path before the change, false for the path after it. An added
	 *            versionable has its path after the change on both sides, a deleted one its path
	 *            before it.
	 */
	public VersionablePath computePath(SiloedItemId<IVersionable> id, boolean before, IProgressMonitor monitor) throws TeamRepositoryException {
		return compute(id, before, monitor, new HashSet<>());
	}

	private VersionablePath compute(SiloedItemId<IVersionable> id, boolean before, IProgressMonitor monitor, Set<SiloedItemId<IVersionable>> visiting) throws TeamRepositoryException {
		Map<SiloedItemId<IVersionable>, VersionablePath> cache = before ? beforePaths : afterPaths;
		VersionablePath path = cache.get(id);
		if (path != null) {
			return path;
		}
		VersionablePathSegment segment = null;
		FileChange change = changes.get(id);
		if (change != null) {
			FileState state = before ? change.getInitial() : change.getFinal();
			segment = (state.isDeleted() ? (before ? change.getFinal() : change.getInitial()) : state).getPath();
		} else if (!before) {
			// unchanged itself, but its folders may have moved
			VersionablePath old = previous(id, monitor);
			ItemId<IVersionable> parent = old.getParentId();
			if (parent != null && !old.getSegments().isEmpty()) {
				path = parentPath(parent, id, before, monitor, visiting).append(old.getSegments().get(old.getSegments().size() - 1), id);
			}
		}
		if (segment != null && isRoot(segment)) {
			path = VersionablePath.root(id);
		} else if (segment != null) {
			path = parentPath(asVersionable(segment.getParent()), id, before, monitor, visiting).append(segment.getName(), id);
		}
		if (path == null) {
			path = previous(id, monitor);
		}
		cache.put(id, path);
		return path;
	}

	private VersionablePath parentPath(ItemId<IVersionable> parent, SiloedItemId<IVersionable> child, boolean before, IProgressMonitor monitor, Set<SiloedItemId<IVersionable>> visiting) throws TeamRepositoryException {
		SiloedItemId<IVersionable> parentId = SiloedItemId.create(parent, child.getComponent());
		if (!visiting.add(child)) {
			// folders moved into each other: the path cannot be followed to the root
			return VersionablePath.create(Collections.emptyList(), parentId, false, false);
		}
		return compute(parentId, before, monitor, visiting);
	}

	private VersionablePath previous(SiloedItemId<IVersionable> id, IProgressMonitor monitor) throws TeamRepositoryException {
		lookUp(Collections.singleton(id), monitor);
		return previousPaths.get(id);
	}

	/** @return a resolver of the paths before (true) or after (false) the change */
	public IPathResolver getPathResolver(boolean before) {
		return (unresolved, monitor) -> {
			SubMonitor progress = SubMonitor.convert(monitor, unresolved.size() + 1);
			lookUp(unresolved, progress.newChild(1));
			Map<SiloedItemId<IVersionable>, VersionablePath> result = new HashMap<>();
			for (SiloedItemId<IVersionable> id : unresolved) {
				result.put(id, computePath(id, before, progress.newChild(1)));
			}
			return result;
		};
	}
}
