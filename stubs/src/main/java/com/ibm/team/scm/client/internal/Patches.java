// Stand-in for the source-control server: current patches (changes being ported into a workspace component) and the accept queue.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection.IAutoResolveOp;
import com.ibm.team.scm.client.IWorkspaceConnection.ICurrentPatchOperation;
import com.ibm.team.scm.client.IWorkspaceConnection.ICurrentPatchOperationFactory;
import com.ibm.team.scm.client.IWorkspaceConnection.IMarkAsResolvedOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IResolveWithProposedOp;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Node;
import com.ibm.team.scm.client.internal.ScmServer.Ws;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IPatchChangeSetSource;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto.CurrentPatchInput;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;

/**
 * A current patch takes state changes (from a change set or a client's input) into a component of
 * a workspace, through a change set of its own. Changes whose before state is the component's are
 * applied at once; the others wait, in conflict, for operations resolving them. Only one patch is
 * current per component; more wait in the component's accept queue.
 */
final class Patches {
	/** Versionable change kinds: applied cleanly, or in conflict. */
	static final int AUTORESOLVE = 1, CONFLICT = 2;
	/** Change detail kinds. */
	static final int DETAIL_AUTORESOLVE = 0, DETAIL_CONFLICT = 1;
	/** Sources: a change set, or a client's input. */
	static final int CHANGE_SET = 1, PATCH = 2;

	private Patches() {
	}

	// ---- the model

	static final class Patch implements ICurrentPatch {
		final IWorkspaceHandle workspace;
		final IComponentHandle component;
		final IChangeSetHandle target;
		final IChangeSetSource source;
		final Map<UUID, VChange> changes = new LinkedHashMap<>();

		Patch(IWorkspaceHandle workspace, IComponentHandle component, IChangeSetHandle target, IChangeSetSource source) {
			this.workspace = workspace;
			this.component = component;
			this.target = target;
			this.source = source;
		}

		public IWorkspaceHandle getWorkspace() {
			return workspace;
		}

		public IComponentHandle getComponent() {
			return component;
		}

		public IChangeSetHandle getTargetChangeSet() {
			return target;
		}

		public IChangeSetSource getSource() {
			return source;
		}

		public List<IVersionableChange> getVersionableChanges() {
			return new ArrayList<>(changes.values());
		}

		public IVersionableChange getVersionableChange(UUID id) {
			return changes.get(id);
		}

		VChange changeOf(IVersionableHandle versionable) {
			for (VChange c : changes.values()) {
				if (c.versionable.sameItemId(versionable)) {
					return c;
				}
			}
			return null;
		}
	}

	/** A patch has one change per versionable, whose id is the versionable's item id. */
	static final class VChange implements IVersionableChange {
		final UUID id;
		final IVersionableHandle versionable;
		final IVersionableHandle before, after;
		IVersionableHandle configuration;
		int kind;
		String name;
		IFolderHandle parent;
		final List<Detail> details = new ArrayList<>();

		VChange(IVersionableHandle versionable, IVersionableHandle before, IVersionableHandle after) {
			this.id = versionable.getItemId();
			this.versionable = versionable;
			this.before = before;
			this.after = after;
		}

		public UUID getId() {
			return id;
		}

		public IVersionableHandle getVersionable() {
			return versionable;
		}

		public int kind() {
			return kind;
		}

		public int changeType() {
			return after == null ? 4 : before == null ? 8 : 2;
		}

		/**
		 * Flags, the parent path hint, the dependency id and the child changes below are fixed
		 * values in this stub (0, null, null and an empty list), whatever the change is, unlike
		 * the library's versionable changes, which report them for the actual change.
		 */
		public int getFlags() {
			return 0;
		}

		public boolean isResolved() {
			return details.stream().allMatch(d -> d.resolved);
		}

		public String getName() {
			return name;
		}

		public IFolderHandle getParent() {
			return parent;
		}

		public String[] getParentPathHint() {
			return null;
		}

		public IVersionableHandle getBeforeState() {
			return before;
		}

