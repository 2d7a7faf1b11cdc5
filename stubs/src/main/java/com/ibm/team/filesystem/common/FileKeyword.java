// Stand-in for the file system common library: the keywords expanded in file content, written "$Name$".
package com.ibm.team.filesystem.common;

public enum FileKeyword {
	NAME("Name"), DATE("Date"), ITEM_ID("ItemId"), STATE_ID("StateId"), VERSION_ID("VersionId"), LONG_VERSION_ID("LongVersionId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final String text;

	private FileKeyword(String text) {
		this.text = text;
	}

	/** @return the keyword of that text, or null */
	public static FileKeyword getFileKeyword(String text) {
		for (FileKeyword keyword : values()) {
			if (keyword.text.equals(text)) {
				return keyword;
			}
		}
		return null;
	}

	/** @return true if some keyword starts with the text */
	public static boolean isFileKeywordPrefix(String text) {
		for (FileKeyword keyword : values()) {
			if (keyword.text.startsWith(text)) {
				return true;
			}
		}
		return false;
	}
}
