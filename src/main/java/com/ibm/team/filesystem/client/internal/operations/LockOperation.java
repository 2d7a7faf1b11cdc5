/*
 * Queues lock requests and turns each queued entry into an acquire request. The public lock
 * overloads store entries through the inherited add methods, and getLockOperation later maps each
 * entry to a whole-stream, component or single-versionable acquire built by the factory. Stream
 * and component locks are accepted only for connections that are streams.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LockOperation extends AbstractLockOperation implements ILockOperation {

	public LockOperation(LockDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler);
	}

	@Override
	protected boolean isLockOperation() {
		return true;
	}

	/**
	 * A stream entry acquires the whole stream and a component entry acquires that component. Any
	 * other entry acquires its single versionable, except that a folder handle gets no operation
	 * and null is returned.
	 */
	@Override
	protected IWorkspaceManager.IVersionableLockOperation getLockOperation(IWorkspaceManager.IVersionableLockOperationFactory lockOperationFactory, LockEntry lockEntry, IWorkspaceConnection connection) {
		if (lockEntry.isStreamLockEntry()) {
			return lockOperationFactory.acquireStream(connection);
		} else if (lockEntry.isComponentLockEntry()) {
			return lockOperationFactory.acquireComponent(connection, lockEntry.getComponent());
		} else {
			IVersionableHandle versionable = lockEntry.getVersionable();
			if (versionable instanceof IFolderHandle) {
				return null;
			}
			return lockOperationFactory.acquire(versionable, connection, lockEntry.getComponent());
		}
	}

	/**
	 * The trailing null is passed straight to add.
	 */
	@Override
	public void lock(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle) {
		add(workspaceConnection, componentHandle, versionableHandle, null);
	}

	/**
	 * The source connection is passed to add ahead of the target workspace connection.
	 */
	@Override
	public void lock(IWorkspaceConnection sourceWorkspaceConnection, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle) {
		add(sourceWorkspaceConnection, workspaceConnection, componentHandle, versionableHandle, null);
	}

	/**
	 * A connection that is not a stream is rejected with an IllegalArgumentException naming it.
	 * Otherwise the entry is queued with null component and versionable, which getLockOperation
	 * treats as a stream entry.
	 */
	@Override
	public void lock(IWorkspaceConnection stream) {
		if (!stream.isStream()) {
			throw new IllegalArgumentException(NLS.bind(Messages.AbstractLockOperation_OnlyStreamsSupported, stream.getName()));
		}
		add(stream, null, null, null);
	}

	/**
	 * Rejects non-streams the same way and queues a component entry with no versionable.
	 */
	@Override
	public void lock(IWorkspaceConnection stream, IComponentHandle component) {
		if (!stream.isStream()) {
			throw new IllegalArgumentException(NLS.bind(Messages.AbstractLockOperation_OnlyStreamsSupported, stream.getName()));
		}
		add(stream, component, null, null);
	}
}
