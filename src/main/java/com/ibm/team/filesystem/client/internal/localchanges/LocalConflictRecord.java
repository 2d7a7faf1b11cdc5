/*
 * Records one local conflict at a sandbox-relative path: the versionable involved, its
 * before-state ID, a versionable deleted during replay and a set of flag bits. The flags are
 * independent bits, 1 deletion, 2 content change, 4 modification conflict, 8 property conflict and
 * 16 move or rename conflict, and each has its own setter and getter. isComplete turns false while
 * any of the three conflict bits is set.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.Assert;

public class LocalConflictRecord {

	private ISandbox sandbox;

	private IRelativeLocation localPath;

	private IVersionableHandle versionableHandle;

	private IVersionableHandle deletedDuringReplay;

	/**
	 * Combined bit set; for example, a deletion with a modification conflict holds 1|4 = 5.
	 */
	private int flags = 0;

	static final int DELETION_TYPE = 1;

	static final int CONTENT_CHANGE_TYPE = 2;

	static final int IS_MOD_CONFLICT = 4;

	static final int IS_PROPERTY_CONFLICT = 8;

	static final int IS_MOVE_CONFLICT = 16;

	private UUID beforeStateId;

	/**
	 * A null path is rejected through setLocalPath with IllegalArgumentException.
	 */
	public LocalConflictRecord(IRelativeLocation path) {
		setLocalPath(path);
	}

	public void setLocalPath(IRelativeLocation path) {
		if (path == null)
			throw new IllegalArgumentException();
		this.localPath = path;
	}

	public IRelativeLocation getLocalPath() {
		return localPath;
	}

	public void setBeforeStateId(UUID stateId) {
		this.beforeStateId = stateId;
	}

	public UUID getBeforeStateId() {
		return this.beforeStateId;
	}

	public boolean isContentChange() {
		if ((flags & CONTENT_CHANGE_TYPE) != 0)
			return true;
		return false;
	}

	public void setContentChange(boolean contentChange) {
		if (contentChange)
			flags |= CONTENT_CHANGE_TYPE;
		else
			flags &= ~CONTENT_CHANGE_TYPE;
	}

	public boolean isDeletion() {
		if ((flags & DELETION_TYPE) != 0)
			return true;
		return false;
	}

	public boolean isModificationConflict() {
		if ((flags & IS_MOD_CONFLICT) != 0)
			return true;
		return false;
	}

	public void setModificationConflict(boolean conflict) {
		if (conflict)
			flags |= IS_MOD_CONFLICT;
		else
			flags &= ~IS_MOD_CONFLICT;
	}

	public boolean isPropertyConflict() {
		if ((flags & IS_PROPERTY_CONFLICT) != 0)
			return true;
		return false;
	}

	public void setPropertyConflict(boolean conflict) {
		if (conflict)
			flags |= IS_PROPERTY_CONFLICT;
		else
			flags &= ~IS_PROPERTY_CONFLICT;
	}

	public boolean isMoveOrRenameConflict() {
		if ((flags & IS_MOVE_CONFLICT) != 0)
			return true;
		return false;
	}

	public void setMoveOrRenameConflict(boolean conflict) {
		if (conflict)
			flags |= IS_MOVE_CONFLICT;
		else
			flags &= ~IS_MOVE_CONFLICT;
	}

	public void setDeletion(boolean deletion) {
		if (deletion)
			flags |= DELETION_TYPE;
		else
			flags &= ~DELETION_TYPE;
	}

	public IVersionableHandle getVersionableHandle() {
		return versionableHandle;
	}

	/**
	 * Builds a handle of the same item type and item ID at the before state. It returns null if
	 * either the handle or the before-state ID is unset.
	 */
	public IVersionableHandle getCommonAncestor() {
		if (getVersionableHandle() == null || getBeforeStateId() == null)
			return null;
		return (IVersionableHandle) getVersionableHandle().getItemType().createItemHandle(getVersionableHandle().getItemId(), getBeforeStateId());
	}

	public IVersionableHandle getDeletedDuringReplay() {
		return deletedDuringReplay;
	}

	public void setDeletedDuringReplay(IVersionableHandle deletedVersionable) {
		this.deletedDuringReplay = deletedVersionable;
	}

	/**
	 * The handle must carry a state ID. The field is assigned before the check, so it holds the
	 * handle even when the assertion throws.
	 */
	public void setVersionableHandle(IVersionableHandle versionableHandle) {
		this.versionableHandle = versionableHandle;
		Assert.isNotNull(this.versionableHandle.getStateId(), "LocalConflictRecord: VersionableHandle must have a state ID"); //$NON-NLS-1$
	}

	public void setSandbox(ISandbox sandbox) {
		this.sandbox = sandbox;
	}

	public ISandbox getSandbox() {
		return sandbox;
	}

	/**
	 * Only the three conflict bits count here; the deletion and content-change bits do not affect
	 * the result.
	 */
	public boolean isComplete() {
		if (isPropertyConflict() || isModificationConflict() || isMoveOrRenameConflict())
			return false;
		return true;
	}

}