		public IVersionableHandle getAfterState() {
			return after;
		}

		public IVersionableHandle getConfigurationState() {
			return configuration;
		}

		public UUID getDependsOnId() {
			return null;
		}

		public Collection<UUID> getChildChanges() {
			return List.of();
		}

		public Collection<IChangeDetail> getChanges() {
			return new ArrayList<>(details);
		}

		public IChangeDetail getChangeDetail(UUID id) {
			for (Detail d : details) {
				if (d.id.equals(id)) {
					return d;
				}
			}
			return null;
		}
	}

	static class Detail implements IChangeDetail {
		final UUID id = UUID.generate();
		final UUID parent;
		final int kind;
		boolean resolved;

		Detail(UUID parent, int kind) {
			this.parent = parent;
			this.kind = kind;
			this.resolved = kind == DETAIL_AUTORESOLVE;
		}

		public UUID getId() {
			return id;
		}

		public UUID getParentId() {
			return parent;
		}

		public int kind() {
			return kind;
		}

		public boolean isResolved() {
			return resolved;
		}
	}

	static final class ContentDetail extends Detail implements IContentChangeDetail {
		final ContentHash before, after;

		ContentDetail(UUID parent, int kind, ContentHash before, ContentHash after) {
			super(parent, kind);
			this.before = before;
			this.after = after;
		}

		public ContentHash getBeforeContentHash() {
			return before;
		}

		public ContentHash getAfterContentHash() {
			return after;
		}
	}

	record PatchSource(UUID getSourceId, ICurrentPatchInput getInput) implements IPatchChangeSetSource {
		public int getSourceType() {
			return PATCH;
		}
	}

	// ---- operations

	record PatchOp(int op, IVersionableHandle getVersionable, UUID getChangeDetailId, boolean flag, IFolderHandle newParent) implements ICurrentPatchOperation {
	}

	static final int MARK_RESOLVED = 0, MARK_UNRESOLVED = 1, RESOLVE_WITH_PROPOSED = 2, UNDO = 3, REPARENT = 4, AUTO_RESOLVE = 5;

	static final class AutoResolveOp implements IAutoResolveOp {
		final PatchOp op;

		AutoResolveOp(PatchOp op) {
			this.op = op;
		}

		public IVersionableHandle getVersionable() {
			return op.getVersionable();
		}

		public UUID getChangeDetailId() {
			return op.getChangeDetailId();
		}

		public boolean isBestEffort() {
			return op.flag();
		}
	}

	static final class MarkAsResolvedOp implements IMarkAsResolvedOp {
		final PatchOp op;

		MarkAsResolvedOp(PatchOp op) {
			this.op = op;
		}

		public IVersionableHandle getVersionable() {
			return op.getVersionable();
		}

		public UUID getChangeDetailId() {
			return op.getChangeDetailId();
		}
	}

	static final class ResolveWithProposedOp implements IResolveWithProposedOp {
		final PatchOp op;

		ResolveWithProposedOp(PatchOp op) {
			this.op = op;
		}

		public IVersionableHandle getVersionable() {
			return op.getVersionable();
		}

		public UUID getChangeDetailId() {
			return op.getChangeDetailId();
		}
	}

	static PatchOp unwrap(ICurrentPatchOperation op) {
		return op instanceof AutoResolveOp a ? a.op : op instanceof MarkAsResolvedOp m ? m.op : op instanceof ResolveWithProposedOp r ? r.op : (PatchOp) op;
	}

