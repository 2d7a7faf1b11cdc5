/*
 * Lock on one component under one connection inside one copy file area, keyed by the triple of
 * area root, component item id and connection item id. It contains an identical component lock or
 * a read lock on its area. It conflicts with the global lock, an identical component lock, or a
 * removal or whole-area lock on its area, and it may be promoted to a wider set of shared locks.
 * MultiLock arguments are checked child by child: every child must be contained or promotable,
 * while any one conflicting child is enough for a conflict.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public final class ComponentLock extends AbstractLock {
	final ILocation cfaPath;

	/**
	 * Only the item ids of the handles are kept, and the lock's identity in equals and hashCode
	 * rests on these ids plus the area path.
	 */
	private final UUID componentId;
	private final UUID connectionId;
	
 	public ComponentLock(ILocation cfaPath, IContextHandle connectableHandle, IComponentHandle component) {
		this.cfaPath = cfaPath;
		this.componentId = component.getItemId();
		this.connectionId = connectableHandle.getItemId();		
	}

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
		if (lock instanceof ComponentLock) {
			ComponentLock lock2 = (ComponentLock)lock;
			if (this.cfaPath.equals(lock2.cfaPath) && this.componentId.equals(lock2.componentId) && this.connectionId.equals(lock2.connectionId))
				return true;
			return false;
		}
		if (lock instanceof CFAReadLock)
			return this.cfaPath.equals(((CFAReadLock)lock).cfaPath);
		return false;
	}
	
	/**
	 * A read lock on the same area is not in the conflict list, so the two can be held together.
	 */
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
		if (lock == GlobalLock.INSTANCE)
			return true;
		if (lock instanceof ComponentLock) {
			ComponentLock lock2 = (ComponentLock)lock;
			if (this.cfaPath.equals(lock2.cfaPath) && this.componentId.equals(lock2.componentId) && this.connectionId.equals(lock2.connectionId))
				return true;
			return false;
		}
		if (lock instanceof CFARemoveLock)
			return this.cfaPath.equals(((CFARemoveLock)lock).cfaPath);
		if (lock instanceof GlobalCFALock)
			return this.cfaPath.equals(((GlobalCFALock)lock).cfaPath);
		return false;
	}
	
	/**
	 * XOR of the three parts' hashes, consistent with equals, which compares the same three parts.
	 */
	@Override
	public int hashCode() {
		return cfaPath.hashCode() ^ componentId.hashCode() ^ connectionId.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ComponentLock))
			return false;
		ComponentLock lock = (ComponentLock)obj;
		if (this.cfaPath.equals(lock.cfaPath) && this.componentId.equals(lock.componentId) && this.connectionId.equals(lock.connectionId))
			return true;
		return false;
	}

	/**
	 * Beyond what contains covers, promotion is allowed to the area-list read lock, the create
	 * lock, and a read lock on any area, not only on this one's.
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
		if (rule == CFAListReadLock.INSTANCE)
			return true;
		if (rule == CFACreateLock.INSTANCE)
			return true;
		if (rule instanceof CFAReadLock)
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return "ComponentLock(" + this.cfaPath + ", " + this.connectionId.getUuidValue() + ", " + this.componentId.getUuidValue() + ')';		
	}
}
