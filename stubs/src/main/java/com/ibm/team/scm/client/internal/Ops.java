// Stand-in for the source-control client library: the configuration, component and lock operations clients build and the server applies.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentAdditionOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentDeletionOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOpFactory;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentReplacementOp;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOpFactory;
import com.ibm.team.scm.client.IWorkspaceConnection.IDeleteOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IMarkAsMergedOp;
import com.ibm.team.scm.client.IWorkspaceConnection.IMergeOp;
import com.ibm.team.scm.client.IWorkspaceConnection.ISaveOp;
import com.ibm.team.scm.client.IWorkspaceManager.IVersionableLockOperation;
import com.ibm.team.scm.client.IWorkspaceManager.IVersionableLockOperationFactory;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;

final class Ops {
	private Ops() {
	}

	// ---- configuration ops

	static class Save extends ScmServer.Op implements ISaveOp {
		final IVersionable versionable;
		final Collection<ExternalLinkEntry> links;

		Save(IVersionable versionable, Collection<ExternalLinkEntry> links) {
			this.versionable = versionable;
			this.links = links == null ? null : new ArrayList<>(links);
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
			server.save(c, cs, versionable);
			if (links != null) {
				server.links.put(c.items.get(versionable.getItemId()).state().getStateId(), new ArrayList<>(links));
			}
		}
	}

	static final class Delete extends ScmServer.Op implements IDeleteOp {
		final IVersionableHandle versionable;
		final boolean subtree;

		Delete(IVersionableHandle versionable, boolean subtree) {
			this.versionable = versionable;
			this.subtree = subtree;
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
			server.delete(c, cs, versionable, subtree);
		}
	}

	static final class Merge extends ScmServer.Op implements IMergeOp {
		final Save save;
		final IVersionableHandle proposed;

		Merge(Save save, IVersionableHandle proposed) {
			this.save = save;
			this.proposed = proposed;
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
			save.apply(server, c, cs);
			server.merged(c, cs, save.versionable, proposed);
		}
	}

	static final class MarkAsMerged extends ScmServer.Op implements IMarkAsMergedOp {
		final IVersionableHandle versionable;
		final IVersionableHandle proposed;

		MarkAsMerged(IVersionableHandle versionable, IVersionableHandle proposed) {
			this.versionable = versionable;
			this.proposed = proposed;
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) {
			server.merged(c, cs, versionable, proposed);
		}
	}

	static final class Undo extends ScmServer.Op implements IConfigurationOp {
		final IVersionableHandle versionable;
		final boolean mergesOnly;

		Undo(IVersionableHandle versionable, boolean mergesOnly) {
			this.versionable = versionable;
			this.mergesOnly = mergesOnly;
		}

		@Override
		void apply(ScmServer server, Config c, ChangeSet cs) throws TeamRepositoryException {
			if (mergesOnly) {
				com.ibm.team.scm.common.internal.Change change = ScmServer.change(cs, versionable);
				if (change != null) {
					change.mergeStates().clear();
				}
			} else {
				server.undo(c, cs, versionable);
			}
		}
	}

	static final IConfigurationOpFactory CONFIGURATION_OPS = new IConfigurationOpFactory() {
		public ISaveOp save(IVersionable versionable) {
			return new Save(versionable, null);
		}

		public ISaveOp save(IVersionable versionable, Collection<ExternalLinkEntry> links) {
			return new Save(versionable, links);
		}

		public IDeleteOp delete(IVersionableHandle versionable) {
			return new Delete(versionable, false);
		}

		public IDeleteOp deleteSubtree(IFolderHandle folder) {
			return new Delete(folder, true);
		}

		public IMergeOp merge(ISaveOp save, IVersionableHandle originalSelected, IVersionableHandle proposed) {
			return new Merge((Save) save, proposed);
		}

		public IMarkAsMergedOp markAsMerged(IVersionable versionable, IVersionableHandle originalSelected, IVersionableHandle proposed) {
			return new MarkAsMerged(versionable, proposed);
		}

		public IConfigurationOp undo(IVersionableHandle versionable) {
			return new Undo(versionable, false);
		}

		public IConfigurationOp undoMerge(IVersionableHandle versionable) {
			return new Undo(versionable, true);
		}
	};

	// ---- component ops

	/** Adds, replaces or removes a component; the seed is a connection or a point in history (or none). */
	abstract static class ComponentOp {
		final IComponentHandle component;
		final IConnection seed;
		final IHistoryReference reference;

