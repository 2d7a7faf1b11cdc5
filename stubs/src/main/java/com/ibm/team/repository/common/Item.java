// Stand-in for the repository common library: the base of all item implementations, copied field by field.
package com.ibm.team.repository.common;

import java.util.Date;

public abstract class Item extends ItemHandle implements IItem, Cloneable {
	private boolean workingCopy;
	private Date modified;
	private IContributorHandle modifiedBy;

	public IItem getWorkingCopy() {
		Item copy = copy();
		copy.workingCopy = true;
		return copy;
	}

	public boolean isWorkingCopy() {
		return workingCopy;
	}

	public void setWorkingCopy(boolean workingCopy) {
		this.workingCopy = workingCopy;
	}

	@Override
	public boolean hasFullState() {
		return true;
	}

	/**
	 * @return a copy of this item. Subclasses holding mutable values (lists, maps, dates) copy those
	 *         too.
	 */
	public Item copy() {
		try {
			return (Item) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Date modified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public IContributorHandle getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(IContributorHandle modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
