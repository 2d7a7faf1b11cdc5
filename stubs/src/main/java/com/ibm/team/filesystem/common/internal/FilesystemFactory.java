// Stand-in for the file system common library: makes the file, link and content objects the client fills itself.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;

public class FilesystemFactory {
	public static final FilesystemFactory eINSTANCE = new FilesystemFactory();

	public FileItem createFileItem() {
		return (FileItem) IFileItem.ITEM_TYPE.createItem();
	}

	public SymbolicLink createSymbolicLink() {
		return (SymbolicLink) ISymbolicLink.ITEM_TYPE.createItem();
	}

	public FileContent createFileContent() {
		return new FileContent();
	}
}