	static final ICurrentPatchOperationFactory OPS = new ICurrentPatchOperationFactory() {
		public ICurrentPatchInput createCurrentPatchInput() {
			return new CurrentPatchInput();
		}

		public IAutoResolveOp createAttemptAutoResolveOp(IVersionableHandle versionable, boolean bestEffort) {
			return new AutoResolveOp(new PatchOp(AUTO_RESOLVE, versionable, null, bestEffort, null));
		}

		public IAutoResolveOp createAttemptAutoResolveOp(IVersionableHandle versionable, UUID changeDetail, boolean bestEffort) {
			return new AutoResolveOp(new PatchOp(AUTO_RESOLVE, versionable, changeDetail, bestEffort, null));
		}

		public IMarkAsResolvedOp createMarkAsResolvedOp(IVersionableHandle versionable, boolean force) {
			return new MarkAsResolvedOp(new PatchOp(MARK_RESOLVED, versionable, null, force, null));
		}

		public IMarkAsResolvedOp createMarkAsResolvedOp(IVersionableHandle versionable, UUID changeDetail, boolean force) {
			return new MarkAsResolvedOp(new PatchOp(MARK_RESOLVED, versionable, changeDetail, force, null));
		}

		public ICurrentPatchOperation createMarkAsUnresolvedOp(IVersionableHandle versionable) {
			return new PatchOp(MARK_UNRESOLVED, versionable, null, false, null);
		}

		public ICurrentPatchOperation createMarkAsUnresolvedOp(IVersionableHandle versionable, UUID changeDetail) {
			return new PatchOp(MARK_UNRESOLVED, versionable, changeDetail, false, null);
		}

		public IResolveWithProposedOp createResolveWithProposedOp(IVersionableHandle versionable, boolean force) {
			return new ResolveWithProposedOp(new PatchOp(RESOLVE_WITH_PROPOSED, versionable, null, force, null));
		}

		public IResolveWithProposedOp createResolveWithProposedOp(IVersionableHandle versionable, UUID changeDetail, boolean force) {
			return new ResolveWithProposedOp(new PatchOp(RESOLVE_WITH_PROPOSED, versionable, changeDetail, force, null));
		}

		public ICurrentPatchOperation createUndoChangeOp(IVersionableHandle versionable, boolean force) {
			return new PatchOp(UNDO, versionable, null, force, null);
		}

		public ICurrentPatchOperation createUndoChangeOp(IVersionableHandle versionable, UUID changeDetail, boolean force) {
			return new PatchOp(UNDO, versionable, changeDetail, force, null);
		}

		public ICurrentPatchOperation createReparentVersionableOp(IVersionableHandle versionable, IFolderHandle newParent) {
			return new PatchOp(REPARENT, versionable, null, false, newParent);
		}
	};

	/** Sets a versionable to a state (deletes it for null) in the change set's configuration. */
	static final class Put extends ScmServer.Op {
		final IVersionableHandle item, state;

		Put(IVersionableHandle item, IVersionableHandle state) {
			this.item = item;
			this.state = state;
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
			Node node = c.items.get(item.getItemId());
			server.setState(c, item, state);
			server.record(c, cs, item, node == null ? null : node.state(), state);
		}
	}

	// ---- the server side

	private static IVersionableHandle state(ScmServer server, IVersionableHandle versionable, UUID stateId) {
		return stateId == null ? null : server.handle(versionable.getItemType(), versionable.getItemId(), stateId);
	}

	/** Makes the input the component's current patch, or queues it behind the current one. */
	static IUpdateReport create(ScmServer server, Ws ws, IComponentHandle component, ICurrentPatchInput input) throws TeamRepositoryException {
		synchronized (server) {
			ScmServer.config(ws, component);
			PatchSource source = new PatchSource(UUID.generate(), input);
			if (ws.patches.containsKey(component.getItemId())) {
				ws.acceptQueues.computeIfAbsent(component.getItemId(), k -> new ArrayList<>()).add(source);
				return server.report(ws.configs, ws.configs);
			}
			return start(server, ws, component, source, input.getChanges());
		}
	}

