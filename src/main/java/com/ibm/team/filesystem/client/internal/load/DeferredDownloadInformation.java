package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.scm.common.ContentHash;

import java.util.Date;

/**
 * Used to coordinate the download of file content and update of filesystem metadata such as timestamps.
 */
public class DeferredDownloadInformation extends DeferredInformation {
	/**
	 * Null until setContentUpdated or setFailure records which shareable the outcome belongs to.
	 */
	private Shareable shareable;
	private ICopyFileArea cfa;
	private ISharingDescriptor sharingDescriptor;
	private boolean contentUpdateBlocked;
	private boolean expandKeywords;

	public DeferredDownloadInformation(ICopyFileArea cfa, FileAreaUpdate update, ISharingDescriptor sharingDescriptor, Date existingShareableTimestamp) {
		// Defaults to not preserving the file timestamp.
		this(cfa, update, sharingDescriptor, existingShareableTimestamp, false);
	}
	
	public DeferredDownloadInformation(ICopyFileArea cfa, FileAreaUpdate update, ISharingDescriptor sharingDescriptor, Date existingShareableTimestamp, boolean preserverFileTimestamp) {
		super(update, existingShareableTimestamp, preserverFileTimestamp);
		// Java runs the super constructor first, so this check happens after the base class has
		// already seen the update; only file items are accepted.
		if (!(update.getItem() instanceof IFileItemHandle)) {
			throw new IllegalArgumentException("Trying to download something that is not a file");
		}
		this.cfa = cfa;
		this.sharingDescriptor = sharingDescriptor;
	}
	
	public ISharingDescriptor getSharingDescriptor() {
		return sharingDescriptor;
	}

	public ICopyFileArea getCopyFileArea() {
		return cfa;
	}

	public void setContentUpdated(Shareable s, ContentHash newContentHash, long newLineCount) {
		// The shareable is recorded before delegating so that getShareable agrees with the state
		// the base class records.
		this.shareable = s;
		super.setContentUpdated(newContentHash, newLineCount);
	}

	@Override
	public Shareable getShareable() {
		return this.shareable;
	}

	public void setFailure(Shareable s, Exception e) {
		this.shareable = s;
		super.setFailure(e);
	}
	
	public void setContentUpdateBlocked(boolean contentUpdateBlocked) {
		this.contentUpdateBlocked = contentUpdateBlocked;
	}
	
	/**
	 * Returns true if the content update is blocked.
	 * @return true if the content update is blocked, false otherwise
	 */
	public boolean isContentUpdateBlocked() {
		return contentUpdateBlocked;
	}

	/**
	 * Returns true if the file content has to be expanded with keywords on update/load, false otherwise
	 * @return true if the file content has to be expanded with keywords on update/load, false otherwise
	 */
	public boolean isExpandKeywords() {
		return expandKeywords;
	}

	/**
	 * Marks the file content for expansion with keywords when the update or load is performed
	 * @param expandKeywords true if keyword expansion is enabled for the file, false otherwise
	 */
	public void setExpandKeywords(boolean expandKeywords) {
		this.expandKeywords = expandKeywords;
	}
}
