// Stand-in for the file system common library: the change of one versionable from one state to another.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileChange {
	private final FileState initial;
	private final FileState after;
	private final SiloedItemId<IVersionable> item;

	public FileChange(FileState initial, FileState after, SiloedItemId<IVersionable> item) {
		this.initial = initial;
		this.after = after;
		this.item = item;
	}

	/** @return the changes that change something: not from a state to itself, nor between deleted states */
	public static Collection<FileChange> filterNops(Collection<FileChange> changes) {
		List<FileChange> result = new ArrayList<>(changes.size());
		for (FileChange change : changes) {
			if (!change.isNop()) {
				result.add(change);
			}
		}
		return result;
	}

	private boolean isNop() {
		if (initial.isDeleted() || after.isDeleted()) {
			return initial.isDeleted() && after.isDeleted();
		}
		return initial.isValidStateId() && initial.getStateId().equals(after.getStateId());
	}

	public FileState getInitial() {
		return initial;
	}

	public FileState getFinal() {
		return after;
	}

	public SiloedItemId<IVersionable> getSiloedItemId() {
		return item;
	}

	public ItemId<IVersionable> getItemId() {
		return item.getItemId();
	}

	/** @return true if the versionable exists before and after: neither an addition nor a deletion */
	public boolean isModify() {
		return !initial.isDeleted() && !after.isDeleted();
	}

	@Override
	public String toString() {
		return item + ": " + initial.getStateId() + " -> " + after.getStateId(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