		ComponentOp(IComponentHandle component, IConnection seed, IHistoryReference reference) {
			this.component = component;
			this.seed = seed;
			this.reference = reference;
		}

		public IComponentHandle getComponent() {
			return component;
		}

		public IConnection getSeedConnection() {
			return seed;
		}
	}

	static final class AdditionOp extends ComponentOp implements IComponentAdditionOp {
		AdditionOp(IComponentHandle component, IConnection seed, IHistoryReference reference) {
			super(component, seed, reference);
		}
	}

	static final class ReplacementOp extends ComponentOp implements IComponentReplacementOp {
		ReplacementOp(IComponentHandle component, IConnection seed, IHistoryReference reference) {
			super(component, seed, reference);
		}
	}

	static final class DeletionOp extends ComponentOp implements IComponentDeletionOp {
		DeletionOp(IComponentHandle component) {
			super(component, null, null);
		}
	}

	/**
	 * This stub drops the ignoreHistory flag of every addition and replacement, and the source
	 * workspace of the baseline-seeded ones, so the op keeps only the component and its seed; in
	 * the client library these arguments change the operation that gets built.
	 */
	static final IComponentOpFactory COMPONENT_OPS = new IComponentOpFactory() {
		public IComponentAdditionOp addComponent(IComponentHandle component, boolean ignoreHistory) {
			return new AdditionOp(component, null, null);
		}

		public IComponentAdditionOp addComponent(IComponentHandle component, IConnection seed, boolean ignoreHistory) {
			return new AdditionOp(component, seed, null);
		}

		public IComponentAdditionOp addComponent(IComponentHandle component, IBaselineConnection seed, IWorkspaceHandle source, boolean ignoreHistory) {
			return new AdditionOp(component, seed, null);
		}

		public IComponentAdditionOp addComponent(IComponentHandle component, IHistoryReference seed, boolean ignoreHistory) {
			return new AdditionOp(component, null, seed);
		}

		public IComponentReplacementOp replaceComponent(IComponentHandle component, IConnection seed, boolean ignoreHistory) {
			return new ReplacementOp(component, seed, null);
		}

		public IComponentReplacementOp replaceComponent(IComponentHandle component, IBaselineConnection seed, IWorkspaceHandle source, boolean ignoreHistory) {
			return new ReplacementOp(component, seed, null);
		}

		public IComponentReplacementOp replaceComponent(IComponentHandle component, IHistoryReference seed, boolean ignoreHistory) {
			return new ReplacementOp(component, null, seed);
		}

		// ignoreActiveChangeSets is dropped in this stub, so the removal op is the same whichever
		// value is passed, while the client library takes the flag into account.
		public IComponentDeletionOp removeComponent(IComponentHandle component, boolean ignoreActiveChangeSets) {
			return new DeletionOp(component);
		}
	};

	// ---- lock ops

	/** Locks or unlocks a stream, a component of it or a versionable in that component. */
	record LockOp(boolean acquire, IWorkspaceConnection stream, IComponentHandle component, IVersionableHandle versionable, boolean force, IContributorHandle newOwner) implements IVersionableLockOperation {
	}

	static final IVersionableLockOperationFactory LOCK_OPS = new IVersionableLockOperationFactory() {
		public IVersionableLockOperation acquire(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component) {
			return new LockOp(true, stream, component, versionable, false, null);
		}

		public IVersionableLockOperation release(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component, boolean force) {
			return new LockOp(false, stream, component, versionable, force, null);
		}

		public IVersionableLockOperation transfer(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component, IContributorHandle newOwner) {
			return new LockOp(true, stream, component, versionable, true, newOwner);
		}

		public IVersionableLockOperation acquireComponent(IWorkspaceConnection stream, IComponentHandle component) {
			return new LockOp(true, stream, component, null, false, null);
		}

		public IVersionableLockOperation releaseComponent(IWorkspaceConnection stream, IComponentHandle component) {
			return new LockOp(false, stream, component, null, false, null);
		}

		public IVersionableLockOperation acquireStream(IWorkspaceConnection stream) {
			return new LockOp(true, stream, null, null, false, null);
		}

		public IVersionableLockOperation releaseStream(IWorkspaceConnection stream) {
			return new LockOp(false, stream, null, null, false, null);
		}
	};

	static List<ScmServer.Op> ops(Collection<? extends IConfigurationOp> ops) {
		List<ScmServer.Op> result = new ArrayList<>();
		for (IConfigurationOp op : ops) {
			result.add((ScmServer.Op) op);
		}
		return result;
	}
}
