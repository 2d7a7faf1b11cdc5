/*
 * A single lock that stands above every other lock kind in the copy file area metadata. Both
 * contains and isConflicting say yes to itself, the create lock, the list read lock and any read,
 * remove, component or global CFA lock. A MultiLock is handled child by child. mayPromoteTo gives
 * the same answer as contains.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

/**
 * The singleton lock controlling access to all of the metadata
 */
public final class GlobalLock extends AbstractLock {
	
	/**
	 * The singleton instance
	 */
	public static final GlobalLock INSTANCE = new GlobalLock();
	
	/**
	 * Private constructor
	 */
	private GlobalLock() {
		// Prohibit instantiation
	}

	@Override
	public boolean contains(AbstractLock rule) {
		// A MultiLock is contained only if every child is, so an empty MultiLock counts as
		// contained.
		if (rule instanceof MultiLock) {
			MultiLock multi = (MultiLock) rule;
			AbstractLock[] children = multi.getChildren();
			for (int i = 0; i < children.length; i++) {
				if (!contains(children[i])) {
					return false;
				}
			}
			return true;
		}
		if (rule == this || rule == CFACreateLock.INSTANCE || rule == CFAListReadLock.INSTANCE || rule instanceof CFAReadLock || rule instanceof CFARemoveLock || rule instanceof ComponentLock || rule instanceof GlobalCFALock) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isConflicting(AbstractLock rule) {
		// One conflicting child is enough for a conflict, so an empty MultiLock never conflicts.
		if (rule instanceof MultiLock) {
			MultiLock multi = (MultiLock) rule;
			AbstractLock[] children;
			for (int i = 0, length = (children = multi.getChildren()).length; i < length; i++) {
				AbstractLock child = children[i];
				if (isConflicting(child))
					return true;
			}
			return false;
		}
		if (rule == this || rule == CFACreateLock.INSTANCE || rule == CFAListReadLock.INSTANCE || rule instanceof CFAReadLock || rule instanceof CFARemoveLock || rule instanceof ComponentLock || rule instanceof GlobalCFALock) {
			return true;
		}

		return false;
	}

	@Override
	public boolean mayPromoteTo(AbstractLock rule) {
		if (rule instanceof MultiLock) {
			MultiLock multi = (MultiLock) rule;
			AbstractLock[] children = multi.getChildren();
			for (int i = 0; i < children.length; i++) {
				if (!mayPromoteTo(children[i]))
					return false;
			}
			return true;
		}

		// Promotion is allowed exactly when this lock already covers the target.
		if (contains(rule))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return "GlobalLock"; //$NON-NLS-1$
	}
}
