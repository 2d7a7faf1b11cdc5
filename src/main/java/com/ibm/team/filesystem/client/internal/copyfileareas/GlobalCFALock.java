/*
 * A lock on one copy file area path. It contains itself, plus read, global and component locks on
 * the same path. It conflicts with the global lock and with global, component or remove locks on
 * the same path. A MultiLock is contained only if every child is, and conflicts if any child does.
 * Promotion is allowed to anything it contains, to the list-read and create locks, and to a read
 * lock on any path.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;

public final class GlobalCFALock extends AbstractLock {
	final ILocation cfaPath;

	public GlobalCFALock(ILocation path) {
		this.cfaPath = path;
	}

	@Override
	public boolean contains(AbstractLock rule) {
		if (this == rule)
			return true;
		if (rule instanceof MultiLock) {
			MultiLock multi = ((MultiLock) rule);
			AbstractLock[] children = multi.getChildren();
			for (int i = 0; i < children.length; i++) {
				if (!contains(children[i]))
					return false;
			}
			return true;
		}
		ILocation otherPath;
		if (rule instanceof CFAReadLock)
			otherPath = ((CFAReadLock) rule).cfaPath;
		else if (rule instanceof GlobalCFALock)
			otherPath = ((GlobalCFALock) rule).cfaPath;
		else if (rule instanceof ComponentLock)
			otherPath = ((ComponentLock) rule).cfaPath;
		else
			return false;
		// For example, a ComponentLock on the same path is contained, but a CFARemoveLock never
		// is, even on the same path.
		return cfaPath.equals(otherPath);
	}

	@Override
	public boolean isConflicting(AbstractLock rule) {
		if (rule instanceof MultiLock) {
			for (AbstractLock child : ((MultiLock) rule).getChildren())
				if (isConflicting(child))
					return true;
			return false;
		}
		// The global lock conflicts whatever this lock's path is.
		if (rule == GlobalLock.INSTANCE)
			return true;
		ILocation otherPath;
		if (rule instanceof GlobalCFALock)
			otherPath = ((GlobalCFALock) rule).cfaPath;
		else if (rule instanceof ComponentLock)
			otherPath = ((ComponentLock) rule).cfaPath;
		else if (rule instanceof CFARemoveLock)
			otherPath = ((CFARemoveLock) rule).cfaPath;
		else
			return false;
		return cfaPath.equals(otherPath);
	}

	@Override
	public int hashCode() {
		// The hash uses only the path, matching equals, so equal locks collapse in hash sets.
		return cfaPath.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof GlobalCFALock))
			return false;
		GlobalCFALock other = ((GlobalCFALock) o);
		return this.cfaPath.equals(other.cfaPath);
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
		if (contains(rule))
			return true;
		if (rule == CFAListReadLock.INSTANCE)
			return true;
		if (rule == CFACreateLock.INSTANCE)
			return true;
		// Any read lock qualifies here, whatever its path.
		if (rule instanceof CFAReadLock)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder("GlobalCFALock(").append(cfaPath).append(')').toString();
	}
}
