package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable record of per-item file state. The local checksum is written by hand, not by
 * default serialization.
 */
public class ForwardInfo implements Serializable {

	private static final long serialVersionUID = 8204806018703500198L;

	/**
	 * -1 sentinels mark values that are unknown or unset.
	 */
	public final static long NULL_STAMP = -1;
	public final static long NULL_CHECKSUM = -1;
	public final static long NULL_DELIMITER_COUNT = -1;
	public final static long NULL_SIZE = -1;

	protected boolean isFolder;
	protected String itemId;
	protected String stateId;
	protected long lastModification;
	protected String remoteParentId;
	protected String remoteName;
	protected long localSize;
	/**
	 * Transient because writeObject and readObject carry it as a presence flag plus a long.
	 */
	protected transient HashCode localChecksum;
	protected FileLineDelimiter localLineDelimiter;
	protected FileLineDelimiter remoteLineDelimiter;
	protected String localContentType;
	protected String remoteContentType;
	protected String contentId;
	protected String deltaPredecessor;
	protected long remoteSize;
	protected String remoteEncoding;
	protected long remoteChecksum;
	protected long numLineDelimiters;
	protected boolean remoteExecutable;
	protected boolean localExecutable;

	/**
	 * @return the isFolder
	 */
	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * @return the stateId
	 */
	public String getStateId() {
		return stateId;
	}

	/**
	 * @return the lastModification
	 */
	public long getLastModification() {
		return lastModification;
	}

	/**
	 * @return the remoteParentId
	 */
	public String getRemoteParentId() {
		return remoteParentId;
	}

	/**
	 * @return the remoteName
	 */
	public String getRemoteName() {
		return remoteName;
	}

	/**
	 * @return the localSize
	 */
	public long getLocalSize() {
		return localSize;
	}

	/**
	 * @return the localChecksum
	 */
	public HashCode getLocalChecksum() {
		return localChecksum;
	}

	/**
	 * @return the localLineDelimiter
	 */
	public FileLineDelimiter getLocalLineDelimiter() {
		return localLineDelimiter;
	}

	/**
	 * @return the remoteLineDelimiter
	 */
	public FileLineDelimiter getRemoteLineDelimiter() {
		return remoteLineDelimiter;
	}

	/**
	 * @return the localContentType
	 */
	public String getLocalContentType() {
		return localContentType;
	}

	/**
	 * @return the remoteContentType
	 */
	public String getRemoteContentType() {
		return remoteContentType;
	}

	/**
	 * @return the contentId
	 */
	public String getContentId() {
		return contentId;
	}

	/**
	 * @return the deltaPredecessor
	 */
	public String getDeltaPredecessor() {
		return deltaPredecessor;
	}

	/**
	 * @return the remoteSize
	 */
	public long getRemoteSize() {
		return remoteSize;
	}

	/**
	 * @return the remoteEncoding
	 */
	public String getRemoteEncoding() {
		return remoteEncoding;
	}

	/**
	 * @return the remoteChecksum
	 */
	public long getRemoteChecksum() {
		return remoteChecksum;
	}

	/**
	 * @return the numLineDelimiters
	 */
	public long getNumLineDelimiters() {
		return numLineDelimiters;
	}

	/**
	 * @return the remoteExecutable
	 */
	public boolean isRemoteExecutable() {
		return remoteExecutable;
	}

	/**
	 * @return the localExecutable
	 */
	public boolean isLocalExecutable() {
		return localExecutable;
	}
	
	/**
	 * @param isFolder the isFolder to set
	 */
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @param stateId the stateId to set
	 */
	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	/**
	 * @param lastModification the lastModification to set
	 */
	public void setLastModification(long lastModification) {
		this.lastModification = lastModification;
	}

	/**
	 * @param remoteParentId the remoteParentId to set
	 */
	public void setRemoteParentId(String remoteParentId) {
		this.remoteParentId = remoteParentId;
	}

	/**
	 * @param remoteName the remoteName to set
	 */
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	/**
	 * @param localSize the localSize to set
	 */
	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	/**
	 * @param localChecksum the localChecksum to set
	 */
	public void setLocalChecksum(HashCode localChecksum) {
		this.localChecksum = localChecksum;
	}

	/**
	 * @param localLineDelimiter the localLineDelimiter to set
	 */
	public void setLocalLineDelimiter(FileLineDelimiter localLineDelimiter) {
		this.localLineDelimiter = localLineDelimiter;
	}

	/**
	 * @param remotelLineDelimiter the remotelLineDelimiter to set
	 */
	public void setRemoteLineDelimiter(FileLineDelimiter remotelLineDelimiter) {
		// The parameter name is kept as it stands. It sets the remote delimiter.
		this.remoteLineDelimiter = remotelLineDelimiter;
	}

	/**
	 * @param localContentType the localContentType to set
	 */
	public void setLocalContentType(String localContentType) {
		this.localContentType = localContentType;
	}

	/**
	 * @param remoteContentType the remoteContentType to set
	 */
	public void setRemoteContentType(String remoteContentType) {
		this.remoteContentType = remoteContentType;
	}

	/**
	 * @param contentId the contentId to set
	 */
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * @param deltaPredecessor the deltaPredecessor to set
	 */
	public void setDeltaPredecessor(String deltaPredecessor) {
		this.deltaPredecessor = deltaPredecessor;
	}

	/**
	 * @param remoteSize the remoteSize to set
	 */
	public void setRemoteSize(long remoteSize) {
		this.remoteSize = remoteSize;
	}

	/**
	 * @param remoteEncoding the remoteEncoding to set
	 */
	public void setRemoteEncoding(String remoteEncoding) {
		this.remoteEncoding = remoteEncoding;
	}

	/**
	 * @param remoteChecksum the remoteChecksum to set
	 */
	public void setRemoteChecksum(long remoteChecksum) {
		this.remoteChecksum = remoteChecksum;
	}

	/**
	 * @param numLineDelimiters the numLineDelimiters to set
	 */
	public void setNumLineDelimiters(long numLineDelimiters) {
		this.numLineDelimiters = numLineDelimiters;
	}

	/**
	 * @param remoteExecutable the remoteExecutable to set
	 */
	public void setRemoteExecutable(boolean remoteExecutable) {
		this.remoteExecutable = remoteExecutable;
	}

	/**
	 * @param localExecutable the localExecutable to set
	 */
	public void setLocalExecutable(boolean localExecutable) {
		this.localExecutable = localExecutable;
	}

	/**
	 * After the default fields, writes a boolean that says whether a checksum follows, then the
	 * checksum value as a long. readObject must read in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	    out.defaultWriteObject();
	    
	    // Null is written as a single false with no value, so a null checksum round-trips as null.
	    if (localChecksum == null) {
	    	out.writeBoolean(false);
	    } else {
	    	out.writeBoolean(true);
	    	out.writeLong(localChecksum.getValue());
	    }
	}

	/**
	 * Mirrors writeObject. After the default fields, reads the presence flag and then the long
	 * only when the flag is true.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    
	    // When the flag is false, localChecksum is left null.
	    if (in.readBoolean()) {
	    	localChecksum = new HashCode(in.readLong());
	    }
	}
}