	private static IUpdateReport start(ScmServer server, Ws ws, IComponentHandle component, IChangeSetSource source, List<IVersionableChangeInput> inputs) throws TeamRepositoryException {
		IChangeSet target = server.createChangeSet(ws, component, null, false);
		Patch patch = new Patch(server.handle(IWorkspace.ITEM_TYPE, ws.id, null), component, (IChangeSetHandle) target.getItemHandle(), source);
		Config c = ScmServer.config(ws, component);
		List<ScmServer.Op> clean = new ArrayList<>();
		for (IVersionableChangeInput in : inputs) {
			VChange change = new VChange((IVersionableHandle) in.getVersionable().getItemHandle(), state(server, in.getVersionable(), in.getBeforeStateId()), state(server, in.getVersionable(), in.getAfterStateId()));
			Node node = c.items.get(change.versionable.getItemId());
			change.configuration = node == null ? null : node.state();
			change.kind = ScmServer.sameState(change.configuration, change.before) ? AUTORESOLVE : CONFLICT;
			IVersionable after = server.state(change.after), before = server.state(change.before);
			IVersionable shown = after != null ? after : before;
			if (shown != null) {
				change.name = shown.getName();
				change.parent = shown.getParent();
			}
			int detailKind = change.kind == AUTORESOLVE ? DETAIL_AUTORESOLVE : DETAIL_CONFLICT;
			if (before instanceof IFileItem fb && after instanceof IFileItem fa && fb.getContent() != null && fa.getContent() != null && !Objects.equals(fb.getContent().getHash(), fa.getContent().getHash())) {
				change.details.add(new ContentDetail(change.id, detailKind, fb.getContent().getHash(), fa.getContent().getHash()));
			} else {
				change.details.add(new Detail(change.id, detailKind));
			}
			patch.changes.put(change.id, change);
			if (change.kind == AUTORESOLVE) {
				clean.add(new Put(change.versionable, change.after));
			}
		}
		ws.patches.put(component.getItemId(), patch);
		return server.commit(ws, List.of(target), List.of(clean));
	}

	static Patch patch(Ws ws, IComponentHandle component) throws TeamRepositoryException {
		ScmServer.config(ws, component);
		Patch patch = (Patch) ws.patches.get(component.getItemId());
		if (patch == null) {
			throw new TeamRepositoryException("No current patch in the component: " + component.getItemId()); //$NON-NLS-1$
		}
		return patch;
	}

	static IUpdateReport apply(ScmServer server, Ws ws, IComponentHandle component, List<? extends ICurrentPatchOperation> ops) throws TeamRepositoryException {
		synchronized (server) {
			Patch patch = patch(ws, component);
			List<ScmServer.Op> commit = new ArrayList<>();
			for (ICurrentPatchOperation next : ops) {
				PatchOp op = unwrap(next);
				VChange change = patch.changeOf(op.getVersionable());
				if (change == null) {
					throw new TeamRepositoryException("The versionable has no change in the current patch: " + op.getVersionable().getItemId()); //$NON-NLS-1$
				}
				List<Detail> details = new ArrayList<>();
				for (Detail d : change.details) {
					if (op.getChangeDetailId() == null || d.id.equals(op.getChangeDetailId())) {
						details.add(d);
					}
				}
				// The op's flag (force or best effort) is never read below, so a forced or
				// best-effort op acts like a plain one in this stub, unlike the library, where
				// those flags change how the operation is carried out.
				switch (op.op()) {
				case MARK_RESOLVED -> details.forEach(d -> d.resolved = true);
				case MARK_UNRESOLVED -> details.forEach(d -> d.resolved = false);
				case AUTO_RESOLVE, RESOLVE_WITH_PROPOSED -> {
					Node node = ScmServer.config(ws, component).items.get(change.versionable.getItemId());
					IVersionableHandle now = node == null ? null : node.state();
					// auto-resolving takes the proposed state only over the state it was proposed for;
					// a conflict stays unresolved, for the client to merge
					if (op.op() == RESOLVE_WITH_PROPOSED || ScmServer.sameState(now, change.before)) {
						commit.add(new Put(change.versionable, change.after));
						details.forEach(d -> d.resolved = true);
					}
				}
				case UNDO -> {
					patch.changes.remove(change.id);
					if (ScmServer.change((IChangeSet) server.item(patch.target), change.versionable) != null) {
						commit.add(new Ops.Undo(change.versionable, false));
					}
				}
				case REPARENT -> {
					IVersionable state = server.state(change.after);
					if (state != null) {
						Versionable moved = (Versionable) state.getWorkingCopy();
						moved.setParent(op.newParent());
						commit.add(new Ops.Save(moved, null));
					}
					change.parent = op.newParent();
				}
				default -> throw new IllegalArgumentException();
				}
			}
			return server.commit(ws, List.of(patch.target), List.of(commit));
		}
	}

