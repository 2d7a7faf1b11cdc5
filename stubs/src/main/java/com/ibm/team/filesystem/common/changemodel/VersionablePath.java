// Stand-in for the file system common library: the path of a versionable from its component's root.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class VersionablePath {
	private final List<String> segments;
	private final List<ItemId<IVersionable>> ancestors;
	private final SiloedItemId<IVersionable> item;
	private final boolean rooted;
	private final boolean deleted;

	private VersionablePath(List<String> segments, List<ItemId<IVersionable>> ancestors, SiloedItemId<IVersionable> item, boolean rooted, boolean deleted) {
		this.segments = Collections.unmodifiableList(segments);
		this.ancestors = Collections.unmodifiableList(ancestors);
		this.item = item;
		this.rooted = rooted;
		this.deleted = deleted;
	}

	/**
	 * @param segments
	 *            the names below the root down to the item
	 * @param rooted
	 *            whether the path was followed up to the component's root
	 * @param deleted
	 *            whether the item is known to be deleted there
	 */
	public static VersionablePath create(List<String> segments, SiloedItemId<IVersionable> item, boolean rooted, boolean deleted) {
		return new VersionablePath(new ArrayList<>(segments), Collections.emptyList(), item, rooted, deleted);
	}

	/** @return the path the report gives; a report with no folders is of an item not in the configuration */
	public static VersionablePath create(IAncestorReport report, ItemId<IComponent> component) {
		List<INameItemPair> pairs = report.getNameItemPairs();
		List<String> segments = new ArrayList<>();
		List<ItemId<IVersionable>> ancestors = new ArrayList<>();
		for (INameItemPair pair : pairs) {
			// the first pair is the root, which has no name in the path
			if (!ancestors.isEmpty()) {
				segments.add(pair.getName());
			}
			ancestors.add(ItemId.create(pair.getItem()));
		}
		SiloedItemId<IVersionable> item = ancestors.isEmpty() ? null : SiloedItemId.create(ancestors.get(ancestors.size() - 1), component);
		return new VersionablePath(segments, ancestors, item, !pairs.isEmpty(), pairs.isEmpty());
	}

	/** @return this path with one more segment, naming the item given */
	VersionablePath append(String name, SiloedItemId<IVersionable> child) {
		List<String> childSegments = new ArrayList<>(segments);
		childSegments.add(name);
		List<ItemId<IVersionable>> childAncestors = new ArrayList<>(ancestors);
		if (childAncestors.size() == segments.size() + 1) {
			childAncestors.add(child.getItemId());
		} else {
			childAncestors.clear();
		}
		return new VersionablePath(childSegments, childAncestors, child, rooted, false);
	}

	/** @return the path of a component's root folder */
	static VersionablePath root(SiloedItemId<IVersionable> root) {
		return new VersionablePath(Collections.emptyList(), Collections.singletonList(root.getItemId()), root, true, false);
	}

	/** @return the folder holding the item, or null if not known */
	ItemId<IVersionable> getParentId() {
		return ancestors.size() > 1 && ancestors.size() == segments.size() + 1 ? ancestors.get(ancestors.size() - 2) : null;
	}

	public List<String> getSegments() {
		return segments;
	}

	/** @return the path relative to the component's root */
	public IPath toPath() {
		IPath path = Path.EMPTY;
		for (String segment : segments) {
			path = path.append(segment);
		}
		return path;
	}

	@Override
	public String toString() {
		return toPath().toString();
	}
}
