package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * A cancelled change with no context, path or target.  Use this object if a
 * no-op is necessary.
 */
public class NoOpChange extends LocalChange {

	/**
	 * Singleton instance of the NoOpChange class.
	 */
	public static final LocalChange NO_OP = new NoOpChange();

	/**
	 * Creates the cancelled no-op change.
	 */
	private NoOpChange() {
		// Has no context, path, target or parent, so the target and parent validation overrides
		// below must skip their checks.
		super(null, null, null, null, null);
		// Cancelled at construction, so NO_OP is always in the cancelled state.
		cancel();
	}
	
	public int getType() {
		return 0;
	}
	
	@Override
	protected void validateTarget(IVersionableHandle target) {
		// A no-op change has no target; do not check
	}
	
	@Override
	protected void validateTargetParent(IFolderHandle targetParent, LocalChangeContext context, IRelativeLocation path, IRelativeLocation originalPath) {
		// A no-op change has no parent; do not check
	}

}
