// Stand-in for the file system common library: where a versionable state lies: its parent folder and name.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Objects;

public class VersionablePathSegment {
	private final ItemId<IFolder> parent;
	private final String name;

	private VersionablePathSegment(ItemId<IFolder> parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/** Where a deleted state of unknown place lies: under the null folder, with no name. */
	static final VersionablePathSegment NOWHERE = new VersionablePathSegment(ItemId.getNullItem(IFolder.ITEM_TYPE), null);

	/** @return the parent and name of the state; a root folder has the null folder as parent */
	public static VersionablePathSegment pathFor(IVersionable versionable) {
		return new VersionablePathSegment(versionable.getParent() == null ? ItemId.getNullItem(IFolder.ITEM_TYPE) : ItemId.create(versionable.getParent()), versionable.getName());
	}

	public ItemId<IFolder> getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VersionablePathSegment && ((VersionablePathSegment) obj).parent.equals(parent) && Objects.equals(((VersionablePathSegment) obj).name, name);
	}

	@Override
	public int hashCode() {
		return parent.hashCode() * 31 + Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return parent + "/" + name; //$NON-NLS-1$
	}
}
