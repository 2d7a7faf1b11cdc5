// Stand-in for the file system common library: sorts the changes of a patch by what the patch can carry of them.
package com.ibm.team.filesystem.common.internal.patch;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.IFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ChangeClassifier {
	private final List<FileChange> textChanges = new ArrayList<>();
	private final List<FileChange> nonText = new ArrayList<>();
	private final List<FileChange> folderChanges = new ArrayList<>();
	private final List<FileChange> linkChanges = new ArrayList<>();
	private final List<FileChange> subcomponentChanges = new ArrayList<>();
	private final List<FileChange> propertyChanges = new ArrayList<>();
	private final List<FileChange> externalLinkChanges = new ArrayList<>();

	/**
	 * Files go to the text or non-text changes by the content types of their states; other
	 * versionables than files, folders and links are changes of subcomponents. Changes of
	 * versionables that exist on both sides also count as property changes when their properties,
	 * executable bit, content type or line delimiter differ, and as external link changes when their
	 * links differ.
	 */
	public ChangeClassifier(Collection<FileChange> changes) {
		for (FileChange change : changes) {
			FileState initial = change.getInitial(), after = change.getFinal();
			IItemType type = change.getItemId().getItemType();
			if (IFileItem.ITEM_TYPE.equals(type)) {
				boolean text = (initial.isDeleted() || FileState.isTextType(initial.getContentType())) && (after.isDeleted() || FileState.isTextType(after.getContentType()));
				(text ? textChanges : nonText).add(change);
			} else if (IFolder.ITEM_TYPE.equals(type)) {
				folderChanges.add(change);
			} else if (ISymbolicLink.ITEM_TYPE.equals(type)) {
				linkChanges.add(change);
			} else {
				subcomponentChanges.add(change);
			}
			if (change.isModify()) {
				if (!initial.getProperties().equals(after.getProperties()) || initial.isExectuable() != after.isExectuable() || !Objects.equals(initial.getContentType(), after.getContentType())
						|| initial.getLineDelimiter() != after.getLineDelimiter()) {
					propertyChanges.add(change);
				}
				if (!Objects.equals(initial.getLinks(), after.getLinks())) {
					externalLinkChanges.add(change);
				}
			} else if ((initial.isDeleted() ? after : initial).getLinks() != null) {
				externalLinkChanges.add(change);
			}
		}
	}

	public Collection<FileChange> getTextChanges() {
		return textChanges;
	}

	public Collection<FileChange> getNonText() {
		return nonText;
	}

	public Collection<FileChange> getFolderChanges() {
		return folderChanges;
	}

	public Collection<FileChange> getLinkChanges() {
		return linkChanges;
	}

	public Collection<FileChange> getSubcomponentChanges() {
		return subcomponentChanges;
	}

	public Collection<FileChange> getPropertyChanges() {
		return propertyChanges;
	}

	public Collection<FileChange> getExternalLinkChanges() {
		return externalLinkChanges;
	}
}
