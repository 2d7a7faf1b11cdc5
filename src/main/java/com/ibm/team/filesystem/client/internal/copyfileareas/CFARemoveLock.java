/*
 * Lock that claims a single copy file area, identified by its root location, for removal. It
 * contains every read, remove, component or whole-area lock on that same location, so holding it
 * implies holding them. It conflicts with those same lock kinds on its location, and also with the
 * singleton area-list read lock and the global lock. A MultiLock argument is unpacked child by
 * child in each of the three relation checks, and equality and hashing depend only on the
 * location.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;

public final class CFARemoveLock extends AbstractLock {
	final ILocation cfaPath;
	
	public CFARemoveLock(ILocation cfaPath) {
		this.cfaPath = cfaPath;
	}

	/**
	 * For example, a remove lock on /a contains a component lock on /a for any component, but not
	 * a MultiLock holding read locks on /a and /b, since /b fails the path test; an empty
	 * MultiLock is always contained.
	 */
	@Override
	public boolean contains(AbstractLock lock) {
		if (this == lock)
			return true;
		if (lock instanceof MultiLock) {
			MultiLock lock2 = (MultiLock)lock;
			AbstractLock[] children = lock2.getChildren();
			for (int i = 0; i < children.length; i++)
				if (!contains(children[i]))
					return false;
			return true;
		}
		ILocation locationToCompare;
		if (lock instanceof CFAReadLock) {
			locationToCompare = ((CFAReadLock)lock).cfaPath;
		} else if (lock instanceof CFARemoveLock) {
			locationToCompare = ((CFARemoveLock)lock).cfaPath;
		} else if (lock instanceof ComponentLock) {
			locationToCompare = ((ComponentLock)lock).cfaPath;
		} else if (lock instanceof GlobalCFALock) {
			locationToCompare = ((GlobalCFALock)lock).cfaPath;
		} else
			return false;
		return this.cfaPath.equals(locationToCompare);
	}
	
	@Override
	public boolean isConflicting(AbstractLock lock) {
		if (lock instanceof MultiLock) {
			MultiLock lock2 = (MultiLock)lock;
			AbstractLock[] children = lock2.getChildren();
			for (AbstractLock child : children)
				if (isConflicting(child))
					return true;
			return false;
		}
		// Always conflicts with the CFA list read lock and the global lock;
		// otherwise only with locks on the same CFA.
		if (lock == CFAListReadLock.INSTANCE)
			return true;
		if (lock == GlobalLock.INSTANCE)
			return true;
		ILocation locationToCompare;
		if (lock instanceof CFAReadLock) {
			locationToCompare = ((CFAReadLock)lock).cfaPath;
		} else if (lock instanceof CFARemoveLock) {
			locationToCompare = ((CFARemoveLock)lock).cfaPath;
		} else if (lock instanceof ComponentLock) {
			locationToCompare = ((ComponentLock)lock).cfaPath;
		} else if (lock instanceof GlobalCFALock) {
			locationToCompare = ((GlobalCFALock)lock).cfaPath;
		} else
			return false;
		return this.cfaPath.equals(locationToCompare);
	}

	@Override
	public int hashCode() {
		return cfaPath.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof CFARemoveLock))
			return false;
		CFARemoveLock lock = (CFARemoveLock)obj;
		return cfaPath.equals(lock.cfaPath);
	}

	/**
	 * Promotion is allowed only to locks this one already contains, checked per child for a
	 * MultiLock.
	 */
	@Override
	public boolean mayPromoteTo(AbstractLock rule) {
		if (rule instanceof MultiLock) {
			MultiLock lock2 = (MultiLock)rule;
			AbstractLock[] children = lock2.getChildren();
			for (int i = 0; i < children.length; i++)
				if (!mayPromoteTo(children[i]))
					return false;
			return true;
		}
		if (contains(rule))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return "CFARemoveLock(" + cfaPath + ')';
	}
}
