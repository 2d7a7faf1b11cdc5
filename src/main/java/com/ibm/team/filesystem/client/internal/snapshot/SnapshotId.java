/*
 * Base type for snapshot identifiers, with static factories that turn item handles, history
 * references or handle maps into the matching id subclass. getSnapshot memoizes snapshots in one
 * static cache shared by every subclass and keyed by the id itself. Subclasses therefore need
 * value-based equals and hashCode, and must implement createSnapshot to build a snapshot on a
 * miss. Unrecognized or incomplete input yields an empty namespace-set id rather than null.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.EraNamespace;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.SoftValueMap;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class SnapshotId {

	/**
	 * Shared by all ids and guarded by synchronizing on the map itself in getSnapshot.
	 */
	private static SoftValueMap<SnapshotId, ISnapshot> snapshotCache = new SoftValueMap<SnapshotId, ISnapshot>();

	public static SnapshotId createEmptyId(ITeamRepository repo) {
		return NamespaceSetId.create(repo, Collections.<ItemNamespace>emptySet());
	}
		
	/**
	 * The lock is released while createSnapshot runs, so a slow build does not block other
	 * lookups; two callers that miss on equal ids may each build a snapshot, and the later put
	 * replaces the earlier one.
	 */
	public final ISnapshot getSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized(snapshotCache) {
			ISnapshot result = snapshotCache.get(this);
			if (result != null)
				return result;
		}
		ISnapshot result = createSnapshot(monitor);
		synchronized(snapshotCache) {
			snapshotCache.put(this, result);
		}
		return result;
	}
	
	protected abstract ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException;
	
	public abstract ITeamRepository getRepository();

	public abstract IItemHandle getIdentifyingHandle();
	
	/**
	 * A null handle, or one whose origin is not a team repository, ends in
	 * IllegalArgumentException.
	 */
	public static SnapshotId getSnapshotId(IItemHandle itemHandle) {
		if (itemHandle != null && itemHandle.getOrigin() instanceof ITeamRepository) {
			return getSnapshotId((ITeamRepository)itemHandle.getOrigin(), itemHandle);
		}
		throw new IllegalArgumentException("Handle must have a team repository origin");
	}
	
	public static SnapshotId getSnapshotId(IHistoryReference reference, ITeamRepository repo) {
		return HistoryReferenceId.create(repo, reference);
	}
	
	public static SnapshotId getSnapshotId(ITeamRepository repo, IItemHandle itemHandle) {
		// Dispatches on the handle's interface: baselines, baseline sets and workspaces each get
		// their own id type, and any other handle falls back to an empty id.
		if (itemHandle instanceof IBaselineHandle) {
			IBaselineHandle baseline = (IBaselineHandle) itemHandle;
			return BaselineId.create(repo, baseline);
		} else if (itemHandle instanceof IBaselineSetHandle) {
			IBaselineSetHandle baselineSet = (IBaselineSetHandle) itemHandle;
			return BaselineSetId.create(repo, baselineSet);
		} else if (itemHandle instanceof IWorkspaceHandle) {
			IWorkspaceHandle workspace = (IWorkspaceHandle) itemHandle;
			return WorkspaceId.create(repo, workspace);
		}
		return SnapshotId.createEmptyId(repo);
	}
	
	public static SnapshotId getSnapshotId(ITeamRepository repo, Map<String, IItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
		if (handles == null || handles.isEmpty())
			throw new IllegalArgumentException("Handles must not be null or empty"); //$NON-NLS-1$
		
		// A one-entry map is treated as a single handle, whatever its key.
		if (handles.size() == 1)
			return getSnapshotId(repo, handles.values().iterator().next());
		
		// Builds a throwaway change-history handle only to read its item type name, which is the
		// map key for the era entry.
		IItemType changeHistoryType = ScmFactory.eINSTANCE.createChangeHistoryHandle().getItemType();
		
		IWorkspaceHandle workspace = (IWorkspaceHandle) handles.get(IWorkspace.ITEM_TYPE.getName());
		IComponentHandle component = (IComponentHandle) handles.get(IComponent.ITEM_TYPE.getName());
		ChangeHistoryHandle era = (ChangeHistoryHandle) handles.get(changeHistoryType.getName());

		// All three entries are required; for example, a two-entry map holding only a workspace
		// and a component yields an empty id. The casts above assume that each key maps to a
		// handle of its own type.
		if (workspace == null || component == null || era == null)
			return SnapshotId.createEmptyId(repo);
		
		// Scopes the workspace to the component, then pins that namespace to the given change
		// history through a static era descriptor, and wraps the result as a one-namespace set id.
		WorkspaceNamespace workspaceNamespace = WorkspaceNamespace.create(repo, workspace.getItemId(), component.getItemId());
		EraNamespace namespace = EraNamespace.create(EraDescriptor.createStaticDescriptor(workspaceNamespace, era, monitor));
		
		return NamespaceSetId.create(namespace);
	}
	
	/**
	 * Defaults to non-empty; NamespaceSetId reports empty when its namespace set is empty.
	 */
	public boolean isEmpty() {
		return false;
	}
	
	/**
	 * Default for ids that supply no connection.
	 */
	public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		return null;
	}
	
}