	/** Ends the patch; all its changes must be resolved. Its change set is completed. */
	static IUpdateReport complete(ScmServer server, Ws ws, IComponentHandle component) throws TeamRepositoryException {
		synchronized (server) {
			Patch patch = patch(ws, component);
			for (VChange change : patch.changes.values()) {
				if (!change.isResolved()) {
					throw new TeamRepositoryException("The current patch has unresolved changes"); //$NON-NLS-1$
				}
			}
			ws.patches.remove(component.getItemId());
			server.close(List.of(patch.target));
			return server.report(ws.configs, ws.configs);
		}
	}

	/** Ends the patches, taking their change sets and what they changed out of the workspace. */
	static IUpdateReport abort(ScmServer server, Ws ws, IComponentHandle[] components) throws TeamRepositoryException {
		synchronized (server) {
			List<IChangeSetHandle> targets = new ArrayList<>();
			for (IComponentHandle component : components) {
				targets.add(patch(ws, component).target);
			}
			for (IComponentHandle component : components) {
				ws.patches.remove(component.getItemId());
			}
			return server.remove(ws, targets, false);
		}
	}

	static IChangeSetSourcesPage page(ScmServer server, Ws ws, IPageDescriptor page) throws TeamRepositoryException {
		synchronized (server) {
			ScmServer.config(ws, page.getComponent());
			List<Object> queue = ws.acceptQueues.getOrDefault(page.getComponent().getItemId(), List.of());
			List<IChangeSetSource> sources = new ArrayList<>();
			for (int i = (int) page.getStartIndex(); i < queue.size() && sources.size() < page.getMaxPageSize(); i++) {
				sources.add((IChangeSetSource) queue.get(i));
			}
			PageDescriptorImpl descriptor = new PageDescriptorImpl(page.getWorkspace(), page.getComponent(), page.getStartIndex(), page.getMaxPageSize());
			descriptor.setTotalSize(queue.size());
			descriptor.setSyncTime(ScmServer.config(ws, page.getComponent()).state);
			return new ChangeSetSourcesPage(sources, descriptor);
		}
	}

	/** Makes the first source waiting in the component's accept queue its current patch. */
	static IUpdateReport next(ScmServer server, Ws ws, IComponentHandle component) throws TeamRepositoryException {
		synchronized (server) {
			ScmServer.config(ws, component);
			if (ws.patches.containsKey(component.getItemId())) {
				throw new PatchInProgressException("The component already has a current patch"); //$NON-NLS-1$
			}
			List<Object> queue = ws.acceptQueues.getOrDefault(component.getItemId(), new ArrayList<>());
			if (queue.isEmpty()) {
				return server.report(ws.configs, ws.configs);
			}
			IChangeSetSource source = (IChangeSetSource) queue.remove(0);
			List<IVersionableChangeInput> inputs;
			if (source instanceof PatchSource p) {
				inputs = p.getInput().getChanges();
			} else {
				CurrentPatchInput input = new CurrentPatchInput();
				for (IChange change : ((IChangeSet) server.item(server.handle(IChangeSet.ITEM_TYPE, source.getSourceId(), null))).changes()) {
					input.applyStateChange(change.item(), change.beforeState() == null ? null : change.beforeState().getStateId(), change.afterState() == null ? null : change.afterState().getStateId());
				}
				inputs = input.getChanges();
			}
			return start(server, ws, component, source, inputs);
		}
	}

	/** Queues the change set to be ported into the component. */
	static void enqueue(Ws ws, IComponentHandle component, IChangeSetHandle changeSet) {
		ws.acceptQueues.computeIfAbsent(component.getItemId(), k -> new ArrayList<>()).add(new ChangeSetSource(CHANGE_SET, changeSet.getItemId()));
	}
}
