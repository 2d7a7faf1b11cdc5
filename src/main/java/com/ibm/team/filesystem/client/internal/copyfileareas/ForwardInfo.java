/*
 * Holds per-item load metadata as plain fields with getters and setters. It covers ids, remote
 * parent and name, local and remote sizes, line delimiters, content types, encoding, executable
 * flags, hashes and the item kind. Line delimiters are stored as the int from dbValue and rebuilt
 * through FileLineDelimiter.getLineDelimiter. Hashes are stored as strings and parsed back with
 * ContentHash.valueOf. The serialized form is therefore only strings, numbers and booleans.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolder;

import java.io.Serializable;

public class ForwardInfo implements Serializable {
	/**
	 * A fixed UID lets older serialized instances still be read, as long as field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = 8204806018703500198L;
	// Timestamps:
	public static final long NULL_STAMP = -1L;
	/**
	 * Negative markers for an unset checksum, delimiter count or size, which no real count or size
	 * can equal.
	 */
	public static final long NULL_CHECKSUM = -1L;
	public static final long NULL_DELIMITER_COUNT = -1L;
	public static final long NULL_SIZE = -1L;
	// Properties:
	protected String itemId;
	protected String stateId;
	protected String remoteParentId;
	protected String remoteName;
	/**
	 * Both delimiter fields hold dbValue codes, not FileLineDelimiter objects.
	 */
	protected int localLineDelimiter;
	protected int remoteLineDelimiter;
	protected String localContentType;
	protected String remoteContentType;
	protected long localSize;
	protected long remoteSize;
	protected String remoteEncoding;
	protected long numLineDelimiters;
	protected boolean remoteExecutable;
	protected boolean localExecutable;
	private boolean contentChanged;
	private boolean loadedWithAnotherName;
	private long lastContentChangeCheckStamp;
	/**
	 * Written by both setLocalHash and setHash, which are interchangeable.
	 */
	private String hash;
	private String predecessorHintHash;
	/**
	 * Written by both setRemoteHash and setStoredHash, and read by getStoredHash.
	 */
	private String storedHash;
	public static final int FILE = 0;
	public static final int FOLDER = 1;
	public static final int LINK = 2;
	/**
	 * Defaults to 0, which is FILE, until setType recognises a folder or link.
	 */
	private int itemType;

	public ForwardInfo() {
	}
	
	public String getItemId() {
		return this.itemId;
	}

	public String getStateId() {
		return this.stateId;
	}

	public String getRemoteParentId() {
		return this.remoteParentId;
	}

	public String getRemoteName() {
		return this.remoteName;
	}

	public long getLocalSize() {
		return this.localSize;
	}

	public FileLineDelimiter getLocalLineDelimiter() {
		// Rebuilds the delimiter from its stored code each time it is called.
		return FileLineDelimiter.getLineDelimiter((localLineDelimiter));
	}

	public FileLineDelimiter getRemoteLineDelimiter() {
		return FileLineDelimiter.getLineDelimiter((remoteLineDelimiter));
	}

	public String getLocalContentType() {
		return this.localContentType;
	}

	public String getRemoteContentType() {
		return this.remoteContentType;
	}

	public long getRemoteSize() {
		return this.remoteSize;
	}

	public String getRemoteEncoding() {
		return this.remoteEncoding;
	}

	public long getNumLineDelimiters() {
		return this.numLineDelimiters;
	}

	public boolean isRemoteExecutable() {
		return this.remoteExecutable;
	}
	
	public boolean isLocalExecutable() {
		return this.localExecutable;
	}

	public void setType(IItemType itemType) {
		// An item type matching none of the three leaves the previous kind unchanged.
		if (itemType.equals(IFolder.ITEM_TYPE))
			this.itemType = FOLDER;
		else if (itemType.equals(ISymbolicLink.ITEM_TYPE))
			this.itemType = LINK;
		else if (itemType.equals(IFileItem.ITEM_TYPE))
			this.itemType = FILE;
	}

	public int getType() {
		return this.itemType;
	}

	/**
	 * Returns "unknown" only for a value outside 0 to 2, which setType never writes.
	 */
	public String getTypeString() {
		if (this.itemType == FOLDER)
			return "folder";
		else if (this.itemType == FILE)
			return "file";
		else if (this.itemType == LINK)
			return "link";
		else
			return "unknown";
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setRemoteParentId(String remoteParentId) {
		this.remoteParentId = remoteParentId;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	public void setLocalLineDelimiter(FileLineDelimiter delimiter) {
		// A null delimiter throws NullPointerException here, because dbValue is called on it.
		this.localLineDelimiter = delimiter.dbValue();
	}

	public void setRemoteLineDelimiter(FileLineDelimiter delimiter) {
		this.remoteLineDelimiter = delimiter.dbValue();
	}

	public void setLocalContentType(String localContentType) {
		this.localContentType = localContentType;
	}

	public void setRemoteContentType(String remoteContentType) {
		this.remoteContentType = remoteContentType;
	}

	public void setRemoteSize(long remoteSize) {
		this.remoteSize = remoteSize;
	}

	public void setRemoteEncoding(String remoteEncoding) {
		this.remoteEncoding = remoteEncoding;
	}

	public void setNumLineDelimiters(long numLineDelimiters) {
		this.numLineDelimiters = numLineDelimiters;
	}

	public void setRemoteExecutable(boolean remoteExecutable) {
		this.remoteExecutable = remoteExecutable;
	}

	public void setLocalExecutable(boolean localExecutable) {
		this.localExecutable = localExecutable;
	}

	public void setLoadedWithAnotherName(boolean loadedWithAnotherName) {
		this.loadedWithAnotherName = loadedWithAnotherName;
	}

	public void setContentChanged(boolean contentChanged) {
		this.contentChanged = contentChanged;
	}

	public void setLastContentChangeCheckStamp(long lastContentChangeCheckStamp) {
		this.lastContentChangeCheckStamp = lastContentChangeCheckStamp;
	}

	public void setLocalHash(ContentHash hash) {
		// Each hash setter calls toString on its argument, so passing null throws
		// NullPointerException.
		this.hash = hash.toString();
	}

	public void setPredecessorHintHash(ContentHash predecessorHintHash) {
		this.predecessorHintHash = predecessorHintHash.toString();
	}

	public void setRemoteHash(ContentHash storedHash) {
		this.storedHash = storedHash.toString();
	}

	public ContentHash getHash() {
		// Parses the stored string on every call, so each call returns a new ContentHash.
		return ContentHash.valueOf(this.hash);
	}

	public void setHash(ContentHash hash) {
		this.hash = hash.toString();
	}

	public ContentHash getStoredHash() {
		return ContentHash.valueOf(this.storedHash);
	}

	public void setStoredHash(ContentHash storedHash) {
		this.storedHash = storedHash.toString();
	}

	public boolean isContentChanged() {
		return this.contentChanged;
	}

	public boolean isLoadedWithAnotherName() {
		return this.loadedWithAnotherName;
	}

	public long getLastContentChangeCheckStamp() {
		return this.lastContentChangeCheckStamp;
	}

	public ContentHash getPredecessorHintHash() {
		return ContentHash.valueOf(this.predecessorHintHash);
	}
}
